/*
 * FIFO of messages in which every operation runs under its own lock: Put appends a new CMes built
 * from the argument, and Read moves the oldest one into the caller's object.
 */
package lkds.alib

import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock

class InpMesQueue : ArrayDeque<CMes>() {

    val m_Lock = ReentrantLock()// замок


    fun Put(aMes: CMes) {
        m_Lock.lock()
        add(CMes(aMes))
        m_Lock.unlock()
    }

    fun Read(aMes: CMes): Boolean {
        var r = false
        m_Lock.lock()
        if (!isEmpty()) {
            val messEl: CMes = pop()
            // When the queue is empty, Read returns false and leaves aMes untouched.
            aMes.Copy(messEl)
            r = true
        }
        m_Lock.unlock()
        return r
    }

    fun Clear() {
        m_Lock.lock()
        clear()
        m_Lock.unlock()
    }

    companion object {
        private const val serialVersionUID: Long = 9077260276030140200L
    }
}
