/*
 * Holds a bit-number encoder and a table of access-type codes kept as plain Int constants.
 */
package lkds.alib

object RootA {
    @JvmStatic
    fun ConvNum(aBit: Int): Int {
        var res = 0x80
        var Byte: Int = aBit / 6
        var bit = aBit % 6
        if (aBit == 0x28) { //Z1
            Byte = 4
            bit = 0
        } else if (aBit == 0x29) { //Z5
            Byte = 5
            bit = 4
        } else if (aBit == 0x2A) { //Z6
            Byte = 5
            bit = 5
        } else if (0x18 <= aBit && aBit < 0x28) {
            Byte = 6
            bit = aBit - 24
        } else if (0x28 <= aBit && aBit < 0x38) {
            Byte = 7
            bit = aBit - 40
        }
        res = res or bit
        res = res or (Byte shl 4)

        return res
    }


    /**
     * Sequential codes from 0 to 23, with taEnd last.
     */
    object typAccess {
        const val taRead = 0
        const val taModif = 1
        const val taAdmin = 2
        const val taVoice = 3
        const val taOUT1 = 4
        const val taOUT2 = 5
        const val taOff = 6
        const val taIn = 7
        const val taSvtR = 8
        const val taSvtU = 9
        const val taToolR = 10
        const val taToolU = 11
        const val taTstVoiceR = 12
        const val taTstVoiceU = 13
        const val taTstBattR = 14
        const val taTstBattU = 15
        const val taProgR = 16
        const val taProgU = 17
        const val taNVRAMR = 18
        const val taNVRAMU = 19
        const val taPoint = 20
        const val taSaveVoice = 21
        const val taClear = 22
        const val taEnd = 23
    }
}
