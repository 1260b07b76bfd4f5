/*
 * A bound Android service that owns one SerialSocket, receives its callbacks as a SerialListener
 * and forwards them on the main thread to one attached listener. Events that find no listener are
 * buffered. They go to queue2 when no listener is attached at callback time, and to queue1 when
 * the listener is detached after the post but before the post runs. attach replays queue1 and then
 * queue2, and clears both. Connect errors and I/O errors seen without a listener also end the
 * connection, and the connected flag gates every callback.
 */
package lkds.alib.bluetooth

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import java.io.IOException
import java.util.LinkedList
import java.util.Queue

import lkds.alib.CPackV7

class SerialService: Service, SerialListener {
    /**
     * Returned by onBind, so clients bound in the same process can call getService and reach this
     * instance directly.
     */
    inner class SerialBinder : Binder() {
        fun getService(): SerialService {
            return this@SerialService
        }
    }

    /**
     * data is set only for Read items, and e only for the two error types; attach relies on this
     * when it unwraps them with !!.
     */
    private class QueueItem(var type: QueueType, var data: ByteArray?, var e: Exception?)
    private enum class QueueType { Connect, ConnectError, Read, IoError }
    companion object{var TAG = "SerialService"}
    /**
     * Posts Runnables onto the main thread, where the posted code reads listener and writes
     * queue1.
     */
    private val mainLooper: Handler = Handler(Looper.getMainLooper())
    private val binder: IBinder = SerialBinder()
    /**
     * Filled on the main thread by posted Runnables that found the listener gone when they ran.
     */
    private val queue1: Queue<QueueItem>
    /**
     * Filled from the callback thread, under the lock on this, when no listener was attached.
     */
    private val queue2: Queue<QueueItem>

    private var socket: SerialSocket? = null
    /**
     * When non-null, write encodes outgoing data with these bytes instead of sending it raw.
     */
    var key: String? = null
    private var listener: SerialListener? = null

    /**
     * Every callback checks this first, so events that arrive while it is false are dropped.
     */
    private var connected = false

    constructor() : super() {
        this.queue1 = LinkedList()
        this.queue2 = LinkedList()
    }

    /*
     * Android lifecyle
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        cancelNotification()
        disconnect()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.d(TAG, "SerialService onBind")
        return binder
    }

    /*
     * Api
     */
    @Throws(IOException::class)
    fun connect(socket: SerialSocket) {
        Log.d(TAG, "SerialService connect")
        // socket and connected are set only after this returns; if it throws, neither is changed,
        // and callbacks made during the call see the old connected value.
        socket.connect(this)
        this.socket = socket

        connected = true
    }

    fun disconnect() {
        Log.d(TAG, "SerialService disconnect")
        connected = false // ignore data,errors while disconnecting
        cancelNotification()
        if (this.socket != null) {
            this.socket!!.disconnect()
            this.socket = null
        }
    }

    @Throws(IOException::class)
    fun write(data: ByteArray) {
        Log.d(TAG, "SerialService write")
        // When not connected, nothing is sent, although the log line below still runs; socket!!
        // relies on connect having set socket before connected.
        if (connected) {
            if (this.key != null) {
                // Wraps data in a CPackV7, calls ChanCod with a 1024-byte buffer and the key's
                // bytes, and sends Body() in place of data.
                var lvV7 = CPackV7(data.size, data)
                var buf = ByteArray(1024)
                lvV7.ChanCod(buf, buf.size, this.key!!.toByteArray())
                this.socket!!.write(lvV7.Body())
            }
            else
                this.socket!!.write(data)
        }
        Log.d(TAG, "SerialService socket.write " + TextUtil.toHexString(data))
    }

    fun attach(listener: SerialListener) {
        Log.d(TAG, "SerialService attach")
        // Queue replay and queue1 access assume main-thread ordering, so calls from any other
        // thread throw.
        if (Looper.getMainLooper().thread != Thread.currentThread()) throw IllegalArgumentException("not in main thread")
        cancelNotification()
        // use synchronized() to prevent new items in queue2
        // new items will not be added to queue1 because mainLooper.post and attach() run in main thread
        synchronized(this) {
            this.listener = listener
        }
        // queue1 items come from posts made while a listener was still attached, so they are
        // replayed before queue2.
        for (item in queue1) {
            when (item.type) {
                QueueType.Connect -> listener.onSerialConnect()
                QueueType.ConnectError -> listener.onSerialConnectError(item.e!!)
                QueueType.Read -> listener.onSerialRead(item.data!!)
                QueueType.IoError -> listener.onSerialIoError(item.e!!)
            }
        }
        for (item in queue2) {
            when (item.type) {
                QueueType.Connect -> listener.onSerialConnect()
                QueueType.ConnectError -> listener.onSerialConnectError(item.e!!)
                QueueType.Read -> listener.onSerialRead(item.data!!)
                QueueType.IoError -> listener.onSerialIoError(item.e!!)
            }
        }
        // Both queues are cleared only after both replays, so if a listener callback throws, the
        // items stay queued.
        queue1.clear()
        queue2.clear()
    }

    fun detach() {
        Log.d(TAG, "SerialService detach")
        // Callbacks after this go to queue2, and Runnables that were already posted put their
        // items in queue1.
        listener = null
    }

    fun cancelNotification() {
        Log.d(TAG, "SerialService cancelNotification")
        // Removes the foreground state and its notification; onDestroy, disconnect and attach all
        // call this.
        stopForeground(true)
    }

    /*
     * SerialListener
     */
    override fun onSerialConnect() {
        Log.d(TAG, "SerialService SerialConnect")
        if (connected) {
            synchronized(this) {
                // The listener is checked again inside the Runnable, because detach may run
                // between posting and execution.
                if (listener != null) {
                    mainLooper.post(Runnable {
                        if (listener != null) listener!!.onSerialConnect() else queue1.add(QueueItem(QueueType.Connect, null, null))
                    })
                } else {
                    queue2.add(QueueItem(QueueType.Connect, null, null))
                }
            }
        }
    }
    override fun onSerialConnectError(e: Exception) {
        Log.d(TAG, "SerialService onSerialConnectError")
        if (connected) {
            synchronized(this) {
                if (listener != null) {
                    mainLooper.post(Runnable {
                        if (listener != null) listener!!.onSerialConnectError(e) else {
                            // A connect error without a listener ends the connection, so the
                            // connected check drops any later callbacks.
                            queue1.add(QueueItem(QueueType.ConnectError, null, e))
                            cancelNotification()
                            disconnect()
                        }
                    })
                } else {
                    queue2.add(QueueItem(QueueType.ConnectError, null, e))
                    cancelNotification()
                    disconnect()
                }
            }
        }
    }
    /**
     * The same array reference is posted or queued; no copy is made here.
     */
    override fun onSerialRead(data: ByteArray) {
        Log.d(TAG, "SerialService onSerialRead")
        if (connected) {
            synchronized(this) {
                if (listener != null) {
                    mainLooper.post(Runnable {
                        if (listener != null) listener!!.onSerialRead(data) else queue1.add(QueueItem(QueueType.Read, data, null))
                    })
                } else {
                    queue2.add(QueueItem(QueueType.Read, data, null))
                }
            }
        }
    }
    override fun onSerialIoError(e: Exception) {
        Log.d(TAG, "SerialService onSerialError")
        if (connected) {
            synchronized(this) {
                if (listener != null) {
                    Log.d(TAG, "SerialService onSerialError synchronized (listener != null)")
                    mainLooper.post(Runnable {
                        if (listener != null){
                            Log.d(TAG, "SerialService onSerialError mainLooper.post (listener != null)")
                            listener!!.onSerialIoError(e)
                        }else {
                            Log.d(TAG, "SerialService onSerialError mainLooper.post (listener == null)")
                            queue1.add(QueueItem(QueueType.IoError, null, e))
                            cancelNotification()
                            disconnect()
                        }
                    })
                } else {
                    Log.d(TAG, "SerialService onSerialError synchronized (listener == null)")
                    // As with connect errors, an I/O error with no listener is queued for replay
                    // and the connection is closed.
                    queue2.add(QueueItem(QueueType.IoError, null, e))
                    cancelNotification()
                    disconnect()
                }
            }
        }
    }
}
