/*
 * Writes a user row's spinner choice into the modified NVRAM copy, adding 100 to mark inversion
 * when the entry spinner is on INPUT. It refuses writes for the row with address "9" while bit 4
 * of byte 27 is set, then redraws the list.
 */
package lkds.smarttool

import android.util.Log
import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class UserCheckBoxListener(
        private val check: Ref.IntRef,
        private val mPosition: Ref.IntRef,
        private val viewHolder: OfficialValues2Activity.RecyclerViewAdapterSmartTool.ViewHolderSmartToolUser,
        private val adapter: OfficialValues2Activity.RecyclerViewAdapterSmartTool,
        private val value: Ref.IntRef
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        check.element++
        if (check.element > 1) {
            try {
                // Any exception here, such as a null from the forced unwraps, is printed and
                // turned into an AssertionError, so no write happens.
                if (SmartTool.getByteNumberBit(27, 4))
                    if (SmartTool.common!!.currentOfficialValuesData!![mPosition.element]?.address == "9") return
            } catch (e: Exception) {
                e.printStackTrace()
                throw AssertionError("Таки дела!")
            }

            val currentData =
                    SmartTool.common!!.getOfficialValuesDataByAddress(SmartTool.common!!.currentOfficialValuesData!![mPosition.element]?.address!!)
            var bit = viewHolder.spinner.selectedItemKey
            if (viewHolder.checkBoxInversion.isChecked && viewHolder.spinnerEntry.selectedItemKey == viewHolder.INPUT) {
                // Example: key 5 with inversion becomes 105. Key 0 would become 100 and is reset
                // to 0, so zero never carries inversion.
                bit += 100
                if (bit == 100) {
                    bit = 0
                }
            }

            SmartTool.smartTool!!.nvramModified[currentData!!.byteNumber] = SmartTool.setByteViaMask(
                    SmartTool.smartTool!!.nvramModified[currentData.byteNumber],
                    bit.toLong(),
                    currentData.bitMask
            )
            adapter.notifyDataSetChanged()
            // value is only logged; this listener never changes it.
            Log.d("Official after notify", "value = " + value.element)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}

}
