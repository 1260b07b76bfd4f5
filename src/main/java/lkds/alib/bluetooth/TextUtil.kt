package lkds.alib.bluetooth

/** Hex text of bytes for the log, e.g. "01 A0 FF". */
object TextUtil {
    fun toHexString(buf: ByteArray): String = buf.joinToString(" ") { "%02X".format(it) }
}
