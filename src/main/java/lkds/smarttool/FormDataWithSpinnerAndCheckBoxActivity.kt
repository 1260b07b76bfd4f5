/*
 * Edits one masked NVRAM byte through a MappedSpinner plus a check box that stands for the whole
 * value 0xff. onCreate looks up the descriptor for the "nvramAddress" extra, masks the current
 * byte from SmartTool.smartTool.nvramModified, and preselects the spinner with the result. It
 * ticks the box when that result is 0xff, and the spinner is disabled while the box is ticked.
 * onBackPressed writes back either 0xff or the spinner key under the same mask before going back,
 * using the address saved in onCreate.
 */
package lkds.smarttool

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import lkds.alib.MapAdapter
import lkds.alib.MappedSpinner

// Активность для ввода данных с помощью 'MappedSpinner'
// и флагом.
class FormDataWithSpinnerAndCheckBoxActivity : AppCompatActivity() {
    var spinner: MappedSpinner? = null
    var checkBox: CheckBox? = null
    var address: String? = null
    var mOnSwipeTouchListener: OnSwipeTouchListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        if (SmartTool.sDarkMode)
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_data_with_spinner_and_check_box)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        spinner = findViewById(R.id.spinner)
        val nvramAddress = findViewById<TextView>(R.id.nvram_address)
        val title = findViewById<TextView>(R.id.title)
        checkBox = findViewById(R.id.checkbox)
        val bundle = intent.extras!!
        address = bundle.getString("nvramAddress")
        if (bundle.getInt("adapter") != 0)
            spinner!!.setAdapter(MapAdapter(this,
                bundle.getInt("adapter")))
        // This extra is overwritten below by the check box state and the write-permission check.
        spinner!!.isEnabled = bundle.getBoolean("spinnerEnable")
        nvramAddress.text = address
        title.text = bundle.getString("title")
        val bitVariantToValueOfData = SmartTool.common!!
            .getOfficialValuesDataByAddress(address!!)
        var value = SmartTool.smartTool!!.nvramModified[bitVariantToValueOfData!!.byteNumber]
        // No shift is applied. Byte 0xFF with mask 0xFF gives 0xFF and ticks the box, while a mask
        // such as 0x0F gives at most 0x0F, so the box then starts unticked.
        value = value and bitVariantToValueOfData.bitMask.toLong()
        spinner!!.setSelectionByKey(value.toInt())
        // Значение 0xff соответствует установленному флагу
        checkBox!!.isChecked = value == 0xffL
        spinner!!.setSelectionByKey(value.toInt())
        spinner!!.isEnabled = !checkBox!!.isChecked
        // Both controls become editable only when byte 17 is 0x55 and SmartTool.rightToWrite
        // holds; the spinner also stays disabled while the box is ticked.
        if (SmartTool.smartTool!!.nvramModified[17].toInt() == 0x55) {
            spinner!!.isEnabled = SmartTool.rightToWrite && !checkBox!!.isChecked
            checkBox!!.isEnabled = SmartTool.rightToWrite
        } else {
            spinner!!.isEnabled = false
            checkBox!!.isEnabled = false
        }
        // Registered after the initial isChecked assignment, so that assignment does not fire it.
        // A disabled box cannot be toggled, so this cannot enable the spinner without write
        // rights.
        checkBox!!
            .setOnCheckedChangeListener { _, isChecked -> spinner!!.isEnabled = !isChecked }
        title.text = SmartTool.title
        // Привязка к жестам смахивания по экрану
        mOnSwipeTouchListener = OnSwipeTouchListener(
            this,
            findViewById(R.id.activity_form_data_with_spinner_and_check_box), this)
    }

    override fun onBackPressed() {
        val bitVariantToValueOfData =
            SmartTool.common!!.getOfficialValuesDataByAddress(address!!)
        // A ticked box stores 0xff under the mask and ignores the spinner; otherwise the selected
        // key is merged in through setByteViaMask.
        SmartTool.smartTool!!.nvramModified[bitVariantToValueOfData!!.byteNumber] =
            SmartTool.setByteViaMask(
                SmartTool.smartTool!!.nvramModified[bitVariantToValueOfData.byteNumber],
                if (checkBox!!.isChecked) 0xffL else spinner!!.selectedItemKey.toLong(),
                bitVariantToValueOfData.bitMask)
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_back_pressed,
            R.anim.animate_back_pressed)
    }
}
