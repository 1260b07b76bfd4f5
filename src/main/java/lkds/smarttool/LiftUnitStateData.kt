package lkds.smarttool

import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

/**
 * Класс для хранения информации о параметрах, соответствующих отдельному модулю лифта: о разрешении
 * по алгоритму, о разрешении по триггеру, о разрешении по снятию питания и о разрешении по времени
 * работы лифта на платформе.
 */
class LiftUnitStateData(
        /**
         * Название модуля лифта, для которого отображается строка таблицы параметров.
         */
    @JvmField var title: String, algorithmPermissionAddress: String,
    triggerStateAddress: String, permissionOfSwitchOffOfPowerAddress: String, timeIntervalOfLiftWorkingAddress: String,
    byteOfAlgorithmPermission: Int, bitOfAlgorithmPermission: Int,
    byteOfTriggerState: Int, bitOfTriggerState: Int,
    byteOfPermissionOfSwitchOffOfPower: Int, bitOfPermissionOfSwitchOffOfPower: Int,
    byteOfIntervalOffLiftWorking: Int, bytePartOfIntervalOffLiftWorking: Int,
    adapter: Int) :
    Parcelable {
    @JvmField
    var algorithmPermissionAddress // адрес
            : String
    @JvmField
    var triggerStateAddress // адрес
            : String
    @JvmField
    var permissionOfSwitchOffOfPowerAddress // адрес
            : String
    @JvmField
    var timeIntervalOfLiftWorkingAddress // адрес
            : String
    @JvmField
    var byteOfAlgorithmPermission // байт с флагом разрешения по алгоритму
            = 0
    @JvmField
    var bitOfAlgorithmPermission // бит в байте, задающий состояние с флагом разрешения по алгоритму
            = 0
    @JvmField
    var byteOfTriggerState // байт с флагом разрешения по триггеру
            = 0
    @JvmField
    var bitOfTriggerState // бит в байте, задающий состояние с флагом разрешения по триггеру
            = 0
    @JvmField
    var byteOfPermissionOfSwitchOffOfPower // байт с флагом разрешения по снятию питания
            = 0
    @JvmField
    var bitOfPermissionOfSwitchOffOfPower // бит в байте, задающий состояние с  разрешением по снятию питания
            = 0
    @JvmField
    var byteOfIntervalOffLiftWorking // байт с флагом интервал времени работы лифта на платформе
            = 0
    @JvmField
    var bytePartOfIntervalOffLiftWorking // байт с долей бита флагов интервала времени работы лифта на платформе
            = 0
    @JvmField
    var spinnerAdapter // идентификатор массива строк для спинера
            = 0

    /**
     * title is already set by the primary constructor property, so assigning it again changes
     * nothing.
     */
    init {
        this.title = title
        this.algorithmPermissionAddress = algorithmPermissionAddress
        this.triggerStateAddress = triggerStateAddress
        this.permissionOfSwitchOffOfPowerAddress = permissionOfSwitchOffOfPowerAddress
        this.timeIntervalOfLiftWorkingAddress = timeIntervalOfLiftWorkingAddress
        this.byteOfAlgorithmPermission = byteOfAlgorithmPermission
        this.bitOfAlgorithmPermission = bitOfAlgorithmPermission
        this.byteOfTriggerState = byteOfTriggerState
        this.bitOfTriggerState = bitOfTriggerState
        this.byteOfPermissionOfSwitchOffOfPower = byteOfPermissionOfSwitchOffOfPower
        this.bitOfPermissionOfSwitchOffOfPower = bitOfPermissionOfSwitchOffOfPower
        this.byteOfIntervalOffLiftWorking = byteOfIntervalOffLiftWorking
        this.bytePartOfIntervalOffLiftWorking = bytePartOfIntervalOffLiftWorking
        spinnerAdapter = adapter
    }

    /**
     * Reads five strings and then nine ints in exactly the order writeToParcel writes them. Any
     * field added or reordered must change both places the same way. A null string here throws.
     */
    protected constructor(`in`: Parcel) : this(`in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString()!!,
        `in`.readInt(), `in`.readInt(), `in`.readInt(), `in`.readInt(), `in`.readInt(), `in`.readInt(),
        `in`.readInt(), `in`.readInt(), `in`.readInt()) {
    }

    /**
     * The order must match the Parcel constructor: title, the four addresses, then the eight byte
     * and bit values and spinnerAdapter.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(algorithmPermissionAddress)
        dest.writeString(triggerStateAddress)
        dest.writeString(permissionOfSwitchOffOfPowerAddress)
        dest.writeString(timeIntervalOfLiftWorkingAddress)
        dest.writeInt(byteOfAlgorithmPermission)
        dest.writeInt(bitOfAlgorithmPermission)
        dest.writeInt(byteOfTriggerState)
        dest.writeInt(bitOfTriggerState)
        dest.writeInt(byteOfPermissionOfSwitchOffOfPower)
        dest.writeInt(bitOfPermissionOfSwitchOffOfPower)
        dest.writeInt(byteOfIntervalOffLiftWorking)
        dest.writeInt(bytePartOfIntervalOffLiftWorking)
        dest.writeInt(spinnerAdapter)
    }

    override fun describeContents(): Int {
        // Returns 0 because the parcel carries no file descriptors.
        return 0
    }

    /**
     * Возвращает время выбранное для интервала.
     *
     *
     * @param index индекс выбранного для интервала времени в массиве строк спинера
     *
     * @return время выбранное для интервала или null, если ресурсы недоступны
     */
    fun getTime(index: Int): String? {
        val resources: Resources? = SmartTool.resources
        var result: String? = null
        var timeArray: Array<String>?
        if (resources != null) {
            timeArray = resources.getStringArray(spinnerAdapter)
        } else {
            // Without resources the method returns null instead of throwing.
            timeArray = null
        }
        // All address and bit fields are logged on every call, whether or not a time is found.
        Log.d("LiftUnitStateData", "algorithmPermissionAddress = $algorithmPermissionAddress")
        Log.d("LiftUnitStateData", "triggerStateAddress = $triggerStateAddress")
        Log.d("LiftUnitStateData", "permissionOfSwitchOffOfPowerAddress = $permissionOfSwitchOffOfPowerAddress")
        Log.d("LiftUnitStateData", "timeIntervalOfLiftWorkingAddress = $timeIntervalOfLiftWorkingAddress")
        Log.d("LiftUnitStateData", "byteOfAlgorithmPermission = $byteOfAlgorithmPermission")
        Log.d("LiftUnitStateData", "bitOfAlgorithmPermission = $bitOfAlgorithmPermission")
        Log.d("LiftUnitStateData", "byteOfTriggerState = $byteOfTriggerState")
        Log.d("LiftUnitStateData", "bitOfTriggerState = $bitOfTriggerState")
        Log.d("LiftUnitStateData", "byteOfPermissionOfSwitchOffOfPower = $byteOfPermissionOfSwitchOffOfPower")
        Log.d("LiftUnitStateData", "bitOfPermissionOfSwitchOffOfPower = $bitOfPermissionOfSwitchOffOfPower")
        Log.d("LiftUnitStateData", "byteOfIntervalOffLiftWorking = $byteOfIntervalOffLiftWorking")
        Log.d("LiftUnitStateData", "bytePartOfIntervalOffLiftWorking = $bytePartOfIntervalOffLiftWorking")
        if (timeArray != null) {
            result = timeArray[index]
        }
        return result
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LiftUnitStateData> = object : Parcelable.Creator<LiftUnitStateData> {
            override fun createFromParcel(`in`: Parcel): LiftUnitStateData {
                return LiftUnitStateData(`in`)
            }

            override fun newArray(size: Int): Array<LiftUnitStateData?> {
                // The array starts with every slot null; the caller fills it.
                return arrayOfNulls(size)
            }
        }
    }
}
