/*
 * Builds, parses and edits a bounded byte packet. Byte 0 holds the originator in its high nibble
 * and the destination in its low nibble. An optional identifier byte (top bits 10) may follow,
 * then length-prefixed messages and reply bytes (top bits 01), and a 7-bit table checksum is
 * stored at index m_iLen, just after the content. m_iLen and the read cursor m_iIndex are the
 * shared state: most editing methods rewrite the checksum at the new m_iLen, and BegGet resets the
 * cursor before GetMes reads messages one by one. UnPack moves reply bytes out of a received
 * packet into m_bReply, and Link moves messages from another packet into this one, leaving what
 * does not fit in that packet.
 */
package lkds.alib

import android.util.Log
import java.util.Date

class CPackMes {
    companion object {
        private const val TAG = "CPackMes"
    }

    /**
     * Maximum content length. The buffers are one byte longer, so the checksum at index m_iLen
     * still fits when the content is full (m_iLen = 63).
     */
    private val mxLen: Int = 63
    /** буфер сообщения (rpt/mes body) */
    var m_bBuf 		:ByteArray = ByteArray(mxLen+1)
    /**
     * Reply values that UnPack removes from the packet, each masked to 6 bits; m_iReply counts
     * them.
     */
    var m_bReply 	:ByteArray = ByteArray(mxLen+1)
    /**
     * Lookup table for CalcCrc(mes, len), indexed by (crc xor byte) and 0xFF, so it needs an entry
     * for every index from 0 to 255. Changing any entry changes every checksum this class writes.
     */
    var Step3	:ByteArray = byteArrayOf(0x00, 0x43, 0x86.toByte(), 0xC5.toByte(), 0x4F, 0x0C, 0xC9.toByte(), 0x8A.toByte(),
        0x9E.toByte(), 0xDD.toByte(), 0x18, 0x5B, 0xD1.toByte(), 0x92.toByte(), 0x57, 0x14,
        0x7F, 0x3C, 0xF9.toByte(), 0xBA.toByte(), 0x30, 0x73, 0xB6.toByte(), 0xF5.toByte(), 0xE1.toByte(), 0xA2.toByte(),
        0x67, 0x24, 0xAE.toByte(), 0xED.toByte(), 0x28, 0x6B, 0xFE.toByte(), 0xBD.toByte(), 0x78, 0x3B,
        0xB1.toByte(), 0xF2.toByte(), 0x37, 0x74, 0x60, 0x23, 0xE6.toByte(), 0xA5.toByte(), 0x2F, 0x6C,
        0xA9.toByte(), 0xEA.toByte(), 0x81.toByte(), 0xC2.toByte(), 0x07, 0x44, 0xCE.toByte(), 0x8D.toByte(),
        0x48, 0x0B, 0x1F, 0x5C, 0x99.toByte(), 0xDA.toByte(), 0x50, 0x13,
        0xD6.toByte(), 0x95.toByte(), 0xBF.toByte(), 0xFC.toByte(), 0x39, 0x7A, 0xF0.toByte(), 0xB3.toByte(),
        0x76, 0x35, 0x21, 0x62, 0xA7.toByte(), 0xE4.toByte(), 0x6E, 0x2D,
        0xE8.toByte(), 0xAB.toByte(), 0xC0.toByte(), 0x83.toByte(), 0x46, 0x05, 0x8F.toByte(), 0xCC.toByte(),
        0x09, 0x4A, 0x5E, 0x1D, 0xD8.toByte(), 0x9B.toByte(), 0x11, 0x52,
        0x97.toByte(), 0xD4.toByte(), 0x41, 0x02, 0xC7.toByte(), 0x84.toByte(), 0x0E, 0x4D,
        0x88.toByte(), 0xCB.toByte(), 0xDF.toByte(), 0x9C.toByte(), 0x59, 0x1A, 0x90.toByte(), 0xD3.toByte(),
        0x16, 0x55, 0x3E, 0x7D, 0xB8.toByte(), 0xFB.toByte(), 0x71, 0x32,
        0xF7.toByte(), 0xB4.toByte(), 0xA0.toByte(), 0xE3.toByte(), 0x26, 0x65, 0xEF.toByte(), 0xAC.toByte(),
        0x69, 0x2A, 0x3D, 0x7E, 0xBB.toByte(), 0xF8.toByte(), 0x72, 0x31,
        0xF4.toByte(), 0xB7.toByte(), 0xA3.toByte(), 0xE0.toByte(), 0x25, 0x66, 0xEC.toByte(), 0xAF.toByte(),
        0x6A, 0x29, 0x42, 0x01, 0xC4.toByte(), 0x87.toByte(), 0x0D, 0x4E,
        0x8B.toByte(), 0xC8.toByte(), 0xDC.toByte(), 0x9F.toByte(), 0x5A, 0x19, 0x93.toByte(), 0xD0.toByte(),
        0x15, 0x56, 0xC3.toByte(), 0x80.toByte(), 0x45, 0x06, 0x8C.toByte(), 0xCF.toByte(),
        0x0A, 0x49, 0x5D, 0x1E, 0xDB.toByte(), 0x98.toByte(), 0x12, 0x51,
        0x94.toByte(), 0xD7.toByte(), 0xBC.toByte(), 0xFF.toByte(), 0x3A, 0x79, 0xF3.toByte(), 0xB0.toByte(),
        0x75, 0x36, 0x22, 0x61, 0xA4.toByte(), 0xE7.toByte(), 0x6D, 0x2E,
        0xEB.toByte(), 0xA8.toByte(), 0x82.toByte(), 0xC1.toByte(), 0x04, 0x47, 0xCD.toByte(), 0x8E.toByte(),
        0x4B, 0x08, 0x1C, 0x5F, 0x9A.toByte(), 0xD9.toByte(), 0x53, 0x10,
        0xD5.toByte(), 0x96.toByte(), 0xFD.toByte(), 0xBE.toByte(), 0x7B, 0x38, 0xB2.toByte(), 0xF1.toByte(),
        0x34, 0x77, 0x63, 0x20, 0xE5.toByte(), 0xA6.toByte(), 0x2C, 0x6F,
        0xAA.toByte(), 0xE9.toByte(), 0x7C, 0x3F, 0xFA.toByte(), 0xB9.toByte(), 0x33, 0x70,
        0xB5.toByte(), 0xF6.toByte(), 0xE2.toByte(), 0xA1.toByte(), 0x64, 0x27, 0xAD.toByte(), 0xEE.toByte(),
        0x2B, 0x68, 0x03, 0x40, 0x85.toByte(), 0xC6.toByte(), 0x4C, 0x0F,
        0xCA.toByte(), 0x89.toByte(), 0x9D.toByte(), 0xDE.toByte(), 0x1B, 0x58, 0xD2.toByte(), 0x91.toByte(),
        0x54, 0x17)

    var m_InsTime	:Date? = null
    var m_Prior 	:Int = 0
    /**
     * Read cursor into m_bBuf. It points at the next message's length byte after BegGet, and
     * GetMes and SetOrigMes move it forward.
     */
    var m_iIndex 	:Int = 0
    /**
     * Content length, not counting the checksum byte stored at m_bBuf[m_iLen].
     */
    var m_iLen   	:Int = 0
    var m_iIdent 	:Int = 0
    var m_bIdent 	:Boolean = false
    var m_iReply 	:Int = 0
    var m_SubNet 	:Int = 0

    /** Конструктор. Создание пустого пакета */
    constructor() { for(i in m_bBuf.indices) m_bBuf[i] = 0; Clear() }

    /**
     * Creates a packet that holds only the address byte. For example, orig 3 and dest 5 give 0x35,
     * with its checksum at index 1.
     */
    constructor(aOrig: Int, aDest: Int, aPrior: Int) {
        m_InsTime = Date(0)
        m_Prior = aPrior
        m_iIndex = 0
        m_iLen = 1
        m_bBuf[0] = (((aOrig shl 4) and 0xF0) or (aDest and 0x0F)).toByte()
        m_iIdent = 0
        m_bIdent = false
        m_iReply = 0
        m_SubNet = 0
        m_bBuf[1] = CalcCrc(m_bBuf, 1)
    }
    /**
     * Copies at most 63 bytes from buf, so buf must hold at least min(len, 63) bytes. It then
     * writes the checksum and calls UnPack, which leaves m_iIndex at the end; call BegGet before
     * GetMes.
     */
    constructor(len : Int, buf : ByteArray, aPrior: Int) {
        m_InsTime = Date(0)
        m_Prior = aPrior
        m_iLen = if (len >= mxLen) mxLen else len
        m_iIndex = 0
        m_iIdent = 0
        m_bIdent = false
        m_iReply = 0
        m_SubNet = 0
        for (i in 0 until m_iLen) m_bBuf[i] = buf[i]
        m_bBuf[m_iLen] = CalcCrc(m_bBuf, m_iLen)
        UnPack()
    }

    /** получить номер ПУ-отправителя (из заголовка) */
    fun GetOrig() : Int {
        Log.d(TAG, "CPackMes GetOrig")
        // The mask undoes sign extension, so an address byte of 0xF3 gives 15, not -1.
        return if (m_iLen > 0) (m_bBuf[0].toInt() shr 4) and 0x0F else 0
    }

    /** получить номер ПУ-получателя (из заголовка) */
    fun GetDest() : Int {
        Log.d(TAG, "CPackMes GetDest")
        return if (m_iLen > 0) (m_bBuf[0].toInt() and 0x0F) else 0
    }

    /** задать номер ПУ-получателя (из заголовка) */
    fun SetDest(aDest : Int) {
        // Clears the destination nibble and keeps the originator. The checksum byte is not
        // rewritten here.
        m_bBuf[0] = (m_bBuf[0].toInt() and 0xF0).toByte()
        m_bBuf[0] = ((aDest and 0x0F) or m_bBuf[0].toInt()).toByte()
    }

    /**Корректность сообщения:
     * проверяются размеры сообщений пакета */
    fun IsValid() : Boolean {
        var idx = m_iIndex
        var b : Byte = 0
        // b is a signed byte, so identifier bytes (0x80 and above) are negative, and reply bytes
        // (0x40–0x7F) are 60 or more. The walk therefore stops at either kind. Example: m_iIndex 2
        // with lengths 8 and 7 reaches 17, which is valid only if m_iLen is 17.
        while (idx < m_iLen && (m_bBuf[idx].also { b = it } + idx <= m_iLen) && b > 5 && b < 60)
            idx += b
        return idx == m_iLen
    }

    /** Пуст ли пакет */
    fun IsEmpty() : Boolean { return m_iLen <= 1 }

    /** Нет ли сообщений */
    fun IsNoMes() : Boolean { return m_iLen <= 5 }

    /** произвести расспаковку пакета (извлечь идентификатор, из пакета удалить квитанции об успешной передаче) */
    fun UnPack(){
        Log.d(TAG, "CPackMes UnPack")
        m_iIndex = 1
        m_iIdent = 0
        m_bIdent = false
        m_iReply = 0
        var b: Byte = m_bBuf[1]
        if ((b.toInt() and 0xC0) == 0x80) { // это идентификатор
            m_iIdent = (b.toInt() and 0x3F)
            m_bIdent = true
            m_iIndex++
        }
        // Checks every byte after the identifier, not only the length bytes. Any byte whose top
        // bits are 01 is saved and removed.
        while (m_iIndex < m_iLen) {
            if (((m_bBuf[m_iIndex].also { b = it }.toInt() and 0xC0)) == 0x40){
                m_bReply[m_iReply++] = (b.toInt() and 0x3F).toByte()
                // eliminate this byte
                val idx = m_iIndex
                // Shifts the tail left over the removed byte. Decrementing m_iIndex before the
                // increment below makes the byte that moved into this slot get checked too.
                for (i in idx until m_iLen-1){
                    m_bBuf[i] = m_bBuf[i + 1]
                }
                m_iLen--
                m_iIndex--
            }
            m_iIndex++
        }
        // The content got shorter, so the checksum is written at the new m_iLen.
        CalcCrc()
    }

    /** обнулить пакет заново */
    fun Clear(){
        // Does not change byte 0, so the address stays. m_iLen = 1 discards everything after it.
        Log.d(TAG, "CPackMes Clear")
        m_iIdent = 0
        m_bIdent = false
        m_iReply = 0
        m_iLen = 1
        m_iIndex = 0
        m_InsTime = Date(0)
        m_Prior = 255
        m_SubNet = 0
        // The checksum goes at index 1, right after the address byte.
        m_bBuf[m_iLen] = CalcCrc(m_bBuf, m_iLen)
    }

    /** установить на получение первого */
    fun BegGet(){
        // Unlike UnPack, this only re-reads the identifier and moves the cursor. It does not touch
        // m_bReply or the content.
        Log.d(TAG, "CPackMes BegGet")
        m_iIndex = 1
        m_iIdent = 0
        m_bIdent = false
        var b: Byte = m_bBuf[1]
        if ((b.toInt() and 0xC0) == 0x80) { // это идентификатор
            m_iIdent = (b.toInt() and 0x3F)
            m_bIdent = true
            m_iIndex++
        }
    }

    /** задать исходящий и входящий адреса (соответственно orig, dest) */
    fun SetAddr(aOrig: Int, aDest: Int) {
        m_bBuf[0] = (((aOrig shl 4) and 0xF0) or (aDest and 0x0F)).toByte()
        // Clear drops all content and computes the checksum over the new address byte.
        Clear()
    }

    /** задать идентификатор */
    fun SetIdent(aIdent : Int) {
        Log.d(TAG, "CPackMes SetIdent")
        if(m_iLen < 1) return
        // If byte 1 is already an identifier, it is overwritten in place and the length stays the
        // same. Otherwise, the content from index 1 onward is shifted right by one, starting from
        // the end so no byte is overwritten before it is copied.
        if (m_iLen > 1) {
            if ((m_bBuf[1].toInt() and 0xC0) != 0x80){
                // сдвиг сообщения направо
                var i = m_iLen - 1
                while (i >= 1){
                    m_bBuf[i + 1] = m_bBuf[i]
                    i--
                }
                m_iLen++
            }
        } else
            m_iLen++
        m_bBuf[1] = ((0x80 or (aIdent and 0x3F))).toByte()
        m_iIdent = aIdent
        m_bIdent = true
        // The length may have grown by one, so the checksum is written at the new end.
        m_bBuf[m_iLen] = CalcCrc(m_bBuf, m_iLen)
    }

    /** удалить идентификатор */
    fun DelIdent(){
        Log.d(TAG, "CPackMes DelIdent")
        if (m_iLen > 1 && (m_bBuf[1].toInt() and 0xC0) == 0x80) {
            // сдвиг сообщения налево
            val idx = m_iLen-1
            // Copies bytes 2..m_iLen-1 down by one. Example: [H, I, A, B] with length 4 becomes
            // [H, A, B] with length 3.
            for (i in 1 until idx){
                m_bBuf[i] = m_bBuf[i + 1]
            }
            m_iLen--
            m_iIdent = 0
            m_bIdent = false
            // Resets the cursor so it no longer points one byte past the removed identifier.
            BegGet()
            CalcCrc()
        }
    }

    /** задать приоритет */
    fun SetPrior(aPrior : Int) { m_Prior = aPrior }

    /** Считать сообщение */
    fun GetMes(aMes : CMes) : Boolean {
        Log.d(TAG, "CPackMes GetMes")
        aMes.Clear()
        var b : Byte = 0
        // Uses the same length rule as IsValid, so reading stops at the first byte that is not a
        // message length (a reply, an identifier or a value outside 6..59).
        if (m_iIndex < m_iLen && (m_bBuf[m_iIndex].also { b = it } + m_iIndex <= m_iLen) && b > 5 && b < 60)
        {
            // The length byte counts itself, so the body is b - 1 bytes, starting just after it.
            aMes.SetDann(b - 1, m_bBuf, m_iIndex + 1)
            aMes.m_Prior = m_Prior
            aMes.m_SubNet = m_SubNet
            // Leaves the cursor on the next message's length byte.
            m_iIndex += b
            return true
        }
        aMes.Clear()
        return false
    }

    /** Установить исходящий адрес в сообщениях с незаданным адресом (УМ 255, слот 15)
     * @param aUM номер УМ
     * @param aSlot - номер слота */
    fun SetOrigMes(aUM : Int, aSlot : Int) {
        // Resets the cursor so the loop below visits every message. Afterwards m_iIndex is left
        // past the last message it handled.
        BegGet()
        if (GetOrig() == 15){
            // Keeps only the destination nibble, then puts the low nibble of aSlot into the
            // originator position. The checksum byte is not rewritten in this method.
            m_bBuf[0] = (m_bBuf[0].toInt() and 0x0F).toByte()
            m_bBuf[0] = ((m_bBuf[0].toInt() and 0x0F) or ((aSlot and 0x0F) shl 4)).toByte()
        }
        var b : Byte = 0
        while (m_iIndex < m_iLen && (m_bBuf[m_iIndex].also { b = it } + m_iIndex <= m_iLen) && b > 5 && b < 60) {
            val slot = CMes.UMSlot(0, 0)
            // Reads the address at the start of the message body. The address is replaced only
            // when it is UM 255 with slot 15.
            CMes.GetAdr(m_bBuf,m_iIndex+1, slot)
            val UM = slot.m_UM
            val Slot = slot.m_Slot
            if (UM == 255 && Slot == 15) {
                CMes.SetAdr(m_bBuf,m_iIndex+1, aUM, aSlot)
                // When body bytes 5 and 6 are 46 and 2, a second address at body offset 7 gets the
                // same replacement.
                if (m_bBuf[m_iIndex+6].toInt() == 46) { //0x2e
                    if (m_bBuf[m_iIndex+7].toInt() == 2) { //0x02
                        CMes.GetAdr(m_bBuf,m_iIndex+8, slot)
                        val UM = slot.m_UM
                        val Slot = slot.m_Slot
                        if (UM == 255 && Slot == 15)
                            CMes.SetAdr(m_bBuf,m_iIndex+8, aUM, aSlot)
                    }
                }
            }
            m_iIndex += b
        }
    }

    /**
     * Добавить сообщение
     * @param aMes - добавляемое сообщение
     * @return false если не удалось, т.е. переполнение пакета
     */
    fun AddMes(aMes : CMes) : Boolean {
        Log.d(TAG, "CPackMes AddMes")
        // Keeps the new length under 61. Example: m_iLen 2 and a 7-byte message give 9 < 61, so a
        // length byte of 8 goes at index 2, the body at 3..9, and m_iLen becomes 10.
        if (m_iLen + aMes.Len() < mxLen - 2) {
            // Writes the length byte with 1 added, because the length counts its own byte, as
            // GetMes and IsValid expect.
            m_bBuf[m_iLen++] = (aMes.Len() + 1).toByte()
            val xm = m_iLen
            for (i in 0 until aMes.Len()) m_bBuf[xm+i] = aMes.Body()[i]
            m_iLen += aMes.Len()
            m_bBuf[m_iLen] = CalcCrc(m_bBuf, m_iLen)
            return true
        }
        return false
    }

    /** Добавить идентификатор */
    fun AddIdent(aIdent : Int) {
        // Appends an identifier byte at the end. It checks no bounds and does not rewrite the
        // checksum.
        m_bBuf[m_iLen++] = ((aIdent and 0x3F) or 0x80).toByte()
    }

    /** добавить квитанцию */
    fun AddRepl(aRepl : Byte) : Boolean {
        if (m_iLen < mxLen) {
            // If the last byte is already a reply, it is overwritten, so the packet ends with at
            // most one reply byte.
            if ((m_iLen > 1) && ((m_bBuf[m_iLen - 1].toInt() and 0xC0) == 0x40))
                m_bBuf[m_iLen-1] = (((aRepl.toInt() and 0x3F)) or 0x40).toByte()
            else {
                m_bBuf[m_iLen++] = (((aRepl.toInt() and 0x3F)) or 0x40).toByte()
            }
            CalcCrc()
            return true
        }
        // When the packet is full, a reply can only replace a trailing reply. Otherwise the call
        // returns false.
        if ((m_iLen > 1) && ((m_bBuf[m_iLen - 1].toInt() and 0xC0) == 0x40))
        {
            m_bBuf[m_iLen - 1] = (((aRepl.toInt() and 0x3F)) or 0x40).toByte()
            CalcCrc()
            return true
        }
        return false
    }

    /**
     * Keeps the checksum at m_bBuf[m_iLen] after code that changes the content directly.
     */
    fun CalcCrc(){
        Log.d(TAG, "CPackMes CalcCrc")
        m_bBuf[m_iLen] = CalcCrc(m_bBuf, m_iLen)
    }

    /** Линковка (склеивание) 2-х пакетов в один */
    fun Link(pk : CPackMes) : Boolean {
        val mes 	= CMes()
        // Saves both packets' identifier state, because it is restored after the messages have
        // moved.
        val m_i 	= m_iIdent
        val m_b 	= m_bIdent
        val m_ik 	= pk.m_iIdent
        val m_bk 	= pk.m_bIdent
        // Takes the messages that do not fit here. It has pk's address and is later copied back
        // into pk.
        val pkNo 	= CPackMes(pk.GetOrig(), pk.GetDest(), 255)
        pk.BegGet()
        var res = false
        loop@ while(true){
            if (pk.GetMes(mes)){
                // After the first message that does not fit, the inner loop sends it and every
                // remaining message to pkNo. It stops when pk runs out, or returns false when pkNo
                // overflows too.
                if (!AddMes(mes)){
                    while(true){
                        if (pkNo.AddMes(mes)){
                            if(!pk.GetMes(mes)) break@loop
                        } else {
                            if (m_b) SetIdent(m_i) else DelIdent()
                            return false
                        }
                    }
                }
            } else break@loop
            // Only reached after a message was added here, so res is true only if at least one
            // message moved into this packet.
            res = true
        }
        if (m_b) SetIdent(m_i) else DelIdent()
        if (m_bk) pkNo.SetIdent(m_ik) else pkNo.DelIdent()
        // Copies pkNo's content and its checksum byte (hence + 1) over pk, then resets pk's cursor
        // and identifier fields.
        System.arraycopy(pkNo.m_bBuf, 0, pk.m_bBuf, 0, pkNo.m_iLen + 1)
        pk.m_iLen = pkNo.m_iLen
        pk.BegGet()
        return res
    }

    fun Body() : ByteArray {
        Log.d(TAG, "CPackMes Body")
        // Returns the internal array itself. Only the first Len() bytes are content, and the
        // checksum is at index Len().
        return m_bBuf
    }

    fun Len() : Int {
        Log.d(TAG, "CPackMes Len")
        return m_iLen
    }

    fun Str(aTitle: String): String {
        Log.d(TAG, "CPackMes Str")
        val sb = StringBuilder(m_iLen*3 + aTitle.length)
        sb.append(aTitle)
        val sfmt = " %02X"
        for (i in 0 until m_iLen) {
            // Prints each content byte as a space and two uppercase hex digits. The checksum is
            // not included. Example: title "TX:" with bytes 0x35, 0x81 gives "TX: 35 81".
            val s: String = String.format(sfmt, m_bBuf[i])
            sb.append(s)
        }
        return sb.toString()
    }

    /** табличная контрольная сумма первых len байт (7 бит) */
    fun CalcCrc(mes : ByteArray, len: Int): Byte {
        Log.d(TAG, "CPackMes CalcCrc")
        var crc = 0
        for (i in 0 until len){
            // Each step looks up the table entry for the previous result xor the byte, starting
            // from 0. Zero length returns 0.
            crc = Step3[(crc xor mes[i].toInt()) and 0xFF].toInt()
        }
        // Keeps 7 bits, so the stored checksum always has its top bit clear.
        return (crc and 0x7F).toByte()
    }

}
