/*
 * Builds and reads binary messages in a fixed buffer. Bytes 0-1 hold the total length
 * little-endian, byte 2 holds the message type, and typed fields follow, with each integer written
 * little-endian. Create_ methods start with SetTypMes, which wipes the buffer, and then append
 * fields through the Add overloads, each of which rewrites the length header through SaveLen.
 * Parse_ methods first call FrsParse to check the type and move the read cursor to byte 3. They
 * then pull fields back with the Get overloads in the order the matching writer used, and hand
 * results out through one-element arrays. The companion flags s_ConvertToUTC and s_Bias are shared
 * by every instance and change how each date is written and read.
 */
package lkds.alib

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class CMesDisp {
	/**
	 * Holds the whole message: bytes 0 and 1 are the length header written by SaveLen, byte 2 is
	 * the type code, and fields follow, up to mxLen bytes in total.
	 */
	internal val m_bMes = ByteArray(mxLen) // array of bytes
	/**
	 * Counts used bytes including the two header bytes, so 2 means no type byte yet; each Add
	 * advances it and checks it against mxLen first.
	 */
	internal var m_Len: Int = 2 // current pack length available to init
	/**
	 * Read cursor for the Get overloads. Only FrsParse resets it; Clear and Copy leave it alone,
	 * so a Parse_ method must call FrsParse before any Get.
	 */
	private var m_LenGet: Int = 0 // read position, set by FrsParse()

	/**
	 * Hex dump of the used bytes, header included, each as a space plus two uppercase digits.
	 * Java's formatter prints a negative Byte as its unsigned value, so a message of type 5 with
	 * no fields gives " 03 00 05".
	 */
	override fun toString(): String {
		val sb = StringBuilder(m_Len * 3)
		for (i in 0 until m_Len) {
			val hex = String.format(" %02X", m_bMes[i])
			sb.append(hex)
		}
		return sb.toString()
	}

	constructor() {
		Clear()
	}

	constructor(aMes: CMesDisp) {
		Copy(aMes)
	}

	/**
	 * Copies only the first m_Len bytes of pk; bytes beyond that keep whatever this buffer held,
	 * and the read cursor is not copied, so call FrsParse before parsing the copy.
	 */
	fun Copy(pk: CMesDisp) {
		m_Len = pk.m_Len
		for (i in 0 until m_Len) {
			m_bMes[i] = pk.m_bMes[i]
		}
	}

	/**
	 * Returns the byte at offset 2 sign-extended, or 0 when nothing past the header has been
	 * written; the read cursor is not touched.
	 */
	fun TypMes(): Int {
		return if (m_Len > 2)
			m_bMes[2].toInt()
		else
			0
	}

	/**
	 * Starts a new message: Clear resets the length to 2, then the type goes in as one byte,
	 * leaving m_Len at 3 and the header at 03 00. Each Create_ method calls this first, so
	 * anything built earlier is lost.
	 */
	fun SetTypMes(aTyp: Int): Boolean {
		Clear()
		return Add(aTyp.toLong(), 1)
	}

	/**
	 * Zeroes all mxLen bytes, header included, and marks the message empty; the read cursor is not
	 * reset.
	 */
	fun Clear() {
		for (i in 0 until mxLen)
			m_bMes[i] = 0
		m_Len = 2
	}

	/**
	 * Writes m_Len low byte first, e.g. 300 (0x012C) becomes 2C 01; the count includes the header
	 * itself, so the header matches the content after every append.
	 */
	fun SaveLen() {
		m_bMes[0] = (m_Len and 0x00FF).toByte()
		m_bMes[1] = (m_Len and 0xFF00 shr 8).toByte()
	}

	/**
	 * Appends the first aLenData bytes of aData; if they would pass mxLen nothing is written and
	 * false is returned. aData must hold at least aLenData bytes and may be null only when
	 * aLenData is 0, since it is dereferenced inside the loop.
	 */
	fun Add(aData: ByteArray?, aLenData: Int): Boolean {
		if (m_Len + aLenData > mxLen)
			return false
		for (i in 0 until aLenData)
			m_bMes[m_Len + i] = aData!![i]
		m_Len += aLenData
		SaveLen()
		return true
	}

	/**
	 * Appends the low aLen bytes of aData, least significant first: Add(0x1234, 2) writes 34 12
	 * and Add(5, 4) writes 05 00 00 00. Without room nothing changes and false is returned.
	 */
	fun Add(aData: Long, aLen: Int): Boolean {
		if (aLen > mxLen - m_Len)
			return false

		if (aLen > 0) {
			m_bMes[m_Len++] = (aData and 255).toByte()
		}
		if (aLen > 1) {
			m_bMes[m_Len++] = (aData shr 8 and 255).toByte()
		}
		if (aLen > 2) {
			m_bMes[m_Len++] = (aData shr 16 and 255).toByte()
		}
		if (aLen > 3) {
			m_bMes[m_Len++] = (aData shr 24 and 255).toByte()
		}
		if (aLen > 4) {
			m_bMes[m_Len++] = (aData shr 32 and 255).toByte()
		}
		if (aLen > 5) {
			m_bMes[m_Len++] = (aData shr 40 and 255).toByte()
		}
		if (aLen > 6) {
			m_bMes[m_Len++] = (aData shr 48 and 255).toByte()
		}
		if (aLen > 7) {
			m_bMes[m_Len++] = (aData shr 56 and 255).toByte()
		}
		SaveLen()
		return true
	}

	/**
	 * Writes a one-byte count of UTF-16 code units, then the text as UTF-16LE, two bytes per unit,
	 * so "AB" becomes 02 41 00 42 00. The count goes through Add(Long, 1), so only its low byte is
	 * kept and texts of up to 255 units round-trip through Get(Array<String>). A null aStr throws
	 * at the !! before anything is written.
	 */
	fun Add(aStr: String?): Boolean {
		if (!Add(aStr?.length!!.toLong(), 1))
			return false
		if (aStr!!.length > 0) {
			// encode returns a ByteBuffer whose backing array can be longer than the encoded text,
			// so only length * 2 bytes are copied below, not bts.size.
			val bts = Charset.forName("UTF-16LE").encode(aStr).array()
			// If the array starts with the FF FE order mark, shift everything down by two so the
			// text begins at index 0.
			if (bts.size > 2 && bts[0] == 0xFF.toByte() && bts[1] == 0xFE.toByte()) {
				for (i in 0 until bts.size - 2)
					bts[i] = bts[i + 2]
			}
			// If the text does not fit, false is returned while the count byte written above stays
			// in the buffer.
			if (!Add(bts, aStr.length * 2))
				return false
		}
		return true
	}

	/**
	 * Takes calendar fields in the default time zone, or, when s_ConvertToUTC is set, in a fixed
	 * offset built from s_Bias minutes: 180 gives "GMT+03:00", -90 gives "GMT-01:30" and 0 gives
	 * "UTC". Get(Array<Date>) makes the same zone choice when reading back.
	 */
	fun Add(aData: Date?): Boolean {
		val clDt = Calendar.getInstance()
		clDt.time = aData
		if (s_ConvertToUTC) {
			var timeZ: String
			if (s_Bias > 0) {
				timeZ = String.format("GMT+%02d:%02d", s_Bias / 60, s_Bias % 60)
			} else if (s_Bias < 0) {
				timeZ = String.format("GMT-%02d:%02d", -s_Bias / 60, -s_Bias % 60)
			} else {
				timeZ = "UTC"
			}
			clDt.timeZone = TimeZone.getTimeZone(timeZ)
		}
		// Only fields down to seconds go into WrapDate, so milliseconds are dropped. Calendar
		// months run 0..11 and WrapDate receives 1..12, hence the +1 that Get(Array<Date>) undoes.
		val w = WrapDate(clDt[Calendar.YEAR],
				clDt[Calendar.MONTH] + 1,
				clDt[Calendar.DAY_OF_MONTH],
				clDt[Calendar.HOUR_OF_DAY],
				clDt[Calendar.MINUTE],
				clDt[Calendar.SECOND])
		// The encoded value is appended through whichever Add overload matches the type of w.m_dt;
		// the reader fetches it with Get(DoubleArray).
		return Add(w.m_dt)
	}

	/**
	 * ByteBuffer writes big-endian, so the four swaps reverse the eight bytes: 1.0 (3F F0 00 00 00
	 * 00 00 00) goes out as 00 00 00 00 00 00 F0 3F.
	 */
	fun Add(aArg: Double): Boolean {
		val byBuff = ByteBuffer.allocate(8).putDouble(aArg).array()
		// обратный порядок байтов (little-endian)
		var bb = byBuff[7]
		byBuff[7] = byBuff[0]
		byBuff[0] = bb
		bb = byBuff[6]
		byBuff[6] = byBuff[1]
		byBuff[1] = bb
		bb = byBuff[5]
		byBuff[5] = byBuff[2]
		byBuff[2] = bb
		bb = byBuff[4]
		byBuff[4] = byBuff[3]
		byBuff[3] = bb
		return Add(byBuff, byBuff.size)
	}

	/**
	 * Writes 16 bytes. The most significant half goes out as a 4-byte, a 2-byte and a 2-byte
	 * group, each reversed, and the least significant half goes out big-endian.
	 * 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66 88 99 AA BB CC DD EE
	 * FF.
	 */
	fun Add(aUUID: UUID): Boolean {
		val bb = aUUID.leastSignificantBits
		val aa = aUUID.getMostSignificantBits()
		val byBuff = byteArrayOf(((aa shr 32) and (0xFF).toLong()).toByte(), ((aa shr 40) and (0xFF).toLong()).toByte(), ((aa shr 48) and (0xFF).toLong()).toByte(), ((aa shr 56) and (0xFF).toLong()).toByte(), ((aa shr 16) and (0xFF).toLong()).toByte(), ((aa shr 24) and (0xFF).toLong()).toByte(), (aa and (0xFF).toLong()).toByte(), ((aa shr 8) and (0xFF).toLong()).toByte(), ((bb shr 56) and (0xFF).toLong()).toByte(), ((bb shr 48) and (0xFF).toLong()).toByte(), ((bb shr 40) and (0xFF).toLong()).toByte(), ((bb shr 32) and (0xFF).toLong()).toByte(), ((bb shr 24) and (0xFF).toLong()).toByte(), ((bb shr 16) and (0xFF).toLong()).toByte(), ((bb shr 8) and (0xFF).toLong()).toByte(), (bb and (0xFF).toLong()).toByte())
		return Add(byBuff, 16)
	}

	/**
	 * Rewinds the cursor to byte 2 and, if a type byte is present, returns it sign-extended with
	 * the cursor left on the first field at byte 3. An empty message returns 0, equal to tmNone,
	 * so every Parse_ type check fails on it.
	 */
	fun FrsParse(): Int {
		m_LenGet = 2
		if (m_LenGet < m_Len) {
			m_LenGet += 1
			return m_bMes[2].toInt()
		}
		return 0
	}

	/**
	 * Copies aLenData bytes from the cursor into aData from index 0 and advances the cursor. The
	 * bound is m_Len, so reads stop at what was written; on failure nothing is copied and the
	 * cursor stays put.
	 */
	fun Get(aData: ByteArray, aLenData: Int): Boolean {
		if (m_LenGet + aLenData > m_Len) return false
		for (i in 0 until aLenData)
			aData[i] = m_bMes[m_LenGet + i]
		m_LenGet += aLenData
		return true
	}

	/**
	 * Same check and copy, but filling aData from aOffset; Get(Array<String>) uses this to leave
	 * two bytes free for an order mark.
	 */
	fun Get(aData: ByteArray, aOffset: Int, aLenData: Int): Boolean {
		if (m_LenGet + aLenData > m_Len) return false
		for (i in 0 until aLenData)
			aData[i + aOffset] = m_bMes[m_LenGet + i]
		m_LenGet += aLenData
		return true
	}

	/**
	 * Assembles up to four bytes, least significant first, into aData[0], so bytes 2C 01 with aLen
	 * 2 give 300. The masks matter because Byte.toInt sign-extends: FF would otherwise become -1
	 * and set all higher bits. With aLen 4, a set top bit yields a negative Int, and aLen 0 leaves
	 * aData[0] unchanged.
	 */
	fun Get(aData: IntArray, aLen: Int): Boolean {
		if (m_LenGet + aLen > m_Len) return false
		if (aLen > 0) {
			aData[0] = (m_bMes[m_LenGet++].toInt() and 255).toInt()
		}
		if (aLen > 1) {
			aData[0] = aData[0] or ((m_bMes[m_LenGet++].toInt() shl 8) and 0xFF00).toInt()
		}
		if (aLen > 2) {
			aData[0] = aData[0] or ((m_bMes[m_LenGet++].toInt() shl 16) and 0xFF0000).toInt()
		}
		if (aLen > 3) {
			aData[0] = aData[0] or ((m_bMes[m_LenGet++].toInt() shl 24) and 0xFF000000.toInt()).toInt()
		}
		return true
	}

	/**
	 * Same scheme for up to eight bytes into a Long. The final mask, 0xFFFFFFFFFFFFFF inverted,
	 * equals 0xFF00000000000000 and keeps only the top byte.
	 */
	fun Get(aData: LongArray, aLen: Int): Boolean {
		if (m_LenGet + aLen > m_Len) return false
		if (aLen > 0) {
			aData[0] = m_bMes[m_LenGet++].toLong() and 0xFFL
		}
		if (aLen > 1) {
			aData[0] = aData[0] or ((m_bMes[m_LenGet++].toLong() shl 8) and 0xFF00L)
		}
		if (aLen > 2) {
			aData[0] = aData[0] or ((m_bMes[m_LenGet++].toLong() shl 16) and 0xFF0000L)
		}
		if (aLen > 3) {
			aData[0] = aData[0] or ((m_bMes[m_LenGet++].toLong() shl 24) and 0xFF000000L)
		}
		if (aLen > 4) {
			aData[0] = aData[0] or ((m_bMes[m_LenGet++].toLong() shl 32) and 0xFF00000000L)
		}
		if (aLen > 5) {
			aData[0] = aData[0] or ((m_bMes[m_LenGet++].toLong() shl 40) and 0xFF0000000000L)
		}
		if (aLen > 6) {
			aData[0] = aData[0] or ((m_bMes[m_LenGet++].toLong() shl 48) and 0xFF000000000000L)
		}
		if (aLen > 7) {
			aData[0] = aData[0] or ((m_bMes[m_LenGet++].toLong() shl 56) and 0xFFFFFFFFFFFFFFL.inv())
		}
		return true
	}

	/**
	 * Reads the count byte, then count * 2 bytes into a buffer two bytes longer. It puts FF FE in
	 * front and decodes as UTF-16, which reads that mark as little-endian. Count 2 followed by 41
	 * 00 42 00 gives "AB", and count 0 gives an empty string. On failure aStr[0] is unchanged, but
	 * the cursor may already be past the count byte.
	 */
	fun Get(aStr: Array<String>): Boolean {
		var len = IntArray(1)
		if (!Get(len, 1)) return false
		val bytes = ByteArray(len[0] * 2 + 2)
		if (!Get(bytes, 2, len[0] * 2)) return false
		bytes[0] = 0xFF.toByte()
		bytes[1] = 0xFE.toByte()
		val str = Charset.forName("UTF-16").decode(ByteBuffer.wrap(bytes)).toString()
		aStr[0] = str
		return true
	}

	/**
	 * Decodes the value from Get(DoubleArray) with WrapDate and sets its fields with milliseconds
	 * zeroed. It picks the same zone as Add(Date) before the instant is taken from clDt.time. The
	 * result goes into the Date already held in aData[0], which must not be null; on false that
	 * Date is untouched.
	 */
	fun Get(aData: Array<java.util.Date>): Boolean {
		val dt = doubleArrayOf(0.0)
		if (Get(dt)) {
			val clDt = Calendar.getInstance()
			val w = WrapDate(dt[0])
			// WrapDate months are 1..12 while Calendar expects 0..11.
			clDt[w.m_yr, w.m_mon - 1, w.m_day, w.m_hour, w.m_min] = w.m_sec
			clDt[Calendar.MILLISECOND] = 0
			if (s_ConvertToUTC) {
				var timeZ:String
				if (s_Bias > 0) {
					timeZ = String.format("GMT+%02d:%02d", s_Bias / 60, s_Bias % 60)
				} else if (s_Bias < 0) {
					timeZ = String.format("GMT-%02d:%02d", -s_Bias / 60, -s_Bias % 60)
				} else {
					timeZ = "UTC"
				}
				clDt.timeZone = TimeZone.getTimeZone(timeZ)
			}
			aData[0].time = clDt.time.time
			return true
		}
		return false
	}

	/**
	 * Reverses the eight stored little-endian bytes back to ByteBuffer's big-endian order before
	 * decoding, the inverse of Add(Double).
	 */
	fun Get(aAdg: DoubleArray): Boolean {
		val byBuff = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
		if (!Get(byBuff, 8)) return false
		// обратный порядок байтов (little-endian)
		var bb = byBuff[7]
		byBuff[7] = byBuff[0]
		byBuff[0] = bb
		val b1 = byBuff[6]
		byBuff[6] = byBuff[1]
		byBuff[1] = b1
		val b2 = byBuff[5]
		byBuff[5] = byBuff[2]
		byBuff[2] = b2
		val b3 = byBuff[4]
		byBuff[4] = byBuff[3]
		byBuff[3] = b3
		aAdg[0] = ByteBuffer.wrap(byBuff).double
		return true
	}

	/**
	 * Undoes the Add(UUID) order: bytes 0-3 give bits 32-63 of the high half, 4-5 bits 16-31, 6-7
	 * bits 0-15, and bytes 8-15 the low half big-endian. The 0xFF masks stop sign extension from
	 * filling upper bits.
	 */
	fun Get(aUUID: Array<UUID?>): Boolean {
		val buff = ByteArray(16)
		if (!Get(buff, 16)) return false
		val aa = ((buff[0].toLong() and 0xFF) shl 32) or
				((buff[1].toLong() and 0xFF) shl 40) or
				((buff[2].toLong() and 0xFF) shl 48) or
				((buff[3].toLong() and 0xFF) shl 56) or
				((buff[4].toLong() and 0xFF) shl 16) or
				((buff[5].toLong() and 0xFF) shl 24) or
				(buff[6].toLong() and 0xFF) or
				((buff[7].toLong() and 0xFF) shl 8)
		val bb = ((buff[8].toLong() and 0xFF) shl 56) or
				((buff[9].toLong() and 0xFF) shl 48) or
				((buff[10].toLong() and 0xFF) shl 40) or
				((buff[11].toLong() and 0xFF) shl 32) or
				((buff[12].toLong() and 0xFF) shl 24) or
				((buff[13].toLong() and 0xFF) shl 16) or
				((buff[14].toLong() and 0xFF) shl 8) or
				(buff[15].toLong() and 0xFF)
		aUUID[0] = UUID(aa, bb)
		return true
	}

	/**
	 * True only for a type code strictly between 0 and 255, so an empty message, type 0, is not
	 * valid.
	 */
	fun IsValid(): Boolean {
		return TypMes() > 0 && TypMes() < 255
	}


	/**
	 * Length without the two header bytes but with the type byte, so a message holding only a type
	 * gives 1.
	 */
	fun LenData(): Int {
		return m_Len - 2
	}
	/**
	 * Returns a fresh copy of everything after the header, type byte first.
	 */
	fun Data(): ByteArray {
		val len = LenData()
		val buf = ByteArray(LenData())
		for (i in 0 until len)
			buf[i] = m_bMes[2 + i]
		return buf
	}

	/**
	 * Type, then the token as a counted UTF-16 string, then aPlatforma as one byte.
	 */
	fun Create_GetParCfgEx(aToken: String, aPlatforma: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetParCfg))
			return false
		if (!Add(aToken))
			return false
		return Add(aPlatforma.toLong(), 1)
	}
	/**
	 * Outputs are zeroed first, so anything not read stays 0. A 2-byte aTotalLift and a 4-byte
	 * aCRC are required. The two 4-byte fields after them have their Get results ignored, so a
	 * message ending after the CRC still returns true.
	 */
	fun Parse_ParCfg(aTotalLift: IntArray, aCRC: IntArray, aFlags: IntArray, aBias: IntArray): Boolean {
		aTotalLift[0] = 0
		aCRC[0] = 0
		aFlags[0] = 0
		aBias[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmParCfg)
			return false
		if (!Get(aTotalLift, 2))
			return false
		if (!Get(aCRC, 4))
			return false
		// флаги и смещение необязательны
		Get(aFlags, 4)
		Get(aBias, 4)
		return true
	}

	/**
	 * Field order is record number 4 bytes, event code 8, lift code 4, time via Add(Date), flags
	 * 4, then aIconLift, aIconEvent, aTypEvent and aTabSK one byte each, aNumSK 2 bytes. The aSost
	 * data follows as a count byte plus bytes, then the legend string. aSost is copied into a
	 * 64-byte buffer before SetTypMes clears the message.
	 */
	fun Create_Event(aNumRec: Int,
					 aCodEvent: Long,
					 aCodLift: Int,
					 aTime: java.util.Date?,
					 aFlags: Int,
					 aIconLift: Int,
					 aIconEvent: Int,
					 aTypEvent: Int,
					 aTabSK: Int,
					 aNumSK: Int,
					 aSost: CSostDev,
					 aLegend: String?): Boolean {
		val size = 64
		val buf: ByteArray = ByteArray(size)
		val len = aSost.GetData(buf, size)
		if (!SetTypMes(CMesDisp.typMes.tmEvent))
			return false
		if (!Add(aNumRec.toLong(), 4))
			return false
		if (!Add(aCodEvent, 8))
			return false
		if (!Add(aCodLift.toLong(), 4))
			return false
		if (!Add(aTime))
			return false
		if (!Add(aFlags.toLong(), 4))
			return false
		if (!Add(aIconLift.toLong(), 1))
			return false
		if (!Add(aIconEvent.toLong(), 1))
			return false
		if (!Add(aTypEvent.toLong(), 1))
			return false
		if (!Add(aTabSK.toLong(), 1))
			return false
		if (!Add(aNumSK.toLong(), 2))
			return false
		if (!Add(len.toLong(), 1))
			return false
		if (!Add(buf, len))
			return false
		return Add(aLegend)
	}
	/**
	 * Every output is reset first, aSost through Clear and aTime[0] to the epoch, so aTime[0] must
	 * already hold a Date. The aSost bytes go to aSost.SetData only after the legend has been
	 * read, so a failure at any field leaves aSost cleared.
	 */
	fun Parse_Event(aNumRec: IntArray,
					aCodEvent: LongArray,
					aCodLift: IntArray,
					aTime: Array<java.util.Date>,
					aFlags: IntArray,
					aIconLift: IntArray,
					aIconEvent: IntArray,
					aTypEvent: IntArray,
					aTabSK: IntArray,
					aNumSK: IntArray,
					aSost: CSostDev,
					aLegend: Array<String>): Boolean {
		val aLen = intArrayOf(0)
		val byBuff = ByteArray(64)

		aNumRec[0] = 0
		aCodEvent[0] = 0
		aCodLift[0] = 0
		aTime[0].time = 0
		aFlags[0] = 0
		aIconLift[0] = 0
		aIconEvent[0] = 0
		aTypEvent[0] = 0
		aTabSK[0] = 0
		aNumSK[0] = 0
		aSost.Clear()
		aLegend[0] = ""
		if (FrsParse() != CMesDisp.typMes.tmEvent)
			return false
		if (!Get(aNumRec, 4))
			return false
		if (!Get(aCodEvent, 8))
			return false
		if (!Get(aCodLift, 4))
			return false
		if (!Get(aTime))
			return false
		if (!Get(aFlags, 4))
			return false
		if (!Get(aIconLift, 1))
			return false
		if (!Get(aIconEvent, 1))
			return false
		if (!Get(aTypEvent, 1))
			return false
		if (!Get(aTabSK, 1))
			return false
		if (!Get(aNumSK, 2))
			return false
		if (!Get(aLen, 1))
			return false
		// The count comes from the message itself; anything above the 64-byte local buffer is
		// refused before copying.
		if (aLen[0] > byBuff.size)
			return false
		if (!Get(byBuff, aLen[0]))
			return false
		if (!Get(aLegend))
			return false
		aSost.SetData(byBuff, 0, aLen[0])
		return true
	}
	/**
	 * Reads a 4-byte code, a 4-byte option, then a count byte and that many bytes into aOption2.
	 * The count is checked against aMaxLenOption2 rather than aOption2.size, so callers must pass
	 * a limit no larger than the array.
	 */
	fun Parse_Notif(aCodNotif: IntArray,
					aOption: IntArray,
					aLenOption2: IntArray,
					aOption2: ByteArray,
					aMaxLenOption2: Int): Boolean {
		aCodNotif[0] = 0
		aOption[0] = 0
		aLenOption2[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmNotif)
			return false
		if (!Get(aCodNotif, 4))
			return false
		if (!Get(aOption, 4))
			return false
		if (!Get(aLenOption2, 1))
			return false
		if (aLenOption2[0] > aMaxLenOption2)
			return false
		return Get(aOption2, aLenOption2[0])
	}

	/**
	 * Type-only message: the packet is just the header and one type byte, like the other Create_
	 * methods that take no arguments.
	 */
	fun Create_Refresh(): Boolean {
		return SetTypMes(CMesDisp.typMes.tmRefrDev)
	}

	/**
	 * Lift code as 4 bytes, then aTyp as one byte; Create_SubscMsg uses the same layout under its
	 * own type.
	 */
	fun Create_SubscDial(aCodLift: Int, aTyp: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmSubscDial))
			return false
		if (!Add(aCodLift.toLong(), 4))
			return false
		return Add(aTyp.toLong(), 1)
	}

	fun Create_GetGroupErr(aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetGroupErr))
			return false
		return Add(aCodLift.toLong(), 4)
	}
	/**
	 * Expects a 4-byte lift code and a 4-byte mask; both outputs stay 0 if the type byte does not
	 * match.
	 */
	fun Parse_GroupErr(aCodLift: IntArray, aMask: IntArray): Boolean {
		aCodLift[0] = 0
		aMask[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmGroupErr)
			return false
		if (!Get(aCodLift, 4))
			return false
		return Get(aMask, 4)
	}

	/**
	 * Carries only the 4-byte lift code after the type byte, as do several other requests below.
	 */
	fun Create_OpenScanState(aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmOpenScanState))
			return false
		return Add(aCodLift.toLong(), 4)
	}

	fun Create_GetNextState(aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetNextState))
			return false
		return Add(aCodLift.toLong(), 4)
	}
	/**
	 * Lift code 4 bytes, then flags, bit and group one byte each, then a counted legend string;
	 * all outputs are reset first.
	 */
	fun Parse_NextState(aCodLift: IntArray,
						aFlags: IntArray,
						aBit: IntArray,
						aGroup: IntArray,
						aLegend: Array<String>): Boolean {
		aCodLift[0] = 0
		aFlags[0] = 0
		aBit[0] = 0
		aGroup[0] = 0
		aLegend[0] = ""
		if (FrsParse() != CMesDisp.typMes.tmNextState)
			return false
		if (!Get(aCodLift, 4))
			return false
		if (!Get(aFlags, 1))
			return false
		if (!Get(aBit, 1))
			return false
		if (!Get(aGroup, 1))
			return false
		return Get(aLegend)
	}

	fun Create_GetStateCar(aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetStateCar))
			return false
		return Add(aCodLift.toLong(), 4)
	}
	fun Parse_StateCar(aCodLift: IntArray, aLegend: Array<String>): Boolean {
		aCodLift[0] = 0
		aLegend[0] = ""
		if (FrsParse() != CMesDisp.typMes.tmStateCar)
			return false
		if (!Get(aCodLift, 4))
			return false
		return Get(aLegend)
	}

	fun Create_CleanErr(aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmCleanErr))
			return false
		return Add(aCodLift.toLong(), 4)
	}
	/**
	 * Lift code, flags byte, count byte aLenMask, then aLenMask bytes of aMask; aMask may be null
	 * only when aLenMask is 0.
	 */
	fun Create_MngOutput(aCodLift: Int, aFlags: Int, aLenMask: Int, aMask: ByteArray?): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmMngOutput))
			return false
		if (!Add(aCodLift.toLong(), 4))
			return false
		if (!Add(aFlags.toLong(), 1))
			return false
		if (!Add(aLenMask.toLong(), 1))
			return false
		return Add(aMask, aLenMask)
	}
	fun Create_GradOff(aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGradOff))
			return false
		return Add(aCodLift.toLong(), 4)
	}
	fun Create_TestGGS(aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmTestGGS))
			return false
		return Add(aCodLift.toLong(), 4)
	}
	/**
	 * Checks for the same type code that Create_TestGGS writes, then reads the 4-byte lift code.
	 */
	fun Parse_TestGGS(aCodLift: IntArray): Boolean {
		aCodLift[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmTestGGS)
			return false
		return Get(aCodLift, 4)
	}

	fun Create_Suspend(aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmSuspend))
			return false
		return Add(aCodLift.toLong(), 4)
	}
	fun Parse_Suspend(aCodLift: IntArray): Boolean {
		aCodLift[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmSuspend)
			return false
		return Get(aCodLift, 4)
	}

	/**
	 * Start and end dates first, then lift code, mask and flags at 4 bytes each, aTypEvent and
	 * aTabSK one byte each, and aNumSK 2 bytes. Three counted strings end the message. A null
	 * string throws inside Add(String).
	 */
	fun Create_OpenLog(aDatBeg: java.util.Date?,
					   aDatEnd: java.util.Date?,
					   aCodLift: Int,
					   aMaskFlags: Int,
					   aFlags: Int,
					   aTypEvent: Int,
					   aTabSK: Int,
					   aNumSK: Int,
					   aOwner: String?,
					   aMehan: String?,
					   aSubMessage: String?): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmOpenLog))
			return false
		if (!Add(aDatBeg))
			return false
		if (!Add(aDatEnd))
			return false
		if (!Add(aCodLift.toLong(), 4))
			return false
		if (!Add(aMaskFlags.toLong(), 4))
			return false
		if (!Add(aFlags.toLong(), 4))
			return false
		if (!Add(aTypEvent.toLong(), 1))
			return false
		if (!Add(aTabSK.toLong(), 1))
			return false
		if (!Add(aNumSK.toLong(), 2))
			return false
		if (!Add(aOwner))
			return false
		if (!Add(aMehan))
			return false
		return Add(aSubMessage)
	}
	/**
	 * Return code and record total, 4 bytes each; Parse_StateOpenStatist and Parse_StateOpenErr
	 * read the same layout under their own type codes.
	 */
	fun Parse_StateOpenLog(aRetCod: IntArray, aTotRec: IntArray): Boolean {
		aRetCod[0] = 0
		aTotRec[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmStateOpenLog)
			return false
		if (!Get(aRetCod, 4))
			return false
		return Get(aTotRec, 4)
	}

	fun Create_GetEventLog(aNumRec: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetEventLog))
			return false
		return Add(aNumRec.toLong(), 4)
	}
	fun Create_CloseLog(): Boolean {
		return SetTypMes(CMesDisp.typMes.tmCloseLog)
	}

	fun Create_CloseLink(): Boolean {
		return SetTypMes(CMesDisp.typMes.tmCloseLink)
	}

	/**
	 * Fills aAccess[0..2] from three 4-byte words, then reads aTotalLift (2 bytes) and aCRC (4
	 * bytes). An optional count byte may follow with further words placed after the first three,
	 * clamped to aMaxLenAccess, and words past the clamp are left unread. With aMaxLenAccess 5 and
	 * a count of 4, only two words are read and aLenAccess ends at 5. Without the count byte the
	 * result is still true with aLenAccess 3.
	 */
	fun Parse_OpenLinkEx(aLenAccess: IntArray, aAccess: IntArray, aMaxLenAccess: Int, aTotalLift: IntArray, aCRC: IntArray): Boolean {
		val buf = IntArray(1)

		aLenAccess[0] = 3
		aTotalLift[0] = 0
		aCRC[0] = 0
		for (i in 0 until aMaxLenAccess)
			aAccess[i] = 0
		if (FrsParse() != CMesDisp.typMes.tmOpenLink)
			return false
		if (!Get(buf, 4))
			return false
		aAccess[0] = buf[0]
		if (!Get(buf, 4))
			return false
		aAccess[1] = buf[0]
		if (!Get(buf, 4))
			return false
		aAccess[2] = buf[0]
		if (!Get(aTotalLift, 2))
			return false
		if (!Get(aCRC, 4))
			return false
		val cnt = IntArray(1)
		if (Get(cnt, 1)) {
			if (aLenAccess[0] + cnt[0] > aMaxLenAccess)
				cnt[0] = aMaxLenAccess - aLenAccess[0]
			for (i in 0 until cnt[0]) {
				if (!Get(buf, 4))
					return false
				aAccess[3 + i] = buf[0]
			}
			aLenAccess[0] += cnt[0]
		}
		return true
	}

	@JvmOverloads
	fun Create_GetConfig(aNumFrag: Int = -1): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetConfig))
			return false
		return if (aNumFrag == -1) true else Add(aNumFrag.toLong(), 2)
	}
	/**
	 * Fragment number and fragment total as 2 bytes each, then the body as a counted string, so
	 * each fragment's body is bounded by the one-byte count.
	 */
	fun Parse_Config(aNumFrag: IntArray, aTotFrag: IntArray, aBody: Array<String>): Boolean {
		aNumFrag[0] = 0
		aTotFrag[0] = 0
		aBody[0] = ""
		if (FrsParse() != CMesDisp.typMes.tmConfig)
			return false
		if (!Get(aNumFrag, 2))
			return false
		if (!Get(aTotFrag, 2))
			return false
		return Get(aBody)
	}

	fun Create_GetTypLU(aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetTypLU))
			return false
		return Add(aCodLift.toLong(), 4)
	}
	fun Parse_TypLU(aCodLift: IntArray, aLegend: Array<String>): Boolean {
		aCodLift[0] = 0
		aLegend[0] = ""
		if (FrsParse() != CMesDisp.typMes.tmTypLU)
			return false
		if (!Get(aCodLift, 4))
			return false
		return Get(aLegend)
	}

	/**
	 * Lift code first, then the two dates; Create_OpenErr uses the same order, while
	 * Create_OpenLog puts the dates first.
	 */
	fun Create_OpenStatist(aCodLift: Int, aDatBeg: java.util.Date?, aDatEnd: java.util.Date?): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmOpenStatist))
			return false
		if (!Add(aCodLift.toLong(), 4))
			return false
		if (!Add(aDatBeg))
			return false
		return Add(aDatEnd)
	}
	fun Parse_StateOpenStatist(aRetCod: IntArray, aTotRec: IntArray): Boolean {
		aRetCod[0] = 0
		aTotRec[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmStateOpenStatist)
			return false
		if (!Get(aRetCod, 4))
			return false
		return Get(aTotRec, 4)
	}
	/**
	 * Record number then lift code, 4 bytes each; Create_GetErr uses the same layout.
	 */
	fun Create_GetStatist(aNumRec: Int, aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetStatist))
			return false
		if (!Add(aNumRec.toLong(), 4))
			return false
		return Add(aCodLift.toLong(), 4)
	}
	/**
	 * Record number, lift code, aCodDB, the time, then aNumOnMain, aTimOnMain, aNumOnDoor and
	 * aTimOnDoor, all integers 4 bytes. Outputs are zeroed first, and aTime[0] must be an existing
	 * Date.
	 */
	fun Parse_Statist(aNumRec: IntArray,
					  aCodLift: IntArray,
					  aCodDB: IntArray,
					  aTime: Array<java.util.Date>,
					  aNumOnMain: IntArray,
					  aTimOnMain: IntArray,
					  aNumOnDoor: IntArray,
					  aTimOnDoor: IntArray): Boolean {
		aNumRec[0] = 0
		aTime[0].time = 0
		aNumOnMain[0] = 0
		aTimOnMain[0] = 0
		aNumOnDoor[0] = 0
		aTimOnDoor[0] = 0
		aCodLift[0] = 0
		aCodDB[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmStatist)
			return false
		if (!Get(aNumRec, 4))
			return false
		if (!Get(aCodLift, 4))
			return false
		if (!Get(aCodDB, 4))
			return false
		if (!Get(aTime))
			return false
		if (!Get(aNumOnMain, 4))
			return false
		if (!Get(aTimOnMain, 4))
			return false
		if (!Get(aNumOnDoor, 4))
			return false
		return Get(aTimOnDoor, 4)
	}

	fun Create_CloseStatist(): Boolean {
		return SetTypMes(CMesDisp.typMes.tmCloseStatist)
	}

	fun Create_OpenErr(aCodLift: Int, aDatBeg: java.util.Date?, aDatEnd: java.util.Date?): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmOpenErr))
			return false
		if (!Add(aCodLift.toLong(), 4))
			return false
		if (!Add(aDatBeg))
			return false
		return Add(aDatEnd)
	}
	fun Parse_StateOpenErr(aRetCod: IntArray, aTotRec: IntArray): Boolean {
		aRetCod[0] = 0
		aTotRec[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmStateOpenErr)
			return false
		if (!Get(aRetCod, 4))
			return false
		return Get(aTotRec, 4)
	}

	fun Create_GetErr(aNumRec: Int, aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetErr))
			return false
		if (!Add(aNumRec.toLong(), 4))
			return false
		return Add(aCodLift.toLong(), 4)
	}
	/**
	 * Four 4-byte fields and the time, then a count byte and that many bytes into aData. The count
	 * is refused above aMaxLenData, which callers must keep within aData.size.
	 */
	fun Parse_Err(aNumRec: IntArray,
				  aCodLift: IntArray,
				  aCodDB: IntArray,
				  aFlags: IntArray,
				  aTime: Array<java.util.Date>,
				  aLenData: IntArray,
				  aData: ByteArray,
				  aMaxLenData: Int): Boolean {
		aNumRec[0] = 0
		aCodLift[0] = 0
		aCodDB[0] = 0
		aFlags[0] = 0
		aTime[0].time = 0
		aLenData[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmErr)
			return false
		if (!Get(aNumRec, 4))
			return false
		if (!Get(aCodLift, 4))
			return false
		if (!Get(aCodDB, 4))
			return false
		if (!Get(aFlags, 4))
			return false
		if (!Get(aTime))
			return false
		if (!Get(aLenData, 1))
			return false
		if (aLenData[0] > aMaxLenData)
			return false
		return Get(aData, aLenData[0])
	}

	/**
	 * aCodDB, aMask and aFlags, 4 bytes each; Parse_StateErr reads back the same type code and
	 * layout.
	 */
	fun Create_StateErr(aCodDB: Int, aMask: Int, aFlags: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmStateErr))
			return false
		if (!Add(aCodDB.toLong(), 4))
			return false
		if (!Add(aMask.toLong(), 4))
			return false
		return Add(aFlags.toLong(), 4)
	}
	fun Parse_StateErr(aCodDB: IntArray, aMask: IntArray, aFlags: IntArray): Boolean {
		aCodDB[0] = 0
		aMask[0] = 0
		aFlags[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmStateErr)
			return false
		if (!Get(aCodDB, 4))
			return false
		if (!Get(aMask, 4))
			return false
		return Get(aFlags, 4)
	}

	fun Create_CloseErr(): Boolean {
		return SetTypMes(CMesDisp.typMes.tmCloseErr)
	}

	/**
	 * Lift code, priority byte, a count byte, then aLenMsg bytes of aMsg.
	 */
	fun Create_SendMsg(aCodLift: Int, aPrior: Int, aLenMsg: Int, aMsg: ByteArray): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmSendMsg))
			return false
		if (!Add(aCodLift.toLong(), 4))
			return false
		if (!Add(aPrior.toLong(), 1))
			return false
		if (!Add(aLenMsg.toLong(), 1))
			return false
		return Add(aMsg, aLenMsg)
	}
	fun Create_SubscMsg(aCodLift: Int, aTyp: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmSubscMsg))
			return false
		if (!Add(aCodLift.toLong(), 4))
			return false
		return Add(aTyp.toLong(), 1)
	}
	/**
	 * The tmMsg layout has no priority byte: lift code, count byte, then that many bytes, refused
	 * above aMaxLenMsg.
	 */
	fun Parse_Msg(aCodLift: IntArray, aLenMsg: IntArray, aMsg: ByteArray, aMaxLenMsg: Int): Boolean {
		aCodLift[0] = 0
		aLenMsg[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmMsg)
			return false
		if (!Get(aCodLift, 4))
			return false
		if (!Get(aLenMsg, 1))
			return false
		if (aLenMsg[0] > aMaxLenMsg)
			return false
		return Get(aMsg, aLenMsg[0])
	}
	fun Create_GetParamStatict(aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetParamStatict))
			return false
		return Add(aCodLift.toLong(), 4)
	}

	/**
	 * Only aCodLift is reset, so aDatEnd and aIntervalSec keep earlier values if parsing stops
	 * before them; aDatEnd[0] must already hold a Date.
	 */
	fun Parse_ParamStatict(aCodLift: IntArray, aDatEnd: Array<java.util.Date>, aIntervalSec: DoubleArray): Boolean {
		aCodLift[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmParamStatict)
			return false
		if (!Get(aCodLift, 4))
			return false
		if (!Get(aDatEnd))
			return false
		return Get(aIntervalSec)
	}

	/**
	 * True when the type byte matches; anything after it is ignored, as in the two type-only
	 * checks below.
	 */
	fun Parse_Execution(): Boolean {
		return FrsParse() == CMesDisp.typMes.tmExecution
	}

	fun Create_BegExecution(): Boolean {
		return SetTypMes(CMesDisp.typMes.tmBegExecution)
	}
	fun Parse_BegExecution(): Boolean {
		return FrsParse() == CMesDisp.typMes.tmBegExecution
	}

	fun Create_EndExecution(): Boolean {
		return SetTypMes(CMesDisp.typMes.tmEndExecution)
	}
	fun Parse_EndExecution(): Boolean {
		return FrsParse() == CMesDisp.typMes.tmEndExecution
	}

	fun Create_ChangeUser(aLenPack: Int, aPack: ByteArray): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmChangeUser))
			return false
		if (!Add(aLenPack.toLong(), 1))
			return false
		return Add(aPack, aLenPack)
	}
	/**
	 * A count byte then that many bytes, refused above aMaxLenPack, which must not exceed
	 * aPack.size; this mirrors Create_ChangeUser.
	 */
	fun Parse_ChangeUser(aLenPack: IntArray, aPack: ByteArray, aMaxLenPack: Int): Boolean {
		aLenPack[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmChangeUser)
			return false
		if (!Get(aLenPack, 1))
			return false
		if (aLenPack[0] > aMaxLenPack)
			return false
		return Get(aPack, aLenPack[0])
	}

	fun Create_ResChangeUser(aResult: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmResChangeUser))
			return false
		return Add(aResult.toLong(), 1)
	}
	/**
	 * One byte, zeroed first so a type mismatch leaves 0.
	 */
	fun Parse_ResChangeUser(aResult: IntArray): Boolean {
		aResult[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmResChangeUser)
			return false
		return Get(aResult, 1)
	}

	/**
	 * Lift code 4 bytes, aTyp byte, count byte, aLenVoice bytes of aVoice, aNumPoint byte, then
	 * the 16-byte identifier in Add(UUID) order.
	 */
	fun Create_VoiceExt(aCodLift: Int, aTyp: Int, aLenVoice: Int, aVoice: ByteArray, aNumPoint: Int, aID: UUID): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmVoice))
			return false
		if (!Add(aCodLift.toLong(), 4))
			return false
		if (!Add(aTyp.toLong(), 1))
			return false
		if (!Add(aLenVoice.toLong(), 1))
			return false
		if (!Add(aVoice, aLenVoice))
			return false
		if (!Add(aNumPoint.toLong(), 1))
			return false
		return Add(aID)
	}
	/**
	 * Reads the Create_VoiceExt layout back. aNumPoint and aID are not reset first, so they keep
	 * old values if parsing stops early, and voice data is refused above aMaxLenVoice.
	 */
	fun Parse_VoiceExt(aCodLift: IntArray, aTyp: IntArray, aLenVoice: IntArray, aVoice: ByteArray, aMaxLenVoice: Int,
					   aNumPoint: IntArray, aID: Array<UUID?>): Boolean {
		aCodLift[0] = 0
		aTyp[0] = 0
		aLenVoice[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmVoice)
			return false
		if (!Get(aCodLift, 4))
			return false
		if (!Get(aTyp, 1))
			return false
		if (!Get(aLenVoice, 1))
			return false
		if (aLenVoice[0] > aMaxLenVoice)
			return false
		if (!Get(aVoice, aLenVoice[0]))
			return false
		if (!Get(aNumPoint, 1))
			return false
		return Get(aID)
	}
	/**
	 * Node code 4 bytes, node type 1 byte, flags 4 bytes.
	 */
	fun Create_GetStatLUNode(aCodNode: Int, aTypNode: Int, aFlags: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetStatLUNode))
			return false
		if (!Add(aCodNode.toLong(), 4))
			return false
		if (!Add(aTypNode.toLong(), 1))
			return false
		return Add(aFlags.toLong(), 4)
	}
	/**
	 * Node code and type, then seven 4-byte counters in parameter order; every output is zeroed
	 * first.
	 */
	fun Parse_StatLUNode(aCodNode: IntArray,
						 aTypNode: IntArray,
						 aAll: IntArray,
						 aCntr: IntArray,
						 aUnknown: IntArray,
						 aNoLink: IntArray,
						 aNoMCS: IntArray,
						 aFault: IntArray,
						 aCall: IntArray): Boolean {
		aCodNode[0] = 0
		aTypNode[0] = 0
		aAll[0] = 0
		aCntr[0] = 0
		aUnknown[0] = 0
		aNoLink[0] = 0
		aNoMCS[0] = 0
		aFault[0] = 0
		aCall[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmStatLUNode)
			return false
		if (!Get(aCodNode, 4))
			return false
		if (!Get(aTypNode, 1))
			return false
		if (!Get(aAll, 4))
			return false
		if (!Get(aCntr, 4))
			return false
		if (!Get(aUnknown, 4))
			return false
		if (!Get(aNoLink, 4))
			return false
		if (!Get(aNoMCS, 4))
			return false
		if (!Get(aFault, 4))
			return false
		return Get(aCall, 4)
	}

	fun Create_RefreshLU(aCodLift: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmRefreshLU))
			return false
		return Add(aCodLift.toLong(), 4)
	}

	/**
	 * Dates first, then lift code and user code, 4 bytes each.
	 */
	fun Create_SelSaveVoice(aDatBeg: java.util.Date?, aDatEnd: java.util.Date?, aCodLift: Int, aCodUser: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmSelSaveVoice))
			return false
		if (!Add(aDatBeg))
			return false
		if (!Add(aDatEnd))
			return false
		if (!Add(aCodLift.toLong(), 4))
			return false
		return Add(aCodUser.toLong(), 4)
	}
	/**
	 * No output is reset here, so each keeps its previous value on failure; aDatBeg[0] must
	 * already hold a Date.
	 */
	fun Parse_ParSaveVoice(aCodHdrVoice: IntArray, aDatBeg: Array<java.util.Date>,
						   aCodLift: IntArray, aCodUser: IntArray, aTotFrame: IntArray): Boolean {
		if (FrsParse() != CMesDisp.typMes.tmParSaveVoice)
			return false
		if (!Get(aCodHdrVoice, 4))
			return false
		if (!Get(aDatBeg))
			return false
		if (!Get(aCodLift, 4))
			return false
		if (!Get(aCodUser, 4))
			return false
		return Get(aTotFrame, 4)
	}

	fun Create_GetSaveVoice(aCodHdrVoice: Int, aFlags: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmGetSaveVoice))
			return false
		if (!Add(aCodHdrVoice.toLong(), 4))
			return false
		return Add(aFlags.toLong(), 1)
	}

	/**
	 * Identifier first in Add(UUID) order, then the aTypTCPData byte, then function code and
	 * length at 4 bytes each.
	 */
	fun Create_TCPData(aID: UUID, aTypTCPData: Int, aFunction: Int, aLen: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmTCPData))
			return false
		if (!Add(aID))
			return false
		if (!Add(aTypTCPData.toLong(), 1))
			return false
		if (!Add(aFunction.toLong(), 4))
			return false
		return Add(aLen.toLong(), 4)
	}
	/**
	 * The trailing length has its Get result ignored, so a message ending after the function code
	 * returns true with aLen 0. aID is written only when all 16 of its bytes are present.
	 */
	fun Parse_TCPData(aID: Array<UUID?>, aTypTCPData: IntArray, aFunction: IntArray, aLen: IntArray): Boolean {
		aTypTCPData[0] = 0
		aFunction[0] = 0
		aLen[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmTCPData)
			return false
		if (!Get(aID))
			return false
		if (!Get(aTypTCPData, 1))
			return false
		if (!Get(aFunction, 4))
			return false
		Get(aLen, 4)
		return true
	}

	fun Create_ConfTCPData(aID: UUID, aResult: Int, aLen: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmConfTCPData))
			return false
		if (!Add(aID))
			return false
		if (!Add(aResult.toLong(), 1))
			return false
		return Add(aLen.toLong(), 4)
	}
	/**
	 * Only the identifier is required; aResult and aLen default to 0 when the message ends early.
	 */
	fun Parse_ConfTCPData(aID: Array<UUID?>, aResult: IntArray, aLen: IntArray): Boolean {
		aResult[0] = 0
		aLen[0] = 0
		if (FrsParse() != CMesDisp.typMes.tmConfTCPData)
			return false
		if (!Get(aID))
			return false
		Get(aResult, 1)
		Get(aLen, 4)
		return true
	}

	/**
	 * Sends aTime as whole seconds since the epoch in 5 little-endian bytes: 1,000,000,000,000 ms
	 * becomes 1,000,000,000 = 0x3B9ACA00, written 00 CA 9A 3B 00. A null aID throws at the !!
	 * after the time is already appended.
	 */
	fun Create_TimeAndGUID(aTime: java.util.Date, aID: UUID?): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmTimeAndGUID))
			return false
		if (!Add(aTime.time / 1000, 5))
			return false
		return Add(aID!!)
	}

	/**
	 * One status byte holding the low 8 bits of aStatus.
	 */
	fun Create_ClientStatus(aStatus: Int): Boolean {
		if (!SetTypMes(CMesDisp.typMes.tmClientStatus))
			return false
		return Add(aStatus.toLong(), 1)
	}

	/**
	 * Type codes written into byte 2 by SetTypMes and compared with the result of FrsParse. That
	 * result is the sign-extended byte, so only codes 0..127 can match a Parse_ check. m_Value
	 * holds one code, tmNone by default.
	 */
	class typMes {
		var m_Value: Int

		constructor() {
			m_Value = tmNone
		}

		constructor(aValue: Int) {
			m_Value = aValue
		}

		companion object {
			const val tmNone = 0 // empty pack
			const val tmGetNode = 1
			const val tmNode = 2
			const val tmSetGGS = 3
			const val tmStatGGS = 4
			const val tmGetParCfg = 5
			const val tmParCfg = 6
			const val tmEvent = 7
			const val tmNotif = 8
			const val tmRefrDev = 9
			const val tmSubscDial = 10
			const val tmGetGroupErr = 11
			const val tmGroupErr = 12
			const val tmOpenScanState = 13
			const val tmGetNextState = 14
			const val tmNextState = 15
			const val tmGetStateCar = 16
			const val tmStateCar = 17
			const val tmCleanErr = 18
			const val tmMngOutput = 19
			const val tmGradOff = 20
			const val tmTestGGS = 21
			const val tmSuspend = 22
			const val tmOpenLog = 23
			const val tmStateOpenLog = 24
			const val tmGetEventLog = 25
			const val tmCloseLog = 26
			const val tmCloseLink = 27
			const val tmOpenLink = 28 // Parse only
			const val tmGetConfig = 29
			const val tmConfig = 30
			const val tmGetTypLU = 31
			const val tmTypLU = 32
			const val tmOpenStatist = 33
			const val tmStateOpenStatist = 34
			const val tmGetStatist = 35
			const val tmStatist = 36
			const val tmCloseStatist = 37
			const val tmOpenErr = 38
			const val tmStateOpenErr = 39
			const val tmGetErr = 40
			const val tmErr = 41
			const val tmStateErr = 42
			const val tmCloseErr = 43
			const val tmSendMsg = 44
			const val tmSubscMsg = 45
			const val tmMsg = 46
			const val tmGetParamStatict = 47
			const val tmParamStatict = 48
			const val tmExecution = 49
			/**
			 * Derived from tmExecution, giving 50 and 51.
			 */
			const val tmBegExecution = tmExecution + 1
			const val tmEndExecution = tmExecution + 2
			const val tmChangeUser = 52
			const val tmResChangeUser = 53
			const val tmSetMultiGGS = 54
			const val tmStatMultiGGS = 55
			const val tmVoice = 56
			const val tmGetStatLUNode = 57
			const val tmStatLUNode = 58
			const val tmRefreshLU = 59
			const val tmSelSaveVoice = 60
			const val tmParSaveVoice = 61
			const val tmGetSaveVoice = 62
			const val tmReConnect = 63
			const val tmParReConnect = 64

			// TCP
			const val tmTCPData = 80
			const val tmConfTCPData = 81

			const val tmTimeAndGUID = 82
			const val tmClientStatus = 83

			// end of list
			const val tmEnd = 255
		}
	}

	/**
	 * flStartRefresh and flUserIsAdmin share 0x1, so the meaning of that bit depends on the field
	 * it is tested in.
	 */
	object flags {
		const val flLocalTime = 0x2
		const val flStartRefresh = 0x1
		const val flUserIsAdmin = 0x1
	}

	object typClientStatus {
		const val tcsNone = 0
		const val tcsBackground = 1
		const val tcsForeground = 2
	}

	/**
	 * Codes 1..11 use the same numbers as nfDispNewError through nfDispOffSuspend in the companion
	 * below; m_Value holds one code, 0 by default.
	 */
	class typNotif {
		var m_Value: Int

		constructor() {
			m_Value = 0
		}

		constructor(aValue: Int) {
			m_Value = aValue
		}

		companion object {
			const val tnNewErr = 1
			const val tnOnGGS = 2
			const val tnChangeCongig = 3
			const val tnTypLU = 4
			const val tnStatusLU = 5
			const val tnNumLevel = 6
			const val tnSensorsLU = 7
			const val tnSensorsUB = 8
			const val tnSupportServ = 9
			const val tnStatusVocal = 10
			const val tnEndSuspend = 11
		}
	}

	object typTCPData {
		const val ttdNone = 0
		const val ttdGetStruct = 1
		const val ttdGetStatus = 2
		const val ttdPutProfil = 3
		const val ttdPutStruct = 4
	}

	companion object {
		const val nfDispKeepAlive: Int = 0x0 // !DSP NC KEEPALIVE (стандартный опрос)
		const val nfDispNewError: Int = 0x1 // !DSP SV POP event (действующие аварии)
		const val nfDispOnGGS: Int = 0x2 // !DSP TP GGS on (состояние ГГС)
		const val nfDispCngConfig: Int = 0x3 // !DSP GK change configuration (изменения конфигурации)
		const val nfDispTypLU: Int = 0x4 // !DSP TP LU type on (тип ЛУ для изменения конфигурации)
		const val nfDispStatusLU: Int = 0x5 // !DSP TP LU status on (состояние ЛУ динамически)
		const val nfDispNumLvl: Int = 0x6 // !DSP SV ANI (статус вызова)
		const val nfDispSensors: Int = 0x7 // !DSP NC SENSORS TP LU (состояние датчиков УК)
		const val nfDispValUB: Int = 0x8 // !DSP NC VALUE UB (состояние буферных ёмкостей УК)
		const val nfDispSuppSrv: Int = 0x9 // !DSP HB KEEPALIVE (сигнал службы поддержки)
		const val nfDispTestGGS: Int = 0xa
		const val nfDispOffSuspend: Int = 0xb
		const val nfDispIconLU: Int = 0xc
		const val lPartNode: Int = 0xef
		const val lPartConfig: Int = 0xf1

		@JvmField
		var s_ConvertToUTC = false
		/**
		 * Offset in minutes, read only while s_ConvertToUTC is true: positive gives GMT+hh:mm,
		 * negative GMT-hh:mm, zero UTC. Set it before building or parsing dates.
		 */
		var s_Bias = 0

		/**
		 * Capacity in bytes with the header included; every Add checks against it, so at most 488
		 * bytes follow the header.
		 */
		private const val mxLen = 490
	}
}
