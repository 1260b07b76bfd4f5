/*
 * Shows a statistics graph for the lift held in LUActivity.s_Lift over a date range, with buttons
 * to choose the begin and end dates, an interval and a type, and to step the range back or
 * forward. Each of these changes, and onCreate itself, goes through StartLoad, which refreshes the
 * labels with Param, disables the buttons and runs the activity itself on a background thread. run
 * fetches default parameters once, then asks the graph's m_Stat to load, and posts the redraw, the
 * progress update and the button re-enable back to the UI thread. The date pickers reach the live
 * activity through the static s_StatMove, which onCreate sets and which back navigation or a
 * failed first load clears.
 */
package lkds.kspult

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import java.util.Calendar
import java.util.Date

import lkds.alib.ErrorXML
import lkds.smarttool.OnSwipeTouchListener

/**
 * Implements Runnable so that the activity itself is the body of each load thread started by
 * StartLoad.
 */
class StatMove : AppCompatActivity(), Runnable {

    var m_MoveAddr: TextView? = null
    var m_BegMove: Button? = null
    var m_EndMove: Button? = null
    var m_IntervMove: Button? = null
    var m_TypMove: Button? = null
    var m_PrevMove: Button? = null
    var m_NextMove: Button? = null
    /**
     * Progress() reads this bar, together with m_NewProgr and m_StepProgr, when it runs on the UI
     * thread.
     */
    @JvmField var m_ProgressMove: ProgressBar? = null
    var m_GrafMove: GrafMove? = null

    /**
     * The maximum last applied to the progress bar, so that Progress() only touches the bar's max
     * when m_NewProgr differs from it.
     */
    var m_MaxProgr: Int = 0
    @JvmField var m_NewProgr: Int = 0
    @JvmField var m_StepProgr: Int = 0
    /**
     * Stays false until the first background run has fetched the default range and interval. After
     * that, run skips the fetch and only reloads.
     */
    var m_bExist = false
    /**
     * Set by onBackPressed. run checks it after the parameter fetch and returns at once if the
     * screen has closed.
     */
    var m_bClosed = false
    var m_Interval = IDM_INTERVAL1
    var m_Typ = IDM_TOTL_ON_GP
    /**
     * The range starts at 00:00:00 of its first day and ends at 23:59:59 of its last day, which
     * the step arithmetic in onPrevMove and onNextMove relies on.
     */
    var m_Beg: Date = Date()
    var m_End: Date = Date()
    var m_Message: String? = null
    /**
     * Holds only the most recent load thread, and StartLoad replaces it on each call.
     * onBackPressed interrupts and joins this one.
     */
    var m_LoadThread: Thread? = null

    var mOnSwipeTouchListener: OnSwipeTouchListener? = null

    override fun onCreateContextMenu(menu: ContextMenu, v: View?,
                                     menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Both buttons are registered for context menus in onCreate. Each gets its own item list,
        // and the chosen item comes back through onContextItemSelected.
        when(v!!.id){
            R.id.IntervMove->{
                menu.add(0, IDM_INTERVAL1, 0,   R.string.hour1)
                menu.add(0, IDM_INTERVAL2, 0,   R.string.hour2)
                menu.add(0, IDM_INTERVAL3, 0,   R.string.hour3)
                menu.add(0, IDM_INTERVAL4, 0,   R.string.hour4)
                menu.add(0, IDM_INTERVAL6, 0,   R.string.hour6)
                menu.add(0, IDM_INTERVAL12,0,  R.string.hour12)
                menu.add(0, IDM_INTERVAL24,0,  R.string.hour24)
            }
            R.id.TypMove->{
                menu.add(0, IDM_TOTL_ON_GP, 0,  R.string.TotOnMD)
                menu.add(0, IDM_TIM_JOB_GP, 0,  R.string.TimJobMD)
                menu.add(0, IDM_TOTL_ON_DR, 0,  R.string.TotOnDD)
                menu.add(0, IDM_TIM_JOB_DR, 0,  R.string.TimJobDD)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The night mode is set before super.onCreate so that the layout inflates with the chosen
        // theme.
        if (the.mDarkTheme) delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)

        val mSettings: SharedPreferences? = this.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // When the stored setting equals this activity's class name and the.sRestart is set, only
        // the splash layout is shown. None of the fields below are initialised in that case, and
        // no load starts.
        if ((mSettings!!.getString("", "").toString() == localClassName) && (the.sRestart)) setContentView(R.layout.activity_splash)
        else {
            setContentView(R.layout.activity_stat_move)
            s_StatMove = this

            m_MaxProgr = 0
            m_NewProgr = 0
            m_StepProgr = 0

            m_bExist = false
            m_bClosed = false

            m_MoveAddr = findViewById<View>(R.id.MoveAddres) as TextView
            m_BegMove = findViewById<View>(R.id.BegMove) as Button
            m_EndMove = findViewById<View>(R.id.EndMove) as Button
            m_IntervMove = findViewById<View>(R.id.IntervMove) as Button
            m_TypMove = findViewById<View>(R.id.TypMove) as Button
            m_PrevMove = findViewById<View>(R.id.PrevMove) as Button
            m_NextMove = findViewById<View>(R.id.NextMove) as Button
            m_ProgressMove = findViewById<View>(R.id.ProgressMove) as ProgressBar
            m_GrafMove = findViewById<View>(R.id.MoveGraf) as GrafMove
            // If there is no current lift, the !! throws. The catch then shows a toast and
            // finishes before any menu is registered or any load is started.
            try {
                val lift =  LUActivity.s_Lift!!
                m_MoveAddr!!.text = lift.RName()
            }
            catch (e: Exception) {
                Toast.makeText(  applicationContext, resources.getString(R.string.LowResources), Toast.LENGTH_LONG).show()
                finish()
                return
            }

            registerForContextMenu(m_IntervMove)
            registerForContextMenu(m_TypMove)

            // Both ends start on today. Begin is moved to 00:00:00 and end to 23:59:59.
            // Calendar.set leaves the milliseconds unchanged, and the step arithmetic tolerates
            // this.
            val calendar = Calendar.getInstance()
            calendar.setTime(m_Beg)
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0,  0,  0)
            m_Beg = calendar.time
            calendar.setTime(m_End)
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 23, 59,59)
            m_End = calendar.time
            // The first load runs with m_bExist false, so run replaces these dates and the
            // interval with server defaults.
            StartLoad()

            mOnSwipeTouchListener = OnSwipeTouchListener(this, findViewById(R.id.MoveGraf), this)
            setTitle(R.string.title_activity_stat_move)
        }
    }

    /**
     * Each item id is stored as the new interval or type and triggers a reload. Ids not handled
     * here fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            IDM_INTERVAL1->{
                m_Interval = IDM_INTERVAL1
                StartLoad()
            }
            IDM_INTERVAL2->{
                m_Interval = IDM_INTERVAL2
                StartLoad()
            }
            IDM_INTERVAL3->{
                m_Interval = IDM_INTERVAL3
                StartLoad()
            }
            IDM_INTERVAL4->{
                m_Interval = IDM_INTERVAL4
                StartLoad()
            }
            IDM_INTERVAL6->{
                m_Interval = IDM_INTERVAL6
                StartLoad()
            }
            IDM_INTERVAL12->{
                m_Interval = IDM_INTERVAL12
                StartLoad()
            }
            IDM_INTERVAL24->{
                m_Interval = IDM_INTERVAL24
                StartLoad()
            }
            IDM_TOTL_ON_GP->{
                m_Typ = IDM_TOTL_ON_GP
                StartLoad()
            }
            IDM_TIM_JOB_GP->{
                m_Typ = IDM_TIM_JOB_GP
                StartLoad()
            }
            IDM_TOTL_ON_DR->{
                m_Typ = IDM_TOTL_ON_DR
                StartLoad()
            }
            IDM_TIM_JOB_DR->{
            m_Typ = IDM_TIM_JOB_DR
            StartLoad()
            }
        
            else->
                return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Routes context menu picks from the interval and type buttons into the same handler as
     * options items.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelected(item)
    }
    /**
     * Returns true without adding items, so the item ids only ever arrive through the context
     * menus.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
        // The flag is raised before the interrupt and join so that a load thread still running
        // sees it after its parameter fetch and stops.
        m_bClosed = true
        val thread: Thread? = m_LoadThread
        if (thread != null) {
            try {
                thread.interrupt()
            }
            catch (e: SecurityException) {
            }
            try {
                thread.join()
            }
            catch (e: InterruptedException) {
            }
        }
        s_StatMove = null
        finish()
    }

    /**
     * Copies the current range, interval and type into the button labels. It must run on the UI
     * thread, so run posts it instead of calling it directly.
     */
    fun Param() {
        val calendar = Calendar.getInstance()

        calendar.setTime( m_Beg)
        // Calendar.MONTH is zero-based, hence the +1. For example, 5 March 2024 gives
        // "05.03.2024".
        var text =  String.format("%02d.%02d.%04d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR))
        m_BegMove!!.text = text
        calendar.setTime( m_End)
        text =  String.format("%02d.%02d.%04d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR))
        m_EndMove!!.text = text

        when(m_Interval) {
            IDM_INTERVAL1-> m_IntervMove!!.setText(R.string.hour1)
            IDM_INTERVAL2  -> m_IntervMove!!.setText(R.string.hour2)
            IDM_INTERVAL3 -> m_IntervMove!!.setText(R.string.hour3)
            IDM_INTERVAL4 -> m_IntervMove!!.setText(R.string.hour4)
            IDM_INTERVAL6 -> m_IntervMove!!.setText(R.string.hour6)
            IDM_INTERVAL12 -> m_IntervMove!!.setText(R.string.hour12)
            IDM_INTERVAL24 -> m_IntervMove!!.setText(R.string.hour24)
        }
        when(m_Typ) {
           // The button labels use different string resources from the context menu entries added
           // in onCreateContextMenu.
           IDM_TOTL_ON_GP -> m_TypMove!!.setText(R.string.TotalOnMD)
           IDM_TIM_JOB_GP -> m_TypMove!!.setText(R.string.TimeJobMD)
           IDM_TOTL_ON_DR -> m_TypMove!!.setText(R.string.TotalOnDD)
           IDM_TIM_JOB_DR -> m_TypMove!!.setText(R.string.TimeJobDD)
        }
    }

    fun onPrevMove(v: View?) {
        // This computes the range length in whole days. For 1 Mar 00:00:00 to 3 Mar 23:59:59, the
        // difference is 3 days minus 1 s. Adding 2000 ms lifts it past 3 days, even with leftover
        // milliseconds, so days is 3 and the range moves by exactly 3 days.
        val days = ((m_End.getTime() - m_Beg.getTime() + 2000) / DayMilliseconds).toInt()
        // m_Beg is changed in place rather than replaced. This keeps the same Date object that
        // s_StatMove and the pickers read.
        m_Beg.setTime( m_Beg.getTime() - (days * DayMilliseconds))
        Log.d(TAG, "onPrevMove $m_Beg BEG")
        Log.d(TAG, "onPrevMove ${s_StatMove!!.m_Beg} StatMove BEG")
        m_End.setTime( m_End.getTime() - (days * DayMilliseconds))
        StartLoad()
    }

    fun onNextMove(v: View?) {
        // Uses the same whole-day length as onPrevMove, here shifting the range forward.
        val days = ((m_End.getTime() - m_Beg.getTime() + 2000) / DayMilliseconds).toInt()
        m_Beg.setTime(m_Beg.getTime() + (days * DayMilliseconds))
        Log.d(TAG, "onNextMove $m_Beg BEG")
        Log.d(TAG, "onNextMove ${s_StatMove!!.m_Beg} StatMove BEG")
        m_End.setTime(m_End.getTime() + (days * DayMilliseconds))
        StartLoad()
    }

    fun onSetBeg(v: View?) {
        // The picker reads and writes the range through s_StatMove, which therefore must still
        // point to this activity.
        val newFragment: DialogFragment = DatePickerBeg()
        newFragment.show(getFragmentManager(), "datePicker")
    }

    fun onSetEnd(v: View?) {
        val newFragment: DialogFragment = DatePickerEnd()
        newFragment.show(getFragmentManager(), "datePicker")
    }

    fun onSetInterval(v: View?) {
        // Opens the context menu registered on this button in onCreate.
        openContextMenu(v)
    }

    fun onSetTyp(v: View?) {
        openContextMenu(v)
    }

    /**
     * Applies the progress counters to the bar on the UI thread. The bar's max is reset only when
     * m_NewProgr has changed.
     */
    fun Progress() {
        if (m_NewProgr != m_MaxProgr) {
            m_MaxProgr = m_NewProgr
            m_ProgressMove!!.max = m_MaxProgr
        }
        m_ProgressMove!!.progress = m_StepProgr
    }
    /**
     * Can be called from the load thread. The toast is posted to the UI thread through the address
     * view, and failures are only printed.
     */
    fun Message(aMessage: String?) {
        m_Message = aMessage
        try {
            m_MoveAddr!!.post(Runnable {
            try {
                Toast.makeText(applicationContext, m_Message, Toast.LENGTH_LONG).show()
            }
                catch (e: Exception) {
                    println("Message")
                }
            })
        }
        catch (e: Exception) {
            println("Message")
        }
    }

    override fun run() {
        // After the first successful run, each later load only asks the graph's statistics to
        // reload, using the current fields.
        if (m_bExist) m_GrafMove!!.m_Stat.Load()
        else try {
            val calendar: Calendar = Calendar.getInstance()
            // These one-element arrays are filled by ParamStatistic with the last data time and
            // the interval value.
            val timer = Array<Date>(1){ Date(0)}
            val interval = DoubleArray(1){0.0}
            Tree.s_Send.ParamStatistic( LUActivity.s_Lift!!.m_IdentDB, timer, interval)
            if (m_bClosed) return
            m_Typ = IDM_TOTL_ON_GP
            calendar.setTime( timer[0])
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 23, 59,59)
            m_End = calendar.time
            var days: Int
            // The interval value picks the first band it falls below, and each band also sets the
            // default number of days. For example, 5000 is not below 3660 but is below 7260, so
            // the result is IDM_INTERVAL2 and 6 days.
            if (interval[0] < 3660.0) {
                m_Interval = IDM_INTERVAL1
                days = 3
            } else if (interval[0] < 7260.0) {
                m_Interval = IDM_INTERVAL2
                days = 6
            } else if (interval[0] < 10860.0) {
                m_Interval = IDM_INTERVAL3
                days = 9
            } else if (interval[0] < 14460.0) {
                m_Interval = IDM_INTERVAL4
                days = 12
            } else if (interval[0] < 21660.0) {
                m_Interval = IDM_INTERVAL6
                days = 18
            } else if (interval[0] < 43260.0) {
                m_Interval = IDM_INTERVAL12
                days = 36
            } else {
                m_Interval = IDM_INTERVAL24
                days = 72
            }
            calendar.setTime( timer[0])
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0,  0,  0)
            // The range covers `days` whole days ending on the day of the last data. For example,
            // with 3 days and a last data day of the 10th, it runs from the 8th at 00:00:00 to the
            // 10th at 23:59:59.
            m_Beg.setTime(  calendar.getTime().getTime() - ((days - 1) * DayMilliseconds))
            Log.d(TAG, "run $m_Beg BEG")
            // The flag is set before loading, so later runs skip the fetch even if this load
            // throws something other than ErrorXML.
            m_bExist = true
            try {
                m_GrafMove!!.post(Runnable{ Param() })
            } catch (e: Exception) {
                println("Param")
            }
            m_GrafMove!!.m_Stat.Load()
        } catch (e: ErrorXML) {
            Message(getString(R.string.DataNotFound))
            s_StatMove = null
            finish()
        }
        // The progress counters are reset after each load. The redraw, the bar update and the
        // button re-enable are then posted to the UI thread.
        m_NewProgr = 0
        m_StepProgr = 0
        try {
            m_GrafMove!!.post(Runnable{ m_GrafMove!!.invalidate() })
            m_GrafMove!!.post(Runnable{ Progress() })
            m_GrafMove!!.post(Runnable{ EnableButton() })
        } catch (e: Exception) {
            println("m_GrafMove.invalidate")
        }
    }
    /**
     * Must be called on the UI thread. The buttons stay disabled until run posts EnableButton, so
     * no other load can be started from them in the meantime.
     */
    fun StartLoad() {
        Param()
        m_BegMove!!.setEnabled(false)
        m_EndMove!!.setEnabled(false)
        m_IntervMove!!.setEnabled(false)
        m_TypMove!!.setEnabled(false)
        m_PrevMove!!.setEnabled(false)
        m_NextMove!!.setEnabled(false)
        m_LoadThread = Thread( this )
        m_LoadThread!!.start()
    }
    fun EnableButton() {
        m_BegMove!!.setEnabled(true)
        m_EndMove!!.setEnabled(true)
        m_IntervMove!!.setEnabled(true)
        m_TypMove!!.setEnabled(true)
        m_PrevMove!!.setEnabled(true)
        m_NextMove!!.setEnabled(true)
    }



    /**
     * A date picker for the range's begin date. It reads the current range from s_StatMove when it
     * opens and writes the new begin back on confirm.
     */
    class DatePickerBeg : DialogFragment(), DatePickerDialog.OnDateSetListener {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Start the picker at the current period's begin date
            val calendar: Calendar = Calendar.getInstance()
            calendar.setTime(  s_StatMove!!.m_Beg)
            val mDialogBeg = DatePickerDialog(activity, this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))
            // The picked begin may be any date up to the present end.
            mDialogBeg.datePicker.minDate =  0L
            mDialogBeg.datePicker.maxDate =  s_StatMove!!.m_End.time
            return mDialogBeg
        }




        override fun onDateSet(view: android.widget.DatePicker, year: Int, monthOfYear: Int,
                               dayOfMonth: Int) {
            val calendar: Calendar = Calendar.getInstance()
            // The new begin is set to midnight with zero milliseconds, matching the start-of-day
            // form used for m_Beg.
            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            s_StatMove!!.m_Beg = calendar.time
            s_StatMove!!.StartLoad()
        }


    }
    /**
     * A date picker for the range's end date, which can be set no earlier than the begin and no
     * later than the present.
     */
    class DatePickerEnd : DialogFragment(), DatePickerDialog.OnDateSetListener {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Start the picker at the current period's end date
            val calendar: Calendar = Calendar.getInstance()
            calendar.setTime(  s_StatMove!!.m_End)
            val mDialogEnd = DatePickerDialog(activity, this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))

            mDialogEnd.datePicker.minDate =  s_StatMove!!.m_Beg.time
            mDialogEnd.datePicker.maxDate = System.currentTimeMillis()
            return mDialogEnd
        }




        override fun onDateSet(view: android.widget.DatePicker, year: Int, monthOfYear: Int,
                               dayOfMonth: Int) {
            val calendar: Calendar = Calendar.getInstance()
            // The new end is set to 23:59:59 of the chosen day, so that the whole day is inside
            // the range.
            calendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59)
            calendar.set(Calendar.MILLISECOND, 0)
            s_StatMove!!.m_End = calendar.time
            s_StatMove!!.StartLoad()
        }


    }

    companion object {
        /**
         * These ids serve both as context menu item ids and as the stored values of m_Interval and
         * m_Typ.
         */
        const val IDM_INTERVAL1 = 103
        const val IDM_INTERVAL2 = 104
        const val IDM_INTERVAL3 = 105
        const val IDM_INTERVAL4 = 106
        const val IDM_INTERVAL6 = 107
        const val IDM_INTERVAL12 = 108
        const val IDM_INTERVAL24 = 109
        const val IDM_TOTL_ON_GP = 110
        const val IDM_TIM_JOB_GP = 111
        const val IDM_TOTL_ON_DR = 112
        const val IDM_TIM_JOB_DR = 113

        /**
         * 86,400,000 ms, the length of one day used when stepping and building ranges.
         */
        private const val  DayMilliseconds = 24L * 3600 * 1000
        var s_Title: String? = null
        var s_Mon = 0
        var s_Day = 0
        var s_Year = 0
        /**
         * Points to the live activity from onCreate until back navigation or a failed first load.
         * The date pickers dereference it with !!.
         */
        @JvmField var s_StatMove: StatMove? = null
        const val   TAG = "StatMove"
    }
}
