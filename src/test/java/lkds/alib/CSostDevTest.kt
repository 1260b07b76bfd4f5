package lkds.alib

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CSostDevTest {
    @Test
    fun stateIsReadFromItsIndexAndCopiedWhole() {
        val sost = CSostDev()
        // two header bytes, then state bit 7 (byte 1) and the info bit "no link"
        assertTrue(sost.SetData(byteArrayOf(0x3f, 0x3f, 0, 2, 0, 0, 0, 0x20), 2, 6))
        val copy = CSostDev()
        copy.Copy(sost)
        for (s in listOf(sost, copy)) {
            assertTrue(s.tstBit(7) && s.tstBit(CSostDev.sbNoLink))
            assertFalse(s.tstBit(0))
        }
    }
}
