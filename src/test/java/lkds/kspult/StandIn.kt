package lkds.kspult

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import lkds.alib.CNodeTreeB
import lkds.alib.Connect
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

    // The launcher of the manifest, as the host starts it.
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        return build<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).get()
    }

    // The app started as its host starts it, connected to the server: the Tree it opens.
    fun connect(aServer: DispatchServer): Tree {
        pointAt(RuntimeEnvironment.getApplication(), aServer.udpPort, aServer.tcpPort)
        launch()
        return build<Tree>(nextStarted(Tree::class.java)!!).get()
    }

    // The rows Tree shows, laid out.
    fun rows(aTree: Tree): List<RecyclerView.ViewHolder> {
        val list = aTree.mRecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
    }

    // Tree's rows tapped from the root down to the node; a lift's row opens its screen.
    fun tapDown(aTree: Tree, aNode: CNodeTreeB) {
        val path = generateSequence(aNode) { it.m_pOwner }.takeWhile { it.m_pOwner != null }.toList().reversed()
        for (node in path) rows(aTree)[aTree.m_Root.m_Child.indexOf(node)].itemView.performClick()
    }

    // The lift's screen, opened from the connected app's Tree (at its root).
    fun openLift(aTree: Tree, aLift: Int): LUActivity {
        tapDown(aTree, Tree.s_Disp.FindLiftDB(aLift)!!)
        return build<LUActivity>(nextStarted(LUActivity::class.java)!!).get()
    }

    fun openLift(aServer: DispatchServer, aLift: Int): LUActivity = openLift(connect(aServer), aLift)

    // An item of the lift screen's drawer, which the user sees, tapped: the screen it starts.
    fun <T : Activity> pick(aLU: LUActivity, aItem: Int): ActivityController<T> {
        val item = aLU.mNavigationView.menu.findItem(aItem)
        assertTrue(item.title.toString(), item.isVisible)
        aLU.onNavigationItemSelected(item)
        return build(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    // The activity an intent starts, created as the host creates it.
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> build(aIntent: Intent): ActivityController<T> =
        Robolectric.buildActivity(Class.forName(aIntent.component!!.className) as Class<T>, aIntent).setup()

    // Draws the activity's window into target/<name>.png.
    fun screenshot(aActivity: Activity, aName: String) {
        val view = aActivity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$aName.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
