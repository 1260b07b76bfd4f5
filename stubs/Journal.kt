package stubs

import java.util.Date
import lkds.alib.CMesDisp
import lkds.alib.CSostDev

/**
 * The stand-in server's selections from its journal (a plain stand-in, not the real server's
 * database). OpenLog selects the journal's events by the filters the app sends: dates, lift (0:
 * all), source mask and flags, event type (0xFF: all), service key table and number (0: any) and
 * a text in the legend; the owner and mechanic filters, which the app leaves empty, are not
 * applied. OpenErr selects a lift's error records: its events whose state bits hold a fault, each
 * kept as the lift unit keeps a checkpoint (12 bytes: the 8 state bytes, then the fault bits 0..23,
 * which are the state's first four bytes, six bits to a byte). GetEventLog and GetErr send the
 * selected records numbered from 1 (0: all of them, n: record n); CloseLog and CloseErr drop the
 * selection.
 */
class Journal(private val server: DispatchServer) {
    private var log = listOf<DispatchServer.Event>()
    private var errors = listOf<DispatchServer.Event>()

    fun openLog(m: CMesDisp): CMesDisp {
        val beg = arrayOf(Date())
        val end = arrayOf(Date())
        val (lift, mask, flags) = List(3) { IntArray(1) }
        val (typ, tab, key) = List(3) { IntArray(1) }
        val (owner, mehan, text) = List(3) { arrayOf("") }
        m.FrsParse()
        val ok = m.Get(beg) && m.Get(end) && m.Get(lift, 4) && m.Get(mask, 4) && m.Get(flags, 4) && m.Get(typ, 1) &&
            m.Get(tab, 1) && m.Get(key, 2) && m.Get(owner) && m.Get(mehan) && m.Get(text)
        log = if (!ok) listOf() else server.journal.filter {
            it.time in beg[0]..end[0] && (lift[0] == 0 || it.lift == lift[0]) && it.flags and mask[0] == flags[0] &&
                (typ[0] == 0xFF || it.typ == typ[0]) && (tab[0] == 0 || it.tabSK == tab[0]) &&
                (key[0] == 0 || it.numSK == key[0]) && it.legend.contains(text[0], true)
        }
        return server.mes(CMesDisp.typMes.tmStateOpenLog, (if (ok) 0 else 1) to 4, log.size to 4)
    }

    fun getEventLog(m: CMesDisp): List<CMesDisp> {
        val num = IntArray(1)
        m.FrsParse()
        return if (m.Get(num, 4)) records(log, num[0]) { n, e -> server.eventMes(n, e) } else listOf()
    }

    fun closeLog() {
        log = listOf()
    }

    fun openErr(m: CMesDisp): CMesDisp {
        val lift = IntArray(1)
        val beg = arrayOf(Date())
        val end = arrayOf(Date())
        m.FrsParse()
        val ok = m.Get(lift, 4) && m.Get(beg) && m.Get(end)
        errors = if (!ok) listOf() else server.journal.filter {
            it.lift == lift[0] && it.time in beg[0]..end[0] && state(it).IsError()
        }
        return server.mes(CMesDisp.typMes.tmStateOpenErr, (if (ok) 0 else 1) to 4, errors.size to 4)
    }

    fun getErr(m: CMesDisp): List<CMesDisp> {
        val num = IntArray(1)
        m.FrsParse()
        return if (m.Get(num, 4)) records(errors, num[0]) { n, e -> err(n, e) } else listOf()
    }

    fun closeErr() {
        errors = listOf()
    }

    private fun state(e: DispatchServer.Event) = CSostDev().apply { SetData(e.sost, 0, e.sost.size) }

    // An error record: number, lift, its event's code, flags (1: the fault was set), time and data.
    private fun err(n: Int, e: DispatchServer.Event): CMesDisp {
        val sost = state(e).Sost()
        val m = server.mes(CMesDisp.typMes.tmErr, n to 4, e.lift to 4, e.cod.toInt() to 4, 1 to 4)
        m.Add(e.time)
        m.Add(12L, 1)
        m.Add(sost, 8)
        m.Add(sost, 4)
        return m
    }

    private fun records(list: List<DispatchServer.Event>, num: Int, mes: (Int, DispatchServer.Event) -> CMesDisp) =
        if (num == 0) list.mapIndexed { i, e -> mes(i + 1, e) } else listOfNotNull(list.getOrNull(num - 1)?.let { mes(num, it) })
}
