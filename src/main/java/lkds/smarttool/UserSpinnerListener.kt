/*
 * Handles a selection in a user row by first rebuilding its value spinner for INPUT or OUTPUT
 * mode, then writing the resulting key to the modified NVRAM copy, as UserCheckBoxListener does.
 * The view holder's previous and previousInverse fields act as a swap slot: each switch restores
 * the value chosen before it and stores the current one for the next switch.
 */
package lkds.smarttool

import android.util.Log
import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref
import lkds.alib.MapAdapter

class UserSpinnerListener(
        private val checkEnter: Ref.IntRef,
        private val mPosition: Ref.IntRef,
        private val viewHolder: OfficialValues2Activity.RecyclerViewAdapterSmartTool.ViewHolderSmartToolUser,
        private val adapter: OfficialValues2Activity.RecyclerViewAdapterSmartTool,
        private val formTypeForUser14: FormTypeForUser14,
        private val value: Ref.IntRef
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        checkEnter.element++
        if (checkEnter.element > 1) {
            try {
                // While bit 4 of byte 27 is set, the row with address "9" is left untouched; a
                // failure in this check ends in an AssertionError.
                if (SmartTool.getByteNumberBit(27, 4)) if (SmartTool.common!!
                                .currentOfficialValuesData!![mPosition.element]?.address == "9") return
            } catch (e: Exception) {
                e.printStackTrace()
                throw AssertionError("Таки дела!")
            }

            if (viewHolder.spinnerEntry.selectedItemKey == viewHolder.INPUT) {
                var inputTermo = viewHolder.spinner.selectedItemKey
                var isInverse = viewHolder.checkBoxInversion.isChecked
                // Net effect: the inversion checkbox is enabled only when write rights are held
                // and byte 17 equals 0x55.
                if (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55 && SmartTool.rightToWrite) {
                    viewHolder.checkBoxInversion.isEnabled = false
                } else {
                    viewHolder.checkBoxInversion.isEnabled = SmartTool.rightToWrite
                }
                viewHolder.spinner.adapter = MapAdapter(adapter.mContext, formTypeForUser14.inputSpinnerAdapter, viewHolder.previous)

                // The adapter swap loses the old selection, so it is captured above first.
                // Example: with previous 2 and current 7, the spinner now shows 2 and keeps 7 for
                // the next switch.
                viewHolder.spinner.setSelectionByKey(viewHolder.previous)
                viewHolder.checkBoxInversion.isChecked = viewHolder.previousInverse
                // A negative current key is saved as 0.
                viewHolder.previous = if (inputTermo < 0) 0 else inputTermo
                viewHolder.previousInverse = isInverse
            }
            if (viewHolder.spinnerEntry.selectedItemKey == viewHolder.OUTPUT) {
                var inputTermo = viewHolder.spinner.selectedItemKey
                var isInverse = viewHolder.checkBoxInversion.isChecked
                // OUTPUT rows never offer inversion, and the checkbox state is not restored here,
                // though it is still saved.
                viewHolder.checkBoxInversion.isEnabled = false

                viewHolder.spinner.adapter = MapAdapter(adapter.mContext, formTypeForUser14.outputSpinnerAdapter, viewHolder.previous)
                viewHolder.spinner.setSelectionByKey(viewHolder.previous)
                viewHolder.previous = if (inputTermo < 0) 0 else inputTermo
                viewHolder.previousInverse = isInverse
            }

            val currentData =
                    SmartTool.common!!.getOfficialValuesDataByAddress(
                            SmartTool.common!!.currentOfficialValuesData!![mPosition.element]?.address!!)
            // Read after the rebuild above, so the written key comes from the refreshed spinner;
            // the 100 offset applies only in INPUT mode.
            var bit = viewHolder.spinner.selectedItemKey
            if (viewHolder.checkBoxInversion.isChecked && viewHolder.spinnerEntry.selectedItemKey == viewHolder.INPUT) {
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
            Log.d("Official after notify", "value = " + value.element)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
