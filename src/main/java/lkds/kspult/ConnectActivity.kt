/*
 * Shows a form for one server connection, validates it, stores it in the shared connection list
 * and preferences, and then logs in and loads the dispatcher structure before opening the Tree
 * screen. A click on Connect copies some field values and starts run() on a new thread. run()
 * fills the static connection parameters in Tree and starts ConnectThread along with the
 * Connect_Tick timer. The worker threads only write m_State, and the timer reads it every 500 ms
 * to drive the progress bar, report a failure or switch activities. GetData fetches large replies
 * over TCP, guarded by a 30 s watchdog that closes the socket.
 */
package lkds.kspult

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import lkds.alib.CIdea
import lkds.alib.CMesDisp
import lkds.alib.Connect
import lkds.alib.ErrorXML

/**
 * The activity is also the Runnable that onClickConnect hands to a new Thread, so run() below
 * executes off the UI thread and reaches views only through post or their current text.
 */
class ConnectActivity : AppCompatActivity(), Runnable {
	/**
	 * Asks for confirmation before the selected connection is deleted, then removes it from the
	 * XML store, the in-memory list and the saved list.
	 */
	class ConfirmDialogFragment : DialogFragment() {
		// the activity it is shown on, also after the system has created both anew
		val m_Activity get() = activity as ConnectActivity
		/**
		 * Builds the dialog on every creation, so the question always uses the current text of the
		 * connection-name field.
		 */
		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			val builder = AlertDialog.Builder(activity)
			builder.setMessage(getString(R.string.DelServ) + " " + m_Activity.m_NameConnect.text + " ?")
					.setPositiveButton(R.string.Yes) { dialog, id ->
						the.App().m_ListConnect[the.App().m_NumSelConnect]!!.XMLRemove()
						// XMLRemove is called before removeAt because both use m_NumSelConnect,
						// and the entry can only be read at that index while it is still in the
						// list.
						the.App().m_ListConnect.removeAt(the.App().m_NumSelConnect)
						// the saved position keeps naming the connection AutoConnect starts with
						val position = m_Activity.mSettings!!.getInt("Position", 0)
						// Shifts the saved index so it still points at the same entry after
						// removal. For example, deleting index 2 with a saved Position of 3 stores
						// 2. A saved Position of 0 stays 0. If the saved Position was the deleted
						// index itself, it moves to the entry before it.
						if (position >= the.App().m_NumSelConnect && position > 0)
							m_Activity.mSettings!!.edit().putInt("Position", position - 1).apply()
						// Writes the shortened list. Afterwards the activity leaves through
						// onBackPressed, which always opens the list screen.
						the.App().SaveListConnect(s_ConnectActivity)
						m_Activity.onBackPressed()
					}
					.setNegativeButton(R.string.No) { dialog, id ->
					}
			// Create the AlertDialog object and return it
			return builder.create()
		}
	}

	companion object {
		/**
		 * Assigned in onCreate. The timer task and SystemKey launcher start activities through
		 * this reference, not through the enclosing instance.
		 */
		lateinit var s_ConnectActivity: ConnectActivity
		private const val TAG = "ConnectActivity"
		/**
		 * Default maximum of the progress bar, reset by run() before each connection attempt.
		 */
		const val maxProgress = 20

		/**
		 * Values of m_State. Worker threads write them, and Connect_Tick acts on them: stConnect
		 * animates, stError and stSuccess stop the timer.
		 */
		const val stInput = 0 //  Исходное состояние
		const val stConnect = 1 //     Получение данных
		const val stError = 2 //     Ошибка подключения
		const val stSuccess = 3 //     Успешно подключен
		private const val IDM_DELETE = 101
	}

	/**
	 * The "settings" preferences. run() writes them after each attempt, ReConnectThread reads them
	 * back, and the delete dialog adjusts "Position".
	 */
	var mSettings: SharedPreferences? = null

	lateinit var m_NameConnect: EditText
	lateinit var m_NameTeam: EditText
	lateinit var m_TypServer: Spinner

	lateinit var m_IPAddress: EditText
	lateinit var m_UDPPort: EditText
	lateinit var m_TCPPort: EditText
	lateinit var m_NameUser: EditText
	lateinit var m_PassWD: EditText
	lateinit var m_Connect: Button
	lateinit var m_SystemKey: Button
	lateinit var m_ViewPassWD: Button
	lateinit var m_EnableGCM: CheckBox
	lateinit var m_LoudVoice: CheckBox
	lateinit var m_textIP: TextView

	/**
	 * Copy of the IP text, taken on the UI thread in onClickConnect so run() can resolve it from
	 * its worker thread.
	 */
	var m_StringIPAddress: String? = null
	/**
	 * Index of the chosen server type, also copied in onClickConnect. 0, 1 and 2 follow the
	 * adapter order set in onCreate.
	 */
	var m_SelTypServer = 0
	var m_Team: String? = null
	/**
	 * Exposed as plain JVM fields. IncProgress adopts m_MaxFrag as the bar maximum when it
	 * changes, and uses m_NumFrag as the bar position when it is above zero.
	 */
	@JvmField var m_MaxFrag = maxProgress
	/**
	 * The maximum currently applied to the bar. Comparing it with m_MaxFrag lets IncProgress spot
	 * a new maximum and restart the count.
	 */
	var m_CurMaxProgress = maxProgress
	@JvmField var m_NumFrag = 0
	var m_CountProgress = 0
	/**
	 * Background colour of the password field, captured before any recolouring so onResume can
	 * restore it when no system key is set.
	 */
	var m_DefaultColor: Int = 0

	lateinit var mRelativeLayoutActivityConnect: RelativeLayout
	lateinit var mImageBackground: ImageView

	/**
	 * Recreated for each connect attempt. run() checks isInitialized before cancelling it, since
	 * no timer exists until the first attempt.
	 */
	lateinit var m_tmConnect: Timer
	var m_Message: String? = null
	lateinit var m_ConnectProgress: ProgressBar
	var m_State = stInput
	/**
	 * Watchdog for one GetData call. It is non-null only while a TCP transfer is pending, and it
	 * is cancelled and cleared on every exit from GetData.
	 */
	var m_TimerWaitGetDataTCP: Timer? = null
	/**
	 * Socket of the current GetData call. It is also closed from the watchdog thread to break a
	 * blocked read.
	 */
	lateinit var m_Socket: Socket

	override fun onCreate(savedInstanceState: Bundle?) {
		mSettings = getSharedPreferences("settings", Context.MODE_PRIVATE)
		// Forces the app language from the.mLanguage: 0 Russian, 1 English, 2 Chinese. Other
		// values keep the system locale. This runs before super.onCreate and setContentView so the
		// layout and strings inflate in that language.
		when (the.mLanguage) {
			0 -> {
				val locale = Locale("ru")
				Locale.setDefault(locale)
				val config = baseContext.resources.configuration
				config.locale = locale
				baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
			}
			1 -> {
				val locale = Locale("en")
				Locale.setDefault(locale)
				val config = baseContext.resources.configuration
				config.locale = locale
				baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
			}
			2 -> {
				val locale = Locale("zh")
				Locale.setDefault(locale)
				val config = baseContext.resources.configuration
				config.locale = locale
				baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
			}
		}
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_connect)

		// Published before any listener or timer can use it.
		s_ConnectActivity = this

		mImageBackground = findViewById(R.id.iv_image_background)
		mRelativeLayoutActivityConnect = findViewById(R.id.rl_activity_connect)

		m_NameConnect = findViewById(R.id.NameConnect)
		m_NameTeam = findViewById(R.id.Team)
		m_TypServer = findViewById(R.id.SelServer)

		m_IPAddress = findViewById(R.id.IPAddress)
		m_UDPPort = findViewById(R.id.UDPPort)
		m_TCPPort = findViewById(R.id.TCPPort)
		m_NameUser = findViewById(R.id.NameUser)
		m_PassWD = findViewById(R.id.PassWD)
		m_EnableGCM = findViewById(R.id.EnableGCM)
		m_LoudVoice = findViewById(R.id.LoudVoice)
		m_textIP = findViewById<View>(R.id.textIP) as TextView
		m_Connect = findViewById(R.id.Connect)
		m_SystemKey = findViewById(R.id.Key)
		m_ViewPassWD = findViewById(R.id.ViewPassWD)
		m_ViewPassWD.setCompoundDrawablesWithIntrinsicBounds(R.drawable.auge, 0, 0, 0)

		m_DefaultColor = m_PassWD.solidColor

		// The position order here is the type code used everywhere else: 0 uses address and ports,
		// 1 uses only a team name, 2 uses both.
		val arrayAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, arrayOf("AcmeDisp", "AcmeCloud", "AcmeDomain"))
		m_TypServer.adapter = arrayAdapter
		m_ConnectProgress = findViewById(R.id.ConnectProgress)
		m_ConnectProgress.max = m_CurMaxProgress
		setTitle(R.string.title_activity_connect)

		// Sets the night mode for this activity only and picks the matching background picture and
		// colour.
		if (the.mDarkTheme) {
			delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
			mImageBackground.setImageResource(R.drawable.picture_background_dark_theme)
			mRelativeLayoutActivityConnect.setBackgroundColor(getColor(R.color.colorBackgroundActivity))
		}
		else {
			delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
			mImageBackground.setImageResource(R.drawable.picture_background_white_teme)
			mRelativeLayoutActivityConnect.setBackgroundColor(getColor(R.color.colorBackgroundDayTheme))
		}

		val activity = this
		// Shows the password as plain input while the eye button is held, and masks it again on
		// release. Returning false lets the button keep its normal touch handling.
		m_ViewPassWD.setOnTouchListener { v, event ->
			when (event.action) {
				MotionEvent.ACTION_DOWN -> {
					activity.m_PassWD.inputType = InputType.TYPE_NULL
					activity.m_ViewPassWD.setCompoundDrawablesWithIntrinsicBounds(R.drawable.auge_open, 0, 0, 0)
				}
				MotionEvent.ACTION_UP -> {
					activity.m_PassWD.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
					activity.m_ViewPassWD.setCompoundDrawablesWithIntrinsicBounds(R.drawable.auge, 0, 0, 0)
				}
			}
			false
		}

		// Enables only the inputs the chosen type uses: 0 disables the team field, 1 disables
		// address and ports, 2 enables all four.
		m_TypServer.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, itemSelected: View?, selectedItemPosition: Int, selectedId: Long) {
				when (selectedItemPosition) {
					0 -> {
						m_NameTeam.isEnabled = false
						m_IPAddress.isEnabled = true
						m_UDPPort.isEnabled = true
						m_TCPPort.isEnabled = true
					}
					1 -> {
						m_NameTeam.isEnabled = true
						m_IPAddress.isEnabled = false
						m_UDPPort.isEnabled = false
						m_TCPPort.isEnabled = false
					}
					2 -> {
						m_NameTeam.isEnabled = true
						m_IPAddress.isEnabled = true
						m_UDPPort.isEnabled = true
						m_TCPPort.isEnabled = true
					}
				}
			}
			override fun onNothingSelected(parent: AdapterView<*>?) {
			}
		})
		// m_TypConnect selects how the form is filled: 1 fixed demo values, 2 a fresh entry
		// appended to the list, 3 the entry at m_NumSelConnect.
		when (the.App().m_TypConnect) {
			1 -> {     // Демо подключение
				m_TypServer.setSelection(0)
				// The type is locked for the demo. run() also skips writing demo values into the
				// list.
				m_TypServer.isEnabled = false
				m_NameConnect.setText(R.string.Demo)
				m_NameTeam.setText("")
				m_IPAddress.setText("demo.acme.example")
				m_NameUser.setText("ASPult")
				m_UDPPort.setText("45002")
				m_TCPPort.setText("45002")
				m_PassWD.setText("<DEMO_PASSWORD>")
				m_EnableGCM.isChecked = false
				m_LoudVoice.isChecked = false
			}
			2 -> {       // новое подключение
				// The new entry's index is the list size before add, so m_NumSelConnect is taken
				// first and then points at the appended entry.
				the.App().m_NumSelConnect = the.App().m_ListConnect.size
				val connect = Connect(the.App().m_ListConnect)
				connect.XMLAdd()
				the.App().m_ListConnect.add(connect)
				m_TypServer.setSelection(0)
				m_NameConnect.setText(connect.m_NameConnect)
				m_NameTeam.setText(connect.m_Team)
				m_IPAddress.setText(connect.m_IPAddress)
				m_NameUser.setText(connect.m_NameUser)
				m_UDPPort.setText(java.lang.String.valueOf(connect.m_UDPPort))
				m_TCPPort.setText(java.lang.String.valueOf(connect.m_Slot))
				m_EnableGCM.isChecked = connect.m_InternalNet
				m_LoudVoice.isChecked = connect.m_UM != 0
				// Opens the keyboard only when the field actually gained focus.
				if (m_NameConnect.requestFocus()) {
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
				}
			}
			3 -> {       // Выбранное подключение
				val connect = the.App().m_ListConnect[the.App().m_NumSelConnect]
				m_NameConnect.setText(connect!!.m_NameConnect)
				m_NameTeam.setText(connect.m_Team)
				m_IPAddress.setText(connect.m_IPAddress)
				m_NameUser.setText(connect.m_NameUser)
				m_UDPPort.setText(java.lang.String.valueOf(connect.m_UDPPort))
				m_TCPPort.setText(java.lang.String.valueOf(connect.m_Slot))
				m_EnableGCM.isChecked = connect.m_InternalNet
				m_LoudVoice.isChecked = connect.m_UM != 0
				// Loads the entry's system key into the app-wide value that onResume and run()
				// read.
				the.App().m_SystemKey = connect.m_SystemKey
				// Restores the type from the flags run() stores. A non-zero m_Address wins and
				// gives type 2, else a non-zero m_SubNet gives type 1, else type 0.
				if (connect.m_Address != 0) {
					m_TypServer.setSelection(2)
				} else if (connect.m_SubNet != 0) {
					// For a type 1 entry that still holds an address, the address is shown as the
					// team name and cleared in the entry and the field. The stored entry changes
					// only when run() later calls XMLUpdate.
					if (connect.m_IPAddress.isNotEmpty()) {
						m_NameTeam.setText(connect.m_IPAddress)
						connect.m_IPAddress = ""
						m_IPAddress.setText(connect.m_IPAddress)
					}
					m_TypServer.setSelection(1)
				} else {
					m_TypServer.setSelection(0)
				}

				if (m_PassWD.requestFocus()) {
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
				}
			}
		}

		// Empties the dispatcher tree and zeroes the notification arrays before a new connection
		// is made.
		Tree.s_Disp.Clear()

		val len = the.App().m_IdentNotify.size

		// The loop bound comes from m_IdentNotify, so m_CodLiftNotify must be at least as long.
		for (i in 0 until len) {
			the.App().m_IdentNotify[i] = 0
			the.App().m_CodLiftNotify[i] = 0
		}
	}

	override fun onResume() {
		super.onResume()
		// Runs again on return from the SystemKey screen, so the password field turns blue as soon
		// as a key is set, and returns to the captured colour when the key is empty.
		m_PassWD.setBackgroundColor(if (the.App().m_SystemKey.isEmpty()) m_DefaultColor else resources.getColor(R.color.colorBlue))
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Deleting is offered only for an existing entry (type 3). A new or demo form has nothing
		// stored to delete.
		if (the.App().m_TypConnect == 3) {
			// меню
			menu.add(0, IDM_DELETE, 0, R.string.DelServ)
		}
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == IDM_DELETE) {
			ConfirmDialogFragment().show(fragmentManager, "")
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Always reopens the connection list and finishes, whether reached by the back key or after a
	 * deletion.
	 */
	override fun onBackPressed() {
		super.onBackPressed()
		overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
		val intent = Intent(this, ListConnectActivity::class.java)
		startActivity(intent)
		finish()
	}

	/**
	 * Can be called from any thread. The text is stored in m_Message and the toast is posted to
	 * the UI thread through a view.
	 */
	fun Message(aMessage: String?) {
		m_Message = aMessage

		try {
			val activity = this
			m_IPAddress.post {
				Toast.makeText(activity.applicationContext, activity.m_Message, Toast.LENGTH_LONG).show()
			}
		} catch (ex: Exception) {
			println("Message")
		}
	}
	/**
	 * Touches views, so callers on other threads post it. It also sets the bar back to zero after
	 * a failed attempt.
	 */
	fun EnableButton() {
		m_Connect.isEnabled = true
		m_ConnectProgress.progress = 0
		m_EnableGCM.isEnabled = true
		m_LoudVoice.isEnabled = true
		m_SystemKey.isEnabled = true
		m_TypServer.isEnabled = true
	}
	/**
	 * Locks the inputs that start or alter an attempt while one is running. Only stError in
	 * Connect_Tick re-enables them.
	 */
	fun DisableButton() {
		m_Connect.isEnabled = false
		m_EnableGCM.isEnabled = false
		m_LoudVoice.isEnabled = false
		m_SystemKey.isEnabled = false
		m_TypServer.isEnabled = false
	}
	/**
	 * Example: with max 20 and count 19, the bar shows 20. On the next tick the count equals the
	 * max, wraps to 0 and shows 1. If m_MaxFrag becomes 50, the max becomes 50 and the count
	 * restarts. If m_NumFrag is 7, the bar shows 8.
	 */
	fun IncProgress() {
		if (m_CurMaxProgress != m_MaxFrag) {
			m_CurMaxProgress = m_MaxFrag
			m_ConnectProgress.max = m_CurMaxProgress
			m_CountProgress = 0
		}
		if (m_NumFrag > 0) m_CountProgress = m_NumFrag
		if (m_CountProgress == m_CurMaxProgress) m_CountProgress = 0
		m_ConnectProgress.progress = ++m_CountProgress
	}

	/**
	 * Runs on the timer thread every 500 ms. View work is posted to the UI thread. stInput does
	 * nothing, and the two end states cancel the timer so they are handled once.
	 */
	inner class Connect_Tick : TimerTask() {
		override fun run() {
			Log.d(TAG, "Connect Tick mState = $m_State")
			when (m_State) {
				stInput -> {
				}
				stConnect -> {       //     Получение данных
					try {
						m_ConnectProgress.post { this@ConnectActivity.IncProgress() }
					} catch (ex: Exception) {
						println("stConnect - " + ex.message)
					}
				}
				stError -> {       //     Ошибка подключения
					// Cancelling stops later ticks but lets this run finish. The user sees the
					// generic failure toast after any message from the worker.
					m_tmConnect.cancel()
					try {
						this@ConnectActivity.Message(getString(R.string.FailConn))
						m_NameConnect.post { this@ConnectActivity.EnableButton() }
					} catch (ex: Exception) {
						println("stError - " + ex.message)
					}
				}
				stSuccess -> {       //     Успешно подключен
					// On success, this opens Tree with a custom transition and finishes the
					// activity, so back does not return to the form.
					m_tmConnect.cancel()
					try {
						val intent = Intent(s_ConnectActivity, Tree::class.java)
						s_ConnectActivity.startActivity(intent)

						overridePendingTransition(R.anim.animate_activity, R.anim.alpha)

						s_ConnectActivity.finish()
					} catch (ex: Exception) {
						println(ex.message)
					}
				}
			}
		}
	}
	/**
	 * Builds the cache file name from connection and user names, with backslash, slash and dot
	 * turned into underscores. For example, "a.b" and "c/d" give "a_b_c_d.XML", because the
	 * extension is added after the replacement.
	 */
	fun NameFileStruct(): String {
		val lName = Tree.s_NameConnect + "_" + Tree.s_UserName
		return (lName.replace("\\", "_").replace("/", "_").replace(".", "_") + ".XML")
	}

	/**
	 * Runs in this order: reset the tree, aim the sender, start the receiver, log in, start the
	 * sender, and fetch the parameters. It then reuses or refetches the structure, optionally
	 * loads the status, and finally sets m_State. Any exception ends in stError after stopping
	 * both channels.
	 */
	private inner class ConnectThread : Runnable {
		override fun run() {
			Log.d(TAG, "ConnectThread")
			try {
				Log.d(TAG, "ConnectThread run")
				Tree.s_Disp.Clear()
				Log.d(TAG, "ConnectThread Tree sIPAddress = " + Tree.s_IPAddress + " Tree sUDPPort = " + Tree.s_UDPPort)
				Tree.s_Send.Set(Tree.s_IPAddress!!, Tree.s_UDPPort)
				Tree.s_Receive.Start()
				Log.d(TAG, "ConnectThread Tree sTeam = " + Tree.s_Team + " Tree sUserName = " + Tree.s_UserName)
				// A refused login throws ErrorXML with an empty message. Only the timer's generic
				// failure toast is then shown.
				if (!Tree.s_Send.Connect(Tree.s_Team, Tree.s_UserName, Tree.s_PassWD)) throw ErrorXML("", 0)
				Tree.s_Send.Start()
				// sLen, sCRC, sAdmin и признак использования времени по Гринвичу
				val sLen = intArrayOf(0)
				val sCRC = intArrayOf(0)
				val sAdmin = intArrayOf(0)
				val sBias = intArrayOf(0)
				Log.d(TAG, "ConnectThread try GetParCfg")
				// GetParCfg fills the four one-element arrays as outputs. The token is sent only
				// when notifications are enabled.
				Tree.s_Send.GetParCfg(sLen, sCRC, sAdmin, if (the.App().m_IsEnableGCM) the.App().m_Token else "", 6, sBias)
				//		sAdmin (Int_4):
				//			bit_0 - пользователь имеет полные права на изменение конфигурации сервера.
				//			bit_1 - на сервере включена поддержка стандартного времени по Гринвичу . сервер UTC.
				if (sAdmin[0] and 1 != 0) {      // Если пользователь имеет админские права
					// Users with full configuration rights are refused here: they see this toast,
					// and the empty ErrorXML then leads to stError.
					Message(getString(R.string.UserIsAdmin))        // сообщение о том, что пользователь имеет админские права.
					throw ErrorXML("", 0)
				}
				Log.d(TAG, "ConnectThread try ConvertToUTC")
				// Bit 1 turns on UTC conversion, and the server offset is stored negated. For
				// example, an sBias of 180 gives an s_Bias of -180. The bias is left as it was
				// when the bit is clear.
				CMesDisp.s_ConvertToUTC = sAdmin[0] and 2 != 0
				if (CMesDisp.s_ConvertToUTC) CMesDisp.s_Bias = -sBias[0]
				// Becomes true when the cached structure is missing, unreadable or has a different
				// CRC. Any failure while checking therefore causes a refetch.
				var lIsNoConfig = false
				try {
					Log.d(TAG, "ConnectThread try CRoot")
					val root = CRoot()
					root.XMLLoadCRC(openFileInput(NameFileStruct()))
					lIsNoConfig = root.m_CRC != sCRC[0]
				} catch (e: FileNotFoundException) {
					Log.d(TAG, "ConnectActivity error FileNotFoundException")
					lIsNoConfig = true
				} catch (e: ErrorXML) {
					Log.d(TAG, "ConnectActivity error ErrorXML")
					lIsNoConfig = true
				} catch (e: Exception) {
					Log.d(TAG, "ConnectActivity error Exception")
					lIsNoConfig = true
				}
				if (!lIsNoConfig) {
					Log.d(TAG, "ConnectThread try XMLLoad")
					// Opens the cache file again for the full load. The CRC check above used its
					// own stream.
					Tree.s_Disp.XMLLoad(openFileInput(NameFileStruct()))
				} else {
					Log.d(TAG, "ConnectThread try isNoConfig")
					Message(getString(R.string.LoadStruct))   // Пытаемся получить структуру с сервера
					val s : Array<String?> = arrayOfNulls<String>(1)
					// With a TCP port, the structure is first requested through GetData. An empty
					// result, which GetData returns on every failure, falls back to GetConfig on
					// the sender. Without a TCP port, GetConfig is the only source.
					if (Tree.s_TCPPort != 0) {
						Log.d(TAG, "ConnectThread try GetData")
						s[0] = GetData(CMesDisp.typTCPData.ttdGetStruct)  // 1 запрос на получение структуры
						if (s[0] == null) {
							Tree.s_Send.GetConfig(s)
						} else {
							if (s[0]!!.isEmpty()) {
								Tree.s_Send.GetConfig(s)
							}
						}
					} else {
						Log.d(TAG, "ConnectThread try GetConfig")
						Tree.s_Send.GetConfig(s)
					}
					Log.d(TAG, "ConnectThread try XMLLoadStr")
					// If neither source produced text, the !! throws and the general catch below
					// sets stError.
					Tree.s_Disp.XMLLoadStr(s[0]!!)
					try {
						// The CRC is saved with the structure so the next connection can reuse the
						// file. Save failures are only logged, and the connection continues.
						Tree.s_Disp.m_CRC = sCRC[0]

						Tree.s_Disp.XMLUpdateG()

						Tree.s_Disp.XMLSave(openFileOutput(NameFileStruct(), Context.MODE_PRIVATE))
					} catch (e: ErrorXML) {
						Log.d(TAG, "ConnectActivity error ErrorXML")
					} catch (e1: FileNotFoundException) {
						Log.d(TAG, "ConnectActivity error FileNotFoundException")
					}
				}
				// Status is loaded only over TCP. An empty reply is skipped, and a parse error
				// only shows a toast without failing the connection.
				if (Tree.s_TCPPort != 0) {
					Log.d(TAG, "ConnectThread try TCPPort != 0")
					Message(getString(R.string.LoadStatus))
					val s = GetData(CMesDisp.typTCPData.ttdGetStatus)  // 2 запрос на получение статуса
					if (s.isNotEmpty()) {
						try {
							Tree.s_Disp.XMLLoadStatusStr(s)
						} catch (e: ErrorXML) {
							Log.d(TAG, "ConnectActivity error ErrorXML")
							Message(e.m_Message)
						} catch (e: Exception) {
							Log.d(TAG, "ConnectActivity error Exception")
							Message(e.message)
						}
					}
				}
				Log.d(TAG, "ConnectThread try mState = stSuccess")
				// Connect_Tick sees this on its next tick and opens Tree.
				m_State = stSuccess
			} catch (e: ErrorXML) {
				Log.d(TAG, "ConnectActivity error ErrorXML")
				Tree.s_Send.Stop()
				Log.d(TAG, "ConnectThread try sSend Stop")
				Tree.s_Receive.Stop()
				Log.d(TAG, "ConnectThread try sReceive Stop")
				try {
					if (e.m_Message.isNotEmpty()) {
						Message(e.m_Message)
						println(e.m_Message)
					}
				} catch (e1: Exception) {
					Log.d(TAG, "ConnectActivity error Exception")
				}

				m_State = stError
			} catch (e: Exception) {
				Log.d(TAG, "ConnectActivity error Exception")
				Tree.s_Send.Stop()
				Tree.s_Receive.Stop()
				Message(e.message)
				println(e.message)
				Log.d(TAG, "ConnectThread try mState = stError")
				m_State = stError
			}

		}
	}
	/**
	 * Repeats the connection sequence with parameters read from the saved preferences, falling
	 * back to the current field text for missing keys. It resets the cloud, domain, notification
	 * and voice flags first, and starts its own progress timer.
	 */
	private inner class ReConnectThread : Runnable {
		override fun run() {
			try {
				//	Загружаю последнюю используемую конфигурацию
				mSettings = getSharedPreferences("settings", Context.MODE_PRIVATE)

				the.App().m_IsUseCloud = false
				the.App().m_IsUseDomain = false
				CMesDisp.s_ConvertToUTC = false
				Tree.s_Team = ""
				Tree.s_IPAddress = InetAddress.getByName(mSettings!!.getString("IP Address", m_IPAddress.toString()))
				Tree.s_UDPPort = mSettings!!.getInt("UDP", m_UDPPort.text.toString().toInt())
				Tree.s_TCPPort = mSettings!!.getInt("TCP", m_TCPPort.text.toString().toInt())
				the.App().m_IsEnableGCM = false
				the.App().m_IsLoudVoice = false
				Tree.s_UserName = mSettings!!.getString("Login", m_NameUser.text.toString())!!
				Tree.s_PassWD = mSettings!!.getString("Password", m_PassWD.text.toString())!!
				Tree.s_NameConnect = mSettings!!.getString("Name Connect", m_NameConnect.text.toString())
				// Clears the last-used mark on every entry, persists each changed entry, and then
				// saves the list.
				for (i in 0 until the.App().m_ListConnect.size) {
					if (the.App().m_ListConnect[i]!!.m_Last != 0) {
						the.App().m_ListConnect[i]!!.m_Last = 0
						the.App().m_ListConnect[i]!!.XMLUpdate()
					}
				}
				the.App().SaveListConnect(baseContext)

				m_NameConnect.post { this@ConnectActivity.DisableButton() }
				m_tmConnect = Timer()
				// Starts ticking only after the parameters are set. The first tick comes 500 ms
				// later.
				m_tmConnect.schedule(Connect_Tick(), 500, 500)

				Tree.s_Disp.Clear()
				// Points the sender again from the same preference keys used above, then starts
				// receiver and sender.
				Tree.s_Send.Set(InetAddress.getByName(mSettings!!.getString("IP Address", m_IPAddress.toString())), mSettings!!.getInt("UDP", m_UDPPort.text.toString().toInt()))
				Tree.s_Receive.Start()
				Tree.s_Send.Start()

				val sLen = intArrayOf(0)
				val sCRC = intArrayOf(0)
				val sAdmin = intArrayOf(0)
				val sBias = intArrayOf(0)
				Tree.s_Send.GetParCfg(sLen, sCRC, sAdmin, if (the.App().m_IsEnableGCM) the.App().m_Token else "", 6, sBias)
				//		sAdmin (Int_4):
				//			bit_0 - пользователь имеет полные права на изменение конфигурации сервера.
				//			bit_1 - на сервере включена поддержка стандартного времени по Гринвичу . сервер UTC.

				if (sAdmin[0] and 1 != 0) {      // Если пользователь имеет админские права
					Message(getString(R.string.UserIsAdmin))        // сообщение о том, что пользователь имеет админские права.
					throw ErrorXML("", 0)
				}
				CMesDisp.s_ConvertToUTC = sAdmin[0] and 2 != 0
				if (CMesDisp.s_ConvertToUTC) CMesDisp.s_Bias = -sBias[0]
				var lIsNoConfig = false
				try {
					val root = CRoot()
					root.XMLLoadCRC(openFileInput(NameFileStruct()))
					lIsNoConfig = root.m_CRC != sCRC[0]
				} catch (e: FileNotFoundException) {
					Log.d(TAG, "ConnectActivity error FileNotFoundException")
					lIsNoConfig = true
				} catch (e: ErrorXML) {
					Log.d(TAG, "ConnectActivity error ErrorXML")
					lIsNoConfig = true
				} catch (e: Exception) {
					Log.d(TAG, "ConnectActivity error Exception")
					lIsNoConfig = true
				}
				if (!lIsNoConfig) {
					Tree.s_Disp.XMLLoad(openFileInput(NameFileStruct()))
				} else {
					Message(getString(R.string.LoadStruct))   // Пытаемся получить структуру с сервера
					val s : Array<String?> = arrayOfNulls<String>(1)
					if (Tree.s_TCPPort != 0) {
						s[0] = GetData(CMesDisp.typTCPData.ttdGetStruct)  // 1 запрос на получение структуры
						if (s[0] == null) {
							Tree.s_Send.GetConfig(s)
						} else {
							if (s[0]!!.isEmpty()) {
								Tree.s_Send.GetConfig(s)
							}
						}
					} else {
						Tree.s_Send.GetConfig(s)
					}
					Tree.s_Disp.XMLLoadStr(s[0]!!)
					try {
						Tree.s_Disp.m_CRC = sCRC[0]

						Tree.s_Disp.XMLUpdateG()

						Tree.s_Disp.XMLSave(openFileOutput(NameFileStruct(), Context.MODE_PRIVATE))
					} catch (e: ErrorXML) {
						Log.d(TAG, "ConnectActivity error ErrorXML")
					} catch (e1: FileNotFoundException) {
						Log.d(TAG, "ConnectActivity error FileNotFoundException")
					}
				}
				if (Tree.s_TCPPort != 0) {
					Message(getString(R.string.LoadStatus))
					val s = GetData(CMesDisp.typTCPData.ttdGetStatus)  // 2 запрос на получение статуса
					if (s.isNotEmpty()) {
						try {
							Tree.s_Disp.XMLLoadStatusStr(s)
						} catch (e: ErrorXML) {
							Log.d(TAG, "ConnectActivity error ErrorXML")
							Message(e.m_Message)
						} catch (e: Exception) {
							Log.d(TAG, "ConnectActivity error Exception")
							Message(e.message)
						}
					}
				}
				// The end states are handled by the timer started above, exactly as for
				// ConnectThread.
				m_State = stSuccess
			} catch (e: ErrorXML) {
				Log.d(TAG, "ConnectActivity error ErrorXML")
				Tree.s_Send.Stop()
				Tree.s_Receive.Stop()
				try {
					if (e.m_Message.isNotEmpty()) {
						Message(e.m_Message)
						println(e.m_Message)
					}
				} catch (e1: Exception) {
					Log.d(TAG, "ConnectActivity error Exception")
				}
				m_State = stError
			} catch (e: Exception) {
				Log.d(TAG, "ConnectActivity error Exception")
				Tree.s_Send.Stop()
				Tree.s_Receive.Stop()
				Message(e.message)
				println(e.message)
				m_State = stError
			}
		}
	}

	//  onClickConnect -   Команда кнопки загрузить конфигурацию
	@Suppress("UNUSED_PARAMETER")
	fun onClickConnect(v: View?) {
		try {
			// These three values are read here, on the UI thread, for run() to use on its worker
			// thread.
			m_StringIPAddress = m_IPAddress.text.toString()
			m_SelTypServer = m_TypServer.selectedItemPosition
			m_Team = m_NameTeam.text.toString()
			// Runs run() on a new thread, because the host lookup and the list saving it performs
			// must not block the UI.
			val t = Thread(this)
			t.start()
		} catch (e: Exception) {
			Message(e.message)
		}
	}

	/**
	 * Validates the form by server type and fills Tree's static parameters. It then marks and
	 * stores the entry, resets the progress state and starts the timer and ConnectThread. A
	 * validation failure returns early with a toast, so the preference saving at the end runs only
	 * after a start or a caught exception.
	 */
	override fun run() {
		Log.d(TAG, "Connect")
		try {
			when (m_SelTypServer) {
				0 -> {                 //  Disp
					the.App().m_IsUseCloud = false
					the.App().m_IsUseDomain = false
					CMesDisp.s_ConvertToUTC = false
					Tree.s_Team = ""
					// getByName may do a DNS lookup here. An unknown host lands in the
					// UnknownHostException catch, which shows its message.
					Tree.s_IPAddress = InetAddress.getByName(m_StringIPAddress)
					try {
						Tree.s_UDPPort = m_UDPPort.text.toString().toInt()
						// Type 0 accepts UDP ports 5000..65534. Type 2 accepts 4996..65534. Text
						// that is not a number gets the format message instead.
						if (Tree.s_UDPPort < 5000 || Tree.s_UDPPort > 65534) {
							Message(getString(R.string.BadRangePortUDP))
							return
						}
					} catch (e: Exception) {
						Message(getString(R.string.BadFormatPortUDP))
						return
					}
					try {
						Tree.s_TCPPort = m_TCPPort.text.toString().toInt()
						// A TCP port of 0 is allowed and means no TCP transfers: GetData is never
						// used, and the structure comes only from GetConfig.
						if (Tree.s_TCPPort < 0 || Tree.s_TCPPort > 65534) {
							Message(getString(R.string.BadRangePortTCP))
							return
						}
					} catch (e: Exception) {
						Message(getString(R.string.BadFormatPortTCP))
						return
					}
				}
				// The cloud type uses a fixed host and fixed ports and needs only a non-empty team
				// name.
				1 -> {                 // Cloud
					the.App().m_IsUseCloud = true
					the.App().m_IsUseDomain = false
					CMesDisp.s_ConvertToUTC = true
					Tree.s_Team = m_Team!!
					if (Tree.s_Team.isEmpty()) {
						Message(getString(R.string.NoDefTeam))
						return
					}
					Tree.s_IPAddress = InetAddress.getByName("cloud.acme.example")
					Tree.s_UDPPort = 4996
					Tree.s_TCPPort = 4996
				}
				2 -> {                 // Domain
					Log.d(TAG, "Connect SelTypServer 2")
					the.App().m_IsUseCloud = false
					the.App().m_IsUseDomain = true
					CMesDisp.s_ConvertToUTC = false
					Log.d(TAG, "Connect SelTypServer 2 m_Team = " + m_Team)
					Tree.s_Team = m_Team!!
					if (Tree.s_Team.isEmpty()) {
						Message(getString(R.string.NoDefTeam))
						return
					}
					Log.d(TAG, "Connect SelTypServer 2 m_IPAddress = " + InetAddress.getByName(m_StringIPAddress))
					Tree.s_IPAddress = InetAddress.getByName(m_StringIPAddress)
					try {
						Log.d(TAG, "Connect SelTypServer 2 m_UDPPort = $m_UDPPort")
						Tree.s_UDPPort = m_UDPPort.text.toString().toInt()
						if (Tree.s_UDPPort < 4996 || Tree.s_UDPPort > 65534) {
							Message(getString(R.string.BadRangePortUDP))
							return
						}
					} catch (e: Exception) {
						Message(getString(R.string.BadFormatPortUDP))
						return
					}
					try {
						Log.d(TAG, "Connect SelTypServer 2 m_TCPPort = $m_TCPPort")
						Tree.s_TCPPort = m_TCPPort.text.toString().toInt()
						if (Tree.s_TCPPort < 0 || Tree.s_TCPPort > 65534) {
							Message(getString(R.string.BadRangePortTCP))
							return
						}
					} catch (e: Exception) {
						Message(getString(R.string.BadFormatPortTCP))
						return
					}
				}
			}

			Log.d(TAG, "Connect isChecked")
			the.App().m_IsEnableGCM = m_EnableGCM.isChecked
			the.App().m_IsLoudVoice = m_LoudVoice.isChecked

			Log.d(TAG, "Connect mNameUser = $m_NameUser")
			Tree.s_UserName = m_NameUser.text.toString()
			if (Tree.s_UserName.isEmpty()) {
				Log.d(TAG, "Connect s_UserName.isEmpty")
				Message(getString(R.string.NoDefUser))
				return
			}
			// The password sent is the system key followed by the typed text. It is empty only
			// when both are empty.
			Tree.s_PassWD = the.App().m_SystemKey + m_PassWD.text.toString()
			if (Tree.s_PassWD.isEmpty()) {
				Message(getString(R.string.NoDefPassWD))
				return
			}
			Tree.s_NameConnect = m_NameConnect.text.toString()
			if (Tree.s_NameConnect!!.isEmpty()) {
				Message(getString(R.string.NoDefName))
				return
			}
			// Clears the last-used mark everywhere so that only the entry updated below carries
			// it.
			for (i in 0 until the.App().m_ListConnect.size) {
				if (the.App().m_ListConnect[i]!!.m_Last != 0) {
					the.App().m_ListConnect[i]!!.m_Last = 0
					the.App().m_ListConnect[i]!!.XMLUpdate()
				}
			}
			// Demo settings (type 1) are not written into any list entry.
			if (the.App().m_TypConnect != 1) {
//			  Вписваем параметры подключения в список
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_NameConnect = m_NameConnect.text.toString()
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_Team = Tree.s_Team
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_IPAddress = m_IPAddress.text.toString()
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_NameUser = Tree.s_UserName
				// Type 1 stores both ports as 0. m_SubNet and m_Address record types 1 and 2,
				// which onCreate reads back to choose the type.
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_UDPPort = if (m_TypServer.selectedItemPosition == 1) 0 else Tree.s_UDPPort
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_Slot = if (m_TypServer.selectedItemPosition == 1) 0 else Tree.s_TCPPort
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_InternalNet = the.App().m_IsEnableGCM
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_SubNet = if (m_TypServer.selectedItemPosition == 1) 1 else 0
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_Address = if (m_TypServer.selectedItemPosition == 2) 1 else 0
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_UM = if (the.App().m_IsLoudVoice) 1 else 0
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_Last = 1
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.m_SystemKey = the.App().m_SystemKey
				the.App().m_ListConnect[the.App().m_NumSelConnect]!!.XMLUpdate()
			}
			//  Сохраняем список подключений
			the.App().SaveListConnect(this)
			m_NameConnect.post { this@ConnectActivity.DisableButton() }
			// The state and counters are reset before the timer starts, so the first tick already
			// animates from zero.
			m_State = stConnect
			m_MaxFrag = maxProgress
			m_CurMaxProgress = maxProgress
			m_NumFrag = 0
			m_CountProgress = 0
			// Cancels a timer left from an earlier attempt before replacing it, so two timers
			// never tick at once.
			if (this::m_tmConnect.isInitialized) m_tmConnect.cancel()
			m_tmConnect = Timer()          // Таймер контроля подключения
			m_tmConnect.schedule(Connect_Tick(), 500, 500)
			val t = Thread(ConnectThread())
			t.start()
		} catch (ex: UnknownHostException) {
			Message(ex.localizedMessage)
		} catch (ex: Exception) {
			Message(ex.localizedMessage)
		}

//  	Сохраняем настройки
		val editor = mSettings!!.edit()

		// Remembers this attempt for ReConnectThread. The password is stored without the system
		// key, which gets its own key.
		editor.putBoolean("Notification", m_EnableGCM.isChecked)
		editor.putBoolean("Dinamic", m_LoudVoice.isChecked)

		editor.putString("Login", m_NameUser.text.toString())
		editor.putString("Password", m_PassWD.text.toString())

		editor.putString("Name Connect", m_NameConnect.text.toString())
		editor.putString("Team", m_Team.toString())
		editor.putInt("UDP", m_UDPPort.text.toString().toInt())
		editor.putInt("TCP", m_TCPPort.text.toString().toInt())
		editor.putInt("Type Server", m_TypServer.selectedItemPosition)
		editor.putString("IP Address", m_IPAddress.text.toString())
		// The delete dialog adjusts this index when an entry before or at it is removed.
		editor.putInt("Position", the.App().m_NumSelConnect)
		editor.putString("System Key", the.App().m_SystemKey)

		editor.apply()
	}

	//  тип запрашиваемой кнфигурации
	fun GetData(aTypTCPData: Int): String {
		// Requests data of the given type over UDP with a random request id, then opens TCP, sends
		// the id and reads a 4-byte length. It reads the encrypted body padded to 8-byte blocks,
		// decrypts it in place and decodes UTF-16LE. Every failure returns "" after showing any
		// message and closing the watchdog and socket.
		try {
			val lIdentUser = UUID.randomUUID()
			val lErrUDP = IntArray(1)
			val lErrLen = IntArray(1)
			Tree.s_Send.TCPData(lIdentUser, aTypTCPData, 0, lErrUDP, lErrLen)
			// A non-zero UDP error aborts with an empty message, so no toast is shown.
			if (lErrUDP[0] != 0) {
				throw ErrorXML("", 0)
			}
			m_Socket = Socket(Tree.s_IPAddress, Tree.s_TCPPort)
			val out = DataOutputStream(m_Socket.getOutputStream())
			val `in` = DataInputStream(m_Socket.getInputStream())
			m_TimerWaitGetDataTCP = Timer()
			// If nothing completes within 30 s, the watchdog closes the socket, and the blocked
			// read then throws.
			m_TimerWaitGetDataTCP!!.schedule(TimerWaitGetDataTCP(), 30000)
			// The 16 bytes follow the code's Windows GUID order. The high half goes as bits 32..63
			// low byte first, then bits 16..31 low byte first, then bits 0..15 low byte first. The
			// low half goes high byte first.
			val lIdentLoUser = lIdentUser.leastSignificantBits
			val lIdentHiUser = lIdentUser.mostSignificantBits
			// Идентификатор передаётся в порядке байтов GUID Windows
			out.write(byteArrayOf((lIdentHiUser shr 32 and 0xFF).toByte(), (lIdentHiUser shr 40 and 0xFF).toByte(), (lIdentHiUser shr 48 and 0xFF).toByte(), (lIdentHiUser shr 56 and 0xFF).toByte(), (lIdentHiUser shr 16 and 0xFF).toByte(), (lIdentHiUser shr 24 and 0xFF).toByte(), (lIdentHiUser and 0xFF).toByte(), (lIdentHiUser shr 8 and 0xFF).toByte(), (lIdentLoUser shr 56 and 0xFF).toByte(), (lIdentLoUser shr 48 and 0xFF).toByte(), (lIdentLoUser shr 40 and 0xFF).toByte(), (lIdentLoUser shr 32 and 0xFF).toByte(), (lIdentLoUser shr 24 and 0xFF).toByte(), (lIdentLoUser shr 16 and 0xFF).toByte(), (lIdentLoUser shr 8 and 0xFF).toByte(),
					(lIdentLoUser and 0xFF).toByte()))
			out.flush()

			val lLenBuf = ByteArray(4)
			try { `in`.readFully(lLenBuf) } catch (e: EOFException) { throw ErrorXML("No Get Len", 0) }
			// Little-endian length: bytes 10 27 00 00 give 0x2710, which is 10000.
			val lDataLen = (lLenBuf[0].toInt() and 255) or (lLenBuf[1].toInt() shl 8 and 0xFF00) or (lLenBuf[2].toInt() shl 16 and 0xFF0000) or (lLenBuf[3].toInt() shl 24 and 0xFF000000.toInt())
			// Replies larger than 10,000,000 bytes are refused.
			if (lDataLen > 10000000) throw ErrorXML("Big data", 0)

			// A non-zero length reported over UDP must match the TCP length.
			if (lErrLen[0] != 0 && lErrLen[0] != lDataLen) throw ErrorXML("different length of data on UDP and TCP", 0)

			// Eight spare bytes leave room for the padding to a whole 8-byte block.
			val lBuf = ByteArray(lDataLen + 8)
			var lCon = true
			var i = 0
			while (lCon) {
				val lLen = `in`.read(lBuf, i, lDataLen + 8 - i)
				if (lLen < 0) {
					break
				}
				i += lLen
				// Reports received bytes against the total for the progress display.
				Tree.s_Send.FragConfig(i, lDataLen)       // Для индикатора ожидания прогресса
				// Stops at the length rounded up to 8. For 10 bytes, (10+7)/8*8 = 16, so reading
				// continues until 16 bytes arrive or the stream ends.
				lCon = i < (lDataLen + 7) / 8 * 8
			}

			if (m_TimerWaitGetDataTCP != null) {
				m_TimerWaitGetDataTCP!!.cancel()
				m_TimerWaitGetDataTCP = null
			}

			if (i >= lDataLen) {
				// The block count rounds up: 10 bytes give 10/8 + 1 = 2 blocks, which means 16
				// bytes are decrypted in place.
				CIdea.Decrypt(lBuf, lBuf, lDataLen / 8 + if (lDataLen % 8 == 0) 0 else 1)
				try {
					if (!m_Socket.isClosed) m_Socket.close()
				} catch (ex: Exception) {
				}
				val s = Charset.forName("UTF-16LE")
				// Only the first lDataLen bytes are decoded, two bytes per UTF-16LE character, so
				// the padding is dropped.
				return String(lBuf, 0, lDataLen, s)
			}
		} catch (e: ErrorXML) {
			if (e.message!!.isNotEmpty()) Message(e.message)
		} catch (e: Exception) {
			Message(e.localizedMessage)
		}
		// Reached after any exception, and also when the stream ended before lDataLen bytes
		// arrived.
		if (m_TimerWaitGetDataTCP != null) {
			m_TimerWaitGetDataTCP!!.cancel()
			m_TimerWaitGetDataTCP = null
		}
		try {
			// If the failure came before m_Socket was ever assigned, reading the lateinit throws,
			// and the empty catch absorbs it.
			if (!m_Socket.isClosed) m_Socket.close()
		} catch (ex: Exception) {
		}

		return ""
	}

	@Suppress("UNUSED_PARAMETER")
	fun onClickSystemKey(v: View?) {
		// Opens the system key screen. On return, onResume recolours the password field to match
		// the key.
		val intent = Intent(s_ConnectActivity, SystemKey::class.java)
		s_ConnectActivity.startActivity(intent)
	}

	/**
	 * Runs once on its own timer thread. Closing the socket unblocks GetData's read, whose catch
	 * then returns "".
	 */
	private inner class TimerWaitGetDataTCP : TimerTask() {
		override fun run() {
			Log.d(TAG, "TimerWaitGetDataTCP")
			try {
				if (!m_Socket.isClosed) m_Socket.close()
			} catch (ex: Exception) {
			}
		}
	}

}
