/*
 * Drives the lift unit settings screen (ASPultSmartTool) for unit 1002 under Robolectric against a
 * DispatchServer. It checks that NVRAM bytes show up as rows of the official values, that edits
 * reach the unit's NVRAM after back is pressed, and that the access table and one NVRAM byte
 * decide which controls stay editable. Each test gets a fresh server and reset statics.
 * openSmartTool then goes through the tree, the lift's screen and its drawer, and waits for the
 * NVRAM read. rows lays out the whole list at once, and editable walks a row's views for enabled,
 * visible checkboxes and spinners.
 */
package lkds.kspult

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import lkds.alib.MapAdapter
import lkds.smarttool.FormDataWithSpinnerActivity
import lkds.smarttool.LiftUnitStateOfParametersTableActivity
import lkds.smarttool.OfficialValues2Activity
import lkds.smarttool.OfficialValues2Activity.RecyclerViewAdapterSmartTool.ViewHolderSmartToolSpinner
import lkds.smarttool.OfficialValues2Activity.RecyclerViewAdapterSmartTool.ViewHolderSmartToolSpinnerAndCheckBox
import lkds.smarttool.ParametersTableOfLiftUnitActivity
import lkds.smarttool.SmartTool
import lkds.smarttool.R as SR
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DispatchServer
import stubs.LiftUnitNvram
import stubs.nvram

/**
 * The lift unit's settings (SmartTool), opened from the lift's screen, against the stand-in's
 * lift unit 1002 (a v7 unit) and its NVRAM.
 */
@RunWith(RobolectricTestRunner::class)
class SmartToolTest {
    private lateinit var server: DispatchServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks the server again for unit 1002's NVRAM; tests set its bytes
     * before opening the screen and read them afterwards.
     */
    private val unit: LiftUnitNvram get() = server.liftUnit.nvram(1002)

    @Before
    fun setUp() {
        StandIn.reset()
        server = StandIn.start()
    }

    @After
    fun tearDown() {
        StandIn.stop()
        server.close()
    }

    // Lift 1002's screen, opened from the started app's tree, and from its drawer the settings,
    // which have read the NVRAM when this returns.
    private fun openSmartTool(): ASPultSmartTool {
        // pick asserts that the drawer item is visible, selects it and builds the activity it
        // started; get() gives the ASPultSmartTool instance itself.
        val tool = StandIn.pick<ASPultSmartTool>(StandIn.openLift(server, 1002), R.id.settings_lu).get()
        // the last word read has a default of its own
        assertTrue(StandIn.waitFor(10000) { tool.nvramDefault[63] == 0x11L })
        return tool
    }

    private fun <T> page(aTool: ASPultSmartTool, aClass: Class<T>): T =
        aTool.supportFragmentManager.fragments.filterIsInstance(aClass).first()

    // The holders of all the official values, laid out at once.
    private fun rows(aTool: ASPultSmartTool): List<RecyclerView.ViewHolder> {
        val list = page(aTool, OfficialValues2Activity::class.java).recyclerView
        // An exact 20000 px height gives room for every row, so all 31 holders of the first test
        // exist as children after one layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 20000)
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
    }

    private fun isBlue(aView: View) = shadowOf(aView.background).createdFromResId == SR.drawable.view_style_background_blue

    // The checkboxes and spinners of a view that the user can change.
    private fun editable(aView: View): List<View> = when (aView) {
        is CompoundButton, is Spinner -> if (aView.isEnabled && aView.visibility == View.VISIBLE) listOf(aView) else listOf()
        is ViewGroup -> (0 until aView.childCount).flatMap { editable(aView.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun readsTheNvramOfTheLiftUnitAndShowsItsValues() {
        // Byte 9 is set before the screen opens so the read sees it; row index 8 is expected to
        // show it as "12 floors" with a blue name.
        unit.bytes[9] = 12
        val rows = rows(openSmartTool())
        assertEquals(31, rows.size)
        val floors = rows[8] as ViewHolderSmartToolSpinner
        assertEquals("12 floors", (floors.spinner.selectedItem as MapAdapter.MapableAdapterElement).value)
        assertTrue(isBlue(floors.textName))
    }

    @Test
    fun anEditWithTheRightToWriteReachesTheLiftUnit() {
        val tool = openSmartTool()
        val car = rows(tool)[11] as ViewHolderSmartToolSpinnerAndCheckBox
        assertTrue(!isBlue(car.textName))
        car.checkBox.performClick()
        // Runs the main-thread work the click posted; the holder is then fetched again from a
        // fresh layout instead of reusing the clicked one.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(isBlue((rows(tool)[11] as ViewHolderSmartToolSpinnerAndCheckBox).textName))
        tool.onBackPressed()
        // The write is expected only after back on the tool: byte 12 of unit 1002 must become 0xFF
        // within 5 s.
        assertTrue(StandIn.waitFor(5000) { unit.bytes[12] == 0xFF })
    }

    @Test
    fun withoutTheRightToWriteNothingIsEditable() {
        server.access[2] = 0
        server.access[11] = 0
        // Comparing with an empty list puts every view that is still editable into the failure
        // message.
        assertEquals(listOf<View>(), rows(openSmartTool()).flatMap { editable(it.itemView) })
    }

    @Test
    fun withoutTheTableInUseOnlyItsOwnSwitchIsEditable() {
        // With byte 17 at 0, only the checkbox of row 0 may stay editable across all rows.
        unit.bytes[17] = 0
        val rows = rows(openSmartTool())
        assertEquals(listOf<View>(rows[0].itemView.findViewById<CheckBox>(SR.id.cb_checkbox)), rows.flatMap { editable(it.itemView) })
    }

    @Test
    fun theEditorsOpenedFromTheListsWriteTheirValues() {
        val tool = openSmartTool()
        val values = page(tool, OfficialValues2Activity::class.java).view!!.findViewById<ListView>(SR.id.list_official_values)
        // A click at position 8, with no view, starts the floors editor. Its intent is taken from
        // the application's started activities and built by hand, as with every screen here.
        values.performItemClick(null, 8, 8L)
        val floors = Robolectric.buildActivity(FormDataWithSpinnerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // getPosition(12) finds the index of value 12 in the MapAdapter; byte 9 must hold that
        // value at the end.
        floors.spinner!!.setSelection((floors.spinner!!.adapter as MapAdapter).getPosition(12))
        floors.onBackPressed()

        val table = page(tool, ParametersTableOfLiftUnitActivity::class.java).listView!!
        table.performItemClick(null, 8, 8L)
        val state = Robolectric.buildActivity(LiftUnitStateOfParametersTableActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        state.findViewById<CheckBox>(SR.id.algorithm_permission).performClick()
        state.onBackPressed()

        tool.onBackPressed()
        // Both editors closed with back before the tool itself, and both bytes must arrive within
        // 5 s.
        assertTrue(StandIn.waitFor(5000) { unit.bytes[9] == 12 && unit.bytes[19] == 1 })
    }
}
