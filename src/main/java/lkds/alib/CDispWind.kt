/*
 * Keeps a window of at most seven sent packets that await a reply, and resends them until one
 * arrives. Put gives a packet an ident, sends it and queues it. A timer thread started by Start
 * ticks every 100 ms, resends after 2000 ms and drops a packet after five sends. MngReply removes
 * the packets named in a reply. m_hLock guards the vector, and m_hFree holds Put back while the
 * window is full.
 */
package lkds.alib

import android.util.Log
import java.util.Vector
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class CDispWind(var m_pSend: CSendDisp) : Vector<CPackDispWind>(), Runnable {

    var m_IsStart = false
    var m_hTimerThread: Thread? = null
    val m_hLock = ReentrantLock()
    /**
     * Set while fewer than lenWind packets are queued; Put waits on it, so a full window blocks
     * senders until a reply or the timer frees a slot.
     */
    val m_hFree = EventWin32()


    fun Start() {
        if (!m_IsStart) {
            m_IsStart = true
            try {
                m_hTimerThread = Thread(this)
                m_hTimerThread!!.start()
            } catch (e: Exception) {
                // If the thread cannot be started, the flag is cleared so that Start can be called
                // again.
                m_IsStart = false
                m_pSend.BadPut(e.message ?: "")
            }

        }
    }

    fun Stop() {
        if (m_IsStart) {
            m_IsStart = false
            m_pSend.WaitEndThread(
                m_hTimerThread,
                "Not ending CDispWind::TimerProc"
            )
        }
        // The queue is cleared and a close-link packet is sent even if the window was never
        // started. The receive thread may be in MngReply, so the queue is cleared under m_hLock.
        m_hLock.lock()
        removeAllElements()
        m_hLock.unlock()
        var pMesBuf = CMesDisp()
        pMesBuf.Create_CloseLink()
        val PackBuf = CPackDisp(pMesBuf)
        m_pSend.SendSocket(PackBuf)
    }

    fun MngReply(aTotReply: Int, pReply: ByteArray) {
        if (aTotReply > 0) {

            var i: Int
            var j: Int
            var bIsErr: Boolean

            m_hLock.lock()
            // Ищем пакеты, на которые пришло подтверждение
            i = 0
            while (i < size) {
                bIsErr = true
                j = 0
                while (j < aTotReply) {
                    // Only the low byte of the ident is compared with each reply byte, which
                    // matches the 0..255 range that Put assigns.
                    if (this[i].m_Pack.m_Ident.toByte() == pReply[j]) {
                        bIsErr = false
                        break
                    }
                    j++
                }
                if (!bIsErr) {
                    m_pSend.m_CountNoReply = 0
                    // An ack for entry i zeroes the countdown of every older entry, so the next
                    // timer tick resends them; an ack for index 2 forces resends of indices 0 and
                    // 1.
                    for (k in 0 until i) {
                        this[k].m_TimerNextSend = 0
                    }
                    // i is not advanced because the next entry shifts into index i.
                    removeAt(i)
                } else {
                    i++
                }
            }
            if (size < lenWind) {
                m_hFree.Set()
            }
            m_hLock.unlock()
            Log.d(TAG, "LOCK() CDispWind MngReply m_hLock.unlock()")
        }
    }

    fun Put(aPack: CPackDisp): Boolean {
        m_hFree.Wait(1, TimeUnit.DAYS)
        var isSended: Boolean
        m_hLock.lock()
        if (aPack.IsInIdent()) {
            // Only packets that carry an ident are tracked for retries; the rest lose their ident
            // and are sent once.
            aPack.SetIdent(m_pSend.NextIdent().toInt() and 255)
            // The window keeps the packet as it is before sending, and each send takes a copy,
            // so replies and TimeAndGUID are added afresh every time.
            val wind = CPackDispWind(aPack, this)
            isSended = m_pSend.SendSocket(aPack)
            // A packet whose first send fails is not queued, so it is never retried.
            if (isSended) {
                wind.m_CountRetry = 1
                wind.m_TimerNextSend = nextSend
                add(wind)
            }
        } else {
            aPack.DelIdent()
            isSended = m_pSend.SendSocket(aPack)
        }
        // The gate closes once the seventh packet is queued; MngReply or the timer reopens it.
        if (size == lenWind) m_hFree.Reset()
        m_hLock.unlock()
        return isSended
    }

    override fun run() {
        var i: Int
        while (m_IsStart) {
            try {
                Thread.sleep(interval.toLong())
            } catch (e: InterruptedException) {
                break
            }

            if (!m_IsStart) return
            m_hLock.lock()

            i = 0
            while (i < size) {
                // Put counts the first send as 1, and resends at 2, 4, 6 and 8 s bring the count
                // to 5, so the next tick drops the packet and counts it as a missed reply.
                if (this[i].m_CountRetry >= maxRetry) {
                    if (this[i].m_Pack.IsInIdent()) m_pSend.m_CountNoReply++
                    removeAt(i)
                } else {
                    this[i].m_TimerNextSend -= interval
                    if (this[i].m_TimerNextSend <= 0) {
                        // A fresh copy is sent, so the stored packet stays unchanged for later
                        // resends.
                        m_pSend.SendSocket(CPackDisp(this[i].m_Pack))
                        this[i].m_CountRetry++
                        this[i].m_TimerNextSend = nextSend
                    }
                    i++

                }

            }

            if (size < lenWind) m_hFree.Set()
            m_hLock.unlock()
            Log.d(TAG, "LOCK() CDispWind run m_hLock.unlock()")
        }//while
    }


    companion object {

        const val maxRetry = 5                // Количество попыток отправить пакет
        const val nextSend = 2000             // Таймер повтора отправки (мс)
        const val interval = 100              // Интервал обработки (мс)
        private val TAG = "CDispWind"
        private const val serialVersionUID = 1308901069661279266L
        const val lenWind = 7              // Лимит пакетов
    }

}
