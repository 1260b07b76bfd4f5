/*
 * Writes the choice from a row with a spinner and a checkbox into the modified NVRAM copy. It
 * looks up the row's parameter descriptor by address, merges the value into that descriptor's byte
 * through its bit mask, and then refreshes the list.
 */
package lkds.smarttool

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

/**
 * Слушатель спиннера с галочкой. Если галочка стоит, через битовую маску в байт пишется 0xFF,
 * иначе - ключ выбранного в спиннере элемента.
 */
class SpinnerAndCheckBoxListener(
    private val check: Ref.IntRef,
    private val mPosition: Int,
    private val viewHolder : OfficialValues2Activity.RecyclerViewAdapterSmartTool.ViewHolderSmartToolSpinnerAndCheckBox,
    private val adapter: OfficialValues2Activity.RecyclerViewAdapterSmartTool
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The first callback only bumps the counter, which is still at zero, and writes nothing.
        check.element++
        if (check.element > 1) {
            var currentData: OfficialValuesData? =
                    SmartTool.common!!.getOfficialValuesDataByAddress(
                        SmartTool.common!!.currentOfficialValuesData!![mPosition]!!.address)

            // Example: with the checkbox ticked the value is 0xFF whatever the spinner shows;
            // unticked with key 3, the value is 3.
            SmartTool.smartTool!!.nvramModified[currentData!!.byteNumber] = SmartTool.setByteViaMask(
                SmartTool.smartTool!!.nvramModified[currentData.byteNumber],
                    if (viewHolder.checkBox.isChecked) 0xFF.toLong() else viewHolder.spinner.selectedItemKey.toLong(),
                currentData.bitMask
            )
            adapter.notifyDataSetChanged()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}

}
