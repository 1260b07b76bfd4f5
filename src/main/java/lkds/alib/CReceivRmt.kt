/*
 * Runs a UDP endpoint with a single receive thread. Start binds a DatagramSocket and starts run.
 * run decodes each datagram with the m_Key of the sender's CSendRmt handler and drops it if the
 * CRC check fails. For class value 1 it processes reply data and duplicate identifiers, and after
 * HandlingData it sends a confirmation. Send writes to the same socket under m_Lock from any
 * thread, and Stop closes the socket and joins the thread.
 */
package lkds.alib

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.locks.ReentrantLock

abstract class CReceivRmt : Runnable
{
    // Used by the receive thread and by every Send caller. It is null until Bind succeeds.
    var m_ListenSocket: DatagramSocket?=null

    var m_bOpen: Boolean = false
    var m_hWinSockThread: Thread? = null

    // Serialises Send calls so only one thread writes to the socket at a time.
    val m_Lock= ReentrantLock()

    fun Bind(aMesErr:Array<String>): Boolean
    {
        try {
            m_ListenSocket = DatagramSocket()
        } catch (e: SocketException) {
            BadPut("CReceivRmt::Bind() ${e.message}")
            return false
        }
        return true
    }

    fun WaitEndThread(hThread: Thread?, aMesErr: String?) {
        if (hThread != null) {
            try { hThread.interrupt()} catch (e:java.lang.SecurityException) {}
            try { hThread.join()} catch (e: InterruptedException) {}
        }
    }

    // Инициализация соединения со стороный
    fun Connect(aName: String?, aPassWD: String?): Boolean
    {
        try
        {
            // GetSendRemote(null, 0) supplies the handler, and its credentials are set before
            // GenKey runs. An ErrorXML with m_Hr 0 goes to BadPut, any other code goes to
            // BadPutErr, and false is returned.
            val pSendRemote= GetSendRemote(null, 0)
            if (pSendRemote==null) throw ErrorXML("CReceivRmt::Connect", 0)
            pSendRemote.m_Name = aName
            pSendRemote.m_PassWd = aPassWD
            pSendRemote.GenKey()
            return true
        }
        catch (xml: ErrorXML) {
            if (xml.m_Hr==0)
                BadPut(xml.m_Message)
            else
                BadPutErr(xml.m_Message, xml.m_Hr)

        }
        return false

    }
    abstract fun HandlingData(aPack: CPackRmt?, pSendRmt: CSendRmt?)


    // Returns -1 if send throws, after logging the bytes and the message. The finally block
    // releases the lock on both paths.
    fun Send(aBody: ByteArray?, aLen: Int, aIPAddr: InetAddress?, aIPPort: Int): Int
//послать сообщение на удаленную сторону   //0 - без ошибки, -1 - ошибка отправки
    {
        var Result=-1
        m_Lock.lock()
        try
        {
            m_ListenSocket?.send(DatagramPacket(aBody, aLen, aIPAddr, aIPPort))
        }
        catch (e: SocketException)
        {
            BadPutMes("CReceivRmt::Send 1", aBody, aLen)
            BadPutErr("CReceivRmt::Send 1 ${e.message}", 0)
            return Result
        }
        catch (e: IOException)
        {
            BadPutMes("CReceivRmt::Send 2", aBody, aLen)
            BadPutErr("CReceivRmt::Send 2 ${e.message}", 0)
            return Result
        }
        finally
        {
            m_Lock.unlock()
        }
        return 0
    }


    // Each accepted datagram is decoded into a fresh CPackRmt, while the buffer is reused. A
    // 0-byte datagram calls Disconnect, a 3-byte one is ignored, and a 40-byte one is decoded.
    override fun run()
    // процедура приема сообщений
    {
        var pSendRmt: CSendRmt?=null

        var buffer = ByteArray(270)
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
                // receive shrinks the length to each datagram's size, so it is reset before every
                // call.
                packet.setLength(270)
                // Leaves the loop if there is no socket.
                val socket = m_ListenSocket ?: break
                socket.receive(packet)
                addr=packet.address
                port=packet.port
            }
            catch (e: PortUnreachableException) {
                BadPutErr("CReceivRmt::WinSockProc_1 ${e.message}", 0)
                Disconnect(addr, port)
                continue
            }
            catch (e: SocketException) {
                m_ListenSocket!!.close()
                break
            }
            catch (e: IOException) {
                BadPutErr("CReceivRmt::WinSockProc_3 ${e.message}", 0)
                m_ListenSocket!!.close()
                break
            }
            catch (e: Exception) {
                BadPutErr("CReceivRmt::WinSockProc_4 ${e.message}", 0)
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
                pSendRmt = GetSendRemote(addr,port)
                if (pSendRmt == null)
                    // Connect here returns null, so datagrams from senders unknown to
                    // GetSendRemote are dropped.
                    pSendRmt = Connect(addr, port, packet.data, packet.length)
                if (pSendRmt != null)
                {
                    // Класс принимаемой мерсаги
                    val PackRecv=CPackRmt()
                    PackRecv.Decoding(packet.data, packet.length, pSendRmt.m_Key)
                    // A packet that fails TestCRC is dropped without logging or a reply.
                    if (!PackRecv.TestCRC()) continue
                    LogPut(addr, port, PackRecv)

                    pSendRmt.m_CountNoReply=0 // это сообщение уже распознали, счетчик не ответов на 0
                    if (PackRecv.m_ClassPack.m_Value==1)
                    {
                        // При приеме подтверждения если установлен счетчик сообщений то сброс (перед обработкой пакета!)
                        if (PackRecv.m_IsClearInp) pSendRmt.Clear()
                        // Если пришел номер пакета на который ждет ответа
                        val reData= PackRecv.GetReply()
                        // The GetReply data and its length go to m_Wind.MngReply before
                        // HandlingData runs.
                        pSendRmt.m_Wind.MngReply(reData.size, reData)
                        if (PackRecv.m_Ident>0)
                        {
                            // When MngIdentInp returns false, both HandlingData and SendReply are
                            // skipped.
                            if (!pSendRmt.MngIdentInp(PackRecv.m_Ident)) continue // Сообщение уже обработано. Не отвечаем
                        }

                    }
                    HandlingData(PackRecv, pSendRmt)
                    if (PackRecv.m_ClassPack.m_Value==1)
                        // Если в входящем сообщении тип сообщения входящая информация,
                        // тогда отправлем подтверждение
                        pSendRmt.SendReply()
                }
            }
        }
        // Set on every exit from the loop, so IsStart reports false once the thread ends, even
        // without Stop.
        m_bOpen = false

    }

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

    // Closing the socket unblocks receive. The join then waits without a timeout.
    fun Stop()
    //останавливаем поток
    {
       m_bOpen = false	 // Индикатор завершения работы

        m_ListenSocket?.close()

       WaitEndThread(m_hWinSockThread, "Not stopped CReceivRmt::WinSockProc")
    }
    fun IsStart(): Boolean
    {
       return m_bOpen
    }

    abstract fun Disconnect(aAddr: InetAddress?, aPort: Int)

    fun Connect(aAddr: InetAddress?, aPort: Int, aPack: ByteArray?, aLen: Int): CSendRmt?
    {
       return null
    }
    abstract fun LogPut(aAddr: InetAddress?, aPort: Int, aPack: CPackRmt?)

    abstract fun GetSendRemote(aAddr: InetAddress?, aPort: Int): CSendRmt?

    companion object {
    }

    abstract fun BadPutMes(aCnt: String?, aPack: ByteArray?, aLen: Int)

    abstract fun BadPutErr(aMes: String?, aErr: Int)

    abstract fun BadPut(aMes: String?)
}
