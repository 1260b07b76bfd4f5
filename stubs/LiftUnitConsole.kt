package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import lkds.alib.CMes

/**
 * Stand-in for the service consoles of a lift unit (a device, so a plain stand-in): the unit's own
 * keypad and two-line display, driven at a distance by lkds.atool, and the console of the station
 * behind the unit, whose keys the unit passes on (lkds.asvt). Both come as ask 14 (amRemote): a unit
 * key as the bytes 0xED, code, code2 (6-bit packed like all data), a station key as one character, an
 * empty body asks for the display again, 0xEF ends the session. Per lift a small menu state changes
 * with each key, and the display is computed from it: for the unit six bytes (a letter and four
 * values, or, with bit 7 set, a qualifier and a 32-bit state mask), for the station 33 characters
 * in windows-1251 (two lines of 16 and 17).
 */
class LiftUnitConsole(private val liftUnit: LiftUnit) {
    // the keys each lift received, in order: a unit key as code or (code2 shl 8), a station key as its code
    val keys = ConcurrentHashMap<Int, CopyOnWriteArrayList<Int>>()
    private val units = ConcurrentHashMap<Int, Unit>()

    // the unit's NVRAM is the one LiftUnit.nvram keeps: its defaults are the factory values
    private class Unit(aNvram: LiftUnitNvram) {
        var station = false                 // the session is the station's
        // the unit
        var screen = 0xFF                   // the function key last pressed
        var number = 0                      // typed with the digits, stepped with >> and <<
        var on = true
        var blocks = 0x05
        val floor = 1
        val floors = 9
        val version = intArrayOf(7, 1, 3)
        val factory = aNvram.defaults
        val nvram = aNvram.bytes
        val ram = nvram.copyOf()
        // the station
        var menu = 'M'
        var entry = ""
        val values = HashMap<Char, Int>()
        var drive = "STOP"
    }

    fun answer(aLift: Int, aMes: CMes): List<CMes> {
        val u = units.getOrPut(aLift) { Unit(liftUnit.nvram(aLift)) }
        val data = ByteArray(3)
        // after the device and ask bytes: the key (4 bytes), then the duration (2)
        if (aMes.LenData() > 4) aMes.Conv6To8(aMes.LenData() - 4, 2, data, 3)
        val first = data[0].toInt() and 0xFF
        val log = keys.getOrPut(aLift) { CopyOnWriteArrayList() }
        when {
            aMes.LenData() <= 4 -> {}                               // ask again
            first == 0xEF -> { u.screen = 0xFF; u.number = 0; u.menu = 'M'; u.entry = ""; return listOf() }
            first == 0xED -> {
                u.station = false
                val key = (data[1].toInt() and 0xFF) or ((data[2].toInt() and 0xFF) shl 8)
                log.add(key)
                unitKey(u, key)
            }
            else -> {
                u.station = true
                log.add(first)
                stationKey(u, first.toChar())
            }
        }
        return listOf(if (u.station) unitAnswer(aMes, CMes.askFromMain.amRemote, stationText(u).toByteArray(charset("windows-1251")), 46)
                      else unitAnswer(aMes, CMes.askFromMain.amRemote, unitDisplay(u, aMes.m_iDev), 10))
    }

    private fun unitKey(u: Unit, aKey: Int) {
        val code = aKey and 0xFF
        when {
            aKey shr 8 == 0xF0 && code < 10 -> u.number = (u.number * 10 + code) % 1000
            code == 0xF4 && aKey shr 8 == 0xF0 -> u.number++
            code == 0xF5 && aKey shr 8 == 0xF0 -> u.number = maxOf(0, u.number - 1)
            aKey == 0xF0F0 -> { u.number = 0; u.screen = 0xFF }     // S-tool reset
            aKey == 0xF879 -> { u.blocks = 0; u.screen = 0xF8 }     // reset the blocks
            aKey == 0xF8CB -> { u.on = false; u.screen = 0xF8 }     // turn the lift off
            aKey == 0xF0E3 -> { u.factory.copyInto(u.ram); u.screen = 0xF2 }
            aKey == 0xF076 -> { u.ram.copyInto(u.nvram); u.screen = 0x76 }
            else -> u.screen = code
        }
    }

    // The six bytes of the unit's display for its screen.
    private fun unitDisplay(u: Unit, aAddress: Int): ByteArray {
        val n = u.number % 64
        val v = when (u.screen) {
            0xFF -> intArrayOf('V'.code, u.version[0], u.version[1], u.version[2], 0)
            0xF1 -> intArrayOf('A'.code, aAddress, 0, 0, 0)
            0xF8 -> intArrayOf('S'.code, if (u.on) 1 else 0, u.blocks, 0, 0)
            0xFD -> intArrayOf('L'.code, u.floor * 2, u.floors * 2, 0, 0)
            0xF3 -> intArrayOf('R'.code, n, u.nvram[n], 0, 0)
            0xF2 -> intArrayOf('M'.code, n, u.ram[n], u.ram[(n + 1) % 64], u.ram[(n + 2) % 64])
            0x76 -> intArrayOf('W'.code, 100 * u.ram.indices.count { u.ram[it] == u.nvram[it] } / 64, 0, 0, 0)
            // the states as a mask: the sensors from the lift's state, the control points from its RAM
            0xFE -> mask('D', (if (u.on) 1 else 0) or (u.blocks shl 1) or (1 shl (8 + u.floor)))
            0xF7 -> mask('P', u.ram[60] or (u.ram[61] shl 8) or (u.ram[62] shl 16) or (u.ram[63] shl 24))
            else -> intArrayOf('E'.code, u.screen, 0, 0, 0)                // a key the unit does not know
        }
        return ByteArray(6) { if (it < v.size) v[it].toByte() else 0 }
    }

    private fun mask(aQualifier: Char, aMask: Int) =
        intArrayOf(aQualifier.code or 0x80, aMask and 0xFF, aMask shr 8 and 0xFF, aMask shr 16 and 0xFF, aMask ushr 24)

    private fun stationKey(u: Unit, aKey: Char) {
        when (aKey) {
            in '0'..'9' -> if (u.entry.length < 3) u.entry += aKey
            '\u007F' -> u.entry = ""                                      // CLEAR
            '\r' -> if (u.entry.isNotEmpty()) { u.values[u.menu] = u.entry.toInt(); u.entry = "" }   // ENTER
            '>', '<' -> u.values[u.menu] = maxOf(0, (u.values[u.menu] ?: 0) + if (aKey == '>') 1 else -1)
            'b', 'a' -> { u.drive = if (aKey == 'b') "ON" else "OFF"; u.menu = 'X' }
            'c', 'd' -> { u.drive = if (aKey == 'c') "UP" else "DOWN"; u.menu = 'X' }
            else -> { u.menu = aKey; u.entry = "" }
        }
    }

    private val titles = mapOf('M' to "MODULE", 'F' to "FUNC", 'S' to "SET", 'X' to "DISP STATE", 'Y' to "ENT CALL",
                               'H' to "TEST", 'e' to "DISP IN", 'f' to "SET OUT")

    // The station's 33 characters: its menu and value, then what is being typed or the value's state.
    private fun stationText(u: Unit): String {
        val value = u.values[u.menu] ?: 0
        val line1 = (titles[u.menu] ?: "ERR ${u.menu.code}") + " №" + value
        val line2 = if (u.entry.isNotEmpty()) "> " + u.entry else if (u.menu == 'X') u.drive else "= $value"
        return line1.padEnd(16).take(16) + line2.padEnd(17).take(17)
    }
}
