package lkds.alib

/**
 * Holds a packet with its owning window, retry count and next send time.
 */
class CPackDispWind {
    var m_IsSendet = false                  //начата отсылка
    var m_Pack: CPackDisp                   //пакет с данными
    var m_CountRetry = 0                    //число попыток
    var m_pWind: CDispWind                  //принадлежность окну
    var m_TimerNextSend = 0                 //время следующей отсылки
    //--------------------------------------------------------------
    constructor(aPack:  CPackDisp?, pWind: CDispWind){
        // A null aPack throws NullPointerException here, even though the parameter type allows
        // null.
        m_Pack = CPackDisp(aPack!!)
        m_CountRetry = 0
        m_pWind = pWind
        m_TimerNextSend = 0
    } //~constructor
}
