/*
 * Starts the app the way its launcher does, against a DispatchServer, and follows it from the
 * AutoConnect splash to Tree. It checks the node names as rows are tapped and back is pressed, and
 * the cached structure file. It also checks the status values the server gets on background and
 * foreground, the reconnect after a process restart, and a wrong password. setUp only resets
 * statics, so each test starts its own server and can choose the password.
 */
package lkds.kspult

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.DispatchServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartUpTest {
    private lateinit var server: DispatchServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StandIn.reset()

    @After
    fun tearDown() {
        StandIn.stop()
        server.close()
    }

    /**
     * The text of each laid-out row's tv_name, top to bottom.
     */
    private fun names(aTree: Tree) = StandIn.rows(aTree).map { it.itemView.findViewById<TextView>(R.id.tv_name).text.toString() }

    private fun tap(aTree: Tree, aRow: Int) = StandIn.rows(aTree)[aRow].itemView.performClick()

    @Test
    fun startUpOpensTreeWithTheLiftsOfTheStructure() {
        server = StandIn.start()
        StandIn.pointAt(app, server.udpPort, server.tcpPort)
        val splash = StandIn.launch()
        assertEquals(AutoConnect::class.java, splash.javaClass)
        assertTrue(splash.findViewById<View>(R.id.splash_progress) is ProgressBar)

        val tree = Robolectric.buildActivity(Tree::class.java, StandIn.nextStarted(Tree::class.java)).setup().get()
        // Tapping rows descends: one root row, its two children, then row 1 and row 0 of that
        // level to reach two lifts.
        assertEquals(listOf("Central control room 0/2/3"), names(tree))
        tap(tree, 0)
        assertEquals(listOf("Garden ring 0/1/1", "Lenin street 0/1/2"), names(tree))
        tap(tree, 1)
        tap(tree, 0)
        assertEquals(listOf("Lift 1 (1)", "Lift 2 (2)"), names(tree))
        StandIn.screenshot(tree, "start")
        tree.onBackPressed()
        // One back from the lifts shows the level above again, with a single row.
        assertEquals(listOf("12 0/1/2"), names(tree))
        // back at the root leaves the app and stops the link
        repeat(3) { tree.onBackPressed() }
        assertTrue(tree.isFinishing && !Tree.s_Receive.IsStart())

        // the structure is kept while its CRC is unchanged
        val cache = File(app.filesDir, "${StandIn.NAME}_${StandIn.USER}.XML")
        // The structure is cached as NAME_USER.XML in the app's files dir and must carry the
        // server's current crc.
        assertTrue(cache.readText().contains("CRC=\"${server.crc}\""))
        assertTrue(cache.readText().contains("TimeAsk=\"3\""))
    }

    @Test
    fun backgroundAndForegroundReachTheServer() {
        server = StandIn.start()
        StandIn.pointAt(app, server.udpPort, server.tcpPort)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(AutoConnect::class.java, intent).setup()
        val tree = Robolectric.buildActivity(Tree::class.java, StandIn.nextStarted(Tree::class.java)).setup()
        // The count taken first means only entries added by the pause, stop and resume below are
        // compared, expected as 1 then 2.
        val before = server.clientStatus.size
        splash.pause().stop()
        tree.pause().stop()
        tree.start().resume()
        assertTrue(StandIn.waitFor(5000) { server.clientStatus.drop(before) == listOf(1, 2) })
    }

    @Test
    fun afterAProcessRestartTheSavedScreenReconnects() {
        server = StandIn.start()
        StandIn.pointAt(app, server.udpPort, server.tcpPort)
        app.getSharedPreferences("settings", 0).edit().putString("", "LUActivity").commit()
        // LUActivity built with no intent shows the splash progress bar and is expected to start
        // AutoConnect, which goes on to Tree.
        val lu = Robolectric.buildActivity(LUActivity::class.java).setup().get()
        assertTrue(lu.findViewById<View>(R.id.splash_progress) is ProgressBar)
        Robolectric.buildActivity(AutoConnect::class.java, StandIn.nextStarted(AutoConnect::class.java)).setup()
        assertTrue(StandIn.nextStarted(Tree::class.java) != null)
    }

    @Test
    fun wrongPasswordEndsInFirstActivity() {
        // The server wants "other" while the saved settings keep PASSWORD, so login is expected to
        // end in FirstActivity.
        server = StandIn.start("other")
        StandIn.pointAt(app, server.udpPort, server.tcpPort)
        StandIn.launch()
        assertEquals(FirstActivity::class.java.name, StandIn.nextStarted(FirstActivity::class.java)!!.component!!.className)
    }
}
