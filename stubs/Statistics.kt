package stubs

import java.time.LocalDate
import java.util.Date
import javax.xml.parsers.DocumentBuilderFactory
import lkds.alib.CMesDisp
import lkds.alib.CSostDev
import org.w3c.dom.Element

/**
 * Statistics of the stand-in dispatch server (a plain stand-in, not the real server).
 *
 * Drive statistics: each lift unit keeps, at the end of every hour, its counters since it was put
 * in service (1 January 2024): main-drive starts and run time, door-drive starts and run time (s).
 * They come from a small model of the lift's traffic (busy mornings and evenings, a spread that
 * depends on the lift and the hour). During its modernisation (OFF, March 2025) a unit was off: it counted and
 * recorded nothing. ParamStatict gives the time of the last record and the interval, OpenStatist
 * selects the records that bound a period (the last one at or before its begin to the first one at
 * or after its end), GetStatist sends them (number 0: all) and CloseStatist drops the selection.
 *
 * Node statistics: StatLUNode counts the lifts of a node of the structure from their states in the
 * server: all, under control (InsContr), and of those unknown (no information), with no link
 * (state or icon 10), faulty (icons 2..8, 9 with state bit 15 or 23) and called (icon 1), as the app counts its icons; not under control is the rest.
 */
class Statistics(private val server: DispatchServer) {
    companion object {
        const val HOUR = 3600_000L
        // hours since 1970 (UTC): put in service, and the modernisation
        val ORIGIN = LocalDate.of(2024, 1, 1).toEpochDay() * 24
        val OFF = LocalDate.of(2025, 3, 1).toEpochDay() * 24 until LocalDate.of(2025, 3, 31).toEpochDay() * 24
        // main-drive starts in each hour of the day (UTC)
        private val TRAFFIC = intArrayOf(1, 0, 0, 0, 1, 3, 8, 14, 12, 7, 5, 5, 6, 6, 5, 6, 8, 12, 13, 10, 7, 5, 3, 2)
    }

    // The counts of hour aHour (hours since 1970) of a lift: main starts, main run time, door
    // starts and door run time.
    fun hour(aLift: Int, aHour: Long): IntArray {
        if (aHour < ORIGIN || aHour in OFF) return IntArray(4)
        val starts = TRAFFIC[(aHour % 24).toInt()] + ((aLift * 31L + aHour * 17) % 5).toInt()
        val doors = 2 * starts + (aHour % 3).toInt()
        return intArrayOf(starts, starts * (6 + aLift % 7), doors, doors * 3)
    }

    // A unit records at the end of each hour it was on, up to the last hour past.
    private fun recorded(aHour: Long) = aHour > ORIGIN && aHour - 1 !in OFF && aHour <= System.currentTimeMillis() / HOUR

    private class Record(val hour: Long, val counts: IntArray)

    // the selection OpenStatist made
    private var selLift = 0
    private var selection = listOf<Record>()

    private fun records(aLift: Int, aBeg: Date, aEnd: Date): List<Record> {
        val now = System.currentTimeMillis() / HOUR
        var first = minOf(aBeg.time / HOUR, now)
        while (first > ORIGIN && !recorded(first)) first--
        var last = minOf((aEnd.time + HOUR - 1) / HOUR, now)
        while (last < now && !recorded(last)) last++
        val sum = IntArray(4)
        for (h in ORIGIN until first) hour(aLift, h).forEachIndexed { i, v -> sum[i] += v }
        val list = ArrayList<Record>()
        for (h in first..last) {
            if (recorded(h)) list.add(Record(h, sum.clone()))
            hour(aLift, h).forEachIndexed { i, v -> sum[i] += v }
        }
        return list
    }

    private fun statist(aNum: Int): CMesDisp {
        val r = selection[aNum - 1]
        val m = server.mes(CMesDisp.typMes.tmStatist, aNum to 4, selLift to 4, r.hour.toInt() to 4)
        m.Add(Date(r.hour * HOUR))
        for (c in r.counts) m.Add(c.toLong(), 4)
        return m
    }

    fun answer(m: CMesDisp, out: MutableList<CMesDisp>) {
        val a = IntArray(1)
        val b = IntArray(1)
        when (m.FrsParse()) {
            CMesDisp.typMes.tmGetParamStatict -> {
                if (!m.Get(a, 4) || !server.lifts.containsKey(a[0])) return
                var last = System.currentTimeMillis() / HOUR
                while (!recorded(last)) last--
                val r = server.mes(CMesDisp.typMes.tmParamStatict, a[0] to 4)
                r.Add(Date(last * HOUR))
                r.Add(HOUR / 1000.0)
                out.add(r)
            }
            CMesDisp.typMes.tmOpenStatist -> {
                val beg = arrayOf(Date())
                val end = arrayOf(Date())
                if (!m.Get(a, 4) || !m.Get(beg) || !m.Get(end)) return
                val known = server.lifts.containsKey(a[0])
                selLift = a[0]
                selection = if (known) records(a[0], beg[0], end[0]) else listOf()
                out.add(server.mes(CMesDisp.typMes.tmStateOpenStatist, (if (known) 0 else 1) to 4, selection.size to 4))
            }
            CMesDisp.typMes.tmGetStatist -> {
                if (!m.Get(a, 4) || !m.Get(b, 4) || b[0] != selLift) return
                if (a[0] == 0) for (i in 1..selection.size) out.add(statist(i))
                else if (a[0] <= selection.size) out.add(statist(a[0]))
            }
            CMesDisp.typMes.tmCloseStatist -> selection = listOf()
            CMesDisp.typMes.tmGetStatLUNode -> {
                if (!m.Get(a, 4) || !m.Get(b, 1)) return
                val counts = node(a[0], b[0]) ?: return
                out.add(server.mes(CMesDisp.typMes.tmStatLUNode, a[0] to 4, b[0] to 1, *counts.map { it to 4 }.toTypedArray()))
            }
        }
    }

    // The counts of a node (all, under control, unknown, no link, not under control, faulty,
    // called), or null if the structure has no such node.
    private fun node(aCod: Int, aTyp: Int): IntArray? {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(server.structure.byteInputStream())
        val tag = mapOf(1 to "DISP", 2 to "STREET", 3 to "HOME", 4 to "LIFT")[aTyp]
        val node = if (aTyp == 5) doc.documentElement else {
            val list = doc.getElementsByTagName(tag ?: return null)
            (0 until list.length).map { list.item(it) as Element }.firstOrNull { it.getAttribute("IdDB") == aCod.toString() }
        } ?: return null
        val lifts = if (tag == "LIFT") listOf(node) else node.getElementsByTagName("LIFT").let { l -> (0 until l.length).map { l.item(it) as Element } }
        val c = IntArray(7)
        c[0] = lifts.size
        for (lift in lifts) {
            if (lift.getAttribute("InsContr") != "1") continue
            c[1]++
            val state = server.lifts[lift.getAttribute("IdDB").toInt()] ?: continue
            val bytes = state["Sost"]!!.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val sost = CSostDev().apply { SetData(bytes, 0, bytes.size) }
            val icon = state["Pic"]!!.take(2).toInt(16)
            when {
                sost.tstBit(CSostDev.sbNoLink) || icon == 10 -> c[3]++
                sost.tstBit(CSostDev.sbNoInform) -> c[2]++
                icon in 2..8 || icon == 9 && (sost.tstBit(15) || sost.tstBit(23)) -> c[5]++
                icon == 1 -> c[6]++
            }
        }
        c[4] = c[0] - c[1]
        return c
    }
}
