/*
 * Serves as a splash screen that opens the Tree screen for a session that has already connected,
 * or else rebuilds the saved connection and connects in the background. onCreate loads the
 * "settings" preferences into fields and starts run() on its own thread. run() checks the fields
 * for the selected server type, copies them into Tree's static fields and the app's connection
 * list, resets the.sState to stConnect, then starts a 500 ms Connect_Tick timer and a
 * ConnectThread. ConnectThread logs in, reads the configuration parameters and loads the structure
 * from a local XML file or from the server, then sets the.sState to stSuccess or stError.
 * Connect_Tick polls that shared state and opens Tree or FirstActivity; the companion's
 * sAutoConnect lets the threads reach the activity.
 */
package lkds.kspult

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.Timer
import java.util.TimerTask
import lkds.alib.CMesDisp
import lkds.alib.ErrorXML

/**
 * Implements Runnable so onCreate can pass `this` to a Thread; run() is then the connection setup,
 * and it runs off the main thread.
 */
class AutoConnect : AppCompatActivity(), Runnable {

    /**
     * Value of the "call" extra. Connect_Tick forwards it to Tree together with mBundleCall under
     * "data".
     */
    var mCallLift: String? = null
    /**
     * Value of the "identNavigation" extra, forwarded to Tree as is.
     */
    var mCodeLift: String? = null
    /**
     * Created in run() just before ConnectThread starts; Connect_Tick cancels it once the state
     * becomes stSuccess or stError.
     */
    lateinit var m_tmConnect : Timer
    var mSettings : SharedPreferences? = null

    lateinit var mScaleUp : Animation
    lateinit var mScaleDown : Animation

    lateinit var mDemoImage : ImageView
    var m_TypServer : Int = 0            // 0-прямое соединение. 1-облако. 2-домен
    /**
     * Host name that run() resolves; onCreate sets it to the same value as m_IPAddress.
     */
    var m_StringIPAddress : String? = null
    var mPosition : Int = 0

    var m_DefaultColor : Int = 0

    var m_TimerWaitGetDataTCP: Timer? = null

    /**
     * Selects the branch in run(), while m_TypServer is the value written back to "Type Server";
     * onCreate sets both from the same saved value.
     */
    var m_SelTypServer = 0
    var m_EnableGCM: Boolean = false
    var m_LoudVoice: Boolean = false
    /**
     * These defaults apply only until onCreate's settings branch overwrites them from preferences.
     */
    var m_NameConnect = "Демонстрация"
    var m_Team = ""
    var m_IPAddress = "demo.server.example"
    var m_UDPPort = "45002"
    var m_TCPPort = "45002"
    var m_NameUser = "ASPult"
    /**
     * Holds the password without the system key; run() adds the key in front only when it fills
     * Tree.s_PassWD.
     */
    var m_PassWD = "654321"

    var m_CurMaxProgress: Int = 100            //Текущее максимальное значение прогресс бара
    @JvmField
    var m_MaxFrag: Int = 100            //Текущее количество элементов
    @JvmField
    var m_NumFrag: Int = 0            //Номер текущего элемента
    private var mIsErrLoadCfg : Boolean = true                //сотояние загрузки Загрзучик конфигурации

    /**
     * Reset to 0 by run() together with m_NumFrag.
     */
    var m_CountProgress = 0

    lateinit var mSocket : Socket
    var mBundleCall : Bundle? = null
    /**
     * Last text passed to Message; the posted toast reads this field rather than its argument.
     */
    var mMessage : String? = null

    /**
     * Handles an intent delivered to the existing instance. It forwards to Tree only under the
     * same three conditions as onCreate; otherwise the new intent's extras are dropped, and no
     * connection starts.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        Log.d(TAG, "onNewIntent")

        Log.d(TAG, "!the.sRestart = ${!the.sRestart}")
        Log.d(TAG, "Tree.s_Tree = ${Tree.s_Tree}")
        Log.d(TAG, "sState = ${the.sState}")

        if ((!the.sRestart) && (Tree.s_Tree != null) && (the.sState == stSuccess)) {

            val treeIntent = Intent(sAutoConnect, Tree::class.java)

            // The "data" bundle is copied only when a "call" extra is present, so it never reaches
            // Tree on its own.
            if (intent?.getStringExtra("call") != null) {

                Log.d(TAG, "this.intent.getStringExtra(\"call\") != null")

                mCallLift = intent.getStringExtra("call")

                Log.d(TAG, "mCallLift = this.intent.getStringExtra(\"call\")")

                mBundleCall = intent.getBundleExtra("data")

                Log.d(TAG, "mBundleCall = this.intent.getBundleExtra(the.s_Data)")

                if (mCallLift != null) {

                    treeIntent.putExtra("call", mCallLift)

                    Log.d(TAG, "intent.putExtra(\"call\", mCallLift)")

                    treeIntent.putExtra("data", mBundleCall)

                    Log.d(TAG, "intent.putExtra(the.s_Data, mBundleCall)")
                }
            }

            if (intent?.getStringExtra("identNavigation") != null) {

                Log.d(TAG, "this.intent.getStringExtra(\"identNavigation\") != null")

                mCodeLift = intent.getStringExtra("identNavigation")

                Log.d(TAG, "mCodeLift = this.intent.getStringExtra(\"identNavigation\")")

                if (mCodeLift != null) {

                    treeIntent.putExtra("identNavigation", mCodeLift)

                    Log.d(TAG, "intent.putExtra(\"identNavigation\", mCodeLift)")
                }
            }

            Log.d(TAG, "startActivity(intent)")

            startActivity(treeIntent)
        }
    }

    /**
     * Has two paths. If a session has already reached stSuccess and no restart is pending, it
     * forwards the extras to Tree. Otherwise it loads settings, prepares the connection list and
     * starts run() on a new thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate: set later, it recreates the activity, which then connects
        // a second time.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)

        Log.d(TAG, "onCreate")

        setContentView(R.layout.activity_splash)

        // Must be set before run(), ConnectThread or Connect_Tick execute, since they build
        // intents and open files through sAutoConnect; reading the lateinit earlier would throw.
        sAutoConnect = this

        // Read once here, because the settings branch clears the.sRestart further down.
        val restart = the.sRestart

        Log.d(TAG, "!the.sRestart = ${!restart}")
        Log.d(TAG, "Tree.s_Tree = ${Tree.s_Tree}")

        if ((!restart) && (Tree.s_Tree != null) && (the.sState == stSuccess)) {

            val intent = Intent(sAutoConnect, Tree::class.java)

            if (this.intent.getStringExtra("call") != null) {

                Log.d(TAG, "this.intent.getStringExtra(\"call\") != null")

                mCallLift = this.intent?.getStringExtra("call")

                Log.d(TAG, "mCallLift = this.intent.getStringExtra(\"call\")")

                mBundleCall = this.intent.getBundleExtra("data")

                Log.d(TAG, "mBundleCall = this.intent.getBundleExtra(the.s_Data)")

                if (mCallLift != null) {

                    intent.putExtra("call", mCallLift)

                    Log.d(TAG, "intent.putExtra(\"call\", mCallLift)")

                    intent.putExtra("data", mBundleCall)

                    Log.d(TAG, "intent.putExtra(the.s_Data, mBundleCall)")
                }
            }

            if (this.intent.getStringExtra("identNavigation") != null) {

                Log.d(TAG, "this.intent.getStringExtra(\"identNavigation\") != null")

                mCodeLift = this.intent.getStringExtra("identNavigation")

                Log.d(TAG, "mCodeLift = this.intent.getStringExtra(\"identNavigation\")")

                if (mCodeLift != null) {

                    intent.putExtra("identNavigation", mCodeLift)

                    Log.d(TAG, "intent.putExtra(\"identNavigation\", mCodeLift)")
                }
            }

            Log.d(TAG, "startActivity(intent)")

            startActivity(intent)
        } else {

            // Mode 0 is Context.MODE_PRIVATE.
            mSettings = getSharedPreferences("settings", 0)
            val edit = mSettings!!.edit()
            edit.putString("", "")
            edit.apply()

            Log.d(TAG, "getSharedPreferences")

            // Ports are stored as Int but kept as strings, and run() parses them back; a missing
            // key gives 45000, which becomes "45000" here and 45000 in Tree.s_UDPPort/s_TCPPort.
            m_TCPPort = mSettings!!.getInt("TCP", 45000).toString()

            Log.d(TAG, "s_TCPPort = $m_TCPPort")

            m_NameConnect = mSettings!!.getString("Name Connect", "ASPult").toString()

            Log.d(TAG, "s_NameConnect = $m_NameConnect")

            //Логин
            m_NameUser = mSettings!!.getString("Login", "ASPult").toString()

            Log.d(TAG, "s_UserName = $m_NameUser")

            m_UDPPort = mSettings!!.getInt("UDP", 45000).toString()

            Log.d(TAG, "s_UDPPort = $m_UDPPort")

            //Команда
            m_Team = mSettings!!.getString("Team", "DOMAIN DEMO").toString()
            //Сервер
            m_IPAddress = mSettings!!.getString("IP Address", "demo.server.example").toString()
            m_StringIPAddress = m_IPAddress

            Log.d(TAG, "s_IPAddress = $m_IPAddress")

            // A missing key gives an empty system key, so Tree.s_PassWD is then the password
            // alone.
            var systemKey = mSettings!!.getString("System Key", "").toString()

            Log.d(TAG, "systemKey")

            //Пароль
            var password = mSettings!!.getString("Password", "123456").toString()

            Log.d(TAG, "password")

            // The key goes in front of the password when run() forms Tree.s_PassWD, e.g. key
            // "AB" and password "123456" give "AB123456".
            the.App().m_SystemKey = systemKey
            m_PassWD = password

            Log.d(TAG, "Tree.s_PassWD = systemKey + password")

            //ОПОВЕЩЕНИЯ
            m_EnableGCM = mSettings!!.getBoolean("Notification", true)

            Log.d(TAG, "the.App().m_IsEnableGCM")

            m_LoudVoice = mSettings!!.getBoolean("Dinamic", true)

            Log.d(TAG, "the.App().m_IsLoudVoice")

            // The token is cleared before connecting; ConnectThread sends m_Token to GetParCfg
            // only when notifications are enabled.
            the.App().m_Token = ""

            Log.d(TAG, "the.App().m_Token")

            val position = mSettings!!.getInt("Position", 0)

            Log.d(TAG, "position")

            val typeServer = mSettings!!.getInt("Type Server", 0)

            Log.d(TAG, "typeServer = $typeServer")

            // Must run before run(), which indexes m_ListConnect by m_NumSelConnect (the saved
            // "Position"). If the list is shorter than that index, the lookup throws and run()'s
            // general catch opens FirstActivity.
            the.App().LoadListConnect(sAutoConnect)

            Log.d(TAG, "selectAutoConnect")

            val mes = CMesDisp()

            Log.d(TAG, "val Mes = CMesDisp()")

            mes.Create_Refresh()

            Log.d(TAG, "Mes.Create_Refresh()")

            Tree.s_Send.SendMes(mes)

            Log.d(TAG, "Tree.s_Send.SendMes(Mes)")

            // run() rewrites the selected list entry whenever m_TypConnect is not 1, so the value
            // 3 makes that update happen.
            the.App().m_TypConnect = 3
            the.App().m_NumSelConnect = position

            m_SelTypServer = typeServer
            m_TypServer = typeServer

            // Only stored in fields here; Connect_Tick adds them to the Tree intent after the
            // connection succeeds.
            if (this.intent.getStringExtra("call") != null) {

                Log.d(TAG, "this.intent.getStringExtra(\"call\") != null")

                mCallLift = this.intent?.getStringExtra("call")

                Log.d(TAG, "mCallLift = this.intent.getStringExtra(\"call\")")

                mBundleCall = this.intent.getBundleExtra("data")

                Log.d(TAG, "mBundleCall = this.intent.getBundleExtra(the.s_Data)")
            }

            if (this.intent.getStringExtra("identNavigation") != null) {

                Log.d(TAG, "this.intent.getStringExtra(\"identNavigation\") != null")

                mCodeLift = this.intent.getStringExtra("identNavigation")

                Log.d(TAG, "mCodeLift = this.intent.getStringExtra(\"identNavigation\")")
            }

            // Cleared so that a later onCreate or onNewIntent can go straight to Tree once
            // the.sState is stSuccess.
            the.sRestart = false

            // the intercom needs the microphone
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), MY_PERMISSIONS_REQUEST_RECORD_AUDIO)

            // run() resolves host names with InetAddress.getByName, which Android does not allow
            // on the main thread, so it runs on a worker thread.
            Thread(this).start()
        }
    }


    /**
     * Any early return below leaves before the timer, ConnectThread and the settings save at the
     * end, so nothing further happens and the.sState keeps its old value. Exceptions instead show
     * a toast, open FirstActivity and still reach the settings save.
     */
    override fun run() {

        Log.d(TAG,"Connect")

        try {

            Log.d(TAG, "Connect try")

            // A value other than 0, 1 or 2 matches no branch and leaves Tree's address, ports and
            // team as they were.
            when (m_SelTypServer) {
                0 -> {  //прямое соединение

                    Log.d(TAG, "Connect SelTypServer 0")

                    the.App().m_IsUseCloud = false
                    the.App().m_IsUseDomain = false

                    CMesDisp.s_ConvertToUTC = false
                    Tree.s_Team = ""

                    // Throws UnknownHostException for a name that cannot be resolved; that
                    // exception is caught by the first handler at the end.
                    Tree.s_IPAddress = InetAddress.getByName(m_StringIPAddress)

                    try {

                        Log.d(TAG, "Connect SelTypServer try UDP 0")

                        // In direct mode the UDP port must lie in 5000..65534: "45000" passes,
                        // while "4996" or a non-numeric string makes run() return.
                        Tree.s_UDPPort = m_UDPPort.toInt()

                        if ((Tree.s_UDPPort >= 5000) && (Tree.s_UDPPort <= 65534)) {}
                        else {

                            Log.d(TAG,"")
                            return
                        }
                    } catch (aErr: Exception) {

                        Log.d(TAG,"")
                        return
                    }

                    try {

                        Log.d(TAG, "Connect SelTypServer try TCP 0")

                        // A TCP port of 0 is accepted and makes ConnectThread fetch the
                        // configuration only through Tree.s_Send.GetConfig.
                        Tree.s_TCPPort = m_TCPPort.toInt()
                        if ((Tree.s_TCPPort >= 0) && (Tree.s_TCPPort <= 65534)) {}
                        else {

                            Log.d(TAG,"")
                            return
                        }
                    } catch (aErr: Exception) {

                        Log.d(TAG,"")
                        return
                    }
                }

                1 -> {  //облако

                    Log.d(TAG, "Connect SelTypServer 1")

                    the.App().m_IsUseCloud = true
                    the.App().m_IsUseDomain = false

                    // Set only as an initial value; ConnectThread overwrites it from the flags
                    // that GetParCfg returns.
                    CMesDisp.s_ConvertToUTC = true
                    Tree.s_Team = m_Team

                    // Cloud and domain modes both need a team, while direct mode clears it.
                    if (Tree.s_Team.isEmpty()) {

                        Log.d(TAG,"")
                        return
                    }

                    // Cloud mode ignores the saved address and ports and uses this fixed host with
                    // port 4996 for both UDP and TCP.
                    Tree.s_IPAddress = InetAddress.getByName("cloud.server.example")
                    Tree.s_UDPPort = 4996
                    Tree.s_TCPPort = 4996
                }

                2 -> {  //через Domain

                    Log.d(TAG, "Connect SelTypServer 2")

                    the.App().m_IsUseCloud = false
                    the.App().m_IsUseDomain = true

                    CMesDisp.s_ConvertToUTC = false
                    Tree.s_Team = m_Team

                    Log.d(TAG, "Connect SelTypServer 2 m_Team = ${m_Team}")

                    if (Tree.s_Team.isEmpty()) {

                        Log.d(TAG,"")
                        return
                    }

                    Log.d(TAG, "Connect SelTypServer 2 m_IPAddress = ${InetAddress.getByName(m_StringIPAddress)}")

                    Tree.s_IPAddress = InetAddress.getByName(m_StringIPAddress)

                    try {

                        Log.d(TAG, "Connect SelTypServer 2 m_UDPPort = ${m_UDPPort}")

                        // In domain mode the lower UDP bound is 4996 rather than 5000, so 4996
                        // passes here but not in direct mode.
                        Tree.s_UDPPort = m_UDPPort.toInt()

                        if ((Tree.s_UDPPort >= 4996) && (Tree.s_UDPPort <= 65534)) {}
                        else {

                            Log.d(TAG,"")
                            return
                        }
                    } catch (aErr: Exception) {

                        Log.d(TAG,"")
                        return
                    }

                    try {

                        Log.d(TAG, "Connect SelTypServer 2 m_TCPPort = ${m_TCPPort}")

                        Tree.s_TCPPort = m_TCPPort.toInt()

                        if ((Tree.s_TCPPort >= 0) && (Tree.s_TCPPort <= 65534)) {}
                        else {

                            Log.d(TAG,"")
                            return
                        }
                    } catch (aErr: Exception) {

                        Log.d(TAG,"")
                        return
                    }
                }
            }

            the.App().m_IsEnableGCM = m_EnableGCM
            the.App().m_IsLoudVoice = m_LoudVoice

            Tree.s_UserName = m_NameUser
            if (Tree.s_UserName.isEmpty()) {

                Log.d(TAG,"Connect s_UserName.isEmpty")

                Log.d(TAG,"")
                return
            }

            // Empty only when both the system key and the password are empty, e.g. key "" with
            // password "1" gives "1" and passes.
            Tree.s_PassWD = the.App().m_SystemKey + m_PassWD
            if (Tree.s_PassWD.isEmpty()) {

                Log.d(TAG,"Connect s_PassWD.isEmpty")

                Log.d(TAG,"")
                return
            }

            Tree.s_NameConnect = m_NameConnect
            if (Tree.s_NameConnect!!.isEmpty()) {

                Log.d(TAG,"Connect s_NameConnect.isEmpty")

                Log.d(TAG,"")
                return
            }

            // Clears m_Last on every entry, writing each changed entry back, so that only the
            // selected entry is left with m_Last = 1 below.
            for (i in 0 until the.App().m_ListConnect.size) {

                if (the.App().m_ListConnect[i]!!.m_Last != 0) {

                    the.App().m_ListConnect[i]!!.m_Last = 0
                    the.App().m_ListConnect[i]!!.XMLUpdate()
                }
            }

            // With m_TypConnect set to 3 in onCreate, this block always runs on the path through
            // onCreate.
            if (the.App().m_TypConnect != 1) {

                Log.d(TAG, "Connect the.tcDemo")

                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_NameConnect = m_NameConnect

                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_Team = Tree.s_Team

                Log.d(TAG, "mStringIPAddress pre save = ${m_StringIPAddress}")

                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_IPAddress = m_IPAddress

                // The address is saved here already, and again with the other settings at the end
                // of run().
                mSettings!!.edit().apply {

                    putString("IP Address", m_IPAddress)
                    Log.d(TAG, "mIPAddress post save = ${m_IPAddress}")

                    apply()
                }

                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_NameUser = Tree.s_UserName

                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_UDPPort = Tree.s_UDPPort

                Log.d(TAG, "TCP Port save = ${Tree.s_TCPPort}")

                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_Slot = Tree.s_TCPPort

                // The server type is encoded in two fields: cloud gives m_SubNet 1, domain gives
                // m_Address 1, and direct leaves both at 0.
                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_SubNet = if (m_SelTypServer == 1) 1 else 0

                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_Address = if (m_SelTypServer == 2) 1 else 0

                // The notification flag goes into m_InternalNet, and loud voice is stored as 1 or
                // 0 in m_UM.
                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_InternalNet = m_EnableGCM
                Log.d(TAG, "Connect InternalNet ${the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_InternalNet}")

                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_UM = if (m_LoudVoice) 1 else 0
                Log.d(TAG, "Connect mUM ${the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_UM}")

                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_Last = 1

                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_SystemKey = the.App().m_SystemKey

                the.App().m_ListConnect[the.App().m_NumSelConnect]!!.XMLUpdate()

                Log.d(TAG, "Connect XMLUpdate")
            }

            the.App().SaveListConnect(sAutoConnect)

            Log.d(TAG, "Connect SaveListConnect")

            Log.d(TAG, "Connect mState")

            // Set before the timer starts so that the first tick sees stConnect and waits, rather
            // than acting on an stSuccess or stError left over from an earlier attempt.
            the.sState = stConnect

            Log.d(TAG, "Connect mMaxFrag")

            m_MaxFrag = maxProgress

            Log.d(TAG, "Connect mCurMaxProgress")

            m_CurMaxProgress = maxProgress

            Log.d(TAG, "Connect mNumFrag")

            m_NumFrag = 0
            m_CountProgress = 0

            Log.d(TAG, "Connect m_tmConnect")
            m_tmConnect = Timer()
            // The first tick comes after 500 ms and the following ones every 500 ms.
            m_tmConnect.schedule(Connect_Tick(), 500, 500)

            Log.d(TAG, "Connect ConnectThread")
            val my_thread = Thread(ConnectThread())

            Log.d(TAG, "Connect ConnectThread start")

            my_thread.start()
        } catch (aErr: UnknownHostException) {        // Обработка ошибки

            Message(aErr.localizedMessage?.toString())

            val intent = Intent(sAutoConnect, FirstActivity::class.java)

            Log.d(TAG, "val intent = Intent(sAutoConnect, FirstActivity::class.java)")

            startActivity(intent)
        } catch (aErr: Exception) {        // Обработка ошибки

            Message(aErr.localizedMessage?.toString())

            val intent = Intent(sAutoConnect, FirstActivity::class.java)

            Log.d(TAG, "val intent = Intent(sAutoConnect, FirstActivity::class.java)")

            startActivity(intent)
        }

        // Reached after a completed setup or after a caught exception, but not after an early
        // return.
        val mSettings = this.mSettings!!

        val mEdit = mSettings.edit()

        mEdit.putBoolean("Notification", m_EnableGCM)
        mEdit.putBoolean("Dinamic", m_LoudVoice)

        //ЛОГИН
        mEdit.putString("Login", m_NameUser)

        //ПАРОЛЬ
        mEdit.putString("Password", m_PassWD)

        mEdit.putString("Team", m_Team)

        mEdit.putString("Name Connect", m_NameConnect)

        //Порт
        mEdit.putInt("UDP", m_UDPPort.toInt())
        mEdit.putInt("TCP", m_TCPPort.toInt())

        //ADDRESS
        mEdit.putString("IP Address", m_StringIPAddress)

        // Position is the index into m_ListConnect that onCreate restores into m_NumSelConnect.
        mEdit.putInt("Position", the.App().m_NumSelConnect)

        mEdit.putInt("Type Server", m_TypServer)

        mEdit.putString("System Key", the.App().m_SystemKey)

        mEdit.apply()
    }

    /**
     * Builds the local structure file name from Tree.s_NameConnect and Tree.s_UserName, so run()
     * must have set both first. Backslashes, slashes and dots become "_" because
     * openFileInput/openFileOutput reject path separators; e.g. "Site.1" and "op/a" give
     * "Site_1_op_a.XML".
     */
    fun NameFileStruct(): String {

        var s : String = Tree.s_NameConnect + "_" + Tree.s_UserName

        s = s.replace("\\", "_")
        s = s.replace("/", "_")
        s = s.replace(".", "_")

        Log.d(TAG, "XML = $s.XML")

        return "$s.XML"
    }

    /**
     * Can be called from any thread. A null message is only logged; otherwise the toast is posted
     * to the UI thread, and the lambda reads mMessage when it runs.
     */
    fun Message(aMessage: String?) {

        Log.d(TAG,"Message $aMessage")

        mMessage = aMessage

        if (aMessage != null) {

            try {

                runOnUiThread {

                    Toast.makeText(
                        applicationContext,
                        mMessage,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (aErr: Exception) {

                Log.d(TAG, "aErr: Exception Message $aMessage")

                println("Message")
            }
        }
    }

    /**
     * Does the network part of the connection. Every failure ends in stError after stopping the
     * sender and receiver; only a full load ends in stSuccess, and Connect_Tick acts on whichever
     * state is set.
     */
    private inner class ConnectThread : Runnable {
        override fun run() {

            Log.d(TAG, "ConnectThread")

            try {

                Log.d(TAG, "ConnectThread try")

                Tree.s_Disp.Clear()

                Log.d(TAG, "ConnectThread Tree sIPAddress = ${Tree.s_IPAddress} Tree sUDPPort = ${Tree.s_UDPPort}")

                // The receiver is started before Connect is sent. A false result from Connect
                // becomes an ErrorXML and so ends in stError.
                Tree.s_Send.Set(Tree.s_IPAddress!!, Tree.s_UDPPort)
                Tree.s_Receive.Start()

                Log.d(TAG, "ConnectThread Tree sTeam = ${Tree.s_Team} Tree sUserName = ${Tree.s_UserName}")

                if (!Tree.s_Send.Connect(Tree.s_Team, Tree.s_UserName, Tree.s_PassWD))
                    throw ErrorXML("ConnectThread Tree.s_Send.Connect", 0)

                Tree.s_Send.Start()

                // One-element arrays serve as out-parameters that GetParCfg fills in.
                val Par0 = intArrayOf(0)
                val CRC = intArrayOf(0)
                val Flags = intArrayOf(0)
                val Bias = intArrayOf(0)                      //смешение времени

                val token : String

                if (the.App().m_IsEnableGCM) token = the.App().m_Token
                else token = ""

                Log.d(TAG, "ConnectThread try GetParCfg")

                Tree.s_Send.GetParCfg(Par0, CRC, Flags, token, 6, Bias)

                // A reply with the flUserIsAdmin bit set is treated as a failed connection.
                if ((Flags[0] and CMesDisp.flags.flUserIsAdmin) != 0) {

                    Log.d(TAG, "ConnectThread try GetParCfg Message error")

                    throw ErrorXML("ConnectThread (Flags[0] and CMesDisp.flags.flUserIsAdmin != 0)", 0)
                }

                Log.d(TAG, "ConnectThread try ConvertToUTC")

                // Bit value 2 of the flags decides UTC conversion, replacing the value set in
                // run(); when it is set the bias is negated, e.g. Bias 180 gives s_Bias -180.
                CMesDisp.s_ConvertToUTC = (Flags[0] and 2) != 0

                if (CMesDisp.s_ConvertToUTC) CMesDisp.s_Bias = -Bias[0]

                var isLoadLocal = false   // Флаг загрузки загрузчика из локальных файлов

                // Only the CRC of the local file is read and compared. A missing or unreadable
                // file leaves isLoadLocal false, and the structure is then fetched from the
                // server.
                try {

                    Log.d(TAG, "ConnectThread try CRoot")

                    val FRoot = CRoot()
                    FRoot.XMLLoadCRC(sAutoConnect.openFileInput(NameFileStruct()))
                    if (FRoot.m_CRC == CRC[0]) isLoadLocal = true
                } catch (aErr: FileNotFoundException) {

                    Log.d(TAG, "ConnectThread (e: FileNotFoundException)")
                } catch (aErr: ErrorXML) {

                    Log.d(TAG, "ConnectThread (e: ErrorXML)")
                } catch (aErr: Exception) {

                    Log.d(TAG, "ConnectThread (aErr: Exception)")
                }

                if (isLoadLocal) {

                    Log.d(TAG, "ConnectThread try XMLLoad")

                    Tree.s_Disp.XMLLoad(sAutoConnect.openFileInput(NameFileStruct()))
                } else {

                    Log.d(TAG, "ConnectThread try isNoConfig")

                    val Config: Array<String?> = Array(1) { null }

                    // With a TCP port, CReceiveData is tried first, and a null or empty result
                    // falls back to Tree.s_Send.GetConfig; with port 0 only GetConfig is used.
                    if (Tree.s_TCPPort != 0) {

                        Log.d(TAG, "ConnectThread try GetData")

                        val consoleReceiveDatas: CReceiveData
                        consoleReceiveDatas = CReceiveData()

                        Config[0] = consoleReceiveDatas.GetData(CMesDisp.typTCPData.ttdGetStruct, sAutoConnect.applicationContext)
                        if (Config[0] == null) {

                            Tree.s_Send.GetConfig(Config)

                            Log.d(TAG, "Tree.s_Send.GetConfig(Config)")
                        } else {
                            if (Config[0] == "") {

                                Tree.s_Send.GetConfig(Config)

                                Log.d(TAG, "Tree.s_Send.GetConfig(Config)")
                            }
                        }
                    } else {

                        Log.d(TAG, "ConnectThread try GetConfig")

                        Tree.s_Send.GetConfig(Config)
                    }

                    Log.d(TAG, "ConnectThread try XMLLoadStr")

                    // If Config[0] is still null here, the resulting exception is caught by the
                    // general handler and ends in stError with a toast.
                    Tree.s_Disp.XMLLoadStr(Config[0]!!)

                    try {

                        // Stores the server's CRC with the saved file so that the next connection
                        // with the same CRC can load it locally.
                        Tree.s_Disp.m_CRC = CRC[0]
                        Tree.s_Disp.XMLUpdateG()        //Сохраняем в Общий загрузчик

                        // Failures to save are only logged; the session still goes on to
                        // stSuccess.
                        Tree.s_Disp.XMLSave(sAutoConnect.openFileOutput(NameFileStruct(), MODE_PRIVATE))
                    } catch (e: ErrorXML) {

                        Log.d(TAG, "ConnectThread (e: ErrorXML)")
                    } catch (e: FileNotFoundException) {

                        Log.d(TAG, "ConnectThread (e: FileNotFoundException)")
                    }
                }

                Log.d(TAG, "ConnectThread try mState = stSuccess")

                the.App().LoadStatus()

                the.App().m_bIsLoadConfig = true

                // Set last, after LoadStatus and m_bIsLoadConfig, so that Connect_Tick forwards to
                // Tree only once everything has loaded.
                the.sState = stSuccess

            } catch (aErr: ErrorXML) {

                Tree.s_Send.Stop()

                Log.d(TAG, "ConnectThread try sSend Stop")

                Tree.s_Receive.Stop()

                Log.d(TAG, "ConnectThread try sReceive Stop")

                try {
                    if (aErr.m_Message.isNotEmpty()) {

                        println(aErr.m_Message)
                    }
                } catch (e: Exception) {

                    Log.d(TAG, "ConnectThread (e: Exception)")
                }

                Log.d(TAG, "ConnectThread try mState = ${aErr.message}")

                the.sState = stError
            }
            catch (aErr: Exception) {

                Tree.s_Send.Stop()

                Log.d(TAG, "ConnectThread try sSend Stop")

                Tree.s_Receive.Stop()

                Log.d(TAG, "ConnectThread try sReceive Stop")

                Message(aErr.message)

                println(aErr.message)

                Log.d(TAG, "ConnectThread try mState = ${aErr.message}")

                the.sState = stError
            }
        }
    }

    /**
     * Polls the.sState every 500 ms. stConnect waits, stSuccess opens Tree with the saved extras,
     * stError opens FirstActivity, and any other value is ignored. The timer is cancelled before
     * the activity starts, so each attempt launches only one screen.
     */
    private inner class Connect_Tick : TimerTask()
    {

        override fun run() {

            Log.d(TAG,"ConnectTick run")

            when (the.sState) {

                stConnect -> {

                    Log.d(TAG,"ConnectTick stConnect")
                }
                stSuccess -> {

                    Log.d(TAG,"ConnectTick stSuccess")

                    m_tmConnect.cancel()

                    try {

                        // The extras are the ones stored by onCreate's settings branch, since
                        // onNewIntent does not reach this path.
                        val intent = Intent(sAutoConnect, Tree::class.java)

                        if (mCallLift != null) {

                            intent.putExtra("call", mCallLift)

                            Log.d(TAG, "intent.putExtra(\"call\", mCallLift)")

                            intent.putExtra("data", mBundleCall)

                            Log.d(TAG, "intent.putExtra(the.s_Data, mBundleCall)")
                        }

                        if (mCodeLift != null) {

                            intent.putExtra("identNavigation", mCodeLift)

                            Log.d(TAG, "intent.putExtra(\"identNavigation\", mCodeLift)")
                        }

                        sAutoConnect.startActivity(intent)
                    } catch (aErr: Exception) {

                        Log.d(TAG,"ConnectTick stSuccess (aErr: Exception)")

                        println(aErr.message)
                    }
                }
                stError -> {

                    Log.d(TAG,"ConnectTick stError")

                    m_tmConnect.cancel()

                    try {

                        val intent = Intent(sAutoConnect, FirstActivity::class.java)

                        Log.d(TAG, "val intent = Intent(sAutoConnect, FirstActivity::class.java)")

                        startActivity(intent)
                    } catch (aErr: Exception) {

                        Log.d(TAG,"ConnectTick stError (aErr: Exception)")

                        println("stError - " + aErr.message)
                    }
                }
            }
        }
    }

    companion object {
        private const val DIALOG_CREATE = "DialogCreate"

        /**
         * Points to the most recent instance, set in onCreate, and is used by the background
         * threads to start activities and open files.
         */
        lateinit var sAutoConnect : AutoConnect

        const val TAG = "AutoConnect"

        private const val IDM_DELETE = 101

        /**
         * Connection states held in the.sState; this code assigns stConnect, stError and
         * stSuccess, and never assigns stInput.
         */
        const val stInput = 0
        const val stConnect = 1
        const val stError = 2
        const val stSuccess = 3

        /**
         * Copied into m_MaxFrag and m_CurMaxProgress by run().
         */
        const val maxProgress = 100               //Максимальное значение прогресс бара

        /**
         * Request code passed with the microphone permission request in onCreate.
         */
        const val MY_PERMISSIONS_REQUEST_RECORD_AUDIO: Int = 1
    }
}
