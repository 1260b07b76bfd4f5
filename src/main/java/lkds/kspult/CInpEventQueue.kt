/*
 * A first-in, first-out queue of EventPult events, guarded by its own ReentrantLock. Put appends a
 * new EventPult built from the argument at the tail. Read removes the head and copies it into an
 * object the caller supplies.
 */
package lkds.kspult

import android.util.Log
import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock

internal class CInpEventQueue : ArrayDeque<EventPult>() {

    companion object {
        private const val serialVersionUID: Long = 1L

        private const val TAG: String = "CInpEventQueue"
    }

    val m_Lock: ReentrantLock = ReentrantLock()

    /**
     * contains, size and remove pass straight through to ArrayDeque.
     */
    override fun contains(pEl: EventPult?): Boolean {
        return super.contains(pEl)
    }

    override val size: Int
        get() {
            return super.size
        }

    override fun remove(pEl: EventPult?): Boolean {
        return super.remove(pEl)
    }

    fun Put(aMes: EventPult?) {
        Log.d(TAG, "LOCK() Put")
        m_Lock.lock()
        // The queue stores a newly constructed object, not aMes itself. A null aMes throws
        // NullPointerException.
        this.add(EventPult(aMes!!))
        m_Lock.unlock()
    }

    /**
     * Returns false and leaves aMes untouched when the queue is empty; otherwise it takes the
     * oldest event and returns true.
     */
    fun Read(aMes: EventPult): Boolean {
        var ret: Boolean
        Log.d(TAG, "LOCK() Read")
        m_Lock.lock()
        if (this.isEmpty()) {
            ret = false
        } else {
            val tmp = this.pop()
            aMes.Copy(tmp!!)
            ret = true
        }
        m_Lock.unlock()
        return ret
    }
}
