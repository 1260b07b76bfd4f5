/*
 * Connects the app to a DispatchServer, opens the rows of lift 1001's house in Tree, and pushes a
 * live event for the lift. The lift's state bits, its Icon() value and the row's drawable must all
 * follow that event.
 */
package lkds.kspult

import android.widget.ImageView
import lkds.alib.CSostDev
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DispatchServer

@RunWith(RobolectricTestRunner::class)
class TreeEventsTest {
    private lateinit var server: DispatchServer
    private lateinit var tree: Tree
    private val lift get() = Tree.s_Disp.FindLiftDB(1001) as CLift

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

    // The icon of the lift's row, in its house's rows.
    private fun icon(): Int = shadowOf(StandIn.rows(tree)[0].itemView.findViewById<ImageView>(R.id.iv_icon).drawable).createdFromResId

    @Test
    fun liveEventSetsTheLiftsStateAndIcon() {
        // Tapping down to the lift's owner shows the house's rows, where lift 1001 is row 0.
        StandIn.tapDown(tree, lift.m_pOwner!!)
        assertEquals(R.drawable.lift_closed, icon())
        // state bit 6 (car door open, byte 1) and the info bit "no link"
        server.event(1001, byteArrayOf(0, 1, 0, 0, 0, 0x20), 2, 3, 0, "No link")
        // Waits while the main looper runs, since the reply reaches the lift's state
        // asynchronously.
        assertTrue(StandIn.waitFor(5000) { lift.m_pDev.m_Sost.tstBit(CSostDev.sbNoLink) })
        assertTrue(lift.m_pDev.m_Sost.tstBit(6))
        assertEquals(2, lift.Icon())
        assertEquals(R.drawable.lift_no_link, icon())
    }
}
