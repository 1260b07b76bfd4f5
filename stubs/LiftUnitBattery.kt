package stubs

import lkds.alib.CMes

/**
 * The battery test of the lift units behind the stand-in dispatch server (devices, so plain
 * stand-ins). Sub-service 11 of service 18 asks a unit for its battery; the first body byte 1
 * starts a test and 2 stops it, 0 only asks. The unit answers each with the state of its battery
 * (tmSostUnitD): the voltage now, charged, at the start and at the end of the last test, the seconds
 * left of a running test, flags (bit 0 testing, bit 1 good, bit 2 bad) and the time to the next
 * autotest (midnight UTC) in steps of 20 minutes. Voltages are in the app's steps: 0.017 V on units
 * of type 14 (a 4.1 V cell), 0.0632 V on the others (a 13.6 V battery). Under the test's load the
 * voltage sags at once and then falls at a rate set by the battery's wear (from the lift); a test
 * runs TEST seconds and is good if it ends at 87% of the charge or above. A test stopped early
 * has no verdict.
 */
class LiftUnitBattery(private val server: DispatchServer) {
    companion object {
        const val TEST = 120
    }

    private class Battery(val step: Double, val charged: Double, val wear: Int) {
        var start = 0L          // of the running test, 0 if none
        var uStart = charged
        var uFinish = volts(TEST.toDouble())
        var flags = verdict(uFinish)

        fun volts(aSec: Double) = charged * (0.956 - 0.0002 * (1 + wear) * aSec)
        fun verdict(aVolts: Double) = if (aVolts >= 0.87 * charged) 2 else 4
        fun steps(aVolts: Double) = (aVolts / step).toInt()
    }

    private val batteries = HashMap<Int, Battery>()

    fun answer(aLift: Int, aMes: CMes): List<CMes> {
        val typ = server.lifts[aLift]?.get("Typ")?.take(2)?.toInt(16) ?: return listOf()
        val b = batteries.getOrPut(aLift) { if (typ == 14) Battery(0.017, 4.1, aLift % 4) else Battery(0.0632, 13.6, aLift % 4) }
        val body = ByteArray(3)
        aMes.Conv6To8(4, 2, body, 3)
        val now = System.currentTimeMillis()
        var sec = (now - b.start) / 1000.0
        if (b.start != 0L && sec >= TEST) {
            b.uFinish = b.volts(TEST.toDouble())
            b.flags = b.verdict(b.uFinish)
            b.start = 0L
        }
        when (body[1].toInt()) {
            1 -> if (b.start == 0L) {
                b.start = now
                b.uStart = b.charged
                b.flags = 1
                sec = 0.0
            }
            2 -> if (b.start != 0L) {
                b.uFinish = b.volts(sec)
                b.flags = 0
                b.start = 0L
            }
        }
        val testing = b.start != 0L
        val next = (86_400_000 - now % 86_400_000) / 1_200_000
        val state = byteArrayOf(11, b.steps(if (testing) b.volts(sec) else b.charged).toByte(), b.steps(b.charged).toByte(),
            b.steps(b.uStart).toByte(), b.steps(b.uFinish).toByte(), (if (testing) TEST - sec.toInt() else 0).toByte(),
            b.flags.toByte(), next.toByte(), 0)
        return listOf(unitAnswer(aMes, CMes.askFromMain.amServ18, state, 12))
    }
}
