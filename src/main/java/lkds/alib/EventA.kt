/*
 * Holds one event record and decodes its packed fields. Unpack reads m_Num and m_Flags into m_Bit,
 * m_OnOff and m_TypRec, and ConvNum packs a bit number back into the m_Num form. OpenScan resets
 * m_CurBit, then repeated NextSost calls return the set bits of m_Sost one per call.
 */
package lkds.alib

import java.util.Date
import java.util.Locale

open class EventA() {
    @JvmField var m_CodEvent    //не заполнить
            : Long = 0
    @JvmField var m_CodLift    //не заполнить
            = 0
    var m_CodUser //не заполнить
            = 0
    @JvmField var m_DataEvent = //не заполнить
        Date(0)
    @JvmField var m_Sost    //не заполнить
            = CSostDev()
    @JvmField var m_Tbl = 0 //не заполнить
    @JvmField var m_Key = 0 //не заполнить
    @JvmField var m_Flags: Int
    @JvmField var m_Num: Int
    @JvmField var m_Icon: Int
    @JvmField var m_Name: String? = ""
    var m_OnOff: typOnOff
    var m_TypRec: typRec
    var m_Bit //не заполнить
            = 0
    var m_CurBit //для сканирования //не заполнить
            = 0
    @JvmField var m_IconDev: Int

    /**
     * Mutable holder, so Unpack and Copy change the value without replacing the object.
     */
    class typOnOff {
        private var m_Value = 0

        companion object {
            const val On = 0    //вход в сост
            const val OnKey = 1 //вход по ключу
            const val Off = 2   //выход
            const val OEnd = 3  //ошибочный
        }

        constructor() {
            m_Value = 0
        }

        constructor(aValue: Int) {
            m_Value = aValue
        }

        fun getM_Value(): Int {
            return m_Value
        }

        fun setM_Value(m_Value: Int) {
            this.m_Value = m_Value
        }


    }

    class typRec {
        private var m_Value = typRec.trNone

        companion object {
            const val trNone = 0
            const val trOper = 1
            const val trLift = 2
            const val trEnd = 3
        }

        constructor() {
            m_Value = typRec.trNone
        }

        constructor(aValue: Int) {
            m_Value = aValue
        }

        fun getM_Value(): Int {
            return m_Value
        }

        fun setM_Value(m_Value: Int) {
            this.m_Value = m_Value
        }


    }

    /**
     * The Date and m_Sost are reset in place rather than replaced.
     */
    open fun Clear() {
        m_CodEvent = 0
        m_CodLift = 0
        m_CodUser = 0
        m_DataEvent.setTime(0)
        m_Sost.Clear()
        m_Tbl = 0
        m_Key = 0
        m_Flags = 0
        m_Num = 0
        m_Icon = 0
        m_Name = ""
        m_OnOff.setM_Value(0)
        m_TypRec.setM_Value(0)
        m_Bit = 0
        m_CurBit = 0
        m_IconDev = 0
    }

    fun Copy(aEvent: EventA) {
        m_CodEvent = aEvent.m_CodEvent
        m_CodLift = aEvent.m_CodLift
        m_CodUser = aEvent.m_CodUser
        // The time is copied into this event's own Date, so the two events never share one.
        m_DataEvent.setTime(aEvent.m_DataEvent.time)
        m_Sost.Copy(aEvent.m_Sost)
        m_Tbl = aEvent.m_Tbl
        m_Key = aEvent.m_Key
        m_Flags = aEvent.m_Flags
        m_Num = aEvent.m_Num
        m_Icon = aEvent.m_Icon
        m_Name = aEvent.m_Name
        m_OnOff.setM_Value(aEvent.m_OnOff.getM_Value())
        m_TypRec.setM_Value(aEvent.m_TypRec.getM_Value())
        m_Bit = aEvent.m_Bit
        m_CurBit = aEvent.m_CurBit
        m_IconDev = aEvent.m_IconDev
    }

    /**
     * With bit 0x80 set, bits 4-6 give x and bits 0-3 give y; 0xA1 gives x=2, y=1, so m_Bit = 1 +
     * 6*2 = 13. Pairs with no branch keep 43; without 0x80, m_Bit and flStatus are left alone.
     */
    fun Unpack() {
        if (m_Num and 0x80 != 0) {
            m_Flags = m_Flags or flStatus
            val x = m_Num shr 4 and 7
            val y = m_Num and 0xF
            m_Bit = 43
            if (x <= 3) m_Bit = y + 6 * x else if (x == 4) {
                if (y == 0) m_Bit = 40
            } else if (x == 5) {
                if (y == 4) m_Bit = 41 else if (y == 5) m_Bit = 42
            } else if (x == 6) m_Bit = y + 24
            else if (x == 7) m_Bit = y + 40
        }
        // flOn with flKey gives OnKey, flOn alone On, no flOn Off.
        m_OnOff.setM_Value(
            if (m_Flags and flOn != 0) if (m_Flags and flKey != 0) typOnOff.OnKey else typOnOff.On else typOnOff.Off
        )
        m_TypRec.setM_Value(if (m_Flags and flOper == 0) typRec.trLift else typRec.trOper)
    }

    /**
     * Call before the first NextSost, which resumes from m_CurBit.
     */
    fun OpenScan() {
        m_CurBit = 0
    }

    /**
     * Out values are one-element arrays. Tests bits from m_CurBit up to 40 and returns the first
     * set one with its name, stepping past it so the next call continues; returns false once past
     * 40.
     */
    fun NextSost(aNaim: Array<String>, aBit: IntArray): Boolean {
        while (m_CurBit < 41) {
            aBit[0] = m_CurBit
            if (tstBit(m_CurBit)) {
                aNaim[0] = naimSost(aBit[0], true)
                m_CurBit++
                return true
            }
            m_CurBit++
        }
        return false
    }

    fun tstBit( aBit: Int): Boolean {
        return (m_Sost.tstBit(aBit))
    }

    /**
     * aSet is unused; bit 13 gives Sost=13.
     */
    fun naimSost( aBit: Int, aSet: Boolean): String {
        return String.format(Locale.US,"Sost=%d",aBit)
    }

    /**
     * Inverse of Unpack: bits 0-23 use x = aBit/6, y = aBit%6, so 13 gives 0x80|0x20|1 = 0xA1.
     */
    fun ConvNum(aBit: Int): Int {
        var x = aBit / 6
        var y = aBit % 6
        if (aBit == 40) {
            x = 4
            y = 0
        } else if (aBit == 41) {
            x = 5
            y = 4
        } else if (aBit == 42) {
            x = 5
            y = 5
        } else if (24 <= aBit && aBit < 40) {
            x = 6
            y = aBit - 24
        } else if (40 <= aBit && aBit < 56) {
            x = 7
            y = aBit - 40
        }
        return 0x80 or (x shl 4) or y
    }

    /**
     * Reads subnet:UM:slot from the last word after the first colon; "Lift: dev 1:2:3" gives 1, 2,
     * 3. A bad later part returns false after earlier slots were written.
     */
    fun GetNetAddr(aSubNet: IntArray, aUM: IntArray, aSlot: IntArray ): Boolean {
        var ss: String
        val idx = m_Name!!.indexOf(':', 0, false)
        ss = if (idx > 0) {
            m_Name!!.substring(idx)
        } else return false
        val idx2 = ss.lastIndexOf(' ')
        ss = if (idx2 > 0) {
            ss.substring(idx2 + 1)
        } else return false

        val addr = ss.split(":").toTypedArray()
        return if (addr.size == 3) {
            try {
                aSubNet[0] = addr[0].toInt()
                aUM[0] = addr[1].toInt()
                aSlot[0] = addr[2].toInt()
                true
            } catch (e: Exception) {
                false
            }
        } else {
            false
        }
    }

    companion object {
        const val flOper = 1
        const val flOn = 2
        const val flKey = 4
        const val flMCS = 8
        const val flStatus = 16
    }

    /**
     * Clear runs after the holders exist, since it sets their values.
     */
    init {
        m_Flags = 0
        m_Num = 0
        m_Icon = 0
        m_OnOff = typOnOff()
        m_TypRec = typRec()
        m_IconDev = 0
        Clear()
    }
}
