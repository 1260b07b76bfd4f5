/*
 * Drives the connection screens through the real activities: FirstActivity opens
 * ListConnectActivity, which opens ConnectActivity. Results are checked in ListConnect.xml, in the
 * app's m_ListConnect and in the "settings" shared preferences. The first test enters a system
 * key, recreates that screen while its question is showing, saves a new connection, then runs
 * StandIn.launch as a new start and expects both saved connections back. The second deletes
 * connection 0 while Position is 1 and expects Position to shift to 0. The third checks the toast
 * for each kind of bad input.
 */
package lkds.kspult

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.DispatchServer
import java.io.File
import lkds.alib.Connect

@RunWith(RobolectricTestRunner::class)
class ConnectionsTest {
    /**
     * Nullable because the third test never starts a server; tearDown closes it only when one was
     * set.
     */
    private var server: DispatchServer? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StandIn.reset()

    @After
    fun tearDown() {
        StandIn.stop()
        server?.close()
    }


    /**
     * Fills every field of the connection form. The address is always the loopback address, so a
     * connection reaches the local DispatchServer.
     */
    private fun ConnectActivity.fill(aName: String, aUdp: String, aTcp: String, aUser: String, aPassword: String) {
        findViewById<EditText>(R.id.NameConnect).setText(aName)
        findViewById<EditText>(R.id.IPAddress).setText("127.0.0.1")
        findViewById<EditText>(R.id.UDPPort).setText(aUdp)
        findViewById<EditText>(R.id.TCPPort).setText(aTcp)
        findViewById<EditText>(R.id.NameUser).setText(aUser)
        findViewById<EditText>(R.id.PassWD).setText(aPassword)
    }

    // The saved connections, opened from FirstActivity, the screen a start without a connection shows.
    private fun listConnect(): ListConnectActivity {
        Robolectric.buildActivity(FirstActivity::class.java).setup().get().findViewById<View>(R.id.ListConnectButton).performClick()
        // The list screen is built from what the button click started, so it opens with the intent
        // the app itself produced.
        return StandIn.build<ListConnectActivity>(StandIn.nextStarted(ListConnectActivity::class.java)!!).get()
    }

    private fun connectActivity() = StandIn.build<ConnectActivity>(StandIn.nextStarted(ConnectActivity::class.java)!!).get()

    @Test
    fun newConnectionWithASystemKeyIsSavedAndFoundOnTheNextStart() {
        // The server is given "KEY" followed by the password, the same two values this test enters
        // later on SystemKey and in the form.
        server = StandIn.start("KEY" + StandIn.PASSWORD)
        the.App().LoadListConnect(app)
        val old = Connect(the.App().m_ListConnect)
        old.m_NameConnect = "Old"
        old.XMLAdd()
        // Saving an "Old" connection first makes the new one the second entry, which is why the
        // restored list is expected as Old, then Office.
        the.App().m_ListConnect.add(old)
        the.App().SaveListConnect(app)
        listConnect().findViewById<View>(R.id.NewConnect).performClick()
        val connect = connectActivity()

        connect.onClickSystemKey(null)
        val key = Robolectric.buildActivity(SystemKey::class.java, StandIn.nextStarted(SystemKey::class.java)).setup()
        key.get().findViewById<EditText>(R.id.KeySystem).setText("KEY")
        // Going back from the key screen raises a question dialog, which is waited for before the
        // screen is recreated.
        key.get().onBackPressed()
        StandIn.waitFor(1000) { ShadowDialog.getLatestDialog() != null }
        // turned while it asks: the question comes back on the new screen
        key.recreate()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting the dialog must store the entered key in the.App().m_SystemKey.
        assertTrue(StandIn.waitFor(1000) { the.App().m_SystemKey == "KEY" })

        connect.fill("Office", server!!.udpPort.toString(), server!!.tcpPort.toString(), StandIn.USER, StandIn.PASSWORD)
        connect.onClickConnect(null)
        // The start of Tree is taken from the queue of started activities before the saved file is
        // read.
        StandIn.nextStarted(Tree::class.java)
        assertTrue(File(app.filesDir, "ListConnect.xml").readText().contains("NameConnect=\"Office\""))

        // the next start: a new process with the saved settings
        StandIn.stop()
        StandIn.reset()
        // Clearing the key in memory makes the key checked after launch come only from what was
        // saved with the connection.
        the.App().m_SystemKey = ""
        StandIn.launch()
        StandIn.nextStarted(Tree::class.java)
        assertEquals(listOf("Old", "Office"), the.App().m_ListConnect.map { it.m_NameConnect })
        val saved = the.App().m_ListConnect[1]
        assertEquals(listOf("127.0.0.1", StandIn.USER, "KEY"), listOf(saved.m_IPAddress, saved.m_NameUser, saved.m_SystemKey))
        val settings = app.getSharedPreferences("settings", 0)
        // The password is polled for up to two seconds because it may reach the preferences after
        // Tree has started.
        assertTrue(StandIn.waitFor(2000) { settings.getString("Password", "") == StandIn.PASSWORD })
    }

    @Test
    fun deletingAnEarlierConnectionKeepsTheNextStartOnTheLastOne() {
        server = StandIn.start()
        StandIn.pointAt(app, server!!.udpPort, server!!.tcpPort)
        val old = Connect(the.App().m_ListConnect)
        old.m_NameConnect = "Old"
        old.XMLAdd()
        // Old goes in at index 0, ahead of the StandIn.NAME entry, so Position 1 points at that
        // entry. Deleting index 0 must move Position to 0 so the next start still picks it.
        the.App().m_ListConnect.add(0, old)
        the.App().SaveListConnect(app)
        val settings = app.getSharedPreferences("settings", 0)
        settings.edit().putInt("Position", 1).commit()

        // Tapping row 0 opens the form of the Old connection.
        listConnect().m_ListConnect!!.performItemClick(null, 0, 0L)
        val connect = StandIn.build<ConnectActivity>(StandIn.nextStarted(ConnectActivity::class.java)!!)
        // This menu item, followed by confirming its dialog, is what removes the entry.
        assertTrue(shadowOf(connect.get()).clickMenuItem(101))
        StandIn.waitFor(1000) { ShadowDialog.getLatestDialog() != null }
        // As in the first test, the screen is recreated while its question is showing, and the
        // answer given afterwards must still delete.
        connect.recreate()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(StandIn.waitFor(1000) { the.App().m_ListConnect.size == 1 })
        assertEquals(0, settings.getInt("Position", -1))

        StandIn.reset()
        // A fresh launch reads the saved list and, using Position 0, opens Tree for the remaining
        // connection.
        StandIn.launch()
        assertTrue(StandIn.nextStarted(Tree::class.java) != null)
        assertEquals(listOf(StandIn.NAME), the.App().m_ListConnect.map { it.m_NameConnect })
    }

    @Test
    fun connectChecksShowTheirMessages() {
        listConnect().findViewById<View>(R.id.NewConnect).performClick()
        val connect = connectActivity()
        // Each row breaks one rule and names the toast it expects. UDP port 80 is out of range,
        // "x" is not a number, TCP port 70000 is out of range, and the user, password and name are
        // each left empty in turn.
        for ((fields, message) in listOf(
            listOf("Office", "80", "0", "user", "pw") to R.string.BadRangePortUDP,
            listOf("Office", "x", "0", "user", "pw") to R.string.BadFormatPortUDP,
            listOf("Office", "45000", "70000", "user", "pw") to R.string.BadRangePortTCP,
            listOf("Office", "45000", "0", "", "pw") to R.string.NoDefUser,
            listOf("Office", "45000", "0", "user", "") to R.string.NoDefPassWD,
            listOf("", "45000", "0", "user", "pw") to R.string.NoDefName)) {
            connect.fill(fields[0], fields[1], fields[2], fields[3], fields[4])
            connect.onClickConnect(null)
            val text = app.getString(message)
            // The expected text is passed as the assertion message, so a failure names the toast
            // that never appeared.
            assertTrue(text, StandIn.waitFor(3000) { ShadowToast.getTextOfLatestToast() == text })
        }
    }
}
