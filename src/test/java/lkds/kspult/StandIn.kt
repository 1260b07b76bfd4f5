package lkds.kspult

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.net.InetAddress
import lkds.alib.Connect
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import lkds.smarttool.SmartTool
import stubs.DispatchServer

/**
 * Test helpers: the stand-in dispatch server on 127.0.0.1 with the sample data of stubs/, the
 * app's saved settings pointed at it, and a clean global state between tests.
 */
object StandIn {
    const val USER = "operator"
    const val PASSWORD = "secret"
    const val NAME = "Stand-in"

    // The stand-in on free ports, with the sample data.
    fun start(password: String = PASSWORD): DispatchServer =
        DispatchServer("", USER, password, File("stubs/data/struct.xml"), File("stubs/data/status.xml")).start()

    fun pointAt(aContext: Context, udp: Int, tcp: Int, password: String = PASSWORD) {
        aContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("IP Address", "127.0.0.1").putInt("UDP", udp).putInt("TCP", tcp).putInt("Type Server", 0)
            .putInt("Position", 0).putString("Name Connect", NAME).putString("Login", USER)
            .putString("Password", password).putString("Team", "").putString("System Key", "").commit()
        val app = the.App()
        app.LoadListConnect(aContext)
        if (app.m_ListConnect.isEmpty()) {
            val connect = Connect(app.m_ListConnect)
            connect.XMLAdd()
            app.m_ListConnect.add(connect)
            app.SaveListConnect(aContext)
        }
    }

    // The process-wide state a new process starts with.
    fun reset() {
        the.sRestart = true
        the.sState = AutoConnect.stInput
        Tree.s_Tree = null
        Tree.s_IsQuit = false
        // the screens of an earlier test no longer take the lift units' replies
        LUActivity.s_LUActivity = null
        SmartTool.smartTool = null
    }

    fun stop() {
        Tree.s_Send.Stop()
        Tree.s_Receive.Stop()
    }

    // Runs the main looper until the condition holds or the time is up.
    fun waitFor(aMillis: Long, aCondition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + aMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (aCondition()) return true
            Thread.sleep(20)
        }
        return false
    }

    // The next activity the app starts of that class, within 15 s.
    fun nextStarted(aClass: Class<*>): Intent? {
        var intent: Intent? = null
        waitFor(15000) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent?.component?.className == aClass.name
        }
        return intent
    }

    // The app started as its host starts it, connected to the server: the Tree it opens.
    fun connect(aServer: DispatchServer): Tree {
        pointAt(RuntimeEnvironment.getApplication(), aServer.udpPort, aServer.tcpPort)
        Robolectric.buildActivity(AutoConnect::class.java).setup()
        return Robolectric.buildActivity(Tree::class.java, nextStarted(Tree::class.java)).setup().get()
    }

    // Connected as AutoConnect's ConnectThread connects, without its screens: the structure and
    // the states loaded, and Tree shown.
    fun link(aServer: DispatchServer): Tree {
        Tree.s_IPAddress = InetAddress.getLoopbackAddress()
        Tree.s_TCPPort = aServer.tcpPort
        Tree.s_Disp.Clear()
        Tree.s_Send.Set(Tree.s_IPAddress!!, aServer.udpPort)
        Tree.s_Receive.Start()
        Tree.s_Send.Connect("", USER, PASSWORD)
        Tree.s_Send.Start()
        val config = arrayOfNulls<String>(1)
        Tree.s_Send.GetConfig(config)
        Tree.s_Disp.XMLLoadStr(config[0]!!)
        the.App().LoadStatus()
        the.sRestart = false
        return Robolectric.buildActivity(Tree::class.java).setup().get()
    }

    // Draws the activity's window into target/<name>.png.
    fun screenshot(aActivity: Activity, aName: String) {
        val view = aActivity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$aName.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
