/*
 * Puts events into a DispatchServer journal and checks three log screens built from it.
 * ErrActivity shows one lift's fault history. LogActivity shows one lift's events with source and
 * type filters. LogAllLiftsActivity shows all lifts under a tree node, filtered by lift, service
 * key and text. setUp connects through StandIn. rows() waits until the list holds one of the three
 * log adapters, then reads each row's text, icon and address. The fault panel is drawn into a
 * bitmap, and its alarm-coloured pixels are counted to tell whether a fault is drawn.
 */
package lkds.kspult

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import java.util.Date
import lkds.alib.CTabMessageB
import lkds.alib.RootA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import stubs.DispatchServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LogScreensTest {
    private lateinit var server: DispatchServer
    private lateinit var tree: Tree
    /**
     * Lifts are looked up in Tree.s_Disp on each call.
     */
    private fun lift(aId: Int) = Tree.s_Disp.FindLiftDB(aId) as CLift
    /**
     * A six-byte state holding the given leading bytes, with zeros after them. For example,
     * state(0, 0x01) has byte 1 set to 1 and the other five bytes 0.
     */
    private fun state(vararg aBytes: Int) = ByteArray(6) { aBytes.getOrElse(it) { 0 }.toByte() }

    @Before
    fun setUp() {
        StandIn.reset()
        server = StandIn.start()
        tree = StandIn.connect(server)
    }

    @After
    fun tearDown() {
        StandIn.stop()
        server.close()
    }

    // The rows the list's adapter shows, once a load has put it on the list: text, icon and address.
    private fun rows(aList: ListView): List<List<Any?>> {
        // Loading can be slow, so the adapter is polled for up to twenty seconds. listOfNotNull
        // drops an icon or address a row lacks, which leaves fault history rows with their text
        // alone.
        assertTrue(StandIn.waitFor(20000) { aList.adapter is ErrActivity.ErrAdapter || aList.adapter is LogActivity.LogArrayAdapter ||
            aList.adapter is LogAllLiftsActivity.LogArrayAdapter })
        return (0 until aList.adapter.count).map {
            val row = aList.adapter.getView(it, null, aList)
            listOfNotNull(row.findViewById<TextView>(R.id.tv_message).text.toString(),
                row.findViewById<ImageView>(R.id.iv_sost)?.let { shadowOf(it.drawable).createdFromResId },
                row.findViewById<TextView>(R.id.tv_address)?.text?.toString())
        }
    }

    private fun refresh(aList: ListView, aButton: Button): List<List<Any?>> {
        // Clicks the screen's refresh button, then reads the rows.
        aButton.performClick()
        return rows(aList)
    }

    private fun redPixels(aPanel: ErrPanel): Int {
        aPanel.layout(0, 0, 480, 300)
        val bitmap = Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888)
        aPanel.draw(Canvas(bitmap))
        val color = aPanel.resources.getColor(R.color.colorTextAlarm)
        // Samples every fourth pixel in each direction, 120 columns by 75 rows, and counts those
        // exactly equal to colorTextAlarm. Zero means nothing alarm-coloured was drawn.
        return (0 until 480 step 4).sumOf { x -> (0 until 300 step 4).count { y -> bitmap.getPixel(x, y) == color } }
    }

    @Test
    fun faultHistoryListsTheLiftsFaultsNewestFirstAndDrawsTheTappedOne() {
        // Four events: two faults of lift 1001, one all-clear of 1001 and one fault of 1002. Only
        // 1001's two faults are expected, newest first, so all-clear events and other lifts are
        // left out.
        server.event(1001, state(0x20), 1, 1, RootA.ConvNum(5), "Stop pressed")
        server.event(1001, state(), 0, 0, 0, "All clear")
        server.event(1002, state(0x20), 1, 1, RootA.ConvNum(5), "Stop pressed")
        server.event(1001, state(0, 0x01), 1, 1, RootA.ConvNum(6), "Car door open")
        val err = StandIn.pick<ErrActivity>(StandIn.openLift(tree, 1001), R.id.history_error).get()
        val list = err.findViewById<ListView>(R.id.ListErr)
        assertEquals(listOf(listOf(err.getString(R.string.NoCloseDoorCar)), listOf(err.getString(R.string.PressStop))), rows(list))

        val panel = err.findViewById<ErrPanel>(R.id.DetailErr)
        // Before any row is tapped, the panel shows no alarm colour.
        assertEquals(0, redPixels(panel))
        // Row 1 is the older of the two faults, the stop fault.
        list.performItemClick(null, 1, 1)
        // the stop button is sensor 33 of the panel, the only one set
        assertTrue(redPixels(panel) > 0)
    }

    @Test
    fun faultHistoryOfALiftWithoutFaultsSaysNoneFound() {
        server.event(1002, state(), 0, 0, 0, "All clear")
        val err = StandIn.pick<ErrActivity>(StandIn.openLift(tree, 1002), R.id.history_error).get()
        assertTrue(StandIn.waitFor(20000) { ShadowToast.getTextOfLatestToast() == err.getString(R.string.NoFindErr) })
        // With nothing to list, the screen finishes itself after showing the toast.
        assertTrue(StandIn.waitFor(5000) { err.isFinishing })
    }

    @Test
    fun eventLogListsTheLiftsEventsAndOperatorActionsBySource() {
        // An event dated ten days back, which the list below is expected not to show.
        server.journal.add(DispatchServer.Event(90, 1001, Date(Date().time - 10 * 86400000L), 2, 0, 4, RootA.ConvNum(6), 0, 0,
            state(), "Ten days ago"))
        server.event(1001, state(0, 0x01), 1, 4, RootA.ConvNum(6), "Car door open")
        server.event(1002, state(0, 0x01), 1, 4, RootA.ConvNum(6), "Other lift")
        // opening the lift's screen is the operator's action 17
        val lu = StandIn.openLift(tree, 1001)
        // Opening the lift adds the operator's entry, bringing the journal to four entries.
        assertTrue(StandIn.waitFor(5000) { server.journal.size == 4 })
        val log = StandIn.pick<LogActivity>(lu, R.id.view_log).get()
        val list = log.findViewById<ListView>(R.id.LogList)
        val button = log.findViewById<Button>(R.id.RefreshLog)
        // The operator row's text is message 17 from CTabMessageB.
        val operator = CTabMessageB.Message(17)
        assertEquals(listOf(listOf("Car door open", R.drawable.event_on), listOf(operator, R.drawable.event_operator)),
            refresh(list, button))

        // With the operator source chosen, only the operator's row remains.
        log.onContextItemSelected(RoboMenuItem(LogActivity.IDM_SOURCE_OPER).apply { title = log.getString(R.string.FromOper) })
        assertEquals(listOf(listOf(operator, R.drawable.event_operator)), refresh(list, button))
        // Switching to the device source and then picking the type item ConvNum(5) leaves nothing,
        // since this lift's device events all carry ConvNum(6).
        log.onContextItemSelected(RoboMenuItem(LogActivity.IDM_SOURCE_DEV).apply { title = log.getString(R.string.FromEquimp) })
        log.onContextItemSelected(RoboMenuItem(RootA.ConvNum(5)).apply { title = "Stop" })
        assertEquals(listOf<Any>(), refresh(list, button))
        log.finish()
    }

    @Test
    fun logOfAllLiftsFromANodeSelectsByLiftKeyAndText() {
        server.event(2001, state(), 1, 2, RootA.ConvNum(4), "Power lost")
        // The only event with service key 7, for lift 2001.
        server.journal.add(DispatchServer.Event(91, 2001, Date(), 6, 0, 3, RootA.ConvNum(0), 1, 7, state(1), "Service key in"))
        server.event(1001, state(), 1, 2, RootA.ConvNum(4), "Power lost")
        // Selects the node two levels above lift 1001, whose menu offers the log of all lifts.
        StandIn.tapDown(tree, lift(1001).m_pOwner!!.m_pOwner!!)
        shadowOf(tree).clickMenuItem(R.id.log_all_lifts)
        val log = Robolectric.buildActivity(LogAllLiftsActivity::class.java, StandIn.nextStarted(LogAllLiftsActivity::class.java)).setup().get()
        val list = log.findViewById<ListView>(R.id.LogList)
        val button = log.findViewById<Button>(R.id.RefreshLog)
        val lift3 = lift(2001)
        // Lift items have ids of 10000 plus the lift's index in mArrayListName. Picking lift 2001
        // keeps its two events, in journal order, and drops lift 1001's "Power lost".
        log.onContextItemSelected(RoboMenuItem(10000 + log.mArrayListName.indexOf(lift3.RName())).apply { title = lift3.RName() })
        assertEquals(listOf(listOf("Power lost", R.drawable.event_on, lift3.FullAdr()), listOf("Service key in", R.drawable.event_on_key, lift3.FullAdr())),
            refresh(list, button))

        log.findViewById<EditText>(R.id.et_service_key).setText("7")
        // Key 7 leaves only the event that carries that key.
        assertEquals(listOf("Service key in"), refresh(list, button).map { it[0] })
        log.findViewById<EditText>(R.id.et_service_key).setText("")
        log.findViewById<EditText>(R.id.et_message).setText("power")
        // "power" matches "Power lost", so the text filter ignores case.
        assertEquals(listOf("Power lost"), refresh(list, button).map { it[0] })
        log.findViewById<EditText>(R.id.et_message).setText("flood")
        assertEquals(listOf<Any>(), refresh(list, button))
        // A key too long for a number is refused, and the filter can be edited again.
        log.findViewById<EditText>(R.id.et_service_key).setText("99999999999")
        button.performClick()
        // After the refusal, both the key field and the start button must be enabled again.
        assertTrue(StandIn.waitFor(5000) { log.findViewById<EditText>(R.id.et_service_key).isEnabled && log.m_BegLog!!.isEnabled })
        log.finish()
    }
}
