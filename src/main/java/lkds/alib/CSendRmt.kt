/*
 * Queues outgoing remote packets in priority order and drains them on a dedicated thread that
 * hands each one to m_Wind. Put inserts under m_hLock and signals m_hExist, and the run loop's
 * Send waits on that event, pops the head, merges following linkable reply packets into it and
 * forwards it outside the lock. SendSocket attaches pending acknowledgements for identifiers
 * recorded by MngIdentInp, encodes with m_Key and calls the abstract Send. Start must come before
 * use, and Stop wakes the thread with a Break packet before joining it.
 */
package lkds.alib

import java.net.InetAddress
import java.util.Vector
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

abstract class CSendRmt : Vector<CPackRmt?>, Runnable {
    var m_Wind: CRemoteWind
    var m_Name: String? = null
    var m_PassWd: String? = null
    val m_hLock = ReentrantLock()
    val m_hExist = EventWin32()
    val szSaveIdentInp = 14
    /**
     * Identifiers of received packets still to be acknowledged, oldest first, capped at
     * szSaveIdentInp entries.
     */
    var m_ReplyForSend: Vector<InpID> =  Vector()
    var m_Key: CIdea = CIdea
    @JvmField var m_AddrRemote: InetAddress? = null
    @JvmField var m_PortRemote: Int
    var m_Init: Boolean
    var m_CountIdent: Int
    /**
     * Put calls Disconnect once this exceeds 10.
     */
    @JvmField var m_CountNoReply: Int
    var m_hPutThread: Thread? = null

    constructor() {
        m_Wind = CRemoteWind(this)
        m_PortRemote = 0
        m_Init = false
        m_CountIdent = 0
        m_CountNoReply = 0
        m_hPutThread = null
        m_hExist.Reset()
    }

////////////////////////////////////////////////////////////////////////////////////////
    constructor(aAddrRemote: InetAddress, aPortRemote: Int) {
        m_AddrRemote = aAddrRemote
        m_PortRemote = aPortRemote
        m_Wind = CRemoteWind(this)
        m_Init = false
        m_CountIdent = 0
        m_CountNoReply = 0
        m_hPutThread = null
        m_hExist.Reset()
    }

////////////////////////////////////////////////////////////////////////////////////////
    abstract fun LogPut(aAddr: InetAddress?, aPort: Int, aPack: CPackRmt?)
    abstract fun BadPut(aMes: String?)
    abstract fun BadPutErr(aMes: String?, aErr: Int)
    abstract fun BadPutMes(aCnt: String?, aPack: ByteArray?, aLen: Int)
    abstract fun Disconnect(aAddr: InetAddress?, aPort: Int)
    abstract fun Send(aBody: ByteArray?, aLen: Int, aIPAddr: InetAddress?, aIPPort: Int): Int
    /**
     * Takes the lock with no time limit and ignores aMes; the caller must unlock it.
     */
    fun WaitWithTimeOut(aEvent: ReentrantLock, aMes: String?) {
        aEvent.lock()
    }

    fun WaitEndThread(hThread: Thread?, aMesErr: String?) {
        if (hThread != null) {
            try {
                // The interrupt comes before join so a thread blocked in a wait can stop.
                hThread.interrupt()
            } catch (e: SecurityException) {
            }
            try {
                hThread.join()
            } catch (e: InterruptedException) {
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////
    @Throws(ErrorXML::class)
    fun Start() {
        m_Init = true
        try {
            // Leftover packets and identifiers are dropped and the event reset before the thread
            // starts, so its first Send blocks until a new Put.
            clear()
            m_hExist.Reset()
            m_ReplyForSend.clear()
            m_hPutThread = Thread(this)
            m_hPutThread!!.start()
            m_Wind.Start()
        } catch (e: Exception) {
            m_Init = false
            throw ErrorXML(e.message!!, 0)
        }
    }

////////////////////////////////////////////////////////////////////////////////////////
    fun Stop() {
        m_Init = false
        // Break enqueues a packet, so the thread blocked in Send wakes, sees m_Init false and
        // leaves run before the join.
        Break()
        WaitEndThread(m_hPutThread, "Not stopped CSendRmt::PutProc")
        m_Wind.Stop()
        m_ReplyForSend.clear()
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    @JvmOverloads
    fun Put(aPack: CPackRmt, aLock: Boolean = true): Boolean {
        // Class 2 is the class Break enqueues, so the stop packet never calls Disconnect.
        if (aLock && IsDisconnect() && aPack.m_ClassPack.m_Value != 2) {
            Disconnect(m_AddrRemote, m_PortRemote)
        }
        if (aLock) {
            // With aLock false the caller must already hold m_hLock, as SendReply does.
            WaitWithTimeOut(m_hLock, "CSendRmt::Put")
        }
        // keep the queue ordered by priority
        for (i in 0 until size) {
            val c = elementAt(i)!!
            // Strict greater-than keeps equal priorities in arrival order: with priorities [1,3],
            // a 2 goes to index 1, giving [1,2,3], while a 3 is appended after the existing 3.
            if (c.m_Prior > aPack.m_Prior) {
                insertElementAt(aPack, i)
                m_hExist.Set()
                if (aLock) {
                    m_hLock.unlock()
                }
                return true
            }
        }
        add(aPack)
        m_hExist.Set()
        if (aLock) {
            m_hLock.unlock()
        }
        return true
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    fun SendMes(aMes: CMes): Boolean {
        return Put(CPackRmt(aMes))
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    fun Send(): Boolean {
        var pack: CPackRmt? = CPackRmt()
        // Blocks until Put or a previous Send signals that the queue is not empty.
        m_hExist.Wait(1, TimeUnit.DAYS)
        m_hLock.lock()
        val res: Boolean
        if (isEmpty()) {
            res = false
        } else {
            pack = elementAt(0)
            removeElementAt(0)
            if (pack!!.m_ClassPack.m_Value == 1 && pack.m_TypPack.m_Value == 0) {
                // absorb the following reply packets that link into this one
                var i = 0
                // Only class 1, type 0 packets are considered; others are skipped. Merged packets
                // are removed without advancing i, and the scan stops at the first such packet
                // that cannot be merged.
                while (i < this.size) {
                    if (elementAt(i)!!.m_ClassPack.m_Value == 1 && elementAt(i)!!.m_TypPack.m_Value == 0) {
                        if (pack.Link(elementAt(i)!!) && elementAt(i)!!.IsNoMes()) {
                            removeElementAt(i)
                            continue
                        }
                        break
                    }
                    ++i
                }
            }
            res = true
        }
        // The event is set again when packets remain, so the next loop does not wait.
        if (this.size > 0) {
            m_hExist.Set()
        }
        m_hLock.unlock()
        if (res) {
            // The handoff to m_Wind happens after unlocking, so Put is not blocked while it runs.
            m_Wind.Put(pack!!)
        }
        return res
    }

    fun SendSocket(aPack: CPackRmt): Boolean {
        WaitWithTimeOut(m_hLock, "CSendRmt::SendSocket")
        for (i in m_ReplyForSend.indices) {
            if (!m_ReplyForSend.elementAt(i).m_SendReply) {
                // Acknowledgements are added until the packet has no room; only the ones added are
                // marked sent.
                if (!aPack.AddReply(byteArrayOf(m_ReplyForSend.elementAt(i).m_IdentInp), 1)) {
                    break
                }
                m_ReplyForSend.elementAt(i).m_SendReply = true
            }
        }
        var res = true
        // A packet with no identifier, fewer than 6 bytes and some data is not sent, though its
        // replies are still marked sent.
        if (aPack.m_Ident != 0 || aPack.Len() >= 6 || aPack.IsNoData()) {
            val buffer = ByteArray(260)
            val len = aPack.Encoding(buffer, 260, m_Key)
            val sent = Send(buffer, len, m_AddrRemote, m_PortRemote)
            // Logging happens whether or not Send succeeded.
            LogPut(m_AddrRemote, m_PortRemote, aPack)
            if (sent < 0) {
                BadPutErr("CSendRmt::SendSocket: Send()", 0)
                res = false
            }
        }
        m_hLock.unlock()
        return res
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    fun Clear() {
        WaitWithTimeOut(m_hLock, "CSendRmt::Clear")
        removeAllElements()
        m_hLock.unlock()
    }

    fun Break() {
        Clear()
        Put(CPackRmt(CPackRmt.classPack(2)), true)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    fun GenKey() {
        // m_Name and m_PassWd must be set first, or the !! throws.
        CIdea.Key(CIdeaKey(m_Name!!, m_PassWd!!, m_Maska).Key())
    }

    fun IsDisconnect(): Boolean {
        return m_CountNoReply > 10
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // identifiers cycle through 1..255, skipping 0
    fun NextIdent(): Byte {
        // Wraps to 1 after 255: 255 + 1 = 256, masked to 0, then replaced by 1.
        m_CountIdent++
        m_CountIdent = m_CountIdent and 0xFF
        if (m_CountIdent == 0) {
            m_CountIdent = 1
        }
        return m_CountIdent.toByte()
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    fun MngIdentInp(aIdent: Int): Boolean {
        WaitWithTimeOut(m_hLock, "CSendRmt::MngIdentInp")
        var res = true
        for (i in m_ReplyForSend) {
            if (i.m_IdentInp.toInt() == aIdent) {
                res = false
                i.m_SendReply = false
                break
            }
        }
        if (res) {
            if (m_ReplyForSend.size >= szSaveIdentInp) {
                m_ReplyForSend.removeElementAt(0)
            }
            m_ReplyForSend.add(InpID(aIdent.toByte()))
        }
        m_hLock.unlock()
        return res
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    fun SendReply() {
        WaitWithTimeOut(m_hLock, "CSendRmt::SendReply")
        // A bare type 0 packet is queued only when no outgoing packet exists to carry the
        // acknowledgements, and only if one is still unsent.
        if (isEmpty()) {
            for (i in m_ReplyForSend) {
                if (!i.m_SendReply) {
                    Put(CPackRmt(CPackRmt.typPack(0)), false)
                    break
                }
            }
        }
        m_hLock.unlock()
    }

    override fun run() {
        // do-while runs Send at least once, and the loop ends only after Stop clears m_Init.
        do {
            Send()
        } while (m_Init)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    inner class InpID {
        /**
         * Holds one received identifier and whether its acknowledgement has gone out.
         */
        var m_IdentInp: Byte
        var m_SendReply: Boolean

        constructor(aIdentInp: Byte) {
            m_IdentInp = aIdentInp
            m_SendReply =  false
        }

    }

    companion object {
        private const val serialVersionUID: Long = 2719520500626464067
        // placeholder key mask
        var m_Maska = ByteArray(16)
    }
}
