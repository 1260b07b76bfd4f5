/*
 * Puts one of three send paths behind a single API and passes incoming packages to registered
 * observers. The public constructor finds SendMes by reflection on an object and on its s_Send
 * field. The directly-sending constructor looks only on the object. The private one keeps a
 * CSendV7 for Put, SendMes(CMes) and resending. Each instance has only the path its constructor
 * filled, so calls on any other path return false or throw.
 */
package lkds.alib

import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Observable
import java.util.Observer
import java.util.concurrent.ConcurrentHashMap

open class Transceiver : Observable {
    private var lastMessage: CMes? = null
    /**
     * Keys come from observerIterator, which all instances share. Observable's own list is never
     * filled, so notifyObservers reaches none of these observers; only onPackage does.
     */
    private val listeners = ConcurrentHashMap<Int, Observer>()
    private var tree: Any? = null
    private var sendMesMethod: Method? = null

    private var treeSender: Any? = null
    private var sendDispMethod: Method? = null

    private var the: Any? = null
    private var sendMesDirectlyMethod: Method? = null


    private var sender: CSendV7? = null

    constructor(sender: Any?) : super() {
        tree = sender
        val c = sender!!.javaClass

        try {
            // getMethod finds only public methods. A miss is printed and leaves the field null,
            // which later makes send return false.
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

    private constructor(sender: CSendV7) : super() {
        this.sender = sender
    }

    /**
     * Works only on an instance from getTransceiver(CSendV7); on any other instance sender is null
     * and !! throws.
     */
    open fun Put(aPack: CPackV7?): Boolean {
        return this.sender!!.Put(aPack!!)
    }

    fun SendMes(aMes: CMes): Boolean {
        // Stored before sending, so resendLastMessage can repeat it even if this send fails.
        lastMessage = aMes

        return this.sender!!.SendMes(aMes)
    }

    fun resendLastMessage() {
        if (lastMessage != null) {
            this.sender!!.SendMes(lastMessage!!)
        }
    }

    fun onPackage(aPack: CPackV7?, pSender: CSendV7?) {
        for (number in listeners.keys) {
            val observer = listeners[number]
            observer?.update(this, aPack)
        }
    }

    /**
     * Builds a message with fixed header values and subnet 0 and sends it through sender without
     * recording it as lastMessage, so resendLastMessage will not repeat it.
     */
    fun SendMes(aAsk: CMes.askFromMain?, aBody: ByteArray?, aLen: Int, aDuration: Int) {
        val mesDir = CMes.typMes(0x3a)
        val mes = CMes(0, 0x07, 0xFF, 0x0F, 0x01, mesDir, aAsk!!, aBody, aLen, aDuration) //Текущий адрес контроллера
        mes.m_SubNet = 0  // номер подсети
        this.sender!!.SendMes(mes)
    }

    /**
     * The path from the public constructor wins whenever its method was found; otherwise the
     * direct one runs. Duration is always 0. An exception thrown by the target arrives as
     * InvocationTargetException and yields false.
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

    fun onPackage(aPack: CMes?) {
        for (number in listeners.keys) {
            val observer = listeners[number]
            observer?.update(this, aPack)
        }
    }

    override fun addObserver(outlet: Observer) {
        // Adding the same observer twice stores it under two keys, so it receives each package
        // twice.
        listeners[observerIterator++] = outlet
    }

    @Synchronized
    override fun deleteObserver(o: Observer) {
        // Removes every key that holds this exact instance, which also covers repeated additions.
        for (number in listeners.keys) {
            if (listeners[number] === o) {
                listeners.remove(number, o)
            }
        }
        super.deleteObserver(o)
    }

    companion object {
        private var observerIterator = 0

        fun getTransceiver(sender: CSendV7): Transceiver {
            return Transceiver(sender)
        }

        /**
         * Only this overload is static for Java, so a Java static call made with a CSendV7 still
         * takes the reflective constructor.
         */
        @JvmStatic
        fun getTransceiver(sender: Any?): Transceiver {
            return Transceiver(sender)
        }

        /**
         * Этот передатчик отправляет напрямую, а не через sender.
         *
         * @param the object
         * @return transceiver
         */
        @JvmStatic
        fun getTransceiverDirectlySend(the: Any?): Transceiver {
            return Transceiver(the, true)
        }
    }
}
