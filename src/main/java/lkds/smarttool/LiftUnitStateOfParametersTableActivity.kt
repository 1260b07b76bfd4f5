/*
 * Shows and edits one lift unit's state parameters, passed in the launching intent as a
 * LiftUnitStateData parcel plus a list position. onCreate reads three flag bits and a half-byte
 * interval through SmartTool into three checkboxes and a spinner, then enables the controls from
 * SmartTool.rightToWrite and NVRAM byte 17. Edits are written back only in onBackPressed, before
 * the activity finishes. For positions below 8 the interval spinner is hidden and its half-byte is
 * never written.
 */
package lkds.smarttool

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import lkds.alib.MapAdapter
import lkds.alib.MappedSpinner

class LiftUnitStateOfParametersTableActivity : AppCompatActivity() {
    /**
     * Index taken from the intent extra "position"; values below 8 hide the interval controls and
     * skip writing the half-byte on back.
     */
    private var position: Int = 0
    /**
     * Nullable, but it is read with !! everywhere, so a missing parcel throws a
     * NullPointerException that the surrounding try blocks turn into an error dialog.
     */
    var liftUnitStateData: LiftUnitStateData? = null
    private lateinit var timeIntervalOfLiftWorkingSpinner: MappedSpinner
    private lateinit var algorithmPermissionCheckBox: CheckBox
    private lateinit var triggerStateCheckBox: CheckBox
    private lateinit var permissionOfSwitchOffOfPowerCheckBox: CheckBox
    private lateinit var titleTextView: TextView
    private lateinit var algorithmPermissionAddressTextView: TextView
    private lateinit var triggerStateAddressTextView: TextView
    private lateinit var permissionOfSwitchOffOfPowerAddressTextView: TextView
    private lateinit var timeIntervalOfLiftWorkingAddressTextView: TextView
    var mOnSwipeTouchListener: OnSwipeTouchListener? = null

    /**
     * Keeps one rule: while power switch-off is checked, trigger state is forced checked and
     * locked. Unchecking only re-enables trigger state and leaves its checked value as it was.
     */
    fun onPermissionOfSwitchOffOfPower(v: View) {
        val checkBox: CheckBox = v as CheckBox
        if (checkBox.isChecked) {
            triggerStateCheckBox.setEnabled(false)
            triggerStateCheckBox.setChecked(true)
        } else
            triggerStateCheckBox.setEnabled(true)
    }

    /**
     * Both branches write the three checkbox bits through the byte/bit pairs in liftUnitStateData,
     * and positions of 8 or more also write the spinner's key as a half-byte. Any exception raises
     * an error dialog, but the list refresh and finish below still run.
     */
    override fun onBackPressed() {
        if (position < 8)
            try {
                SmartTool.setByteNumberBit(liftUnitStateData!!.byteOfAlgorithmPermission, liftUnitStateData!!.bitOfAlgorithmPermission, algorithmPermissionCheckBox.isChecked)
                SmartTool.setByteNumberBit(liftUnitStateData!!.byteOfTriggerState, liftUnitStateData!!.bitOfTriggerState, triggerStateCheckBox.isChecked)
                SmartTool.setByteNumberBit(liftUnitStateData!!.byteOfPermissionOfSwitchOffOfPower, liftUnitStateData!!.bitOfPermissionOfSwitchOffOfPower, permissionOfSwitchOffOfPowerCheckBox.isChecked)
            } catch (ex: Exception) {
                val builder = AlertDialog.Builder(this)
                builder
                        .setMessage(ex.message)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton("OK", null)
                        .setCancelable(true).create().show()
            }
        else try {
            SmartTool.setByteNumberBit(liftUnitStateData!!.byteOfAlgorithmPermission, liftUnitStateData!!.bitOfAlgorithmPermission, algorithmPermissionCheckBox.isChecked)
            SmartTool.setByteNumberBit(liftUnitStateData!!.byteOfTriggerState, liftUnitStateData!!.bitOfTriggerState, triggerStateCheckBox.isChecked)
            SmartTool.setByteNumberBit(liftUnitStateData!!.byteOfPermissionOfSwitchOffOfPower, liftUnitStateData!!.bitOfPermissionOfSwitchOffOfPower, permissionOfSwitchOffOfPowerCheckBox.isChecked)
            // The spinner's selected key is stored into the half-byte chosen by
            // bytePartOfIntervalOffLiftWorking, the same location onCreate reads it from.
            SmartTool.setHalfByte(liftUnitStateData!!.byteOfIntervalOffLiftWorking, liftUnitStateData!!.bytePartOfIntervalOffLiftWorking, timeIntervalOfLiftWorkingSpinner.selectedItemKey)
        } catch (ex: Exception) {
            val builder = AlertDialog.Builder(this)
            builder
                    .setMessage(ex.message)
                    .setTitle(getString(R.string.error))
                    .setPositiveButton("OK", null)
                    .setCancelable(true).create().show()
        }
        // Redraws the shared list's rows so they pick up the bits just written;
        // MenuArrayAdapter.getView re-reads the algorithm-permission bit.
        SmartTool.common?.listView!!.invalidateViews()
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is set on the delegate before super.onCreate, so the layout inflated
        // afterwards already uses the chosen theme.
        if (SmartTool.sDarkMode)
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_lift_unit_state_of_parameters_table)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Throws if the intent carries no extras, because the activity cannot run without its
        // position and parcel.
        val arguments: Bundle = intent.extras!!
        position = arguments.getInt("position")
        liftUnitStateData = arguments.getParcelable("liftUnitStateDataV7") as LiftUnitStateData?
        titleTextView = findViewById(R.id.title)
        titleTextView.text = liftUnitStateData?.title
        algorithmPermissionAddressTextView = findViewById(R.id.algorithm_permission_address)
        algorithmPermissionAddressTextView.text = liftUnitStateData?.algorithmPermissionAddress
        triggerStateAddressTextView = findViewById(R.id.trigger_state_address)
        triggerStateAddressTextView.text = liftUnitStateData?.triggerStateAddress
        permissionOfSwitchOffOfPowerAddressTextView = findViewById(R.id.permission_of_switch_off_of_power_address)
        permissionOfSwitchOffOfPowerAddressTextView.text = liftUnitStateData?.permissionOfSwitchOffOfPowerAddress
        timeIntervalOfLiftWorkingAddressTextView = findViewById(R.id.time_interval_of_lift_working_address)
        timeIntervalOfLiftWorkingAddressTextView.text = liftUnitStateData?.timeIntervalOfLiftWorkingAddress
        algorithmPermissionCheckBox = findViewById(R.id.algorithm_permission)
        triggerStateCheckBox = findViewById(R.id.trigger_state)
        permissionOfSwitchOffOfPowerCheckBox = findViewById(R.id.permission_of_switch_off_of_power)
        timeIntervalOfLiftWorkingSpinner = findViewById(R.id.time_interval_of_lift_working)!!
        try {
            // The adapter is built from the parcel's spinnerAdapter data, and the current
            // half-byte is passed as an int.
            timeIntervalOfLiftWorkingSpinner.setAdapter(MapAdapter(this, liftUnitStateData!!.spinnerAdapter,
                    SmartTool.getHalfByte(liftUnitStateData!!.byteOfIntervalOffLiftWorking,
                            liftUnitStateData!!.bytePartOfIntervalOffLiftWorking).toInt()))
            algorithmPermissionCheckBox.setChecked(SmartTool.getByteNumberBit(liftUnitStateData!!.byteOfAlgorithmPermission, liftUnitStateData!!.bitOfAlgorithmPermission))
            triggerStateCheckBox.setChecked(SmartTool.getByteNumberBit(liftUnitStateData!!.byteOfTriggerState, liftUnitStateData!!.bitOfTriggerState))
            permissionOfSwitchOffOfPowerCheckBox.setChecked(SmartTool.getByteNumberBit(liftUnitStateData!!.byteOfPermissionOfSwitchOffOfPower, liftUnitStateData!!.bitOfPermissionOfSwitchOffOfPower))
            // Applies the switch-off rule to the loaded state. For example, if the switch-off bit
            // is 1, trigger state is shown checked and disabled whatever its own bit holds.
            onPermissionOfSwitchOffOfPower(permissionOfSwitchOffOfPowerCheckBox)
            // Selects the entry whose key equals the stored half-byte; onBackPressed later writes
            // the selected key back to the same place.
            timeIntervalOfLiftWorkingSpinner.setSelectionByKey(SmartTool.getHalfByte(liftUnitStateData!!.byteOfIntervalOffLiftWorking, liftUnitStateData!!.bytePartOfIntervalOffLiftWorking).toInt())
        } catch (ex: Exception) {
            val builder = AlertDialog.Builder(this@LiftUnitStateOfParametersTableActivity)
            builder
                    .setMessage(ex.message)
                    .setTitle(getString(R.string.error))
                    .setPositiveButton("OK", null)
                    .setCancelable(true).create().show()
        }
        // Editing is only allowed when NVRAM byte 17 holds 0x55
        if (SmartTool.smartTool!!.nvramModified[17].toInt() != 0x55 && SmartTool.rightToWrite) {
            // Reached only when the user has write rights and byte 17 differs from 0x55, so all
            // four controls are read-only.
            algorithmPermissionCheckBox.setEnabled(false)
            triggerStateCheckBox.setEnabled(false)
            permissionOfSwitchOffOfPowerCheckBox.setEnabled(false)
            timeIntervalOfLiftWorkingSpinner.setEnabled(false)
        } else {
            // Here controls follow rightToWrite, and trigger state stays disabled while switch-off
            // is checked, matching onPermissionOfSwitchOffOfPower.
            algorithmPermissionCheckBox.setEnabled(SmartTool.rightToWrite)
            triggerStateCheckBox.setEnabled(SmartTool.rightToWrite && !permissionOfSwitchOffOfPowerCheckBox.isChecked)
            permissionOfSwitchOffOfPowerCheckBox.setEnabled(SmartTool.rightToWrite)
            timeIntervalOfLiftWorkingSpinner.setEnabled(SmartTool.rightToWrite)
        }
        if (position < 8) {
            // The spinner, its address and its label are all hidden together; onBackPressed
            // likewise skips the half-byte write for these positions.
            timeIntervalOfLiftWorkingSpinner.setVisibility(View.GONE)
            timeIntervalOfLiftWorkingAddressTextView.setVisibility(View.GONE)
            (findViewById<View>(R.id.text_time_interval) as TextView).setVisibility(View.GONE)
        }
        title = SmartTool.title
        // Swipe handling is attached to the root layout and also receives this activity.
        mOnSwipeTouchListener = OnSwipeTouchListener(this, this.findViewById(R.id.activity_lift_unit_state_of_parameters_table), this)
    }
}
