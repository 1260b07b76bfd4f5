/*
 * Decodes one page-status record from fixed offsets of a raw byte array, all inside the
 * constructor; data must hold at least 19 bytes.
 */
package lkds.alib

class PageInfo(data: ByteArray) {
    var description: String = ""
    var state: DeviceInfo.PageState? = null
    var isActive = false
    var length: Int = 0
    var hardwareRequired: Int = 0
    var softwareRequired: Int = 0

    init {
        description = ""
        // If byte 3 matches none of the three codes, state stays null.
        if (data[3].toInt() and 255 == 170) {
            this.state = DeviceInfo.PageState.correct
        }

        if (data[3].toInt() and 255 == 85) {
            this.state = DeviceInfo.PageState.empty
        }

        if (data[3].toInt() and 255 == 187) {
            this.state = DeviceInfo.PageState.garbage
        }

        if (data[4].toInt() and 255 == 85) {
            this.isActive = true
        } else {
            this.isActive = false
        }

        // A 24-bit little-endian length taken from bytes 5, 6 and then 9, so 0x10, 0x02 and 0x01
        // give 0x010210, which is 66064.
        this.length = (data[5].toInt() and 255 or (data[6].toInt() and 255 shl 8) or (data[9].toInt() and 255 shl 16)) as Int
        this.hardwareRequired = data[7].toInt() and 255
        this.softwareRequired = data[8].toInt() and 255

        for (i in 10..18) {
            // Appends each byte's signed decimal value with no separator, so bytes 1 and -2 give
            // "1-2".
            description = description + data[i].toInt()
        }

    }
}
