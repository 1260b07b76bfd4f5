/*
 * Holds the state the screens share for the whole process, such as the saved connections, option
 * flags, the voice queue, the call notification slots and the event icon table. onCreate makes
 * this instance reachable through the.App(), starts ALib and installs a lifecycle tracker. The
 * tracker counts started activities and, once the sender is initialised, reports foreground and
 * background changes through Tree.s_Send. It also stores the last screen in preferences so that,
 * after a restart, the app can pass through AutoConnect first. LoadStatus fetches the lifts'
 * states on a worker thread and then redraws the tree.
 */
package lkds.kspult

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.content.Context
import java.io.FileInputStream
import lkds.alib.ALib
import lkds.alib.CMesDisp
import lkds.alib.CQueueVoice
import lkds.alib.ListConnect
import lkds.alib.Transceiver

/**
 * The application object, which the.App() returns: the connection settings and the state that
 * the screens share.
 */
class ASPultApp : Application()
{
    // saved connections and the one chosen; m_TypConnect: 1 demo, 2 new entry, 3 selected entry
    @JvmField var m_ListConnect = ListConnect()
    @JvmField var m_NumSelConnect = 0
    @JvmField var m_TypConnect = 0
    @JvmField var m_SystemKey = ""
    @JvmField var m_IsEnableGCM = false
    @JvmField var m_IsLoudVoice = false
    @JvmField var m_IsUseCloud = false
    @JvmField var m_IsUseDomain = false
    // push token sent with GetParCfg
    @JvmField var m_Token = ""
    @JvmField var m_bIsLoadConfig = false
    @JvmField var m_MaxFrag = 0
    @JvmField var m_NumFrag = 0
    // voice frames received
    @JvmField val m_InpVoice = CQueueVoice()
    // one slot per DirectVoiceActivity0..9: the call's notification and its lift
    @JvmField val m_IdentNotify = IntArray(10)
    @JvmField val m_CodLiftNotify = IntArray(10)
    // -1 answer, 0 machine room, 1 car, above 1 a terminal device's address
    @JvmField var m_AddrPointGGS = 0
    @JvmField var m_IsOnGGS = false
    @JvmField var m_FlagOnGGS = false
    @JvmField var m_EnableGGS = true
    @JvmField var m_NumberNotification = 0
    // event log icons: [icon of the event][0 ended, 1 active, 2 active by key]; [0][0] an operator's action
    @JvmField val m_Icon = Array(256) { intArrayOf(if (it == 0) R.drawable.event_operator else R.drawable.event_off,
        R.drawable.event_on, R.drawable.event_on_key) }
    /**
     * Filled in through setTransceiver; in this document ASPultSmartTool passes the transceiver it
     * gets for the tree screen.
     */
    private var m_Transceiver: Transceiver? = null

    fun setTransceiver(aTransceiver: Transceiver?) {
        m_Transceiver = aTransceiver
    }

    /**
     * Any failure, such as a missing file on first run or an unreadable one, is swallowed, and
     * XMLLoad is then called with a null stream; the cast picks the FileInputStream overload.
     */
    fun LoadListConnect(aContext: Context) {
        try {
            aContext.openFileInput(s_FileListConnect).use { m_ListConnect.XMLLoad(it) }
        } catch (e: Exception) {
            m_ListConnect.XMLLoad(null as FileInputStream?)
        }
    }

    /**
     * Unlike the load, nothing is caught here, so write errors reach the caller; MODE_PRIVATE
     * replaces the whole file on each save.
     */
    fun SaveListConnect(aContext: Context) {
        aContext.openFileOutput(s_FileListConnect, MODE_PRIVATE).use { m_ListConnect.XMLSave(it) }
    }

    /**
     * Loads the lifts' states over TCP. The request's answer comes on the UDP receive thread, so
     * there the load runs on a thread of its own and the list is refreshed when it ends.
     */
    fun LoadStatus() {
        // With no TCP port there is nothing to ask, so neither the status nor the tree is touched.
        if (Tree.s_TCPPort == 0) return
        val load = Thread {
            try {
                val s = CReceiveData().GetData(CMesDisp.typTCPData.ttdGetStatus, this)
                // An empty answer keeps the previous states, but the tree is still redrawn below.
                if (s.isNotEmpty()) Tree.s_Disp.XMLLoadStatusStr(s)
                // The worker cannot touch views, so Show is posted to the list's UI thread; if no
                // Tree screen exists, the redraw is skipped.
                Tree.s_Tree?.let { tree -> tree.mRecyclerView.post { tree.Show() } }
            } catch (e: Exception) {
                println("LoadStatus - " + e.message)
            }
        }
        load.start()
        // Other callers wait for the load to end. On the receive thread, join would block the very
        // thread that delivers the answer, so there the call returns at once.
        if (Thread.currentThread() != Tree.s_Receive.m_hWinSockThread) load.join()
    }

    override fun onCreate()
    {
        super.onCreate()
        // Assigned first so that the.App() already returns this instance to the calls that follow.
        the.m_App = this
        ALib.Init(this)
        registerActivityLifecycleCallbacks( ASPultAppLifecycleTracker() )
    }

    class ASPultAppLifecycleTracker : Application.ActivityLifecycleCallbacks
    {
        // Number of started activities; zero means the app is in the background
        private var m_NumStarted: Int = 0
        // Time in milliseconds of the last move to the background; it stays 0 until the first one,
        // which is how onActivityStarted tells a cold start from a return.
        private var m_ToBackground = 0L

        override fun onActivityCreated( activity: Activity, savedInstanceState: Bundle? )
        {
            Log.d( TAG, "onActivityCreated = " + activity.localClassName )
        }

        override fun onActivityDestroyed( activity: Activity )
        {
            Log.d( TAG, "onActivityDestroyed = " + activity.localClassName )
        }

        override fun onActivityPaused( activity: Activity )
        {

        }

        override fun onActivityPreCreated( activity: Activity, savedInstanceState: Bundle? )
        {
            super.onActivityPreCreated( activity, savedInstanceState )
            Log.d( TAG, "onActivityPreCreated" )
            // Reads the class name that onActivitySaveInstanceState stores under the same key in
            // the same preferences file.
            val currentActivity = activity.getSharedPreferences( "settings", MODE_PRIVATE ).getString( "", "" ).toString()
            Log.d( TAG, "currentActivity = $currentActivity" )
            Log.d( TAG, "activity.localClassName = " + activity.localClassName )
            // The saved activity is being recreated after a restart: reconnect first
            if ( currentActivity == activity.localClassName && the.sRestart )
            {
                // The three connection screens are never redirected, which also keeps AutoConnect
                // from starting itself again.
                if ( ( activity.localClassName != "FirstActivity" ) && ( activity.localClassName != "ParamsConnectActivity" ) && ( activity.localClassName != "AutoConnect" ) )
                {
                    Log.d( TAG, "Recreate" )
                    activity.startActivity( Intent( activity, AutoConnect::class.java ) )
                }
            }
        }
        override fun onActivityResumed( activity: Activity )
        {
            Log.d( TAG, "OnActivityResumed = " + activity.localClassName )
        }

        override fun onActivitySaveInstanceState( activity: Activity, outState: Bundle )
        {
            Log.d( TAG, "onActivitySaveInstanceState" )
            // The same three screens are never recorded, so the stored name is always a screen
            // past connection setup; apply writes in the background.
            if( ( activity.localClassName != "AutoConnect" ) && ( activity.localClassName != "FirstActivity" ) && ( activity.localClassName != "ParamsConnectActivity" ) )
            {
                val settings: SharedPreferences = activity.getSharedPreferences( "settings", MODE_PRIVATE  )
                val editor: SharedPreferences.Editor = settings.edit()
                val currentActivity = activity.localClassName
                Log.d( TAG, "activity.packageName = " + activity.localClassName )
                editor.putString( "", currentActivity )
                editor.apply()
            }
        }

        override fun onActivityStarted( activity: Activity )
        {
            Log.d( TAG, "onActivityStarted = " + activity.localClassName )
            println( "onActivityStarted - " + activity.localClassName )
            // Only the transition from no started activity counts as coming to the foreground.
            if( m_NumStarted == 0 )
            {
                if ( m_ToBackground != 0L )
                {
                    // Whole seconds, truncated: stopped at 10000 ms and started again at 75500 ms
                    // gives 65500 / 1000 = 65.
                    val fromBackground: Long =  ( System.currentTimeMillis() - m_ToBackground ) / 1000
                    print( "ASPult to foreground from background after " )
                    print( fromBackground )
                    println( " seconds" )
                    // Before the sender is initialised there is no connection to report to, so
                    // only the log line is written.
                    if( Tree.s_Send.m_Init )
                    {
                        val x = CMesDisp()
                        x.Create_ClientStatus( CMesDisp.typClientStatus.tcsForeground )
                        Tree.s_Send.SendSocket( x )
                    }
                }
                else    println( "ASPult to foreground from start" )
            }
            ++m_NumStarted
        }

        override fun onActivityStopped( activity: Activity )
        {
            Log.d( TAG, "onActivityStopped = " + activity.localClassName )
            println( "onActivityStopped - " + activity.localClassName )
            // Going from one screen to another, Android starts the new one before stopping the old
            // one, so the count goes 1, 2, 1 and no background event is sent in between.
            --m_NumStarted
            if( m_NumStarted == 0 )
            {
                println( "ASPult to background" )
                m_ToBackground = System.currentTimeMillis()
                if( Tree.s_Send.m_Init )
                {
                    val x = CMesDisp()
                    x.Create_ClientStatus( CMesDisp.typClientStatus.tcsBackground )
                    Tree.s_Send.SendSocket( x )
                    Tree.s_Send.CancelAsk()
                }
            }
        }
        companion object
        {
            private const val TAG = "ASPultApp"
        }
    }

    companion object
    {
        // The file lives in the app's private storage; LoadListConnect and SaveListConnect both
        // use this name.
        private const val s_FileListConnect = "ListConnect.xml"
    }
}
