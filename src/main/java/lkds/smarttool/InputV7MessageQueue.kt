package lkds.smarttool

import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock

import lkds.alib.CPackV7

/**
 * Класс для хранения буфера потокобезопасной очереди входящих сообщений протокола V7.
 */
class InputV7MessageQueue : ArrayDeque<CPackV7>() {
    /**
     * Монитор для обеспечения потокобезопасности очереди.
     */
    val m_Lock = ReentrantLock()

    override fun contains(v: CPackV7): Boolean {
        return super.contains(v)
    }

    override val size: Int
        get() = super.size

    override fun remove(o: CPackV7): Boolean {
        return super.remove(o)
    }

    /**
     * Потокобезопасно добавляет копию присланного устройством сообщения в очередь.
     *
     * @param aMes - пакет с входящим сообщением для сохранения
     */
    fun Put(aMes: CPackV7?) {
        // Only Put, Read and Clear take m_Lock; calling add, pop or clear directly bypasses it.
        m_Lock.lock()
        add(CPackV7(aMes!!)) // сохраняю в буфере копию сообщения
        m_Lock.unlock()
    }

    /**
     * Потокобезопасно извлекает из очереди первое сообщение.
     *
     * @param aMes - пакет, в который копируется извлечённое сообщение
     * @return true если данные получены из очереди, false - в противном случае
     */
    fun Read(aMes: CPackV7?): Boolean {
        // Returns false at once on an empty queue instead of waiting for a message; otherwise the
        // head is removed and copied into aMes.
        m_Lock.lock()
        var result = false
        if (!isEmpty()) {
            val p = pop()
            aMes?.Copy(p)
            result = true
        }
        m_Lock.unlock()
        return result
    }

    /**
     * Потокобезопасно очищает содержимое очереди.
     */
    fun Clear() {
        // Taking the lock keeps clearing from interleaving with a Put or Read on another thread.
        m_Lock.lock()
        clear()
        m_Lock.unlock()
    }
}
