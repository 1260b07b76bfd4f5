package stubs

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketAddress
import java.security.MessageDigest
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import javax.xml.parsers.DocumentBuilderFactory
import org.bouncycastle.crypto.engines.IDEAEngine
import org.bouncycastle.crypto.params.KeyParameter
import org.w3c.dom.Element
import lkds.alib.CIdeaKey
import lkds.alib.CMes
import lkds.alib.CMesDisp
import lkds.alib.CPackDisp
import lkds.alib.CPackMes
import lkds.alib.CSostDev

/**
 * Stand-in for the dispatch server that the console connects to: a plain replacement, not the
 * real server (which commands the lift units). It listens on 127.0.0.1 on the UDP and TCP ports
 * it is given and speaks the dispatch protocol as lkds.alib defines it: CPackDisp packets
 * encrypted with IDEA under the key CIdeaKey derives from the team, user and password it is
 * configured with (its own engine, not the app's CIdea), acknowledgements of the client's idents,
 * OpenLink with the access words, ParCfg, the structure in Config fragments or over TCP, the
 * lifts' states over TCP, ClientStatus and CloseLink.
 *
 * Its data come from two files: the structure (PULT > DISP > STREET > HOME > LIFT) and the
 * lifts' states (Status > Lift with ID, Sost, Pic, Typ and Srv in hex).
 */
class DispatchServer(team: String, user: String, password: String, structFile: File, statusFile: File,
                     udpPort: Int = 0, tcpPort: Int = 0) {
    private val loopback = InetAddress.getLoopbackAddress()
    private val udp = DatagramSocket(InetSocketAddress(loopback, udpPort))
    private val tcp = ServerSocket(tcpPort, 50, loopback)
    val udpPort: Int get() = udp.localPort
    val tcpPort: Int get() = tcp.localPort

    private val encrypt = IDEAEngine()
    private val decrypt = IDEAEngine()

    // the structure as served, and a CRC of it that ParCfg reports
    val structure: String = structFile.readText(Charsets.UTF_8)
    val crc: Int = CRC32().run { update(structure.toByteArray()); value.toInt() }
    val totalLifts: Int

    // lift IdDB -> its state attributes (hex), in file order
    val lifts = LinkedHashMap<Int, MutableMap<String, String>>()

    // rights sent with OpenLink: 3 words, then 20 more (Tree.s_Access)
    var access = IntArray(23) { -1 }

    // ClientStatus values received, in order
    val clientStatus = CopyOnWriteArrayList<Int>()

    val liftUnit = LiftUnit(this)
    val selections = Journal(this)
    val liftScreen = LiftScreen(this)
    val statistics = Statistics(this)

    // An event of the journal: those the server sent and the operators' actions it received.
    class Event(val cod: Long, val lift: Int, val time: Date, val flags: Int, val iconLift: Int, val iconEvent: Int,
                val typ: Int, val tabSK: Int, val numSK: Int, val sost: ByteArray, val legend: String)
    val journal = CopyOnWriteArrayList<Event>()
    val intercom = Intercom(this)

    private var client: SocketAddress? = null
    private var clientGuid: UUID? = null
    private val handledIdents = ArrayDeque<Int>()
    private val tcpData = ConcurrentHashMap<String, ByteArray>()

    init {
        val key = CIdeaKey(team, user, "", md5(password), ByteArray(16)).Key()
        encrypt.init(true, KeyParameter(key))
        decrypt.init(false, KeyParameter(key))
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(statusFile)
        val nodes = doc.getElementsByTagName("Lift")
        for (i in 0 until nodes.length) {
            val el = nodes.item(i) as Element
            lifts[el.getAttribute("ID").toInt()] = listOf("Sost", "Pic", "Typ", "Srv")
                .associateWith { el.getAttribute(it) }.toMutableMap()
        }
        totalLifts = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(structure.byteInputStream()).getElementsByTagName("LIFT").length
    }

    fun start(): DispatchServer {
        Thread({ receiveLoop() }, "stub-udp").apply { isDaemon = true }.start()
        Thread({ tcpLoop() }, "stub-tcp").apply { isDaemon = true }.start()
        return this
    }

    fun close() {
        udp.close()
        tcp.close()
    }

    // An event as the app reads it: numRec 0 for a live event, else its number in a selection.
    fun eventMes(numRec: Int, e: Event): CMesDisp = CMesDisp().apply {
        Create_Event(numRec, e.cod, e.lift, e.time, e.flags, e.iconLift, e.iconEvent, e.typ, e.tabSK, e.numSK,
            CSostDev().apply { SetData(e.sost, 0, e.sost.size) }, e.legend)
    }

    /**
     * A live event of a lift: its new state (4 or 8 state bytes and 2 info bytes) and icon, sent
     * to the client and kept in the journal and in the lift's status.
     */
    fun event(lift: Int, sost: ByteArray, iconLift: Int, iconEvent: Int, typ: Int, legend: String) {
        val e = Event(journal.size + 1L, lift, Date(), 2, iconLift, iconEvent, typ, 0, 0, sost, legend)
        journal.add(e)
        lifts[lift]?.let {
            it["Sost"] = sost.joinToString("") { b -> "%02X".format(b) }
            it["Pic"] = "%02X".format(iconLift) + it["Pic"]!!.drop(2)
        }
        send(listOf(eventMes(0, e)))
    }

    /** A notification of a lift with its option bytes. */
    fun notify(code: Int, lift: Int, option: ByteArray) {
        val m = mes(CMesDisp.typMes.tmNotif, code to 4, lift to 4, option.size to 1)
        m.Add(option, option.size)
        send(listOf(m))
    }

    fun statusXml(): String = lifts.entries.joinToString("", "<Status>", "</Status>") { (id, a) ->
        "<Lift ID=\"$id\"" + a.entries.joinToString("") { " ${it.key}=\"${it.value}\"" } + "/>"
    }

    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(charset("windows-1251"))).joinToString("") { "%02X".format(it) }

    private fun receiveLoop() {
        val buf = ByteArray(600)
        while (!udp.isClosed) {
            val dp = DatagramPacket(buf, buf.size)
            try { udp.receive(dp) } catch (e: Exception) { return }
            if (dp.length < 6) continue
            val plain = ByteArray(dp.length / 8 * 8)
            synchronized(decrypt) { for (i in plain.indices step 8) decrypt.processBlock(buf, i, plain, i) }
            val pack = CPackDisp()
            // a wrong key gives a length and CRC that do not hold: such packets are not answered
            pack.Decoding(plain, minOf(plain.size, (plain[0].toInt() and 0xff or (plain[1].toInt() and 0xff shl 8)) + 2), null)
            if (!pack.IsValid()) continue
            try { handle(pack, dp.socketAddress) } catch (e: Exception) { e.printStackTrace() }
        }
    }

    @Synchronized
    private fun handle(pack: CPackDisp, from: SocketAddress) {
        val answers = ArrayList<CMesDisp>()
        val mes = CMesDisp()
        val messages = ArrayList<CMesDisp>()
        pack.BegGet()
        while (pack.GetMes(mes)) messages.add(CMesDisp(mes))
        for (m in messages) if (m.FrsParse() == CMesDisp.typMes.tmTimeAndGUID) {
            val time = LongArray(1)
            val guid = arrayOfNulls<UUID>(1)
            m.Get(time, 5)
            m.Get(guid)
            if (guid[0] != clientGuid) {
                // a new connection: it gets the rights and idents start over
                clientGuid = guid[0]
                client = from
                handledIdents.clear()
                sendPacket(listOf(openLink()), 1, byteArrayOf())
            }
        }
        client = from
        val ident = pack.m_Ident
        val ack = if (ident > 0) byteArrayOf(ident.toByte()) else byteArrayOf()
        if (ident > 0 && handledIdents.contains(ident)) {
            sendPacket(listOf(), 0, ack)
            return
        }
        if (ident > 0) {
            handledIdents.addLast(ident)
            if (handledIdents.size > 32) handledIdents.removeFirst()
        }
        for (m in messages) answer(m, answers)
        sendPacket(answers, 0, ack)
    }

    private fun answer(m: CMesDisp, out: MutableList<CMesDisp>) {
        when (m.FrsParse()) {
            CMesDisp.typMes.tmGetParCfg -> out.add(mes(CMesDisp.typMes.tmParCfg, totalLifts to 2, crc to 4, 0 to 4, 0 to 4))
            CMesDisp.typMes.tmGetConfig -> {
                val parts = structure.chunked(241)
                val num = IntArray(1)
                if (m.Get(num, 2)) out.add(configPart(parts, num[0]))
                else for (i in 1..parts.size) out.add(configPart(parts, i))
            }
            CMesDisp.typMes.tmTCPData -> {
                val id = arrayOfNulls<UUID>(1)
                val typ = IntArray(1)
                m.Parse_TCPData(id, typ, IntArray(1), IntArray(1))
                val text = when (typ[0]) {
                    CMesDisp.typTCPData.ttdGetStruct -> structure
                    CMesDisp.typTCPData.ttdGetStatus -> statusXml()
                    else -> null
                }
                val reply = CMesDisp()
                if (text == null) reply.Create_ConfTCPData(id[0]!!, 1, 0)
                else {
                    val data = text.toByteArray(Charsets.UTF_16LE)
                    tcpData[guidBytes(id[0]!!).joinToString()] = data
                    reply.Create_ConfTCPData(id[0]!!, 0, data.size)
                }
                out.add(reply)
            }
            CMesDisp.typMes.tmClientStatus -> {
                val status = IntArray(1)
                if (m.Get(status, 1)) clientStatus.add(status[0])
            }
            CMesDisp.typMes.tmCloseLink -> clientGuid = null
            CMesDisp.typMes.tmGetParamStatict, CMesDisp.typMes.tmOpenStatist, CMesDisp.typMes.tmGetStatist,
            CMesDisp.typMes.tmCloseStatist, CMesDisp.typMes.tmGetStatLUNode -> statistics.answer(m, out)
            CMesDisp.typMes.tmEvent -> {
                val f = Array(10) { IntArray(1) }
                val cod = LongArray(1)
                val time = arrayOf(Date())
                val sost = CSostDev()
                val legend = arrayOf("")
                if (m.Parse_Event(f[0], cod, f[1], time, f[2], f[3], f[4], f[5], f[6], f[7], sost, legend)) {
                    val bytes = ByteArray(16)
                    journal.add(Event(cod[0], f[1][0], time[0], f[2][0], f[3][0], f[4][0], f[5][0], f[6][0], f[7][0],
                        bytes.copyOf(sost.GetData(bytes, bytes.size)), legend[0]))
                }
            }
            CMesDisp.typMes.tmOpenLog -> out.add(selections.openLog(m))
            CMesDisp.typMes.tmGetEventLog -> out.addAll(selections.getEventLog(m))
            CMesDisp.typMes.tmCloseLog -> selections.closeLog()
            CMesDisp.typMes.tmOpenErr -> out.add(selections.openErr(m))
            CMesDisp.typMes.tmGetErr -> out.addAll(selections.getErr(m))
            CMesDisp.typMes.tmCloseErr -> selections.closeErr()
            CMesDisp.typMes.tmGetTypLU -> liftScreen.typLU(m, out)
            CMesDisp.typMes.tmOpenScanState -> liftScreen.openScanState(m)
            CMesDisp.typMes.tmGetNextState -> liftScreen.nextState(m, out)
            CMesDisp.typMes.tmGetStateCar -> liftScreen.stateCar(m, out)
            CMesDisp.typMes.tmRefreshLU -> liftScreen.refreshLU(m)
            CMesDisp.typMes.tmSubscDial -> liftScreen.subscDial(m)
            CMesDisp.typMes.tmMngOutput -> liftScreen.mngOutput(m)
            CMesDisp.typMes.tmGradOff -> liftScreen.gradOff(m)
            CMesDisp.typMes.tmCleanErr -> liftScreen.cleanErr(m)
            CMesDisp.typMes.tmVoice, CMesDisp.typMes.tmSelSaveVoice, CMesDisp.typMes.tmGetSaveVoice -> intercom.answer(m, out)
            CMesDisp.typMes.tmSendMsg -> {
                val lift = IntArray(1)
                val len = IntArray(1)
                val body = ByteArray(64)
                if (!m.Get(lift, 4) || !m.Get(IntArray(1), 1) || !m.Get(len, 1) || !m.Get(body, len[0])) return
                val request = CPackMes(len[0], body, 0)
                val unit = CMes()
                request.BegGet()
                while (request.GetMes(unit)) {
                    val answers = liftUnit.answer(lift[0], CMes(unit))
                    if (answers.isNotEmpty()) out.add(msg(lift[0], answers))
                }
            }
        }
    }

    // The answers of a lift unit, in one line packet, as the app reads them from Msg.
    fun msg(aLift: Int, aAnswers: List<CMes>): CMesDisp {
        val pack = CPackMes(0, 0, 0)
        for (a in aAnswers) pack.AddMes(a)
        val m = mes(CMesDisp.typMes.tmMsg, aLift to 4, pack.Len() to 1)
        m.Add(pack.Body(), pack.Len())
        return m
    }

    private fun configPart(parts: List<String>, num: Int): CMesDisp {
        val m = mes(CMesDisp.typMes.tmConfig, num to 2, parts.size to 2)
        m.Add(parts[num - 1])
        return m
    }

    private fun openLink(): CMesDisp {
        val m = mes(CMesDisp.typMes.tmOpenLink, access[0] to 4, access[1] to 4, access[2] to 4, totalLifts to 2, crc to 4,
            access.size - 3 to 1)
        for (i in 3 until access.size) m.Add(access[i].toLong() and 0xffffffffL, 4)
        return m
    }

    // A message of the given type with integer fields (value to byte length).
    fun mes(type: Int, vararg fields: Pair<Int, Int>): CMesDisp {
        val m = CMesDisp()
        m.SetTypMes(type)
        for ((value, len) in fields) m.Add(value.toLong() and 0xffffffffL, len)
        return m
    }

    /** Sends messages to the connected client, as many packets as they need. */
    @Synchronized
    fun send(messages: List<CMesDisp>) = sendPacket(messages, 0, byteArrayOf())

    private fun sendPacket(messages: List<CMesDisp>, ident: Int, ack: ByteArray) {
        val to = client ?: return
        var pack = CPackDisp()
        var first = true
        fun flush() {
            if (first) pack.AddReply(ack, ack.size)
            first = false
            if (ident > 0) pack.SetIdent(ident)
            val plain = ByteArray(540)
            val len = pack.Encoding(plain, plain.size, null)
            val wire = ByteArray((len + 7) / 8 * 8)
            synchronized(encrypt) { for (i in wire.indices step 8) encrypt.processBlock(plain, i, wire, i) }
            udp.send(DatagramPacket(wire, wire.size, to))
            pack = CPackDisp()
        }
        for (m in messages) if (!pack.AddMes(m)) {
            flush()
            pack.AddMes(m)
        }
        if (messages.isNotEmpty() || ack.isNotEmpty()) flush()
    }

    private fun tcpLoop() {
        while (!tcp.isClosed) {
            val socket = try { tcp.accept() } catch (e: Exception) { return }
            Thread {
                socket.use {
                    val guid = ByteArray(16)
                    val input = it.getInputStream()
                    var n = 0
                    while (n < 16) { val r = input.read(guid, n, 16 - n); if (r < 0) return@Thread; n += r }
                    val data = tcpData.remove(guid.joinToString()) ?: return@Thread
                    val padded = data.copyOf((data.size + 7) / 8 * 8)
                    synchronized(encrypt) { for (i in padded.indices step 8) encrypt.processBlock(padded, i, padded, i) }
                    val len = data.size
                    it.getOutputStream().write(byteArrayOf(len.toByte(), (len shr 8).toByte(), (len shr 16).toByte(), (len shr 24).toByte()) + padded)
                }
            }.start()
        }
    }

    // the GUID's bytes as they go over the wire (the first three groups little-endian)
    private fun guidBytes(u: UUID): ByteArray {
        val m = u.mostSignificantBits
        val l = u.leastSignificantBits
        return byteArrayOf((m shr 32).toByte(), (m shr 40).toByte(), (m shr 48).toByte(), (m shr 56).toByte(),
            (m shr 16).toByte(), (m shr 24).toByte(), m.toByte(), (m shr 8).toByte()) +
            ByteArray(8) { (l shr (56 - 8 * it)).toByte() }
    }
}

// The bytes of a hex text, two digits each.
fun hex(s: String): ByteArray = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * Runs the stand-in as a process:
 * DispatchServer <udp port> <tcp port> <team> <user> <password> <structure file> <status file>
 * Lines on its input send to the connected app "event <lift> <state hex> <icon>" (a live event)
 * or "notify <code> <lift> <option hex>" (a notification).
 */
fun main(args: Array<String>) {
    val server = DispatchServer(args[2], args[3], args[4], File(args[5]), File(args[6]), args[0].toInt(), args[1].toInt()).start()
    println("dispatch stand-in on 127.0.0.1, UDP ${args[0]}, TCP ${args[1]}")
    while (true) {
        val w = (readLine() ?: break).trim().split(Regex("\\s+"))
        when (w[0]) {
            "event" -> server.event(w[1].toInt(), hex(w[2]), w[3].toInt(), 0, 0, "")
            "notify" -> server.notify(w[1].toInt(), w[2].toInt(), hex(w.getOrElse(3) { "" }))
        }
    }
    Thread.currentThread().join()
}
