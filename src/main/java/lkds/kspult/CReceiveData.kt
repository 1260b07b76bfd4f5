/*
 * Fetches one block of data from the server over TCP for a given request type and returns it as
 * text. GetData first announces the request through Tree.s_Send.TCPData with a fresh UUID. It then
 * connects to Tree.s_IPAddress and Tree.s_TCPPort, sends that UUID, reads a 4-byte length and a
 * payload padded to 8-byte blocks, decrypts it in place with CIdea.Decrypt and decodes it as
 * UTF-16LE. A 30-second Timer shares m_Socket with the request and closes it if reading stalls.
 * Exceptions are caught inside GetData, which then returns an empty string.
 */
package lkds.kspult

import android.content.Context
import android.util.Log
import lkds.alib.CIdea
import lkds.alib.ErrorXML
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class CReceiveData {
    // Сокет
    var m_Socket : Socket? = null
    // Таймер по прошествии которого сокет закрывается - ждём ответ от сервера в течении 30 сек
    var m_TimerWaitGetDataTCP: Timer? = null
    /**
     * Runs on the Timer thread after 30 s and closes m_Socket, so a read blocked in GetData fails
     * with an exception and GetData returns an empty string.
     */
    private inner class TimerWaitGetDataTCP : TimerTask() {
        override fun run() {
            try {
                if (!m_Socket!!.isClosed) {
                    m_Socket!!.close()
                }
                Log.d(TAG, "(!m_Socket!!.isClosed) m_Socket!!.close()")
            }
            catch (e: Exception) {
                Log.d(TAG, "CReceiveData TimerWaitGetDataTCP if (!m_Socket!!.isClosed) m_Socket!!.close()")
            }
        }
    }
    /**
     * Returns the decoded text, or an empty string when the request is refused, the connection
     * fails, the timer fires or the stream ends before the full padded payload arrives; aContext
     * only chooses which log line is written.
     */
    fun GetData(aTypTCPData: Int, aContext: Context?): String {

        var Ret = ""
        try {
            val ID = UUID.randomUUID()
            val Result = IntArray(1)
            val LenUDP = IntArray(1)
            // Result and LenUDP are one-element arrays, so TCPData can hand back a status code and
            // an expected length through them.
            Tree.s_Send.TCPData(ID, aTypTCPData, 0, Result, LenUDP)
            Log.d(TAG, "Tree.s_Send.TCPData(ID, aTypTCPData, 0, Result, LenUDP)")
            // A nonzero status stops the request before any socket is opened.
            if (Result[0] != 0)
                throw ErrorXML("CReceiveData GetData if (Result[0] != 0)", 0)
            var timeout= 2000
            val sockAdr = InetSocketAddress(Tree.s_IPAddress, Tree.s_TCPPort)
            Log.d(TAG, "val sockAdr = InetSocketAddress(Tree.s_IPAddress, Tree.s_TCPPort)")
            m_Socket = Socket()
            Log.d(TAG, "m_Socket = Socket()")
            val bufferOut: DataOutputStream
            val bufferIn: DataInputStream
            timeout = 2000
            Log.d(TAG, "val timeout = 2000")
            // connect waits at most 2000 ms for the connection to be set up.
            m_Socket!!.connect(sockAdr, timeout)
            Log.d(TAG, "m_Socket!!.connect(sockAdr, timeout)")
            bufferOut = DataOutputStream(m_Socket!!.getOutputStream())
            Log.d(TAG, "val bufferOut = DataOutputStream(m_Socket!!.getOutputStream())")
            bufferIn = DataInputStream(m_Socket!!.getInputStream())
            Log.d(TAG, "val bufferIn = DataInputStream(m_Socket!!.getInputStream())")

            m_TimerWaitGetDataTCP = Timer()
            Log.d(TAG, "m_TimerWaitGetDataTCP = Timer()")
            // The timer starts only after connect succeeds, so its 30 s cover sending the UUID and
            // the whole read.
            m_TimerWaitGetDataTCP!!.schedule(TimerWaitGetDataTCP(), (30*1000).toLong())
            Log.d(TAG, "m_TimerWaitGetDataTCP!!.schedule(TimerWaitGetDataTCP(), (30 * 1000).toLong())")
            val Least = ID.leastSignificantBits
            Log.d(TAG, "val Least = ID.leastSignificantBits")
            val Most = ID.mostSignificantBits
            Log.d(TAG, "val Most = ID.mostSignificantBits")
            // The UUID goes out as 16 bytes: the high 32 bits of Most low byte first, then its
            // bits 16 to 31 low byte first, then its low 16 bits low byte first, then all of Least
            // high byte first.
            bufferOut.write(
                byteArrayOf(
                    ((Most shr 32) and 255L).toInt().toByte(),
                    ((Most shr 40) and 255L).toInt().toByte(),
                    ((Most shr 48) and 255L).toInt().toByte(),
                    ((Most shr 56) and 255L).toInt().toByte(),
                    ((Most shr 16) and 255L).toInt().toByte(),
                    ((Most shr 24) and 255L).toInt().toByte(),
                    (Most and 255L).toInt().toByte(),
                    ((Most shr 8) and 255L).toInt().toByte(),
                    ((Least shr 56) and 255L).toInt().toByte(),
                    ((Least shr 48) and 255L).toInt().toByte(),
                    ((Least shr 40) and 255L).toInt().toByte(),
                    ((Least shr 32) and 255L).toInt().toByte(),
                    ((Least shr 24) and 255L).toInt().toByte(),
                    ((Least shr 16) and 255L).toInt().toByte(),
                    ((Least shr 8) and 255L).toInt().toByte(),
                    (Least and 255L).toInt().toByte()
                    )
            )
            bufferOut.flush()
            val bufLen = ByteArray(4)
            // readFully blocks until all 4 bytes arrive; if the stream ends sooner this becomes an
            // ErrorXML.
            try { bufferIn.readFully(bufLen) } catch (e: EOFException) {
                throw ErrorXML("CReceiveData GetData bufferIn.read(bufLen) != 4", 0)
            }
            // The length is little-endian, e.g. bytes 0x10 0x27 0x00 0x00 give 0x2710 = 10000.
            val DataLen = ((bufLen[0].toInt() and 255) or
                    ((bufLen[1].toInt() shl 8) and 65280) or
                    ((bufLen[2].toInt() shl 16) and 16711680) or
                    ((bufLen[3].toInt() shl 24) and -16777216))
            // Caps the size of the buffer allocated below at about 10 MB.
            if (DataLen > 10*1000*1000)
                throw ErrorXML("Big data", 0)
            Log.d(TAG, "if (DataLen > 10000000)")
            // A length reported by TCPData must agree with the length sent over TCP; zero means no
            // length was reported.
            if (LenUDP[0] != 0 && LenUDP[0] != DataLen) {
                throw ErrorXML("CReceiveData GetData LenUDP[0] != 0 && LenUDP[0] != DataLen", 0)
            }
            Log.d(TAG, "LenUDP[0] != 0 && LenUDP[0] != DataLen")
            var CurLen: Int = 0
            // The extra 8 bytes leave room for the padding up to a whole 8-byte block.
            val buf = ByteArray(DataLen + 8)
            var len = 0
            // Reads until the length rounded up to a multiple of 8 has arrived, e.g. DataLen 20
            // waits for 24 bytes; a return of -1 (end of stream) also ends the loop.
            while (CurLen < (DataLen + 7) / 8 * 8 && bufferIn.read(
                    buf,
                    CurLen,
                    buf.size - CurLen
                ).also { len = it } >= 0
            ) {
                CurLen += len
                // Passes the running byte count and the expected total after every chunk.
                Tree.s_Send.FragConfig(CurLen, DataLen)
                Log.d(TAG, "Tree.s_Send.FragConfig(${CurLen}, ${DataLen})")
            }
            // Stops the timer as soon as reading ends, so it cannot close the socket later.
            if (m_TimerWaitGetDataTCP != null) {
                m_TimerWaitGetDataTCP!!.cancel()
                Log.d(TAG, "m_TimerWaitGetDataTCP!!.cancel()")
                m_TimerWaitGetDataTCP = null
                Log.d(TAG, "m_TimerWaitGetDataTCP = null")
            }
            // When the stream ended early this is false, and control falls through to the cleanup
            // that returns an empty string.
            if (CurLen >= DataLen) {
                CIdea.Decrypt(
                    buf, buf,
                    DataLen / 8 + if (DataLen % 8 == 0) 0 else 1
                )
                try {
                    if (!m_Socket!!.isClosed) {
                        m_Socket!!.close()
                    }
                }
                catch (e: Exception) {
                    Log.d(TAG, "CReceiveData GetData if (!m_Socket!!.isClosed) m_Socket!!.close() 1")
                }
                Log.d(TAG, "CurLen >= DataLen")
                // Only the first DataLen bytes are decoded, so the padding is dropped; 20 bytes
                // give 10 UTF-16 characters.
                return String(buf, 0, DataLen, Charset.forName("UTF-16LE"))
            }
            Log.d(TAG, "Конец гет даты")
        } catch (aErr: ErrorXML) {
            // An ErrorXML with an empty message writes nothing.
            if (aErr.m_Message.length > 0) {
                if (aContext == null) {
                    Log.d(TAG, "CReceiveData GetData catch (aErr: ErrorXML) aContext == null")
                    println(aErr.m_Message)
                } else {
                    Log.d(TAG, "CReceiveData GetData catch (aErr: ErrorXML) aContext != null")
                }
            }
        } catch (e: Exception) {
            if (aContext == null) {
                Log.d(TAG, "CReceiveData GetData catch (e: Exception) aContext == null e = ${e}")
                println(e.localizedMessage)
            } else {
                Log.d(TAG, "CReceiveData GetData catch (e: Exception) aContext != null")
            }
        }
        // Cleanup for every path that did not return above: cancels a timer that is still pending
        // and closes the socket.
        if (m_TimerWaitGetDataTCP != null) {
            m_TimerWaitGetDataTCP!!.cancel()
            m_TimerWaitGetDataTCP = null
        }
        try {
            // If the failure happened before the socket was created, m_Socket may be null here,
            // and the exception that follows is caught and logged.
            if (!m_Socket!!.isClosed) {
                m_Socket!!.close()
            }
        }
        catch (e: Exception) {
            Log.d(TAG, "CReceiveData GetData if (!m_Socket!!.isClosed) m_Socket!!.close() 2 e = ${e}")
        }
        return Ret
    }
    companion object {
        const val TAG = "CReceiveData"
    }
}
