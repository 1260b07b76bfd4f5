/*
 * Runs a Bluetooth serial link on one background thread per connect(). That thread opens an RFCOMM
 * socket, reports success or failure, and then loops on blocking reads until the stream fails or
 * ends. write() runs on the caller's thread and relies on the connected flag that the reader
 * thread sets. disconnect() works by closing the socket, which makes a blocked connect or read
 * fail.
 */
package lkds.alib.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID

/**
 * SPP link to one Bluetooth device. connect() starts a thread that opens the socket and then
 * reads from it, reporting each step to the SerialListener.
 */
class SerialSocket(private val device: BluetoothDevice) : Runnable {
    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }

    private var listener: SerialListener? = null
    private var socket: BluetoothSocket? = null
    private var connected = false

    @Throws(IOException::class)
    fun connect(listener: SerialListener) {
        this.listener = listener
        Thread(this).start()
    }

    fun disconnect() {
        // The listener is dropped before the close, so the error the reader thread then hits is
        // reported to nobody.
        listener = null
        try { socket?.close() } catch (ignored: Exception) { }
        socket = null
    }

    @Throws(IOException::class)
    fun write(data: ByteArray) {
        if (!connected) throw IOException("not connected")
        (socket ?: throw IOException("not connected")).outputStream.write(data)
    }

    override fun run() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // The field is set before connect() so that disconnect() can close a socket that is
            // still connecting.
            socket!!.connect()
            listener?.onSerialConnect()
        } catch (e: Exception) {
            listener?.onSerialConnectError(e)
            try { socket?.close() } catch (ignored: Exception) { }
            socket = null
            return
        }
        connected = true
        try {
            val buffer = ByteArray(1024)
            while (true) {
                val len = socket!!.inputStream.read(buffer)
                if (len < 0) throw IOException("end of stream")
                listener?.onSerialRead(buffer.copyOf(len))
            }
        } catch (e: Exception) {
            connected = false
            listener?.onSerialIoError(e)
            try { socket?.close() } catch (ignored: Exception) { }
            socket = null
        }
    }
}
