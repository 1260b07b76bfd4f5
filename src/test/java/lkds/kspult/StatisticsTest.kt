/*
 * Checks drive statistics (StatMove) and node statistics (StatNodeLUActivity) against the hourly
 * records the DispatchServer generates. It covers the period bounds, the choice of interval and
 * counter, paging, the begin date picker, and the node's counts of lifts by state. connect runs
 * inside the tests rather than in a @Before, so the drawing test needs no server and tearDown
 * returns early when server stayed null. assertBars recomputes every bar from the server's
 * per-hour counts of lift 1001 and compares it with the graph's own GetValue.
 */
package lkds.kspult

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.widget.Button
import java.util.Calendar
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubs.DispatchServer
import stubs.Statistics

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    private var server: DispatchServer? = null
    private fun lift(aId: Int) = Tree.s_Disp.FindLiftDB(aId) as CLift

    // The app connected to the stand-in: its Tree.
    private fun connect(): Tree {
        StandIn.reset()
        server = StandIn.start()
        return StandIn.connect(server!!)
    }

    @After
    fun tearDown() {
        if (server == null) return
        StandIn.stop()
        server!!.close()
    }

    /**
     * Loaded means data exists and the next-page button is enabled again; up to 30 s is allowed.
     */
    private fun loaded(aStat: StatMove) = StandIn.waitFor(30000) { aStat.m_bExist && aStat.m_NextMove!!.isEnabled }

    // Each bar of the period against the stand-in's counts of its hours (counter: 0 main starts,
    // 1 main run time, 2 door starts, 3 door run time); hours not yet past have no records.
    private fun assertBars(aStat: StatMove, aSec: Int, aCounter: Int, aFrom: Date = aStat.m_Beg) {
        // Hours are counted as whole Statistics.HOUR steps since the epoch. With aSec 10800 each
        // bar sums hours h, h+1 and h+2, dropping any not before now.
        val now = System.currentTimeMillis() / Statistics.HOUR
        var t = aFrom.time
        while (t < aStat.m_End.time) {
            val h = t / Statistics.HOUR
            val want = (h until h + aSec / 3600).filter { it < now }.sumOf { server!!.statistics.hour(1001, it)[aCounter] }
            // The BooleanArray(1) only fills GetValue's extra parameter; its content is not
            // checked.
            assertEquals("bar at ${Date(t)}", want, aStat.m_GrafMove!!.m_Stat.GetValue(aStat.m_Typ, Date(t), aSec, BooleanArray(1)))
            t += aSec * 1000L
        }
    }

    @Test
    fun driveStatisticsDrawTheLiftsRecordsForTheChosenIntervalAndPage() {
        val stat = StandIn.pick<StatMove>(StandIn.openLift(connect(), 1001), R.id.work_drivers).get()
        assertTrue(loaded(stat))
        // the three days up to the last record, by hours
        val end = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 0) }
        assertEquals(end.time, stat.m_End)
        // End is today at 23:59:59; adding 1 s gives the coming midnight, and minus three days the
        // midnight two days before today.
        assertEquals(end.timeInMillis + 1000 - 3 * 86_400_000L, stat.m_Beg.time)
        assertEquals("1 hour", stat.m_IntervMove!!.text.toString())
        assertBars(stat, 3600, 0)

        // Each context item reloads. The interval picked first must survive the later switch to
        // counter 3.
        stat.onContextItemSelected(RoboMenuItem(StatMove.IDM_INTERVAL3))
        assertTrue(loaded(stat))
        stat.onContextItemSelected(RoboMenuItem(StatMove.IDM_TIM_JOB_DR))
        assertTrue(loaded(stat))
        assertEquals(StatMove.IDM_INTERVAL3, stat.m_Interval)
        assertBars(stat, 3 * 3600, 3)

        stat.findViewById<Button>(R.id.PrevMove).performClick()
        assertTrue(loaded(stat))
        // PrevMove moves the whole three-day window back, so begin is now six days before the
        // coming midnight.
        assertEquals(end.timeInMillis + 1000 - 6 * 86_400_000L, stat.m_Beg.time)
        assertBars(stat, 3 * 3600, 3)

        // a later begin from its date picker
        val beg = Calendar.getInstance().apply { time = stat.m_Beg; add(Calendar.DATE, 1) }
        stat.findViewById<Button>(R.id.BegMove).performClick()
        assertTrue(StandIn.waitFor(1000) { ShadowDialog.getLatestDialog() is DatePickerDialog })
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picked date is one day after the current begin, and begin must become exactly that
        // instant.
        picker.updateDate(beg.get(Calendar.YEAR), beg.get(Calendar.MONTH), beg.get(Calendar.DATE))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(loaded(stat))
        assertEquals(beg.time, stat.m_Beg)
        assertBars(stat, 3 * 3600, 3)
    }

    @Test
    fun nodeStatisticsCountTheLiftsOfTheNodeByTheirStates() {
        // in Lenin street lift 1001 loses its link and 1002 shows a fault (icon 2) from the start
        val tree = connect()
        server!!.event(1001, byteArrayOf(0, 0, 0, 0, 0, 0x20), 7, 0, 0, "No link")
        StandIn.tapDown(tree, lift(1001).m_pOwner!!.m_pOwner!!)
        shadowOf(tree).clickMenuItem(R.id.stat_node)
        val node = Robolectric.buildActivity(StatNodeLUActivity::class.java, StandIn.nextStarted(StatNodeLUActivity::class.java)).setup().get()
        // s_IsLoad drops to false once the node's lifts have been counted.
        assertTrue(StandIn.waitFor(15000) { !StatNodeLUActivity.s_IsLoad })
        assertEquals("Lenin street,Central control room", node.m_NodeAddr!!.text.toString())
        with(StatNodeLUActivity) { assertEquals(listOf(2, 2, 0, 1, 0, 1, 0), listOf(s_All, s_Cntr, s_Unknown, s_NoLink, s_NoMCS, s_Fault, s_Call)) }
    }

    @Test
    fun nodeWithNoLiftUnderControlDrawsEmptyBars() {
        // These counters are statics, so the graph drawn below reads them without any activity or
        // server.
        with(StatNodeLUActivity) { s_IsLoad = false; s_Cntr = 0; s_Unknown = 0; s_Fault = 0; s_NoLink = 0 }
        val bars = ArrayList<RectF>()
        // Each rounded rect is copied and recorded instead of drawn, so bar heights can be
        // checked.
        val canvas = object : Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888)) {
            override fun drawRoundRect(r: RectF, rx: Float, ry: Float, p: Paint) { bars.add(RectF(r)) }
        }
        GrafStatMove(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 480, 300) }.draw(canvas)
        // Six bars are drawn, all of zero height.
        assertEquals(6, bars.size)
        assertTrue(bars.all { it.height() == 0f })
    }

    @Test
    fun statisticsSpanTheUnitsLongOutage() {
        // The unit was off through March 2025: its first record after that is 30 days from the one before.
        val stat = StandIn.pick<StatMove>(StandIn.openLift(connect(), 1001), R.id.work_drivers).get()
        assertTrue(loaded(stat))
        // The window runs from one day before the last OFF hour to 72 hours after it; StartLoad
        // reloads with these bounds.
        stat.m_Beg = Date(Statistics.OFF.last * Statistics.HOUR - 86_400_000L)
        stat.m_End = Date((Statistics.OFF.last + 72) * Statistics.HOUR)
        stat.StartLoad()
        assertTrue(loaded(stat))
        assertBars(stat, 3600, 0, Date((Statistics.OFF.last + 2) * Statistics.HOUR))
    }
}
