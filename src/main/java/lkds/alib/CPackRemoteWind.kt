package lkds.alib

class CPackRemoteWind(aPack: CPackRmt?, pWind: CRemoteWind) {
    /**
     * A new CPackRmt is built from aPack here; a null aPack throws.
     */
    var m_Pack = CPackRmt (aPack!!)                           //packet
    var m_CountRetry: Int = 0                                   //try counts
    var m_pWind: CRemoteWind = pWind                            //pointer on parental window
    var m_TimerNextSend: Int = 0                                //timer for next send
}
