/*
 * Opens lift 1001 and starts its two service consoles: ATool for the lift unit and ASvt for the
 * station. Each test checks that a key pressed on a console reaches the server's key list for the
 * lift, and that the console's display follows what comes back. Results are read through the
 * consoles' static fields, such as s_Line1, s_Sost, s_Grafic and s_NumBit. tearDown closes the
 * consoles only when a lift was set, then clears the static lift and activity, because these
 * statics outlive each test.
 */
package lkds.kspult

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import lkds.asvt.ASvt
import lkds.atool.ATool
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.DispatchServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServiceConsoleTest {
    private lateinit var server: DispatchServer

    @Before
    fun setUp() {
        StandIn.reset()
        server = StandIn.start()
    }

    @After
    fun tearDown() {
        // The consoles are closed only when a test actually opened a lift.
        if (LUActivity.s_Lift != null) {
            ATool.s_ATool?.Close()
            ASvt.s_ASvt?.Close()
        }
        StandIn.stop()
        server.close()
        LUActivity.s_Lift = null
        LUActivity.s_LUActivity = null
    }

    // Lift 1's screen, opened from the tree of the started app.
    private fun openLift() = StandIn.openLift(server, 1001)

    /**
     * The keys the server received from the console for lift 1001, in order; the tests check the
     * last one.
     */
    private fun keys() = server.liftUnit.console.keys[1001]!!

    @Test
    fun aToolKeyReachesTheLiftUnitAndThePanelShowsItsDisplay() {
        val tool = StandIn.pick<ATool>(openLift(), R.id.server_device_lu).get()
        assertTrue(StandIn.waitFor(5000) { ATool.s_Line1 == "V: 7 1 3" })
        // Shift followed by Sost is sent as a single key code, recorded last at the server.
        tool.onClickShift(null)
        tool.onClickSost(null)
        assertTrue(StandIn.waitFor(5000) { ATool.s_Line1 == "S: 1 5" })
        assertEquals(0xF8F8, keys().last())
    }

    @Test
    fun aSvtKeyReachesTheStationAndThePanelShowsItsText() {
        val svt = StandIn.pick<ASvt>(openLift(), R.id.server_device_station).get()
        assertTrue(StandIn.waitFor(5000) { ASvt.s_Line1 == "MODULE №0       " })
        svt.onClickDspst(null)
        assertTrue(StandIn.waitFor(5000) { ASvt.s_Line2.startsWith("> 7 ") })
        // ASvt sends the digit 7 as its character code.
        assertEquals('7'.code, keys().last())
    }

    @Test
    fun keysThatNeedARightAreDisabledWithoutIt() {
        // Rights 2, 9 and 11 are cleared. This disables the shifted clear key of ATool and the
        // shifted enter key of ASvt, while the unshifted clear key stays enabled.
        server.access[2] = 0
        server.access[9] = 0
        server.access[11] = 0
        val lu = openLift()
        val tool = StandIn.pick<ATool>(lu, R.id.server_device_lu).get()
        tool.onClickShift(null)
        assertFalse(tool.m_ClrLU!!.isEnabled)
        tool.onClickShift(null)
        // Pressing shift again re-enables the key, so only its shifted function needs the right.
        assertTrue(tool.m_ClrLU!!.isEnabled)
        tool.Close()
        val svt = StandIn.pick<ASvt>(lu, R.id.server_device_station).get()
        svt.onClickShift(null)
        assertFalse(svt.m_Enter!!.isEnabled)
    }

    @Test
    fun aStateLineBecomesTheGraphicHistory() {
        val tool = StandIn.pick<ATool>(openLift(), R.id.server_device_lu).get()
        tool.onClickShift(null)
        // The shifted UB key switches ATool into graphic mode, shown by s_Grafic and the state it
        // reports.
        tool.onClickUB(null)
        // the sensors: on, blocks 5, floor 1
        assertTrue(StandIn.waitFor(5000) { ATool.s_Grafic && tool.m_BitMask == 0x20B && ATool.s_Kvalifat == 'D' })
        assertTrue(StandIn.waitFor(2000) { ATool.s_Sost[0] == 0x20B })
        // digits now choose the bit shown and go nowhere
        tool.onClickSost(null)
        assertEquals(17, ATool.s_NumBit)
        assertEquals(0xFEFE, keys().last())
    }

    // The pixel inside the left edge of a key drawn once.
    private fun firstFrame(aKey: View): Int {
        // The key is measured and laid out at 80 by 80 so it can be drawn without a window. The
        // point (8, 40) lies eight pixels in from the left edge at mid-height.
        aKey.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY))
        aKey.layout(0, 0, 80, 80)
        val bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)
        aKey.draw(Canvas(bitmap))
        return bitmap.getPixel(8, 40)
    }

    @Test
    fun withoutALiftTheConsolesEndAndTheirKeysDrawOnTheFirstFrame() {
        // These consoles are built without going through a lift screen.
        val tool = Robolectric.buildActivity(ATool::class.java).setup().get()
        val svt = Robolectric.buildActivity(ASvt::class.java).setup().get()
        // Both consoles finish themselves at once, yet their keys must still draw in the day-theme
        // item colour on the first frame.
        assertTrue(tool.isFinishing && svt.isFinishing)
        val gray = tool.getColor(R.color.colorItemDayTheme)
        assertEquals(listOf(gray, gray, gray), listOf(firstFrame(tool.m_Sost!!), firstFrame(tool.m_MP!!), firstFrame(svt.m_Dspst!!)))
    }
}
