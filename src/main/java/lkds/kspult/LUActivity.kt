/*
 * Shows the live state of the one lift held in the shared `s_Lift` and lets the user act on it. In
 * `onCreate` the screen is built and `Thread(this)` is started. Its `run` sends a refresh and a
 * subscription message through `Tree.s_Send` and then calls `Update`. `Update` starts
 * `LoadListStatus` on another thread to gather status lines, and `UpdateStateCar` does the same
 * with `LoadCarStatus`. Each loader posts a merge (`ListFromNewListStatus` or `StateCar`) back to
 * the UI thread, where `m_Adapter` is changed and shown through `RecyclerViewAdapterCarStatus`.
 * `m_IsRecurseUpdateList` lets only one load be in flight, and only the merge clears it. Drawer
 * items, shown per `EnableAccess` right by `createNavigationMenu`, start other screens or
 * confirmation dialogs that act on `s_Lift`; the back key ends with `Close`, which unsubscribes
 * and joins the loader threads.
 */
package lkds.kspult

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.navigation.NavigationView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import lkds.alib.CMesDisp
import lkds.alib.CSostDev
import lkds.alib.ErrorXML
import lkds.asvt.ASvt
import lkds.atool.ATool
import lkds.smarttool.OnSwipeTouchListener

/**
 * Implements `Runnable` so that `Thread(this)` runs `run()` as the first load. It also serves as
 * the listener for the navigation drawer and for the call frame, so `onNavigationItemSelected` and
 * `onClick` both route through this instance.
 */
class LUActivity : AppCompatActivity(), Runnable, NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Confirmation dialog for the light-off item. "Yes" calls `GradOff` on the shared `s_Lift`,
     * writes a log entry with code 36 and closes; "No" only closes. It reads `s_Lift` with `!!`,
     * so it must only be shown while a lift is loaded.
     */
    class LightOffLiftDialogFragment: DialogFragment(), View.OnClickListener {

        lateinit var mDialog: androidx.appcompat.app.AlertDialog
        lateinit var mDialogBuilder: androidx.appcompat.app.AlertDialog.Builder
        lateinit var mButtonYes: Button
        lateinit var mButtonNo: Button
        lateinit var mScaleUp: Animation
        lateinit var mScaleDown: Animation

        /**
         * Builds the dialog from the shared `dialog_exit` layout and routes both buttons to this
         * fragment's `onClick`. The window background is made transparent so only the inflated
         * layout's own background is drawn around the content.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            mDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            val view = layoutInflater.inflate(R.layout.dialog_exit, null)
            mScaleUp = AnimationUtils.loadAnimation(context, R.anim.scale_up)
            mScaleDown = AnimationUtils.loadAnimation(context, R.anim.scale_down)
            val mTextView: TextView = view.findViewById(R.id.tv_text)
            mButtonYes = view.findViewById(R.id.b_yes)
            mButtonYes.setOnClickListener(this)
            mButtonNo = view.findViewById(R.id.b_no)
            mButtonNo.setOnClickListener(this)

            mTextView.text = getString(R.string.question_off_light)

            mDialogBuilder.setView(view)
            mDialog = mDialogBuilder.create()
            mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog.show()
            return mDialog
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.b_yes -> {
                    mButtonYes.startAnimation(mScaleUp)
                    mButtonYes.startAnimation(mScaleDown)
                    // Switches the lift off first, then logs under the lift's `m_IdentDB` so the
                    // entry is tied to that lift, then dismisses.
                    s_Lift!!.GradOff()
                    Tree.PutLogMes(1, 0, s_Lift!!.m_IdentDB, 36)
                    mDialog.cancel()
                }
                R.id.b_no -> {
                    mButtonYes.startAnimation(mScaleUp)
                    mButtonYes.startAnimation(mScaleDown)
                    mDialog.cancel()
                }
            }
        }
    }
    /**
     * Same dialog as the light-off one but for switching power on. "Yes" calls `MngOutput(true, 0,
     * null)` and logs code 18.
     */
    class TurnOnLiftDialogFragment: DialogFragment(), View.OnClickListener {

        lateinit var mDialog: androidx.appcompat.app.AlertDialog
        lateinit var mDialogBuilder: androidx.appcompat.app.AlertDialog.Builder
        lateinit var mButtonYes: Button
        lateinit var mButtonNo: Button
        lateinit var mScaleUp: Animation
        lateinit var mScaleDown: Animation

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            mDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            val view = layoutInflater.inflate(R.layout.dialog_exit, null)
            mScaleUp = AnimationUtils.loadAnimation(context, R.anim.scale_up)
            mScaleDown = AnimationUtils.loadAnimation(context, R.anim.scale_down)
            val mTextView: TextView = view.findViewById(R.id.tv_text)
            mButtonYes = view.findViewById(R.id.b_yes)
            mButtonYes.setOnClickListener(this)
            mButtonNo = view.findViewById(R.id.b_no)
            mButtonNo.setOnClickListener(this)

            mTextView.text = getString(R.string.question_on)

            mDialogBuilder.setView(view)
            mDialog = mDialogBuilder.create()
            mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog.show()
            return mDialog
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.b_yes -> {
                    mButtonYes.startAnimation(mScaleUp)
                    mButtonYes.startAnimation(mScaleDown)
                    // Passes `true` with a zero length and no payload. `TurnOffLiftDialogFragment`
                    // and `offLift` use the same call with `false`.
                    s_Lift!!.MngOutput(true, 0, null)
                    Tree.PutLogMes(3, 0, s_Lift!!.m_IdentDB, 18)
                    mDialog.cancel()
                }
                R.id.b_no -> {
                    mButtonYes.startAnimation(mScaleUp)
                    mButtonYes.startAnimation(mScaleDown)
                    mDialog.cancel()
                }
            }
        }
    }
    /**
     * Confirmation before switching the lift off. The question embeds the device type from
     * `TypDev()`, and "Yes" does the same as `offLift`: `MngOutput(false, 0, null)` plus log code
     * 19.
     */
    class TurnOffLiftDialogFragment: DialogFragment(), View.OnClickListener {

        lateinit var mDialog: androidx.appcompat.app.AlertDialog
        lateinit var mDialogBuilder: androidx.appcompat.app.AlertDialog.Builder
        lateinit var mButtonYes: Button
        lateinit var mButtonNo: Button
        lateinit var mScaleUp: Animation
        lateinit var mScaleDown: Animation

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            mDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            val view = layoutInflater.inflate(R.layout.dialog_exit, null)
            mScaleUp = AnimationUtils.loadAnimation(context, R.anim.scale_up)
            mScaleDown = AnimationUtils.loadAnimation(context, R.anim.scale_down)
            val mTextView: TextView = view.findViewById(R.id.tv_text)
            mButtonYes = view.findViewById(R.id.b_yes)
            mButtonYes.setOnClickListener(this)
            mButtonNo = view.findViewById(R.id.b_no)
            mButtonNo.setOnClickListener(this)

            // The prompt is built from two string resources with the device type between them,
            // followed by a question mark. For that reason `s_Lift` must be set when the dialog is
            // created, not only when it is confirmed.
            mTextView.text = getString(R.string.question_off) + " " + s_Lift!!.TypDev() + "? " + getString(R.string.question_offf)

            mDialogBuilder.setView(view)
            mDialog = mDialogBuilder.create()
            mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog.show()
            return mDialog
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.b_yes -> {
                    mButtonYes.startAnimation(mScaleUp)
                    mButtonYes.startAnimation(mScaleDown)
                    s_Lift!!.MngOutput(false, 0, null)
                    Tree.PutLogMes(1, 0, s_Lift!!.m_IdentDB, 19)
                    mDialog.cancel()
                }
                R.id.b_no -> {
                    mButtonYes.startAnimation(mScaleUp)
                    mButtonYes.startAnimation(mScaleDown)
                    mDialog.cancel()
                }
            }
        }
    }

    /**
     * Adapts the `ArrayAdapter` model `m_Adapter` to a `RecyclerView`. Count and items are read
     * from that adapter on every bind, so any change made to it shows up only after
     * `notifyDataSetChanged` is called on this adapter.
     */
    class RecyclerViewAdapterCarStatus(context: Context, private val list: ArrayAdapter<ListStatusItem>): RecyclerView.Adapter<RecyclerViewAdapterCarStatus.ViewHolderCarStatus>() {

        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        class ViewHolderCarStatus(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textName: TextView = itemView.findViewById(R.id.tv_text_view)
            var mCarStatus: ListStatusItem? = null

            fun bind(carStatus: ListStatusItem) {
                mCarStatus = carStatus
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderCarStatus {
            val view = mInflater.inflate(R.layout.item_list_adapter, parent, false)
            return ViewHolderCarStatus(view)
        }

        override fun onBindViewHolder(holder: ViewHolderCarStatus, position: Int) {

            // `position` comes from `getItemCount`, which is `list.count`, so the item exists
            // while the model is changed only on the UI thread.
            val mListStatusItem = list.getItem(position)!!
            holder.bind(mListStatusItem)
            holder.textName.text = mListStatusItem.m_String
        }

        override fun getItemCount(): Int {
            return list.count
        }
    }

    /**
     * Describes one cell of the command grid by its index. Index 0 gives parameters, 1 gives log
     * view and 2 gives voice-to-cab. Any other index falls back to the `ErrHist` label with the
     * parameters icon, but `onCreate` creates only indexes 0 to 2.
     */
    class ItemObjectCommandsReport(val position: Int, private val mContext: Context) {

        val name: String
            get() {
                when (position) {
                    0 -> return mContext.resources.getString(R.string.MenuLiftParam)
                    1 -> return mContext.resources.getString(R.string.ViewLog)
                    2 -> return mContext.resources.getString(R.string.GGS_with_LU)
                    else -> return mContext.resources.getString(R.string.ErrHist)
                }
            }

        fun getIcon(): Int {
            when (position) {
                0 -> return R.drawable.ic_params_dark
                1 -> return R.drawable.ic_scan_log_dark
                2 -> return R.drawable.ic_with_cabine_dark
                else -> return R.drawable.ic_params_dark
            }
        }
    }

    /**
     * Grid adapter for the command cells. Its inflater and the animations come from
     * `s_LUActivity`, so it may only be built after `onCreate` has set that field, which happens
     * before this adapter is created.
     */
    class RecyclerViewAdapterReportCommand(listAuthorization: MutableList<ItemObjectCommandsReport>, context: Context):
        RecyclerView.Adapter<RecyclerViewAdapterReportCommand.ViewHolderRecyclerReportCommand>() {

        private val mInflater: LayoutInflater = LayoutInflater.from(s_LUActivity!!.baseContext)
        private val mListReportCommand: MutableList<ItemObjectCommandsReport> = listAuthorization
        val mContext = context
        lateinit var mScaleUp: Animation
        lateinit var mScaleDown: Animation
        /**
         * While false, every tap on a cell is ignored. Nothing in this class sets it.
         */
        var isClickable = true

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderRecyclerReportCommand {

            val view = mInflater.inflate(R.layout.item_commands_report, parent, false)
            // The animations are loaded again for each new holder into fields shared by all
            // holders, so taps use whichever pair was loaded last.
            mScaleUp = AnimationUtils.loadAnimation(s_LUActivity!!, R.anim.scale_up)
            mScaleDown = AnimationUtils.loadAnimation(s_LUActivity!!, R.anim.scale_down)
            return ViewHolderRecyclerReportCommand(view)
        }

        inner class ViewHolderRecyclerReportCommand(itemView: View): RecyclerView.ViewHolder(itemView) {

            var mItemObject: ItemObjectCommandsReport? = null
            var mImageItem: ImageView = itemView.findViewById(R.id.iv_item_recycler_commands_report)
            var mItemText: TextView = itemView.findViewById(R.id.tv_item_recycler_commands_report)

            fun bind(itemObject: ItemObjectCommandsReport) {
                mItemObject = itemObject
            }
        }

        override fun onBindViewHolder(holderRecyclerAuthorization: ViewHolderRecyclerReportCommand, position: Int) {
            val itemAuth: ItemObjectCommandsReport = mListReportCommand[position]
            holderRecyclerAuthorization.bind(itemAuth)
            holderRecyclerAuthorization.mImageItem.setImageResource(itemAuth.getIcon())
            holderRecyclerAuthorization.mItemText.text = itemAuth.name

            // The action is chosen by `adapterPosition` at tap time rather than by the bound
            // `mItemObject`. The positions therefore have to stay in the same order as the labels
            // in `ItemObjectCommandsReport`.
            holderRecyclerAuthorization.itemView.setOnClickListener {
                if (isClickable) {
                    when (holderRecyclerAuthorization.adapterPosition) {
                        // Параметры подъемника
                        0 -> {
                            holderRecyclerAuthorization.itemView.startAnimation(mScaleUp)
                            holderRecyclerAuthorization.itemView.startAnimation(mScaleDown)
                            val intent = Intent(s_LUActivity!!, LuParam::class.java)
                            mContext.startActivity(intent)
                        }
                        // Просмотр журнала
                        1 -> {
                            holderRecyclerAuthorization.itemView.startAnimation(mScaleUp)
                            holderRecyclerAuthorization.itemView.startAnimation(mScaleDown)
                            val intent = Intent(s_LUActivity!!, LogActivity::class.java)
                            mContext.startActivity(intent)
                        }
                        // ГГС с ЛУ
                        2 -> {
                            holderRecyclerAuthorization.itemView.startAnimation(mScaleUp)
                            holderRecyclerAuthorization.itemView.startAnimation(mScaleDown)
                            // Voice to the cab needs both the app-wide voice switch and right 3.
                            // In those cases the app-level flag and address point 1 are set before
                            // `VoiceActivity` starts and the handler returns. If either check
                            // fails, control falls through to the "not enough rights" toast: for
                            // example, with `m_EnableGGS` true but `EnableAccess(3)` false, only
                            // the toast appears.
                            if (the.App().m_EnableGGS)
                                if (s_Lift!!.EnableAccess(3)) {
                                    the.App().m_FlagOnGGS = true
                                    the.App().m_AddrPointGGS = 1
                                    val intent = Intent(s_LUActivity!!, VoiceActivity::class.java)
                                    mContext.startActivity(intent)
                                    return@setOnClickListener
                                }
                            Toast.makeText(mContext, R.string.have_not_enough_rights, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return mListReportCommand.size
        }
    }

    /**
     * `s_Lift` is the lift every part of this screen acts on, including the nested dialogs and
     * adapters. `s_LUActivity` points at the live screen; it is set in `onCreate`, cleared in
     * `onDestroy` only when it still refers to that instance, and cleared unconditionally in
     * `Close`.
     */
    companion object {

        @JvmField
        var s_Lift: CLift? = null
        @JvmField
        var s_LUActivity: LUActivity? = null

        /**
         * Request code handed to the Play services error dialog in `isServicesOK`.
         */
        private const val ERROR = 9001

        private const val IDM_TOOL = 101
        private const val IDM_SVT = 102
        private const val IDM_MOVE = 103
        private const val IDM_BATTERY = 104
        private const val IDM_LOUD = 105
        private const val IDM_REFRESH = 106
        private const val IDM_CLEAR = 107
        private const val IDM_ON = 108
        private const val IDM_OFF = 109
        private const val IDM_GFAD_OFF = 110
        private const val IDM_LOG = 111
        private const val IDM_ERROR = 112
        private const val IDM_SAVE_VOICE = 113
        private const val IDM_VOICE_CAR = 114
        private const val IDM_VOICE_MP = 115
        private const val IDM_SENSOR = 116
        private const val IDM_SMART_TOOL = 117
        private const val IDM_NOTE = 118
        private const val IDM_LIFT_PARAM = 119
        private const val IDM_VOICE_ANSWER = 120
        private const val IDM_MAP = 121

        private const val TAG = "LUActivity"
    }

    /**
     * Loader threads, kept so that `Close` can interrupt and join each one before finishing.
     */
    var m_LoadThread: Thread? = null
    var m_LoadListStatusThread: Thread? = null
    var m_LoadCarStatusThread: Thread? = null

    lateinit var mTimeRefresh: TextView
    lateinit var m_GeorgAddr: TextView
    lateinit var m_TypLB: TextView
    lateinit var m_NumLevel: TextView
    lateinit var mRecyclerViewStatus: RecyclerView
    lateinit var mFrameLayoutCall: FrameLayout
    lateinit var mRecyclerViewReportCommand: RecyclerView
    lateinit var m_StatusLB: ImageView
    lateinit var m_ListStatus: ListView

    private lateinit var runnable: Runnable
    private lateinit var handler: Handler

    /**
     * The status list model. Each `ListStatusItem` is keyed by its `m_Value` status code, and key
     * 255 holds the car-state line added by `LoadListStatus` and `StateCar`.
     */
    var m_Adapter: ArrayAdapter<ListStatusItem>? = null

    lateinit var m_User1: CheckBox
    lateinit var m_User2: CheckBox
    lateinit var m_User3: CheckBox
    lateinit var m_User4: CheckBox

    lateinit var m_Out1: Button
    lateinit var m_Out4: Button

    /**
     * Current on/off states of the four user inputs and two outputs, recomputed from the device
     * status bits on every `ManageInpOut`.
     */
    var m_UserInp1 = false
    var m_UserInp2 = false
    var m_UserInp3 = false
    var m_UserInp4 = false

    var m_UserOut1 = false
    var m_UserOut4 = false

    /**
     * Whether each input or output is configured as enabled, set once in `onCreate` from the
     * lift's user-state and user-output entries; these flags gate the checkboxes and buttons.
     */
    var m_bEnableInp1 = false
    var m_bEnableInp2 = false
    var m_bEnableInp3 = false
    var m_bEnableInp4 = false

    var m_bEnableOut1 = false
    var m_bEnableOut4 = false

    /**
     * Single-element arrays used as out-parameters: `Tree.s_Send.TypLU` and `StateCar` write their
     * result into index 0.
     */
    var m_StrTypLB: Array<String> = arrayOf("")
    var m_StrCarStatus: Array<String> = arrayOf("")
    /**
     * Maps status code to text. A loader thread fills it and `ListFromNewListStatus` then reads it
     * on the UI thread, so it has to be complete before that merge is posted.
     */
    var m_NewListStatus: SparseArray<String> = SparseArray()
    /**
     * Set by `onClickOut1` and `onClickOut4` just before the confirmation dialog opens, and read
     * later by that dialog's "Yes" handler.
     */
    var m_InsLog = false
    @JvmField
    var m_isVisible = false

    /**
     * Long text of the output action being confirmed; it is both the dialog question and the log
     * message.
     */
    var m_Mes: String? = ""

    lateinit var mRelativeExitsAndUsers: RelativeLayout
    lateinit var mRelativeInfoAndIcon: RelativeLayout
    lateinit var mRelativeCommandsAndReports: RelativeLayout
    lateinit var mRelativeStatus: RelativeLayout

    lateinit var mEditIP: EditText
    lateinit var mEditPort: EditText
    lateinit var mEditID: EditText
    lateinit var mEditTime: EditText

    lateinit var mAdapterReportCommand: RecyclerViewAdapterReportCommand
    lateinit var mAdapterCarStatus: RecyclerViewAdapterCarStatus
    /**
     * Set when a list or car-status load starts and cleared only at the end of the matching
     * UI-thread merge. While it is set, further `Update` or `UpdateStateCar` calls are dropped
     * rather than queued.
     */
    var m_IsRecurseUpdateList = false

    lateinit var mDrawerLayout: DrawerLayout
    lateinit var mNavigationView: NavigationView
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    var mOnSwipeTouchListener: OnSwipeTouchListener? = null
    var mOnSwipeTouchListenerRecycler: OnSwipeTouchListener? = null
    var mOnSwipeTouchListenerList: OnSwipeTouchListener? = null

    /**
     * Swipe handler for the status list: no drag directions, swipe to the right only. A completed
     * right swipe is treated as a back gesture.
     */
    val callBackMethod: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Reordering is not supported, so every drag is refused.
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            if(direction == ItemTouchHelper.RIGHT){
                mRecyclerViewReportCommand.adapter!!.notifyDataSetChanged()
                s_LUActivity!!.onBackPressed()
            }
        }

        // For example, a rightward drag of 120 px is passed on as `dX` 0, so the row stays in
        // place while the gesture still completes and triggers `onSwiped`.
        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

            // Only swipes to the left are drawn
            val newDx = if(dX >= 0) 0F else dX
            super.onChildDraw(c, recyclerView, viewHolder, newDx, dY, actionState, isCurrentlyActive)
        }
    }

    /**
     * Builds the whole screen for the current `s_Lift`. Almost every later method relies on the
     * `lateinit` views assigned here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val sharedPreferences = this.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // When the stored preference names this activity and `the.sRestart` is set, only the
        // splash layout is shown. None of the views, threads or `s_LUActivity` are set up on that
        // path.
        if(sharedPreferences!!.getString("", "").toString() == localClassName && the.sRestart)
            setContentView(R.layout.activity_splash)
        else {
            // The screen height in pixels sizes the info panel to 25% and the status icon to 10%.
            // For example, a height of 1920 gives 480 and 192.
            val display = windowManager.defaultDisplay

            val point = Point()
            display.getSize(point)

            val width = point.x
            val height = point.y

            width.toString()

            // The night mode has to be chosen before `setContentView` so that the layout is
            // inflated with the matching theme.
            if (the.mDarkTheme) delegate.localNightMode =
                AppCompatDelegate.MODE_NIGHT_YES
            else delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO

            setContentView(R.layout.activity_lu_update)
            // Set before the command adapter is created, because that adapter reads `s_LUActivity`
            // in its constructor.
            s_LUActivity = this

            mRelativeExitsAndUsers = findViewById(R.id.rl_exits_and_users)
            mRelativeInfoAndIcon = findViewById(R.id.rl_info_and_icon)
            mRelativeCommandsAndReports = findViewById(R.id.rl_commands_and_reports)
            mRelativeStatus = findViewById(R.id.rl_list_status)

            val layoutIcon = mRelativeInfoAndIcon.layoutParams
            layoutIcon.height = (height * 0.25).toInt()

            mTimeRefresh = findViewById(R.id.tv_text_refresh)
            m_GeorgAddr = findViewById(R.id.GeorgAddr)
            m_TypLB = findViewById(R.id.TypLB)
            m_NumLevel = findViewById(R.id.NumLevel)

            // Иконка подъемника
            m_StatusLB = findViewById(R.id.StatusLB)
            m_StatusLB.layoutParams.height = (height * 0.1).toInt()

            // RecyclerView для отображения списка состояний лифта
            mRecyclerViewStatus = findViewById(R.id.ListStatus)
            mRecyclerViewStatus.layoutManager = LinearLayoutManager(this)
            mRecyclerViewStatus.addItemDecoration(DividerItemDecoration(mRecyclerViewStatus.context,
                (mRecyclerViewStatus.layoutManager as LinearLayoutManager).orientation))

            // Attaches `callBackMethod` so a right swipe on the status list acts as back.
            ItemTouchHelper(callBackMethod).attachToRecyclerView(mRecyclerViewStatus)

            // Кнопка вызова ГГС
            mFrameLayoutCall = findViewById(R.id.fl_call)
            mFrameLayoutCall.setOnClickListener(this)
            // The call button is made visible only when a lift is loaded, voice is enabled
            // app-wide, right 3 is granted and `Icon()` returns 1. Otherwise it keeps the layout's
            // visibility until `ListFromNewListStatus` sets it again.
            if(s_Lift != null && the.App().m_EnableGGS)
                if(s_Lift!!.EnableAccess(3))
                    if (s_Lift!!.Icon() == 1)
                        mFrameLayoutCall.visibility = View.VISIBLE

            // RecyclerView для отображения доступных команд и отчетов
            mRecyclerViewReportCommand = findViewById(R.id.rv_commands_and_reports)
            // Three columns for the three command cells created below, which fill a single row.
            mRecyclerViewReportCommand.layoutManager = GridLayoutManager(baseContext, 3)

            val reports: MutableList<ItemObjectCommandsReport> = ArrayList()
            for (i in 0..2)
                reports.add(ItemObjectCommandsReport(i, this))

            mAdapterReportCommand = RecyclerViewAdapterReportCommand(reports, this)
            mRecyclerViewReportCommand.adapter = mAdapterReportCommand

            m_User1 = findViewById(R.id.User1)
            m_User2 = findViewById(R.id.User2)
            m_User3 = findViewById(R.id.User3)
            m_User4 = findViewById(R.id.User4)

            m_Out1 = findViewById(R.id.Out1)
            m_Out4 = findViewById(R.id.Out4)

            // Navigation Drawer
            mNavigationView = findViewById<View>(R.id.nv_navigation_lu) as NavigationView
            mDrawerLayout = findViewById<View>(R.id.dl_drawer_lu) as DrawerLayout
            mNavigationView.setNavigationItemSelectedListener(this)

            // Starts empty; it is filled by the first `ListFromNewListStatus` merge.
            m_Adapter = ArrayAdapter(this, R.layout.item_list_adapter, R.id.tv_text_view)
            // With no lift loaded, `s_Lift!!` throws here. The screen then shows a low-resources
            // toast, finishes and returns before the handler, threads or menu are set up.
            try {
                m_GeorgAddr.text = s_Lift!!.RName()
            }catch (e: Exception){
                Log.d(TAG,"recreate connection")
                Toast.makeText(applicationContext, resources.getString(R.string.LowResources), Toast.LENGTH_LONG).show()
                finish()
                return
            }

            handler = Handler()
            mSwipeRefreshLayout = findViewById(R.id.srl_swipe)
            mSwipeRefreshLayout.setColorSchemeResources(R.color.greenLKDS)
            // Pull-to-refresh sends a refresh request for this lift, then after 2000 ms stops the
            // spinner and writes the moment of the pull into the "last update" line. The moment is
            // taken when the pull starts, not when the delay ends.
            mSwipeRefreshLayout.setOnRefreshListener {

                val dateNow = Date()
                val formatDate = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                val nowDate = formatDate.format(dateNow)
                val formatTime = SimpleDateFormat("", Locale.getDefault())
                val nowTime = formatTime.format(dateNow)
                val disp = CMesDisp()
                disp.Create_RefreshLU(s_Lift!!.m_IdentDB)
                Tree.s_Send.SendMes(disp)
                // A new runnable is built for each pull. `handler` was created on the UI thread,
                // so the delayed block runs there and may touch the views.
                runnable = Runnable {
                    mSwipeRefreshLayout.isRefreshing = false
                    mTimeRefresh.text = "${this.getString(R.string.lastUpdate)}: $nowDate $nowTime"
                }
                handler.postDelayed(runnable, 2000)

            }

            m_NumLevel.text = "0/0"
            // Logs code 17 for this lift when the screen opens.
            Tree.PutLogMes(3, 0, s_Lift!!.m_IdentDB, 17)

            // Only V6 devices have the user inputs and outputs. States 32 to 35 give the names and
            // enabled flags of checkboxes 1 to 4. User outputs 1 and 2 drive buttons `Out1` and
            // `Out4`, each enabled only when not disabled and when right 4 or right 5 respectively
            // is granted.
            if (s_Lift!!.m_pDev.IsV6()) {
                var pInput = s_Lift!!.FindUserState(32)
                if (pInput != null) {
                    m_bEnableInp1 = !pInput.m_Disabl
                    m_User1.text = pInput.m_ShortName
                }

                pInput = s_Lift!!.FindUserState(33)
                if (pInput != null) {
                    m_bEnableInp2 = !pInput.m_Disabl
                    m_User2.text = pInput.m_ShortName
                }

                pInput = s_Lift!!.FindUserState(34)
                if (pInput != null) {
                    m_bEnableInp3 = !pInput.m_Disabl
                    m_User3.text = pInput.m_ShortName
                }

                pInput = s_Lift!!.FindUserState(35)
                if (pInput != null) {
                    m_bEnableInp4 = !pInput.m_Disabl
                    m_User4.text = pInput.m_ShortName
                }

                val pOut = s_Lift!!.FindUserOut(1)
                Log.d(TAG, "pOut Number1 = $pOut")
                if (pOut != null) {
                    m_bEnableOut1 = !pOut.m_Disabl
                    Log.d(TAG, "m_bEnableOut1 = ${pOut.m_Disabl}")
                }
                m_Out1.isEnabled = m_bEnableOut1 && s_Lift!!.EnableAccess(4)

                val pOut2 = s_Lift!!.FindUserOut(2)
                Log.d(TAG, "pOut Number2 = $pOut2")
                if (pOut2 != null) {
                    m_bEnableOut4 = !pOut2.m_Disabl
                    Log.d(TAG, "m_bEnableOut4 = ${pOut2.m_Disabl}")
                }
                m_Out4.isEnabled = m_bEnableOut4 && s_Lift!!.EnableAccess(5)
                Log.d(TAG, "m_bEnableOut4 = ${m_Out4.isEnabled}")
            }else{
                m_Out1.isEnabled = false
                Log.d(TAG, "m_bEnableOut4 = ${m_Out1.isEnabled}")
                m_Out4.isEnabled = false
                Log.d(TAG, "m_bEnableOut4 = ${m_Out4.isEnabled}")
            }

            // Inputs are usable only when the device status reports the extended mode.
            EnableUserInp(s_Lift!!.m_pDev.m_Sost.IsExtendet())

            mAdapterCarStatus = RecyclerViewAdapterCarStatus(this, m_Adapter!!)
            mRecyclerViewStatus.adapter = mAdapterCarStatus

            // Starts `run()` on a background thread, which requests fresh data and then starts the
            // first list load.
            m_LoadThread = Thread(this)
            m_LoadThread!!.start()

            createNavigationMenu()

            val view = findViewById<View>(R.id.rl_upper)
            // Swipe gestures on the upper area are handled by `OnSwipeTouchListener`, which is
            // given this activity.
            mOnSwipeTouchListener = OnSwipeTouchListener(this, view, this)

            setTitle(R.string.title_activity_lu)

            mRecyclerViewStatus.adapter!!.notifyDataSetChanged()
        }

    }

    /**
     * `the.sOffLiftGGS` asks this screen to switch the lift off on its next resume. It is cleared
     * right after, so the switch-off happens once per request.
     */
    override fun onResume() {
        super.onResume()

        if(the.sOffLiftGGS){
            offLift()
            the.sOffLiftGGS = false
        }

    }

    override fun onStart() {
        super.onStart()
        m_isVisible = true
    }

    override fun onStop() {
        super.onStop()
        m_isVisible = false
    }

    /**
     * Handles drawer taps. Every path except a successful start from a terminal device entry ends
     * by closing the drawer.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Items added for the terminal devices of the lift
        if(item.itemId in 0xBC..0xFE) {
            try {
                // Ids 0xBC to 0xFE (188 to 254) are the `m_Address` values that
                // `createNavigationMenu` used as item ids, so the tapped id is stored directly as
                // the address `VoiceActivity` should connect to.
                the.App().m_AddrPointGGS = item.itemId
                startActivity(Intent(this, VoiceActivity::class.java))
                overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
                // Returns without closing the drawer; if the start throws, control goes on to the
                // `closeDrawer` call instead.
                return true
            }
            catch (e: Exception){
                System.out.println(e.message)
            }
        }
        else {
            when(item.itemId){
                // Opens the map only when Play services are usable. Coordinates come from the
                // lift's own node when its `Lat` is non-empty, otherwise from the owner's node
                // when that has a `Lat`. With neither, the map starts without extras.
                R.id.map_lu ->{

                    try {
                        Log.d(TAG, "click MAP")
                        if (isServicesOK()) {
                            Log.d(TAG, "isServicesOK")
                            val intentMap = Intent(this, GoogleMapActivity::class.java)
                            if(s_Lift!!.m_XMLNodeG!!.getAttribute("Lat") != ""){
                                Log.d(TAG,"")
                                intentMap.putExtra("Lat", s_Lift!!.m_XMLNodeG!!.getAttribute("Lat"))
                                Log.d(TAG, "Lat = ${s_Lift!!.m_XMLNodeG!!.getAttribute("Lat")}")
                                intentMap.putExtra("Long", s_Lift!!.m_XMLNodeG!!.getAttribute("Long"))
                                Log.d(TAG, "Long = ${s_Lift!!.m_XMLNodeG!!.getAttribute("Long")}")
                            }
                            else{
                                if(s_Lift!!.m_pOwner!!.m_XMLNodeG!!.getAttribute("Lat") != ""){
                                    Log.d(TAG, "s_Lift!!.m_pOwner!!.m_XMLNodeG")
                                    intentMap.putExtra("Lat", s_Lift!!.m_pOwner!!.m_XMLNodeG!!.getAttribute("Lat"))
                                    Log.d(TAG, "Lat = ${s_Lift!!.m_pOwner!!.m_XMLNodeG!!.getAttribute("Lat")}")
                                    intentMap.putExtra("Long", s_Lift!!.m_pOwner!!.m_XMLNodeG!!.getAttribute("Long"))
                                    Log.d(TAG, "Long = ${s_Lift!!.m_pOwner!!.m_XMLNodeG!!.getAttribute("Long")}")
                                }
                            }
                            startActivity(intentMap)
                            overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
                        }
                    }
                    catch (e: Exception) {
                        System.out.println(e.message)
                    }

                }
                // Sends the four connection fields to `VideoConnect`, turning any blank field into
                // "0"; for example, an empty port field is passed as "0".
                R.id.video_call ->{

                    try {
                        val videoIntent = Intent(this, VideoConnect::class.java)

                        val ip = if(mEditIP.text.toString() == "") "0"
                        else mEditIP.text.toString()
                        val portVideo = if(mEditPort.text.toString() == "") "0"
                        else mEditPort.text.toString()
                        val id = if(mEditID.text.toString() == "") "0"
                        else mEditID.text.toString()
                        val time = if(mEditTime.text.toString() == "") "0"
                        else mEditTime.text.toString()

                        videoIntent.putExtra("", ip)
                        videoIntent.putExtra("Port", portVideo)
                        videoIntent.putExtra("", id)
                        videoIntent.putExtra("Time", time)

                        startActivity(videoIntent)
                        overridePendingTransition(R.anim.animate_activity, R.anim.alpha)

                    }
                    catch (e: Exception) {
                        System.out.println(e.message)
                    }

                }
                R.id.battery ->{

                    try {
                        Log.d(TAG, "click Battery")

                        startActivity(Intent(this, BatteryActivity::class.java))
                        overridePendingTransition(R.anim.animate_activity, R.anim.alpha)

                    } catch (e: Exception) {
                        System.out.println(e.message)
                    }

                }
                R.id.self_check_ggs -> {

                    try {
                        startActivity(Intent(this, LoudActivity::class.java))
                        overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
                    }
                    catch (e: Exception) {
                        System.out.println(e.message)
                    }
                }
                R.id.history_error ->{
                    startActivity(Intent(this@LUActivity, ErrActivity::class.java))
                    overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
                }
                // Sends the clear-errors request at once, with no confirmation, and logs code 16.
                R.id.reset_error ->{
                    var disp = CMesDisp()
                    disp.Create_CleanErr(s_Lift!!.m_IdentDB)
                    Tree.s_Send.SendMes(disp)
                    Tree.PutLogMes(3, 0, s_Lift!!.m_IdentDB, 16)
                }
                // Shows the lift comment. `createNavigationMenu` makes this item visible only when
                // the comment is non-empty.
                R.id.note ->{
                    val error = Toast.makeText(applicationContext, s_Lift!!.m_Comment, Toast.LENGTH_LONG)
                    error.show()
                }
                // Address point -1 is the value this screen uses for answering. `voice_car` uses 1
                // with the voice flag set, and `voice_mp` uses 0. `VoiceActivity` receives these
                // through `the.App()` rather than through the intent.
                R.id.answer_call ->{
                    the.App().m_AddrPointGGS = -1
                    startActivity(Intent(this, VoiceActivity::class.java))
                    overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
                }
                R.id.voice_car ->{
                    the.App().m_FlagOnGGS = true
                    the.App().m_AddrPointGGS = 1
                    startActivity(Intent(this, VoiceActivity::class.java))
                    overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
                }
                R.id.voice_mp ->{
                    Log.d(TAG, "Voice MP")
                    the.App().m_AddrPointGGS = 0
                    Log.d(TAG, "Voice MP the.App.m_AddrPointGGS = 0")
                    val voiceIntent = Intent(this, VoiceActivity::class.java)
                    Log.d(TAG, "Voice MP Intent VoiceActivity")
                    startActivity(voiceIntent)
                    Log.d(TAG, "Voice MP startActivity")
                    overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
                }
                R.id.sensors ->{

                    try {

                        startActivity(Intent(this, SensorActivity::class.java))
                        overridePendingTransition(R.anim.animate_activity, R.anim.alpha)

                    } catch (e: Exception) {
                        System.out.println(e.message)
                    }

                }
                R.id.parameters ->{

                    try {

                        startActivity(Intent(this, LuParam::class.java))
                        overridePendingTransition(R.anim.animate_activity, R.anim.alpha)

                    } catch (e: Exception) {
                        System.out.println(e.message)
                    }

                }
                // These three items only open confirmation dialogs; the lift is acted on from the
                // dialogs' "Yes" handlers.
                R.id.light_off ->{

                    val lightOffLift = LightOffLiftDialogFragment()
                    lightOffLift.show(supportFragmentManager, "")

                }
                R.id.off_lb ->{

                    val offLift = TurnOffLiftDialogFragment()
                    offLift.show(supportFragmentManager, "")

                }
                R.id.give_energy ->{

                    val dialog: TurnOnLiftDialogFragment = TurnOnLiftDialogFragment()
                    dialog.show(supportFragmentManager, "")

                }
                // Passes the lift's `m_IdentDB`, or 0 when no lift is loaded.
                R.id.server_device_station ->{

                    try {
                        val asvtIntent = Intent(this, ASvt::class.java)
                        if(s_Lift != null) asvtIntent.putExtra("identDB", s_Lift?.m_IdentDB)
                        else asvtIntent.putExtra("identDB", 0)
                        startActivity(asvtIntent)
                        overridePendingTransition(R.anim.animate_activity, R.anim.alpha)

                    } catch (e: Exception) {
                        System.out.println(e.message)
                    }

                }
                R.id.server_device_lu ->{

                    try {

                        startActivity(Intent(this, ATool::class.java))
                        overridePendingTransition(R.anim.animate_activity, R.anim.alpha)

                    } catch (e: Exception) {
                        System.out.println(e.message)
                    }

                }
                // Opens the device settings screen in a new task, clearing any instance above it.
                // Read and write permissions come from rights 10 and 11, and the lift's addressing
                // fields and type label are passed as extras; `isV7Protocol` is passed as false
                // here.
                R.id.settings_lu ->{

                    val intent = Intent(this, ASPultSmartTool::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("rightToRead", s_Lift!!.EnableAccess(10) )
                    intent.putExtra("rightToWrite", s_Lift!!.EnableAccess(11))
                    intent.putExtra("identDB", s_Lift!!.m_IdentDB)
                    intent.putExtra("", s_Lift!!.m_NumUM)
                    intent.putExtra("m_NumSLOT", s_Lift!!.m_NumSLOT)
                    intent.putExtra("",s_Lift!!.m_pDev.m_AdrBus)
                    intent.putExtra("m_SubNet", s_Lift!!.m_SubNet)
                    intent.putExtra("name", m_TypLB.text.toString())
                    intent.putExtra("isV7Protocol", false)
                    intent.putExtra("DarkTheme", the.mDarkTheme)

                    startActivity(intent)
                    overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
                }
                R.id.negotiations ->{

                    startActivity(Intent(this, PlayVoiceActivity::class.java))
                    overridePendingTransition(R.anim.animate_activity, R.anim.alpha)

                }
                // Same request as pull-to-refresh, but the timestamp is written at once instead of
                // after a delay.
                R.id.update -> {
                    val disp = CMesDisp()
                    disp.Create_RefreshLU(s_Lift!!.m_IdentDB)
                    Tree.s_Send.SendMes(disp)

                    val dateN = Date()
                    val formatDate = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    val dateNew = formatDate.format(dateN)
                    val formatTime = SimpleDateFormat("", Locale.getDefault())
                    val timeNew = formatTime.format(dateN)
                    mTimeRefresh.text = "${this.getString(R.string.lastUpdate)}: $dateNew $timeNew"
                }
                R.id.view_log -> {
                    startActivity(Intent(this, LogActivity::class.java))
                    overridePendingTransition(R.anim.animate_activity, 0)
                }
                R.id.work_drivers -> {

                    try {
                        Log.d(TAG, "click Work drivers")

                        startActivity(Intent(this, StatMove::class.java))
                        overridePendingTransition(R.anim.animate_activity, R.anim.alpha)

                    } catch (e: Exception) {
                        System.out.println(e.message)
                    }

                }
            }
        }

        // Reached after every branch except the early return for terminal devices.
        mDrawerLayout.closeDrawer(GravityCompat.END)
        return true

    }

    /**
     * Turns on the drawer items the lift supports and the user has rights for, starting from the
     * menu resource's defaults. It is called once from `onCreate`, so the terminal-device items
     * added at the end appear once per screen instance.
     */
    private fun createNavigationMenu(){

        mNavigationView.menu.findItem(R.id.video_call).isVisible = false
        if(s_Lift!!.m_Comment!!.length > 0)
            mNavigationView.menu.findItem(R.id.note).isVisible = true
        // The map item needs coordinates on either the lift or its owner. Both `m_XMLNodeG` and
        // `m_pOwner` are read with `!!` and must be present.
        if(s_Lift!!.m_XMLNodeG!!.getAttribute("Lat") != "" || s_Lift!!.m_pOwner!!.m_XMLNodeG!!.getAttribute("Lat") != "")
            mNavigationView.menu.findItem(R.id.map_lu).isVisible = true
        if(!s_Lift!!.m_pDev.IsKDK())
            mNavigationView.menu.findItem(R.id.sensors).isVisible = true
        if(s_Lift!!.m_pDev.IsPro())
            if(s_Lift!!.EnableAccess(14))
                mNavigationView.menu.findItem(R.id.battery).isVisible = true
        if(s_Lift!!.EnableAccess(20))
            mNavigationView.menu.findItem(R.id.history_error).isVisible = true
        if(s_Lift!!.EnableAccess(21))
            mNavigationView.menu.findItem(R.id.negotiations).isVisible = true
        if(s_Lift!!.EnableAccess(22))
            mNavigationView.menu.findItem(R.id.reset_error).isVisible = true
        if(s_Lift!!.EnableAccess(7))
            mNavigationView.menu.findItem(R.id.give_energy).isVisible = true
        // Right 6 controls both the power-off item, titled with the device type, and (with support
        // bit 5) the light-off item.
        if(s_Lift!!.EnableAccess(6)) {
            mNavigationView.menu.findItem(R.id.off_lb).isVisible = true
            mNavigationView.menu.findItem(R.id.off_lb).title = "${getString(R.string.Off)} ${s_Lift!!.TypDev()}"
        }
        if(s_Lift!!.m_SuppSrv.tstBit(5))
            if(s_Lift!!.EnableAccess(6))
                mNavigationView.menu.findItem(R.id.light_off).isVisible = true

        // The settings group is shown when at least one of four conditions holds: protocol bit 1
        // with right 8, protocol bit 2 with right 10, support bit 8 with right 12, or right 17.
        var isVisible = false

        if((s_Lift!!.m_pDev.m_BitProt and 1) != 0)
            if(s_Lift!!.EnableAccess(8))
                isVisible = true

        if((s_Lift!!.m_pDev.m_BitProt and 2) != 0)
            if(s_Lift!!.EnableAccess(10))
                isVisible = true

        if(s_Lift!!.m_SuppSrv.tstBit(8))
            if(s_Lift!!.EnableAccess(12))
                isVisible = true

        if(s_Lift!!.EnableAccess(17))
            isVisible = true

        // Inside the group each entry needs its own condition. For example, with `m_BitProt` 3,
        // right 8 granted and right 10 denied, the group and the station entry appear while both
        // LU entries stay hidden.
        if (isVisible){
            mNavigationView.menu.findItem(R.id.settings).isVisible = true

            if((s_Lift!!.m_pDev.m_BitProt and 1) != 0)
                if(s_Lift!!.EnableAccess(8))
                    mNavigationView.menu.findItem(R.id.server_device_station).isVisible = true

            if((s_Lift!!.m_pDev.m_BitProt and 2) != 0)
                if(s_Lift!!.EnableAccess(10))
                    mNavigationView.menu.findItem(R.id.server_device_lu).isVisible = true

            if(s_Lift!!.EnableAccess(10))
                mNavigationView.menu.findItem(R.id.settings_lu).isVisible = true

            if (s_Lift!!.m_SuppSrv.tstBit(8))
                if(s_Lift!!.EnableAccess(12))
                    mNavigationView.menu.findItem(R.id.self_check_ggs).isVisible = true
        }

        // With icon state 1 only `voice_connect` and `answer_call` are shown. Otherwise one item
        // is added per terminal device, with id equal to its address and title "address
        // short-name", and the cab and MP voice items are shown.
        if(the.App().m_EnableGGS)
            if(s_Lift!!.EnableAccess(3)) {
                if (s_Lift!!.Icon() == 1) {
                    mNavigationView.menu.findItem(R.id.voice_connect).isVisible = true
                    mNavigationView.menu.findItem(R.id.answer_call).isVisible = true
                } else {
                    mNavigationView.menu.findItem(R.id.voice_connect).isVisible = true

                    for (i in 0 until s_Lift!!.m_TabTermDev.m_TabTermDev.size()) {
                        val listKey = s_Lift!!.m_TabTermDev.m_TabTermDev.valueAt(i)
                        mNavigationView.menu.add(0, listKey.m_Address, 0, "${listKey.m_Address} ${listKey.m_ShortName}")
                    }

                    mNavigationView.menu.findItem(R.id.voice_car).isVisible = true
                    mNavigationView.menu.findItem(R.id.voice_mp).isVisible = true
                }
            }
    }

    /**
     * The toolbar's menu item toggles the right-hand drawer. True is returned for every item, so
     * no item is passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            R.id.menu-> {
                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)){
                    mDrawerLayout.closeDrawer(GravityCompat.END)
                }
                else {
                    mDrawerLayout.openDrawer(GravityCompat.END)
                }
                return true
            }
        }

        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.open_navigation_tree, menu)
        return true
    }

    /**
     * Clears the shared reference only when it still points at this instance, so a newer screen's
     * reference survives an older one being destroyed.
     */
    override fun onDestroy() {
        if (s_LUActivity === this) s_LUActivity = null
        super.onDestroy()
    }

    /**
     * Back first closes an open drawer. Otherwise the screen finishes through the superclass and
     * `Stop` releases the subscription and threads.
     */
    public override fun onBackPressed() {

        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) mDrawerLayout.closeDrawer(GravityCompat.END)
        else {
            super.onBackPressed()

            overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
            Stop()
        }
    }

    /**
     * `Close` joins the loader threads, which can block, so it runs on its own thread rather than
     * on the UI thread.
     */
    fun Stop() {
        Thread {
            Close()
        }.start()
    }

    /**
     * Sends the subscription message with 1, the counterpart of the 0 sent in `run`. It then
     * interrupts and waits for each loader thread that was started, clears `s_LUActivity` and
     * finishes. Exceptions from interrupt or join are ignored so every step is attempted.
     */
    fun Close() {

        val disp = CMesDisp()
        disp.Create_SubscDial(s_Lift!!.m_IdentDB, 1)
        Tree.s_Send.SendMes(disp)
        if (m_LoadThread != null) {
            try {
                m_LoadThread!!.interrupt()
            } catch (ex: SecurityException) {
            }
            try {
                m_LoadThread!!.join()
            } catch (ex: InterruptedException) {
            }
        }

        if (m_LoadListStatusThread != null) {
            try {
                m_LoadListStatusThread!!.interrupt()
            } catch (ex: SecurityException) {
            }
            try {
                m_LoadListStatusThread!!.join()
            } catch (ex: InterruptedException) {
            }
        }
        if (m_LoadCarStatusThread != null) {
            try {
                m_LoadCarStatusThread!!.interrupt()
            } catch (ex: SecurityException) {
            }
            try {
                m_LoadCarStatusThread!!.join()
            } catch (ex: InterruptedException) {
            }
        }
        s_LUActivity = null
        finish()
    }

    /**
     * Each checkbox is enabled only when its input is configured and the device is in extended
     * mode. For example, with `m_bEnableInp2` true and `aEnable` false, `User2` is disabled.
     */
    fun EnableUserInp(aEnable: Boolean) {
        m_User1.isEnabled = m_bEnableInp1 && aEnable
        m_User2.isEnabled = m_bEnableInp2 && aEnable
        m_User3.isEnabled = m_bEnableInp3 && aEnable
        m_User4.isEnabled = m_bEnableInp4 && aEnable
    }

    /**
     * Recomputes input and output states from the device bits and updates the views, so it must
     * run on the UI thread; `UpdateInpOut` posts it there. Inputs 1 to 4 follow `m_Sost` bits 32
     * to 35. On V6 devices `m_SostSens` bits 16 to 19 can also set them, and bit 23 gives output
     * 1.
     */
    fun ManageInpOut() {

        m_UserInp1 = false
        m_UserInp2 = false
        m_UserInp3 = false
        m_UserInp4 = false

        m_UserOut1 = false
        m_UserOut4 = false
        if (s_Lift!!.m_pDev.m_Sost.tstBit(32))
            m_UserInp1 = true
        if (s_Lift!!.m_pDev.m_Sost.tstBit(33))
            m_UserInp2 = true
        if (s_Lift!!.m_pDev.m_Sost.tstBit(34))
            m_UserInp3 = true
        if (s_Lift!!.m_pDev.m_Sost.tstBit(35))
            m_UserInp4 = true
        if(s_Lift!!.m_pDev.IsV6()){
            Log.d(TAG, "LUActivity ManageInpOut IsV6")
            if (s_Lift!!.m_pDev.m_SostSens.tstBit(16))
                m_UserInp1 = true
            if (s_Lift!!.m_pDev.m_SostSens.tstBit(17))
                m_UserInp2 = true
            if (s_Lift!!.m_pDev.m_SostSens.tstBit(18))
                m_UserInp3 = true
            if (s_Lift!!.m_pDev.m_SostSens.tstBit(19))
                m_UserInp4 = true
            if (s_Lift!!.m_pDev.m_SostSens.tstBit(23))
                m_UserOut1 = true
            // Output 4 is read from `m_SostSens` bit 20 on V7 devices and bit 19 on other V6
            // devices.
            if (s_Lift!!.m_pDev.IsV7()) {
                if (s_Lift!!.m_pDev.m_SostSens.tstBit(20))
                    m_UserOut4 = true
            } else {
                if (s_Lift!!.m_pDev.m_SostSens.tstBit(19))
                    m_UserOut4 = true
            }
        }

        // Checkboxes of inputs that are not configured keep their previous checked state.
        if (m_bEnableInp1)
            m_User1.isChecked = m_UserInp1
        if (m_bEnableInp2)
            m_User2.isChecked = m_UserInp2
        if (m_bEnableInp3)
            m_User3.isChecked = m_UserInp3
        if (m_bEnableInp4)
            m_User4.isChecked = m_UserInp4

        EnableUserInp(s_Lift!!.m_pDev.m_Sost.IsExtendet())

        // Each button shows the action the next tap will perform: when the output is on it shows
        // the output's short "off" text, otherwise its "on" text. Without an output entry, the
        // string resources are used instead.
        val pOut = s_Lift!!.FindUserOut(1)
        if(pOut != null)
            m_Out1.text = if (m_UserOut1) pOut.m_ShortOff else pOut.m_ShortOn
        else
            m_Out1.text = if (m_UserOut1) getString(R.string.OffOut1) else getString(R.string.OnOut1)
        val pOut2 = s_Lift!!.FindUserOut(2)
        if(pOut2 != null)
            m_Out4.text = if (m_UserOut4) pOut2.m_ShortOff else pOut2.m_ShortOn
        else
            m_Out4.text = if (m_UserOut4) getString(R.string.OffOut4) else getString(R.string.OnOut4)
    }

    /**
     * Can be called from any thread; the work is posted to `m_Out1`'s UI queue.
     */
    fun UpdateInpOut() {
        try { m_Out1.post { this@LUActivity.ManageInpOut() }
        } catch (e: Exception) {
            System.out.println("ManageInpOut - " + e.message)
        }
    }

    /**
     * Starts a full list reload unless a load is already in flight. The flag is cleared later by
     * `ListFromNewListStatus`, not here.
     */
    fun Update() {
        if (m_IsRecurseUpdateList) return
        m_IsRecurseUpdateList = true
        try {
            m_LoadListStatusThread = Thread(LoadListStatus())
            m_LoadListStatusThread!!.start()
        } catch (e: Exception) {
            System.out.println("Update - " + e.message)
        }
    }

    private fun ListFromNewListStatus() {
        // Remove the items that are no longer in the new status list
        var i = 0
        // First pass: the item at `i` is kept and `i` advances when its code is among the new
        // keys. Otherwise it is removed and `i` stays put, because the next item moves into that
        // slot. For example, codes [5, 7, 9] with new keys {7, 9, 12}: 5 is removed, then 7 and 9
        // are kept.
        loop1@ while (i < m_Adapter!!.count) {
            val length = m_NewListStatus.size()
            var j = 0
            while (j < length) {
                val item = m_Adapter!!.getItem(i)
                if (item != null && m_NewListStatus.keyAt(j) == item.m_Value) {
                    i++
                    continue@loop1
                }
                j++
            }
            m_Adapter!!.remove(m_Adapter!!.getItem(i))
            mAdapterCarStatus.notifyDataSetChanged()
        }
        // Update the existing items and add the new ones
        var j = 0
        val length = m_NewListStatus.size()
        // Second pass: existing codes get their new text and missing ones are appended (`k >=
        // count` means no match). Continuing the example, 7 and 9 are updated and 12 is added,
        // giving [7, 9, 12].
        while (j < length) {
            val count = m_Adapter!!.count
            var k = 0
            while (k < count) {
                val item = m_Adapter!!.getItem(k)
                if (item != null && m_NewListStatus.keyAt(j) == item.m_Value) {
                    m_Adapter!!.getItem(k)?.m_String = m_NewListStatus.valueAt(j)!!
                    break
                }
                ++k
            }
            if (k >= count) {
                m_Adapter!!.add(ListStatusItem(m_NewListStatus.keyAt(j), m_NewListStatus.valueAt(j)!!))
                mAdapterCarStatus.notifyDataSetChanged()
            }
            ++j
        }
        // The type label comes from `LoadListStatus`, which fills index 0 through
        // `Tree.s_Send.TypLU`.
        m_TypLB.text = m_StrTypLB[0]
        for (i_m_StrTypLB in 0 until m_StrTypLB.size) {
            Log.d(TAG, "${i_m_StrTypLB}] = ${m_StrTypLB[i_m_StrTypLB]}")
        }
        UpdateLevel()
        UpdatePicture()
        // Clearing the flag here lets the next `Update` or `UpdateStateCar` start.
        m_IsRecurseUpdateList = false
        mAdapterCarStatus.notifyDataSetChanged()

        // The call button's visibility is recomputed on every merge, using the same conditions as
        // in `onCreate`. This also brings it back after `onClick` has hidden it.
        if(s_Lift != null) {
            if (the.App().m_EnableGGS) {
                if (s_Lift!!.EnableAccess(3)) {
                    if (s_Lift!!.Icon() == 1) {
                        mFrameLayoutCall.visibility = View.VISIBLE
                    } else {
                        mFrameLayoutCall.visibility = View.GONE
                    }
                }else{
                    mFrameLayoutCall.visibility = View.GONE
                }
            }else{
                mFrameLayoutCall.visibility = View.GONE
            }
        }
    }

    /**
     * Thread-safe entry point: posts `UpdateLevel` to the UI thread through `m_NumLevel`.
     */
    fun UpdateLvl(){ try { m_NumLevel.post { this@LUActivity.UpdateLevel() } }catch (e:Exception){System.out.println("UpdateLevel - " + e.message)} }

    /**
     * Shares the in-flight flag with `Update`, so a car-status refresh is skipped while a list
     * load is running and the reverse.
     */
    fun UpdateStateCar() {
        if (m_IsRecurseUpdateList) return
        m_IsRecurseUpdateList = true
        try {
            m_LoadCarStatusThread = Thread(LoadCarStatus())
            m_LoadCarStatusThread!!.start()
        } catch (e: Exception) {
            System.out.println("UpdateStateCar - " + e.message)
        }
    }

    /**
     * Runs on the UI thread after `LoadCarStatus`. A non-empty car text replaces the text of the
     * row keyed 255, or is appended when there is no such row. An empty text leaves the list
     * unchanged.
     */
    private fun StateCar() {

        if (m_StrCarStatus[0]!!.length > 0) {
            val count = m_Adapter!!.count
            var i = 0
            while (i < count) {
                val item = m_Adapter!!.getItem(i)
                if (item != null && 255 == item.m_Value) {
                    m_Adapter!!.getItem(i)?.m_String = m_StrCarStatus[0]!!
                    m_Adapter!!.notifyDataSetChanged()
                    mAdapterCarStatus.notifyDataSetChanged()
                    break
                }
                ++i
            }
            if (i >= count)
                m_Adapter!!.add(ListStatusItem(255, m_StrCarStatus[0]!!))
        }
        // Cleared whether or not there was any car text, so the next load can start.
        m_IsRecurseUpdateList = false
    }

    fun UpdateLevel() {
        m_NumLevel.text = String.format("", s_Lift!!.m_CurLvl, s_Lift!!.m_TopLvl)
    }

    /**
     * Thread-safe entry point: posts `UpdatePicture` through `m_StatusLB`.
     */
    fun UpdatePic(){ try {m_StatusLB.post{ this@LUActivity.UpdatePicture() }} catch (e:java.lang.Exception){System.out.println("UpdatePicture - " + e.message)} }

    fun UpdatePicture() {
        // `IconDisp()` has to be a valid index into `Tree.s_sostIcon`, otherwise the lookup
        // throws.
        m_StatusLB.setImageResource(Tree.s_sostIcon[s_Lift!!.IconDisp()])
    }

    /**
     * Returns true only when Play services report success. A resolvable problem shows Google's
     * error dialog with request code `ERROR`, and any other problem shows a toast; in both cases
     * the map is not opened.
     */
    fun isServicesOK(): Boolean {
        val available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        if (available == ConnectionResult.SUCCESS) return true

        if (GoogleApiAvailability.getInstance().isUserResolvableError(available)) {
            val dialogErrorGoogle = GoogleApiAvailability.getInstance().getErrorDialog(this, available, ERROR)
            dialogErrorGoogle!!.show()
        } else {
            Toast.makeText(this, "Not request", Toast.LENGTH_SHORT).show()
        }
        return false
    }

    /**
     * Acts only on V6 devices. The question is the output's long text for the opposite of its
     * current state. For example, with output 1 off, the question is `m_LongOn`, and "Yes" calls
     * `MngOutput(true, ...)` and, when `m_InsLog` is set, logs code 39. With the output on, code
     * 40 is logged.
     */
    fun onClickOut1(v: View) {
        Log.d(TAG, "LUActivity onClickOut1")
        Log.d(TAG, "LUActivity s_Lift.m_pDev.IsV6 = ${s_Lift!!.m_pDev.IsV6()}")
        if(s_Lift!!.m_pDev.IsV6()){
            Log.d(TAG, "LUActivity onClickOut1 IsV6")
            val pOut = s_Lift!!.FindUserOut(1)
            if(pOut != null) {
                Log.d(TAG, "LUActivity onClickOut1 pOut != null")
                m_Mes = if (m_UserOut1) pOut.m_LongOff else pOut.m_LongOn
                m_InsLog = pOut.m_InsLog
            }
            else{
                Log.d(TAG, "LUActivity onClickOut1 pOut == null")
                m_Mes = if (m_UserOut1) getString(R.string.OffOutput1) else getString(R.string.OnOutput1)
            }
            AlertDialog.Builder(this)
                .setTitle("ASPult")
                .setMessage("$m_Mes ?")
                .setPositiveButton(R.string.Yes) { _, _ ->
                    s_Lift!!.MngOutput(!m_UserOut1, 4, byteArrayOf(1, 0, 0, 0))
                    if( m_InsLog )
                        Tree.PutLogMes1(3, 0, s_Lift!!.m_IdentDB, if( m_UserOut1 ) 40 else 39, m_Mes)
                }
                .setNegativeButton(R.string.No, null)
                .show()
        }
    }

    /**
     * Same flow as `onClickOut1` for user output 2, which drives the `Out4` button, sending
     * `byteArrayOf(8, 0, 0, 0)` instead.
     */
    fun onClickOut4(v: View) {
        Log.d(TAG, "LUActivity onClickOut4")
        Log.d(TAG, "LUActivity s_Lift.m_pDev.IsV6 = ${s_Lift!!.m_pDev.IsV6()}")
        if(s_Lift!!.m_pDev.IsV6()){
            Log.d(TAG, "LUActivity onClickOut4 IsV6")
            val pOut = s_Lift!!.FindUserOut(2)
            if (pOut != null) {
                Log.d(TAG, "LUActivity onClickOut4 pOut != null")
                m_Mes = if (m_UserOut4) pOut.m_LongOff else pOut.m_LongOn
                m_InsLog = pOut.m_InsLog
            }
            else{
                Log.d(TAG, "LUActivity onClickOut1 pOut == null")
                m_Mes = if (m_UserOut4) getString(R.string.OffOutput4) else getString(R.string.OnOutput4)
            }
            AlertDialog.Builder(this)
                .setTitle("ASPult")
                .setMessage("$m_Mes ?")
                .setPositiveButton(R.string.Yes) { _, _ ->
                    s_Lift!!.MngOutput(!m_UserOut4, 4, byteArrayOf(8, 0, 0, 0))
                    if( m_InsLog )
                        Tree.PutLogMes1(3, 0, s_Lift!!.m_IdentDB, if( m_UserOut4 ) 40 else 39, m_Mes)
                }
                .setNegativeButton(R.string.No, null)
                .show()
        }
    }

    /**
     * Switches the lift off without a confirmation dialog. `onResume` calls it when
     * `the.sOffLiftGGS` is set.
     */
    fun offLift(){
        s_Lift!!.MngOutput(false, 0, null)
        Tree.PutLogMes(1, 0, s_Lift!!.m_IdentDB, 19)
    }

    /**
     * Runs on `m_LoadThread`. It requests fresh data for the lift, subscribes with 0 (`Close`
     * later sends 1), then starts the first list load.
     */
    override fun run() {
        val disp = CMesDisp()
        disp.Create_RefreshLU(s_Lift!!.m_IdentDB)
        Tree.s_Send.SendMes(disp)
        disp.Create_SubscDial(s_Lift!!.m_IdentDB, 0)
        Tree.s_Send.SendMes(disp)
        Update()
    }
    
    /**
     * Runs on a worker thread. When the lift state is known, it opens a state scan and collects
     * each code/text pair that has a value and non-empty text. When `testNet()` is true it also
     * adds the car state under key 255, and it reads the device type. An `ErrorXML` is logged
     * through `Tree.s_Disp.PutLog`. The merge is posted even when the state is unknown; then
     * `m_NewListStatus` is empty and the merge removes every row.
     */
    inner class LoadListStatus : Runnable {

        override fun run() {

            Log.d(TAG, "LoadListStatus")

            m_StrTypLB[0] = ""
            m_NewListStatus.clear()
            if (s_Lift!!.IsKnovSost()) {
                val msg = CMesDisp()
                msg.Create_OpenScanState(s_Lift!!.m_IdentDB)
                Tree.s_Send.SendMes(msg)
                val code = IntArray(1)
                val res = IntArray(1)
                val text: Array<String> = arrayOf("")
                try {
                    // `NextSost` returns false once the scan has no more entries, and writes each
                    // entry's code and text into index 0 of `code` and `text`.
                    while (Tree.s_Send.NextSost(s_Lift!!.m_IdentDB, res, text, code)) {
                        if (!CSostDev.IsNoValBit(code[0]) && text[0]!!.isNotEmpty()) {
                            m_NewListStatus.put(code[0], text[0])
                        }
                    }
                    if (s_Lift!!.m_pDev.m_Sost.testNet()) {
                        Tree.s_Send.StateCar(s_Lift!!.m_IdentDB, text)
                        if (text[0]!!.isNotEmpty()) {
                            m_NewListStatus.put(255, text[0])
                        }
                    }
                    Tree.s_Send.TypLU(s_Lift!!.m_IdentDB, m_StrTypLB)

                    val identDB = s_Lift!!.m_IdentDB
                    Log.d(TAG, "s_Lift.m_IdentDB = $identDB")

                } catch (ex: ErrorXML) {
                    Tree.s_Disp.PutLog(ex.m_Message, true)
                }
            }
          try {
              // The merge changes adapters and views, so it is posted to the UI thread through the
              // status list.
              mRecyclerViewStatus.post{ this@LUActivity.ListFromNewListStatus() }
          }catch(e: Exception){
              System.out.println("ListFromNewListStatus - " + e.message)
          }

        }
    }

    /**
     * Worker-thread car-status load. It fetches the car text into `m_StrCarStatus[0]` only when
     * `testNet()` is true, so otherwise the text stays empty and `StateCar` changes nothing. A
     * failing fetch is printed and the merge is still posted, which clears the in-flight flag.
     */
    inner class LoadCarStatus : Runnable{

                override fun run() {

                    Log.d(TAG, "LoadCarStatus")

                    m_StrCarStatus[0] = ""

                    if (s_Lift!!.m_pDev.m_Sost.testNet()) {
                        try {
                            Tree.s_Send.StateCar(s_Lift!!.m_IdentDB, m_StrCarStatus)
                        } catch (e: Exception) { System.out.println("Tree.s_Send.StateCar - " + e.message) }
                    }
                    try {
                        mRecyclerViewStatus.post{ this@LUActivity.StateCar() }
                    }catch(e: Exception){
                        System.out.println("StateCar - " + e.message)
                    }
                }
    }

    /**
     * The call frame opens `VoiceActivity` in answer mode (address -1) when voice is enabled,
     * right 3 is granted, and either the icon state is 1 or the lift has at least one terminal
     * device.
     */
    override fun onClick(p0: View?) {

        if(p0!!.id == R.id.fl_call)
            if(the.App().m_EnableGGS)
                if(s_Lift!!.EnableAccess(3))
                    if (s_Lift!!.Icon() == 1) {
                        the.App().m_AddrPointGGS = -1
                        startActivity(Intent(this, VoiceActivity::class.java))
                        overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
                    }else{
                        if (s_Lift!!.m_TabTermDev.m_TabTermDev.size() > 0) {

                            the.App().m_AddrPointGGS = -1
                            startActivity(Intent(this, VoiceActivity::class.java))
                            overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
                        }
                    }
        // The frame is hidden after every click, whether or not a call was started.
        mFrameLayoutCall.visibility = View.GONE

    }
}
