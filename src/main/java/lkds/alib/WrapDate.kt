/*
 * Converts between calendar date-time fields and a fractional day count kept in m_dt, where the
 * integer part counts days and the fraction is the time of day. Encode checks the fields and
 * computes m_dt, and Decode splits m_dt back into m_yr through m_sec. Encode sets only m_dt, so
 * the field members are filled only after Decode runs. Both use the same leap rule: every fourth
 * year after 1900 has 366 days, and 1900 itself does not.
 */
package lkds.alib

import kotlin.math.floor

class WrapDate {
    companion object {
        /**
         * Month lengths indexed by month minus one; m_TotDayMonBs is the leap-year table, and both
         * are shared by every instance.
         */
        var m_TotDayMonNo: IntArray = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        var m_TotDayMonBs: IntArray = intArrayOf(31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    }
    var m_yr: Int = 0
    var m_mon: Int = 0
    var m_day: Int = 0
    var m_hour: Int = 0
    var m_min: Int = 0
    var m_sec: Int = 0
    var m_dt: Double = 0.0
    constructor(){
        this.m_dt = 0.0
    }
    constructor(dt: Double){
        this.m_dt = dt
        this.Decode()
    }
    constructor(yr: Int, mon: Int, day: Int, hour: Int, min: Int, sec: Int){
        this.m_dt = 0.0
        this.Encode(yr, mon, day, hour, min, sec)
    }
    /**
     * Expects mon in 1..12, since other values index outside the arrays and throw; yr counts as
     * leap when divisible by 4, except 0 and 1900.
     */
    fun MonDay(mon: Int, yr: Int): Int{
        if( (yr % 4) == 0 && yr != 0 && yr != 1900 ){
            return m_TotDayMonBs[mon - 1]
        }else {
            return m_TotDayMonNo[mon - 1]
        }
    }
    fun Encode(yr: Int, mon: Int, day: Int, hour: Int, min: Int, sec: Int): Boolean{
        var i_r: Int
        var i_y: Int
        // 2 is the value for 1900-01-01 00:00:00, and each earlier year and month adds its length;
        // for example, 1900-03-01 12:00:00 gives 2 + 31 + 28 + 0 + 0.5 = 61.5.
        i_r = 2
        var i_m: Int
        if(
                yr < 1900 || yr > 9999 || mon < 1 || mon > 12 || day < 1 || day > this.MonDay(mon, yr) ||
                        hour < 0 || hour > 23 || min < 0 || min > 59 || sec < 0 || sec > 59
        ){
            // Invalid input leaves m_dt unchanged.
            return false
        }else {
            i_y = 0
            while(i_y < (yr - 1900)){
                i_r += if ( (i_y % 4) == 0 && i_y != 0 ) 366 else 365
                i_y++
            }
            i_m = 1
            while(i_m < mon){
                i_r += this.MonDay(i_m, yr)
                i_m++
            }
            val secOfDay: Int = hour * 3600 + min * 60 + sec
            this.m_dt = i_r + (day - 1) + secOfDay / 86400.0
            return true
        }
    }
    fun Decode() {
        var i_r: Int
        var i_y: Int
        var i_m: Int
        this.m_yr = 1900
        this.m_mon = 0
        this.m_day = 0
        this.m_hour = 0
        this.m_min = 0
        this.m_sec = 0
        // Removes the offset of 2. Values below 2 skip the date part, which leaves year 1900 with
        // month and day 0. For example, 61.5 gives 59, which passes January (31) and February (28)
        // and lands on March 1.
        i_r = floor(this.m_dt).toInt() - 2
        if( i_r >= 0 ) {
            i_y = 0
            while (true) {
                if(i_r < (if ( (i_y % 4) == 0 && i_y != 0 ) 366 else 365)) {
                    i_m = 1
                    while (true) {
                        if(i_m >= 13 || i_r < this.MonDay(i_m, this.m_yr)) {
                            break
                        }
                        i_r -= this.MonDay(i_m, this.m_yr)
                        this.m_mon++
                        i_m++
                    }
                    this.m_mon++
                    this.m_day = i_r + 1
                    break
                }else{
                    i_r -= if ( (i_y % 4) == 0 && i_y != 0 ) 366 else 365
                    this.m_yr++
                }
                i_y++
            }
        }
        val d: Double = this.m_dt - floor(this.m_dt)
        // Rounds the fraction to the nearest second, so 0.5 gives 43200, which is 12:00:00.
        i_r = (d * 86400 + 0.5).toInt()
        this.m_hour = i_r / 3600
        i_r -= this.m_hour * 3600
        this.m_min = i_r / 60
        i_r -= this.m_min * 60
        this.m_sec =  i_r
    }

}
