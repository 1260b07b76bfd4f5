/*
 * Opens the battery screen of lift 1001 through StandIn against a DispatchServer and walks through
 * one battery test. First a sample arrives with the status "Good". The first menu item starts a
 * test, and the samples then show a countdown and a current voltage below the full one. The same
 * item, now titled to stop, ends the test after a confirmation dialog. setUp pairs StandIn.reset
 * and start with tearDown's stop and server.close, so each test begins with a fresh server.
 */
package lkds.kspult

import android.content.DialogInterface
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.DispatchServer
import stubs.LiftUnitBattery

@RunWith(RobolectricTestRunner::class)
class BatteryTest {
    private lateinit var server: DispatchServer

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

    // the options menu as the action bar holds it
    private fun menu(aBattery: BatteryActivity) = aBattery.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    @Test
    fun batteryTestIsStartedSampledAndStopped() {
        val battery = StandIn.pick<BatteryActivity>(StandIn.openLift(server, 1001), R.id.battery).get()
        val samples = battery.m_ArrSamplTest
        assertTrue(StandIn.waitFor(5000) { samples.size >= 1 })
        assertEquals("Good", battery.m_StatusBattery!!.text.toString())
        // Item 0 is looked up again further down because the same slot changes its title once a
        // test is running.
        val start = menu(battery).getItem(0)
        assertEquals("Start test", start.title.toString())

        battery.onOptionsItemSelected(start)
        assertTrue(StandIn.waitFor(5000) { battery.m_IsTest })
        val first = samples.size
        assertTrue(StandIn.waitFor(5000) { samples.size > first + 1 })
        // After at least two more samples, the countdown has dropped by at least two from
        // LiftUnitBattery.TEST.
        assertTrue(samples.last().m_TTest <= LiftUnitBattery.TEST - 2)
        assertEquals("Test in progress, time left: ${samples.last().m_TTest}", battery.m_StatusBattery!!.text.toString())
        assertTrue(samples.last().m_UCur < samples.last().m_UFull)

        val stop = menu(battery).getItem(0)
        assertEquals("Stop test", stop.title.toString())
        battery.onOptionsItemSelected(stop)
        // Stopping asks for confirmation first, so the dialog is awaited before its positive
        // button is pressed.
        assertTrue(StandIn.waitFor(1000) { ShadowDialog.getLatestDialog() != null })
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(StandIn.waitFor(5000) { !battery.m_IsTest })
        assertEquals("Unknown", battery.m_StatusBattery!!.text.toString())
        // The final voltage may equal the current voltage of the last sample with flag bit 0 set,
        // or be one less, and nothing else.
        assertTrue(samples.last().m_UFinish - samples.last { it.m_FLags and 1 != 0 }.m_UCur in -1..0)
        battery.onBackPressed()
        // Leaving the screen must also clear the static s_BatteryActivity, polled for up to five
        // seconds.
        assertTrue(StandIn.waitFor(5000) { BatteryActivity.s_BatteryActivity == null })
    }
}
