/*
 * Holds a version as four bytes, with index 3 most significant and index 0 least. It can be built
 * from separate bytes, a dotted string or a byte array. Two versions are compared part by part
 * from index 3 down.
 */
package lkds.alib

class Version {
    var version: ByteArray = ByteArray(4)

    constructor(v3: Byte, v2: Byte, v1: Byte) {
        // With three parts the most significant byte is fixed at 0.
        this.version[3] = 0
        this.version[2] = v3
        this.version[1] = v2
        this.version[0] = v1
    }

    constructor(v4: Byte, v3: Byte, v2: Byte, v1: Byte) {
        this.version[3] = v4
        this.version[2] = v3
        this.version[1] = v2
        this.version[0] = v1
    }

    constructor(version: String) {
        this.version = ByteArray(4)

        // The first part is the most significant and the last lands at index 0, as in the byte
        // constructors: "1.2.3" gives [3, 2, 1, 0]. More than four parts, or a part outside
        // -128..127, throws.
        val values = version.split("\\.".toRegex()).toTypedArray()

        val size = values.size

        for (i in 0 until size) {
            this.version[size - 1 - i] = values[i].toByte()
        }
    }

    constructor(version: ByteArray) {
        this.version = ByteArray(4)

        // Copies the bytes in their given order, right-aligned with zeros in front, so [1, 2]
        // gives [0, 0, 1, 2]. More than four bytes gives a negative index and throws.
        for (i in version.indices) {
            this.version[this.version.size - version.size + i] = version[i]
        }
    }

    /**
     * Overloads equals(Any?) instead of overriding it, so == and hash-based collections still
     * compare identity.
     */
    fun equals(version: Version): Boolean {
        var i = this.version.size - 1
        if (i >= 0) {
            do {
                if (this.version[i] != version.version[i]) {
                    return false
                }
                --i
            } while (i >= 0)
        }

        return true
    }

    /**
     * True only when the argument is greater. Bytes compare signed, so a byte holding 200 reads as
     * -56. [3, 2, 1, 0] against the argument [0, 3, 1, 0] ties at indexes 3 and 2, then 3 > 2 at
     * index 1 gives true. Equal versions give false.
     */
    fun isItNewer(version: Version): Boolean {
        var i = this.version.size - 1
        if (i >= 0) {
            while (true) {
                if (version.version[i] > this.version[i]) {
                    return true
                }
                if (version.version[i] < this.version[i]) {
                    return false
                }
                --i
                if (i < 0) {
                    return false
                }
            }
        }
        return false
    }

    /**
     * The mirror of isItNewer: true only when the argument is smaller at the first index where the
     * two differ.
     */
    fun isItOlder(version: Version): Boolean {
        var i = this.version.size - 1
        if (i >= 0) {
            while (true) {
                if (version.version[i] < this.version[i]) {
                    return true
                }
                if (version.version[i] > this.version[i]) {
                    return false
                }
                --i
                if (i < 0) {
                    return false
                }
            }
        }
        return false
    }

    /**
     * Scans from index 0, the least significant end, and returns the first nonzero byte, so [0, 2,
     * 1, 0] gives 2 and all zeros give 0.
     */
    fun getHeightTetrad(): Byte {
        for (b in version) {
            if (b.toInt() != 0) {
                return b
            }
        }
        return 0
    }

    companion object {
        const val TAG = "Version"
    }


}
