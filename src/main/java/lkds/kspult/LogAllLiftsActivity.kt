/*
 * Shows a filtered event log for lifts. The user picks a date range, a source lift, a message
 * type, a service-key number and a text fragment, then Refresh starts a background thread that
 * asks Tree.s_Send to open and fetch the selection. onRefreshLog disables the controls and shows
 * an empty adapter, run() makes the requests on m_LoadThread, and EndRefresh, posted back to the
 * UI thread, re-enables the controls and attaches LogArrayAdapter, which builds each row from
 * Tree.s_Send.m_MesSelect. The nested dialog fragments reach the activity through the static
 * s_LogActivity, write its filter fields and call Param. Back or a left-to-right fling runs Stop
 * and Close, which set m_bClosed so the loader returns before posting anything.
 */
package lkds.kspult

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextMenu
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Objects

import kotlin.math.abs

import lkds.alib.CMesDisp
import lkds.alib.CNodeB
import lkds.alib.CNodeTreeB
import lkds.alib.CSostDev
import lkds.alib.CTabMessageB
import lkds.alib.ErrorXML
import lkds.alib.RootA
import lkds.smarttool.OnSwipeTouchListener

class LogAllLiftsActivity : AppCompatActivity(),
        Runnable,
        View.OnClickListener,
        GestureDetector.OnGestureListener {

    /**
     * Starts 7 × 24 × 3600 × 1000 = 604,800,000 ms before now, which still fits in an Int.
     * onCreate then moves it to 00:00:59 of that day.
     */
    var m_Beg = Date(Date().time - 7 * 24 * 3600 * 1000)
    var m_End = Date()
    var m_BegLog: Button? = null
    var m_EndLog: Button? = null
    var m_SourseLog: Button? = null
    var m_TypMesLog: Button? = null
    var m_RefreshLog: Button? = null
    var m_ListLog: ListView? = null

    @JvmField
    var m_ProgressLog: ProgressBar? = null

    /**
     * Holds the menu id of the chosen source: -10000 for all, or 10000 + index. Only
     * onOptionsItemSelected writes it, and run() does not read it.
     */
    var m_CodSource = 0
    var m_StrSource: String? = null
    /**
     * The message-type code sent to OpenLog. -1 matches the "all" menu entry; any other value is a
     * menu item id chosen in the type context menu.
     */
    var m_CodTypMes = -1
    var m_StrTypMes: String? = null
    /**
     * m_Flags and m_MaskFlags stay 0 in this class and are passed unchanged to OpenLog on every
     * refresh.
     */
    var m_Flags = 0
    var m_MaskFlags = 0
    var m_MaxProgr = 0

    @JvmField
    var m_StepProgr = 0
    var m_Message: String? = null

    /**
     * The real adapter is shown after a load and the empty one while loading, so the list does not
     * render rows from m_MesSelect while the loader thread is filling it.
     */
    var m_AdapterLogList: LogArrayAdapter? = null
    var m_EmptyAdaper: ArrayAdapter<String>? = null

    /**
     * Set by Close and checked by the loader thread after each blocking request, so a closing
     * screen gets no toast or EndRefresh. Plain field, not volatile.
     */
    var m_bClosed = false
    var m_LoadThread: Thread? = null

    var mOnSwipeTouchListener: OnSwipeTouchListener? = null
    var mOnSwipeTouchListenerList: OnSwipeTouchListener? = null
    /**
     * Lift idents from the intent extra "arrayInt". The code pairs them with mArrayListName by
     * index, so entry i must be the ident of name i, and it must hold at least as many entries as
     * there are names.
     */
    var arrayList: ArrayList<Int>? = null
    var mArrayListName = ArrayList<String>()
    /**
     * Ident of the selected lift, or null for all lifts. While it is null, run() sends ident 0.
     */
    var mIdentDB: Int? = null
    var mBottomSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Parsed service-key number; run() sets it to 0 when the field is empty, before each request.
     */
    var mNumberSK: Int? = null
    var mEditTextNumberSK: EditText? = null
    var mEditTextMessage: EditText? = null
    var mSubMessage = ""
    var mArrayMessages: Array<String?>? = null
    var mBottomStateOpen = true
    var mIconFilter: ImageView? = null
    var mFloatingButtonFilter: FloatingActionButton? = null

    var mRelativeLayoutFilter: RelativeLayout? = null
    /**
     * Both are loaded in onCreate and played back to back on the filter FAB and on Refresh. Using
     * them before onCreate's main branch throws UninitializedPropertyAccessException.
     */
    lateinit var mScaleUp: Animation
    lateinit var mScaleDown: Animation


    public override fun onCreate(savedInstanceState: Bundle?) {
        // The night mode is set on the delegate before super.onCreate, so the theme is applied
        // when the activity's views are first created.
        if (the.mDarkTheme) {
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        } else delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // When the stored setting equals this activity's class name and the.sRestart is set, only
        // the splash layout is loaded. Every view field below then stays null.
        if (prefs.getString("", "").toString() == localClassName && the.sRestart) {
            setContentView(R.layout.activity_splash)
        } else {
            setContentView(R.layout.activity_all_lifts_log)
            mArrayMessages = arrayOf("")
            // The dialog fragments and date pickers read and write this instance through the
            // static, so it must be set before any of them can be shown.
            s_LogActivity = this
            m_MaxProgr = 0
            m_NewProgr = 0
            m_StepProgr = 0
            m_bClosed = false
            arrayList = intent.getIntegerArrayListExtra("arrayInt")
            mFloatingButtonFilter = findViewById(R.id.fab_filter)
            mFloatingButtonFilter!!.setOnClickListener(this)
            mRelativeLayoutFilter = findViewById(R.id.rl_params)
            mScaleUp = AnimationUtils.loadAnimation(s_LogActivity, R.anim.scale_up)
            mScaleDown = AnimationUtils.loadAnimation(s_LogActivity, R.anim.scale_down)
            m_BegLog = findViewById<View>(R.id.BegLog) as Button
            m_EndLog = findViewById<View>(R.id.EndLog) as Button
            m_SourseLog = findViewById<View>(R.id.SourceLog) as Button
            m_TypMesLog = findViewById<View>(R.id.TypMesLog) as Button
            m_RefreshLog = findViewById<View>(R.id.RefreshLog) as Button
            m_ListLog = findViewById<View>(R.id.LogList) as ListView
            m_ProgressLog = findViewById<View>(R.id.ProgressLog) as ProgressBar
            mEditTextNumberSK = findViewById(R.id.et_service_key)
            mEditTextMessage = findViewById(R.id.et_message)

            // All three callbacks of both watchers only call Param. Each keystroke redraws the
            // labels and re-enables Refresh, and the typed text itself is read only in run().
            mEditTextNumberSK!!.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    Param()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    Param()
                }

                override fun afterTextChanged(s: Editable) {
                    Param()
                }
            })

            mEditTextMessage!!.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    Param()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    Param()
                }

                override fun afterTextChanged(s: Editable) {
                    Param()
                }
            })

            m_AdapterLogList = LogArrayAdapter(this)
            m_EmptyAdaper = ArrayAdapter(this, android.R.layout.simple_list_item_1)
            // Needed so that openContextMenu(view) in onSetMesLog has a menu to open;
            // onCreateContextMenu builds the items according to the view id.
            registerForContextMenu(m_SourseLog)
            registerForContextMenu(m_TypMesLog)
            var dt = Calendar.getInstance()
            dt.time = m_Beg
            dt[dt[Calendar.YEAR], dt[Calendar.MONTH], dt[Calendar.DAY_OF_MONTH], 0, 0] = 0
            m_Beg = dt.time
            dt.time = m_End
            dt[dt[Calendar.YEAR], dt[Calendar.MONTH], dt[Calendar.DAY_OF_MONTH], 23, 59] = 59
            m_End = dt.time
            m_StrSource = getString(R.string.Alles)
            m_StrTypMes = getString(R.string.Alles)
            Param()

            // swipe back
            mOnSwipeTouchListener = OnSwipeTouchListener(this, findViewById(R.id.rl_log), this)
            val gs = GestureDetector(this, this)
            // Each list touch goes to the gesture detector for onFling. Returning false lets the
            // ListView still scroll and handle clicks.
            m_ListLog!!.setOnTouchListener { _, event ->
                gs.onTouchEvent(event)
                false
            }

            val pLift = Tree.s_Tree!!.m_Root
            setTitle(R.string.ViewLog)

            // When the tree root is of type tnDisp, the names of every node four levels below its
            // Root() are collected in traversal order. That order is the index each name has in
            // the source menu and in the search dialog.
            if (Tree.s_Tree!!.m_Root.TypNode() == CNodeB.tnDisp) {
                for (i in pLift!!.Root()!!.m_Child.indices) {
                    for (j in pLift.Root()!!.m_Child[i].m_Child.indices)
                        for (k in pLift.Root()!!.m_Child[i].m_Child[j].m_Child.indices)
                            for (l in pLift.Root()!!.m_Child[i].m_Child[j].m_Child[k].m_Child.indices) {
                                mArrayListName.add(pLift.Root()!!.m_Child[i].m_Child[j].m_Child[k].m_Child[l].RName())
                            }
                }
            } else {
                // Otherwise the walk goes up through m_pOwner until a node has TypNode() 5 or is
                // tnDisp, and the same four-level scan runs from there. A node without an owner
                // before either stop ends in a NullPointerException.
                var pNode: CNodeTreeB? = pLift
                while (pNode!!.TypNode() != 5) {
                    pNode = pNode.m_pOwner
                    if (pNode!!.TypNode() == CNodeB.tnDisp) break
                }
                for (i in pNode!!.Root()!!.m_Child.indices) {
                    for (j in pNode.Root()!!.m_Child[i].m_Child.indices)
                        for (k in pNode.Root()!!.m_Child[i].m_Child[j].m_Child.indices)
                            for (l in pNode.Root()!!.m_Child[i].m_Child[j].m_Child[k].m_Child.indices) {
                                mArrayListName.add(pNode.Root()!!.m_Child[i].m_Child[j].m_Child[k].m_Child[l].RName())

                            }
                }
            }
        }
    }

    //контекстное меню выбора источника и типа сообщений----------------------------------
    @SuppressLint("WrongViewCast")
    override fun onCreateContextMenu(menu: ContextMenu, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        when (v!!.id) {
            R.id.SourceLog -> {
                // Source items get ids 10000 + i, so item i maps back to arrayList[i] in
                // onOptionsItemSelected. The log line reads arrayList[i] for every name, so
                // arrayList must not be shorter than mArrayListName.
                menu.add(0, -10000, 0, R.string.Alles)
                var i = 0
                while (i < mArrayListName.size) {
                    menu.add(0, 10000 + i, 0, mArrayListName[i])
                    Log.d(TAG, "id " + arrayList!![i])
                    i++
                }
            }
            R.id.TypMesLog -> {
                // Type items use the code produced by RootA.ConvNum for the listed state numbers,
                // then plain ids 1 to 43 titled from CTabMessageB. Whatever id is picked becomes
                // m_CodTypMes for the next OpenLog.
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
            else -> {}
        }
    }

    @JvmField
    var m_NewProgr = 0

    // -10000 и 10000+i — выбор источника, -1 и 0..9998 — выбор типа сообщения
    @SuppressLint("WrongViewCast")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The source range is tested first. Id 10002, for example, gives mIdentDB = arrayList[2],
        // and the item title becomes the button label. arrayList must be non-null here, even for
        // type items, because the size check runs before the else branch.
        if (item.itemId == -10000 || 10000 <= item.itemId && item.itemId < 10000 + arrayList!!.size) {
            m_CodSource = item.itemId
            m_StrSource = item.title.toString()
            if (item.itemId == -10000) {
                mIdentDB = null
            } else {
                mIdentDB = arrayList!![item.itemId - 10000]
            }
            Param()
            return true
        } else if (item.itemId == -1 || item.itemId in 0..9998) {
            m_CodTypMes = item.itemId
            m_StrTypMes = item.title.toString()
            Param()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Context menu picks take the same path as option items, so both menus share one id scheme.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelected(item)
    }

    override fun run() {
        // One-element array used as an out parameter. OpenLog stores the record count in it.
        val totalRec = IntArray(1)
        // These fields are read on the loader thread. onRefreshLog disables them before starting
        // the thread, so the user cannot change them during the read.
        if (mEditTextNumberSK!!.text.toString() != "") {
            try {
                // Text such as "12a", or a number beyond Int range, throws here. A toast is shown,
                // the controls are restored through EndRefresh, and no request is sent.
                mNumberSK = mEditTextNumberSK!!.text.toString().toInt()
            } catch (e: NumberFormatException) {
                if (!m_bClosed) {
                    Message(e.message)
                    m_ListLog!!.post { EndRefresh() }
                }
                return
            }
        } else {
            mNumberSK = 0
        }
        if (mEditTextMessage!!.text.toString() != "") {
            mSubMessage = mEditTextMessage!!.text.toString()
        } else {
            mSubMessage = ""
        }
        // A null mIdentDB means every source and is sent as ident 0. totalRec[0] is filled by OpenLog
        // and handed on to GetLogSelect.
        if (null != mIdentDB) {
            try {
                Tree.s_Send.OpenLog(
                        totalRec,
                        m_Beg,
                        m_End,
                        mIdentDB!!,
                        m_CodTypMes,
                        0,
                        mNumberSK!!,
                        m_MaskFlags,
                        m_Flags,
                        "",
                        "",
                        mSubMessage)
                // After a close, the thread returns before posting EndRefresh, because the
                // activity is finishing and its views will not be shown again.
                if (m_bClosed) return
                Tree.s_Send.GetLogSelect(mIdentDB!!, totalRec[0])
                if (m_bClosed) return
            } catch (x: ErrorXML) {
                // A failed request shows the error as a toast and still goes on to post
                // EndRefresh, so the controls come back on.
                if (!m_bClosed) Message(x.m_Message)
            }
            try {
                m_ListLog!!.post { EndRefresh() }
            } catch (t: Exception) {
                println("Message")
            }
        } else {
            // Same sequence as above, except ident 0 is passed to both calls to request every
            // source.
            try {
                Tree.s_Send.OpenLog(
                        totalRec,
                        m_Beg,
                        m_End,
                        0,
                        m_CodTypMes,
                        0,
                        mNumberSK!!,
                        m_MaskFlags,
                        m_Flags,
                        "",
                        "",
                        mSubMessage)
                if (m_bClosed) return
                Tree.s_Send.GetLogSelect(0, totalRec[0])
                if (m_bClosed) return
            } catch (x: ErrorXML) {
                if (!m_bClosed) Message(x.m_Message)
            }
            try {
                m_ListLog!!.post { EndRefresh() }
            } catch (t: Exception) {
                println("Message")
            }
        }
    }

    /**
     * Redraws the filter buttons from the fields and re-enables Refresh. EndRefresh does not
     * re-enable Refresh, so after a load it stays disabled until Param runs again because of an
     * edit, a date pick or a menu choice.
     */
    fun Param() {
        val calendar = Calendar.getInstance()
        calendar.time = m_Beg
        // Formats as dd.MM.yy. The zero-based month gets 1 added (index 0 shows 01), and 2000 is
        // subtracted from the year to leave two digits.
        m_BegLog!!.text = String.format("%02d.%02d.%02d",
                calendar[Calendar.DAY_OF_MONTH],
                calendar[Calendar.MONTH] + 1,
                calendar[Calendar.YEAR] - 2000)

        calendar.time = m_End
        m_EndLog!!.text = String.format("%02d.%02d.%02d",
                calendar[Calendar.DAY_OF_MONTH],
                calendar[Calendar.MONTH] + 1,
                calendar[Calendar.YEAR] - 2000)
        m_SourseLog!!.text = m_StrSource
        m_TypMesLog!!.text = m_StrTypMes
        m_RefreshLog!!.isEnabled = true
    }

    override fun onClick(view: View?) {
        // The filter FAB switches the parameter panel between GONE and VISIBLE. EndRefresh hides
        // the panel again after each load.
        if (view!!.id == R.id.fab_filter) {
            mFloatingButtonFilter!!.startAnimation(mScaleUp)
            mFloatingButtonFilter!!.startAnimation(mScaleDown)
            if (mRelativeLayoutFilter!!.visibility == GONE) {
                mRelativeLayoutFilter!!.visibility = VISIBLE
            } else {
                mRelativeLayoutFilter!!.visibility = GONE
            }
        }
    }


    //embedded class-------------------------------------------------------------------------------
    class DatePickerBeg : DialogFragment(), DatePickerDialog.OnDateSetListener {
        /**
         * Opens on the current start date and blocks days after m_End, so the start cannot pass
         * the end.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dateNow = Calendar.getInstance()
            dateNow.time = s_LogActivity!!.m_Beg
            val dialog = DatePickerDialog(activity, this, dateNow[Calendar.YEAR], dateNow[Calendar.MONTH], dateNow[Calendar.DAY_OF_MONTH])
            dialog.datePicker.maxDate = s_LogActivity!!.m_End.time
            return dialog
        }

        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            val dt = Calendar.getInstance()
            // The chosen day at 00:00:00. The millisecond field keeps the value it had when the
            // Calendar was created.
            dt[year, month, day, 0, 0] = 0
            s_LogActivity!!.m_Beg = dt.time
            // Param is posted on the button's view, so the labels update on that view's UI thread.
            s_LogActivity!!.m_BegLog!!.post { s_LogActivity!!.Param() }
        }
    }

    class DatePickerEnd : DialogFragment(), DatePickerDialog.OnDateSetListener {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dateNow = Calendar.getInstance()
            dateNow.time = s_LogActivity!!.m_End
            val dialog = DatePickerDialog(activity, this, dateNow[Calendar.YEAR], dateNow[Calendar.MONTH], dateNow[Calendar.DAY_OF_MONTH])
            // The end date may range from m_Beg up to today. onDateSet stores the chosen day at
            // 23:59:59, so that whole day is included.
            dialog.datePicker.minDate = s_LogActivity!!.m_Beg.time
            dialog.datePicker.maxDate = System.currentTimeMillis()
            return dialog
        }

        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            val dt = Calendar.getInstance()
            dt[year, month, day, 23, 59] = 59
            s_LogActivity!!.m_End = dt.time
            s_LogActivity!!.m_EndLog!!.post { s_LogActivity!!.Param() }
        }
    }

    /**
     * Despite its name, this dialog chooses the source lift. It offers a searchable list of
     * mArrayListName and a button that resets the source to all.
     */
    class DialogSelectMessages : DialogFragment() {
        var mButtonAll: Button? = null
        var mAutoCompleteTextView: AutoCompleteTextView? = null
        var mListView: ListView? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder((Objects.requireNonNull(activity)))
            val inflater = LayoutInflater.from(activity)
            @SuppressLint("InflateParams") val v = inflater.inflate(R.layout.dialog_fragment_select_message, null)
            builder.setView(v)
            mAutoCompleteTextView = v.findViewById(R.id.actv_enter_line)
            mListView = v.findViewById(R.id.lv_list_search)
            mButtonAll = v.findViewById(R.id.b_button_all)

            // Clears only mIdentDB and the label; m_CodSource keeps its previous value.
            mButtonAll!!.setOnClickListener { v1: View? ->
                s_LogActivity!!.mIdentDB = null
                s_LogActivity!!.m_StrSource = getString(R.string.Alles)
                s_LogActivity!!.Param()
                this.dismiss()

            }

            val adapter: ArrayAdapter<String> = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, s_LogActivity!!.mArrayListName)
            mAutoCompleteTextView!!.setAdapter(adapter)
            // With threshold 0 and showDropDown on focus, the full name list appears before
            // anything is typed.
            mAutoCompleteTextView!!.threshold = 0
            mAutoCompleteTextView!!.listSelection
            mAutoCompleteTextView!!.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>, _: View?, position: Int, _: Long ->
                val selection = parent.getItemAtPosition(position).toString()
                // Lookup is by display text. If two lifts share a name, the picked row's rank among
                // the rows with that name chooses the lift, since the filter keeps their order.
                var same = (0 until position).count { parent.getItemAtPosition(it).toString() == selection }
                for (i in s_LogActivity!!.mArrayListName.indices) {
                    if (selection == s_LogActivity!!.mArrayListName[i] && same-- == 0) {
                        s_LogActivity!!.mIdentDB = s_LogActivity!!.arrayList!![i]
                        s_LogActivity!!.m_StrSource = selection
                        s_LogActivity!!.Param()
                        this.dismiss()
                        break
                    }
                }
            }
            mAutoCompleteTextView!!.onFocusChangeListener = View.OnFocusChangeListener { _: View?, hasFocus: Boolean ->
                if (hasFocus) mAutoCompleteTextView!!.showDropDown()
            }

            return builder.create()

        }

    }


    /**
     * Both date handlers share the fragment tag "datePicker". Each dialog reads its limits from
     * s_LogActivity when it is created.
     */
    fun onSetBegLog(view: View?) {
        val datePickerBeg: DialogFragment = DatePickerBeg()
        datePickerBeg.show(fragmentManager, "datePicker")
    }

    fun onSetEndLog(view: View?) {
        val datePickerEnd: DialogFragment = DatePickerEnd()
        datePickerEnd.show(fragmentManager, "datePicker")
    }

    fun onSetSourseLog(view: View?) {
        val dialogSelectMessages: DialogFragment = DialogSelectMessages()
        dialogSelectMessages.show(fragmentManager, "")
    }

    /**
     * Opens the type menu built in onCreateContextMenu. This works only for a view passed to
     * registerForContextMenu in onCreate.
     */
    fun onSetMesLog(view: View?) {
        openContextMenu(view)
    }

    override fun onDestroy() {
        // Clears the static only if it still points here, so a newer instance that has already set
        // it keeps its reference.
        if (s_LogActivity === this) s_LogActivity = null
        super.onDestroy()
    }

    public override fun onBackPressed() {
        // super.onBackPressed starts finishing first. Stop then cancels the selection on another
        // thread.
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
        Stop()
    }

    fun Stop() {
        // Close runs on its own thread because it joins m_LoadThread, which may be blocked in a
        // request. Joining on the UI thread would freeze it.
        val thread = Thread { Close() }
        thread.start()
    }

    fun Close() {
        // The flag is set before CancelSelect, so a request that returns because of the cancel
        // sees m_BegLog closed state and skips its toast and EndRefresh.
        m_bClosed = true
        Tree.s_Send.CancelSelect()
        if (null != m_LoadThread) {
            try {
                m_LoadThread!!.interrupt()
            } catch (ignored: SecurityException) {
            }
            try {
                m_LoadThread!!.join()
            } catch (ignored: InterruptedException) {
            }
        }
        finish()
    }

    fun Progress() {
        if (m_NewProgr != m_MaxProgr) {
            m_MaxProgr = m_NewProgr
            m_ProgressLog!!.max = m_MaxProgr
        }

        m_ProgressLog!!.progress = m_StepProgr
    }

    fun onRefreshLog(view: View?) {
        m_RefreshLog!!.startAnimation(mScaleUp)
        m_RefreshLog!!.startAnimation(mScaleDown)

        // Every filter control is disabled before the thread starts, so run() reads stable values
        // and a second load cannot start while one is running.
        m_BegLog!!.isEnabled = false
        m_EndLog!!.isEnabled = false
        m_SourseLog!!.isEnabled = false
        m_TypMesLog!!.isEnabled = false
        m_RefreshLog!!.isEnabled = false
        mEditTextNumberSK!!.isEnabled = false
        mEditTextMessage!!.isEnabled = false
        m_NewProgr = 0
        m_StepProgr = 0
        Progress()
        // Shows an empty list during the load. EndRefresh attaches m_AdapterLogList again, which
        // makes the list re-read m_MesSelect.
        m_ListLog!!.adapter = m_EmptyAdaper
        m_LoadThread = Thread(this)
        m_LoadThread!!.start()
    }

    /**
     * Must run on the UI thread, so run() posts it through m_ListLog. It resets the progress bar
     * to zero and re-enables every control except Refresh.
     */
    fun EndRefresh() {
        mRelativeLayoutFilter!!.visibility = GONE
        m_ListLog!!.adapter = m_AdapterLogList
        m_NewProgr = 0
        m_StepProgr = 0
        Progress()
        m_BegLog!!.isEnabled = true
        m_EndLog!!.isEnabled = true
        m_SourseLog!!.isEnabled = true
        m_TypMesLog!!.isEnabled = true
        mEditTextNumberSK!!.isEnabled = true
        mEditTextMessage!!.isEnabled = true
    }

    fun Message(aMessage: String?) {
        // The posted block reads the field when it runs, so a second call before then replaces the
        // text the first toast shows.
        m_Message = aMessage
        try {
            m_ListLog?.post {
                if (applicationContext != null && m_Message != null)
                    Toast.makeText(applicationContext, m_Message, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            println("Message")
        }
    }

    fun setIdentDB(ident: Int) {
        mIdentDB = ident
    }

    /**
     * A fling counts as "back" only if it is more horizontal than vertical, longer than 200 px and
     * faster than 100 px/s, left to right. A null start event throws inside the try and is
     * ignored. Returning false leaves the event to other handlers.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        try {
            val diffY = e2.y - e1!!.y
            val diffX = e2.x - e1.x
            if (abs(diffX) > abs(diffY) && abs(diffX) > 200.0f && abs(velocityX) > 100.0f) {
                if (diffX > 0) { //left to right swipe
                    onBackPressed()
                }
            }
        } catch (ignored: Exception) {
        }
        return false
    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {}
    override fun onSingleTapUp(e: MotionEvent): Boolean {

        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {}

    //embedded class-------------------------------------------------------------------------------

    inner class LogArrayAdapter(context: Context) : ArrayAdapter<Any>(context, R.layout.item_log) {

        /**
         * Views are reused through convertView. Every row is parsed again from
         * m_MesSelect.valueAt(position) into the one-element out arrays below each time it is
         * drawn.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            if (view == null) {
                view = inflater.inflate(R.layout.item_log, parent, false)
            }
            val tvAddress = view!!.findViewById<View>(R.id.tv_address) as TextView
            val tvDate = view.findViewById<View>(R.id.tv_date) as TextView
            val tvMessage = view.findViewById<View>(R.id.tv_message) as TextView
            val ivSost = view.findViewById<View>(R.id.iv_sost) as ImageView

            val dev = IntArray(1)
            val ip = LongArray(1)
            val numdisp = IntArray(1)
            val date = arrayOf(Date(0))
            val flags = IntArray(1)
            val flagsDisp = IntArray(1)
            val sost = IntArray(1)
            val keyUp = IntArray(1)
            val nTchk = IntArray(1)
            val nRaw = IntArray(1)
            val sostDev = CSostDev()
            val stp = arrayOf("")
            val dt = Calendar.getInstance()

            // Both branches do the same work. The only difference is that with a lift selected, an
            // out-of-range position shows "!!!", while with all lifts the recycled view keeps its
            // old text.
            if (null != mIdentDB) {
                if (position < Tree.s_Send.m_MesSelect.size()) {
                    try {
                        val pMesDisp = Tree.s_Send.m_MesSelect.valueAt(position) as CMesDisp
                        if (pMesDisp.Parse_Event(dev, ip, numdisp, date, flags, flagsDisp, sost, keyUp, nTchk, nRaw, sostDev, stp)) {
                            dt.time = date[0]
                            val str = String.format("%02d.%02d.%02d %02d:%02d:%02d ", dt[Calendar.DAY_OF_MONTH], dt[Calendar.MONTH] + 1, dt[Calendar.YEAR] - 2000, dt[Calendar.HOUR_OF_DAY], dt[Calendar.MINUTE], dt[Calendar.SECOND])
                            tvDate.text = str
                            tvMessage.text = stp[0]
                            val flgs = flags[0]
                            // Icon choice: with bit 0 set, m_Icon[0][0]. Otherwise the column is 0
                            // when bit 1 is clear, 2 when bits 1 and 2 are set, and 1 when only
                            // bit 1 is set. flags = 6 gives m_Icon[sost][2], and flags = 3 gives
                            // m_Icon[0][0].
                            val ind = if (flgs and 2 != 0) if (flgs and 4 != 0) 2 else 1 else 0
                            ivSost.setImageResource(if (flgs and 1 == 0) the.App().m_Icon[sost[0]][ind] else the.App().m_Icon[0][0])
                            if (Tree.s_Tree!!.m_Root.TypNode() == CNodeB.tnDisp) {
                                // The address comes from the lift found by the event's dispatcher
                                // number. If no lift is found, the exception is caught below and
                                // the row shows "???".
                                val lift = Tree.s_Tree!!.m_Root.Root()!!.FindLift(numdisp[0])
                                tvAddress.text = lift!!.FullAdr()
                            } else {
                                // Same upward walk as in onCreate, to reach the node whose Root()
                                // is searched for the lift.
                                var pNode: CNodeTreeB? = Tree.s_Tree!!.m_Root
                                while (pNode!!.TypNode() != 5) {
                                    pNode = pNode.m_pOwner
                                    if (pNode!!.TypNode() == CNodeB.tnDisp) break
                                }
                                val lift = pNode!!.Root()!!.FindLift(numdisp[0])
                                tvAddress.text = lift!!.FullAdr()
                            }
                        } else tvAddress.text = "???"

                    } catch (e: Exception) {
                        println("LogActivity@LogArrayAdapter.getView - " + e.message)
                        tvAddress.text = "???"
                    }
                } else tvAddress.text = "!!!"
            } else {
                if (position < Tree.s_Send.m_MesSelect.size()) {
                    try {
                        val pMesDisp = Tree.s_Send.m_MesSelect.valueAt(position) as CMesDisp
                        if (pMesDisp.Parse_Event(dev, ip, numdisp, date, flags, flagsDisp, sost, keyUp, nTchk, nRaw, sostDev, stp)) {
                            dt.time = date[0]
                            val str = String.format("%02d.%02d.%02d %02d:%02d:%02d ", dt[Calendar.DAY_OF_MONTH], dt[Calendar.MONTH] + 1, dt[Calendar.YEAR] - 2000, dt[Calendar.HOUR_OF_DAY], dt[Calendar.MINUTE], dt[Calendar.SECOND])
                            tvDate.text = str
                            tvMessage.text = stp[0]
                            val flgs = flags[0]
                            val ind = if (flgs and 2 != 0) if (flgs and 4 != 0) 2 else 1 else 0
                            ivSost.setImageResource(if (flgs and 1 == 0) the.App().m_Icon[sost[0]][ind] else the.App().m_Icon[0][0])
                            if (Tree.s_Tree!!.m_Root.TypNode() == CNodeB.tnDisp) {
                                val lift = Tree.s_Tree!!.m_Root.Root()!!.FindLift(numdisp[0])
                                tvAddress.text = lift!!.FullAdr()
                            } else {
                                var pNode: CNodeTreeB? = Tree.s_Tree!!.m_Root
                                while (pNode!!.TypNode() != 5) {
                                    pNode = pNode.m_pOwner
                                    if (pNode!!.TypNode() == CNodeB.tnDisp) break
                                }
                                val lift = pNode!!.Root()!!.FindLift(numdisp[0])
                                tvAddress.text = lift!!.FullAdr()
                            }
                        } else tvAddress.text = "???"

                    } catch (e: Exception) {
                        println("LogActivity@LogArrayAdapter.getView - " + e.message)
                        tvAddress.text = "???"
                    }
                }

            }

            return view
        }

        override fun getCount(): Int {
            // The row count comes straight from the shared selection, so the adapter shows
            // whatever the last GetLogSelect left there.
            return Tree.s_Send.m_MesSelect.size()
        } // количество объектов
    } //class

    companion object {
        private const val TAG = "LogAllLiftsActivity"

        @JvmField
        var s_LogActivity: LogAllLiftsActivity? = null
    }

}
