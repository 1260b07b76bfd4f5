/*
 * Shows and edits one NVRAM setting through a MappedSpinner. The address and title come from the
 * intent extras, and the address selects a descriptor from SmartTool.common that gives a byte
 * number plus either a bit number or a bit mask. onCreate reads the current value from
 * SmartTool.smartTool.nvramModified, either a single bit as 0 or 1 or the masked byte, and
 * preselects the matching spinner key. onBackPressed writes the chosen key back into the same
 * place before going back. The address field links the two calls.
 */
package lkds.smarttool

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import lkds.alib.MapAdapter
import lkds.alib.MappedSpinner

// Активность для ввода данных с помощью 'MappedSpinner'
class FormDataWithSpinnerActivity : AppCompatActivity() {
    protected var wasAddition = false
    var spinner: MappedSpinner? = null
    /**
     * Set from the "nvramAddress" extra in onCreate and used again in onBackPressed to find the
     * same descriptor, so onBackPressed relies on onCreate having run.
     */
    private var address: String? = null
    var mOnSwipeTouchListener: OnSwipeTouchListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is set on the delegate before super.onCreate, so the first inflation already
        // uses the chosen theme.
        if (SmartTool.sDarkMode)
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_data_with_spinner)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        spinner = findViewById(R.id.spinner)
        val nvramAddress = findViewById<TextView>(R.id.nvram_address)
        val title = findViewById<TextView>(R.id.title)
        val bundle = intent.extras!!
        address = bundle.getString("nvramAddress")
        nvramAddress.text = address
        title.text = bundle.getString("title")
        val bitVariantToValueOfData = SmartTool.common!!
            .getOfficialValuesDataByAddress(address!!)!!
        // bitNumber == -1 означает, что значение задаётся маской, а не отдельным битом
        val value =
        if (bitVariantToValueOfData.bitNumber != -1) {
            try {
                val bit = SmartTool.getByteNumberBit(
                    bitVariantToValueOfData.byteNumber,
                    bitVariantToValueOfData.bitNumber
                )
                if (bit) 1L else 0L
            } catch (e: Exception) {
                // A failure while reading the bit is rethrown as AssertionError, which ends
                // onCreate.
                throw AssertionError("Ошибка с битом" + e.message)
            }
        } else {
            // In the mask case the byte is ANDed with the mask without shifting. With byte 0x3A
            // and mask 0x0F the value is 0x0A, so the adapter's keys must be given at the mask's
            // bit position.
            SmartTool.smartTool!!.nvramModified[bitVariantToValueOfData.byteNumber] and
                    bitVariantToValueOfData.bitMask.toLong()
        }
        // An "adapter" extra of 0 leaves the spinner without an adapter and skips preselection.
        if (bundle.getInt("adapter") != 0) {
            // Narrowed to Int because MapAdapter and setSelectionByKey take Int keys; in the bit
            // case the value is always 0 or 1.
            val v = value.toInt()
            Log.d(TAG, "onCreate value = $v")
            spinner!!.setAdapter(MapAdapter(this, bundle.getInt("adapter"), v))
            // Код ниже предпринимает попытку варианта автоматического выбора
            // соответствующего позиции значения.
            // Выбор уже по адаптеру
            spinner!!.setSelectionByKey(v)
        }
        // Editing is allowed only when byte 17 of nvramModified is 0x55 and SmartTool.rightToWrite
        // is true; otherwise the spinner stays read-only.
        if (SmartTool.smartTool!!.nvramModified[17].toInt() == 0x55) {
            spinner!!.isEnabled = SmartTool.rightToWrite
        } else {
            spinner!!.isEnabled = false
        }
        // Replaces the title taken from the "title" extra above.
        title.text = SmartTool.title
        // Привязка к жестам смахивания по экрану
        mOnSwipeTouchListener = OnSwipeTouchListener(
            this,
            findViewById(R.id.activity_form_data_with_spinner),this)
    }

    override fun onBackPressed() {
        val bitVariantToValueOfData =
            SmartTool.common!!.getOfficialValuesDataByAddress(address!!)!!
        // Mirrors the read in onCreate: any nonzero key sets the bit and key 0 clears it, so a key
        // of 2 also sets it.
        if (bitVariantToValueOfData.bitNumber != -1) {
            try {
                SmartTool.setByteNumberBit(
                    bitVariantToValueOfData.byteNumber,
                    bitVariantToValueOfData.bitNumber, spinner!!.selectedItemKey != 0)
            } catch (e: Exception) {
                // On failure the message is shown in a dialog; the write is skipped, but the
                // activity still goes back below.
                val alert = AlertDialog.Builder(this)
                alert.setMessage(e.message)
                alert.setTitle(this.getString(R.string.error2))
                alert.setPositiveButton("OK", null)
                alert.setCancelable(true)
                alert.create().show()
            }
        } else {
            // In the mask case setByteViaMask combines the old byte, the selected key and the
            // mask, and the result replaces that byte in nvramModified.
            SmartTool.smartTool!!.nvramModified[bitVariantToValueOfData.byteNumber] =
                SmartTool.setByteViaMask(
                    SmartTool.smartTool!!.nvramModified[bitVariantToValueOfData.byteNumber],
                    spinner!!.selectedItemKey.toLong(),
                    bitVariantToValueOfData.bitMask)
        }
        // Called after the write so the value is stored before the activity finishes.
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_back_pressed,
            R.anim.animate_back_pressed)
    }

    companion object {
        const val TAG = "FormDataWithSpinnerActivity"
    }
}
