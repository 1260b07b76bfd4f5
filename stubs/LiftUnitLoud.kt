package stubs

import java.util.Random
import lkds.alib.CMes

/**
 * The loudspeaker self-check of the lift units (devices, so a plain stand-in), as far as
 * LoudActivity uses it. Each lift's unit keeps the NVRAM bytes of the check (10 the criterion,
 * 17 the activation mark 0x55; word 8 is bytes 16 and 17) and its measurements. Ask 18 with
 * sub-service 8 reports the criterion, the last quality measured, their average and the number
 * of measurements; with body 1 it first measures: the quality it hears back is that of the car's
 * loudspeaker (set per lift) give or take a little noise. Ask 15 reads word 8 and writes bytes 10
 * and 17. Answers are tmSostUnitD messages ending in a status byte (0: done).
 */
class LiftUnitLoud {
    class Unit(aLift: Int) {
        val nvram = ByteArray(32)
        private val noise = Random(aLift.toLong())
        val speaker = 60 + noise.nextInt(35)
        var measured = 0
        var total = 0
        var attempts = 0

        fun measure() {
            measured = (speaker + noise.nextInt(11) - 5).coerceIn(0, 100)
            total += measured
            attempts++
        }
    }

    private val units = HashMap<Int, Unit>()

    fun unit(aLift: Int): Unit = synchronized(units) { units.getOrPut(aLift) { Unit(aLift) } }

    // Whether aMes is a request of the self-check.
    fun takes(aMes: CMes): Boolean = when (aMes.m_iAsk.m_Value) {
        CMes.askFromMain.amServ18 -> aMes.at(2) == CMes.subServ18.saTestGGS
        CMes.askFromMain.amGetNVRAM -> if (isWrite(aMes)) address(aMes) == 10 || address(aMes) == 17 else address(aMes) == 8
        else -> false
    }

    fun answer(aLift: Int, aMes: CMes): List<CMes> {
        val unit = unit(aLift)
        synchronized(unit) {
            if (aMes.m_iAsk.m_Value == CMes.askFromMain.amServ18) {
                val body = ByteArray(3)
                aMes.Conv6To8(aMes.Len() - 8, 2, body, body.size)
                if (body[1].toInt() == 1) unit.measure()
                val average = if (unit.attempts == 0) 0 else unit.total / unit.attempts
                return listOf(reply(aMes, six(byteArrayOf(8, unit.nvram[10], unit.measured.toByte(),
                    average.toByte(), unit.attempts.toByte(), 0))))
            }
            val addr = address(aMes)
            if (isWrite(aMes)) {
                // a byte record of the value now held
                unit.nvram[addr] = ((aMes.at(4) shr 4 and 3) or (aMes.at(5) and 63 shl 2)).toByte()
                val value = unit.nvram[addr].toInt() and 0xff
                return listOf(reply(aMes, byteArrayOf((addr and 63).toByte(), (addr shr 6 and 1 or 2).toByte(),
                    (value and 3 shl 4).toByte(), (value shr 2).toByte())))
            }
            // a word record: address, value (low, high), default value 0
            return listOf(reply(aMes, six(byteArrayOf(addr.toByte(), unit.nvram[2 * addr], unit.nvram[2 * addr + 1], 0, 0, 0))))
        }
    }

    // The NVRAM request's address, its write flag and its byte flag, packed in 6-bit bytes.
    private fun address(aMes: CMes): Int = (aMes.at(2) and 63) or (aMes.at(3) and 1 shl 6) or (aMes.at(3) and 60 shl 5)

    private fun isWrite(aMes: CMes): Boolean = aMes.at(3) and 2 != 0 && aMes.at(4) and 8 != 0

    private fun six(aData: ByteArray): ByteArray {
        val out = ByteArray(aData.size / 3 * 4)
        CMes.Conv8To6(aData.size, aData, 0, out, 0, out.size)
        return out
    }

    private fun reply(aReq: CMes, aData: ByteArray): CMes = CMes(aReq.m_iUmOrig, aReq.m_iSlOrig, aReq.m_iUmDest, aReq.m_iSlDest,
        aReq.m_iDev, CMes.typMes(CMes.typMes.tmSostUnitD), CMes.askFromMain(aReq.m_iAsk.m_Value), aData + 0.toByte(), aData.size + 1, -1)
}
