/*
 * Supplies the rows of the lift unit parameter list. Each row gets its title and checkbox from
 * SmartTool.common.getLiftUnitStateDataByPosition. It does not use ArrayAdapter's own array: the
 * row count comes from SmartTool.common. The enable rule matches
 * LiftUnitStateOfParametersTableActivity, and the algorithm-permission bit sets both the checkbox
 * and the text styling.
 */
package lkds.smarttool

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

class MenuArrayAdapter(context: Context) : ArrayAdapter<String>(context, R.layout.activity_item_of_parameters_table_of_lift_unit) {

    override fun getView(position: Int, paramView: View?, parent: ViewGroup): View {
        var view: View? = paramView
        val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (view === null)
            // A recycled row is reused as passed in; a new one is inflated only when none is
            // given.
            view = vi.inflate(R.layout.activity_item_of_parameters_table_of_lift_unit, parent, false)
        // The checkbox is given its row index so it can refer back to the matching list entry.
        val checkBoxOfItemOfParametersTable = view!!.findViewById<View>(R.id.check_box) as CheckBoxOfItemOfParametersTable?
        checkBoxOfItemOfParametersTable!!.index = position
        val textView = view.findViewById<View>(R.id.textView) as TextView?
        if (SmartTool.common!!.getLiftUnitStateDataByPosition(position) != null) {
            val liftUnitStateDataByPosition = SmartTool.common!!.getLiftUnitStateDataByPosition(position)!!
            textView!!.text = liftUnitStateDataByPosition.title
            try {
                // Same condition as the activity: with write rights but byte 17 not 0x55 the
                // checkbox is disabled, and otherwise it follows rightToWrite.
                if (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55 && SmartTool.rightToWrite)
                    checkBoxOfItemOfParametersTable.setEnabled(false)
                else
                    checkBoxOfItemOfParametersTable.setEnabled(SmartTool.rightToWrite)
                checkBoxOfItemOfParametersTable.setChecked(SmartTool.getByteNumberBit(liftUnitStateDataByPosition.byteOfAlgorithmPermission, liftUnitStateDataByPosition.bitOfAlgorithmPermission))
                // A set bit makes the title blue and underlined. A clear bit gives white in dark
                // mode or -0x1000000 (ARGB 0xFF000000, opaque black) otherwise.
                if (SmartTool.getByteNumberBit(liftUnitStateDataByPosition.byteOfAlgorithmPermission, liftUnitStateDataByPosition.bitOfAlgorithmPermission)) {
                    textView.setTextColor(SmartTool.resources!!.getColor(R.color.colorBlue))
                    textView.setPaintFlags(textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG)
                } else {
                    if (SmartTool.sDarkMode)
                        textView.setTextColor(SmartTool.resources!!.getColor(R.color.white))
                    else
                        textView.setTextColor(-0x1000000)
                    // The underline flag is removed explicitly because a recycled row may still
                    // carry it from an entry whose bit was set.
                    textView.setPaintFlags(textView.paintFlags and (Paint.UNDERLINE_TEXT_FLAG.inv()))
                }
            } catch (ex: Exception) {
                val builder = AlertDialog.Builder(context)
                builder
                        .setMessage(ex.message)
                        .setTitle(SmartTool.resources!!.getString(R.string.error))
                        .setPositiveButton("OK", null)
                        .setCancelable(true).create().show()
            }
        } else
            textView!!.text = SmartTool.resources!!.getString(R.string.unknownValue)
        return view
    }

    override fun getCount(): Int {
        // The count comes from SmartTool.common, so positions passed to getView index its lift
        // unit data directly.
        return SmartTool.common!!.sizeOfLiftUnitStateData
    }
}
