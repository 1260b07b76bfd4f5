/*
 * Runs a request-and-answer exchange with one remote peer over packets. Outgoing packets are
 * appended to this object itself, which is a Vector, and a worker thread started by Start takes
 * them one at a time and hands them to a CDispWind. SendSocket attaches pending acknowledgments
 * and a time-and-GUID message, encrypts the packet with the shared CIdea key and passes the bytes
 * to the abstract Send. Handling decrypts incoming bytes, tracks incoming idents and routes each
 * message to waiting Ask entries by message type. Each query method registers an Ask, sends its
 * request, blocks until Handling signals that Ask or a timeout passes, then parses the copied
 * answer. Connect installs the key, Start sets the worker moving, and m_hLock, m_hLockKey and the
 * ListAsk lock guard the queue with its reply list, the key, and the pending asks.
 */
package lkds.alib

import java.net.InetAddress
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.UUID
import java.util.Vector
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * The class is its own outgoing queue. Put appends to it and Send removes index 0, both under
 * m_hLock, so packets leave in insertion order; run is the body of the worker thread.
 */
abstract class CSendDisp : Vector<CPackDisp>, Runnable {

    companion object {
        private const val serialVersionUID = -5721865149026910833L
        // placeholder for the 16-byte mask used to derive the encryption key
        var m_Maska : ByteArray = ByteArray(16)
    }

    /**
     * Kinds of pending request. An Ask stores one of these in m_TypAsk, and Handling picks which
     * waiting asks receive an incoming message by comparing against them.
     */
    class typAsk(var m_Value : Int = taNone) {
        companion object {
            const val taNone = 0
            const val taNode = 1
            const val taParCfg = 2
            const val taConfig = 3
            const val taGroupErr = 4
            const val taNextSost = 5
            const val taStateCar = 6
            const val taOpenLog = 7
            const val taEventLog = 8
            const val taTypLU = 9
            const val taOpenStatist = 10
            const val taGetStatist = 11
            const val taOpenErr = 12
            const val taGetErr = 13
            const val taParamStatist = 14
            const val taChangeUser = 15
            const val taStatLUNode = 16
            const val taReConnect = 17
            const val taGetData = 21
        }
    }

    /**
     * One remembered incoming packet ident. m_SendReply becomes true once SendSocket has attached
     * the ident to an outgoing packet, and MngIdentInp sets it back to false when the same ident
     * arrives again, so it is acknowledged again.
     */
    inner class InpID (var m_IdentInp : Byte) {
        var m_SendReply = false
    }

    /**
     * A request waiting for its answer. Handling copies the matching message into m_ParCfg and
     * sets m_LockFul; m_LockPart is set for each configuration part, m_Config collects those
     * parts, and m_ID is compared only for taGetData answers.
     */
    inner class Ask(var m_TypAsk: Int, var m_CodNode: Int, var m_TypNode: Int) {
        var m_EndAnsw = false
        var m_ErrAnsw = false
        val m_LockFul = EventWin32()
        val m_LockPart = EventWin32()
        var m_Config = Vector<PartConfig>()
        var m_ParCfg = CMesDisp()
        var m_ID = UUID(0, 0)

        /**
         * Compares only the type, node code and node type, not m_ID or object identity, so two
         * asks with equal triples are interchangeable for ListAsk.Delete.
         */
        fun eq (ask : Ask) : Boolean {
            return m_TypAsk == ask.m_TypAsk && m_CodNode == ask.m_CodNode && m_TypNode == ask.m_TypNode
        }
    }

    /**
     * Vector of pending asks with its own lock. Handling and CancelAsk hold that lock for the
     * whole loop over the list, so an Insert or Delete cannot shift indexes mid-iteration.
     */
    class ListAsk : Vector<Ask?>() {
        companion object {
            private const val serialVersionUID = 549883049593263995L
        }
        val m_hLock = ReentrantLock()
        fun Lock() { m_hLock.lock() }
        fun Unlock() { m_hLock.unlock() }
        /**
         * Always returns true, so each caller's `if` always goes on to send its request.
         */
        fun Insert (pAsk : Ask?) : Boolean { Lock(); add (pAsk); Unlock(); return true }
        /**
         * Linear search that removes only the first entry equal under eq and then stops; when
         * nothing matches, the list is left unchanged.
         */
        fun Delete (pAsk : Ask) { Lock(); var i=0; leave@ while (i<size) {
            if (this[i]!!.eq(pAsk)) { removeElementAt(i); break@leave }
            i++
        }; Unlock() }
    }

    /**
     * One fragment of configuration text with its part number. compareTo orders by part number
     * alone, so sort() puts fragments in sequence and leaves duplicates next to each other, where
     * Handling's scan can drop them.
     */
    inner class PartConfig (var m_NumPart : Int, aStrPart : String) : Comparable<PartConfig> {
        override fun compareTo(other: PartConfig): Int {
            return when {
                m_NumPart < other.m_NumPart -> -1
                m_NumPart > other.m_NumPart -> 1
                else -> 0
            }
        }

        var m_StrPart = aStrPart
    }

    /**
     * Cap on remembered incoming idents. Once 14 are kept, MngIdentInp drops the oldest before
     * adding a new one.
     */
    val szSaveIdentInp = 14
    /**
     * Recent incoming idents, oldest first, guarded by m_hLock. It is emptied by Start, by Stop,
     * and when the peer sends ident 1 with an open flag.
     */
    var m_ReplyForSend = Vector<InpID>()
    @JvmField var m_PortRemote = 0
    var m_Wind : CDispWind
    /**
     * Refers to the CIdea object, so the key installed by Connect is the one every instance
     * encodes and decodes with.
     */
    var m_CryptKey : CIdea = CIdea
    /**
     * Guards both the packet queue held by this Vector and m_ReplyForSend.
     */
    val m_hLock = ReentrantLock()
    /**
     * Set whenever a packet is queued; the worker's Send waits on it before taking from the queue.
     */
    val m_hExist = EventWin32()
    /**
     * Keeps Encoding, Decoding and Connect's key change from overlapping on the shared key.
     */
    val m_hLockKey = ReentrantLock()
    /**
     * True from Start until Stop; run keeps calling Send while it holds.
     */
    var m_Init = false
    /**
     * Last ident handed out by NextIdent, kept within 1..255.
     */
    var m_CountIdent = 0
    /**
     * Replaced with a fresh random UUID on each Start and carried in the time-and-GUID message
     * that SendSocket adds to every packet it sends.
     */
    var m_IdConnect = UUID.randomUUID()
    /**
     * Reset to 0 by each valid incoming packet; once it exceeds 10, IsDisconnect reports true and
     * Put calls Disconnect.
     */
    @JvmField var m_CountNoReply = 0
    /**
     * Worker thread running run(); Stop interrupts and joins it.
     */
    var m_hPutThread : Thread? = null
    var m_ListAsk = ListAsk()
    @JvmField var m_AddrRemote : InetAddress? = null

    /**
     * Leaves m_AddrRemote null. The exist event is reset so the worker blocks until the first Put.
     */
    constructor() : super() {
        m_PortRemote = 0
        m_hPutThread = null
        m_CountIdent = 0
        m_CountNoReply = 0
        m_Wind = CDispWind (this)
        m_Init = false
        m_hExist.Reset()
    }

    /**
     * Same setup as the no-argument constructor, but with the remote address and port that
     * SendSocket, Put and the log hooks use.
     */
    constructor(aAddrRemote: InetAddress?, aPortRemote : Int) : super() {
        m_AddrRemote = aAddrRemote
        m_PortRemote = aPortRemote
        m_hPutThread = null
        m_CountIdent = 0
        m_CountNoReply = 0
        m_Wind = CDispWind (this)
        m_Init = false
        m_hExist.Reset()
    }

    /**
     * Blocks until aEvent is acquired and returns while still holding it; every caller pairs it
     * with unlock on the same lock.
     */
    fun WaitWithTimeOut(aEvent : ReentrantLock, aMes : String?) {
        aEvent.lock()
    }

    /**
     * Interrupts and then joins the thread; a null thread is skipped. If the joining thread is
     * itself interrupted, it returns without the worker having ended.
     */
    fun WaitEndThread(hThread : Thread?, aMesErr : String?) {
        if (hThread != null) {
            try {
                hThread.interrupt()
            } catch (e: SecurityException) {
            }
            try {
                hThread.join()
            } catch (e: InterruptedException) {
            }
        }
    }

    @Throws(ErrorXML::class)
    fun Start() {
        // Set before the worker starts, because run's loop ends as soon as it sees m_Init false.
        m_Init = true
        m_IdConnect = UUID.randomUUID()
        try {
            m_ReplyForSend.clear()
            // The worker starts before m_Wind.Start, so a packet put right after Start is already
            // being drained.
            m_hPutThread = Thread(this) ; m_hPutThread!!.start()
            m_Wind.Start()
        } catch (e: Exception) {
            // On any failure m_Init drops back to false, so Stop later does nothing, and the error
            // is rethrown as ErrorXML carrying the original message.
            m_Init = false
            throw ErrorXML(e.message!!, 0)
        }
    }

    /**
     * Does nothing unless Start succeeded.
     */
    fun Stop() {
        if (m_Init) {
            // Cleared first, so the worker leaves its loop after the Send that the following empty
            // packet wakes.
            m_Init = false
            Clear()
            // Put sets m_hExist, so a worker blocked in Send's one-day wait wakes, passes this
            // empty packet on and exits. Because m_Init is already false, Put skips Disconnect
            // here.
            Put(CPackDisp())
            WaitEndThread(m_hPutThread, "Not stopped CSendDisp::PutProc")
            // The window is stopped only after the worker has ended, so no more packets reach it.
            m_Wind.Stop()
            m_ReplyForSend.clear()
        }
    }

    /**
     * Encodes the text as windows-1251, hashes it with MD5 and writes each digest byte as two
     * uppercase hex digits, giving 32 characters. Formatting a byte of -1 yields "FF". If MD5 is
     * unavailable, it returns 32 zeros.
     */
    fun ToMD5(aStr : String?) : String {
        return try {
            val data = Charset.forName("windows-1251").encode(aStr).array()
            val md5 = MessageDigest.getInstance("MD5")
            val digest = md5.digest(data)
            val sb = StringBuilder(2*digest.size)
            for (`val` in digest) {
                sb.append(String.format("%02X", `val`))
            }
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            "00000000000000000000000000000000"
        }
    }

    /**
     * Locking variant used by every outside caller.
     */
    fun Put (aPack : CPackDisp) : Boolean {
        return Put(aPack, true)
    }

    /**
     * Queues a packet and wakes the worker; always returns true. Pass aLock false only while
     * already holding m_hLock, as SendReply does.
     */
    fun Put (aPack : CPackDisp, aLock : Boolean) : Boolean {
        // When more than 10 replies have been missed, the packet is not a close packet and the
        // sender is running, the subclass's Disconnect runs before the packet is queued.
        if (aLock && (IsDisconnect() && !aPack.IsExistClose() && m_Init)) {
            Disconnect(m_AddrRemote, m_PortRemote)
        }
        if (aLock) {
            WaitWithTimeOut (m_hLock, "CSendDisp::Put")
        }
        add (aPack)
        // Set after the add, so a worker that wakes always finds the packet in the queue.
        m_hExist.Set()
        if (aLock) {
            m_hLock.unlock()
        }
        return true
    }

    /**
     * Wraps one message in a fresh packet and queues it through the locking Put.
     */
    fun SendMes (aMes : CMesDisp) : Boolean {
        return Put (CPackDisp(aMes))
    }

    /**
     * One worker step. It waits up to one day for m_hExist, then takes the oldest packet under
     * m_hLock and returns false without calling m_Wind when the wait timed out or the queue is
     * empty, for example after Clear.
     */
    fun Send () : Boolean {
        var z = true
        var pack = CPackDisp()
        m_hExist.Wait(1, TimeUnit.DAYS)
        m_hLock.lock()
        if (!isEmpty()) {
            pack = elementAt(0)
            removeElementAt(0)
        } else {
            z = false
        }
        // Sets the event again when packets remain, so the next call finds it set while the queue
        // is not empty.
        if (size > 0) {
            m_hExist.Set()
        }
        m_hLock.unlock()

        if (z) {
            // Called after m_hLock is released, so a slow window does not hold up producers
            // calling Put.
            m_Wind.Put(pack)
        }
        return z
    }

    /**
     * Builds a packet around one message and encodes it at once.
     */
    fun SendSocket (aMes : CMesDisp) : Boolean {
        return SendSocket(CPackDisp(aMes))
    }

    /**
     * Encodes and transmits one packet under m_hLock, which also blocks Put for the duration of
     * the transmit. A packet with ident 0, no messages and no replies is dropped without being
     * sent. Always returns true.
     */
    fun SendSocket (aPack : CPackDisp) : Boolean {
        WaitWithTimeOut (m_hLock, "CSendDisp::SendSocket")
        var i = 0
        val ie = m_ReplyForSend.size
        // Attaches each remembered incoming ident not yet acknowledged, in arrival order, as a
        // one-byte reply.
        while (i < ie)  {
            if (!m_ReplyForSend[i].m_SendReply) {
                // AddReply refusing means the packet has no room left; the remaining idents keep
                // m_SendReply false and go with a later packet.
                if (!aPack.AddReply (byteArrayOf(m_ReplyForSend[i].m_IdentInp), 1)) {
                    break
                }
                m_ReplyForSend[i].m_SendReply = true
            }
            i++
        }
        // Only a packet that needs delivery, carries messages or acknowledges something goes out,
        // so an idle empty packet costs no traffic.
        if (aPack.m_Ident != 0 || !aPack.IsNoMes() || aPack.IsExistReply()) {
            val mes = CMesDisp()
            // Appended after the replies, so every transmitted packet carries the current time and
            // this connection's GUID.
            mes.Create_TimeAndGUID (Date(), m_IdConnect)
            aPack.AddMes (mes)
            val buf = ByteArray(524)
            LockKey()
            // Encodes into the 524-byte buffer under the key lock, and sz is the encoded length
            // passed to Send.
            val sz = aPack.Encoding(buf, buf.size, m_CryptKey)
            UnlockKey()
            LogSend(m_AddrRemote, m_PortRemote, aPack)
            Send (buf, sz, m_AddrRemote, m_PortRemote)
        }
        m_hLock.unlock()

        return true
    }

    /**
     * Removes all queued packets but leaves m_hExist alone, so a woken Send may find the queue
     * empty and return false.
     */
    fun Clear() {
        WaitWithTimeOut (m_hLock, "CSendDisp::Clear")
        removeAllElements()
        m_hLock.unlock()
    }

    /**
     * Becomes true on the 11th missed reply; Handling's reset to 0 makes it false again.
     */
    fun IsDisconnect() : Boolean {
        return (m_CountNoReply > 10)
    }

    /**
     * Processes one received datagram body. The body is decoded under the key lock, and a packet
     * that fails IsValid is ignored entirely, with no counter reset, no dispatch and no reply. A
     * non-null aBody is required, or the `!!` throws.
     */
    open fun Handling(aBody : ByteArray?, aLen : Int) {
        var reply : ByteArray?
        val pack = CPackDisp()
        LockKey()
        pack.Decoding (aBody!!, aLen, m_CryptKey)
        UnlockKey()
        if (pack.IsValid()) {
            LogReceive(m_AddrRemote, m_PortRemote, pack)
            // Any valid packet counts as contact and clears the missed-reply count that drives
            // IsDisconnect.
            m_CountNoReply = 0
            val codreply = intArrayOf(0)
            reply = pack.GetReply(codreply)
            // The reply code comes back through a one-element array filled by GetReply, and the
            // window gets both the code and the reply bytes.
            m_Wind.MngReply(codreply[0], reply)
            if (pack.m_Ident > 0) {
                // Ident 1 with an open flag restarts the peer's numbering, so idents remembered
                // from before would wrongly mark the new packets as duplicates.
                if (pack.m_Ident == 1 && pack.IsExistOpen()) {
                    WaitWithTimeOut(m_hLock, "CSendDisp.Handling")
                    m_ReplyForSend.clear()
                    m_hLock.unlock()
                }
                // A repeated ident means this packet was already handled. SendReply acknowledges
                // it again and its messages are skipped, so they are not applied twice.
                if (!MngIdentInp(pack.m_Ident.toInt())) {
                    SendReply()
                    return
                }
            }
            pack.BegGet()
            val mes = CMesDisp()
            // GetMes refills the same mes object for each message, which is why every match stores
            // a Copy instead of keeping a reference.
            while (pack.GetMes(mes)) {
                when (mes.TypMes()) {
                    // Parameter-configuration answer, handed to every pending taParCfg ask without
                    // any node check.
                    6 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taParCfg) {
                                m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                m_ListAsk[i]!!.m_LockFul.Set()
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // A copy that Parse_Execution accepts makes WaitExecution reset m_LockFul and
                    // wait again rather than return, so this message prolongs waits instead of
                    // ending them.
                    49 -> {
                        // delivered to every pending request
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                            m_ListAsk[i]!!.m_LockFul.Set()
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Configuration fragment, added to every pending taConfig ask. Parts
                    // accumulate until the one whose number equals the total arrives; then the
                    // sorted list is scanned, duplicates are dropped and gaps are re-requested,
                    // and m_LockFul is set only when no gap is left.
                    30 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            val ask = m_ListAsk[i]!!
                            if (ask.m_TypAsk == typAsk.taConfig) {
                                val numpart = intArrayOf(0)
                                val ie = intArrayOf(0)
                                val szConfig = arrayOf("")
                                run parse@{
                                    if (mes.Parse_Config(numpart, ie, szConfig)) {
                                        ask.m_Config.add(PartConfig(numpart[0], szConfig[0]!!))
                                        // Subclass hook for progress, called while m_ListAsk's
                                        // lock is still held.
                                        FragConfig(numpart[0], ie[0])
                                        // After the last part, each late part triggers a rescan.
                                        // With parts 1 and 3 held, the arrival of 2 gives [1,2,3],
                                        // which has no gap, so the ask completes.
                                        if (ask.m_EndAnsw) {
                                            ask.m_Config.sort()
                                            var expected = 0
                                            var j = 0
                                            while (j < ask.m_Config.size) {
                                                val config = ask.m_Config[j]
                                                // A part equal to the previous number is a duplicate
                                                // and is removed without advancing j. With parts
                                                // numbered from 1, a part numbered 0 is also removed
                                                // here.
                                                if (config.m_NumPart == expected) {
                                                    ask.m_Config.removeAt(j)
                                                } else if (config.m_NumPart > ++expected) {
                                                    // a part is still missing
                                                    return@parse
                                                } else {
                                                    expected = config.m_NumPart
                                                    ++j
                                                }
                                            }
                                            ask.m_LockFul.Set()
                                        } else if (numpart[0] == ie[0]) {
                                            ask.m_EndAnsw = true
                                            ask.m_Config.sort()
                                            var expected = 0
                                            var isError = 0
                                            var j = 0
                                            while (j < ask.m_Config.size) {
                                                val config = ask.m_Config[j]
                                                if (config.m_NumPart == expected) {
                                                    ask.m_Config.removeAt(j)
                                                } else if (config.m_NumPart > ++expected) {
                                                    // request the missing parts again
                                                    while (expected < config.m_NumPart) {
                                                        val askpart = CMesDisp()
                                                        askpart.Create_GetConfig(expected++)
                                                        SendMes(askpart)
                                                    }
                                                    isError++
                                                    expected = config.m_NumPart
                                                    ++j
                                                } else {
                                                    expected = config.m_NumPart
                                                    ++j
                                                }
                                            }
                                            if (isError == 0) {
                                                ask.m_LockFul.Set()
                                            }
                                        }
                                    }
                                }
                                // Set for every config message, even one that fails to parse, so
                                // GetConfig's 16-second part timer restarts.
                                ask.m_LockPart.Set()
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Group-error answer, delivered only to the ask whose node code equals the
                    // parsed one.
                    12 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taGroupErr) {
                                // These arrays are scratch for matching only; the requesting
                                // method parses its own copy again into the caller's arrays.
                                val codnode = IntArray(1)
                                val group = IntArray(1)
                                if (mes.Parse_GroupErr(codnode, group) && codnode[0] == m_ListAsk[i]!!.m_CodNode) {
                                    m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                    m_ListAsk[i]!!.m_LockFul.Set()
                                }
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Next-state answer, matched by node code.
                    15 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taNextSost) {
                                val codnode = IntArray(1)
                                val flags = IntArray(1)
                                val bit = IntArray(1)
                                val group = IntArray(1)
                                val naim = arrayOf("")
                                if (mes.Parse_NextState(codnode, flags, bit, group, naim) && codnode[0] == m_ListAsk[i]!!.m_CodNode) {
                                    m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                    m_ListAsk[i]!!.m_LockFul.Set()
                                }
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Car-state answer, matched by node code.
                    17 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taStateCar) {
                                val codnode = IntArray(1)
                                val szStatus = arrayOf("")
                                if (mes.Parse_StateCar(codnode, szStatus) && codnode[0] == m_ListAsk[i]!!.m_CodNode) {
                                    m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                    m_ListAsk[i]!!.m_LockFul.Set()
                                }
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Log-open answer, handed to every taOpenLog ask without any field check.
                    24 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taOpenLog) {
                                m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                m_ListAsk[i]!!.m_LockFul.Set()
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // User-change answer, handed to every taChangeUser ask by type alone.
                    53 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taChangeUser) {
                                m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                m_ListAsk[i]!!.m_LockFul.Set()
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Lift-type answer, matched by node code.
                    32 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taTypLU) {
                                val codnode = IntArray(1)
                                val typ = arrayOf("")
                                if (mes.Parse_TypLU(codnode, typ) && codnode[0] == m_ListAsk[i]!!.m_CodNode) {
                                    m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                    m_ListAsk[i]!!.m_LockFul.Set()
                                }
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Statistics-open answer, matched by type only.
                    34 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taOpenStatist) {
                                m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                m_ListAsk[i]!!.m_LockFul.Set()
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Statistics record, matched by record code, because GetStatistic stores the
                    // requested record number in m_CodNode.
                    36 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taGetStatist) {
                                val codrecord = IntArray(1)
                                val codlift = IntArray(1)
                                val device = IntArray(1)
                                val datevent = arrayOf(Date(0L))
                                val numonmain = IntArray(1)
                                val timeonmain = IntArray(1)
                                val numondoor = IntArray(1)
                                val timeondoor = IntArray(1)
                                if (mes.Parse_Statist(
                                                codrecord,
                                                codlift,
                                                device,
                                                datevent,
                                                numonmain,
                                                timeonmain,
                                                numondoor,
                                                timeondoor
                                        ) && codrecord[0] == m_ListAsk[i]!!.m_CodNode
                                ) {
                                    m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                    m_ListAsk[i]!!.m_LockFul.Set()
                                }
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Checkpoint-open answer, matched by type only.
                    39 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taOpenErr) {
                                m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                m_ListAsk[i]!!.m_LockFul.Set()
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Checkpoint record, matched by record code, the record number that
                    // GetCheckPoint stores in m_CodNode.
                    41 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taGetErr) {
                                val codrecord = IntArray(1)
                                val codlift = IntArray(1)
                                val device = IntArray(1)
                                val flags = IntArray(1)
                                val datevent = arrayOf(Date(0L))
                                val lendata = IntArray(1)
                                // Scratch buffer; its 255-byte limit is passed to the parser
                                // alongside it.
                                val data = ByteArray(255)
                                if (mes.Parse_Err(
                                                codrecord,
                                                codlift,
                                                device,
                                                flags,
                                                datevent,
                                                lendata,
                                                data,
                                                255
                                        ) && codrecord[0] == m_ListAsk[i]!!.m_CodNode
                                ) {
                                    m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                    m_ListAsk[i]!!.m_LockFul.Set()
                                }
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Statistics-parameter answer, matched by node code.
                    48 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taParamStatist) {
                                val codnode = IntArray(1)
                                val time = arrayOf(Date(0L))
                                val interval = DoubleArray(1)
                                if (mes.Parse_ParamStatict(codnode, time, interval) && m_ListAsk[i]!!.m_CodNode == codnode[0]) {
                                    m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                    m_ListAsk[i]!!.m_LockFul.Set()
                                }
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Node status counts; both the node code and the node type must match the ask.
                    58 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taStatLUNode) {
                                val codnode = intArrayOf(0)
                                val typnode = intArrayOf(0)
                                val all = intArrayOf(0)
                                val cntr = intArrayOf(0)
                                val unknown = intArrayOf(0)
                                val nolink = intArrayOf(0)
                                val nomcs = intArrayOf(0)
                                val fault = intArrayOf(0)
                                val callab = intArrayOf(0)
                                if (mes.Parse_StatLUNode(
                                                codnode,
                                                typnode,
                                                all, cntr, unknown, nolink, nomcs, fault, callab
                                        )) {
                                    if (codnode[0] == m_ListAsk[i]!!.m_CodNode
                                            && typnode[0] == m_ListAsk[i]!!.m_TypNode) {
                                        m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                        m_ListAsk[i]!!.m_LockFul.Set()
                                    }
                                }
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                    // Data confirmation, matched by comparing the parsed UUID with the ask's m_ID
                    // that TCPData set.
                    81 -> {
                        m_ListAsk.Lock()
                        var i = 0
                        while (i < m_ListAsk.size) {
                            if (m_ListAsk[i]!!.m_TypAsk == typAsk.taGetData) {
                                val id = arrayOfNulls<UUID>(1)
                                val exec = IntArray(1)
                                val len = IntArray(1)
                                if (mes.Parse_ConfTCPData(id, exec, len) && id[0]!!.compareTo(m_ListAsk[i]!!.m_ID) == 0) {
                                    m_ListAsk[i]!!.m_ParCfg.Copy(mes)
                                    m_ListAsk[i]!!.m_LockFul.Set()
                                }
                            }
                            i++
                        }
                        m_ListAsk.Unlock()
                    }
                }
            }
            // Runs after all asks are served, for each valid, non-duplicate packet, whether or not
            // any ask matched.
            HandlingData (pack)
            // Only packets carrying an ident expect an acknowledgment.
            if (pack.m_Ident != 0) {
                SendReply()
            }
        }
    }

    /**
     * Taken around every use or change of the shared key.
     */
    fun LockKey() {
        WaitWithTimeOut (m_hLockKey, "m_hLockKey")
    }

    fun UnlockKey() {
        m_hLockKey.unlock()
    }

    /**
     * Builds the key from team, name, an empty field, the MD5 hex of the password and the mask,
     * and installs it into CIdea under the key lock. Nothing is sent, and it always returns true.
     * A null team or name throws.
     */
    fun Connect(aTeam: String?, aName: String?, aPassWD: String?) : Boolean {
        LockKey()
        CIdea.Key (CIdeaKey(aTeam!!, aName!!, "", ToMD5(aPassWD), m_Maska).Key())
        UnlockKey()
        return true
    }

    @Throws(ErrorXML::class)
    fun GetParCfg(aTotalDev: IntArray, aCRC: IntArray, aFlags: IntArray, aToken: String?, aMaskQR: Int, aBias: IntArray) {
        aTotalDev[0] = 0
        aCRC[0] = 0
        aFlags[0] = 0
        aBias[0] = 0
        val ask = Ask (typAsk.taParCfg, 0, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_GetParCfgEx (aToken!!, aMaskQR)
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        // Removed before any throw, so a failed request leaves no stale ask for Handling to fill.
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive param config", 0)
        }
        if (!ask.m_ParCfg.Parse_ParCfg(aTotalDev, aCRC, aFlags, aBias)) {
            throw ErrorXML("Not receive param config", 0)
        }
    }

    /**
     * Does nothing here; Handling calls it with each configuration part's number and the total.
     */
    open fun FragConfig(aNumFrag: Int, aTotFrag: Int) {}

    /**
     * Returns the configuration text joined from its parts in part order. It fails if 16 seconds
     * pass without any part, if CancelAsk marks the ask, or if the last part was never seen.
     */
    @Throws(ErrorXML::class)
    fun GetConfig(aConfig: Array<String?>) {
        val ask = Ask(typAsk.taConfig, 0, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_GetConfig()
            SendMes (mes)
        }
        var z: Boolean
        while (true) {
            // Each part signals m_LockPart, and the 16-second limit restarts with every signal.
            z = ask.m_LockPart.Wait(16, TimeUnit.SECONDS) // Wait 16 sec
            if (!z) {
                break
            }
            // Reset before the check, so a part arriving between the check and the next wait still
            // wakes the loop.
            ask.m_LockPart.Reset()
            // A zero-length wait only tests whether the whole configuration is complete.
            if (ask.m_LockFul.Wait(0, TimeUnit.SECONDS)) {    //w 0 sec
                break
            }
        }
        m_ListAsk.Delete(ask)
        if (!z || ask.m_ErrAnsw || !ask.m_EndAnsw) {
            throw ErrorXML("Not receive configuration", 0)
        } else {
            // The capacity is only an initial size; the joined text can grow past it.
            val str = StringBuilder(241*ask.m_Config.size)
            for (i in 0 until ask.m_Config.size) {
                str.append(ask.m_Config[i].m_StrPart)
            }
            aConfig[0] = str.toString()
        }
    }

    @Throws(ErrorXML::class)
    fun GetGroupErr(aCodLift: Int, aGroup: IntArray) {
        aGroup[0] = 0
        val ask = Ask(typAsk.taGroupErr, aCodLift, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_GetGroupErr(aCodLift)
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive GroupErr", 0)
        }
        val ss = IntArray(1)
        if (!ask.m_ParCfg.Parse_GroupErr(ss, aGroup)) {
            throw ErrorXML("Not receive GroupErr", 0)
        }
    }

    @Throws(ErrorXML::class)
    fun NextSost(aCodLift: Int, aGroup: IntArray?, aNaim: Array<String>?, aBit: IntArray?) : Boolean {
        val ask = Ask(typAsk.taNextSost, aCodLift, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_GetNextState(aCodLift)
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive NextSost", 0)
        }
        val codlift = intArrayOf(0)
        val flags = intArrayOf(0)
        if (ask.m_ParCfg.Parse_NextState(codlift, flags, aBit!!, aGroup!!, aNaim!!)) {
            return (flags[0] and 0x0000_0001) == 0
        } else {
            throw ErrorXML("Bad format NextState - " + ask.m_ParCfg.toString(), 0)
        }
    }

    @Throws(ErrorXML::class)
    fun StateCar(aIdentDB: Int, aStatus: Array<String>?) {
        val ask = Ask(typAsk.taStateCar, aIdentDB, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_GetStateCar(aIdentDB)
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive StateCar", 0)
        }
        val codlift = intArrayOf(0)
        if (!ask.m_ParCfg.Parse_StateCar(codlift, aStatus!!)) {
            throw ErrorXML("Not receive StateCar", 0)
        }
    }

    @Throws(ErrorXML::class)
    fun OpenLog(aTotalRec: IntArray?, aDatBeg: Date?, aDatEnd: Date?, aCodLift: Int, aNumMes: Int,
                aTbl: Int, aKey: Int, aMaskFlags: Int, aFlags: Int,
                aOwner: String?, aMehan: String?, aSubMessage: String?) {
        val ask = Ask(typAsk.taOpenLog, 0, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_OpenLog(aDatBeg, aDatEnd, aCodLift, aMaskFlags, aFlags, aNumMes, aTbl, aKey, aOwner!!, aMehan!!, aSubMessage!!)
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive OpenLog", 0)
        }
        val res = intArrayOf(0)
        if (!ask.m_ParCfg.Parse_StateOpenLog(res, aTotalRec!!)) {
            throw ErrorXML("Not receive OpenLog", 0)
        }
        if (res[0] != 0) {
            throw ErrorXML("Not receive OpenLog", 0)
        }
    }

    @Throws(ErrorXML::class)
    fun TypLU(aIdentDB: Int, aTyp: Array<String>?) {
        val ask = Ask(typAsk.taTypLU, aIdentDB, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_GetTypLU(aIdentDB)
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive TypLU", 0)
        }
        val codlift = intArrayOf(0)
        if (!ask.m_ParCfg.Parse_TypLU(codlift, aTyp!!)) {
            throw ErrorXML("Not receive TypLU - " + ask.m_ParCfg.toString(), 0)
        }
    }

    @Throws(ErrorXML::class)
    fun ParamStatistic(aCodLift: Int, aDatEnd: Array<Date>?, aIntervalSec: DoubleArray?) {
        val ask = Ask(typAsk.taParamStatist, aCodLift, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_GetParamStatict(aCodLift)
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive ParamStatist", 0)
        }
        val res = intArrayOf(0)
        if (!ask.m_ParCfg.Parse_ParamStatict(res, aDatEnd!!, aIntervalSec!!)) {
            throw ErrorXML("Not receive ParamStatist", 0)
        }
    }

    @Throws(ErrorXML::class)
    fun OpenStatistic(aTotalRec: IntArray?, aCodLift: Int, aDatBeg: Date?, aDatEnd: Date?) {
        val ask = Ask(typAsk.taOpenStatist, 0, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_OpenStatist(aCodLift, aDatBeg, aDatEnd)
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive StateOpenStatist", 0)
        }
        val res = intArrayOf(0)
        if (!ask.m_ParCfg.Parse_StateOpenStatist(res, aTotalRec!!)) {
            throw ErrorXML("Not receive StateOpenStatist", 0)
        }
        if (res[0] != 0) {
            throw ErrorXML("Not receive StateOpenStatist", 0)
        }
    }

    @Throws(ErrorXML::class)
    fun GetStatistic(aNumRec: Int, aCodLift: IntArray, aCodDB: IntArray?, aTime: Array<Date>?, aNumOnMain: IntArray?, aTimOnMain: IntArray?, aNumOnDoor: IntArray?, aTimOnDoor : IntArray?) {
        val ask = Ask(typAsk.taGetStatist, aNumRec, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_GetStatist(aNumRec, aCodLift[0])
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive Statist", 0)
        }
        val res = intArrayOf(0)
        if (!ask.m_ParCfg.Parse_Statist(
                        res, aCodLift, aCodDB!!, aTime!!, aNumOnMain!!, aTimOnMain!!, aNumOnDoor!!, aTimOnDoor!!
                )) {
            throw ErrorXML("Not receive Statist", 0)
        }
    }

    @Throws(ErrorXML::class)
    fun OpenCheckPoint(aTotalRec: IntArray?, aCodLift: Int, aDatBeg: Date?, aDatEnd: Date?) {
        val ask = Ask(typAsk.taOpenErr, 0, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_OpenErr(aCodLift, aDatBeg, aDatEnd)
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive StateOpenErr", 0)
        }
        val res = intArrayOf(0)
        if (!ask.m_ParCfg.Parse_StateOpenErr(res, aTotalRec!!)) {
            throw ErrorXML("Not receive StateOpenErr", 0)
        }
        if (res[0] != 0) {
            throw ErrorXML("Not receive StateOpenErr", 0)
        }
    }

    @Throws(ErrorXML::class)
    fun GetCheckPoint(aNumRec: Int, aCodLift: IntArray, aCodDB: IntArray?, aFlags: IntArray?, aTime : Array<Date>?, aLenData: IntArray?, aData: ByteArray?, aMaxLenData: Int) {
        val ask = Ask(typAsk.taGetErr, aNumRec, 0)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_GetErr(aNumRec, aCodLift[0])
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive Err", 0)
        }
        val res = intArrayOf(0)
        if (!ask.m_ParCfg.Parse_Err(res,
                        aCodLift,
                        aCodDB!!,
                        aFlags!!,
                        aTime!!,
                        aLenData!!,
                        aData!!,
                        aMaxLenData
                )) {
            throw ErrorXML("Not receive Err", 0)
        }
    }

    @Throws(ErrorXML::class)
    fun StatLUNode(aCodNode: Int, aTypNode: Int, aAll: IntArray?, aCntr: IntArray?, aUnknown: IntArray?, aNoLink: IntArray?, aNoMCS: IntArray?, aFault: IntArray?, aCall: IntArray?) {
        val ask = Ask(typAsk.taStatLUNode, aCodNode, aTypNode)
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_GetStatLUNode(aCodNode, aTypNode, 0)
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive StatLUNode", 0)
        }
        val codnode = intArrayOf(0)
        val typnode = intArrayOf(0)
        if (!ask.m_ParCfg.Parse_StatLUNode(
                        codnode,
                        typnode,
                        aAll!!,
                        aCntr!!,
                        aUnknown!!,
                        aNoLink!!,
                        aNoMCS!!,
                        aFault!!,
                        aCall!!
                )) {
            throw ErrorXML("Not receive StatLUNode - ${ask.m_ParCfg}", 0)
        }
    }

    @Throws(ErrorXML::class)
    fun TCPData (aID: UUID, aTypTCPData: Int, aFunction: Int, aResult: IntArray, aLen : IntArray) {
        val ask = Ask(typAsk.taGetData, 0, 0)
        ask.m_ID = aID
        if (m_ListAsk.Insert(ask)) {
            val mes = CMesDisp()
            mes.Create_TCPData (aID, aTypTCPData, aFunction, aLen[0])
            SendMes (mes)
        }
        val z = WaitExecution (ask)
        m_ListAsk.Delete(ask)
        if (!z) {
            throw ErrorXML("Not receive GetData", 0)
        }
        val id = arrayOfNulls<UUID>(1)
        if (!ask.m_ParCfg.Parse_ConfTCPData(id, aResult, aLen)) {
            throw ErrorXML("Not receive GetData", 0)
        }
    }

    /**
     * Marks every pending ask as failed and wakes all of them. GetConfig then throws, while
     * WaitExecution returns true, and its caller goes on to parse whatever m_ParCfg holds.
     */
    open fun CancelAsk() {
        m_ListAsk.Lock()
        for (i in 0 until m_ListAsk.size) {
            m_ListAsk[i]!!.m_ErrAnsw = true
            m_ListAsk[i]!!.m_LockPart.Set()
            m_ListAsk[i]!!.m_LockFul.Set()
        }
        m_ListAsk.Unlock()
    }

    /**
     * Returns false if 10 seconds pass without a signal. When the copied message parses as an
     * execution notice, it resets and waits another 10 seconds, so two notices 8 s apart followed
     * by the answer give true, while a notice followed by 10 s of silence gives false.
     */
    fun WaitExecution(aAsk: Ask): Boolean {
        while (true) {
            val z = aAsk.m_LockFul.Wait(10000, TimeUnit.MILLISECONDS)
            if (!z || !aAsk.m_ParCfg.Parse_Execution()) {
                return z
            }
            aAsk.m_LockFul.Reset()
        }
    }

    /**
     * Counts 1..255 and wraps past 0: 254 gives 255, and 255 gives 1. Values above 127 come back
     * as negative bytes.
     */
    fun NextIdent(): Byte {
        m_CountIdent = (++m_CountIdent).and(0xff)
        if (m_CountIdent == 0) {
            m_CountIdent = 1
        }
        return m_CountIdent.toByte()
    }

    /**
     * Returns true for a new ident and remembers it as unacknowledged. Returns false for a
     * remembered one and clears its m_SendReply, so the next SendSocket acknowledges it again.
     */
    fun MngIdentInp (aIdent : Int) : Boolean {
        var z = true

        WaitWithTimeOut (m_hLock, "CSendDisp::MngIdentInp")
        for (i in m_ReplyForSend)  {
            // The stored byte is read as unsigned, so a stored -56 matches aIdent 200.
            if ((i.m_IdentInp.toInt() and 0xff) == aIdent)  {
                z = false
                i.m_SendReply = false
                break
            }
        }
        if (z) {
            // With 14 idents already kept, a 15th pushes out the oldest.
            if (m_ReplyForSend.size >= szSaveIdentInp) {
                m_ReplyForSend.removeElementAt(0)
            }
            m_ReplyForSend.add (InpID(aIdent.toByte()))
        }
        m_hLock.unlock()

        return z
    }

    /**
     * Queues an empty packet only when the queue is empty and some ident still awaits
     * acknowledgment; SendSocket then fills it with those replies.
     */
    fun SendReply() {
        WaitWithTimeOut (m_hLock, "CSendDisp::SendReply")
        var z = false
        if (isEmpty()) {
            for (i in m_ReplyForSend) {
                if (!i.m_SendReply) {
                    z = true
                    break
                }
            }
            if (z) {
                val pack = CPackDisp()
                // The unlocked Put is used because m_hLock is already held here.
                Put(pack, false)
            }
        }
        m_hLock.unlock()
    }

    override fun run() {
        // Runs Send at least once, even when m_Init is already false, and checks the flag only
        // after each step.
        do {
            Send()
        } while (m_Init)
    }

    /**
     * Transmits aLen encoded bytes to the peer; called by SendSocket while m_hLock is held.
     */
    abstract fun Send(aBody : ByteArray?, aLen: Int, aIPAddr : InetAddress?, aIPPort: Int)
    abstract fun LogSend(aAddr: InetAddress?, aPort: Int, aPack: CPackDisp?)
    abstract fun LogReceive(aAddr: InetAddress?, aPort: Int, aPack: CPackDisp?)
    /**
     * Called by Put when the link looks lost before queuing a packet that is not a close packet.
     */
    abstract fun Disconnect(aAddr: InetAddress?, aPort: Int)
    /**
     * Receives each valid, non-duplicate packet after Handling has dispatched its messages to the
     * asks.
     */
    abstract fun HandlingData(aPack : CPackDisp?)
    abstract fun BadPut(aMes : String?)
    abstract fun BadPutErr(aMes : String?, aErr: Int)
    abstract fun BadPutMes(aCnt : String?, aPack : ByteArray?, aLen : Int)
    fun PartNodeConfig (aCodNode : Int, aTypNode : Int, aNumPart: Int, aStrPart : String, aIsLast: Boolean) {}
}
