/*
 * Supplies the rows of a ListView of service values, all taken from the shared SmartTool.common
 * rather than from the adapter's own list. getCount reports how many values common holds, and
 * getView looks each one up by position and fills a recycled or newly inflated row according to
 * its formType. Checkbox rows show a bit or byte read from SmartTool.smartTool.nvramModified. All
 * other known types show a blue underlined title and hide the checkbox. SmartTool.common,
 * resources and smartTool must be set before the list is drawn, since every access uses !!.
 */
package lkds.smarttool

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

// Адаптер для заполнения списка служебных значений, адаптер для ListView
class MenuArrayAdapterOfOfficialValues(context: Context) : ArrayAdapter<String>(context, R.layout.activity_item_of_parameters_of_official_values) {
    /**
     * Android passes back an old row in convertView when it can, so each branch sets the
     * visibility, colour and underline it needs instead of relying on the inflated defaults.
     */
    override fun getView(position: Int, convertView1: View?, parent: ViewGroup): View {
        var convertView = convertView1
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_item_of_parameters_of_official_values, parent, false)
        }
        // Throws NullPointerException if common has not been set up yet.
        val common = SmartTool.common!!
        val officialValuesData = common.getOfficialValuesDataByPosition(position)

        // The title colour is first set for dark or light mode; the spinner-style branches below
        // replace it with blue.
        val Title = convertView!!.findViewById(R.id.title) as TextView //наименование пункта меню

        // цвет шрифта
        if(SmartTool.sDarkMode) {
            Title.setTextColor(SmartTool.resources!!.getColor(R.color.white))
        } else {
            Title.setTextColor(Color.BLACK)
        }

        // A position with no data throws AssertionError out of getView; nothing here catches it,
        // so drawing the list fails.
        if (officialValuesData == null) {
            throw AssertionError(String.format("Не найдено служебное значение, position %d", position))
        } else {
            // не нулевое значение
            if (officialValuesData.formType == null) {
                throw AssertionError(String.format("У служебного значения пустой тип, position %d, адрес %s", position, officialValuesData.address))
            }

            // служебное значение с чекбоксом
            if (officialValuesData.formType === OfficialValuesDataFormType.withCheckBox) {
                val fd = officialValuesData.formData as FormTypeWithCheckBoxData
                val nvramAddress = convertView.findViewById(R.id.nvram_address) as TextView //адрес энврам

                nvramAddress.text = officialValuesData.address

                Title.text =  officialValuesData.title

                val CheckBox = convertView.findViewById(R.id.check_box) as CheckBoxOfItemOfParametersTable
                // Stores the row position on the checkbox view.
                CheckBox.index = position //передаем в класс пункта меню его позицию
                // Visibility and underline are restored because a recycled row may come from a
                // spinner-style value that hid the checkbox and underlined the title.
                CheckBox.visibility = View.VISIBLE
                Title.paintFlags = Title.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()

                // кнопка доступна только если записано ИНИ или разрешено писать в NVRAM
                if ( (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55) && SmartTool.rightToWrite) {
                    // When byte 17 is not 0x55 and writing is allowed, only the first row is
                    // enabled. For example, with byte 17 = 0x00, row 0 is enabled and row 3 is
                    // disabled. Otherwise every checkbox simply follows rightToWrite.
                    CheckBox.isEnabled = position == 0
                } else CheckBox.isEnabled = SmartTool.rightToWrite

                try {
                    // For address "18" the box is checked only when the masked byte equals 0x55
                    // exactly. For example, with mask 0xFF, a byte of 0x55 is checked and 0x54 is
                    // not. This address uses no bit number.
                    if (officialValuesData.address.equals("18")) {
                        CheckBox.isChecked = ((SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] and officialValuesData.bitMask.toLong()) == 0x55L)
                    } else {
                        // A bitNumber of -1 means no bit is defined; the throw is caught below and
                        // shown as a dialog.
                        if (officialValuesData.bitNumber == -1)
                            throw AssertionError("Нет номера бита")
                        else {
                            // Address "86" is stored inverted, so its box is checked when the bit
                            // is clear.
                            if (officialValuesData.address.equals("86")) {
                                // Invert Bit
                                CheckBox.isChecked = !SmartTool.getByteNumberBit(officialValuesData.byteNumber, officialValuesData.bitNumber)
                            } else {
                                // Direct Bit
                                CheckBox.isChecked = SmartTool.getByteNumberBit(officialValuesData.byteNumber, officialValuesData.bitNumber)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failure while reading the value is shown as a dialog instead of ending
                    // getView. isChecked is then left as it was, which on a recycled row is the
                    // previous row's state.
                    val ad = AlertDialog.Builder(context)
                    ad.setMessage(e.message)
                    ad.setTitle(SmartTool.resources!!.getString(R.string.error))
                    ad.setPositiveButton("OK", null)
                    ad.setCancelable(true)
                    ad.create().show()
                }

            } else if (officialValuesData.formType === OfficialValuesDataFormType.withSpinner) {

                //служебное значение со спинером
                val fd = officialValuesData.formData as FormTypeWithSpinnerData
                val nvramAddress = convertView.findViewById(R.id.nvram_address) as TextView //адрес энврам

                nvramAddress.text = officialValuesData.address
                Title.text = officialValuesData.title
                // Overrides the dark or light colour chosen above, so this title is blue in both
                // modes.
                Title.setTextColor(SmartTool.resources!!.getColor(R.color.colorBlue))
                Title.paintFlags = Title.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                val CheckBox = convertView.findViewById(R.id.check_box) as CheckBoxOfItemOfParametersTable
                // GONE rather than INVISIBLE, so the hidden checkbox takes no space in the row.
                CheckBox.visibility = View.GONE

            } else if (officialValuesData.formType === OfficialValuesDataFormType.withSpinnerAndInverse) {

                // служебное значение со спинером и переключателем инверсии
                val fd = officialValuesData.formData as FormTypeForUser14
                val nvramAddress = convertView.findViewById(R.id.nvram_address) as TextView //адрес энврам

                nvramAddress.text = officialValuesData.address
                Title.text = officialValuesData.title
                val CheckBox = convertView.findViewById(R.id.check_box) as CheckBoxOfItemOfParametersTable
                CheckBox.visibility = View.GONE
                Title.setTextColor(SmartTool.resources!!.getColor(R.color.colorBlue))
                Title.paintFlags = Title.paintFlags or Paint.UNDERLINE_TEXT_FLAG

            } else if (officialValuesData.formType === OfficialValuesDataFormType.withSpinnerAndCheckbox) {

                // служебное значение со спинером и чекбоксом
                val fd = officialValuesData.formData as FormTypeWithSpinnerAndCheckBoxData
                val nvramAddress = convertView.findViewById(R.id.nvram_address) as TextView //адрес энврам

                nvramAddress.text = officialValuesData.address
                Title.text = officialValuesData.title
                val CheckBox = convertView.findViewById(R.id.check_box) as CheckBoxOfItemOfParametersTable
                CheckBox.visibility = View.GONE
                Title.setTextColor(SmartTool.resources!!.getColor(R.color.colorBlue))
                Title.paintFlags = Title.paintFlags or Paint.UNDERLINE_TEXT_FLAG

            } else if (officialValuesData.formType === OfficialValuesDataFormType.with3CheckBoxes) {

                // служебное значение с 3-мя чекбоксами
                val fd = officialValuesData.formData as FormTypeWith3CheckBoxData
                val nvramAddress = convertView.findViewById(R.id.nvram_address) as TextView //адрес энврам

                nvramAddress.text = officialValuesData.address
                Title.text = officialValuesData.title
                val CheckBox = convertView.findViewById(R.id.check_box) as CheckBoxOfItemOfParametersTable
                CheckBox.visibility = View.GONE
                Title.setTextColor(SmartTool.resources!!.getColor(R.color.colorBlue))
                Title.paintFlags = Title.paintFlags or Paint.UNDERLINE_TEXT_FLAG

            } else { // неизвестный тип описания значения
                // Only the title changes here; the address text and checkbox keep whatever a
                // recycled row last showed.
                Title.text = SmartTool.resources!!.getString(R.string.unknownFormType)
            }
        }

        // Never null at this point, because a missing view was inflated at the start.
        return convertView
    }

    // количество пунктов
    override fun getCount(): Int {
        // The count comes from common, so strings added through ArrayAdapter.add do not change the
        // number of rows.
        return SmartTool.common!!.sizeOfOfficialValuesData
    }

} // класс адаптера пунктов меню настроек
