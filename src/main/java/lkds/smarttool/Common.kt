/*
 * Builds the lift-state and parameter tables for three hardware generations and switches which
 * pair of tables the rest of the app reads. Construction fills every table once from string
 * resources, so SmartTool.resources must be set before a Common is created. Assigning
 * luHardwarePerformance then points currentLiftUnitStateData and currentOfficialValuesData at the
 * maps for that generation. The position and address lookups and the two size properties all
 * dereference those current maps with !!, so they throw until v55, v6 or v7 has been assigned.
 * Keys in each table run from zero with no gaps, so iterating from 0 until a size property visits
 * every entry.
 */
package lkds.smarttool

import android.content.res.Resources
import android.widget.ArrayAdapter
import android.widget.ListView
import java.util.IdentityHashMap

/**
 * Each instance builds all six maps afresh. Display names are resolved in the resource locale
 * active when the constructor runs.
 */
class Common {
    /**
     * listView, listView2 and the two adapters are only stored here; no method in this class reads
     * them.
     */
    var listView: ListView? = null
    var listView2: ListView? = null
    var adapter: ArrayAdapter<String>? = null
    var adapter2: ArrayAdapter<String>? = null
    /**
     * Read-only view of whichever lift-state map the setter last chose. It is null until the
     * setter first receives v55, v6 or v7, and it does not change when the setter receives
     * unsupport or unknown.
     */
    var currentLiftUnitStateData: Map<Int, LiftUnitStateData>? = null
    /**
     * Keys are compared by reference, not by value. Lookups with a boxed Int find an entry only
     * when boxing yields the same Integer instance, which the Integer cache guarantees from -128
     * to 127. All keys used here are 0 to 47. A key outside that range, boxed separately for put
     * and for get, would not be found.
     */
    private val liftUnitStateDataV7: MutableMap<Int, LiftUnitStateData> = IdentityHashMap()
    /**
     * This is the same map object as the v7 table, not a copy. v6 and v7 therefore see the same 48
     * entries, and a change made through either shows in both.
     */
    private val liftUnitStateDataV6: MutableMap<Int, LiftUnitStateData> = liftUnitStateDataV7
    /**
     * A separate map with keys 0 to 31. It holds new objects whose arguments repeat entries 0 to
     * 31 of the v7 table.
     */
    private val liftUnitStateDataV5: MutableMap<Int, LiftUnitStateData> = IdentityHashMap()
    /**
     * Read-only view of the parameter map chosen by the setter; it is null under the same
     * conditions as currentLiftUnitStateData.
     */
    var currentOfficialValuesData: Map<Int, OfficialValuesData>? = null
    /**
     * The v7 map holds 31 entries, v6 holds 30 and v5 holds 20. Unlike the lift-state maps, all
     * three parameter maps are distinct objects.
     */
    private val officialValuesDataV7: MutableMap<Int, OfficialValuesData> = IdentityHashMap()
    private val officialValuesDataV6: MutableMap<Int, OfficialValuesData> = IdentityHashMap()
    private val officialValuesDataV5: MutableMap<Int, OfficialValuesData> = IdentityHashMap()
    /**
     * The default value unsupport is written straight to the backing field without running the
     * setter, so both current maps start as null.
     */
    var luHardwarePerformance: LuHardwarePerformance = LuHardwarePerformance.unsupport
        set(luHardwarePerformance) {
            // The field is written first, so the later branches that read
            // this.luHardwarePerformance see the new value. That makes every branch test the same
            // value as the parameter.
            field = luHardwarePerformance
            // Only v55, v6 and v7 change the current maps. unsupport and unknown fall through and
            // keep whatever maps an earlier call chose, or null if none did. For example, setting
            // v7 and then unknown leaves the v7 tables current.
            if (luHardwarePerformance === LuHardwarePerformance.v55) {
                // Only map references are handed out, so readers see any later change to the
                // underlying maps.
                currentLiftUnitStateData = liftUnitStateDataV5
                currentOfficialValuesData = officialValuesDataV5
            } else if (this.luHardwarePerformance === LuHardwarePerformance.v6) {
                // For v6, lift states come from the map shared with v7, while parameters come from
                // the v6-only map.
                currentLiftUnitStateData = liftUnitStateDataV6
                currentOfficialValuesData = officialValuesDataV6
            } else if (this.luHardwarePerformance === LuHardwarePerformance.v7) {
                currentLiftUnitStateData = liftUnitStateDataV7
                currentOfficialValuesData = officialValuesDataV7
            }
        }
    /**
     * Stored for other code; nothing in this class reads it.
     */
    var viewPagerAdapter: ViewPagerAdapter? = null
    /**
     * The key is the entry's position in the current table. A null position, or one outside 0
     * until sizeOfOfficialValuesData, returns null. If no table has been chosen yet, the !! throws
     * NullPointerException. Example: position 1 gives address "3" under v6 or v7 but "4" under
     * v55, because each table numbers its own entries from zero.
     */
    fun getOfficialValuesDataByPosition(position: Int?): OfficialValuesData? {
        return currentOfficialValuesData!![position]
    }

    /**
     * Scans the current table until an entry's address equals the argument and returns that entry,
     * or null when none matches. The scan is linear in the table size. The identity map's
     * iteration order is unspecified, which does not matter while addresses stay distinct within a
     * table, as they do in all three. An address that exists only in another version's table, such
     * as "5" under v6, yields null.
     */
    fun getOfficialValuesDataByAddress(address: String): OfficialValuesData? {
        for ((key, value) in currentOfficialValuesData!!) {
            // This is plain string equality, so an argument of "05" does not match an address of
            // "5".
            if (value.address == address) return value
        }
        return null
    }

    /**
     * Follows the same key rules as getOfficialValuesDataByPosition. Under v6 and v7, positions 0
     * to 47 resolve; under v55, positions 32 to 47 return null.
     */
    fun getLiftUnitStateDataByPosition(position: Int?): LiftUnitStateData? {
        return currentLiftUnitStateData!![position]
    }

    /**
     * The size is 31, 30 or 20 for v7, v6 or v55. It throws while no table has been chosen.
     */
    val sizeOfOfficialValuesData: Int
        get() = currentOfficialValuesData!!.size
    /**
     * The size is 48 for both v6 and v7, because they share one map, and 32 for v55.
     */
    val sizeOfLiftUnitStateData: Int
        get() = currentLiftUnitStateData!!.size

    /**
     * Runs after the property initializers above, so every map already exists when it is filled.
     */
    init {
        // Throws NullPointerException if SmartTool.resources has not been set before this class is
        // constructed.
        val resources: Resources = SmartTool.resources!!
        // Each lift-state entry takes a name, four strings, four number pairs and a timer array.
        // For entries k = 0 to 47, the first three strings are k+19, k+99 and k+147. The first
        // numbers of the first three pairs are 18, 28 and 34 plus k/8, and each pair's second
        // number is k%8+1. Example: entry 9 gives "28", "108", "156" and the pairs 19,2 / 29,2 /
        // 35,2.
        liftUnitStateDataV7[0] = LiftUnitStateData(
            resources.getString(R.string.maintenanceMode),
            "19", "99", "147", "", 18, 1, 28, 1, 34, 1, 40, 0, R.array.timer_100_millisecond_times
        )
        // For entries 0 to 31, the fourth pair is 40 + k/2 followed by k%2. Entries 0 and 1
        // therefore share 40 and differ only in the second number, 0 versus 1.
        liftUnitStateDataV7[1] = LiftUnitStateData(
            resources.getString(R.string.programRestart),
            "20", "100", "148", "", 18, 2, 28, 2, 34, 2, 40, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[2] = LiftUnitStateData(
            resources.getString(R.string.repeatedDoorReverse),
            "21", "101", "149", "", 18, 3, 28, 3, 34, 3, 41, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[3] = LiftUnitStateData(
            resources.getString(R.string.penetrationIntoTheEngineRoom),
            "22", "102", "150", "", 18, 4, 28, 4, 34, 4, 41, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[4] = LiftUnitStateData(
            resources.getString(R.string.carDoorOpens),
            "23", "103", "151", "", 18, 5, 28, 5, 34, 5, 42, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[5] = LiftUnitStateData(
            resources.getString(R.string.carMovingWasDetected),
            "24", "104", "152", "", 18, 6, 28, 6, 34, 6, 42, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[6] = LiftUnitStateData(
            resources.getString(R.string.carDoorsOpening),
            "25", "105", "153", "", 18, 7, 28, 7, 34, 7, 43, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[7] = LiftUnitStateData(
            resources.getString(R.string.openDoorShaftBySecurityDevice),
            "26", "106", "154", "", 18, 8, 28, 8, 34, 8, 43, 1, R.array.timer_100_millisecond_times
        )
        // From entry 8 onward the fourth string is filled: it is k+200 for entries 8 to 31. Entry
        // 8 also starts the second group of eight, so the first numbers of the first three pairs
        // step up by one, to 19, 29 and 35.
        liftUnitStateDataV7[8] = LiftUnitStateData(
            resources.getString(R.string.noVoltageInTheControlCircuit),
            "27", "107", "155", "208", 19, 1, 29, 1, 35, 1, 44, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[9] = LiftUnitStateData(
            resources.getString(R.string.pressedTheStopButtonInTheCar),
            "28", "108", "156", "209", 19, 2, 29, 2, 35, 2, 44, 1, R.array.timer_100_millisecond_times
        )
        // Entry 10 uses timer_1_second_times and entry 11 uses timer_10_seconds_times. Every other
        // entry in both lift-state tables uses timer_100_millisecond_times.
        liftUnitStateDataV7[10] = LiftUnitStateData(
            resources.getString(R.string.carDoorIsOpened),
            "29", "109", "157", "210", 19, 3, 29, 3, 35, 3, 45, 0, R.array.timer_1_second_times
        )
        liftUnitStateDataV7[11] = LiftUnitStateData(
            resources.getString(R.string.safetyCircuitWasBreakUp),
            "30", "110", "158", "211", 19, 4, 29, 4, 35, 4, 45, 1, R.array.timer_10_seconds_times
        )
        liftUnitStateDataV7[12] = LiftUnitStateData(
            resources.getString(R.string.theSensorOfCarDoorsHasntWorked),
            "31", "111", "159", "212", 19, 5, 29, 5, 35, 5, 46, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[13] = LiftUnitStateData(
            resources.getString(R.string.electricalShortOfTheSafetyCircuit),
            "32", "112", "160", "213", 19, 6, 29, 6, 35, 6, 46, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[14] = LiftUnitStateData(
            resources.getString(R.string.dispatcherCalling),
            "33", "113", "161", "214", 19, 7, 29, 7, 35, 7, 47, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[15] = LiftUnitStateData(
            resources.getString(R.string.unauthorizedMovementOfTheCar),
            "34", "114", "162", "215", 19, 8, 29, 8, 35, 8, 47, 1, R.array.timer_100_millisecond_times
        )
        // Entry 16 begins the third group of eight, so the first numbers of the first three pairs
        // rise to 20, 30 and 36.
        liftUnitStateDataV7[16] = LiftUnitStateData(
            resources.getString(R.string.failureOfMainDriveByGovernor),
            "35", "115", "163", "216", 20, 1, 30, 1, 36, 1, 48, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[17] = LiftUnitStateData(
            resources.getString(R.string.failureOfDoorDrive),
            "36", "116", "164", "217", 20, 2, 30, 2, 36, 2, 48, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[18] = LiftUnitStateData(
            resources.getString(R.string.penetrationIntoTheShaft),
            "37", "117", "165", "218", 20, 3, 30, 3, 36, 3, 49, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[19] = LiftUnitStateData(
            resources.getString(R.string.theMalfunctionOfSafetyDevice),
            "38", "118", "166", "219", 20, 4, 30, 4, 36, 4, 49, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[20] = LiftUnitStateData(
            resources.getString(R.string.safetyLock),
            "39", "119", "167", "220", 20, 5, 30, 5, 36, 5, 50, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[21] = LiftUnitStateData(
            resources.getString(R.string.theEngineRoomIsOpen),
            "40", "120", "168", "221", 20, 6, 30, 6, 36, 6, 50, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[22] = LiftUnitStateData(
            resources.getString(R.string.starterJumper),
            "41", "121", "169", "222", 20, 7, 30, 7, 36, 7, 51, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[23] = LiftUnitStateData(
            resources.getString(R.string.lockMotionRelayWithoutDoorsControlRelay),
            "42", "122", "170", "223", 20, 8, 30, 8, 36, 8, 51, 1, R.array.timer_100_millisecond_times
        )
        // Entry 24 begins the fourth group, with first numbers 21, 31 and 37. The fourth pair
        // reaches 52 here, since 40 + 24/2 = 52.
        liftUnitStateDataV7[24] = LiftUnitStateData(
            resources.getString(R.string.carDidntComeToAFloor),
            "43", "123", "171", "224", 21, 1, 31, 1, 37, 1, 52, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[25] = LiftUnitStateData(
            resources.getString(R.string.sensorOfTheCarDoorsDidntWork),
            "44", "124", "172", "225", 21, 2, 31, 2, 37, 2, 52, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[26] = LiftUnitStateData(
            resources.getString(R.string.noCommunicationWithControlStationALift),
            "45", "125", "173", "226", 21, 3, 31, 3, 37, 3, 53, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[27] = LiftUnitStateData(
            resources.getString(R.string.theMainDriveIsSwitchedOn),
            "46", "126", "174", "227", 21, 4, 31, 4, 37, 4, 53, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[28] = LiftUnitStateData(
            resources.getString(R.string.userBit),
            "47", "127", "175", "228", 21, 5, 31, 5, 37, 5, 54, 0, R.array.timer_100_millisecond_times
        )
        // Entries 29 to 31 use reserve names but carry the same sequence of strings and pairs as
        // any other entry.
        liftUnitStateDataV7[29] = LiftUnitStateData(
            resources.getString(R.string.reserve30),
            "48", "128", "176", "229", 21, 6, 31, 6, 37, 6, 54, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[30] = LiftUnitStateData(
            resources.getString(R.string.reserve31),
            "49", "129", "177", "230", 21, 7, 31, 7, 37, 7, 55, 0, R.array.timer_100_millisecond_times
        )
        // Entry 31 is the last entry the v55 table also has. The entries after it exist only in
        // the map that v6 and v7 share.
        liftUnitStateDataV7[31] = LiftUnitStateData(
            resources.getString(R.string.reserve32),
            "50", "130", "178", "231", 21, 8, 31, 8, 37, 8, 55, 1, R.array.timer_100_millisecond_times
        )
        // From entry 32 the fourth string becomes k+208, which gives 240 here. The fourth pair
        // restarts at 60 + (k-32)/2, so entry 33 gives 60,1 and entry 39 gives 63,1.
        liftUnitStateDataV7[32] = LiftUnitStateData(
            resources.getString(R.string.stateUser1),
            "51", "131", "179", "240", 22, 1, 32, 1, 38, 1, 60, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[33] = LiftUnitStateData(
            resources.getString(R.string.stateUser2),
            "52", "132", "180", "241", 22, 2, 32, 2, 38, 2, 60, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[34] = LiftUnitStateData(
            resources.getString(R.string.stateUser3),
            "53", "133", "181", "242", 22, 3, 32, 3, 38, 3, 61, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[35] = LiftUnitStateData(
            resources.getString(R.string.stateUser4),
            "54", "134", "182", "243", 22, 4, 32, 4, 38, 4, 61, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[36] = LiftUnitStateData(
            resources.getString(R.string.backSupplyOfLiftUnit),
            "55", "135", "183", "244", 22, 5, 32, 5, 38, 5, 62, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[37] = LiftUnitStateData(
            resources.getString(R.string.acVoltageInTheSafetyCircuit),
            "56", "136", "184", "245", 22, 6, 32, 6, 38, 6, 62, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[38] = LiftUnitStateData(
            resources.getString(R.string.fireEmergency),
            "57", "137", "185", "246", 22, 7, 32, 7, 38, 7, 63, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[39] = LiftUnitStateData(
            resources.getString(R.string.defectiveBatteryPower),
            "58", "138", "186", "247", 22, 8, 32, 8, 38, 8, 63, 1, R.array.timer_100_millisecond_times
        )
        // Entries 40 to 47 keep the k+208 fourth string, from 248 to 255, while their fourth pair
        // runs from 40,0 to 43,1.
        liftUnitStateDataV7[40] = LiftUnitStateData(
            resources.getString(R.string.reserve41),
            "59", "139", "187", "248", 23, 1, 33, 1, 39, 1, 40, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[41] = LiftUnitStateData(
            resources.getString(R.string.reserve42),
            "60", "140", "188", "249", 23, 2, 33, 2, 39, 2, 40, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[42] = LiftUnitStateData(
            resources.getString(R.string.reserve43),
            "61", "141", "189", "250", 23, 3, 33, 3, 39, 3, 41, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[43] = LiftUnitStateData(
            resources.getString(R.string.reserve44),
            "62", "142", "190", "251", 23, 4, 33, 4, 39, 4, 41, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[44] = LiftUnitStateData(
            resources.getString(R.string.reserve45),
            "63", "143", "191", "252", 23, 5, 33, 5, 39, 5, 42, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[45] = LiftUnitStateData(
            resources.getString(R.string.reserve46),
            "64", "144", "192", "253", 23, 6, 33, 6, 39, 6, 42, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV7[46] = LiftUnitStateData(
            resources.getString(R.string.reserve47),
            "65", "145", "193", "254", 23, 7, 33, 7, 39, 7, 43, 0, R.array.timer_100_millisecond_times
        )
        // Key 47 is the highest key, which gives sizeOfLiftUnitStateData a value of 48 under v6
        // and v7.
        liftUnitStateDataV7[47] = LiftUnitStateData(
            resources.getString(R.string.reserve48),
            "66", "146", "194", "255", 23, 8, 33, 8, 39, 8, 43, 1, R.array.timer_100_millisecond_times
        )
        // The v55 lift table is built from new objects. Changing an entry here does not affect the
        // v7/v6 entry at the same key, and the reverse also holds.
        liftUnitStateDataV5[0] = LiftUnitStateData(
            resources.getString(R.string.maintenanceMode),
            "19", "99", "147", "", 18, 1, 28, 1, 34, 1, 40, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[1] = LiftUnitStateData(
            resources.getString(R.string.programRestart),
            "20", "100", "148", "", 18, 2, 28, 2, 34, 2, 40, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[2] = LiftUnitStateData(
            resources.getString(R.string.repeatedDoorReverse),
            "21", "101", "149", "", 18, 3, 28, 3, 34, 3, 41, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[3] = LiftUnitStateData(
            resources.getString(R.string.penetrationIntoTheEngineRoom),
            "22", "102", "150", "", 18, 4, 28, 4, 34, 4, 41, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[4] = LiftUnitStateData(
            resources.getString(R.string.carDoorOpens),
            "23", "103", "151", "", 18, 5, 28, 5, 34, 5, 42, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[5] = LiftUnitStateData(
            resources.getString(R.string.carMovingWasDetected),
            "24", "104", "152", "", 18, 6, 28, 6, 34, 6, 42, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[6] = LiftUnitStateData(
            resources.getString(R.string.carDoorsOpening),
            "25", "105", "153", "", 18, 7, 28, 7, 34, 7, 43, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[7] = LiftUnitStateData(
            resources.getString(R.string.openDoorShaftBySecurityDevice),
            "26", "106", "154", "", 18, 8, 28, 8, 34, 8, 43, 1, R.array.timer_100_millisecond_times
        )
        // As in the v7 table, entry 8 is the first entry with a filled fourth string, "208".
        liftUnitStateDataV5[8] = LiftUnitStateData(
            resources.getString(R.string.noVoltageInTheControlCircuit),
            "27", "107", "155", "208", 19, 1, 29, 1, 35, 1, 44, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[9] = LiftUnitStateData(
            resources.getString(R.string.pressedTheStopButtonInTheCar),
            "28", "108", "156", "209", 19, 2, 29, 2, 35, 2, 44, 1, R.array.timer_100_millisecond_times
        )
        // Entries 10 and 11 use the same timer arrays as in the v7 table.
        liftUnitStateDataV5[10] = LiftUnitStateData(
            resources.getString(R.string.carDoorIsOpened),
            "29", "109", "157", "210", 19, 3, 29, 3, 35, 3, 45, 0, R.array.timer_1_second_times
        )
        liftUnitStateDataV5[11] = LiftUnitStateData(
            resources.getString(R.string.safetyCircuitWasBreakUp),
            "30", "110", "158", "211", 19, 4, 29, 4, 35, 4, 45, 1, R.array.timer_10_seconds_times
        )
        liftUnitStateDataV5[12] = LiftUnitStateData(
            resources.getString(R.string.theSensorOfCarDoorsHasntWorked),
            "31", "111", "159", "212", 19, 5, 29, 5, 35, 5, 46, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[13] = LiftUnitStateData(
            resources.getString(R.string.electricalShortOfTheSafetyCircuit),
            "32", "112", "160", "213", 19, 6, 29, 6, 35, 6, 46, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[14] = LiftUnitStateData(
            resources.getString(R.string.dispatcherCalling),
            "33", "113", "161", "214", 19, 7, 29, 7, 35, 7, 47, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[15] = LiftUnitStateData(
            resources.getString(R.string.unauthorizedMovementOfTheCar),
            "34", "114", "162", "215", 19, 8, 29, 8, 35, 8, 47, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[16] = LiftUnitStateData(
            resources.getString(R.string.failureOfMainDriveByGovernor),
            "35", "115", "163", "216", 20, 1, 30, 1, 36, 1, 48, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[17] = LiftUnitStateData(
            resources.getString(R.string.failureOfDoorDrive),
            "36", "116", "164", "217", 20, 2, 30, 2, 36, 2, 48, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[18] = LiftUnitStateData(
            resources.getString(R.string.penetrationIntoTheShaft),
            "37", "117", "165", "218", 20, 3, 30, 3, 36, 3, 49, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[19] = LiftUnitStateData(
            resources.getString(R.string.theMalfunctionOfSafetyDevice),
            "38", "118", "166", "219", 20, 4, 30, 4, 36, 4, 49, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[20] = LiftUnitStateData(
            resources.getString(R.string.safetyLock),
            "39", "119", "167", "220", 20, 5, 30, 5, 36, 5, 50, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[21] = LiftUnitStateData(
            resources.getString(R.string.theEngineRoomIsOpen),
            "40", "120", "168", "221", 20, 6, 30, 6, 36, 6, 50, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[22] = LiftUnitStateData(
            resources.getString(R.string.starterJumper),
            "41", "121", "169", "222", 20, 7, 30, 7, 36, 7, 51, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[23] = LiftUnitStateData(
            resources.getString(R.string.lockMotionRelayWithoutDoorsControlRelay),
            "42", "122", "170", "223", 20, 8, 30, 8, 36, 8, 51, 1, R.array.timer_100_millisecond_times
        )
        // Entry 24 starts the fourth group here as well, with pairs 21,1 / 31,1 / 37,1 and 52,0.
        liftUnitStateDataV5[24] = LiftUnitStateData(
            resources.getString(R.string.carDidntComeToAFloor),
            "43", "123", "171", "224", 21, 1, 31, 1, 37, 1, 52, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[25] = LiftUnitStateData(
            resources.getString(R.string.sensorOfTheCarDoorsDidntWork),
            "44", "124", "172", "225", 21, 2, 31, 2, 37, 2, 52, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[26] = LiftUnitStateData(
            resources.getString(R.string.noCommunicationWithControlStationALift),
            "45", "125", "173", "226", 21, 3, 31, 3, 37, 3, 53, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[27] = LiftUnitStateData(
            resources.getString(R.string.theMainDriveIsSwitchedOn),
            "46", "126", "174", "227", 21, 4, 31, 4, 37, 4, 53, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[28] = LiftUnitStateData(
            resources.getString(R.string.userBit),
            "47", "127", "175", "228", 21, 5, 31, 5, 37, 5, 54, 0, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[29] = LiftUnitStateData(
            resources.getString(R.string.reserve30),
            "48", "128", "176", "229", 21, 6, 31, 6, 37, 6, 54, 1, R.array.timer_100_millisecond_times
        )
        liftUnitStateDataV5[30] = LiftUnitStateData(
            resources.getString(R.string.reserve31),
            "49", "129", "177", "230", 21, 7, 31, 7, 37, 7, 55, 0, R.array.timer_100_millisecond_times
        )
        // Key 31 ends the v55 table, so lookups there for key 32 or higher return null.
        liftUnitStateDataV5[31] = LiftUnitStateData(
            resources.getString(R.string.reserve32),
            "50", "130", "178", "231", 21, 8, 31, 8, 37, 8, 55, 1, R.array.timer_100_millisecond_times
        )
        // Each parameter entry passes an address string, a name, a form type, matching form data,
        // a number, a mask and a last number. Where the last number is -1, the number is always
        // one less than the address: here it is 17 for "18". Form type and data class always come
        // in fixed pairs, for example withCheckBox with FormTypeWithCheckBoxData. Every form data
        // starts with 0 and false flags.
        officialValuesDataV7[0] = OfficialValuesData(
            "18",
            resources.getString(R.string.permissionOfUseOfTheEepromTable),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            17,
            0xFF,
            -1
        )
        // The v7 table points this entry at work_mode_of_out_1_LU_7. The v6 table uses
        // work_mode_of_out_1 for the same address, and the v55 table has no entry for "3".
        officialValuesDataV7[1] = OfficialValuesData(
            "3",
            resources.getString(R.string.outputOperationModeOut1),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.work_mode_of_out_1_LU_7),
            2,
            0xFF,
            -1
        )
        officialValuesDataV7[2] = OfficialValuesData(
            "4",
            resources.getString(R.string.theNumberOfReversesOfTheCarDoors),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.reverse_count_of_elevator_doors),
            3,
            0xFF,
            -1
        )
        // Address "5" appears only in the v7 table. From here on, each v7 key is one higher than
        // the v6 key for the same address.
        officialValuesDataV7[3] = OfficialValuesData(
            "5",
            resources.getString(R.string.canPowerMode),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.can_power_mod),
            4,
            0xFF,
            -1
        )
        // Addresses "6" to "9" share one form: a spinner over display_of_user, a second array
        // user_1_4_output and a false flag. The four entries differ only in address, name and
        // number.
        officialValuesDataV7[4] = OfficialValuesData(
            "6",
            resources.getString(R.string.displayUser1),
            OfficialValuesDataFormType.withSpinnerAndInverse,
            FormTypeForUser14(0, R.array.display_of_user, R.array.user_1_4_output, false),
            5,
            0xFF,
            -1
        )
        officialValuesDataV7[5] = OfficialValuesData(
            "7",
            resources.getString(R.string.displayUser2),
            OfficialValuesDataFormType.withSpinnerAndInverse,
            FormTypeForUser14(0, R.array.display_of_user, R.array.user_1_4_output, false),
            6,
            0xFF,
            -1
        )
        officialValuesDataV7[6] = OfficialValuesData(
            "8",
            resources.getString(R.string.displayUser3),
            OfficialValuesDataFormType.withSpinnerAndInverse,
            FormTypeForUser14(0, R.array.display_of_user, R.array.user_1_4_output, false),
            7,
            0xFF,
            -1
        )
        officialValuesDataV7[7] = OfficialValuesData(
            "9",
            resources.getString(R.string.displayUser4),
            OfficialValuesDataFormType.withSpinnerAndInverse,
            FormTypeForUser14(0, R.array.display_of_user, R.array.user_1_4_output, false),
            8,
            0xFF,
            -1
        )
        officialValuesDataV7[8] = OfficialValuesData(
            "10",
            resources.getString(R.string.floorCount),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.floors),
            9,
            0xFF,
            -1
        )
        // numbers_256 backs this spinner, the car-number entry and the three reserve spinners for
        // "15" to "17".
        officialValuesDataV7[9] = OfficialValuesData(
            "11",
            resources.getString(R.string.testTractIntercommunication),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            10,
            0xFF,
            -1
        )
        officialValuesDataV7[10] = OfficialValuesData(
            "12",
            resources.getString(R.string.displayEmergencyLock),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.display_abl),
            11,
            0xFF,
            -1
        )
        // In the v7 and v6 tables, this is the only entry with the spinner-and-checkbox form.
        officialValuesDataV7[11] = OfficialValuesData(
            "13",
            resources.getString(R.string.carNumberInTheGroup),
            OfficialValuesDataFormType.withSpinnerAndCheckbox,
            FormTypeWithSpinnerAndCheckBoxData(0, R.array.numbers_256, false),
            12,
            0xFF,
            -1
        )
        // This is the only entry in any table with mask 0x0F, and the only three-checkbox entry;
        // every other entry passes 0xFF.
        officialValuesDataV7[12] = OfficialValuesData(
            "14",
            resources.getString(R.string.soundAnnunciatorInACar),
            OfficialValuesDataFormType.with3CheckBoxes,
            FormTypeWith3CheckBoxData(0, false, false, false),
            13,
            0x0F,
            -1
        )
        // Addresses "15" to "17" share the reserve name but still get spinner forms over
        // numbers_256. Their numbers follow the address-minus-one rule: 14, 15 and 16.
        officialValuesDataV7[13] = OfficialValuesData(
            "15",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            14,
            0xFF,
            -1
        )
        officialValuesDataV7[14] = OfficialValuesData(
            "16",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            15,
            0xFF,
            -1
        )
        officialValuesDataV7[15] = OfficialValuesData(
            "17",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            16,
            0xFF,
            -1
        )
        // From here, eight entries share the number 26, with last numbers 1 to 8. Their address
        // equals 82 + 8 × (number − 26) + last number: here 82 + 0 + 1 = 83.
        officialValuesDataV7[16] = OfficialValuesData(
            "83",
            resources.getString(R.string.theAllowSwitchOnOfTheLiftAtTheDispatcherRequest),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 1
        )
        officialValuesDataV7[17] = OfficialValuesData(
            "84",
            resources.getString(R.string.inverseOfElectronicSensorsOfTheSafetyDevice),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 2
        )
        officialValuesDataV7[18] = OfficialValuesData(
            "85",
            resources.getString(R.string.emergencyLiftLockInputInversion),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 3
        )
        officialValuesDataV7[19] = OfficialValuesData(
            "86",
            resources.getString(R.string.activateTheCarWhenStartingPowerSupply),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 4
        )
        // A spinner form can carry a last number too: "87" takes last number 5 within the
        // number-26 group.
        officialValuesDataV7[20] = OfficialValuesData(
            "87",
            resources.getString(R.string.penetrationFromTheSideOfTheCabinDoors),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.penetration_from_cd),
            26,
            0xFF, 5
        )
        // Entries "88" to "90" use reserve names and complete the number-26 group with last
        // numbers 6 to 8.
        officialValuesDataV7[21] = OfficialValuesData(
            "88",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 6
        )
        officialValuesDataV7[22] = OfficialValuesData(
            "89",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 7
        )
        officialValuesDataV7[23] = OfficialValuesData(
            "90",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 8
        )
        // The number-27 group starts here, following the same rule: 82 + 8 + 1 = 91.
        officialValuesDataV7[24] = OfficialValuesData(
            "91",
            resources.getString(R.string.allowanceFormationOfAdditionalMessages),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            27,
            0xFF, 1
        )
        officialValuesDataV7[25] = OfficialValuesData(
            "92",
            resources.getString(R.string.monitoringThePresenceOfAPassengerInTheCar),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            27,
            0xFF, 2
        )
        officialValuesDataV7[26] = OfficialValuesData(
            "93",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            27,
            0xFF, 3
        )
        officialValuesDataV7[27] = OfficialValuesData(
            "94",
            resources.getString(R.string.toUseAnExternalGovernor),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            27,
            0xFF, 4
        )
        // Last number 5 of the number-27 group has no entry, so no table contains "95". The keys
        // run from "94" directly to "96".
        officialValuesDataV7[28] = OfficialValuesData(
            "96",
            resources.getString(R.string.theDisplayModeOfTheShaftDoorIndicator),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.mode_of_cd_indicator_display),
            27,
            0xFF, 6
        )
        officialValuesDataV7[29] = OfficialValuesData(
            "97",
            resources.getString(R.string.speedOfMainDrive),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.speed_of_main_driver),
            27,
            0xFF, 7
        )
        // Key 30 ends the v7 parameter table, which gives it a size of 31.
        officialValuesDataV7[30] = OfficialValuesData(
            "98",
            resources.getString(R.string.governorType),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.type_of_lift_speed_control_device),
            27,
            0xFF, 8
        )
        // The v6 parameter table repeats the v7 entries as separate objects. It lacks "5" and uses
        // a different array for "3".
        officialValuesDataV6[0] = OfficialValuesData(
            "18",
            resources.getString(R.string.permissionOfUseOfTheEepromTable),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            17,
            0xFF,
            -1
        )
        // Key 1 holds address "3" in both v6 and v7, so a position-1 lookup reaches the same
        // address in both. The spinner arrays differ, however.
        officialValuesDataV6[1] = OfficialValuesData(
            "3",
            resources.getString(R.string.outputOperationModeOut1),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.work_mode_of_out_1),
            2,
            0xFF,
            -1
        )
        officialValuesDataV6[2] = OfficialValuesData(
            "4",
            resources.getString(R.string.theNumberOfReversesOfTheCarDoors),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.reverse_count_of_elevator_doors),
            3,
            0xFF,
            -1
        )
        // Key 3 here holds "6", which is key 4 in v7. Because "5" is absent, each v6 key from this
        // point is one lower than the v7 key for the same address.
        officialValuesDataV6[3] = OfficialValuesData(
            "6",
            resources.getString(R.string.displayUser1),
            OfficialValuesDataFormType.withSpinnerAndInverse,
            FormTypeForUser14(0, R.array.display_of_user, R.array.user_1_4_output, false),
            5,
            0xFF,
            -1
        )
        officialValuesDataV6[4] = OfficialValuesData(
            "7",
            resources.getString(R.string.displayUser2),
            OfficialValuesDataFormType.withSpinnerAndInverse,
            FormTypeForUser14(0, R.array.display_of_user, R.array.user_1_4_output, false),
            6,
            0xFF,
            -1
        )
        officialValuesDataV6[5] = OfficialValuesData(
            "8",
            resources.getString(R.string.displayUser3),
            OfficialValuesDataFormType.withSpinnerAndInverse,
            FormTypeForUser14(0, R.array.display_of_user, R.array.user_1_4_output, false),
            7,
            0xFF,
            -1
        )
        officialValuesDataV6[6] = OfficialValuesData(
            "9",
            resources.getString(R.string.displayUser4),
            OfficialValuesDataFormType.withSpinnerAndInverse,
            FormTypeForUser14(0, R.array.display_of_user, R.array.user_1_4_output, false),
            8,
            0xFF,
            -1
        )
        officialValuesDataV6[7] = OfficialValuesData(
            "10",
            resources.getString(R.string.floorCount),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.floors),
            9,
            0xFF,
            -1
        )
        officialValuesDataV6[8] = OfficialValuesData(
            "11",
            resources.getString(R.string.testTractIntercommunication),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            10,
            0xFF,
            -1
        )
        officialValuesDataV6[9] = OfficialValuesData(
            "12",
            resources.getString(R.string.displayEmergencyLock),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.display_abl),
            11,
            0xFF,
            -1
        )
        officialValuesDataV6[10] = OfficialValuesData(
            "13",
            resources.getString(R.string.carNumberInTheGroup),
            OfficialValuesDataFormType.withSpinnerAndCheckbox,
            FormTypeWithSpinnerAndCheckBoxData(0, R.array.numbers_256, false),
            12,
            0xFF,
            -1
        )
        // Same 0x0F mask and three-checkbox form as the v7 entry for "14", here at key 11.
        officialValuesDataV6[11] = OfficialValuesData(
            "14",
            resources.getString(R.string.soundAnnunciatorInACar),
            OfficialValuesDataFormType.with3CheckBoxes,
            FormTypeWith3CheckBoxData(0, false, false, false),
            13,
            0x0F,
            -1
        )
        officialValuesDataV6[12] = OfficialValuesData(
            "15",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            14,
            0xFF,
            -1
        )
        officialValuesDataV6[13] = OfficialValuesData(
            "16",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            15,
            0xFF,
            -1
        )
        officialValuesDataV6[14] = OfficialValuesData(
            "17",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            16,
            0xFF,
            -1
        )
        // Keys 15 to 22 hold the complete number-26 group, "83" to "90".
        officialValuesDataV6[15] = OfficialValuesData(
            "83",
            resources.getString(R.string.theAllowSwitchOnOfTheLiftAtTheDispatcherRequest),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 1
        )
        officialValuesDataV6[16] = OfficialValuesData(
            "84",
            resources.getString(R.string.inverseOfElectronicSensorsOfTheSafetyDevice),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 2
        )
        officialValuesDataV6[17] = OfficialValuesData(
            "85",
            resources.getString(R.string.emergencyLiftLockInputInversion),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 3
        )
        officialValuesDataV6[18] = OfficialValuesData(
            "86",
            resources.getString(R.string.activateTheCarWhenStartingPowerSupply),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 4
        )
        officialValuesDataV6[19] = OfficialValuesData(
            "87",
            resources.getString(R.string.penetrationFromTheSideOfTheCabinDoors),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.penetration_from_cd),
            26,
            0xFF, 5
        )
        officialValuesDataV6[20] = OfficialValuesData(
            "88",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 6
        )
        officialValuesDataV6[21] = OfficialValuesData(
            "89",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 7
        )
        officialValuesDataV6[22] = OfficialValuesData(
            "90",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 8
        )
        // Keys 23 to 29 hold the number-27 group. There are seven entries because last number 5
        // has none.
        officialValuesDataV6[23] = OfficialValuesData(
            "91",
            resources.getString(R.string.allowanceFormationOfAdditionalMessages),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            27,
            0xFF, 1
        )
        officialValuesDataV6[24] = OfficialValuesData(
            "92",
            resources.getString(R.string.monitoringThePresenceOfAPassengerInTheCar),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            27,
            0xFF, 2
        )
        officialValuesDataV6[25] = OfficialValuesData(
            "93",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            27,
            0xFF, 3
        )
        officialValuesDataV6[26] = OfficialValuesData(
            "94",
            resources.getString(R.string.toUseAnExternalGovernor),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            27,
            0xFF, 4
        )
        officialValuesDataV6[27] = OfficialValuesData(
            "96",
            resources.getString(R.string.theDisplayModeOfTheShaftDoorIndicator),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.mode_of_cd_indicator_display),
            27,
            0xFF, 6
        )
        officialValuesDataV6[28] = OfficialValuesData(
            "97",
            resources.getString(R.string.speedOfMainDrive),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.speed_of_main_driver),
            27,
            0xFF, 7
        )
        // Key 29 ends the v6 table, which gives it a size of 30.
        officialValuesDataV6[29] = OfficialValuesData(
            "98",
            resources.getString(R.string.governorType),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.type_of_lift_speed_control_device),
            27,
            0xFF, 8
        )
        // The v55 parameter table keeps 20 addresses: "18", "4", "10", "12", "15" to "17", the
        // full number-26 group and "93" to "98" without "95". Past key 0, every key names a
        // different address than the same key in v6 or v7.
        officialValuesDataV5[0] = OfficialValuesData(
            "18",
            resources.getString(R.string.permissionOfUseOfTheEepromTable),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            17,
            0xFF,
            -1
        )
        // Key 1 here is "4", which is key 2 in v6 and v7, so the same position maps to a different
        // address under v55.
        officialValuesDataV5[1] = OfficialValuesData(
            "4",
            resources.getString(R.string.theNumberOfReversesOfTheCarDoors),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.reverse_count_of_elevator_doors),
            3,
            0xFF,
            -1
        )
        officialValuesDataV5[2] = OfficialValuesData(
            "10",
            resources.getString(R.string.floorCount),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.floors),
            9,
            0xFF,
            -1
        )
        // This entry uses numbers_256 for "12", where the v6 and v7 tables use display_abl.
        officialValuesDataV5[3] = OfficialValuesData(
            "12",
            resources.getString(R.string.displayEmergencyLock),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            11,
            0xFF,
            -1
        )
        // The three reserve spinners "15" to "17" sit at keys 4 to 6 in this table.
        officialValuesDataV5[4] = OfficialValuesData(
            "15",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            14,
            0xFF,
            -1
        )
        officialValuesDataV5[5] = OfficialValuesData(
            "16",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            15,
            0xFF,
            -1
        )
        officialValuesDataV5[6] = OfficialValuesData(
            "17",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.numbers_256),
            16,
            0xFF,
            -1
        )
        // Keys 7 to 14 hold the full number-26 group, as in the other tables.
        officialValuesDataV5[7] = OfficialValuesData(
            "83",
            resources.getString(R.string.theAllowSwitchOnOfTheLiftAtTheDispatcherRequest),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 1
        )
        officialValuesDataV5[8] = OfficialValuesData(
            "84",
            resources.getString(R.string.inverseOfElectronicSensorsOfTheSafetyDevice),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 2
        )
        officialValuesDataV5[9] = OfficialValuesData(
            "85",
            resources.getString(R.string.emergencyLiftLockInputInversion),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 3
        )
        officialValuesDataV5[10] = OfficialValuesData(
            "86",
            resources.getString(R.string.activateTheCarWhenStartingPowerSupply),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 4
        )
        officialValuesDataV5[11] = OfficialValuesData(
            "87",
            resources.getString(R.string.penetrationFromTheSideOfTheCabinDoors),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.penetration_from_cd),
            26,
            0xFF, 5
        )
        officialValuesDataV5[12] = OfficialValuesData(
            "88",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 6
        )
        officialValuesDataV5[13] = OfficialValuesData(
            "89",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 7
        )
        officialValuesDataV5[14] = OfficialValuesData(
            "90",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            26,
            0xFF, 8
        )
        // After "90", this table skips "91" and "92" and resumes at "93". Key 15 therefore carries
        // number 27 with last number 3.
        officialValuesDataV5[15] = OfficialValuesData(
            "93",
            resources.getString(R.string.reserve),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            27,
            0xFF, 3
        )
        officialValuesDataV5[16] = OfficialValuesData(
            "94",
            resources.getString(R.string.toUseAnExternalGovernor),
            OfficialValuesDataFormType.withCheckBox,
            FormTypeWithCheckBoxData(0),
            27,
            0xFF, 4
        )
        // As in the other tables, "95" is absent, so key 17 jumps to "96".
        officialValuesDataV5[17] = OfficialValuesData(
            "96",
            resources.getString(R.string.theDisplayModeOfTheShaftDoorIndicator),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.mode_of_cd_indicator_display),
            27,
            0xFF, 6
        )
        officialValuesDataV5[18] = OfficialValuesData(
            "97",
            resources.getString(R.string.speedOfMainDrive),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.speed_of_main_driver),
            27,
            0xFF, 7
        )
        // Key 19 ends the v55 table, which gives it a size of 20.
        officialValuesDataV5[19] = OfficialValuesData(
            "98",
            resources.getString(R.string.governorType),
            OfficialValuesDataFormType.withSpinner,
            FormTypeWithSpinnerData(0, R.array.type_of_lift_speed_control_device),
            27,
            0xFF, 8
        )
    }

    /**
     * Values assigned to luHardwarePerformance choose the tables. Only v55, v6 and v7 have tables,
     * and unsupport is the starting value.
     */
    enum class LuHardwarePerformance {
        /**
         * v55 selects the maps named V5. In the setter, unsupport and unknown both leave the
         * current maps as they are.
         */
        v55, v6, v7, unsupport, unknown
    }

}
