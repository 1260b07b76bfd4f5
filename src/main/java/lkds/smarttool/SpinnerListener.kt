/*
 * Writes a plain spinner row's selection into the modified NVRAM copy, either as one bit or
 * through a bit mask, then redraws the list. The row index is read from a shared reference at the
 * moment the event fires.
 */
package lkds.smarttool

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class SpinnerListener(
        private val check: Ref.IntRef,
        private val mPosition: Ref.IntRef,
        private val viewHolder : OfficialValues2Activity.RecyclerViewAdapterSmartTool.ViewHolderSmartToolSpinner,
        private val adapter: OfficialValues2Activity.RecyclerViewAdapterSmartTool
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Ignores the first callback; only later selections are written.
        check.element++
        if (check.element > 1) {

            val currentData =
                    SmartTool.common!!.getOfficialValuesDataByAddress(
                            SmartTool.common!!.currentOfficialValuesData!![mPosition.element]?.address!!)

            // A bitNumber of -1 means the descriptor uses its mask. Otherwise any nonzero key sets
            // that bit and key 0 clears it.
            if (currentData!!.bitNumber != -1)
                SmartTool.setByteNumberBit(currentData.byteNumber, currentData.bitNumber, viewHolder.spinner.selectedItemKey != 0)
            else
                SmartTool.smartTool!!.nvramModified[currentData.byteNumber] = SmartTool.setByteViaMask(
                        SmartTool.smartTool!!.nvramModified[currentData.byteNumber],
                        viewHolder.spinner.selectedItemKey.toLong(),
                        currentData.bitMask
                )
            adapter.notifyDataSetChanged()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}

}
