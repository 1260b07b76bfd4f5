package lkds.alib

import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * The deque is guarded by m_hLock, and m_hExist stays set while it holds packets.
 */
class CQueueVoice : ArrayDeque<CPackVoice>() {

    val m_hLock: ReentrantLock = ReentrantLock(true)       //lock for the buffer
    val m_hExist: EventWin32 = EventWin32()                //event flag for the buffer

    init {
        Clear()
    }

    override fun contains( pack: CPackVoice ):Boolean {
        return super.contains( pack )
    }

    override fun remove( pack: CPackVoice ):Boolean {
        return super.remove( pack )
    }

    override val size
        get() = super.size

    /**
     * Stores a copy, so later changes by the caller don't reach the queue; null throws.
     */
    fun Put(aPack: CPackVoice?) {                                  //добавить пакет в очередь
        m_hLock.lock()
        try {
            add( CPackVoice(aPack!!) )                         //add to the buffer
            m_hExist.Set()                                           //we inform waiting threads that buffer is not empty
        } finally {
            m_hLock.unlock()
        }
    }

    fun Read(): CPackVoice? {                                 //Read from the buffer and delete from the buffer
        var voice: CPackVoice?=null
        // The wait happens before locking so that Put can take the lock; if the wait ends with the
        // queue empty, poll returns null.
        m_hExist.Wait(1, TimeUnit.DAYS)                       //day or while the data in the buffer will not appear
        m_hLock.lock()
        voice = poll()
        // The event is set again while packets remain, so the next reader does not block.
        if (this.size == 0)                                     //If buffer is empty
            m_hExist.Reset()
        else
            m_hExist.Set()
        m_hLock.unlock()

        return voice
    }

    fun Clear() {                                                 //clear the buffer
        m_hLock.lock()
        clear()
        m_hExist.Reset()
        m_hLock.unlock()
    }

    companion object

}
