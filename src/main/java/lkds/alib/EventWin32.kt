/*
 * Signals between threads with a semaphore: Set adds a permit only while none is available, Wait
 * takes one permit within the timeout, and Reset drains any left.
 */
package lkds.alib

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class EventWin32 {

    private val m_Semafor = Semaphore(0)


    fun Set() {
        while (m_Semafor.availablePermits() == 0) {
            m_Semafor.release()
        }
    }


    fun Reset() {
        try {
            while (m_Semafor.availablePermits() > 0) {
                m_Semafor.tryAcquire()
            }
        } catch (e: InterruptedException) {
            // ничего не делаем
        }
    }


    fun Wait(aInterval: Int, unit: TimeUnit): Boolean =
        try {
            m_Semafor.tryAcquire(aInterval.toLong(), unit)
        } catch (e: InterruptedException) {
            // Interruption is reported like a timeout, as false.
            false
        }


    companion object
}
