/*
 * Shows the official values held in an NVRAM byte image in two lists: an editable RecyclerView
 * with one row per entry, and a ListView that opens a separate editor activity for the chosen
 * entry. Both lists read the entry map in SmartTool.common and the byte arrays in
 * SmartTool.smartTool. Row controls write into the modified image, either through SmartTool
 * helpers or directly into nvramModified. A row turns blue where its modified bits differ from
 * nvramDefault and gray where they match. Writes are followed, directly or through a posted call,
 * by notifyDataSetChanged, which rebinds the rows and, through the observer set in onCreateView,
 * redraws the ListView.
 */
package lkds.smarttool

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import lkds.alib.MapAdapter
import lkds.alib.MappedSpinner

/**
 * Builds both lists in onCreateView and rebinds the rows in onResume. All entry data comes from
 * SmartTool.common, so that data must be loaded before this fragment creates its view.
 */
class OfficialValues2Activity : Fragment() {
    lateinit var mList: Map<Int, OfficialValuesData>
    /**
     * Nullable because it is created only in onCreateView; onResume reaches it with ?., so a
     * resume before the view exists does nothing.
     */
    var adapterRecycler: RecyclerViewAdapterSmartTool? = null
    lateinit var recyclerView: RecyclerView

    /**
     * Order matters here. The adapter must exist before the observer is registered on it, and the
     * ListView must be found before the observer captures it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // attachToRoot is false because the fragment returns the view and the container adds it.
        val rootView = inflater.inflate(R.layout.activity_official_values_2, container, false)
        // init
        recyclerView = rootView.findViewById(R.id.ListMenu)
        // Both !! throw a NullPointerException if the shared data is not loaded yet, so opening
        // this screen requires currentOfficialValuesData to be set.
        mList = SmartTool.common!!.currentOfficialValuesData!!
        // The fragment passes itself in, and the adapter keeps it as mFragmentActivity; the rows
        // read their data from SmartTool.common rather than from the map passed here.
        adapterRecycler = RecyclerViewAdapterSmartTool(context = requireContext(), mList, this)

        // set adapters to the recyclerview
        recyclerView.layoutManager = LinearLayoutManager(rootView.context)
        recyclerView.adapter = adapterRecycler
        // Asks the hosting activity for portrait orientation; if no activity is attached, the ?.
        // skips the request.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The ListView's adapter is kept on the shared SmartTool.common object as adapter2, and
        // the next lines read it back from there.
        SmartTool.common!!.adapter2 = MenuArrayAdapterOfOfficialValues(rootView.context)
        val listView = rootView.findViewById<ListView>(R.id.list_official_values)
        listView.adapter = SmartTool.common!!.adapter2
        // A click builds the editor intent for that position; when editor returns null, no
        // activity is started.
        listView.setOnItemClickListener { _, _, position, _ -> editor(position)?.let { startActivity(it) } }
        // The list shows what the rows above change.
        adapterRecycler!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only onChanged is overridden, which is the callback notifyDataSetChanged triggers.
            // Range-based notifications would not redraw the ListView, so the row handlers below
            // must keep using notifyDataSetChanged.
            override fun onChanged() = listView.invalidateViews() })
        return rootView
    }

    // Back from an editor, the rows show what it wrote.
    override fun onResume() {
        super.onResume()
        // Apart from rebinding the rows, this notification also fires the observer above, so the
        // ListView is redrawn as well.
        adapterRecycler?.notifyDataSetChanged()
    }

    /**
     * The editor of the value at position, with the extras it reads; a checkbox value has none.
     */
    private fun editor(position: Int): Intent? {
        // Throws if the shared map has no entry for this position, so ListView positions must
        // match the positions the shared data is indexed by.
        val data = SmartTool.common!!.getOfficialValuesDataByPosition(position)!!
        // The editor is chosen by the runtime type of formData. Each branch adds only the extras
        // its activity reads; the three-checkbox form gets none beyond the common two added below.
        // Any other form type returns null straight from the function.
        val intent = when (val form = data.formData) {
            is FormTypeWithSpinnerData -> Intent(context, FormDataWithSpinnerActivity::class.java)
                .putExtra("adapter", form.spinnerAdapter)
            is FormTypeWithSpinnerAndCheckBoxData -> Intent(context, FormDataWithSpinnerAndCheckBoxActivity::class.java)
                .putExtra("adapter", form.spinnerAdapter).putExtra("spinnerEnable", !form.checked)
            is FormTypeForUser14 -> Intent(context, FormDataWithSpinnerAndInverseActivity::class.java)
                .putExtra("inputAdapter", form.inputSpinnerAdapter).putExtra("outputAdapter", form.outputSpinnerAdapter)
                .putExtra("inverse", form.checked)
            is FormTypeWith3CheckBoxData -> Intent(context, FormDataWith3CheckBoxesActivity::class.java)
            else -> return null
        }
        // Every editor receives the same two common extras: the entry's address string (the number
        // shown before the row title) and its title.
        return intent.putExtra("nvramAddress", data.address).putExtra("title", data.title)
    }

    /**
     * Row type is decided per position from the entry's formType, and each row is filled straight
     * from SmartTool.common and the NVRAM arrays. Which detail panels are expanded is tracked by
     * position in mOpenRelative, so a recycled holder shows the right state after a rebind.
     */
    class RecyclerViewAdapterSmartTool(
        context: Context, list: Map<Int, OfficialValuesData>,
        fragmentActivity: OfficialValues2Activity) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Created once from the constructor context and reused for every row inflated in
         * onCreateViewHolder.
         */
        private val mInflater: LayoutInflater = LayoutInflater.from(context)
        val mContext: Context = context
        var mFragmentActivity: OfficialValues2Activity = fragmentActivity
        var mChangePositions = mutableSetOf<Int>()
        /**
         * Positions whose detail panel is expanded. The click listeners add and remove positions,
         * and each bind reads this set to restore the panel and arrow.
         */
        var mOpenRelative = mutableSetOf<Int>()
        var mSelectedItem: Int? = null
        var input: Int? = null

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Create a new view, which defines the UI of the list item
            when (viewType) {
                // View-type codes match getItemViewType: 0 checkbox, 1 spinner, 2 input/output
                // spinner with inversion, 3 spinner with checkbox, 4 four flag checkboxes.
                0 -> {
                    val view = mInflater.inflate(R.layout.item_recycler_data_with_checkbox, parent, false)
                    return ViewHolderSmartToolCheckBox(view)
                }
                1 -> {
                    val view = mInflater.inflate(R.layout.item_recycler_data_with_spinner, parent, false)
                    return ViewHolderSmartToolSpinner(view)
                }
                2 -> {
                    val view = mInflater.inflate(R.layout.item_recycler_user, parent, false)
                    return ViewHolderSmartToolUser(view)
                }
                3 -> {
                    val view = mInflater.inflate(R.layout.item_recycler_data_with_spinner_and_checkbox, parent, false)
                    return ViewHolderSmartToolSpinnerAndCheckBox(view)
                }
                4 -> {
                    val view = mInflater.inflate(R.layout.item_recycler_data_with_4_checkbox, parent, false)
                    return ViewHolderSmartTool4CheckBox(view)
                }
                else -> {
                    // getItemViewType only returns 0 to 4, so this fallback is reached only if
                    // that mapping gains a new code. onBindViewHolder has no branch for such a
                    // code, so its row would stay unfilled.
                    val view = mInflater.inflate(R.layout.item_recycler_data_with_checkbox, parent, false)
                    return ViewHolderSmartToolCheckBox(view)
                }
            }
        }

        /**
         * Runs for every position before binding. The code it returns picks both the layout in
         * onCreateViewHolder and the branch in onBindViewHolder.
         */
        override fun getItemViewType(position: Int): Int {
            val officialValuesData = SmartTool.common!!.getOfficialValuesDataByPosition(position)
            // A missing entry is a hard failure. The AssertionError message carries the position,
            // so every position below getItemCount must have an entry.
            if (officialValuesData == null) {
                throw AssertionError(String.format("Не найдено служебное значение, position %d", position))
            } else {
                // Any formType not listed is shown as a plain checkbox row.
                return when (officialValuesData.formType) {
                    OfficialValuesDataFormType.withCheckBox -> 0
                    OfficialValuesDataFormType.withSpinner -> 1
                    OfficialValuesDataFormType.withSpinnerAndInverse -> 2
                    OfficialValuesDataFormType.withSpinnerAndCheckbox -> 3
                    OfficialValuesDataFormType.with3CheckBoxes -> 4
                    else -> 0
                }
            }
        }

        /**
         * Every branch re-reads the entry from the shared map on each call and replaces the
         * holder's listeners. Listeners capture the bind-time position, and after a write the
         * rebind reattaches them with fresh state.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder,position: Int) {
            // itemViewType was set by RecyclerView from getItemViewType, so each cast below
            // matches the holder that onCreateViewHolder built for that code.
            when (holder.itemViewType) {
                0 -> {
                    val view = holder as ViewHolderSmartToolCheckBox
                    view.bind(SmartTool.common!!.currentOfficialValuesData!![position]!!)
                    // The title reads "address. title", for example "18. " followed by the entry's
                    // title.
                    view.textName.text = "${SmartTool.common!!.currentOfficialValuesData!![position]?.address}. ${SmartTool.common!!.currentOfficialValuesData!![position]?.title}"
                    // Write gate: if byte 17 of nvramModified is not 0x55 and writing is allowed,
                    // only the checkbox at position 0 is enabled. Otherwise every checkbox follows
                    // rightToWrite. Example: byte 17 = 0x00 with rightToWrite true enables
                    // position 0 only; byte 17 = 0x55 enables them all.
                    if (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55
                        && SmartTool.rightToWrite) {
                        view.checkBox.isEnabled = position == 0
                    } else {
                        view.checkBox.isEnabled = SmartTool.rightToWrite
                    }

                    // Address "18" is read as a whole masked byte, not as a single bit. It is
                    // checked only when byte AND mask equals 0x55. With mask 0xFF, a byte of 0x55
                    // is checked and 0x54 is not.
                    if (SmartTool.common!!.currentOfficialValuesData!![position]?.address == "18") {
                        Log.d("OfficialValuesActivity", "bind first ${(SmartTool.smartTool!!.nvramModified[SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber as Int].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]?.bitMask!!.toLong()) == 0x55L}")
                        view.checkBox.isChecked = (SmartTool.smartTool!!.nvramModified[SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber as Int].toLong() and
                                SmartTool.common!!.currentOfficialValuesData!![position]?.bitMask!!.toLong()) == 0x55L
                        // The default byte goes through the same 0x55 test. The title turns blue
                        // only when the modified and default results differ.
                        if (view.checkBox.isChecked != ((SmartTool.smartTool!!.nvramDefault[SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber as Int].toLong() and
                                SmartTool.common!!.currentOfficialValuesData!![position]?.bitMask!!.toLong()) == 0x55L)) {
                            view.textName.setBackgroundResource(R.drawable.view_style_background_blue)
                        } else {
                            view.textName.setBackgroundResource(R.drawable.view_style_background_gray)
                        }
                    } else {
                        // Every other checkbox row must have a bit number; -1, which the spinner
                        // rows use to mean "use the mask", throws here.
                        if (SmartTool.common!!.currentOfficialValuesData!![position] != null &&
                            SmartTool.common!!.currentOfficialValuesData!![position]?.bitNumber as Int == -1) {
                            throw AssertionError ("Нет номера бита")
                        }

                        // Address "86" is shown inverted, so the box is checked when the bit is
                        // clear.
                        if (SmartTool.common!!.currentOfficialValuesData!![position]?.address == "86") {
                            view.checkBox.isChecked = !SmartTool.getByteNumberBit(SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber!!,
                                SmartTool.common!!.currentOfficialValuesData!![position]?.bitNumber!!)
                        } else {
                            view.checkBox.isChecked = SmartTool.getByteNumberBit(SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber!!,
                                SmartTool.common!!.currentOfficialValuesData!![position]?.bitNumber!!)
                        }

                        // XOR-ing the default bit with the address-86 flag gives the default the
                        // same inverted meaning. Example for 86: modified bit 0 shows checked;
                        // default bit 0 gives (false != true) = true; the two match, so the title
                        // is gray.
                        if (view.checkBox.isChecked != (SmartTool.getByteNumberBitDefault(SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber!!,
                                SmartTool.common!!.currentOfficialValuesData!![position]?.bitNumber!!) != (SmartTool.common!!.currentOfficialValuesData!![position]?.address == "86"))) {
                            view.textName.setBackgroundResource(R.drawable.view_style_background_blue)
                        } else {
                            view.textName.setBackgroundResource(R.drawable.view_style_background_gray)
                        }
                    }

                    // установка обработчиков
                    view.checkBox.setOnClickListener {
                        // используя чекбокс понять какой и записать его в smartTool.nvramModified
                        val officialValuesData = SmartTool.common!!.getOfficialValuesDataByPosition(position)!!

                        // The entry is looked up again by the position captured at bind, and the
                        // box's new state is written back using the same rules the bind used to
                        // read it.
                        if (officialValuesData.address == "18") {
                            // Address 18 stores a whole byte through preSetNVRamByte, 0x55 or
                            // 0x00, rather than one bit.
                            if (view.checkBox.isChecked) {
                                // записываем 0x55
                                SmartTool.preSetNVRamByte(officialValuesData.byteNumber, 0x55.toByte())
                            } else {
                                SmartTool.preSetNVRamByte(officialValuesData.byteNumber, 0x00.toByte())
                            }
                        } else {
                            if (officialValuesData.address == "86") {
                                // Writes accept only bit numbers 1 to 8; 0, -1 or 9 throw an
                                // AssertionError before anything is stored.
                                if (officialValuesData.bitNumber < 1 || officialValuesData.bitNumber > 8) {
                                    throw AssertionError("При записи служебных заданий не правильно задан бит")
                                }
                                // Address 86 is stored inverted, matching the read above: checking
                                // the box clears the bit.
                                SmartTool.setByteNumberBit(officialValuesData.byteNumber,
                                    officialValuesData.bitNumber, !view.checkBox.isChecked)
                            } else {
                                if (officialValuesData.bitNumber < 1 || officialValuesData.bitNumber > 8) {
                                    throw AssertionError("При записи служебных заданий не правильно задан бит")
                                }
                                // записываем нужный бит
                                SmartTool.setByteNumberBit(officialValuesData.byteNumber,
                                    officialValuesData.bitNumber, view.checkBox.isChecked)
                            }

                        }

                        // Rebinds every row, so title colours, the byte-17 write gate in other
                        // rows, and the ListView through the observer all show the new byte at
                        // once.
                        notifyDataSetChanged()
                    }

                }
                // Spinner row: the value is either one bit (keys 0 and 1) or the masked bits of a
                // byte, and the selected key is written back the same way.
                1 -> {
                    val view = holder as ViewHolderSmartToolSpinner
                    view.bind(SmartTool.common!!.currentOfficialValuesData!![position]!!)
                    view.textName.text = "${SmartTool.common!!.currentOfficialValuesData!![position]?.address}. ${SmartTool.common!!.currentOfficialValuesData!![position]?.title}"
                    // Restores the expansion state of this position: arrow at 0 degrees when open,
                    // 180 when closed.
                    if (mOpenRelative.contains(position)) {
                        view.relativeLayoutOpenClose.visibility = View.VISIBLE
                        view.imageArrow.rotation = 0F
                    } else {
                        view.relativeLayoutOpenClose.visibility = View.GONE
                        view.imageArrow.rotation = 180F
                    }

                    // The toggle updates the views directly and records the state in
                    // mOpenRelative, so no rebind is needed for it to survive recycling.
                    view.itemView.setOnClickListener {
                        if (view.relativeLayoutOpenClose.visibility == View.VISIBLE) {
                            view.imageArrow.animate().rotation(180F).start()
                            view.relativeLayoutOpenClose.visibility = View.GONE
                            mOpenRelative.remove(position)
                        } else {
                            view.imageArrow.animate().rotation(0F).start()
                            view.relativeLayoutOpenClose.visibility = View.VISIBLE
                            mOpenRelative.add(position)
                        }
                    }

                    // значение из NVRam: отдельный бит или поле по маске
                    val value: Long =
                        (if (SmartTool.common!!.currentOfficialValuesData!![position]!!.bitNumber != -1) {
                            // With a bit number, the value is 1 or 0 from that bit. With -1, it is
                            // byte AND mask, not shifted, so mask 0xF0 with byte 0x37 gives key
                            // 0x30 (48). Any exception while reading the bit is rethrown as an
                            // AssertionError with its message appended.
                            val bit = try {
                                SmartTool.getByteNumberBit(SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber as Int,
                                    SmartTool.common!!.currentOfficialValuesData!![position]?.bitNumber as Int)
                            } catch (e: Exception) {
                                throw AssertionError("Ошибка с битом" + e.message)
                            }
                            if (bit) 1L else 0L
                        } else
                            (SmartTool.smartTool!!.nvramModified[SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber as Int] and
                                    SmartTool.common!!.currentOfficialValuesData!![position]?.bitMask!!.toLong())
                        )

                    // Computed exactly like value, but from nvramDefault, for the blue/gray
                    // comparison below.
                    val valueDefault: Long =
                        (if (SmartTool.common!!.currentOfficialValuesData!![position]!!.bitNumber != -1) {
                            val bit = try {
                                SmartTool.getByteNumberBitDefault(SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber as Int,
                                    SmartTool.common!!.currentOfficialValuesData!![position]?.bitNumber as Int)
                            } catch (e: Exception) {
                                throw AssertionError("Ошибка с битом" + e.message)
                            }
                            if (bit) 1L else 0L
                        } else
                            (SmartTool.smartTool!!.nvramDefault[SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber as Int] and
                                    SmartTool.common!!.currentOfficialValuesData!![position]?.bitMask!!.toLong())
                        )

                    // A withSpinner entry whose formData is not FormTypeWithSpinnerData throws a
                    // ClassCastException here.
                    val data = (SmartTool.common!!.currentOfficialValuesData!![position]?.formData) as FormTypeWithSpinnerData

                    // The adapter is rebuilt on every bind from the entry's key/label data, and
                    // the current value is passed as its third argument; the selection is then set
                    // by key.
                    view.spinner.adapter = MapAdapter(mContext, data.spinnerAdapter, value.toInt())
                    view.spinner.setSelectionByKey(value.toInt())

                    // Same gate as the checkbox row, except no position is exempt: the spinner is
                    // disabled whenever byte 17 is not 0x55 and writing is allowed.
                    if (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55
                        && SmartTool.rightToWrite) {
                        view.spinner.isEnabled = false
                    } else {
                        view.spinner.isEnabled = SmartTool.rightToWrite
                    }

                    // Fresh counters on each bind. The first onItemSelected after a bind is
                    // ignored, so only later selections write.
                    var selectionCount = 0
                    var positionType = position

                    view.spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {

                        override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, itemPosition: Int, id: Long) {
                            // первый вызов приходит при установке адаптера, его пропускаем
                            if (selectionCount != 0) {
                                // The entry is fetched again at selection time, using
                                // positionType, which holds the bind-time position.
                                val officialValuesData = SmartTool.common!!.getOfficialValuesDataByPosition(positionType)!!
                                val tmpValue = view.spinner.selectedItemKey

                                if (officialValuesData.bitNumber != -1) {
                                    if (officialValuesData.bitNumber < 1 || officialValuesData.bitNumber > 8) {
                                        throw AssertionError("При записи служебных заданий не правильно задан бит")
                                    }
                                    // In bit mode, key 1 sets the bit and any other key clears it.
                                    // The spinner for such entries is read as 0 or 1 above.
                                    val bit = tmpValue == 1
                                    val address = officialValuesData.byteNumber

                                    // записываем нужный бит
                                    SmartTool.setByteNumberBit(address, officialValuesData.bitNumber, bit)
                                    // The rebind is posted to the view's queue so it runs after
                                    // this selection callback returns. If selectedView is null,
                                    // the bit is still written but no rebind is scheduled.
                                    selectedView?.post(Runnable {
                                        notifyDataSetChanged()
                                    })
                                } else {
                                    val byteNumber =  officialValuesData.byteNumber
                                    val byteMask = officialValuesData.bitMask

                                    // записываем полученный номер изменения в нужный бит массива
                                    if (SmartTool.smartTool != null && !SmartTool.smartTool!!.nvramModified.isEmpty()) {
                                        // In mask mode, nothing is written unless smartTool exists
                                        // and its modified array is non-empty. The stored byte is
                                        // what setByteViaMask returns from the old byte, the key
                                        // and the mask.
                                        SmartTool.smartTool!!.nvramModified[byteNumber] = SmartTool.setByteViaMask(
                                            SmartTool.smartTool!!.nvramModified[byteNumber],
                                            tmpValue.toLong(), byteMask
                                        )
                                    }
                                    selectedView?.post(Runnable {
                                        notifyDataSetChanged()
                                    })
                                }
                            }
                            // Counted on every call, including the skipped first one, so the skip
                            // happens once per bind.
                            selectionCount++
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }

                    })

                    // When the value differs from the default, the adapter position of the default
                    // key is passed to selectItem and both backgrounds turn blue. Otherwise
                    // selectItem gets null and the backgrounds are gray.
                    if (valueDefault != value) {
                        (view.spinner.adapter as MapAdapter).selectItem((view.spinner.adapter as MapAdapter).getPosition(valueDefault.toInt()))
                        view.relativeLayoutSpinner.setBackgroundResource(R.drawable.view_style_background_blue)
                        view.textName.setBackgroundResource(R.drawable.view_style_background_blue)
                    } else {
                        (view.spinner.adapter as MapAdapter).selectItem(null)
                        view.relativeLayoutSpinner.setBackgroundResource(R.drawable.view_style_background_gray)
                        view.textName.setBackgroundResource(R.drawable.view_style_background_gray)
                    }

                }
                // Spinner plus checkbox: a checked box stores 0xFF in the masked field and locks
                // the spinner; unchecked, the spinner key is stored.
                3 -> {
                    val view = holder as ViewHolderSmartToolSpinnerAndCheckBox
                    view.bind(SmartTool.common!!.currentOfficialValuesData!![position]!!)
                    view.textName.text = "${SmartTool.common!!.currentOfficialValuesData!![position]?.address}. ${SmartTool.common!!.currentOfficialValuesData!![position]?.title}"

                    if (mOpenRelative.contains(position)) {
                        view.relativeLayoutOpenClose.visibility = View.VISIBLE
                        view.imageArrow.rotation = 0F
                    } else {
                        view.relativeLayoutOpenClose.visibility = View.GONE
                        view.imageArrow.rotation = 180F
                    }

                    view.itemView.setOnClickListener {
                        if (view.relativeLayoutOpenClose.visibility == View.VISIBLE) {
                            view.imageArrow.animate().rotation(180F).start()
                            view.relativeLayoutOpenClose.visibility = View.GONE
                            mOpenRelative.remove(position)
                        } else {
                            view.imageArrow.animate().rotation(0F).start()
                            view.relativeLayoutOpenClose.visibility = View.VISIBLE
                            mOpenRelative.add(position)
                        }
                    }

                    // The adapter is built without a current value here. A ClassCastException is
                    // thrown if formData is of another type.
                    val data = (SmartTool.common!!.currentOfficialValuesData!![position]?.formData) as FormTypeWithSpinnerAndCheckBoxData
                    view.spinner.adapter = MapAdapter(mContext, data.spinnerAdapter)

                    // The entry is looked up again by its address; !! throws if
                    // getOfficialValuesDataByAddress finds nothing.
                    val officialValuesData = SmartTool.common!!.getOfficialValuesDataByAddress(
                        SmartTool.common!!.currentOfficialValuesData!![position]?.address!!)!!
                    // The masked value is not shifted, so the checkbox can read 0xFF only when the
                    // mask covers all eight low bits. Mask 0xFF with byte 0xFF is checked; a mask
                    // of 0x0F never is.
                    val value = SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] and
                            officialValuesData.bitMask.toLong()
                    val valueDefault = SmartTool.smartTool!!.nvramDefault[officialValuesData.byteNumber] and
                            officialValuesData.bitMask.toLong()
                    view.spinner.setSelectionByKey(value.toInt())
                    // The old listener is removed first so that setting isChecked on a recycled
                    // holder does not fire another row's handler and write into NVRAM.
                    view.checkBox.setOnCheckedChangeListener(null)
                    view.checkBox.isChecked = value == 0xFFL

                    if (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55
                        && SmartTool.rightToWrite) {
                        view.spinner.isEnabled = false
                        view.checkBox.isEnabled = false
                    } else {
                        view.spinner.isEnabled = SmartTool.rightToWrite
                        view.checkBox.isEnabled = SmartTool.rightToWrite
                    }
                    // A checked box overrides the gate result and always leaves the spinner
                    // disabled.
                    if (view.checkBox.isChecked) view.spinner.isEnabled = false

                    // Runs on any checked change, but only after the bind re-attaches it, so only
                    // user changes reach the write.
                    view.checkBox.setOnCheckedChangeListener { buttonView, isChecked -> view.spinner.isEnabled = !isChecked

                        val officialValuesData = SmartTool.common!!.getOfficialValuesDataByAddress(
                            SmartTool.common!!.currentOfficialValuesData!![position]!!.address)!!
                        val byteNumber =  officialValuesData.byteNumber
                        val byteMask = officialValuesData.bitMask
                        // Checked stores 0xFF; unchecked stores the spinner's current key, for
                        // example 3, through the entry's mask.
                        val value = if (view.checkBox.isChecked) 0xFFL else view.spinner.selectedItemKey.toLong()
                        // записываем полученный номер изменения в нужный бит массива
                        SmartTool.smartTool!!.nvramModified[byteNumber] = SmartTool.setByteViaMask(
                            SmartTool.smartTool!!.nvramModified[byteNumber],
                            value, byteMask
                        )
                        // The rebind is posted so it runs after this callback, not inside it.
                        buttonView.post {
                            notifyDataSetChanged()
                        }
                    }

                    // Counts selections so that the first onItemSelected after this bind writes
                    // nothing.
                    var selectionCount = 0

                    view.spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {

                        override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, itemPosition: Int, id: Long) {
                            // первый вызов приходит при установке адаптера, его пропускаем
                            if (selectionCount != 0 && selectedView != null) {
                                // Unlike the plain spinner row, the write itself is posted as
                                // well, and it is skipped entirely when selectedView is null.
                                selectedView.post(Runnable() {
                                    val officialValuesData = SmartTool.common!!.getOfficialValuesDataByPosition(position)!!
                                    val byteNumber =  officialValuesData.byteNumber
                                    val byteMask = officialValuesData.bitMask
                                    val selectedKey = view.spinner.selectedItemKey
                                    // записываем полученный номер изменения в нужный бит массива
                                    SmartTool.smartTool!!.nvramModified[byteNumber] = SmartTool.setByteViaMask(
                                        SmartTool.smartTool!!.nvramModified[byteNumber],
                                        selectedKey.toLong(), byteMask
                                    )
                                    notifyDataSetChanged()
                                })
                            }
                            selectionCount++
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }

                    })

                    if (value != valueDefault) {
                        view.textName.setBackgroundResource(R.drawable.view_style_background_blue)
                        view.relativeLayoutSpinner.setBackgroundResource(R.drawable.view_style_background_blue)

                        (view.spinner.adapter as MapAdapter).selectItem((view.spinner.adapter as MapAdapter).getPosition(valueDefault.toInt()))
                    } else {
                        view.textName.setBackgroundResource(R.drawable.view_style_background_gray)
                        view.relativeLayoutSpinner.setBackgroundResource(R.drawable.view_style_background_gray)

                        (view.spinner.adapter as MapAdapter).selectItem(null)
                    }

                }
                // Input/output row: the masked value encodes both direction and inversion. 210 to
                // 224 is an output key; below that it is an input key, with 100 added when
                // inversion is on.
                2 -> {
                    val view = holder as ViewHolderSmartToolUser
                    view.bind(SmartTool.common!!.currentOfficialValuesData!![position]!!)
                    view.textName.text = "${SmartTool.common!!.currentOfficialValuesData!![position]?.address}. ${SmartTool.common!!.currentOfficialValuesData!![position]?.title}"

                    // On v6 hardware the direction spinner is made invisible; it still keeps its
                    // space and its selection is still read.
                    if (SmartTool.common!!.luHardwarePerformance == Common.LuHardwarePerformance.v6) {
                        view.spinnerEntry.visibility = View.INVISIBLE
                    }

                    // Gate applied to all three controls; the address-9 and output checks further
                    // down may change the result again.
                    if (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55
                        && SmartTool.rightToWrite) {
                        view.checkBoxInversion.isEnabled = false
                        view.spinner.isEnabled = false
                        view.spinnerEntry.isEnabled = false
                    } else {
                        view.checkBoxInversion.isEnabled = SmartTool.rightToWrite
                        view.spinner.isEnabled = SmartTool.rightToWrite
                        view.spinnerEntry.isEnabled = SmartTool.rightToWrite
                    }

                    if (mOpenRelative.contains(position)) {
                        view.relativeLayoutOpenClose.visibility = View.VISIBLE
                        view.imageArrow.rotation = 0F
                    } else {
                        view.relativeLayoutOpenClose.visibility = View.GONE
                        view.imageArrow.rotation = 180F
                    }

                    view.itemView.setOnClickListener {
                        if (view.relativeLayoutOpenClose.visibility == View.VISIBLE) {
                            view.imageArrow.animate().rotation(180F).start()
                            view.relativeLayoutOpenClose.visibility = View.GONE
                            mOpenRelative.remove(position)
                        } else {
                            view.imageArrow.animate().rotation(0F).start()
                            view.relativeLayoutOpenClose.visibility = View.VISIBLE
                            mOpenRelative.add(position)
                        }
                    }

                    // Throws a ClassCastException if formData is not FormTypeForUser14. The
                    // inversion box starts from data.checked, and the input branch below
                    // overwrites it from the stored value.
                    val data = (SmartTool.common!!.currentOfficialValuesData!![position]?.formData) as FormTypeForUser14
                    view.checkBoxInversion.isChecked = data.checked
                    // The direction spinner's keys are compared with the holder's INPUT and OUTPUT
                    // constants.
                    view.spinnerEntry.adapter = MapAdapter(mContext, R.array.user_input_output)
                    if (SmartTool.common!!.luHardwarePerformance == Common.LuHardwarePerformance.v6) {
                        view.spinnerEntry.visibility = View.INVISIBLE
                    }
                    // Byte AND mask, not shifted; the same applies to the default just below.
                    var value: Int = SmartTool.smartTool!!.nvramModified[SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber!!].toInt()
                        .and(SmartTool.common!!.currentOfficialValuesData!![position]?.bitMask!!).toInt()

                    Log.d("Official after update", "value = $value, position = $position")

                    val valueDefault=
                            SmartTool.smartTool!!.nvramDefault[SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber!!].toInt()
                                .and(SmartTool.common!!.currentOfficialValuesData!![position]?.bitMask!!).toInt()

                    // инверсия совпадает со значением по умолчанию
                    var previousValue = true

                    // Output direction: the raw value, for example 215, is used directly as the
                    // key in the output adapter.
                    if (value in 210..224) {
                        view.spinnerEntry.setSelectionByKey(view.OUTPUT)
                        view.spinner.adapter = MapAdapter(mContext, data.outputSpinnerAdapter, value)
                        view.spinner.setSelectionByKey(value)
                        view.previous = 0

                        // The direction background is gray when the default is also in the output
                        // range, blue otherwise.
                        if (valueDefault in 210..224) {
                            view.relativeLayoutSpinnerEntry.setBackgroundResource(R.drawable.view_style_background_gray)
                        } else {
                            view.relativeLayoutSpinnerEntry.setBackgroundResource(R.drawable.view_style_background_blue)
                        }
                    } else {

                        // Input direction: gray when the default is also an input value (0 to
                        // 209), otherwise blue.
                        if (0 <= valueDefault && valueDefault < 210) {
                            view.relativeLayoutSpinnerEntry.setBackgroundResource(R.drawable.view_style_background_gray)
                        } else {
                            view.relativeLayoutSpinnerEntry.setBackgroundResource(R.drawable.view_style_background_blue)
                        }

                        // Inverted input: value 105 becomes key 5 with the box checked. A default
                        // in 0 to 100 counts as not inverted, so the box background turns blue and
                        // previousValue is false; a default of 104 would give gray and true.
                        previousValue = if (value >= 100) {
                            value -= 100
                            view.checkBoxInversion.isChecked = true
                            if (0 <= valueDefault && valueDefault < 101) {
                                view.relativeLayoutCheckBox.setBackgroundResource(R.drawable.view_style_background_blue)
                                false
                            } else {
                                view.relativeLayoutCheckBox.setBackgroundResource(R.drawable.view_style_background_gray)
                                true
                            }
                        } else {
                            view.checkBoxInversion.isChecked = false
                            // Non-inverted input: the box background turns blue only when the
                            // default is inverted (101 to 209).
                            if (101 <= valueDefault && valueDefault < 210) {
                                view.relativeLayoutCheckBox.setBackgroundResource(R.drawable.view_style_background_blue)
                                false
                            } else {
                                view.relativeLayoutCheckBox.setBackgroundResource(R.drawable.view_style_background_gray)
                                true
                            }
                        }

                        // Input keys are the value after 100 has been taken off, for example 5 for
                        // a stored 105.
                        view.spinner.adapter = MapAdapter(mContext, data.inputSpinnerAdapter, value)
                        view.spinnerEntry.setSelectionByKey(view.INPUT)
                        view.spinner.setSelectionByKey(value)
                        view.previous = 210

                    }
                    // The default is normalised the same way: 107 becomes 7, while 215 (output)
                    // and 40 stay as they are. It is then compared with the normalised value.
                    val defaultKey = if (valueDefault >= 100 && valueDefault !in 210..224) valueDefault - 100 else valueDefault
                    if (value != defaultKey) {
                        view.relativeLayoutSpinner.setBackgroundResource(R.drawable.view_style_background_blue)
                        // selectItem is called only when defaultKey is not above the adapter's
                        // item count.
                        if (defaultKey <= view.spinner.adapter.count) {
                            (view.spinner.adapter as MapAdapter).selectItem((view.spinner.adapter as MapAdapter).getPosition(defaultKey))
                        }
                    } else {
                        view.relativeLayoutSpinner.setBackgroundResource(R.drawable.view_style_background_gray)
                    }

                    // The title compares the whole byte, not the masked field, so a change in
                    // another field of the same byte also turns this title blue.
                    val officialValuesData2 = SmartTool.common!!.getOfficialValuesDataByAddress(
                        SmartTool.common!!.currentOfficialValuesData!![position]?.address!!)!!
                    val modifiedByte = SmartTool.smartTool!!.nvramModified[officialValuesData2.byteNumber]
                    if (modifiedByte != SmartTool.smartTool!!.nvramDefault[officialValuesData2.byteNumber]) {
                        view.textName.setBackgroundResource(R.drawable.view_style_background_blue)
                    } else {
                        view.textName.setBackgroundResource(R.drawable.view_style_background_gray)
                    }
                    // Separate first-call counters for the value spinner and the direction
                    // spinner, reset on every bind.
                    var previous1 = 0
                    var previous2 = 0
                    var positionType = position

                    view.spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {

                        override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, itemPosition: Int, id: Long) {
                            // первый вызов приходит при установке адаптера, его пропускаем
                            if (previous1 != 0 && selectedView != null)
                            {
                                selectedView.post {
                                    val officialValuesData = SmartTool.common!!.getOfficialValuesDataByPosition(positionType)!!
                                    // The key is encoded as it is read at bind: an inverted input
                                    // adds 100 (key 12 becomes 112). Output keys are stored
                                    // unchanged.
                                    var tmpValue = view.spinner.selectedItemKey
                                    if (view.checkBoxInversion.isChecked && view.spinnerEntry.selectedItemKey == view.INPUT) {
                                        tmpValue += 100
                                        // Inverted key 0 is stored as 0, not 100, so it reads back
                                        // as a non-inverted 0.
                                        if (tmpValue == 100) {
                                            tmpValue = 0
                                        }
                                    }
                                    // записываем полученный номер изменения в нужный бит массива
                                    SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] = SmartTool.setByteViaMask(
                                        SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber],
                                        tmpValue.toLong(), officialValuesData.bitMask
                                    )
                                    Log.d("select item2", "$value -> $tmpValue, position = $positionType")
                                    notifyDataSetChanged()
                                }
                            }
                            // Incremented on every call, so only the first callback after a bind
                            // is ignored.
                            previous1++
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }

                    })

                    view.spinnerEntry.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {

                        override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, itemPosition: Int, id: Long) {
                            // первый вызов приходит при установке адаптера, его пропускаем
                            if (previous2 != 0 && selectedView != null) {
                                // The stored field is rewritten only when the chosen direction
                                // differs from the direction of the value read at bind;
                                // reselecting the same direction writes nothing.
                                val entry = view.spinnerEntry.selectedItemKey
                                // переписываем значение только при смене входа на выход и обратно
                                if ((entry == view.OUTPUT) != (value in 210..224)) {
                                    val officialValuesData = SmartTool.common!!.getOfficialValuesDataByPosition(positionType)!!
                                    // Switching to output writes 210 and switching to input writes
                                    // 0. The value spinner then gets the adapter for the new
                                    // direction with that key selected.
                                    val valueInt = if (entry == view.OUTPUT) 210 else 0

                                    // записываем полученный номер изменения в нужный бит массива
                                    SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] = SmartTool.setByteViaMask(
                                        SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber],
                                        valueInt.toLong(), officialValuesData.bitMask
                                    )

                                    view.spinner.adapter = MapAdapter(mContext, if (entry == view.INPUT) data.inputSpinnerAdapter else data.outputSpinnerAdapter, valueInt)
                                    view.spinner.setSelectionByKey(valueInt)

                                    // Unlike the value spinner, this rebind is called directly
                                    // inside the selection callback.
                                    notifyDataSetChanged()
                                }
                            }
                            previous2++
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }
                    })

                    // Uses a click listener, so the programmatic isChecked changes made during
                    // bind never trigger a write.
                    view.checkBoxInversion.setOnClickListener {
                        try {
                            // For address "9", a click writes nothing while bit 4 of byte 0x1B is
                            // set. Any exception reading that bit is printed and rethrown as an
                            // AssertionError.
                            if (SmartTool.getByteNumberBit(0x1B, 4) && SmartTool.common!!.currentOfficialValuesData!![position]?.address == "9") {
                                return@setOnClickListener
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            throw AssertionError("Таки дела!")
                        }

                        val officialValuesData = SmartTool.common!!.getOfficialValuesDataByAddress(
                            SmartTool.common!!.currentOfficialValuesData!![position]?.address!!)

                        // The same encoding as the spinner write: with the box checked and input
                        // selected, key 5 becomes 105; unchecking writes 5.
                        var tmpValue = view.spinner.selectedItemKey

                        if (view.checkBoxInversion.isChecked && view.spinnerEntry.selectedItemKey == view.INPUT) {
                            tmpValue += 100
                            if (tmpValue == 100) {
                                tmpValue = 0
                            }
                        }

                        Log.d("Official after click", "tmpValue = $tmpValue")

                        // записываем полученное значение в нужный бит массива
                        SmartTool.smartTool!!.nvramModified[officialValuesData!!.byteNumber] = SmartTool.setByteViaMask(
                            SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber],
                            tmpValue.toLong(), officialValuesData.bitMask)

                        Log.d("Official after click", "чекбокс")

                        Log.d("Official before notify", "value = ${(SmartTool.smartTool!!.nvramModified[SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber!!].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]?.bitMask!!.toLong()).toInt()}")
                        // The logs on either side read the same masked field, since this call only
                        // asks the rows to rebind.
                        notifyDataSetChanged()
                        Log.d("Official after notify", "value = ${(SmartTool.smartTool!!.nvramModified[SmartTool.common!!.currentOfficialValuesData!![position]?.byteNumber!!].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]?.bitMask!!.toLong()).toInt()}")
                    }

                    // Address "9" has its own enable rules, depending on bit 4 of byte 0x1B.
                    if (SmartTool.common!!.currentOfficialValuesData!![positionType]?.address == "9")
                     {
                        try {
                            // With that bit set, the direction and inversion controls are turned
                            // off, and the value spinner shows a single governor-output item keyed
                            // -1. The spinner's own enabled state stays as the gate above left it.
                            if (SmartTool.getByteNumberBit(0x1B, 4)) {
                            // Each of these two ifs guards only the one statement after it; both
                            // controls end up disabled either way.
                            if (view.spinnerEntry.isEnabled)
                                view.spinnerEntry.isEnabled = false

                                if (view.checkBoxInversion.isEnabled)
                                    view.checkBoxInversion.isEnabled = false

                                val tmp = ArrayList<MapAdapter.MapableAdapterElement>()
                                tmp.add(MapAdapter.MapableAdapterElement(-1, mContext.resources.getString(R.string.governorOutput)))

                                // The adapter built earlier in this bind is replaced, so the
                                // stored value is not shown while the bit is set.
                                view.spinner.adapter = MapAdapter(mContext, tmp)
                                view.spinner.setSelectionByKey(-1)
                            } else if (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55
                                && SmartTool.rightToWrite)
                            {
                                view.spinner.isEnabled = false
                                view.checkBoxInversion.isEnabled = false
                                view.spinnerEntry.isEnabled = false

                            } else
                            {
                                view.spinner.isEnabled = SmartTool.rightToWrite
                                view.checkBoxInversion.isEnabled = SmartTool.rightToWrite
                                view.spinnerEntry.isEnabled = SmartTool.rightToWrite
                            }
                        } catch (e: Exception) {

                        }
                    }
                    else {
                        // Rows other than address 9 use the gate again, plus an output-direction
                        // rule for the inversion box.
                        if (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55
                            && SmartTool.rightToWrite)
                        {
                            view.checkBoxInversion.isEnabled = false
                            view.spinner.isEnabled = false
                            view.spinnerEntry.isEnabled = false
                        } else {
                            // Inversion is editable only for input; in output mode the box is
                            // disabled and unchecked.
                            if (!(view.spinnerEntry.selectedItemKey == view.OUTPUT))
                            {
                                view.checkBoxInversion.isEnabled = SmartTool.rightToWrite
                            } else
                            {
                                view.checkBoxInversion.isEnabled = false
                                // previousValue is reassigned only on the input path above, so
                                // when output was chosen there it keeps its initial true and this
                                // background is gray.
                                if (previousValue) {
                                    view.relativeLayoutCheckBox.setBackgroundResource(R.drawable.view_style_background_gray)
                                } else {
                                    view.relativeLayoutCheckBox.setBackgroundResource(R.drawable.view_style_background_blue)
                                }
                                // No write follows from this, because the box reacts to clicks
                                // only.
                                view.checkBoxInversion.isChecked = false
                            }

                            view.spinner.isEnabled = SmartTool.rightToWrite
                            view.spinnerEntry.isEnabled = SmartTool.rightToWrite
                        }
                    }
                }
                // Four flag checkboxes share one masked field. Each is checked when byte AND mask
                // AND its bit equals that bit; byte 0x05 with mask 0x0F checks beeps and floors.
                4 -> {
                    val view = holder as ViewHolderSmartTool4CheckBox
                    view.bind(SmartTool.common!!.currentOfficialValuesData!![position]!!)
                    view.textName.text = "${SmartTool.common!!.currentOfficialValuesData!![position]?.address}. ${SmartTool.common!!.currentOfficialValuesData!![position]?.title}"

                    // On v6 hardware the music box is only made invisible; its bit is still read
                    // and written by the other boxes' listeners.
                    if (SmartTool.common?.luHardwarePerformance == Common.LuHardwarePerformance.v6)
                        view.checkBoxMusic.visibility = View.INVISIBLE

                    // Listeners are cleared before the programmatic isChecked changes below, so a
                    // recycled holder's old handlers cannot write into NVRAM.
                    view.checkBoxBeeps.setOnCheckedChangeListener(null)
                    view.checkBoxAnswer.setOnCheckedChangeListener(null)
                    view.checkBoxFloors.setOnCheckedChangeListener(null)
                    view.checkBoxMusic.setOnCheckedChangeListener(null)
                    view.checkBoxBeeps.isChecked = (SmartTool.smartTool!!.nvramModified[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.dialToneBit.toLong()) == view.dialToneBit.toLong()
                    view.checkBoxAnswer.isChecked = (SmartTool.smartTool!!.nvramModified[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.callIsAsseptedWaitForResponseBit.toLong()) == view.callIsAsseptedWaitForResponseBit.toLong()
                    view.checkBoxFloors.isChecked = (SmartTool.smartTool!!.nvramModified[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.noticeOfFloorsBit.toLong()) == view.noticeOfFloorsBit.toLong()
                    view.checkBoxMusic.isChecked = (SmartTool.smartTool!!.nvramModified[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.musicBit.toLong()) == view.musicBit.toLong()

                    // Each box's background compares its own bit with the same bit in
                    // nvramDefault.
                    if (view.checkBoxBeeps.isChecked != ((SmartTool.smartTool!!.nvramDefault[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.dialToneBit.toLong()) == view.dialToneBit.toLong()))
                        view.relativeLayoutBoxBeeps.setBackgroundResource(R.drawable.view_style_background_blue)
                    else
                        view.relativeLayoutBoxBeeps.setBackgroundResource(R.drawable.view_style_background_gray)

                    if (view.checkBoxAnswer.isChecked != ((SmartTool.smartTool!!.nvramDefault[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.callIsAsseptedWaitForResponseBit.toLong()) == view.callIsAsseptedWaitForResponseBit.toLong()))
                        view.relativeLayoutBoxAnswer.setBackgroundResource(R.drawable.view_style_background_blue)
                    else
                        view.relativeLayoutBoxAnswer.setBackgroundResource(R.drawable.view_style_background_gray)

                    if (view.checkBoxFloors.isChecked != ((SmartTool.smartTool!!.nvramDefault[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.noticeOfFloorsBit.toLong()) == view.noticeOfFloorsBit.toLong()))
                        view.relativeLayoutBoxFloors.setBackgroundResource(R.drawable.view_style_background_blue)
                    else
                        view.relativeLayoutBoxFloors.setBackgroundResource(R.drawable.view_style_background_gray)

                    if (view.checkBoxMusic.isChecked != ((SmartTool.smartTool!!.nvramDefault[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.musicBit.toLong()) == view.musicBit.toLong()))
                        view.relativeLayoutBoxMusic.setBackgroundResource(R.drawable.view_style_background_blue)
                    else
                        view.relativeLayoutBoxMusic.setBackgroundResource(R.drawable.view_style_background_gray)

                    // The title is gray only when all four flags match their defaults; any single
                    // difference makes it blue.
                    if (view.checkBoxBeeps.isChecked == ((SmartTool.smartTool!!.nvramDefault[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.dialToneBit.toLong()) == view.dialToneBit.toLong())
                        && view.checkBoxAnswer.isChecked == ((SmartTool.smartTool!!.nvramDefault[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.callIsAsseptedWaitForResponseBit.toLong()) == view.callIsAsseptedWaitForResponseBit.toLong())
                        && view.checkBoxFloors.isChecked == ((SmartTool.smartTool!!.nvramDefault[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.noticeOfFloorsBit.toLong()) == view.noticeOfFloorsBit.toLong())
                        && view.checkBoxMusic.isChecked == ((SmartTool.smartTool!!.nvramDefault[SmartTool.common!!.currentOfficialValuesData!![position]!!.byteNumber].toLong() and SmartTool.common!!.currentOfficialValuesData!![position]!!.bitMask.toLong() and view.musicBit.toLong()) == view.musicBit.toLong()))
                        view.textName.setBackgroundResource(R.drawable.view_style_background_gray)
                    else
                        view.textName.setBackgroundResource(R.drawable.view_style_background_blue)

                    // Gate: every flag is disabled when byte 17 is not 0x55 and writing is
                    // allowed; otherwise each follows rightToWrite.
                    if (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55
                        && SmartTool.rightToWrite) {
                        view.checkBoxMusic.isEnabled = false
                        view.checkBoxBeeps.isEnabled = false
                        view.checkBoxAnswer.isEnabled = false
                        view.checkBoxFloors.isEnabled = false
                    } else {
                        view.checkBoxMusic.isEnabled = SmartTool.rightToWrite
                        view.checkBoxBeeps.isEnabled = SmartTool.rightToWrite
                        view.checkBoxAnswer.isEnabled = SmartTool.rightToWrite
                        view.checkBoxFloors.isEnabled = SmartTool.rightToWrite
                    }

                    // Expansion state is restored from mOpenRelative exactly as in the other
                    // expandable rows.
                    if (mOpenRelative.contains(position)) {
                        view.relativeLayoutOpenClose.visibility = View.VISIBLE
                        view.imageArrow.rotation = 0F
                    } else {
                        view.relativeLayoutOpenClose.visibility = View.GONE
                        view.imageArrow.rotation = 180F
                    }

                    view.itemView.setOnClickListener {
                        if (view.relativeLayoutOpenClose.visibility == View.VISIBLE) {
                            view.imageArrow.animate().rotation(180F).start()
                            view.relativeLayoutOpenClose.visibility = View.GONE
                            mOpenRelative.remove(position)
                        } else {
                            view.imageArrow.animate().rotation(0F).start()
                            view.relativeLayoutOpenClose.visibility = View.VISIBLE
                            mOpenRelative.add(position)
                        }
                    }

                    // Attached only after the programmatic checks above, so only user changes
                    // write.
                    view.checkBoxBeeps.setOnCheckedChangeListener { buttonView, isChecked ->
                        val officialValuesData = SmartTool.common!!.getOfficialValuesDataByAddress(
                            SmartTool.common!!.currentOfficialValuesData!![position]?.address!!
                        )!!

                        // The whole field is rebuilt from all four boxes, not just this one. Beeps
                        // and music checked give 0x01 or 0x08 = 0x09, which is stored through the
                        // entry's mask.
                        val value = (if (view.checkBoxBeeps.isChecked) view.dialToneBit else 0) or (if (view.checkBoxAnswer.isChecked) view.callIsAsseptedWaitForResponseBit else 0) or
                                (if (view.checkBoxFloors.isChecked) view.noticeOfFloorsBit else 0) or (if (view.checkBoxMusic.isChecked) view.musicBit else 0)

                        // записываем полученное значение в нужный бит массива
                        SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] = SmartTool.setByteViaMask(
                            SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber],
                            value.toLong(), officialValuesData.bitMask)

                        // A direct rebind refreshes the per-flag backgrounds and the title colour.
                        notifyDataSetChanged()
                    }

                    // Same rebuild-and-write as the beeps box, so toggling any one flag writes the
                    // current state of all four.
                    view.checkBoxAnswer.setOnCheckedChangeListener { buttonView, isChecked ->
                        val officialValuesData = SmartTool.common!!.getOfficialValuesDataByAddress(
                            SmartTool.common!!.currentOfficialValuesData!![position]!!.address)!!

                        val value = (if (view.checkBoxBeeps.isChecked) view.dialToneBit else 0) or (if (view.checkBoxAnswer.isChecked) view.callIsAsseptedWaitForResponseBit else 0) or
                                (if (view.checkBoxFloors.isChecked) view.noticeOfFloorsBit else 0) or (if (view.checkBoxMusic.isChecked) view.musicBit else 0)

                        // записываем полученное значение в нужный бит массива
                        SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] = SmartTool.setByteViaMask(
                            SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber],
                            value.toLong(), officialValuesData.bitMask)

                        notifyDataSetChanged()
                    }

                    // Floors box: the same full-field write, with its own bit 0x04 taken from its
                    // new state.
                    view.checkBoxFloors.setOnCheckedChangeListener { buttonView, isChecked ->
                        val officialValuesData = SmartTool.common!!.getOfficialValuesDataByAddress(
                            SmartTool.common!!.currentOfficialValuesData!![position]!!
                                .address)!!

                        val value = (if (view.checkBoxBeeps.isChecked) view.dialToneBit else 0) or (if (view.checkBoxAnswer.isChecked) view.callIsAsseptedWaitForResponseBit else 0) or
                                (if (view.checkBoxFloors.isChecked) view.noticeOfFloorsBit else 0) or (if (view.checkBoxMusic.isChecked) view.musicBit else 0)

                        // записываем полученное значение в нужный бит массива
                        SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] = SmartTool.setByteViaMask(
                            SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber],
                            value.toLong(), officialValuesData.bitMask)

                        notifyDataSetChanged()
                    }

                    // Music box: the same full-field write, bit 0x08, still run on v6 where the
                    // box is invisible.
                    view.checkBoxMusic.setOnCheckedChangeListener { buttonView, isChecked ->
                        val officialValuesData = SmartTool.common!!.getOfficialValuesDataByAddress(
                            SmartTool.common!!.currentOfficialValuesData!![position]!!
                                .address)!!

                        val value = (if (view.checkBoxBeeps.isChecked) view.dialToneBit else 0) or (if (view.checkBoxAnswer.isChecked) view.callIsAsseptedWaitForResponseBit else 0) or
                                (if (view.checkBoxFloors.isChecked) view.noticeOfFloorsBit else 0) or (if (view.checkBoxMusic.isChecked) view.musicBit else 0)

                        // записываем полученное значение в нужный бит массива
                        SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] = SmartTool.setByteViaMask(
                            SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber],
                            value.toLong(), officialValuesData.bitMask)

                        notifyDataSetChanged()
                    }
                }
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = SmartTool.common!!.currentOfficialValuesData!!.size

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        class ViewHolderSmartToolCheckBox(itemView: View) : RecyclerView.ViewHolder(itemView)  {
            var mItemObject: OfficialValuesData? = null
            var textName: TextView = itemView.findViewById(R.id.tv_name)
            var checkBox: CheckBox = itemView.findViewById(R.id.cb_checkbox)

            fun bind(itemObject: OfficialValuesData) {
                mItemObject = itemObject
            }
        }

        /**
         * Holder for spinner rows; its views are found once when the row is inflated and reused on
         * each bind.
         */
        class ViewHolderSmartToolSpinner(itemView: View) : RecyclerView.ViewHolder(itemView)  {
            var mItemObject: OfficialValuesData? = null
            var textName: TextView = itemView.findViewById(R.id.tv_name)
            var imageArrow: ImageView = itemView.findViewById(R.id.iv_arrow)
            var relativeLayoutOpenClose: RelativeLayout = itemView.findViewById(R.id.rl_open_close)
            var spinner: MappedSpinner = itemView.findViewById(R.id.spinner)
            var relativeLayoutSpinner: RelativeLayout = itemView.findViewById(R.id.rl_spinner)

            fun bind(itemObject: OfficialValuesData) {
                mItemObject = itemObject
            }
        }

        /**
         * Holder for spinner-plus-checkbox rows; adds the checkbox that forces the field to 0xFF.
         */
        class ViewHolderSmartToolSpinnerAndCheckBox(itemView: View) : RecyclerView.ViewHolder(itemView)  {
            var mItemObject: OfficialValuesData? = null
            var textName: TextView = itemView.findViewById(R.id.tv_name)
            var imageArrow: ImageView = itemView.findViewById(R.id.iv_arrow)
            var relativeLayoutOpenClose: RelativeLayout = itemView.findViewById(R.id.rl_open_close)
            var spinner: MappedSpinner = itemView.findViewById(R.id.spinner)
            var checkBox: CheckBox = itemView.findViewById(R.id.cb_checkbox)
            var relativeLayoutSpinner: RelativeLayout = itemView.findViewById(R.id.rl_spinner)

            fun bind(itemObject: OfficialValuesData) {
                mItemObject = itemObject
            }
        }

        /**
         * Holder for input/output rows with a direction spinner, a value spinner and an inversion
         * box.
         */
        class ViewHolderSmartToolUser(itemView: View) : RecyclerView.ViewHolder(itemView)  {
            /**
             * Keys compared with the direction spinner's selected key to tell input (0) from
             * output (1).
             */
            val INPUT = 0
            val OUTPUT = 1
            var mItemObject: OfficialValuesData? = null
            var textName: TextView = itemView.findViewById(R.id.tv_name)
            var imageArrow: ImageView = itemView.findViewById(R.id.iv_arrow)
            var relativeLayoutOpenClose: RelativeLayout = itemView.findViewById(R.id.rl_open_close)
            var spinner: MappedSpinner = itemView.findViewById(R.id.spinner)
            var spinnerEntry: MappedSpinner = itemView.findViewById(R.id.spinner_entry)
            var checkBoxInversion: CheckBox = itemView.findViewById(R.id.cb_inversion)
            var previousInverse = false
            var relativeLayoutCheckBox: RelativeLayout = itemView.findViewById(R.id.rl_inversion)
            var relativeLayoutSpinner: RelativeLayout = itemView.findViewById(R.id.rl_spinner)
            var relativeLayoutSpinnerEntry: RelativeLayout = itemView.findViewById(R.id.rl_spinner_entry)
            var previous = 0

            fun bind(itemObject: OfficialValuesData) {
                mItemObject = itemObject
            }
        }

        /**
         * Holder for the four-flag rows; each checkbox owns one bit of the entry's masked field.
         */
        class ViewHolderSmartTool4CheckBox(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The flag bits are 0x01, 0x02, 0x04 and 0x08. A bit that falls outside the entry's
             * bitMask always reads unchecked, because the bind ANDs with the mask first.
             */
            val dialToneBit = 0b00000001
            val callIsAsseptedWaitForResponseBit = 0b00000010
            val noticeOfFloorsBit = 0b00000100
            val musicBit = 0b00001000
            var mItemObject: OfficialValuesData? = null
            var textName: TextView = itemView.findViewById(R.id.tv_name)
            var imageArrow: ImageView = itemView.findViewById(R.id.iv_arrow)
            var relativeLayoutOpenClose: RelativeLayout = itemView.findViewById(R.id.rl_open_close)
            var checkBoxBeeps: CheckBox = itemView.findViewById(R.id.cb_dial_tone)
            var checkBoxAnswer: CheckBox = itemView.findViewById(R.id.cb_call_is_accepted_wait_for_response)
            var checkBoxFloors: CheckBox = itemView.findViewById(R.id.cb_notice_of_floors)
            var checkBoxMusic: CheckBox = itemView.findViewById(R.id.cb_music)
            var relativeLayoutBoxBeeps: RelativeLayout = itemView.findViewById(R.id.rl_dial_tone)
            var relativeLayoutBoxAnswer: RelativeLayout = itemView.findViewById(R.id.rl_call_is_accepted_wait_for_response)
            var relativeLayoutBoxFloors: RelativeLayout = itemView.findViewById(R.id.rl_notice_of_floors)
            var relativeLayoutBoxMusic: RelativeLayout = itemView.findViewById(R.id.rl_music)

            fun bind(itemObject: OfficialValuesData) {
                mItemObject = itemObject
            }
        }
    }
}
