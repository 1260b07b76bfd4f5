/*
 * Shows a lift device's battery state and lets the user start or cancel a battery test. onCreate
 * subscribes to the device's messages and starts a timer whose task calls SendMes every 2000 ms.
 * Replies wait in the shared s_Queue until HandlingPack drains them. Each battery reply becomes a
 * SamplTest and updates the voltages, status text and next-autotest time, then the graph view is
 * redrawn. The static s_BatteryActivity points at the live instance; Close, or onDestroy while
 * that pointer still matches, cancels the timer and unsubscribes.
 */
package lkds.kspult

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.Vector

import lkds.alib.CDev
import lkds.alib.CMes
import lkds.alib.CMesDisp
import lkds.alib.CPackMes
import lkds.alib.InpMesQueue
import lkds.smarttool.OnSwipeTouchListener

public class BatteryActivity : AppCompatActivity() {
	var m_AddrBattery: TextView? = null
	var m_StatusBattery: TextView? = null
	@JvmField
	var m_GrafBattery: GrafBattery? = null
	/**
	 * Voltage fields hold a raw reply byte multiplied by OneSampl, so the same byte gives a
	 * different value for each device type.
	 */
	var m_Ufinish: Float = 0F
	var m_Ustart: Float = 0F
	var m_Uzar: Float = 0F
	/**
	 * Byte 5 of the latest reply, shown in the status text while a test runs.
	 */
	var m_TimeTest: Int = 0
	var m_Message: String? = null
	var m_IsTest: Boolean = false
	var m_tmAskBatt: Timer = Timer()
	/**
	 * Byte 6 of the latest reply, kept unmasked beyond 0xFF; bit 0 means a test is running, bit 1
	 * selects Good and bit 2 selects Bad.
	 */
	var m_Flag: Int = 0
	internal var m_ArrSamplTest: ArrSamplTest = ArrSamplTest()

	var m_NextAvtoTest = Date()

	/**
	 * Set by HandlingPack and cleared by onPrepareOptionsMenu once it rebuilds the menu, so the
	 * menu is rebuilt only after a change.
	 */
	var m_NewMenu = false

	override fun onCreate(savedInstanceState: Bundle?) { //Переопределяемый метод создания activity.
		if (the.mDarkTheme)
			delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
		else
			delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
		super.onCreate(savedInstanceState)
		//Прочитать настройки.
		val shPref: SharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE); //Прочитать настройки
		val str = "${shPref.getString("", "" )}"
		// When the saved setting equals this activity's class name and the restart flag is set,
		// only the splash layout is shown. No views, timer, subscription or static pointer are set
		// up on that path.
		if ((str == localClassName) && the.sRestart)
			setContentView(R.layout.activity_splash)
		else {
			setContentView(R.layout.activity_battery)
			m_AddrBattery = findViewById<View>(R.id.AddrBattery) as TextView
			m_StatusBattery = findViewById<View>(R.id.StatusBattery) as TextView
			m_GrafBattery = findViewById<View>(R.id.grafBattery1) as GrafBattery
			// If the lift or its name can't be read, the activity shows a toast and ends before
			// anything is subscribed.
			try {
				m_AddrBattery!!.setText(LUActivity.s_Lift!!.RName()) //R.id.AddrBattery
			} catch (e: Exception) {
				Toast.makeText(this.getApplicationContext(), resources.getString(R.string.LowResources), Toast.LENGTH_LONG).show()
				this.finish()
				return
			}
			// The device type picks the scale used in HandlingPack: for example a raw 200 gives
			// 200 × 0.017 = 3.4 on an LB7 and 200 × 0.0632 = 12.64 otherwise.
			if (LUActivity.s_Lift!!.m_pDev.m_TypDev == CDev.tdLB7) {
				MaxVolt = 6
				OneSampl = 0.017F
			}
			else {
				MaxVolt = 15
				OneSampl = 0.0632F
			}
			s_IsQuit = false
			s_BatteryActivity = this
			setTitle(R.string.title_activity_battery)
			var Mes: CMesDisp = CMesDisp() //Подписаться на сообщения аппарата.
			Mes.Create_SubscMsg(LUActivity.s_Lift!!.m_IdentDB, 1)
			Tree.s_Send.SendMes(Mes)
			// The first poll goes out at once. Later polls follow every 2000 ms on the timer's own
			// thread.
			m_tmAskBatt?.schedule(AskBatt_Tick(), 0, 2000)
			mOnSwipeTouchListener = OnSwipeTouchListener(this, findViewById<View>(R.id.grafBattery1), this)
		}
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		if (m_NewMenu) {
			// If access 15 is refused, m_NewMenu stays true and the rebuild is tried again on the
			// next prepare.
			if (LUActivity.s_Lift!!.EnableAccess(15)) {
				m_NewMenu = false
				menu.clear()
				if (m_IsTest)
					menu.add(0, IDM_STOP_TEST, 0, R.string.StopTest)
				else
					menu.add(0, IDM_START_TEST, 0, R.string.StartTest)
			}
		}
		return true
	}

	override fun onDestroy() {
		m_tmAskBatt?.cancel()
		// Close clears s_BatteryActivity first, so a destroy after Close sends no second
		// unsubscribe.
		if (s_BatteryActivity === this) { s_BatteryActivity = null
			// left without Close (turned, or closed by the system): its subscription ends here
			val Mes = CMesDisp(); Mes.Create_SubscMsg(LUActivity.s_Lift!!.m_IdentDB, 0); Tree.s_Send.SendMes(Mes) }
		super.onDestroy()
	}

	override fun onBackPressed() {
		super.onBackPressed()
		overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed);
		Stop()
	}

	/**
	 * Close runs on a new thread, so the back handler returns before the unsubscribe message is
	 * sent.
	 */
	public fun Stop() {
		(object: Thread() {
			override fun run() {
				this@BatteryActivity.Close()
			}
		}).start()
	}

	fun Close() {
		m_tmAskBatt?.cancel() //Остановить опрос состояния аппарата.
		var Mes: CMesDisp = CMesDisp() //Сообщить о необходимости отписаться.
		Mes.Create_SubscMsg(LUActivity.s_Lift!!.m_IdentDB, 0)
		Tree.s_Send.SendMes(Mes)
		s_IsQuit = true
		s_BatteryActivity = null
		m_ArrSamplTest.clear()
		finish() //Закрыть окно.
	}

	public fun Message(aMessage: String?) { //( aMessage : String)
		m_Message = aMessage
		try {
			// The toast reads m_Message when it runs on the UI thread, so a newer call made before
			// then shows the newer text. On the splash path the graph view is null, and the
			// exception is caught and printed.
			m_GrafBattery!!.post(Runnable { Toast.makeText(getApplicationContext(), m_Message, Toast.LENGTH_LONG).show() })
		} catch (e: Exception) {
			println("Message")
		}
	}

	fun SendMes(aSubServ18: CMes.subServ18?, aBody: ByteArray?, aLen: Int) { //(aSubServ18 : subServ18; aBody : Array of Byte; aLen : integer)
		// The body is wrapped in a device message addressed by the lift's UM, slot and bus
		// address. It is then packed and sent to the server as a type 8 message for the lift's
		// database ident.
		var mes: CMes = CMes(LUActivity.s_Lift!!.m_NumUM, LUActivity.s_Lift!!.m_NumSLOT, 0xFF, 0x0F, LUActivity.s_Lift!!.m_pDev.m_AdrBus, aSubServ18!!, aBody!!, aLen)
		var pack: CPackMes = CPackMes()
		pack.AddMes(mes)
		var Mes: CMesDisp = CMesDisp() //выслать собщение на сервер.
		Mes.Create_SendMsg(LUActivity.s_Lift!!.m_IdentDB, 8, pack.Len(), pack.Body())
		Tree.s_Send.SendMes(Mes)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean { //Create menu
		// The menu starts empty; its single item is added by onPrepareOptionsMenu after the first
		// reply arrives.
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		var result : Boolean = true
		when (item?.itemId) {
			IDM_START_TEST -> {
				m_ArrSamplTest.clear()
				// Starting a test discards earlier samples and sends body {1, 0}, whereas a plain
				// poll sends {0, 0}.
				SendMes(CMes.subServ18(CMes.subServ18.saTestBatt), byteArrayOf(1, 0), 2)
			}
			IDM_STOP_TEST -> {
				ConfirmDialogFragment().show(fragmentManager, "")
			}
			else -> {
				result = super.onOptionsItemSelected(item)
			}
		}
		return result
	}

	fun HandlingPack() {
		var mes: CMes = CMes()
		// One CMes object is reused for every queued message until the queue is empty.
		while (s_Queue.Read(mes)) {
			if (mes.m_iAsk.m_Value == CMes.askFromMain.amServ18) {
				if (mes.IsGood()) {
					// Only good amServ18 replies whose byte 2 is 11 are handled; all others are
					// dropped.
					when (mes.at(2)) {
						11 -> {
							var Value : ByteArray = ByteArray(34)
							mes.Conv6To8(44, 2, Value, 34)
							// Bytes 1 to 7 of the converted buffer fill the sample fields in
							// order: current, full, start, finish, test time, flags and next.
							var sampl: SamplTest = SamplTest(Value[1].toInt() and 0xFF, Value[2].toInt() and 0xFF, Value[3].toInt() and 0xFF, Value[4].toInt() and 0xFF, Value[5].toInt() and 0xFF, Value[6].toInt() and 0xFF, Value[7].toInt() and 0xFF)
							m_ArrSamplTest.add(sampl)
							var IsTest = m_IsTest
							m_IsTest = (Value[6].toInt() and 1) != 0
							// The menu is rebuilt on the first sample and afterwards only when bit
							// 0 of the flags changes.
							if (m_ArrSamplTest.size == 1) {
								m_NewMenu = true
								invalidateOptionsMenu()
							} else {
								if ((!IsTest) && m_IsTest) {
									m_NewMenu = true
									invalidateOptionsMenu()
								}
								if ((IsTest) && (!m_IsTest)) {
									m_NewMenu = true
									invalidateOptionsMenu()
								}
							}
							m_TimeTest = Value[5].toInt() and 0xFF
							if (m_IsTest)
								m_StatusBattery!!.setText(String.format(getString(R.string.Left), m_TimeTest))
							else if ((Value[6].toInt() and 6) == 0)
								m_StatusBattery!!.setText(R.string.NotKnown)
							else {
								// If bits 1 and 2 are both set, Bad is written last and stays.
								if ((Value[6].toInt() and 2) != 0)
									m_StatusBattery!!.setText(R.string.Good)
								if ((Value[6].toInt() and 4) != 0)
									m_StatusBattery!!.setText(R.string.Bad)
							}
							//Время до следующего автотеста задано в интервалах по 20 минут.
							m_NextAvtoTest.setTime(System.currentTimeMillis() + ((Value[7].toInt() and 0xFF) * 1200000))
							m_Flag = Value[6].toInt() and 0xFF
							m_Uzar = (Value[2].toInt() and 0xFF) * OneSampl
							m_Ustart = (Value[3].toInt() and 0xFF) * OneSampl
							m_Ufinish = (Value[4].toInt() and 0xFF) * OneSampl
							try {
								// The redraw is posted to the view's thread because this method
								// may run off the UI thread.
								m_GrafBattery!!.post(Runnable { m_GrafBattery!!.invalidate() })
							} catch (e : Exception) {
								println("m_GrafBattery.invalidate")
							}
						}
					}

				}
			}
		}
	}

	inner class SamplTest(aUUCur: Int, aUFull: Int, aUStart: Int, aUFinish: Int, aTTest: Int, aFLags: Int, aTNext: Int) {
		/**
		 * Stamped with the time the reply was handled.
		 */
		var m_Time: Date = Date()
		var m_UCur: Int = aUUCur
		var m_UFull: Int = aUFull
		var m_UStart: Int = aUStart
		var m_UFinish: Int = aUFinish
		var m_TTest: Int = aTTest
		var m_FLags: Int = aFLags
		var m_TNext: Int = aTNext
	}

	companion object {
		@JvmField
		var s_BatteryActivity: BatteryActivity? = null
		@JvmField
		var s_IsQuit: Boolean = false
		@JvmField
		var s_Queue: InpMesQueue = InpMesQueue() //Очередь входящих сообщений
		private const val IDM_START_TEST: Int = 101
		private const val IDM_STOP_TEST: Int = 102
		var OneSampl: Float = 0.0632F
		var MaxVolt: Int = 15
	}

	inner class AskBatt_Tick : TimerTask() {
		public override fun run() {
			var mes: CMes.subServ18 = CMes.subServ18(CMes.subServ18.saTestBatt)
			var body: ByteArray = byteArrayOf(0, 0)
			SendMes(mes, body, body.size)
		}
	}

	class ArrSamplTest : Vector<SamplTest>() {
		override public fun contains(SamplTest: SamplTest): Boolean {
			return super.contains(SamplTest)
		}

		override public fun indexOf(SamplTest: SamplTest): Int {
			return super.indexOf(SamplTest)
		}

		override public fun lastIndexOf(SamplTest: SamplTest): Int {
			return super.lastIndexOf(SamplTest)
		}

		override public fun remove(SamplTest: SamplTest): Boolean {
			return super.remove(SamplTest)
		}

		public override fun removeAt(index: Int): SamplTest {
			return super.removeAt(index)
		}

		public override val size: Int
			get() = super.size

		/**
		 * Returns 0 for an empty list. Values are masked bytes, so the result is 0 to 255.
		 */
		public fun MaxUCur(): Int {
			var Max : Int = 0
			for (i in 0 until size) {
				if (Max < get(i)!!.m_UCur)
					Max = get(i)!!.m_UCur
			}
			return Max
		}

		public fun MinUCur() : Int {
			// Starts at 255, the largest masked byte, so an empty list returns 255.
			var Min : Int = 255
			for (i in 0 until size) {
				if (Min > get(i)!!.m_UCur)
					Min = get(i)!!.m_UCur
			}
			return Min
		}

		companion object {
			private const val serialVersionUID: Long = 1
		}
	}

	var mOnSwipeTouchListener: OnSwipeTouchListener? = null

	val limCountWait = 24

	class ConfirmDialogFragment : DialogFragment() {
		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			// Use the Builder class for convenient dialog construction
			val builder = AlertDialog.Builder(activity)
			builder.setMessage(R.string.ConfirmCancelTest)
				.setPositiveButton(R.string.Yes,
					DialogInterface.OnClickListener { dialog, id ->
						var mes: CMes.subServ18 = CMes.subServ18(CMes.subServ18.saTestBatt)
						// Confirming sends body {2, 0}; the cast requires the dialog to be shown
						// from this activity.
						var body: ByteArray = byteArrayOf(2, 0)
						(activity as BatteryActivity).SendMes(mes, body, 2)
						})
				.setNegativeButton(R.string.No,
					DialogInterface.OnClickListener { dialog, id ->
						// User cancelled the dialog
					})
			// Create the AlertDialog object and return it
			return builder.create()
		}
	}
}
