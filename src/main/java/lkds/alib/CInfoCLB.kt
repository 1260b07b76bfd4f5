/*
 * Holds up to two status bytes that carry 6 flag bits each. Bit number n lives in byte n/6 under
 * mask 1 shl (n%6). m_Len counts how many bytes were loaded: tstBit reads only those bytes, while
 * setBit and clrBit write within the two-byte capacity without changing m_Len. The NoInform and
 * NoLink flags are compared between two states to detect a new fault.
 */
package lkds.alib

class CInfoCLB {
    companion object {
        /**
         * Bit numbers: 10 maps to byte 1 with mask 16, and 11 maps to byte 1 with mask 32.
         */
        const val b5ExistMove = 0
        const val b5NoInform = 10
        const val b5NoLink = 11
    }

    /**
     * Number of valid status bytes, from 0 to 2.
     */
    private var m_Len = 0
    private val mxLen = 2
    private val m_bSost = ByteArray(mxLen)

    init {
        Clear()
    }

    fun Clear() {
        // ***************************************************
        // *
        // * "Обнуление"
        // *
        m_Len = 0
        m_bSost[0] = 0
        m_bSost[1] = 0
    }

    fun Len(): Int {
        return m_Len
    }

    fun tstBit(aBit: Int): Boolean {
        // ***************************************************
        // *
        // * Тестирование бита по его номеру
        // *
        var z = false
        if (aBit >= 0) {
            // For example, bit 11 gives ib = 1 and ob = 1 shl 5 = 32.
            val ib = aBit / 6
            val ob = 1 shl aBit % 6
            // A bit in a byte beyond m_Len reads as false, even if setBit has set it.
            if (ib < m_Len)
                if (ob and m_bSost[ib].toInt() != 0)
                    z = true
        }
        return z
    }

    fun Copy(aInfoCLB: CInfoCLB) {
        // ***************************************************
        // *
        // * Копирование информации
        // *
        Clear()
        SetData(aInfoCLB.m_bSost, 0, aInfoCLB.Len())
    }

    fun setBit(aBit: Int) {
        // ***************************************************
        // *
        // * Установка бита по его номеру без сброса всех битов
        // *
        if (aBit >= 0) {
            val ib = aBit / 6
            val ob = 1 shl aBit % 6
            // Bit numbers above 11 are ignored.
            if (ib < mxLen)
                m_bSost[ib] = (ob or m_bSost[ib].toInt()).toByte()
        }
    }

    fun clrBit(aBit: Int) {
        // ***************************************************
        // *
        // * Сброс бита по его номеру
        // *
        if (aBit >= 0) {
            val ib = aBit / 6
            val ob = 1 shl aBit % 6
            if (ib < mxLen)
                m_bSost[ib] = (ob.inv() and m_bSost[ib].toInt()).toByte()
        }
    }

    /**
     * Copies at most two bytes starting at offset i, so an aLen above 2 acts as 2. An aLen of 0 or
     * less sets m_Len to 0 but leaves the stored bytes as they were.
     */
    fun SetData(aData: ByteArray, i: Int, aLen: Int) {
        m_Len = 0
        if (aLen > 0) {
            m_Len = 1
            m_bSost[0] = aData[i]
        }
        if (aLen > 1) {
            m_bSost[m_Len] = aData[i + 1]
            m_Len++
        }
    }

    /**
     * Writes both stored bytes whatever m_Len is, and returns min(aMaxLen, 2) once aMaxLen is
     * positive.
     */
    fun GetData(aData: ByteArray, aMaxLen: Int): Int {
        var p = 0
        if (aMaxLen > 0) {
            aData[p] = m_bSost[0]
            p++
        }
        if (aMaxLen > 1) {
            aData[p] = m_bSost[1]
            p++
        }
        return p
    }

    fun SetMove() {
        // Sets byte 0 to 1, which is bit 0 (b5ExistMove), and byte 1 to 0, with m_Len set to 2.
        SetData(byteArrayOf(1, 0), 0, 2)
    }

    fun testNet(): Boolean {
        // ***************************************************
        // *
        // * Есть информация о состоянии и есть связь
        // *
        return !tstBit(b5NoInform) && !tstBit(b5NoLink)
    }

    /**
     * Returns true only when a flag that is clear here is set in sNew; for example, a link that
     * was fine here but NoLink in sNew. A flag being cleared does not count.
     */
    fun NewError(sNew: CInfoCLB): Boolean {
        return !tstBit(b5NoInform) && sNew.tstBit(b5NoInform) ||
                !tstBit(b5NoLink) && sNew.tstBit(b5NoLink)
    }

    /**
     * Compares only the NoInform and NoLink flags; all other bits are ignored.
     */
    fun EQ(sNew: CInfoCLB): Boolean {
        return tstBit(b5NoInform) == sNew.tstBit(b5NoInform) &&
                tstBit(b5NoLink) == sNew.tstBit(b5NoLink)
    }

    /**
     * Prints each valid byte as its six low bits, most significant first, followed by a space; for
     * example, 0x21 gives "100001 ". Bits 6 and 7 are not shown.
     */
    fun BinStr(): String {
        val s = StringBuilder(m_Len * 7)
        for (i in 0 until m_Len) {
            if (m_bSost[i].toInt() and 32 != 0) s.append('1') else s.append('0')
            if (m_bSost[i].toInt() and 16 != 0) s.append('1') else s.append('0')
            if (m_bSost[i].toInt() and 8 != 0) s.append('1') else s.append('0')
            if (m_bSost[i].toInt() and 4 != 0) s.append('1') else s.append('0')
            if (m_bSost[i].toInt() and 2 != 0) s.append('1') else s.append('0')
            if (m_bSost[i].toInt() and 1 != 0) s.append('1') else s.append('0')
            s.append(' ')
        }
        return s.toString()
    }

    /**
     * Each valid byte is written as two hex digits preceded by a space.
     */
    override fun toString(): String {
        val s = StringBuilder(m_Len * 3)
        for (i in 0 until m_Len) {
            s.append(String.format(" %02X", m_bSost[i]))
        }
        return s.toString()
    }


}
