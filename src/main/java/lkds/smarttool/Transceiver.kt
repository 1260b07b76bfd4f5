package lkds.smarttool

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.HashSet
import java.util.Observable
import java.util.Observer

import lkds.alib.CMes
import lkds.alib.CMesDisp

//класс передаёт сообщения (контрольные сообщения и дис. сообщения)
class Transceiver private constructor(//указатель на чужую сущность (отправитель)
        private val tree: Any) : Observable() {
    private val listeners = HashSet<Observer>()

    private var sendMesMethod: Method? = null//указатель на метод контрольных сообщений
    private var sendDispMethod: Method? = null//указатель на диспетчерский метод
    private var treeSender: Any? = null//сущность sender

    init {
        val c = tree.javaClass
        // The sender must have SendMes(askFromMain, byte[], int, int). If it does not,
        // sendMesMethod stays null and send returns false.
        val cs = arrayOf(CMes.askFromMain::class.java, ByteArray::class.java, Integer.TYPE, Integer.TYPE)
        try {
            sendMesMethod = c.getMethod("SendMes", *cs)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        }
        try {
            // Field.get ignores its receiver only when s_Send is static.
            treeSender = c.getField("s_Send").get(Object())
            sendDispMethod = treeSender!!.javaClass.getMethod("SendMes", CMesDisp::class.java)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    //метод для отправки контрольных сообщений
    fun send(aAsk: CMes.askFromMain, aBody: ByteArray?, aLen: Int): Boolean {
        if (sendMesMethod == null)
            return false

        try {
            val os = arrayOfNulls<Any>(4)
            os[0] = aAsk
            os[1] = aBody
            os[2] = aLen
            // The fourth SendMes argument is always 0.
            os[3] = 0
            sendMesMethod!!.invoke(tree, *os)
            return true
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        return false
    }

    //метод для отправки диспетчерских сообщений
    fun send(disp: CMesDisp): Boolean {
        if (sendDispMethod == null)
            return false

        try {
            val os = arrayOfNulls<Any>(1)
            os[0] = disp
            sendDispMethod!!.invoke(treeSender, *os)
            return true
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        return false
    }

    //метод добавления слушателя для контрольных и диспетчерских сообщений
    override fun addObserver(outlet: Observer) {
        listeners.add(outlet)
    }

    //метод удаления слушателей
    @Synchronized
    override fun deleteObserver(o: Observer) {
        listeners.remove(o)
        // Removes from both lists, so an observer added through the base class is dropped too.
        super.deleteObserver(o)
    }

    //метод для обработки ответов на контрольные сообщения
    //aPack хранит в себе ответ на контрольное сообщение
    fun onPackage(aPack: CMes?) {
        // Calls update directly, without setChanged. Every observer gets each packet, in no fixed
        // order.
        for (observer in listeners)
            observer.update(this, aPack)
    }

    companion object {
        var transceiver: Transceiver? = null
            private set

        //создаёт новый экземпляр передатчика и возвращает его
        fun getTransceiver(sender: Object): Transceiver? {
            // Each call replaces the shared instance. Observers added to the old one are not
            // carried over.
            transceiver = Transceiver(sender)
            return transceiver
        }
    }
}
