/*
 * Shows a list of log messages filtered by a start date, an end date, a source and a message type,
 * fetched on a background thread. onCreate builds the views and trims the default range to whole
 * days, and Param copies the filter state onto the buttons. onRefreshLog disables the controls and
 * runs this activity as a Runnable; run calls Tree.s_Send.OpenLog and then GetLogSelect, and posts
 * EndRefresh back to the list's thread. LogArrayAdapter reads its rows straight from
 * Tree.s_Send.m_MesSelect. The static s_LogActivity lets the nested date-picker fragments reach
 * the live screen, and Stop and Close cancel the selection and join the load thread before
 * finishing.
 */
package lkds.kspult

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.view.ContextMenu
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Calendar
import java.util.Date
import kotlin.math.abs
import lkds.alib.CMesDisp
import lkds.alib.CSostDev
import lkds.alib.CTabMessageB
import lkds.alib.ErrorXML
import lkds.alib.RootA
import lkds.smarttool.OnSwipeTouchListener

/**
 * Implements Runnable so the same instance is the body of the load thread, and OnGestureListener
 * so flings over the list can act as back.
 */
class LogActivity : AppCompatActivity() , Runnable,
    GestureDetector.OnGestureListener, View.OnClickListener {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
         * an older instance's teardown cannot clear a newer one. The date-picker fragments
         * dereference it with !!.
         */
        @JvmField var s_LogActivity: LogActivity? = null
        const val TAG = "LogActivity"
        /**
         * onOptionsItemSelected tests these ids as the range IDM_SOURCE_ALL..IDM_SOURCE_OPER, so
         * new source ids must stay contiguous and outside -1 and 1..1000, which that method reads
         * as message types.
         */
        const val IDM_SOURCE_ALL = 1001
        const val IDM_SOURCE_DEV = 1002
        const val IDM_SOURCE_OPER = 1003
    }

    /**
     * Shown while a load runs; EndRefresh puts m_AdapterLogList back, so the list is not drawn
     * from m_MesSelect during the load.
     */
    var m_EmptyAdaper: ArrayAdapter<String>? = null
    var m_AdapterLogList: LogArrayAdapter? = null
    var m_BegLog: Button? = null
    var m_EndLog: Button? = null
    var m_SourseLog: Button? = null
    var m_TypMesLog: Button? = null
    var m_RefreshLog: Button? = null
    var m_ListLog: ListView? = null
    @JvmField var m_ProgressLog: ProgressBar? = null
    var m_CodSource = 0
    /**
     * -1 matches the "all" item of the type menu; the value is passed to OpenLog as is.
     */
    var m_CodTypMes = -1
    /**
     * Set in pairs with m_Flags from the source menu: all gives mask 0 and flags 0, device gives
     * mask 1 and flags 0, and operator gives mask 1 and flags 1. Both go to OpenLog.
     */
    var m_MaskFlags = 0
    var m_Flags = 0
    var m_StrSource: String? = null
    var m_StrTypMes: String? = null
    /**
     * Seven days before now: 7*24*60*60 = 604800 s times 1000L gives 604,800,000 ms in Long
     * arithmetic. onCreate then moves it to 00:00:00.
     */
    var m_Beg: Date = Date(Date().time - 7*24*60*60*1000L)
    var m_End: Date = Date()
    var m_LoadThread: Thread? = null
    var m_Message: String? = null
    /**
     * Last maximum applied to the progress bar; Progress compares it with m_NewProgr so the bar's
     * max is only reset when it changes.
     */
    var m_MaxProgr = 0
    /**
     * Requested maximum and current step, exposed as plain Java fields; Progress copies them onto
     * the bar.
     */
    @JvmField var m_NewProgr = 0
    @JvmField var m_StepProgr = 0
    /**
     * Set first in Close; run checks it after each server call to stop early and to skip the error
     * toast.
     */
    var m_bClosed = false

    var mFloatingButtonFilter: FloatingActionButton? = null
    var mRelativeLayoutFilter: RelativeLayout? = null
    lateinit var mScaleUp: Animation
    lateinit var mScaleDown: Animation

    var mOnSwipeTouchListenerList: OnSwipeTouchListener? = null
    var mOnSwipeTouchListener: OnSwipeTouchListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The night mode is set on the delegate before super.onCreate so the first inflation
        // already uses it.
        if (the.mDarkTheme) {
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        } else {
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        }
        super.onCreate(savedInstanceState)
        val sp = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // In the else branch with the.sRestart set, only the splash layout is shown and the method
        // returns before any field or view below is set up.
        if (sp!!.getString("", "").toString() != localClassName) {
            setContentView(R.layout.activity_log_update)
        } else {
            if (the.sRestart) {
                setContentView(R.layout.activity_splash)
                return
            }
            setContentView(R.layout.activity_log_update)
        }
        s_LogActivity = this
        m_MaxProgr = 0
        m_NewProgr = 0
        m_StepProgr = 0
        m_bClosed = false
        // A null s_Lift makes !! throw, which is caught here like any failure of RName; the screen
        // then shows a toast and closes.
        val liftName: CharSequence = try {
            val lift: CLift = LUActivity.s_Lift!!
            lift.RName()
        } catch (e: Exception) {
            Toast.makeText(applicationContext, resources.getString(R.string.LowResources), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        title = liftName
        m_BegLog = findViewById<View>(R.id.BegLog) as Button
        m_EndLog = findViewById<View>(R.id.EndLog) as Button
        m_SourseLog = findViewById<View>(R.id.SourceLog) as Button
        m_TypMesLog = findViewById<View>(R.id.TypMesLog) as Button
        m_RefreshLog = findViewById<View>(R.id.RefreshLog) as Button
        m_ListLog = findViewById<View>(R.id.LogList) as ListView
        m_ProgressLog = findViewById<View>(R.id.ProgressLog) as ProgressBar
        m_AdapterLogList = LogArrayAdapter(this)
        m_EmptyAdaper = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        mFloatingButtonFilter = findViewById(R.id.fab_filter)
        mFloatingButtonFilter!!.setOnClickListener(this)
        mRelativeLayoutFilter = findViewById(R.id.rl_params)
        mScaleUp = AnimationUtils.loadAnimation(s_LogActivity, R.anim.scale_up)
        mScaleDown = AnimationUtils.loadAnimation(s_LogActivity, R.anim.scale_down)
        // Registering both buttons lets onSetSourseLog and onSetMesLog open the menus built in
        // onCreateContextMenu.
        registerForContextMenu(m_SourseLog)
        registerForContextMenu(m_TypMesLog)
        // Trims the range to whole days: at 14:30 on day 10, m_Beg becomes day 3 at 00:00:00 and
        // m_End becomes day 10 at 23:59:59. set leaves MILLISECOND as it was.
        val cal = Calendar.getInstance()
        with(cal) {
            time = m_Beg
            set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH), 0, 0, 0)
            m_Beg = time
            time = m_End
            set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH), 23, 59, 59)
            m_End = time
        }
        m_StrSource = getString(R.string.Alles)
        m_StrTypMes = getString(R.string.Alles)
        Param()
        val flList = findViewById<View>(R.id.rl_log)
        val activity: AppCompatActivity = this
        mOnSwipeTouchListener = OnSwipeTouchListener(this, flList, activity)
        val listener: GestureDetector.OnGestureListener = this
        val detector = GestureDetector(this, listener)
        // Events go to the gesture detector, and false is returned so the ListView still scrolls
        // and handles clicks.
        m_ListLog!!.setOnTouchListener { view, event ->
            detector.onTouchEvent(event)
            false
        }
    }
    /**
     * A fling counts only when horizontal movement beats vertical, exceeds 200 px and its speed
     * exceeds 100 px/s, and only rightward swipes go back. For example, x from 100 to 400 with y
     * moving 50 at 800 px/s goes back. A null e1 throws on !! and is ignored.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        try {
            val diffY = e2.y - e1!!.y
            val diffX = e2.x - e1.x
            if (abs(diffX) > abs(diffY)) {
                if (abs(diffX) > 200.0f && abs(velocityX) > 100.0f) {
                    if (diffX > 0) {
                        onBackPressed()
                    }
                }
            }
        } catch (_: Exception) {

        }
        return false
    }
    /**
     * The remaining gesture callbacks only satisfy the interface and consume nothing.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {

    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {

    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    /**
     * The type menu holds -1 for all, 37 items built from RootA.ConvNum of state codes 0..24, 26
     * and 32..42, and 43 items with ids 1..43 from CTabMessageB. Any of these ids is taken as a
     * type filter only if it is -1 or in 1..1000.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        when (v!!.id) {
            R.id.SourceLog -> {
                menu.add(0, IDM_SOURCE_ALL, 0, R.string.Alles)
                menu.add(0, IDM_SOURCE_DEV, 0, R.string.FromEquimp)
                menu.add(0, IDM_SOURCE_OPER, 0, R.string.FromOper)
            }
            R.id.TypMesLog -> {
                menu.add(0, -1, 0, R.string.Alles)
                menu.add(0, RootA.ConvNum(0), 0, CSostDev.naimSost(0))
                menu.add(0, RootA.ConvNum(1), 0, CSostDev.naimSost(1))
                menu.add(0, RootA.ConvNum(2), 0, CSostDev.naimSost(2))
                menu.add(0, RootA.ConvNum(3), 0, CSostDev.naimSost(3))
                menu.add(0, RootA.ConvNum(4), 0, CSostDev.naimSost(4))
                menu.add(0, RootA.ConvNum(5), 0, CSostDev.naimSost(5))
                menu.add(0, RootA.ConvNum(6), 0, CSostDev.naimSost(6))
                menu.add(0, RootA.ConvNum(7), 0, CSostDev.naimSost(7))
                menu.add(0, RootA.ConvNum(8), 0, CSostDev.naimSost(8))
                menu.add(0, RootA.ConvNum(9), 0, CSostDev.naimSost(9))
                menu.add(0, RootA.ConvNum(10), 0, CSostDev.naimSost(10))
                menu.add(0, RootA.ConvNum(11), 0, CSostDev.naimSost(11))
                menu.add(0, RootA.ConvNum(12), 0, CSostDev.naimSost(12))
                menu.add(0, RootA.ConvNum(13), 0, CSostDev.naimSost(13))
                menu.add(0, RootA.ConvNum(14), 0, CSostDev.naimSost(14))
                menu.add(0, RootA.ConvNum(15), 0, CSostDev.naimSost(15))
                menu.add(0, RootA.ConvNum(16), 0, CSostDev.naimSost(16))
                menu.add(0, RootA.ConvNum(17), 0, CSostDev.naimSost(17))
                menu.add(0, RootA.ConvNum(18), 0, CSostDev.naimSost(18))
                menu.add(0, RootA.ConvNum(19), 0, CSostDev.naimSost(19))
                menu.add(0, RootA.ConvNum(20), 0, CSostDev.naimSost(20))
                menu.add(0, RootA.ConvNum(21), 0, CSostDev.naimSost(21))
                menu.add(0, RootA.ConvNum(22), 0, CSostDev.naimSost(22))
                menu.add(0, RootA.ConvNum(23), 0, CSostDev.naimSost(23))
                menu.add(0, RootA.ConvNum(24), 0, CSostDev.naimSost(24))
                menu.add(0, RootA.ConvNum(26), 0, CSostDev.naimSost(26))
                menu.add(0, RootA.ConvNum(32), 0, CSostDev.naimSost(32))
                menu.add(0, RootA.ConvNum(33), 0, CSostDev.naimSost(33))
                menu.add(0, RootA.ConvNum(34), 0, CSostDev.naimSost(34))
                menu.add(0, RootA.ConvNum(35), 0, CSostDev.naimSost(35))
                menu.add(0, RootA.ConvNum(36), 0, CSostDev.naimSost(36))
                menu.add(0, RootA.ConvNum(37), 0, CSostDev.naimSost(37))
                menu.add(0, RootA.ConvNum(38), 0, CSostDev.naimSost(38))
                menu.add(0, RootA.ConvNum(39), 0, CSostDev.naimSost(39))
                menu.add(0, RootA.ConvNum(40), 0, CSostDev.naimSost(40))
                menu.add(0, RootA.ConvNum(41), 0, CSostDev.naimSost(41))
                menu.add(0, RootA.ConvNum(42), 0, CSostDev.naimSost(42))
                for (i in 1 until 44) {
                    menu.add(0, i, 0, CTabMessageB.Message(i))
                }
            }
        }
    }

    /**
     * Context-menu picks land here. A source id stores its label and flag pair, while -1 or
     * 1..1000 becomes m_CodTypMes with its title as the label. Either way Param refreshes the
     * buttons; nothing reloads until Refresh is pressed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId in IDM_SOURCE_ALL..IDM_SOURCE_OPER) {
            m_CodSource = item.itemId
            m_StrSource = item.title.toString()
            when (item.itemId) {
                IDM_SOURCE_ALL -> {
                    m_Flags = 0
                    m_MaskFlags = m_Flags
                }
                IDM_SOURCE_DEV -> {
                    m_Flags = 0
                    m_MaskFlags = 1
                }
                IDM_SOURCE_OPER -> {
                    m_Flags = 1
                    m_MaskFlags = 1
                }
            }
            Param()
            return true
        }
        if (item.itemId == -1 || item.itemId in 1 until 1001) {
            m_CodTypMes = item.itemId
            m_StrTypMes = item.title.toString()
            Param()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Both menus share the handling in onOptionsItemSelected.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        if (s_LogActivity === this) s_LogActivity = null
        super.onDestroy()
    }

    /**
     * Stop runs Close on a new thread because Close joins the load thread, which would block the
     * UI thread here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
        Stop()
    }

    /**
     * Callable from the load thread; the toast is posted to the list's thread. The posted block
     * reads m_Message when it runs, so two quick calls can both show the later text.
     */
    fun Message(aMessage: String?) {
        m_Message = aMessage
        try {
            m_ListLog?.post {
                if (applicationContext != null && m_Message != null) {
                    Toast.makeText(applicationContext, m_Message, Toast.LENGTH_LONG).show()
                }
            }
        } catch (ex: Exception) {
            println("Message")
        }
    }

    /**
     * Touches the progress bar, so it must run on the UI thread, as it does from onRefreshLog and
     * EndRefresh.
     */
    fun Progress() {
        if (m_NewProgr != m_MaxProgr) {
            m_MaxProgr = m_NewProgr
            m_ProgressLog!!.max = m_MaxProgr
        }
        m_ProgressLog!!.progress = m_StepProgr
    }

    /**
     * Formats each date as day.month.year with two digits each. MONTH is zero-based, so 0 prints
     * as 01, and the year is shown minus 2000, so 2009 prints as 09. It also re-enables Refresh.
     */
    fun Param() {
        val cal = Calendar.getInstance()
        cal.time = m_Beg
        val sBeg =
            String.format("%02d.%02d.%02d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR) - 2000)
        m_BegLog!!.text = sBeg
        cal.time = m_End
        val sEnd = String.format(
            "%02d.%02d.%02d",
            cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.YEAR) - 2000
        )
        m_EndLog!!.text = sEnd
        m_SourseLog!!.text = m_StrSource
        m_TypMesLog!!.text = m_StrTypMes
        m_RefreshLog!!.isEnabled = true
    }

    fun Stop() {
        object : Thread() {
            override fun run() {
                Close()
            }
        }.start()
    }

    /**
     * m_bClosed is set before anything else so a running load stops at its next check. The thread
     * is interrupted and then joined, so finish comes only after run returns.
     */
    fun Close() {
        m_bClosed = true
        Tree.s_Send.CancelSelect()
        if (m_LoadThread != null) {
            try {
                m_LoadThread!!.interrupt()
            } catch (_: SecurityException) {
            }
            try {
                m_LoadThread!!.join()
            } catch (_: InterruptedException) {
            }
        }
        finish()
    }

    /**
     * Uses the platform fragment manager that matches the android.app DialogFragment.
     */
    fun onSetBegLog(v: View?) {
        val newFragment: DialogFragment = DatePickerBeg()
        newFragment.show(fragmentManager, "datePicker")
    }

    /**
     * A nested class without inner holds no outer reference, so it reaches the screen through
     * s_LogActivity. The picker's max date is the current end, so the start cannot pass it.
     */
    class DatePickerBeg : DialogFragment(), DatePickerDialog.OnDateSetListener {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val cal = Calendar.getInstance()
            cal.time = s_LogActivity!!.m_Beg
            val dpd = DatePickerDialog(
                activity, this,
                cal.get(Calendar.YEAR), cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]
            )
            dpd.datePicker.maxDate = s_LogActivity!!.m_End.time
            return dpd
        }

        override fun onDateSet(
            view: DatePicker,
            year: Int,
            month: Int,
            day: Int
        ) {
            val cal = Calendar.getInstance()
            // The indexed set is Calendar.set(year, month, day, 0, 0, 0), the start of the chosen
            // day; milliseconds keep their current value.
            cal[year, month, day, 0, 0] = 0
            s_LogActivity!!.m_Beg = cal.time
            // Param is posted to the button's thread so the labels change on the UI thread.
            s_LogActivity!!.m_BegLog!!.post { s_LogActivity!!.Param() }
        }
    }

    fun onSetEndLog(v: View?) {
        val newFragment: DialogFragment = DatePickerEnd()
        newFragment.show(fragmentManager, "datePicker")
    }

    class DatePickerEnd : DialogFragment(), DatePickerDialog.OnDateSetListener {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val cal = Calendar.getInstance()
            cal.time = s_LogActivity!!.m_End
            val dpd = DatePickerDialog(
                activity, this,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
            )
            // The end lies between the chosen start and today.
            dpd.datePicker.minDate = s_LogActivity!!.m_Beg.time
            dpd.datePicker.maxDate = System.currentTimeMillis()
            return dpd
        }

        override fun onDateSet(
            view: DatePicker,
            year: Int,
            month: Int,
            day: Int
        ) {
            val cal = Calendar.getInstance()
            // Calendar.set(year, month, day, 23, 59, 59) takes in the whole chosen day.
            cal[year, month, day, 23, 59] = 59
            s_LogActivity!!.m_End = cal.time
            s_LogActivity!!.m_EndLog!!.post { s_LogActivity!!.Param() }
        }
    }

    /**
     * Opens the source menu registered for this view in onCreate.
     */
    fun onSetSourseLog(v: View?) {
        openContextMenu(v)
    }

    fun onSetMesLog(v: View?) {
        openContextMenu(v)
    }

    /**
     * All five controls are disabled so the filter cannot change mid-load. EndRefresh re-enables
     * four of them, and Refresh comes back with the next Param call. The list switches to the
     * empty adapter before the thread starts.
     */
    fun onRefreshLog(v: View?) {
        m_RefreshLog!!.startAnimation(mScaleUp)
        m_RefreshLog!!.startAnimation(mScaleDown)
        m_BegLog!!.isEnabled = false
        m_EndLog!!.isEnabled = false
        m_SourseLog!!.isEnabled = false
        m_TypMesLog!!.isEnabled = false
        m_RefreshLog!!.isEnabled = false
        m_NewProgr = 0
        m_StepProgr = 0
        Progress()
        m_ListLog!!.adapter = m_EmptyAdaper
        m_LoadThread = Thread(this)
        m_LoadThread!!.start()
    }

    /**
     * Runs on the UI thread via post from run. Putting the real adapter back makes the list
     * re-read getCount from m_MesSelect; the filter panel is hidden and progress is reset.
     */
    fun EndRefresh() {
        m_ListLog!!.adapter = m_AdapterLogList
        mRelativeLayoutFilter!!.visibility = View.GONE
        m_NewProgr = 0
        m_StepProgr = 0
        Progress()
        m_BegLog!!.isEnabled = true
        m_EndLog!!.isEnabled = true
        m_SourseLog!!.isEnabled = true
        m_TypMesLog!!.isEnabled = true
    }

    /**
     * OpenLog writes into the one-element array, and a_MesLog[0] is then passed to GetLogSelect.
     * An ErrorXML shows a toast unless closing and still reaches EndRefresh, but a closed screen
     * returns without it. Other exception types are not caught here.
     */
    override fun run() {
        val a_MesLog = IntArray(1)
        try {
            Tree.s_Send.OpenLog(
                a_MesLog, m_Beg, m_End,
                LUActivity.s_Lift!!.m_IdentDB, m_CodTypMes, 0, 0,
                m_MaskFlags, m_Flags, "", "", ""
            )
            if (m_bClosed) return
            Tree.s_Send.GetLogSelect(LUActivity.s_Lift!!.m_IdentDB, a_MesLog[0])
            if (m_bClosed) return
        } catch (e: ErrorXML) {
            if (!m_bClosed) {
                Message(e.m_Message)
            }
        }
        try {
            m_ListLog!!.post { EndRefresh() }
        } catch (ex: Exception) {
            println("Message")
        }
    }

    /**
     * The filter button toggles the parameter panel between GONE and VISIBLE.
     */
    override fun onClick(view: View?) {
        if (view!!.id == R.id.fab_filter) {
            mFloatingButtonFilter!!.startAnimation(mScaleUp)
            mFloatingButtonFilter!!.startAnimation(mScaleDown)
            if (mRelativeLayoutFilter!!.visibility == View.GONE) {
                mRelativeLayoutFilter!!.visibility = View.VISIBLE
            } else {
                mRelativeLayoutFilter!!.visibility = View.GONE
            }
        }
    }

    /**
     * The row count and contents come from Tree.s_Send.m_MesSelect, not from the adapter's own
     * list, so the list shows whatever that selection holds when drawn.
     */
    inner class LogArrayAdapter : ArrayAdapter<Any> {
        constructor(context: Context) : super(context, R.layout.item_log_lu)

        override fun getCount(): Int {
            return Tree.s_Send.m_MesSelect.size()
        }

        /**
         * Rows reuse convertView. Parse_Event fills the one-element arrays. The position check
         * covers a selection that shrank after getCount. If Parse_Event returns false or throws,
         * the row is returned unchanged, so a reused view keeps its previous text and icon.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val rowView: View = convertView ?: inflater.inflate(R.layout.item_log_lu, parent, false)
            val tvDate = rowView.findViewById<View>(R.id.tv_date) as TextView
            val tvMessage = rowView.findViewById<View>(R.id.tv_message) as TextView
            val ivSost = rowView.findViewById<View>(R.id.iv_sost) as ImageView
            val a_IDbase = IntArray(1)
            val a_IdentDev = LongArray(1)
            val a_TypMes = IntArray(1)
            val a_Time = arrayOf(Date(0))
            val a_SostDev = IntArray(1)
            val a_Source = IntArray(1)
            val a_Icon = IntArray(1)
            val a_Class = IntArray(1)
            val a_Adress = IntArray(1)
            val a_Line = IntArray(1)
            val SD = CSostDev()
            val Message = arrayOf("")
            val cal = Calendar.getInstance()
            if (position < Tree.s_Send.m_MesSelect.size()) {
                try {
                    if ((Tree.s_Send.m_MesSelect.valueAt(position) as CMesDisp).Parse_Event(
                            a_IDbase, a_IdentDev, a_TypMes, a_Time,
                            a_SostDev, a_Source, a_Icon, a_Class, a_Adress, a_Line, SD, Message
                        )
                    ) {
                        cal.time = a_Time[0]
                        val strTime = String.format(
                            "%02d.%02d.%02d %02d:%02d:%02d ",
                            cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR) - 2000,
                            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND))
                        tvDate.text = strTime
                        tvMessage.text = Message[0]
                        // Icon column from the state bits: bit 2 clear gives 0, bit 2 with bit 4
                        // gives 2, and bit 2 alone gives 1. So 6 gives 2, 2 gives 1, and 4 gives
                        // 0.
                        val nn = if ((a_SostDev[0] and 2) != 0) {
                            if ((a_SostDev[0] and 4) != 0) 2 else 1
                        } else {
                            0
                        }
                        // With bit 1 set, the fixed icon m_Icon[0][0] is used whatever the other
                        // bits are: for example, 7 gives [0][0]. Otherwise the row is indexed by
                        // a_Icon[0] and the column by nn.
                        ivSost.setImageResource(
                            if ((a_SostDev[0] and 1) == 0)
                                the.App().m_Icon[a_Icon[0]][nn] else the.App().m_Icon[0][0])
                    }
                } catch (e: Exception) {
                    // An out-of-range icon index or a parse failure lands here; the row is logged
                    // and left as is.
                    println(TAG + "@LogArrayAdapter.getView - " + e.message)
                }
            }
            return rowView
        }
    }
}
