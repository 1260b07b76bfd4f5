/*
 * Keeps a status buffer of up to four bytes and its used length, and reads or changes single
 * numbered flags in it. Set and Copy fill the buffer from raw bytes. tstBit, setBit and clrBit map
 * a flag number onto a byte and a bit position.
 */
package lkds.alib

class CSuppSrvB {
    companion object {
        const val mxLen = 4;

        const val ssBegin = 0;
        const val ssInOutMem = 0;
        const val ssInBlkMem = 1;
        const val ssRestart = 2;
        const val ssTypLB = 3;
        const val ssRealTime = 4;
        const val ssGradOff = 5;
        const val ssTestStat = 6;
        const val ssTestMCS = 7;
        const val ssTestGGS = 8;
        const val ssCntFloors = 10;
        const val ssEnd = 11;
    }

    var m_Len   : Int = 0
    var m_bSost : ByteArray = ByteArray(mxLen)

    init {
        Clear();
    }

    fun Clear () {
        m_Len = 0;
        // Clear zeroes the used length and every byte, so Copy and Set never leave old bytes
        // beyond the new length.
        for (i in 0..m_bSost.size-1){
            m_bSost[i] = 0;
        }
    }

    fun Copy (sl: CSuppSrvB) {
        Clear();
        m_Len = sl.m_Len;
        System.arraycopy(sl.m_bSost, 0, m_bSost, 0, sl.m_Len);
    }

    fun Body(): ByteArray { return m_bSost; }

    /**
     * Returns the capacity of four, not the stored length m_Len.
     */
    fun Len() : Int { return mxLen; }

    fun Set (aBuf: ByteArray, aLen: Int): Boolean {
        var bRet = false;

        Clear();
        // A length above four is rejected: the buffer stays cleared, m_Len stays 0 and false is
        // returned.
        if (aLen <= mxLen) {
            bRet = true;
            m_Len = aLen;
            System.arraycopy(aBuf, 0, m_bSost, 0, aLen);
        }
        return bRet;
    }

    fun tstBit (aBit: Int): Boolean {
        var bRet = false;
        // Flag positions start at bit 2, and only the low six bits of each byte are used. For
        // example, ssTestGGS 8 gives li 10, which is byte 1, bit 4. Flags outside 0..10 read as
        // false.
        var li : Int = aBit + 2;
        if ((aBit < ssBegin) || (aBit >= ssEnd)) ;
        else
            if((m_bSost[li / 6].toInt() and (1 shl (li % 6)))!= 0) bRet = true;
        return bRet;
    }

    fun setBit (aBit: Int) {
        var li : Int = aBit + 2;
        // Out-of-range flags leave the buffer unchanged, here and in clrBit.
        if ((aBit < ssBegin) || (aBit >= ssEnd)) ;
        else m_bSost[li / 6] = (m_bSost[li / 6].toInt() or (1 shl (li % 6))).toByte();
    }

    fun clrBit (aBit: Int)
    {
        var li : Int = aBit + 2;
        if ((aBit < ssBegin) || (aBit >= ssEnd)) ;
        else m_bSost[li / 6] = (m_bSost[li / 6].toInt() and (1 shl (li % 6)).inv()).toByte();
    }
}
