/*
 * Opens lift 1001's LUActivity from the Tree against a DispatchServer whose per-lift values the
 * tests edit. It checks that the screen shows what the server holds: state rows and icon derived
 * from the "Sost" string, the unit type, sensor checkboxes, passport fields and the Out1 button.
 * Commands sent from the screen are checked at the server: turning the lift off changes its Sost
 * and journal, Out1 sets a sensor byte, and "update" fetches changes made only at the server.
 * tearDown clears the static LUActivity and SensorActivity references so the next test cannot find
 * an old screen.
 */
package lkds.kspult

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.DispatchServer

@RunWith(RobolectricTestRunner::class)
class LiftScreenTest {
    private lateinit var server: DispatchServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The lift is looked up in Tree.s_Disp on every access, so it always belongs to the current
     * connection.
     */
    private val lift get() = Tree.s_Disp.FindLiftDB(1001) as CLift

    @Before
    fun setUp() {
        StandIn.reset()
        server = StandIn.start()
    }

    @After
    fun tearDown() {
        LUActivity.s_LUActivity = null
        SensorActivity.s_SensorActivity = null
        StandIn.stop()
        server.close()
    }

    // Tree's rows open lift 1001; its screen has its states and type from the stand-in.
    private fun open(): LUActivity {
        val lu = StandIn.openLift(server, 1001)
        // A filled unit type shows that the lift's data has arrived. Fifteen seconds allows time
        // for connecting and loading.
        assertTrue(StandIn.waitFor(15000) { lu.m_TypLB.text.isNotEmpty() })
        return lu
    }

    /**
     * The text of every state row in adapter order. The tests compare these as sets, so the order
     * is never checked.
     */
    private fun states(aLU: LUActivity) = (0 until aLU.m_Adapter!!.count).map { aLU.m_Adapter!!.getItem(it)!!.m_String }

    /**
     * The resource id the state icon was created from, compared against the lift drawables.
     */
    private fun icon(aLU: LUActivity) = shadowOf(aLU.m_StatusLB.drawable).createdFromResId

    /**
     * Menu picks go through onNavigationItemSelected with the real menu item, as a tap would.
     */
    private fun pick(aLU: LUActivity, aItem: Int) = aLU.onNavigationItemSelected(aLU.mNavigationView.menu.findItem(aItem))

    @Test
    fun liftScreenShowsTheLiftsStateAndRefreshesIt() {
        server.lifts[1001]!!["Sost"] = "000100000000"    // bit 6, car door open
        val lu = open()
        assertEquals(lift.RName(), lu.m_GeorgAddr.text.toString())
        assertEquals("Lift unit 6 Pro", lu.m_TypLB.text.toString())
        // One set bit yields two rows: the state itself and the car door line. The icon must
        // switch to the open-door drawable.
        assertTrue(StandIn.waitFor(5000) { states(lu).toSet() == setOf("Car door open", "Car: door open") && icon(lu) == R.drawable.lift_open })
        // Opening the screen subscribes the lift at the server's liftScreen.
        assertTrue(1001 in server.liftScreen.subscribed)
        // the lift changes at the stand-in alone: "update" fetches it
        server.lifts[1001]!!["Sost"] = "001000000000"    // bit 10, call from car
        pick(lu, R.id.update)
        assertTrue(StandIn.waitFor(5000) { states(lu).toSet() == setOf("Call from car", "Car: doors closed") && icon(lu) == R.drawable.lift_closed })
        // The refresh time line starts with the lastUpdate text once "update" has run.
        assertTrue(lu.mTimeRefresh.text.startsWith(app.getString(R.string.lastUpdate)))
    }

    @Test
    fun turnOffReachesTheStandInAndComesBackAsTheLiftsState() {
        val lu = open()
        pick(lu, R.id.off_lb)
        assertTrue(StandIn.waitFor(5000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The turn-off question uses its own layout, and b_yes confirms it.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.b_yes).performClick()
        assertTrue(StandIn.waitFor(10000) { "No voltage" in states(lu) && icon(lu) == R.drawable.lift_no_power })
        assertTrue(server.lifts[1001]!!["Sost"]!!.startsWith("10"))    // bit 4, no voltage
        assertTrue(server.journal.any { it.lift == 1001 && it.flags == 1 && it.typ == 19 })    // the operator's action
    }

    @Test
    fun turnOffIsNotOfferedWithoutTheRight() {
        // With rights 1, 2 and 6 removed, the turn-off item is hidden, while give_energy stays
        // visible and so depends on none of them.
        for (i in listOf(1, 2, 6)) server.access[i] = 0
        val menu = open().mNavigationView.menu
        assertFalse(menu.findItem(R.id.off_lb).isVisible)
        assertTrue(menu.findItem(R.id.give_energy).isVisible)
    }

    @Test
    fun out1TurnsTheOutputOnAtTheStandIn() {
        val lu = open()
        lu.onClickOut1(lu.m_Out1)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(StandIn.waitFor(5000) { lu.m_Out1.text == app.getString(R.string.OffOut1) })
        assertEquals(0x20, server.liftScreen.sensors[1001]!![3].toInt())    // CSostSens.bOUT1, bit 23
    }

    @Test
    fun sensorScreenShowsAndFollowsTheLiftsSensors() {
        server.liftScreen.sensors[1001] = byteArrayOf(9, 0x20, 0, 0)    // VP (bit 0), DK1 (3), CALL (11)
        val lu = open()
        // Waits until bit 0 has reached the lift's sensor state before opening the sensor screen,
        // so the boxes are read after the data.
        assertTrue(StandIn.waitFor(5000) { lift.m_pDev.m_SostSens.tstBit(0) })
        val sensor = StandIn.pick<SensorActivity>(lu, R.id.sensors).get()
        val boxes = { listOf(sensor.m_VP, sensor.m_STOP1, sensor.m_DK1, sensor.m_CALL).map { it!!.isChecked } }
        assertEquals(listOf(true, false, true, false), boxes())    // CALL shows the inverted bit
        server.liftScreen.sensors[1001] = byteArrayOf(2, 0, 0, 0)    // STOP1 (bit 1)
        pick(lu, R.id.update)
        // With only STOP1 set, VP and DK1 clear, and CALL becomes checked because its bit is now
        // 0.
        assertTrue(StandIn.waitFor(5000) { boxes() == listOf(false, true, false, true) })
    }

    @Test
    fun passportShowsTheLiftsFields() {
        val lu = open()
        val grid = lu.mRecyclerViewReportCommand
        // The RecyclerView is measured and laid out by hand so it has child views; its first child
        // opens LuParam.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 480, 400)
        grid.getChildAt(0).performClick()
        val param = Robolectric.buildActivity(LuParam::class.java, StandIn.nextStarted(LuParam::class.java)).setup().get()
        val list = param.findViewById<ListView>(R.id.ListLuParam)
        // Each row's label is mapped to its value, so fields are found by their label string
        // rather than by position.
        val rows = (0 until list.adapter.count).associate {
            val row = list.adapter.getView(it, null, list)
            row.findViewById<TextView>(R.id.tv_name1).text.toString() to row.findViewById<TextView>(R.id.tv_name2).text.toString()
        }
        assertEquals("Housing office 3", rows[app.getString(R.string.LiftOwner)])
        assertEquals("11", rows[app.getString(R.string.IndexPro)])
        assertEquals("R-1001", rows[app.getString(R.string.RegistrationNumber)])
        assertEquals("60231", rows[app.getString(R.string.FactoryLU)])
    }

    @Test
    fun mapOpensForAPlaceWithoutLongitude() {
        // An empty "Long" extra must not stop the screen from opening, and the latitude is still
        // parsed from its string.
        val intent = Intent(app, GoogleMapActivity::class.java).putExtra("Lat", "55.7512").putExtra("Long", "")
        val map = Robolectric.buildActivity(GoogleMapActivity::class.java, intent).setup().get()
        assertEquals(55.7512, map.mLat, 0.0)
    }
}
