/*
 * Shows a lift unit's state parameters as a table and lets the user edit them. Each row has three
 * on/off flags, and rows from 8 on also have an interval value; all of them are read and written
 * through SmartTool's bit and half-byte helpers. The fragment builds a RecyclerView whose adapter
 * reads SmartTool.common.currentLiftUnitStateData by position, plus a ListView of menu entries
 * that open other screens. Tapping a row opens a popup of check boxes and a spinner. Their
 * listeners write the value, add the row to mChangePositions when nvram and nvramModified differ
 * at that byte, and call notifyDataSetChanged, which rebinds the rows and, through the registered
 * observer, redraws the ListView. A cell whose value differs from its default is blue, and the
 * selected row is green.
 */
package lkds.smarttool

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import lkds.alib.MapAdapter
import lkds.alib.MappedSpinner
import lkds.smarttool.SmartTool.Companion.getByteNumberBit
import lkds.smarttool.SmartTool.Companion.getByteNumberBitDefault
import lkds.smarttool.SmartTool.Companion.getHalfByte
import lkds.smarttool.SmartTool.Companion.getHalfByteDefault
import lkds.smarttool.SmartTool.Companion.setByteNumberBit
import lkds.smarttool.SmartTool.Companion.setHalfByte

/**
 * onCreateView must run before onResume, because onResume uses the lateinit mAdapterTable set
 * there.
 */
class ParametersTableOfLiftUnitActivity : Fragment(), OnBackPressedListener {
    /**
     * Holds the map that SmartTool.common.currentLiftUnitStateData pointed to when the view was
     * created; the adapter does not read it.
     */
    lateinit var mList: Map<Int, LiftUnitStateData>
    /**
     * The popup listeners reach the table through this field to call notifyDataSetChanged after
     * each edit.
     */
    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapterTable: RecyclerViewAdapterTable
    /**
     * The same view is also stored in SmartTool.common.listView, so code holding SmartTool.common
     * refers to this list.
     */
    var listView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A null activity skips the request. Otherwise the host activity is locked to portrait
        // each time this fragment is created.
        activity?.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("WrongViewCast")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View {

        val view = inflater.inflate(R.layout.activity_parameters_table_of_lift_unit, container, false)
        mRecyclerView = view.findViewById(R.id.ListMenu)
        // Both SmartTool.common and its currentLiftUnitStateData must be set before this view is
        // created; the `!!` throws otherwise.
        mList = SmartTool.common!!.currentLiftUnitStateData!!
        // The adapter does not keep the map passed here. getItemCount and onBindViewHolder read
        // SmartTool.common.currentLiftUnitStateData again on every call, so after that property is
        // reassigned, the next notify shows the new map.
        mAdapterTable = RecyclerViewAdapterTable(this, SmartTool.common!!.currentLiftUnitStateData!!, view.context)
        mRecyclerView.layoutManager = LinearLayoutManager(view.context)
        mRecyclerView.adapter = mAdapterTable

        listView = view.findViewById(R.id.list_parameters_table)
        listView!!.adapter = MenuArrayAdapter(view.context)
        SmartTool.common!!.listView = listView
        // The tapped list position is sent both as an int extra and as the state data that
        // getLiftUnitStateDataByPosition returns for that position.
        listView!!.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(context, LiftUnitStateOfParametersTableActivity::class.java).putExtra("position", position)
                .putExtra("liftUnitStateDataV7", SmartTool.common!!.getLiftUnitStateDataByPosition(position))) }
        // Returning true consumes the long press, so the short-click handler above does not also
        // start its screen.
        listView!!.setOnItemLongClickListener { _, _, _, _ ->
            startActivity(Intent(context, ItemOfParametersTableOfLiftUnitActivity::class.java)); true }
        // The list shows what the rows above change.
        mAdapterTable.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only notifyDataSetChanged reaches onChanged. notifyItemChanged, used when the
            // selection moves, goes to onItemRangeChanged, so it does not redraw the list.
            override fun onChanged() = listView!!.invalidateViews() })

        return view
    }

    @SuppressLint("WrongViewCast")
    fun onPermissionOfSwitchOffOfPower(checkBoxROE: CheckBox, checkBoxTS: CheckBox) {
        if (checkBoxROE.isChecked) {
            checkBoxTS.isEnabled = false
            checkBoxTS.isChecked = true
        } else {
            checkBoxTS.isEnabled = true
        }
    }


    override fun onBackPressed() {
    }

    override fun onStart() {
        super.onStart()
    }

    // Back from an editor, the rows show what it wrote.
    override fun onResume() {
        super.onResume()
        // notifyDataSetChanged also fires the observer registered in onCreateView, so the ListView
        // is redrawn along with the rows.
        mAdapterTable.notifyDataSetChanged()
    }

    /**
     * Lists the lift-unit state entries, one row per key of currentLiftUnitStateData. It
     * edits their bits and half-bytes through a popup opened by tapping a row.
     */
    class RecyclerViewAdapterTable(fragmentActivity: ParametersTableOfLiftUnitActivity,
                                   listTable : Map<Int, LiftUnitStateData>, context: Context) :
        RecyclerView.Adapter<RecyclerViewAdapterTable.ViewHolderRecyclerTable>() {

        private val mInflater = LayoutInflater.from(context)
        var mContext: Context = context
        /**
         * Positions of rows where a popup edit left nvram and nvramModified unequal at the edited
         * byte. An edit that makes them equal again does not remove the position.
         */
        var mChangePositions = mutableSetOf<Int>()

        /**
         * Position of the row whose popup was opened last. It is null until the first tap and is
         * compared in every bind to pick the highlight.
         */
        var mSelectedItem: Int? = null
        var isClickable = true
        /**
         * The one open popup. A tap on any row dismisses it before a new one is shown, so at most
         * one is open.
         */
        var mPopupWindow: PopupWindow? = null
        /**
         * Used for requireActivity, for the layout inflater, for mRecyclerView and for the shared
         * ROE/TS rule in onPermissionOfSwitchOffOfPower.
         */
        var mFragmentActivity: ParametersTableOfLiftUnitActivity =
            fragmentActivity
        lateinit var mScaleUp: Animation
        lateinit var mScaleDown: Animation

        inner class ViewHolderRecyclerTable(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            var mItemObject: LiftUnitStateData? = null
            var mTextName: TextView
            var mRelativeLayoutText: RelativeLayout
            var mTimeText: TextView
            var mRelativeLayoutRadioButtons: RelativeLayout
            var mRadioButtonRa: RadioButton
            var mRadioButtonTs: RadioButton
            var mRadioButtonRoe: RadioButton
            var mRelativeLayoutButtonRA: RelativeLayout
            var mRelativeLayoutButtonTS: RelativeLayout
            var mRelativeLayoutButtonRoe: RelativeLayout
            var mRelativeLayoutTime: RelativeLayout

            init {
                mTextName = itemView.findViewById(R.id.tv_sost_lb)
                mRelativeLayoutText = itemView.findViewById(R.id.rl_sost_lb)
                mTimeText = itemView.findViewById(R.id.tv_time)
                mRelativeLayoutRadioButtons = itemView.findViewById(R.id.rl_background_radio_buttons)
                mRadioButtonRa = itemView.findViewById(R.id.rb_ra)
                mRadioButtonTs = itemView.findViewById(R.id.rb_ts)
                mRadioButtonRoe = itemView.findViewById(R.id.rb_roe)
                mRelativeLayoutButtonRA = itemView.findViewById(R.id.rl_ra)
                mRelativeLayoutButtonTS = itemView.findViewById(R.id.rl_ts)
                mRelativeLayoutButtonRoe = itemView.findViewById(R.id.rl_roe)
                mRelativeLayoutTime = itemView.findViewById(R.id.rl_time)
            }

            /**
             * Only stores the item; onBindViewHolder fills all the views itself.
             */
            fun bind(itemObject: LiftUnitStateData) {
                mItemObject = itemObject
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
                ViewHolderRecyclerTable {
            // Passing parent with attach false gives the row the parent's layout params, and
            // RecyclerView adds the view itself.
            val view = mInflater.inflate(R.layout.table_parameters_item, parent, false)
            return ViewHolderRecyclerTable(view)
        }

        override fun onBindViewHolder(holderRecyclerTable: ViewHolderRecyclerTable,
                                      position: Int) {

            // The adapter position is used as a map key, so the keys must run from 0 to size-1. A
            // missing key throws at the `!!`.
            var item = SmartTool.common!!.currentLiftUnitStateData!!.get(position)!!
            holderRecyclerTable.bind(item)

            // This adapter is built only to turn the current half-byte key into its display text,
            // using getPosition to find the entry and then reading its value.
            val timeAdapter = MapAdapter(mFragmentActivity.requireActivity(), item!!.spinnerAdapter,
                getHalfByte(item!!.byteOfIntervalOffLiftWorking, item!!.bytePartOfIntervalOffLiftWorking).toInt())
            val valueTime=timeAdapter.list[timeAdapter.getPosition(getHalfByte(item!!.byteOfIntervalOffLiftWorking, item!!.bytePartOfIntervalOffLiftWorking).toInt())].value
            holderRecyclerTable.mTimeText.text = valueTime
            Log.d("OPA", "Time = $valueTime")

            holderRecyclerTable.mTextName.text = item!!.title
            holderRecyclerTable.mRadioButtonRoe.isChecked =
                getByteNumberBit(item!!.byteOfPermissionOfSwitchOffOfPower,item!!.bitOfPermissionOfSwitchOffOfPower)
            holderRecyclerTable.mRadioButtonTs.isChecked =
                getByteNumberBit(item!!.byteOfTriggerState, item!!.bitOfTriggerState)
            holderRecyclerTable.mRadioButtonRa.isChecked =
                getByteNumberBit(item!!.byteOfAlgorithmPermission, item!!.bitOfAlgorithmPermission)
            holderRecyclerTable.mTimeText.text=valueTime
            // Rows 0–7 have no interval. INVISIBLE, unlike GONE, keeps the cell's space in the row
            // layout.
            if (position<8) {
                holderRecyclerTable.mTimeText.visibility=View.INVISIBLE
            } else {
                holderRecyclerTable.mTimeText.visibility=View.VISIBLE
            }

            // While a different row is selected, this row's flag strip and name are grayed. The
            // name background is recomputed below, so only the strip keeps the gray.
            if (mSelectedItem != null && mSelectedItem != position ) {
                holderRecyclerTable.mRelativeLayoutRadioButtons.setBackgroundResource(R.drawable.view_style_background_gray)
                holderRecyclerTable.mRelativeLayoutText.setBackgroundResource(R.drawable.view_style_background_gray)
            }

            Log.d("SmartTool ChangePosition", "mChangePositions.contains(position = $position)")

            // Each flag cell turns blue when the current bit, as just copied into the radio
            // button, differs from that bit's default from getByteNumberBitDefault.
            val currentRa = holderRecyclerTable.mRadioButtonRa.isChecked
            if (currentRa!=getByteNumberBitDefault(item!!.byteOfAlgorithmPermission,
                    item!!.bitOfAlgorithmPermission)) {
                holderRecyclerTable.mRelativeLayoutButtonRA.setBackgroundResource(R.drawable.view_style_background_blue)
            } else {
                holderRecyclerTable.mRelativeLayoutButtonRA.setBackgroundResource(R.drawable.view_style_background_gray)
            }

            val currentTs = holderRecyclerTable.mRadioButtonTs.isChecked
            if (currentTs!=getByteNumberBitDefault(item!!.byteOfTriggerState,
                item!!.bitOfTriggerState)) {
                holderRecyclerTable.mRelativeLayoutButtonTS.setBackgroundResource(R.drawable.view_style_background_blue)
            } else {
                holderRecyclerTable.mRelativeLayoutButtonTS.setBackgroundResource(R.drawable.view_style_background_gray)
            }

            val currentRoe = holderRecyclerTable.mRadioButtonRoe.isChecked
            if (currentRoe!=getByteNumberBitDefault(item!!.byteOfPermissionOfSwitchOffOfPower,
                    item!!.bitOfPermissionOfSwitchOffOfPower)) {
                holderRecyclerTable.mRelativeLayoutButtonRoe.setBackgroundResource(R.drawable.view_style_background_blue)
            } else {
                holderRecyclerTable.mRelativeLayoutButtonRoe.setBackgroundResource(R.drawable.view_style_background_gray)
            }

            // The interval cell is marked only from row 8 on, matching the hidden text on rows
            // 0–7.
            val currentTime = getHalfByte(item!!.byteOfIntervalOffLiftWorking, item!!.bytePartOfIntervalOffLiftWorking).toInt()
            if (currentTime!=getHalfByteDefault(item!!.byteOfIntervalOffLiftWorking, item!!.bytePartOfIntervalOffLiftWorking).toInt() && position>7) {
                holderRecyclerTable.mRelativeLayoutTime.setBackgroundResource(R.drawable.view_style_background_blue)
            } else {
                holderRecyclerTable.mRelativeLayoutTime.setBackgroundResource(R.drawable.view_style_background_gray)
            }

            // The name cell is blue when any of the four values differs from its default on rows 8
            // and up. On rows 0–7 only the three bits count. For example, row 3 with only the
            // interval changed stays gray, while row 3 with RA changed turns blue through the
            // inner else.
            if (((currentRa!=getByteNumberBitDefault(item!!.byteOfAlgorithmPermission,
                    item!!.bitOfAlgorithmPermission)) ||
                (currentTs!=getByteNumberBitDefault(item!!.byteOfTriggerState,
                item!!.bitOfTriggerState)) ||
                (currentRoe!=getByteNumberBitDefault(item!!.byteOfPermissionOfSwitchOffOfPower,
                item!!.bitOfPermissionOfSwitchOffOfPower)) ||
                (currentTime!=getHalfByteDefault(item!!.byteOfIntervalOffLiftWorking,
                    item!!.bytePartOfIntervalOffLiftWorking).toInt())) && position>7)
            {
                holderRecyclerTable.mRelativeLayoutText.setBackgroundResource(R.drawable.view_style_background_blue)
            } else {
                if ( (currentRa==getByteNumberBitDefault(item!!.byteOfAlgorithmPermission,
                        item!!.bitOfAlgorithmPermission)) &&
                    (currentTs==getByteNumberBitDefault(item!!.byteOfTriggerState,
                        item!!.bitOfTriggerState)) &&
                    (currentRoe==getByteNumberBitDefault(item!!.byteOfPermissionOfSwitchOffOfPower,
                        item!!.bitOfPermissionOfSwitchOffOfPower)))
                {
                    holderRecyclerTable.mRelativeLayoutText.setBackgroundResource(R.drawable.view_style_background_gray)
                } else {
                    if (position <= 7) {
                        holderRecyclerTable.mRelativeLayoutText.setBackgroundResource(R.drawable.view_style_background_blue)
                    } else {
                        holderRecyclerTable.mRelativeLayoutText.setBackgroundResource(R.drawable.view_style_background_gray)
                    }
                }}



            // The lambda captures the position from this bind. A rebind installs a fresh listener,
            // so the captured value follows the row.
            holderRecyclerTable.itemView.setOnClickListener { v->

                if (mSelectedItem != null) {
                    if (mSelectedItem != position) {

                        // The old row is rebound on a later layout pass, after mSelectedItem has
                        // been set to this position below, so it is drawn as unselected.
                        notifyItemChanged(mSelectedItem!!) }
                }
                holderRecyclerTable.mRelativeLayoutRadioButtons.setBackgroundResource(R.drawable.view_style_smarttool)
                holderRecyclerTable.mRelativeLayoutText.setBackgroundResource(R.drawable.view_style_background_green)

                val popUp = mPopupWindow
                // Closes the previous row's popup before building this one.
                popUp?.dismiss()

                mPopupWindow = setPopUpWindow(position)
                // The popup is constructed non-focusable, so these two settings are applied
                // afterwards; together they let a touch outside the popup close it.
                mPopupWindow!!.isFocusable = true
                mPopupWindow!!.isOutsideTouchable = true
                mSelectedItem = position


                val location = IntArray(2)
                v.getLocationInWindow(location)
                // Rows in the lower third get the popup shifted 320 px up. For example, with
                // heightPixels 1920 the threshold is 1280, so a row at y 1400 uses the yoff -320
                // branch.
                if (location[1] > mContext.resources.displayMetrics.heightPixels * 2 / 3)
                    mPopupWindow!!.showAsDropDown(v,100,-320,Gravity.CENTER)
                else
                    mPopupWindow!!.showAsDropDown(v,100,0,Gravity.CENTER)

            }

            // The popup's listeners call notifyDataSetChanged, which rebinds this row. This step
            // restores the green highlight over the default-based colors set above.
            if (mSelectedItem != null) { if (mSelectedItem == position) {
                holderRecyclerTable.mRelativeLayoutRadioButtons.setBackgroundResource(R.drawable.view_style_smarttool)
                holderRecyclerTable.mRelativeLayoutText.setBackgroundResource(R.drawable.view_style_background_green)
                }
            }
        }


        /**
         * Builds the edit popup for one row. It fills the controls from the current values,
         * applies the write permission, marks values that differ from their defaults, and then
         * installs the listeners that write each change back.
         */
        @SuppressLint("ClickableViewAccessibility","InflateParams")
        fun setPopUpWindow(position: Int,
        ): PopupWindow {

            // The popup has no parent, so the layout is inflated with a null root.
            val inflater = mFragmentActivity.activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.change_parameters_table,null)

            val tv_Ra = view.findViewById<TextView>(R.id.tv_ra)
            val cb_Ra = view.findViewById<CheckBox>(R.id.cb_ra)
            val tv_Ts = view.findViewById<TextView>(R.id.tv_ts)
            val cb_Ts = view.findViewById<CheckBox>(R.id.cb_ts)
            val tv_Roe = view.findViewById<TextView>(R.id.tv_roe)
            val cb_Roe = view.findViewById<CheckBox>(R.id.cb_roe)
            val tv_numberVirl = view.findViewById<TextView>(R.id.tv_number_virl)
            val tv_Virl = view.findViewById<TextView>(R.id.tv_virl)
            val spinnerVirl = view.findViewById<MappedSpinner>(R.id.spinner_virl)
            val relativeLayoutRa = view.findViewById<RelativeLayout>(R.id.rl_ra)
            val relativeLayoutTs = view.findViewById<RelativeLayout>(R.id.rl_ts)
            val relativeLayoutRoe = view.findViewById<RelativeLayout>(R.id.rl_roe)
            val relativeLayoutTime = view.findViewById<RelativeLayout>(R.id.rl_virl)

            // Counts onItemSelected calls, so the listener can skip the first one, which comes
            // from the selection made during setup.
            var selectionCount = 0
            try {
                val item = SmartTool.common!!.currentLiftUnitStateData!![position]!!
                spinnerVirl.adapter = MapAdapter(mFragmentActivity.requireActivity(), item.spinnerAdapter,
                    getHalfByte(item.byteOfIntervalOffLiftWorking,
                        item.bytePartOfIntervalOffLiftWorking).toInt())
                // MapAdapter was built with the current value. selectItem is given the default's
                // position only when the current value differs from it.
                if (getHalfByte(item.byteOfIntervalOffLiftWorking, item.bytePartOfIntervalOffLiftWorking).toInt()!=
                    getHalfByteDefault(item.byteOfIntervalOffLiftWorking, item.bytePartOfIntervalOffLiftWorking).toInt() ) {
                    val mAdapter = spinnerVirl.adapter as MapAdapter
                    mAdapter.selectItem(mAdapter.getPosition(getHalfByteDefault(item.byteOfIntervalOffLiftWorking, item.bytePartOfIntervalOffLiftWorking).toInt())) }
                // The boxes are checked before any change listener is attached, so loading the
                // current values writes nothing back.
                cb_Ra.isChecked = getByteNumberBit(item.byteOfAlgorithmPermission, item.bitOfAlgorithmPermission)
                cb_Ts.isChecked = getByteNumberBit(item.byteOfTriggerState, item.bitOfTriggerState)
                cb_Roe.isChecked = getByteNumberBit(item.byteOfPermissionOfSwitchOffOfPower, item.bitOfPermissionOfSwitchOffOfPower)
                // This selection reaches the listener installed below only as a later
                // onItemSelected call. That first call is the one the `selectionCount` counter discards.
                spinnerVirl.setSelectionByKey(getHalfByte(item.byteOfIntervalOffLiftWorking, item.bytePartOfIntervalOffLiftWorking).toInt())
            } catch (e: Exception) {}

            val smartTool = SmartTool.smartTool!!
            // Edits are enabled only when rightToWrite is true and byte 17 of nvramModified equals
            // 85. If rightToWrite is false, the else branch also disables every control.
            if ((smartTool.nvramModified[17].toInt()!=85)&&
                SmartTool.rightToWrite) {
                cb_Ra.isEnabled = false
                cb_Ts.isEnabled = false
                cb_Roe.isEnabled = false
                spinnerVirl.isEnabled =false
            } else {
                cb_Ra.isEnabled = SmartTool.rightToWrite
                // TS stays locked while ROE is checked, the same rule
                // onPermissionOfSwitchOffOfPower applies when a box changes.
                cb_Ts.isEnabled = SmartTool.rightToWrite && !cb_Roe.isChecked
                cb_Roe.isEnabled = SmartTool.rightToWrite
                spinnerVirl.isEnabled = SmartTool.rightToWrite
            }

            // Rows 0–7 have no interval, so the spinner and its labels are removed from the popup
            // layout.
            if (position < 8) {
                spinnerVirl.visibility =  View.GONE
                tv_numberVirl.visibility =  View.GONE
                tv_Virl.visibility =  View.GONE
            }
            // Read outside the try, so a missing key throws here. The listeners below capture this
            // item for every write.
            val items = SmartTool.common!!.currentLiftUnitStateData!!.get(position)!!
            // Marks blue, on opening, each flag whose current bit differs from its default; an
            // unchanged flag keeps the layout's own background.
            if (cb_Ra.isChecked!=getByteNumberBitDefault(items.byteOfAlgorithmPermission,
                    items.bitOfAlgorithmPermission)) {
                relativeLayoutRa.setBackgroundResource(R.drawable.view_style_background_blue)
            }
            if (cb_Ts.isChecked!=getByteNumberBitDefault(items.byteOfTriggerState,
                    items.bitOfTriggerState)) {
                relativeLayoutTs.setBackgroundResource(R.drawable.view_style_background_blue)
            }
            if (cb_Roe.isChecked!=getByteNumberBitDefault(items.byteOfPermissionOfSwitchOffOfPower,
                    items.bitOfPermissionOfSwitchOffOfPower)) {
                relativeLayoutRoe.setBackgroundResource(R.drawable.view_style_background_blue)
            }

            spinnerVirl.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, selected: Int, id: Long) {
                    // the first call comes from setting up the spinner, not from the user
                    if (selectionCount++ == 0) return
                    val mapAdapter = spinnerVirl.adapter as MapAdapter
                    // Writes the key of the chosen spinner entry into the row's half-byte.
                    setHalfByte(items.byteOfIntervalOffLiftWorking, items.bytePartOfIntervalOffLiftWorking,
                        mapAdapter.list[selected].key)
                    // The row counts as changed when nvram and nvramModified differ at this byte
                    // after the write.
                    if (SmartTool.smartTool!!.nvram[items.byteOfIntervalOffLiftWorking]
                        !=
                        SmartTool.smartTool!!.nvramModified[items.byteOfIntervalOffLiftWorking]) {
                        mChangePositions.add(position)
                    }
                    // This rebinds every row, keeps this one green, and through the observer
                    // redraws the ListView; the popup's own interval cell is recolored below.
                    mFragmentActivity.mRecyclerView.adapter?.notifyDataSetChanged()
                    if (getHalfByte(items.byteOfIntervalOffLiftWorking, items.bytePartOfIntervalOffLiftWorking).toInt()!=
                        getHalfByteDefault(items.byteOfIntervalOffLiftWorking, items.bytePartOfIntervalOffLiftWorking).toInt()) {
                        relativeLayoutTime.setBackgroundResource(R.drawable.view_style_background_blue)
                    } else {
                        relativeLayoutTime.setBackgroundResource(R.drawable.view_style_background_gray)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

            cb_Ra.setOnCheckedChangeListener { _,_ ->
                mFragmentActivity.onPermissionOfSwitchOffOfPower(cb_Roe, cb_Ts)
                setByteNumberBit(items.byteOfAlgorithmPermission, items.bitOfAlgorithmPermission,
                    cb_Ra.isChecked)
                // Both branches refresh the table; the comparison only decides whether the
                // position is added to mChangePositions.
                if (SmartTool.smartTool!!.nvram[items.byteOfAlgorithmPermission]
                    !=
                    SmartTool.smartTool!!.nvramModified[items.byteOfAlgorithmPermission]){
                    mChangePositions.add(position)
                    mFragmentActivity.mRecyclerView.adapter?.notifyDataSetChanged()
                } else {
                    mFragmentActivity.mRecyclerView.adapter?.notifyDataSetChanged()
                }
                if (cb_Ra.isChecked!=getByteNumberBitDefault(items.byteOfAlgorithmPermission,
                        items.bitOfAlgorithmPermission)) {
                    relativeLayoutRa.setBackgroundResource(R.drawable.view_style_background_blue)
                } else {
                    relativeLayoutRa.setBackgroundResource(R.drawable.view_style_background_gray)
                }
            }

            cb_Ts.setOnCheckedChangeListener { _,_ ->
                mFragmentActivity.onPermissionOfSwitchOffOfPower(cb_Roe, cb_Ts)
                setByteNumberBit(items.byteOfTriggerState, items.bitOfTriggerState,
                    cb_Ts.isChecked)
                if (SmartTool.smartTool!!.nvram[items.byteOfTriggerState]
                    !=
                    SmartTool.smartTool!!.nvramModified[items.byteOfTriggerState]) {
                    mChangePositions.add(position)
                    mFragmentActivity.mRecyclerView.adapter?.notifyDataSetChanged()
                } else {
                    mFragmentActivity.mRecyclerView.adapter?.notifyDataSetChanged()
                }
                if (cb_Ts.isChecked!=getByteNumberBitDefault(items.byteOfTriggerState,
                        items.bitOfTriggerState)) {
                    relativeLayoutTs.setBackgroundResource(R.drawable.view_style_background_blue)
                } else {
                    relativeLayoutTs.setBackgroundResource(R.drawable.view_style_background_gray)
                }
            }

            cb_Roe.setOnCheckedChangeListener { _,_ ->
                mFragmentActivity.onPermissionOfSwitchOffOfPower(cb_Roe, cb_Ts)
                setByteNumberBit(items.byteOfPermissionOfSwitchOffOfPower,
                    items.bitOfPermissionOfSwitchOffOfPower, cb_Roe.isChecked)
                if (SmartTool.smartTool!!.nvram[items.byteOfPermissionOfSwitchOffOfPower]
                    !=
                    SmartTool.smartTool!!.nvramModified[items.byteOfPermissionOfSwitchOffOfPower]){
                    mChangePositions.add(position)
                    mFragmentActivity.mRecyclerView.adapter?.notifyDataSetChanged()
                } else {
                    mFragmentActivity.mRecyclerView.adapter?.notifyDataSetChanged()
                }
                if (cb_Roe.isChecked!=getByteNumberBitDefault(items.byteOfPermissionOfSwitchOffOfPower,
                        items.bitOfPermissionOfSwitchOffOfPower)) {
                    relativeLayoutRoe.setBackgroundResource(R.drawable.view_style_background_blue)
                } else {
                    relativeLayoutRoe.setBackgroundResource(R.drawable.view_style_background_gray)
                }
            }

            // Created non-focusable; the click handler switches on focus and outside touch after
            // this returns.
            return PopupWindow(
                view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
            )
        }

        override fun getItemCount(): Int {
            // Row count is the map size, which is why onBindViewHolder expects keys from 0 to
            // size-1.
            return SmartTool.common!!.currentLiftUnitStateData!!.size
        }

        override fun getItemViewType(position: Int): Int {
            // All rows share the one table_parameters_item layout.
            return 0
        }


    }



}
