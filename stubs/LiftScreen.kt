package stubs

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import lkds.alib.CMesDisp
import lkds.alib.CSostDev
import lkds.alib.CSostSens
import lkds.alib.CTabMessageB

/**
 * The stand-in dispatch server's part for the lift screen (a plain stand-in): the lift unit's
 * type, the scan of a lift's state bits with their texts, the car's state, a refresh and the
 * subscription to a lift's dialogue, and the commands: power on and off, gentle off, the user
 * outputs and the reset of faults. Answers are computed from the lift's state in server.lifts
 * (Sost, Pic, Typ in hex); a command changes that state and sends it as a live event. A lift
 * whose dialogue is subscribed also gets its door and power state (tnStatusLU) and its sensors
 * (tnSensorsLU) as notifications.
 */
class LiftScreen(private val server: DispatchServer) {
    // lifts whose dialogue the client has subscribed to
    val subscribed: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    // each lift's sensors and outputs, 6 bits a byte as CSostSens reads them (none set at first)
    val sensors = ConcurrentHashMap<Int, ByteArray>()
    // the next state bit each lift's scan reports
    private val scan = ConcurrentHashMap<Int, Int>()

    // the server's texts of the state bits 0..42
    private val states = listOf("Service key inserted", "Lift unit restart", "Door reversal", "Machine room entry",
        "No voltage", "STOP button pressed", "Car door open", "Safety circuit break", "Shaft door sensors not working",
        "Safety circuit short", "Call from car", "Incorrect car movement", "Driver failure", "Car door opening failure",
        "Shaft entry", "Shaft door circuit fault", "Lock fault", "Machine room open", "Car stopped between floors",
        "Car door sensor not working", "Shaft doors open", "Driver on", "Reserved 1", "Semiconductor fault",
        "Remote control locked", "Call from machine room", "Voice link fault", "Driver status, low bit",
        "Driver status, high bit", "Reserved 29", "Reserved 30", "Reserved 31", "User 1", "User 2", "User 3", "User 4",
        "Backup power", "Power circuit voltage fluctuation", "Fire risk", "Faulty battery", "Lift not moving",
        "No information", "No link")
    // the lift units' types by device code (CDev.td*)
    private val types = mapOf(0x4 to "Lift unit 5", 0x6 to "Lift unit C", 0xb to "Lift unit 6", 0xc to "Lift unit 6 Pro",
        0xe to "Lift unit 7")

    private fun lift(m: CMesDisp): Int = IntArray(1).also { m.Get(it, 4) }[0]
    private fun sost(lift: Int) = CSostDev().apply { val b = hex(server.lifts[lift]!!["Sost"]!!); SetData(b, 0, b.size) }
    private fun icon(lift: Int) = hex(server.lifts[lift]!!["Pic"]!!)[0].toInt() and 0xff
    private fun typDev(lift: Int) = hex(server.lifts[lift]!!["Typ"]!!)[0].toInt() and 0xff
    private fun text(typ: Int, lift: Int, text: String) = server.mes(typ, lift to 4).apply { Add(text) }

    fun typLU(m: CMesDisp, out: MutableList<CMesDisp>) {
        val lift = lift(m)
        out.add(text(CMesDisp.typMes.tmTypLU, lift, types[typDev(lift)] ?: "Lift unit"))
    }

    fun openScanState(m: CMesDisp) {
        scan[lift(m)] = 0
    }

    // The next set bit of the lift's state with its text and group (1 for a fault), or the end.
    fun nextState(m: CMesDisp, out: MutableList<CMesDisp>) {
        val lift = lift(m)
        val s = sost(lift)
        var bit = scan[lift] ?: 0
        while (bit < states.size && !s.tstBit(bit)) bit++
        scan[lift] = bit + 1
        val end = bit >= states.size
        out.add(server.mes(CMesDisp.typMes.tmNextState, lift to 4, (if (end) 1 else 0) to 1, (if (end) 0 else bit) to 1,
            (if (!end && CSostDev.IsError(bit)) 1 else 0) to 1).apply { Add(if (end) "" else states[bit]) })
    }

    fun stateCar(m: CMesDisp, out: MutableList<CMesDisp>) {
        val lift = lift(m)
        val s = sost(lift)
        out.add(text(CMesDisp.typMes.tmStateCar, lift, "Car: " + (if (s.tstBit(CSostDev.sbNonU)) "no voltage, " else "") +
            (if (s.tstBit(CSostDev.sbOpen)) "door open" else "doors closed")))
    }

    // The lift's state as a live event (not kept in the journal), and its dialogue if subscribed.
    fun refreshLU(m: CMesDisp) {
        val lift = lift(m)
        val e = DispatchServer.Event(server.journal.size + 1L, lift, Date(), 2, icon(lift), 0, 0, 0, 0, bytes(sost(lift)), "")
        server.send(listOf(server.eventMes(0, e)))
        dialog(lift)
    }

    fun subscDial(m: CMesDisp) {
        val lift = lift(m)
        val typ = IntArray(1)
        m.Get(typ, 1)
        if (typ[0] == 0) {
            subscribed.add(lift)
            dialog(lift)
        } else subscribed.remove(lift)
    }

    // Flags 1 turns on, 0 off: the lift's power without a mask, else the outputs whose bits are set.
    fun mngOutput(m: CMesDisp) {
        val lift = lift(m)
        val flags = IntArray(1)
        val len = IntArray(1)
        m.Get(flags, 1)
        m.Get(len, 1)
        if (len[0] == 0) return power(lift, flags[0] == 1)
        val mask = ByteArray(len[0])
        m.Get(mask, len[0])
        val sens = sensors.getOrPut(lift) { ByteArray(4) }
        // output 1 and output 4 report their state among the sensors (CSostSens.bOUT1, bOUT4; bit 19 before v7)
        val report = mapOf(0 to CSostSens.bOUT1, 3 to if (typDev(lift) == 0xe) CSostSens.bOUT4 else 19)
        for ((out, bit) in report) if (mask[out / 8].toInt() and (1 shl out % 8) != 0) {
            val b = 1 shl bit % 6
            sens[bit / 6] = (if (flags[0] == 1) sens[bit / 6].toInt() or b else sens[bit / 6].toInt() and b.inv()).toByte()
        }
        dialog(lift)
    }

    fun gradOff(m: CMesDisp) = power(lift(m), false)

    // Clears the lift's faults, all but the missing voltage of a lift turned off.
    fun cleanErr(m: CMesDisp) {
        val lift = lift(m)
        val s = sost(lift)
        for (bit in 0 until CSostDev.sbNoMove) if (bit != CSostDev.sbNonU && CSostDev.IsError(bit)) s.clrBit(bit)
        changed(lift, s, icon(lift), CTabMessageB.nmClear, "Faults cleared")
    }

    // A lift turned off has no voltage and the icon "lift off"; turned on, it gets the good icon back.
    private fun power(lift: Int, on: Boolean) {
        val s = sost(lift)
        if (on) s.clrBit(CSostDev.sbNonU) else s.setBit(CSostDev.sbNonU)
        val icon = if (!on) 7 else if (icon(lift) == 7) 0 else icon(lift)
        changed(lift, s, icon, if (on) CTabMessageB.nmOnLift else CTabMessageB.nmOffLift, if (on) "Lift on" else "Lift off")
    }

    private fun changed(lift: Int, s: CSostDev, icon: Int, typ: Int, legend: String) {
        server.event(lift, bytes(s), icon, 0, typ, legend)
        dialog(lift)
    }

    private fun bytes(s: CSostDev): ByteArray {
        val b = ByteArray(10)
        return b.copyOf(s.GetData(b, b.size))
    }

    // A subscribed lift's door state (CLift.sostDor open 3, closed 4) and power (sostError 1 without voltage), and its sensors.
    private fun dialog(lift: Int) {
        if (lift !in subscribed) return
        val s = sost(lift)
        server.notify(CMesDisp.typNotif.tnStatusLU, lift,
            byteArrayOf(if (s.tstBit(CSostDev.sbOpen)) 3 else 4, 0, 0, if (s.tstBit(CSostDev.sbNonU)) 1 else 0))
        server.notify(CMesDisp.typNotif.tnSensorsLU, lift, sensors.getOrPut(lift) { ByteArray(4) })
    }
}
