/*
 * Queues outgoing CPackV7 packets and drains them on a worker thread into a CWindV7 window.
 * SendSocket encodes single packets and transmits them over the receiver's socket to
 * m_AddrRemote:m_PortRemote. Callers enqueue through Put or SendMes, and run loops on Send, which
 * waits on m_hExist, takes the head of the queue under m_hLock and hands it to m_Wind. m_hLock
 * guards both the queue and m_ReplyForSend, which is the short history of incoming identifiers
 * whose acknowledgements SendSocket attaches to outgoing packets. Start must come first, because
 * m_Init gates both the worker loop and real transmission.
 */
package lkds.alib

import java.net.InetAddress
import java.util.Vector
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import lkds.alib.bluetooth.SerialService

/**
 * The class itself is the outgoing queue: IsOnOffGGS packets go to its head and are never trimmed
 * from there.
 */
abstract class CSendV7 : Vector<CPackV7>(), Runnable {
    var m_CountIdent: Int
    @JvmField
    var m_Ident: CIdentV7
    /**
     * Channel key for ChanCod; when it is empty, SendSocket uses the receiver's key instead.
     */
    var m_Key: CKeySys
    @JvmField
    var m_MaxRetry: Int
    /**
     * Must be set before any SendSocket call that transmits, since that call dereferences it with
     * !!.
     */
    @JvmField
    var m_AddrRemote: InetAddress? = null

    /* Адрес UDP удаленной стороны */
    @JvmField
    var m_PortRemote: Int = 0
    @JvmField
    var m_IntervalNext: Int

    var m_Wind: CWindV7

    var m_hPutThread: Thread? = null

    /*bluetooth*/
    var bluetoothConnection: Boolean
    var m_SerialService: SerialService? = null
    /**
     * True between Start and Stop. While it is false, SendSocket transmits nothing but still
     * returns true.
     */
    var m_Init : Boolean
    /**
     * Reentrant, so a thread that already holds it can lock it again through Put.
     */
    val m_hLock: ReentrantLock
    val m_hExist: EventWin32

    /**
     * Holds up to szSaveIdentInp recently received identifiers, oldest first. Each one is flagged
     * once its acknowledgement has been attached to an outgoing packet.
     */
    var m_ReplyForSend: Vector<InpID>
    var m_StaticOnly: Boolean = false
    var m_Disable: Boolean = false
    @JvmField
    var m_SuppVoiceByData: Boolean = false
    @JvmField
    var m_SuppNTP: Boolean = false
    @JvmField
    var m_SuppDNS: Boolean = false
    @JvmField
    var m_SuppSubscript: Boolean = false
    @JvmField
    var m_SuppSDRIN: Boolean = false
    var m_UseCloud: Boolean = false
    inner class InpID(var m_IdentInp: Byte) {
        var m_SendReply: Boolean

        init {
            m_SendReply = false
        }
    }

    override fun contains(aPack: CPackV7): Boolean {
        return super.contains(aPack)
    }

    override val size: Int
        get() = super.size

    override fun indexOf(aPack: CPackV7): Int {
        return super.indexOf(aPack)
    }

    override fun lastIndexOf(aPack: CPackV7): Int {
        return super.lastIndexOf(aPack)
    }

    override fun remove(aPack: CPackV7): Boolean {
        return super.remove(aPack)
    }

    override fun removeAt(aPos: Int): CPackV7 {
        return super.removeAt(aPos)
    }

    /* --------------- bluetooth --------------------- */

    fun initSerialService(serialService: SerialService) {
        m_SerialService = serialService
    }

    fun deleteSerialService() {
        m_SerialService = null
    }

    /**
     * Blocks until the lock is acquired, with no time limit, and the caller must unlock it
     * afterwards.
     */
    fun WaitWithTimeOut(aEvent: ReentrantLock, aMes: String?) {
        aEvent.lock()
    }

    /**
     * Interrupts the thread so it leaves a blocking wait, then joins it. An interrupt of the
     * calling thread ends the join early.
     */
    fun WaitEndThread(hThread: Thread?, aMesErr: String?) {
        if (hThread != null) try {
            hThread.interrupt()
        } catch (e: SecurityException) {
        }
        if (hThread != null) try {
            hThread.join()
        } catch (e: InterruptedException) {
        }
    }

    @Throws(ErrorXML::class)
    fun Start() {
        m_Init = true
        m_CountIdent = 0
        try {
            clear()

            m_hExist.Reset()

            m_ReplyForSend.clear()
            m_hPutThread = Thread(this)
            m_hPutThread!!.start()
            m_Wind.Start()
        } catch (e: Exception) {
            // A failed start leaves the sender inactive and is rethrown as ErrorXML with code 0.
            m_Init = false
            throw ErrorXML(e.message!!, 0)
        }
    }

    fun Stop() {

        // The closing link packet goes through SendSocket before m_Init is cleared, because
        // transmission needs m_Init. Its link data is bytes 1 to 3 of the receiver's identifier
        // value.
        val aPack = CPackV7(GetReceiv().m_Ident, m_Ident)
        aPack.SetLink(
            4, GetReceiv().m_Ident.GetValue().copyOfRange(1, 4),
            3
        )
        SendSocket(aPack)
        m_Init = false

        m_Wind.Clear()
        // The empty packet sets m_hExist, so a worker blocked in Send wakes up and its loop sees
        // m_Init false.
        Put(CPackV7())

        WaitEndThread(m_hPutThread, "Not end CSendV7::PutProc")
        m_Wind.Stop()
        clear()

        m_ReplyForSend.clear()
    }

    fun Put(aPack: CPackV7): Boolean {
        return Put(aPack, true)
    }

    fun Put(aPack: CPackV7, aLock: Boolean): Boolean {
        if (aLock) WaitWithTimeOut(m_hLock, "CSendV7::Put")

        // Drops the oldest packets while more than 1000 are queued. It stops at an IsOnOffGGS
        // head, so the queue can stay above the limit.
        while (size > 1000) {
            if (firstElement().IsOnOffGGS()) {
                break
            }
            removeElementAt(0)
        }

        if (aPack.IsOnOffGGS()) insertElementAt(aPack, 0) else add(aPack)
        m_hExist.Set()

        if (aLock) m_hLock.unlock()
        return true
    }

    fun SendMes(aMes: CMes): Boolean {
        return Put(CPackV7(aMes))
    }

    fun Send(): Boolean {
        // A wake with an empty queue passes nothing on and returns false.
        m_hExist.Wait(1, TimeUnit.DAYS)
        var aPack: CPackV7?
        m_hLock.lock()
        if (!isEmpty()) {
            aPack = firstElement()
            removeElementAt(0)
            // Packets queued without addresses are stamped with the receiver's identifier and
            // m_Ident.
            if (aPack.m_Orig.IsEmpty() && aPack.m_Dest.IsEmpty()) {
                aPack.SetID(GetReceiv().m_Ident, m_Ident)
            }
        } else aPack = null
        if (!isEmpty()) m_hExist.Set()
        m_hLock.unlock()
        if (aPack != null) m_Wind.Put(aPack)
        return aPack != null
    }

    fun SendSocket(aPack: CPackV7): Boolean {
        var aLen: Int
        var cy: Boolean
        val retr = ByteArray(1024)
        WaitWithTimeOut(m_hLock, "CSendV7::SendSocket")
        var result = true
        // Pending acknowledgements are attached, in list order, only to packets that originate
        // from the receiver's identifier, and only until AddRepl refuses one. Any left over stay
        // pending.
        if (aPack.m_Orig.isEQ(GetReceiv().m_Ident)) {
            for (i in 0 until m_ReplyForSend.size) {
                if (!m_ReplyForSend.elementAt(i).m_SendReply) {
                    if (!aPack.AddRepl(m_ReplyForSend.elementAt(i).m_IdentInp)) break
                    m_ReplyForSend.elementAt(i).m_SendReply = true
                }
            }
        }

        // A class 3 packet for a nonzero device is readdressed to device 0 of the same node.
        if (aPack.m_ClassPack == 3 && aPack.m_Dest.GetDev() != 0) {
            /* Переадресовать по LAN */
            aPack.SetID(CIdentV7(aPack.m_Orig), CIdentV7(aPack.m_Dest.GetNode(), 0))
        }

        // An empty class 4 packet with ident 0 and reply 0 is dropped, and this case also reports
        // success.
        if (!(aPack.m_ClassPack == 4 && aPack.m_Ident == 0 && aPack.m_Reply == 0 &&
                    aPack.IsNoMes()) && m_Init
        ) {
            aLen = aPack.ChanCod(
                retr, retr.size,
                if (m_Key.IsEmpty()) GetReceiv().m_Key.Body() else m_Key.Body()
            )

            cy = GetReceiv().Send(retr, aLen, m_AddrRemote!!, m_PortRemote) >= 0

            LogPut(m_Ident, m_AddrRemote, m_PortRemote, aPack)
            if (m_Wind.IsNoLink()) IsNoLink()
            result = cy
        }
        m_hLock.unlock()
        return result
    }

    /* Возвращает следующей номер идентификатора исходящего пакета */
    fun NextIdent(): Byte {
        // Cycles through 1 to 127 and skips 0: from 127, 128 and 0x7F gives 0, which becomes 1.
        m_CountIdent = (m_CountIdent + 1) and 0x7F
        if (m_CountIdent == 0) m_CountIdent = 1
        return m_CountIdent.toByte()
    }

    // Возвращает истина, если это новое входящие сообщение.
    // и ложь, если уже принималось с тем же идентификатором
    fun MngIdentInp(aIdent: Byte): Boolean {
        var i: Int
        var result = false
        WaitWithTimeOut(m_hLock, "CSendV7::MngIdentInp")
        i = 0
        // A repeated identifier is marked unacknowledged again, so the next suitable packet
        // acknowledges it once more, and the method returns false.
        while (i < m_ReplyForSend.size) {
            if (m_ReplyForSend.elementAt(i).m_IdentInp == aIdent) {
                m_ReplyForSend.elementAt(i).m_SendReply = false
                break
            }
            i++
        }
        if (i >= m_ReplyForSend.size) {
            // A new identifier evicts the oldest entry once 10 are held.
            if (m_ReplyForSend.size >= szSaveIdentInp) m_ReplyForSend.removeElementAt(0)
            m_ReplyForSend.add(InpID(aIdent))
            result = true
        }
        m_hLock.unlock()
        return result
    }

    fun SendReply() {
        WaitWithTimeOut(m_hLock, "CSendv7::SendReply")
        for (i in 0 until m_ReplyForSend.size) {
            if (!m_ReplyForSend.elementAt(i).m_SendReply) {
                // One packet is queued however many acknowledgements are pending, and Put skips
                // locking because m_hLock is already held here.
                Put(CPackV7(GetReceiv().m_Ident, m_Ident), false)
                break
            }
        }
        m_hLock.unlock()
    }

    override fun run() {
        // Send runs at least once, even if m_Init is already false.
        do{
            Send()
        }while(m_Init)
    }

    val szSaveIdentInp = 10

    fun ExistNoReply(): Boolean {
        return m_Wind.m_CountNoReply > 0
    }

    abstract fun GetReceiv(): CReceivV7
    abstract fun BadPutErr(aMes: String?, aErr: Int)
    abstract fun BadPutMes(aPt: String?, aPack: ByteArray?, aCount: Int)
    abstract fun BadPut(aMes: String?)
    abstract fun IsNoLink()
    open fun LogPut(aID: CIdentV7?, aAddr: InetAddress?, aPortRemote: Int, aPack: CPackV7?) {}

    fun Retransmission(aPack: CPackV7?, aAddr: InetAddress?, aPortRemote: Int): Boolean {
        return false
    }

    companion object {}

    /**
     * Конструктор класса
     */
    init {
        m_CountIdent = 0
        m_Ident = CIdentV7()
        m_Key = CKeySys()
        m_MaxRetry = 5
        m_IntervalNext = 2000
        m_hLock = ReentrantLock()
        m_hExist = EventWin32()
        m_ReplyForSend = Vector()
        m_Wind = CWindV7(this)

        /*bluetooth*/
        bluetoothConnection = false
        m_Init = false
    }
}
