package lkds.kspult

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start (stubs/start.sh, not part of the test run): the app under its host, with its
 * saved settings pointed at the stand-in server running as a process on the ports given in
 * start.udp and start.tcp. It shows the splash, then Tree, and draws both into target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        StandIn.pointAt(app, System.getProperty("start.udp")!!.toInt(), System.getProperty("start.tcp")!!.toInt())
        val splash = StandIn.launch()
        StandIn.screenshot(splash, "splash")
        val next = StandIn.nextStarted(Tree::class.java)
        assertNotNull("the app did not connect", next)
        val screen = StandIn.build<Tree>(next!!).get()
        StandIn.screenshot(screen, "start")
        println("started: ${screen.javaClass.simpleName} \"${screen.title}\", screens in target/splash.png and target/start.png")
        StandIn.stop()
    }
}
