package lkds.alib

import java.util.Vector
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Window of at most lenWind unconfirmed own packets. A timer thread resends each one every
 * m_IntervalNext ms until it has been sent m_MaxRetry times, then drops it.
 */
class CWindV7(var m_pSend: CSendV7) : Vector<CPackWindV7>(), Runnable {
    public var m_CountNoReply=0                     //Счетчик отсутвие ответов(основной)
    public var m_CountNoReply_=0                    //Вспомогательный счетчик
    public var m_ExistInput=false                  //Признак есть входные данные в связки с счетчиками
    public var m_IsStart=false
    public var m_hTimerThread:Thread?=null
    public val m_hLock=ReentrantLock()
    /**
     * Set while the window has room; Put blocks on it.
     */
    public val m_hFree= EventWin32()                      //Событие свбодные пакты в окне permet put pack
    public var m_PackSubscribe:CPackV7=CPackV7()    //Последний валидный пакет подписки
    public fun Clear(){                             //Очистить все пакеты в окне
        m_hLock.lock()
        this.clear()
        m_hFree.Set()
        m_hLock.unlock()
    }
    public override val size:Int
        get()=super.size

    @Throws(ErrorXML::class)
    public fun Start(){                             //Пуск потока
        // Starting clears the window and both counters. A second call while running does nothing.
        if(!m_IsStart){
            m_IsStart=true
            m_CountNoReply=0
            m_CountNoReply_=0
            this.clear()
            m_hFree.Set()                           //Full свбодных пакетов
            m_hTimerThread=Thread(this)
            m_hTimerThread!!.start()
        }
    }
    public fun Stop(){                              //Остановить поток
        // The thread sees the cleared flag after its current sleep, so it ends within about one
        // interval.
        if(m_IsStart) {
            m_IsStart = false
            m_pSend.WaitEndThread(m_hTimerThread, "Not ending CWindV7::TimerProc")
        }
    }
    public fun MngReply(aReply:Byte){               //Уже обработанный ответ
        // Any reply resets the miss count, so IsNoLink reports only after more than one miss since
        // the last reply or check.
        m_CountNoReply=0
        m_ExistInput=true
        // A subscription packet that failed or ran out of retries is resent once a reply shows the
        // link is alive.
        var packSubscribe:CPackV7?=null
        m_hLock.lock()
        if(m_PackSubscribe.m_bIsSubscrib){          //Если в пакете подписки чзть ответа
            packSubscribe=CPackV7()
            packSubscribe.Copy(m_PackSubscribe)
            m_PackSubscribe.Clear()
        }
        m_hLock.unlock()
        if(packSubscribe!=null) m_pSend.Put(packSubscribe)
        // Only positive byte values, 1 to 127, name a packet identifier.
        if(aReply>0) {                              //Если это не подтверждение
            m_hLock.lock()
            var i=0
            while(i<this.size){                     //Выбираем все до
                // Packets queued before the match get timer 0 so the next tick resends them. The
                // index is not advanced after removal because the next element shifts into place.
                if(this.elementAt(i).m_Pack.m_Ident==aReply.toInt()){   //Заданного
                    for(i_ in 0 until i) this.elementAt(i_).m_TimerNextSend=0               //Номером идентификатора
                    this.removeElementAt(i)
                }else
                    i++
            }
            if(this.size<lenWind) m_hFree.Set()
            m_hLock.unlock()
        }
    }
    public fun Put(aPack:CPackV7):Boolean{          //Попытка передать пакет
        var ret=true
        // Waits outside the lock so MngReply and the timer thread can take it and free room.
        m_hFree.Wait(1, TimeUnit.DAYS)               //без лимита....
        m_hLock.lock()
        if(aPack.IsInIdent()){                      //Если бъект запроса
            // Only own packets get a fresh identifier and are kept for retries. Foreign packets
            // are sent once.
            if(aPack.m_Orig.isEQ(m_pSend.GetReceiv().m_Ident)){                //если свой
                val ident=m_pSend.NextIdent()       //Очередной идентификатор
                aPack.SetIdent(ident.toInt())
                ret=this.m_pSend.SendSocket(aPack)  //Передаем сокету
                if(ret){                            //Если успешно
                    val packWind=CPackWindV7(aPack,this)
                    // Counts the first send, so with m_MaxRetry 3 a packet goes out three times in
                    // total.
                    packWind.m_CountRetry=1
                    packWind.m_TimerNextSend=this.m_pSend.m_IntervalNext
                    this.add(packWind)
                }else{                              //Если не удача
                    if(aPack.m_bIsSubscrib)
                        m_PackSubscribe.Copy(aPack) //Помещаем его как последний валидный пакет подписки
                    this.m_CountNoReply++
                }
            }else{                                  //Если не свой
                ret=this.m_pSend.SendSocket(aPack)  //Передаем в сокет
                if(!ret) this.m_CountNoReply++
            }
        }else{                                      //Если пакет без идентификатора
            aPack.DelIdent()                        //Стираем идентификатор
            ret=this.m_pSend.SendSocket(aPack)      //и сразу же передаем
            if(!ret) this.m_CountNoReply++
        }
        // Closes the gate when this add filled the window. The next Put waits until a reply or a
        // drop frees a slot.
        if(this.size==lenWind)
            m_hFree.Reset()
        m_hLock.unlock()
        return ret
    }
    public fun IsNoLink():Boolean{                  //Признак потери соединения
        var ret=false
        if(m_CountNoReply>1){
            m_CountNoReply=0
            ret=true
        }
        return ret
    }

    override public fun run(){                      //Сам тайер
        while(m_IsStart) {
            // Each tick subtracts 100 from every live timer. For example, an m_IntervalNext of 500
            // gives a resend every fifth tick.
            try { Thread.sleep((interval).toLong()) } catch (e: InterruptedException){ return }
            if (!m_IsStart) return
            m_hLock.lock()
            var i = 0
            while (i < this.size) {
                if (this.elementAt(i).m_CountRetry < this.m_pSend.m_MaxRetry) {
                    elementAt(i).m_TimerNextSend -= interval;
                    if (this.elementAt(i).m_TimerNextSend <= 0) {
                        val sucsess = m_pSend.SendSocket(this.elementAt(i).m_Pack);
                        this.elementAt(i).m_CountRetry++
                        this.elementAt(i).m_TimerNextSend =this.m_pSend.m_IntervalNext
                        if (!sucsess) this.m_CountNoReply++
                    }
                    i++
                } else{                                     //Если используем все попытки
                    this.m_CountNoReply++;
                    // The window is considered closed on the eleventh dropped packet.
                    if(++this.m_CountNoReply_>10) {         //Если истекших 10 пакетов в окне
                        this.m_CountNoReply_=0;             //закрываем окно
                        m_ExistInput=false;                 //И сбрасываем признак существенного входа
                    }
                    if(this.elementAt(i).m_Pack.m_bIsSubscrib)
                        this.m_PackSubscribe.Copy(this.elementAt(i).m_Pack);//Помещаем его как последний валидный пакет подписки
                    this.removeElementAt(i);            //И убираем его из окна
                }
            }
            if(this.size<lenWind) m_hFree.Set()
            m_hLock.unlock()
        }
    }

    companion object{
        public const val interval=100
        public const val lenWind=5            //Ограничение длины ограничения разрешенного
    }
}
