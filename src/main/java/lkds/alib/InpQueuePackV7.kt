/*
 * FIFO of packets behind one lock: Put stores a new CPackV7 built from the argument and returns
 * true, and Read returns the oldest packet or null when empty.
 */
package lkds.alib

import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock

class InpQueuePackV7 : ArrayDeque<CPackV7>() {
    val m_Lock = ReentrantLock() // замок

    fun Clear(){
        m_Lock.lock()
        clear()
        m_Lock.unlock()
    }

    fun Put(aPack: CPackV7?): Boolean {
        m_Lock.lock()
        try {
            // A null aPack throws here, and finally still releases the lock.
            add(CPackV7(aPack!!))
        } finally {
            m_Lock.unlock()
        }
        return true
    }

    fun Read(): CPackV7? {
        var messEl: CPackV7? = null
        m_Lock.lock()
        if (!isEmpty()) {
            messEl = poll()
        }
        m_Lock.unlock()
        return messEl
    }

}
