/*
 * Edits one masked NVRAM field as either an input number with an optional inverse flag or an
 * output number, using two MappedSpinners and a CheckBox. onCreate finds the field through the
 * address in the intent extras and reads it from SmartTool.smartTool.nvramModified. It splits the
 * value into a direction, a key and an inverse flag, then enables or disables the controls
 * according to write rights and NVRAM flags. Switching direction swaps the spinner's adapter and
 * keeps the other direction's last choice in previous and previousInverse. onBackPressed encodes
 * the choice back into the same byte, so edits are saved only on back navigation.
 */
package lkds.smarttool

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import lkds.alib.MapAdapter
import lkds.alib.MappedSpinner

class FormDataWithSpinnerAndInverseActivity : AppCompatActivity() {

    lateinit var spinner: MappedSpinner
    lateinit var direction: MappedSpinner
    lateinit var inverse: CheckBox
    /**
     * Adapter resource ids from the extras: one builds the input list, the other the output list.
     */
    var inputAdapterId: Int? = null
    var outputAdapterId: Int? = null
    var address: String? = null
    /**
     * Key to restore when the direction is switched, meaning the last selection of the direction
     * not shown; onCreate seeds it with 0 for an output field or 210 for an input field.
     */
    var previous = 0
    /**
     * Inverse state to restore on the next switch, kept together with previous.
     */
    var previousInverse = false

    companion object {
        const val TAG = "FormDataWithSpinnerAndInverseActivity"
        /**
         * Keys of the direction spinner's items, compared with selectedItemKey.
         */
        const val INPUT = 0
        const val OUTPUT = 1
    }

    var mOnSwipeTouchListener: OnSwipeTouchListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is set on the delegate before super.onCreate, so the first inflation already
        // uses the chosen theme.
        if(SmartTool.sDarkMode) {
            delegate?.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        } else {
            delegate?.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_form_data_with_spinner_and_inverse)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        spinner = findViewById(R.id.spinner)
        val nvramAddress = findViewById<TextView>(R.id.nvram_address)
        val title = findViewById<TextView>(R.id.title)
        direction = findViewById(R.id.spinner2)
        inverse = findViewById(R.id.inverse)

        val bundle = intent.extras

        // The extras are required: a missing bundle or nvramAddress throws here, while getInt
        // returns 0 for an absent adapter key.
        inputAdapterId = bundle!!.getInt("inputAdapter")
        outputAdapterId = bundle.getInt("outputAdapter")
        address = bundle.getString("nvramAddress")
        nvramAddress.text = address
        // k1 supplies the byte index and bit mask of this field and is treated as non-null below.
        val k1 = SmartTool.common!!.getOfficialValuesDataByAddress(address!!)
        title.text = bundle.getString("title")

        // This value is kept only for outputs; the input branch below replaces it with the value
        // decoded from NVRAM.
        inverse.isChecked = bundle.getBoolean("inverse")
        direction.setAdapter(MapAdapter(this, R.array.user_input_output))
        if ((SmartTool.common!!.luHardwarePerformance
                    == Common.LuHardwarePerformance.v6)) {
            direction.visibility = View.INVISIBLE
        }

        // The value is the byte ANDed with the mask, not shifted by the mask's position.
        var value: Int = (SmartTool.smartTool!!.nvramModified[k1!!.byteNumber] and k1.bitMask.toLong()).toInt()
        if (value in 210..224) { // Значения 210..224 соответствуют выходам.
            direction.setSelectionByKey(OUTPUT)
            Log.d(TAG, "onCreate MapAdapter1 value = $value")
            spinner.setAdapter(MapAdapter(this, outputAdapterId!!, value))
            spinner.setSelectionByKey(value)
            previous = 0
        } else {
            // Inputs store the inverse flag as +100: a stored 105 shows key 5 with inverse
            // checked, while a stored 5 shows key 5 unchecked.
            if(value >= 100) {
                value -= 100
                inverse.isChecked = true
            } else {
                inverse.isChecked = false
            }
            Log.d(TAG, "onCreate MapAdapter2 value = " + value)
            spinner.setAdapter(MapAdapter(this, inputAdapterId!!, value))
            direction.setSelectionByKey(INPUT)
            spinner.setSelectionByKey(value)
            // previous holds the key for the direction not shown, so an input field starts with
            // 210 ready for the output list.
            previous = 210
        }

        // Replaces the title taken from the extras.
        title.text = SmartTool.title

        direction.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parentView: AdapterView<*>?, view: View?, position: Int,
                                        id: Long)
            {
                try {
                    // When SmartTool.getByteNumberBit(27, 4) is true, address "9" ignores
                    // direction changes; an exception from this check is swallowed and the switch
                    // goes ahead.
                    if (SmartTool.getByteNumberBit(27, 4)) {
                        if (address == "9") {
                            return
                        }
                    }
                } catch (exc: Exception) {
                }

                if (direction.selectedItemKey == INPUT) {
                    val items = spinner.count

                    // The list is rebuilt only when it currently has at most 15 items; otherwise
                    // the spinner is left as it is.
                    if ((items <= 15) || (items == 0))
                    {
                        // The current key and inverse state are captured before the adapter is
                        // replaced, because they become the values restored on the next switch.
                        val bitNumberInInput: Int = spinner.selectedItemKey
                        val inputInverse: Boolean = inverse.isChecked

                        // Inverse becomes editable only when rightToWrite is true and
                        // nvramModified[17] is 0x55; otherwise it is disabled.
                        if ((SmartTool.smartTool!!.nvramModified[17].toInt() == 0x55)
                            || (!SmartTool.rightToWrite))
                        {
                            inverse.isEnabled = SmartTool.rightToWrite
                        }
                        else
                        {
                            inverse.isEnabled = false
                        }
                        spinner.setAdapter(MapAdapter(applicationContext, inputAdapterId!!,
                            previous))
                        spinner.setSelectionByKey(previous)

                        inverse.isChecked = previousInverse
                        // A negative key, meaning no selection, is stored as 0.
                        previous = if (bitNumberInInput < 0) 0 else bitNumberInInput
                        previousInverse = inputInverse
                    }
                }

                if (direction.selectedItemKey == OUTPUT) {
                    val items: Int = spinner.count

                    if ((items > 15) || (items == 0))
                    {
                        val bitNumberInOutput: Int = spinner.selectedItemKey
                        val outputInverse: Boolean = inverse.isChecked
                        // Outputs carry no inverse flag, so the box is disabled; onBackPressed
                        // also ignores it for outputs.
                        inverse.isEnabled = false

                        spinner.setAdapter(MapAdapter(applicationContext, outputAdapterId!!,
                            previous))
                        spinner.setSelectionByKey(previous)
                        previous = if (bitNumberInOutput >= 0) bitNumberInOutput else 0
                        previousInverse = outputInverse
                    }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>)
            {
            }
        }

        // For address "9" with the getByteNumberBit(27, 4) flag set, the field is read-only and
        // every choice collapses to one entry with key -1.
        if (address == "9") {
            try {
                if (SmartTool.getByteNumberBit(27, 4)) {
                    if (direction.isEnabled) {
                        direction.isEnabled = false
                    }
                    if (inverse.isEnabled) {
                        inverse.isEnabled = false
                    }
                    val adapterElements = arrayListOf<MapAdapter.MapableAdapterElement>()
                    adapterElements.add(
                        MapAdapter.MapableAdapterElement(-1,
                            getString(R.string.governorOutput)))
                    val sm = MapAdapter(this, adapterElements)
                    spinner.setAdapter(sm)
                    spinner.setSelectionByKey(-1)
                } else {
                    // Controls are editable only when rightToWrite is true and nvramModified[17]
                    // is 0x55.
                    if ((SmartTool.smartTool!!.nvramModified[17].toInt() == 0x55)
                        || (!(SmartTool.rightToWrite))
                    ) {
                        spinner.isEnabled = SmartTool.rightToWrite
                        inverse.isEnabled = SmartTool.rightToWrite
                        direction.isEnabled = SmartTool.rightToWrite
                    } else {
                        spinner.isEnabled = false
                        inverse.isEnabled = false
                        direction.isEnabled = false
                    }
                }
            } catch (exc: Exception) {
            }
        }
        else {
            if ((SmartTool.smartTool!!.nvramModified[17].toInt() == 0x55)
                || (!(SmartTool.rightToWrite))
            ) {
                // For outputs the inverse box stays disabled even when editing is allowed.
                if (direction.selectedItemKey == OUTPUT) {
                    inverse.isEnabled = false
                } else {
                    inverse.isEnabled = SmartTool.rightToWrite
                }
                spinner.isEnabled = SmartTool.rightToWrite
                direction.isEnabled = SmartTool.rightToWrite
            } else {
                inverse.isEnabled = false
                spinner.isEnabled = false
                direction.isEnabled = false
            }
        }
        val layout: View = findViewById(R.id.activity_form_data_with_spinner_and_inverse)

        mOnSwipeTouchListener = OnSwipeTouchListener(this, layout, this)
    }

    override fun onBackPressed()
    {
        // In the read-only address "9" case the byte is left untouched; here an exception from the
        // flag check is rethrown as AssertionError instead of being ignored.
        try {
            if (SmartTool.getByteNumberBit(27, 4)) {
                if (address == "9") {
                    super.onBackPressed()
                    overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
                    return
                }
            }
        } catch (exc: Exception) {
            exc.printStackTrace()
            throw AssertionError("Таки дела!")
        }

        val k1 = SmartTool.common!!.getOfficialValuesDataByAddress(address!!)

        var spinnerPosition = spinner.selectedItemKey

        // An inverted input adds 0x64 (100), reversing the decoding in onCreate, so key 7 becomes
        // 107. Key 0 would give 100, which is reset to 0, so an inverted key 0 is saved as plain
        // 0.
        if (inverse.isChecked) {
            if (direction.selectedItemKey == INPUT) {
                spinnerPosition += 0x64
                if (spinnerPosition == 0x64) {
                    spinnerPosition = 0
                }
            }
        }
        // SmartTool.setByteViaMask merges the new value into the byte through k1.bitMask before
        // super.onBackPressed finishes the activity.
        SmartTool.smartTool!!.nvramModified[k1!!.byteNumber] = SmartTool.setByteViaMask(
            SmartTool.smartTool!!.nvramModified[k1.byteNumber], spinnerPosition.toLong(), k1.bitMask)
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
    }
}
