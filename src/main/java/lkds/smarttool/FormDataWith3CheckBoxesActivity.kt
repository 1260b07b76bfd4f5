/*
 * Activity that edits single bits of one byte in the nvramModified buffer through four checkboxes.
 * In onCreate it uses the address from the intent extras to look up the parameter's byte number
 * and bit mask. It ticks each box whose bit is set both in that byte and in the mask. It enables
 * the boxes according to the write right and the byte at index 17. In onBackPressed it rebuilds a
 * bit value from the boxes and writes it back through setByteViaMask with the same mask, so the
 * edit is stored on leaving by back.
 */
package lkds.smarttool

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

//=============================================================================================
/**
 * Этот класс нужен для ввода параметров с тремя чекбоксами. Например если это разные биты одного параметра
 * */

class FormDataWith3CheckBoxesActivity  : AppCompatActivity()
{
    var dialTone                      : CheckBox? = null
    var callIsAcceptedWaitForResponse : CheckBox? = null
    var noticeOfFloors                : CheckBox? = null
    var music                         : CheckBox? = null
    companion object
    {
        // These are bit positions 0 to 3 within the parameter byte. A box reads as checked only if
        // its bit is also present in the parameter's bitMask.
        const val dialToneBit                      = 1 shl 0
        const val callIsAsseptedWaitForResponseBit = 1 shl 1
        const val noticeOfFloorsBit                = 1 shl 2
        const val musicBit                         = 1 shl 3
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
//------------------------------------------------темная или светлая тема---------------------
        val sDarkMode = SmartTool.sDarkMode
        // Night mode is set before super.onCreate so that the layout is inflated in the chosen
        // theme.
        if (sDarkMode) delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else           delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
//----------------------------------------------------------------------------------onCreate--
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_data_with3_check_boxes)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
// Инициализация------------------------------------------------------------------------------
        val nvramAddressTextView           = findViewById<View>(R.id.nvram_address) as TextView
        val titleTextView       = findViewById<View>(R.id.title) as TextView
               dialTone                        = findViewById(R.id.dial_tone)
               callIsAcceptedWaitForResponse   = findViewById(R.id.call_is_accepted_wait_for_response)
               noticeOfFloors                  = findViewById(R.id.notice_of_floors)
               music                           = findViewById(R.id.music)
//--------------------------------------------------для V.6--------------------------------------
        if (SmartTool.common?.luHardwarePerformance == Common.LuHardwarePerformance.v6)
           // On v6 hardware the music box is hidden but keeps its place in the layout. It is still
           // read and written like the other boxes.
           music!!.visibility = View.INVISIBLE
//--------------------------------------------------для V.6--------------------------------------

        //----------------------------------------------------------обработка пришедших данных----
        val b      = intent.extras!!
        // The address keys the lookup of byteNumber and bitMask, both here and again in
        // onBackPressed. The extras and the address must both be present.
        address    = b.getString("nvramAddress")
        val officialValuesData = SmartTool.common?.getOfficialValuesDataByAddress(address!!) // получить параметры

              // Example: byte 0x0B with bitMask 0x0F checks dial tone, call accepted and music,
              // and leaves floors unchecked.
              dialTone!!.isChecked                      = (SmartTool.smartTool!!.nvramModified[officialValuesData!!.byteNumber] and officialValuesData.bitMask.toLong() and dialToneBit.toLong() != 0L)
              callIsAcceptedWaitForResponse!!.isChecked = (SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] and officialValuesData.bitMask.toLong() and callIsAsseptedWaitForResponseBit.toLong() != 0L)
              noticeOfFloors!!.isChecked                = (SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] and officialValuesData.bitMask.toLong() and noticeOfFloorsBit.toLong() != 0L)
              music!!.isChecked                         = (SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] and officialValuesData.bitMask.toLong() and musicBit.toLong() !=0L)
              nvramAddressTextView.text               = address //надпись на head
              titleTextView.text                      = b.getString("title")
//----------------------------------------если изделие не продано-------------------
        if ( (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55) && (SmartTool.rightToWrite))
        {
            dialTone!!.isEnabled  = false
            callIsAcceptedWaitForResponse!!.isEnabled  = false
            noticeOfFloors!!.isEnabled  = false
            music!!.isEnabled  = false
        }
        else
        {
            dialTone!!.isEnabled  = SmartTool.rightToWrite
            callIsAcceptedWaitForResponse!!.isEnabled  = SmartTool.rightToWrite
            noticeOfFloors!!.isEnabled  = SmartTool.rightToWrite
            music!!.isEnabled  = SmartTool.rightToWrite
        }
        // This replaces the title taken from the extras a few lines above with SmartTool.title.
        titleTextView.text                 =  SmartTool.title
        val mainActivity = findViewById<View>(R.id.activity_form_data_with3_check_boxes)
        // Swipe handling is attached to the root layout view found by its id. The listener is kept
        // in mOnSwipeTouchListener.
        mOnSwipeTouchListener = OnSwipeTouchListener(this,mainActivity, this)
    }

    public override fun onBackPressed()
    {
        val officialValuesData = SmartTool.common!!.getOfficialValuesDataByAddress(address!!)!!
        // The value is built from the boxes as bits 0 to 3. For example, with only dial tone and
        // floors checked it is 0b0101 = 5. This value and the parameter's bitMask go to
        // setByteViaMask, whose result replaces the byte.
        var mask= (if (dialTone!!.isChecked) dialToneBit else 0).toLong()
        mask         = mask or (if (callIsAcceptedWaitForResponse!!.isChecked) callIsAsseptedWaitForResponseBit else 0).toLong()
        mask         = mask or (if (noticeOfFloors!!.isChecked) noticeOfFloorsBit else 0).toLong()
        mask         = mask or (if (music!!.isChecked) musicBit else 0).toLong()
        SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber] = SmartTool.setByteViaMask(SmartTool.smartTool!!.nvramModified[officialValuesData.byteNumber],mask,officialValuesData.bitMask)
        // The byte is written before super.onBackPressed finishes the activity. The custom
        // transition is applied after that.
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)

    }

    /**
     * Address from the intent extras. It is set in onCreate and needed again in onBackPressed to
     * find the same byte.
     */
    var address                    : String? = null
    var mOnSwipeTouchListener : OnSwipeTouchListener? = null
    //=============================================================================================
}
