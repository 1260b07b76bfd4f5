/*
 * Packs one subscription entry into a byte array: count byte, two 0xFF bytes, lifetime, timing, a
 * four-byte identifier, class, type, data length and 16 data bytes, zero-padded.
 */
package lkds.alib

class CBodySubscribe(countSubscribe: Int, timeLive: Int, timeAuto: Int, period: Int, ident : CIdentV7, clas: Int, type: Int, data: ByteArray) {
    /**
     * countSubscribe must be at least 1; with 0 the array has one byte and the writes below go out
     * of bounds.
     */
    var mBodySubscribe: ByteArray = ByteArray(1 + countSubscribe * 28)

    init {
        mBodySubscribe[0] = countSubscribe.toByte()
        mBodySubscribe[1] = (-1).toByte()
        mBodySubscribe[2] = (-1).toByte()
        mBodySubscribe[3] = timeLive.toByte()
        mBodySubscribe[4] = timeAuto.toByte()
        mBodySubscribe[5] = period.toByte()
        val bufIdent = ident.GetValue()
        for (j in 0..3) {
            mBodySubscribe[j + 6] = bufIdent[j]
        }
        mBodySubscribe[10] = clas.toByte()
        mBodySubscribe[11] = type.toByte()
        mBodySubscribe[12] = data.size.toByte()

        for (j in 0..15) {
            if (data.size > j)
                mBodySubscribe[j + 13] = data[j]
            else
                mBodySubscribe[j + 13] = 0
        }
    }

}
