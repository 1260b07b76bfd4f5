/*
 * Holds up to 8 bytes of state data and reads 24 flag bits from them, six bits from each of the
 * first four bytes.
 */
package lkds.alib

class CSostDZ {
    private var m_Len /* Длина массива значимых байт */ = 0

    private val mxLen: Int

    private val m_bSost = ByteArray(8)

    fun Clear() {
        m_Len = 0
        for (i in 0 until mxLen) m_bSost[i] = 0
    }

    fun tstBit(aBit: Int): Boolean {
        // Bit n is bit n%6 of byte n/6, so bit 13 is bit 1 of byte 2. Bits outside 0 to 23 read as
        // clear.
        return if ((aBit < 0) || (aBit >= 24)) false else (m_bSost[aBit / 6].toInt() and (1 shl aBit % 6)) != 0
    }

    fun ExistSost(): Boolean {
        for (i in 0..23) {
            if ((m_bSost[i / 6].toInt() and (1 shl i % 6)) != 0) return true
        }
        return false
    }

    fun existsNul(): Boolean {
        for (i in 0..23) {
            if (!tstBit(i)) return true
        }
        return false
    }

    fun existsOne(): Boolean {
        for (i in 0..23) {
            if (tstBit(i)) return true
        }
        return false
    }

    // Возвращает истину, если данные не изменились
    fun CopyAndEQ(aBody: ByteArray, aLen: Int): Boolean {
        // Data longer than mxLen is ignored and reported as changed. Otherwise it returns true
        // only if the length and every copied byte match the previous contents.
        if (aLen <= mxLen) {
            var aEQ = m_Len == aLen
            m_Len = aLen
            for (i in 0 until aLen) {
                if (m_bSost[i] != aBody[i]) aEQ = false
                m_bSost[i] = aBody[i]
            }
            return aEQ
        }
        return false
    }

    init {
        // mxLen must be set before Clear, because Clear loops up to it.
        mxLen = 8
        Clear()
    }
}
