package stubs

import java.util.Random
import lkds.alib.CMes

/**
 * The loudspeaker self-check of the lift units (devices, so a plain stand-in), as far as
 * LoudActivity uses it. Its criterion is byte 10 of the unit's NVRAM (LiftUnitNvram, which also
 * answers the check's NVRAM requests: word 8 and the bytes 10 and 17, 0x55 in 17 switching the
 * check on); each lift's unit keeps its measurements. Ask 18 with sub-service 8 reports the
 * criterion, the last quality measured, their average and the number of measurements; with body
 * 1 it first measures: the quality it hears back is that of the car's loudspeaker (set per lift)
 * give or take a little noise. Answers are tmSostUnitD messages ending in a status byte (0: done).
 */
class LiftUnitLoud(private val liftUnit: LiftUnit) {
    class Unit(aLift: Int) {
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
    fun takes(aMes: CMes): Boolean = aMes.m_iAsk.m_Value == CMes.askFromMain.amServ18 && aMes.at(2) == CMes.subServ18.saTestGGS

    fun answer(aLift: Int, aMes: CMes): List<CMes> {
        val unit = unit(aLift)
        synchronized(unit) {
            val body = ByteArray(3)
            aMes.Conv6To8(aMes.Len() - 8, 2, body, body.size)
            if (body[1].toInt() == 1) unit.measure()
            val average = if (unit.attempts == 0) 0 else unit.total / unit.attempts
            // the six bytes packed, then the status byte
            return listOf(unitAnswer(aMes, aMes.m_iAsk.m_Value, byteArrayOf(8, liftUnit.nvram(aLift).bytes[10].toByte(),
                unit.measured.toByte(), average.toByte(), unit.attempts.toByte(), 0), 9))
        }
    }
}
