/*
 * Callbacks for a serial connection: connect, connect failure, received bytes and I/O error.
 */
package lkds.alib.bluetooth

interface SerialListener {

    fun onSerialConnect()
    fun onSerialConnectError(e: Exception)
    fun onSerialRead(data: ByteArray)
    fun onSerialIoError(e: Exception)

}
