/*
 * Offers the same reflective sending and observer fan-out as Transceiver, but its private
 * constructor keeps a SerialService, and Put writes raw bytes through it. Observers sit in a map
 * keyed by a counter shared by all instances of this class and are reached only through onPackage
 * with a CPackV7. A separate counter hands out message identifiers. Within one instance, any path
 * its constructor left null makes the matching calls return false or throw.
 */
package lkds.alib

import android.util.Log
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Observable
import java.util.Observer
import java.util.concurrent.ConcurrentHashMap
import lkds.alib.bluetooth.SerialService

open class TransceiverService : Observable {
    /**
     * Public and mutable; NextIdent both reads and advances it.
     */
    var m_CountIdent: Int = 0
    private var lastMessage: CMes? = null
    private val listeners = ConcurrentHashMap<Int, Observer>()
    private var tree: Any? = null
    private var sendMesMethod: Method? = null

    private var treeSender: Any? = null
    private var sendDispMethod: Method? = null

    private var the: Any? = null
    private var sendMesDirectlyMethod: Method? = null


    private var sender: SerialService? = null

    constructor(sender: Any?) : super() {
        tree = sender
        val c = sender!!.javaClass
        Log.d("SmartTool", "Class $c")

        try {
            sendMesMethod = c.getMethod("SendMes", CMes.askFromMain::class.java, ByteArray::class.java, Integer.TYPE, Integer.TYPE)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        }

        try {
            val sendField = c.getField("s_Send")
            Log.d("SmartTool", "SendField" + sendField)
            // The receiver argument is a throwaway object, which reflection ignores when s_Send is
            // static.
            treeSender = sendField.get(Any())

            sendDispMethod = treeSender!!.javaClass.getMethod("SendMes", CMesDisp::class.java)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

    }

    protected constructor(the: Any?, directly: Boolean) : super() {
        this.the = the
        val c = the!!.javaClass

        try {
            sendMesDirectlyMethod = c.getMethod("SendMes", CMes.askFromMain::class.java, ByteArray::class.java, Integer.TYPE, Integer.TYPE)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        }
    }

    private constructor(sender: SerialService) : super() {
        this.sender = sender
    }

    @Throws(IOException::class)
    open fun Put(aPack: ByteArray) {
        // Needs an instance from getTransceiver(SerialService); an IOException from write reaches
        // the caller.
        this.sender!!.write(aPack)
    }

    fun SendMes(aMes: CMes) {
        lastMessage = aMes
    }

    fun onPackage(aPack: CPackV7?) {
        for (number in listeners.keys) {
            val observer = listeners[number]
            observer?.update(this, aPack)
        }
    }

    fun NextIdent(): Byte {
        // Wraps modulo 128 and skips 0, so it cycles from 1 to 127, with 127 becoming 0 and then
        // 1. A value set from outside, such as 200, next yields 201 and 127, which is 73.
        m_CountIdent = m_CountIdent + 1 and 0x07F

        if (m_CountIdent == 0) {
            m_CountIdent = 1
        }

        return m_CountIdent.toByte()
    }

    fun SendMes(aAsk: CMes.askFromMain?, aBody: ByteArray?, aLen: Int, aDuration: Int) {
        val mesDir = CMes.typMes(0x3a)
        val mes = CMes(0, 0x07, 0xFF, 0x0F, 0x01, mesDir, aAsk!!, aBody, aLen, aDuration) //Текущий адрес контроллера
        mes.m_SubNet = 0  // номер подсети
    }

    /**
     * The method from the public constructor is tried first, and the direct one only when it is
     * missing. Duration is always 0, and any reflective failure returns false.
     */
    open fun send(aAsk: CMes.askFromMain, aBody: ByteArray?, aLen: Int): Boolean {
        if (sendMesMethod == null && sendMesDirectlyMethod == null) {
            return false
        }
        val args = arrayOfNulls<Any>(4)
        args[0] = aAsk
        args[1] = aBody
        args[2] = aLen
        args[3] = 0

        try {
            sendMesMethod?.invoke(tree, *args)
            if (sendMesMethod != null) return true

            sendMesDirectlyMethod!!.invoke(the, *args)
            return true
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        return false
    }

    fun send(disp: CMesDisp): Boolean {
        if (sendDispMethod == null) {
            return false
        }
        try {
            val args = arrayOfNulls<Any>(1)
            args[0] = disp
            sendDispMethod!!.invoke(treeSender, *args)

            return true
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        return false
    }

    override fun addObserver(outlet: Observer) {
        // Keys come from a counter shared by every instance; adding an observer twice makes it
        // receive each package twice.
        listeners[observerIterator++] = outlet
    }

    @Synchronized
    override fun deleteObserver(o: Observer) {
        // Removes every key that holds this exact instance.
        for (number in listeners.keys) {
            if (listeners[number] === o) {
                listeners.remove(number, o)
            }
        }
        super.deleteObserver(o)
    }

    fun resendLastMessage() {}

    companion object {
        private var observerIterator = 0

        /**
         * Not static for Java, and there is no Any? factory, so reflective mode is built with the
         * public constructor directly.
         */
        fun getTransceiver(sender: SerialService): TransceiverService {
            return TransceiverService(sender)
        }

        @JvmStatic
        fun getTransceiverDirectlySend(the: Any?): TransceiverService {
            return TransceiverService(the, true)
        }
    }
}
