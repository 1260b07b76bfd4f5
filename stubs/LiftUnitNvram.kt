package stubs

import java.util.WeakHashMap
import lkds.alib.CMes

/**
 * Stand-in for the NVRAM of one lift unit (a device, so a plain stand-in): 64 bytes, read as 32
 * words, each byte with its factory default. The unit starts with its defaults. It answers ask 15
 * (amGetNVRAM) from them: the request's body is one record of 8-bit bytes, 6-bit packed
 * (CMes.Conv8To6), as CMes.GetLbNVRAM reads the answer back:
 * - word record (bit 7 of byte 0 clear): byte 0 = word number; the answer is
 *   {word, value low, value high, default low, default high};
 * - byte record (bit 7 of byte 0 set): byte 0 = address | 0x80, byte 1 = 0x80 to write,
 *   byte 2 = the value; the answer is the record with the byte as it now stands.
 * LiftUnit.nvram(lift) keeps one per lift; its bytes and defaults may be read and set directly.
 */
class LiftUnitNvram {
    val bytes = IntArray(64)
    val defaults = IntArray(64)

    init {
        defaults[9] = 9                             // floors
        defaults[17] = 0x55                         // the table of the NVRAM is in use
        for (i in 40 until 64) defaults[i] = 0x11   // time intervals of the states: one step each
        defaults.copyInto(bytes)
    }

    // The answer to a request of ask 15, or null when its record is not one of this NVRAM.
    fun answer(aMes: CMes): CMes? {
        val rec = ByteArray(3)
        CMes.Conv6To8(4, aMes.Body(), 8, rec, 0, 3)
        val addr = rec[0].toInt() and 0x7F
        val isByte = rec[0].toInt() and 0x80 != 0
        val out = ByteArray(6)
        if (isByte) {
            if (addr >= bytes.size) return null
            if (rec[1].toInt() and 0x80 != 0) bytes[addr] = rec[2].toInt() and 0xFF
            out[0] = (addr or 0x80).toByte()
            out[2] = bytes[addr].toByte()
        } else {
            if (addr >= bytes.size / 2) return null
            out[0] = addr.toByte()
            for (i in 0..1) {
                out[1 + i] = bytes[2 * addr + i].toByte()
                out[3 + i] = defaults[2 * addr + i].toByte()
            }
        }
        return unitAnswer(aMes, CMes.askFromMain.amGetNVRAM, out, if (isByte) 4 else 8, if (isByte) 3 else 5)
    }
}

private val nvrams = WeakHashMap<LiftUnit, HashMap<Int, LiftUnitNvram>>()

// The NVRAM of lift aLift of these lift units, made with its defaults on first use.
fun LiftUnit.nvram(aLift: Int): LiftUnitNvram =
    synchronized(nvrams) { nvrams.getOrPut(this) { HashMap() }.getOrPut(aLift) { LiftUnitNvram() } }
