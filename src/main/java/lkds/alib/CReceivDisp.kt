/*
 * Runs a UDP endpoint that receives datagrams on one thread and sends queued datagrams on another.
 * Start binds a DatagramSocket, starts the receive loop in run, then starts the send queue's
 * thread, and Stop reverses this. For each datagram the receive loop asks the abstract
 * GetSendRemote for a CSendDisp handler for the sender and passes it the packet bytes. Send only
 * enqueues, so callers never wait on the socket, and the queue thread writes through the same
 * m_ListenSocket. Subclasses supply handler lookup, disconnect handling and error logging.
 */
package lkds.alib

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

abstract class CReceivDisp : Runnable
{
    // Shared by both threads: the receive loop reads from it and the send queue thread writes to
    // it. It is null until Bind succeeds.
    var m_ListenSocket: DatagramSocket?=null

    // Loop flag for run. Start sets it before the thread starts, and Stop clears it first so the
    // loop exits after its current receive.
    var m_bOpen: Boolean = false
    var m_hWinSockThread: Thread? = null

    private var m_SendQueue=QueuePackForSend() //очередь на передачу

    // Creates a socket on an ephemeral local port. On failure it logs through BadPut and returns
    // false, which Start turns into ErrorXML.
    fun Bind(aMesErr:Array<String>): Boolean
    {
        try {
            m_ListenSocket = DatagramSocket()
        } catch (e: SocketException) {
            BadPut("CReceivDisp::Bind() ${e.message}")
            return false
        }
        return true
    }

    // Interrupts the thread, then joins it with no timeout, so the thread must already be
    // unblocked. For the receive thread, that happens when the socket is closed.
    fun WaitEndThread(hThread: Thread?, aMesErr: String?) {
        if (hThread != null) {
            try { hThread.interrupt()} catch (e:java.lang.SecurityException) {}
            try { hThread.join()} catch (e: InterruptedException) {}
        }
    }


    // One outgoing datagram: the body array, how many of its bytes to send from offset 0, and the
    // destination address and port.
    inner class PackForSend
    {
        var m_Body: ByteArray?=null //тело сообщения
        var m_Len: Int = 0		   //длина сообщения
        var m_IP: InetAddress? = null //IP
        var m_Port: Int = 0			//порт

        constructor(aBody: ByteArray?, aLen: Int, aIP: InetAddress?, aPort: Int)
        {
            m_Body=aBody
            m_Len=aLen
            m_IP=aIP
            m_Port=aPort
        }
        // The copy refers to the same body array as the source.
        constructor(pk: PackForSend)
        {
            m_Body=pk.m_Body
            m_Len=pk.m_Len
            m_IP=pk.m_IP
            m_Port=pk.m_Port
        }
        // Empty packet that Stop puts on the queue to wake the send thread.
        constructor()
        {
            m_Body=null //тело сообщения
            m_Len=0		   //длина сообщения
            m_IP = null //IP
            m_Port=0		//порт
        }
    }

    // FIFO of outgoing packets with its own sender thread. m_hLock guards the deque, and m_hExist
    // signals that items may be waiting.
    inner class QueuePackForSend : ArrayDeque<PackForSend>, Runnable
    {
        var m_Init: Boolean = false
        var m_hSendThread: Thread?=null
        val m_hLock: ReentrantLock=ReentrantLock(true)
        val m_hExist: EventWin32=EventWin32()

        override fun contains(send: PackForSend?): Boolean
        {
            return super.contains(send)
        }
        override val size: Int
            get()
            {
                return super.size
            }
        override fun remove(send: PackForSend?): Boolean
        {
            return super.remove(send)
        }

        // Stores a copy of the wrapper, so the caller may reuse its PackForSend object. The event
        // is set while the lock is still held.
        fun Put(aPack: PackForSend)
        {
            m_hLock.lock()
            add(PackForSend(aPack))
            m_hExist.Set()
            m_hLock.unlock()
        }

        // Waits up to one day for the event, then takes the head under the lock. The event is
        // reset only when the deque becomes empty, so queued packets drain one per call without
        // waiting. Returns null if the deque was empty.
        fun Read(): PackForSend?
        {
            m_hExist.Wait(1, TimeUnit.DAYS)
            m_hLock.lock()
            val pk: PackForSend? =poll()
            if (size == 0)
                m_hExist.Reset()
            else
                m_hExist.Set()
            m_hLock.unlock()
            return pk
        }

        fun Clear()
        {
            m_hLock.lock()
            clear()
            m_hExist.Reset()
            m_hLock.unlock()
        }

        // Sends packets in order until m_Init is cleared. A send error is logged with the packet
        // bytes, and the loop moves on to the next packet.
        override fun run()
        {
            while (m_Init)
            {
                val pk: PackForSend?=Read()
                // Stop clears m_Init and then puts an empty packet. This check discards that
                // wake-up packet instead of sending it.
                if (!m_Init) break
                if (pk != null)
                {
                    try
                    {
                        m_ListenSocket!!.send(DatagramPacket(pk.m_Body, pk.m_Len, pk.m_IP, pk.m_Port))
                    } catch (e: SocketException) {
                        BadPutMes("QueuePackForSend::run 1", pk.m_Body, pk.m_Len)
                        BadPutErr("QueuePackForSend::run 1 ${e.message}", 0)
                    } catch (e: IOException) {
                        BadPutMes("QueuePackForSend::run 2",  pk.m_Body, pk.m_Len)
                        BadPutErr("QueuePackForSend::run 2 ${e.message}", 0)
                    }

                }
            }
        }

        constructor()
        {
            m_Init = false
            m_hSendThread = null
        }


        // m_Init is set before the thread starts so its loop does not exit at once. Clear drops
        // any packets queued before Start.
        @Throws(ErrorXML::class)
        fun Start()
        {
            m_Init = true
            Clear()
            try {
                m_hSendThread = Thread(this)
                m_hSendThread?.start()
            } catch (e:Exception) {
                m_Init = false
                throw ErrorXML(e.message!!, 0)
            }
        }

        // Clearing m_Init, emptying the queue and then putting one packet makes Read return and
        // the loop see the flag, so the join can finish.
        fun Stop()
        {
            if (m_Init)
            {
                m_Init = false
                Clear()
                Put(PackForSend())
                WaitEndThread(m_hSendThread, "Not stopped CSendDisp::PutProc")

            }
        }
    }

    // Returns at once. The queue thread sends the datagram later, and a send failure is only
    // logged there.
    fun Send(aBody: ByteArray?, aLen: Int, aIPAddr: InetAddress?, aIPPort: Int)
    //отправить сообщение диспетчиру
    {
        m_SendQueue.Put(PackForSend(aBody, aLen, aIPAddr, aIPPort))
    }

    // Uses one reused buffer, and receive truncates longer datagrams to it. A 0-byte datagram
    // calls Disconnect, a 4-byte one is ignored, and a 20-byte one goes to the sender's handler.
    override fun run()
    // процедура приема сообщений от диспетчера
    {
        var pSendDisp: CSendDisp?=null

        var buffer = ByteArray(544)
        val packet=DatagramPacket(buffer, buffer.size)
        var addr: InetAddress?=null
        try {
            addr = InetAddress.getByAddress(byteArrayOf(0,0,0,0))
        } catch (e: UnknownHostException) {}
        var port: Int =0

        while (m_bOpen)
        {
            try
            {
                // receive shrinks the length to the last datagram's size, so it is restored before
                // each call.
                packet.setLength(544)
                m_ListenSocket?.receive(packet)
                addr=packet.address
                port=packet.port
            }
            catch (e: PortUnreachableException) {
                BadPutErr("CReceivDisp::WinSockProc_1 ${e.message}", 0)
                Disconnect(addr, port)
                continue
            }
            catch (e: SocketException) {
                if(m_SendQueue.m_hLock.isHeldByCurrentThread)
                {
                    m_SendQueue.clear()
                    m_SendQueue.m_hExist.Reset()
                    m_SendQueue.m_hLock.unlock()
                }
                m_ListenSocket!!.close()
                break
            }
            catch (e: IOException) {
                BadPutErr("CReceivDisp::WinSockProc_3 ${e.message}", 0)
                m_ListenSocket!!.close()
                break
            }
            catch (e: Exception) {
                BadPutErr("CReceivDisp::WinSockProc_4 ${e.message}", 0)
                m_ListenSocket!!.close()
                break
            }
            if (!m_bOpen) break
            if (packet.length==0)
            {
                Disconnect(addr,port)
            }
            else if (packet.length>=6)
            {
                // Connect in this class returns null, so only senders that GetSendRemote already
                // knows are handled.
                pSendDisp = GetSendRemote(addr,port)
                if (pSendDisp == null)
                    pSendDisp = Connect(addr, port, packet.data, packet.length)
                if (pSendDisp!=null)
                {
                    // The handler gets the shared buffer, which the next receive overwrites.
                    pSendDisp!!.Handling(packet.data, packet.length)
                }
            }
        }

    }

    // On any failure, m_bOpen is reset and the error is rethrown as ErrorXML.
    @Throws(ErrorXML::class)
    fun Start()
    //запускаем поток
    {
        try
        {
            val aMesErr= arrayOf("")
            if (!Bind(aMesErr)) throw ErrorXML(aMesErr[0], 0)
            m_bOpen=true
            m_hWinSockThread= Thread(this)
            m_hWinSockThread!!.start()
            m_SendQueue.Start()
        }
        catch (xml: ErrorXML) {
            m_bOpen=false
            throw xml
        }
        catch (ex: Exception)
        {
            m_bOpen=false
            throw ErrorXML(ex.message!!, 0)
        }


    }

    // The send queue is stopped before the socket closes, so its thread has ended before then.
    // Closing the socket unblocks receive ahead of the join.
    fun Stop()
    //останавливаем поток
    {
       m_bOpen = false	 // Индикатор завершения работы

       m_SendQueue.Stop()

        m_ListenSocket?.close()

       WaitEndThread(m_hWinSockThread, "Not stopped CReceivDisp::WinSockProc")
    }
    fun IsStart(): Boolean
    {
       return m_bOpen
    }

    // Called for an empty datagram or an unreachable port, with the last known sender address and
    // port.
    abstract fun Disconnect(aAddr: InetAddress?, aPort: Int)

    fun Connect(aAddr: InetAddress?, aPort: Int, aPack: ByteArray?, aLen: Int): CSendDisp?
    {
       return null
    }
    fun LogPut(aAddr: InetAddress?, aPort: Int, aMes: ByteArray?, aLen: Int)
    {}

    abstract fun GetSendRemote(aAddr: InetAddress?, aPort: Int): CSendDisp?

    fun NameApp(): String
    {
        return "CReceivDisp"
    }

    companion object {
    }

    abstract fun BadPutMes(aCnt: String?, aPack: ByteArray?, aLen: Int)

    abstract fun BadPutErr(aMes: String?, aErr: Int)

    abstract fun BadPut(aMes: String?)
}
