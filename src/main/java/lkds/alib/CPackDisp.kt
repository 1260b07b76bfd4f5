/*
 * Builds and parses a length-prefixed packet held in a fixed buffer: a 4-byte header, a sequence
 * of message records, up to 15 trailing reply bytes, then a 2-byte CRC. AddMes and AddReply append
 * data and keep the header and CRC current. BegGet and GetMes walk the records using the cursor
 * m_LenGet. Encoding produces wire bytes, either padded to 8-byte blocks and passed to
 * CIdea.Encrypt or copied plainly. Decoding reverses this, after which UnPack checks the length
 * and CRC and sets m_bIsValid. m_bIsVoice reflects the type of the messages added, or of the first
 * message read.
 */
package lkds.alib

class CPackDisp {
    var m_CountReply = 0
    var m_Ident = 0

    var m_Len = 0
    var m_LenGet = 0

    internal var m_bIsValid: Boolean = false

    val lBlocks = 8
    /**
     * 524 / 8 = 65 blocks, the most that Encoding and Decoding will process.
     */
    val lMaxBlocks = mxLenBuf / lBlocks
    val lReply = 15

    val lHider = 4
    val lCRC = 2
    val lKey = 16
    val vers = 1

    var m_bMes = ByteArray(mxLenBuf)

    var m_bIsVoice: Boolean = false

    constructor() {
        Clear()
    }

    constructor(aMes: CMesDisp) : this() {
        AddMes(aMes)
        m_bIsVoice = aMes.TypMes() == CMesDisp.typMes.tmVoice
    }

    constructor(aPack: CPackDisp) {
        Copy(aPack)
    }

    // header: [0..1] length, [2] ident, [3] version (high nibble) and reply count (low nibble)
    private fun UnPack() {
        m_bIsValid = true
        // The length is little-endian: bytes 0x10, 0x00 give an m_Len of 16.
        m_Len = m_bMes[0].toInt() and 0xff or (m_bMes[1].toInt() shl 8 and 0xff00)
        // Valid lengths run from 4 to 514; outside that range the CRC is not checked and the
        // packet is marked invalid.
        if (m_Len < lHider || m_Len > mxLen + lCRC) {
            m_bIsValid = false
        }
        m_Ident = m_bMes[2].toInt() and 255
        m_CountReply = m_bMes[3].toInt() and 0xf

        if (m_bIsValid) {
            m_bIsValid = TestCRC()

            if (m_bIsValid) {
                BegGet()
                val tMes = CMesDisp()
                if (GetMes(tMes)) {
                    m_bIsVoice = tMes.TypMes() == CMesDisp.typMes.tmVoice
                }
            }
        }
    }

    fun Clear() {
        for (i in m_bMes.indices) m_bMes[i] = 0
        // Byte 3 starts with version 1 in the high nibble and zero replies in the low nibble,
        // giving 0x10.
        m_bMes[3] = (vers shl 4 and 0xf0).toByte()

        m_Ident = 0

        m_CountReply = 0
        m_bIsValid = true
        m_bIsVoice = false

        BegGet()
        m_Len = lHider
    }

    fun BegGet() {
        m_LenGet = lHider
    }

    fun GetMes(aMes: CMesDisp): Boolean {
        aMes.Clear()
        // At least 3 bytes of record must lie before the reply area. Each record starts with a
        // little-endian length that counts its own 2 bytes, so a record of length 5 at offset 4
        // carries 3 data bytes at offsets 6 to 8 and moves the cursor to 9.
        if (m_LenGet <= m_Len - m_CountReply - 3) {
            val l = m_bMes[m_LenGet].toInt() and 0xff or (m_bMes[m_LenGet + 1].toInt() shl 8 and 0xff00)
            if (l >= 3 && m_LenGet + l <= m_Len) {
                val b = ByteArray(l - 2)
                for (i in b.indices) b[i] = m_bMes[m_LenGet + 2 + i]
                // On a bad record the cursor stays where it is, so every further call also returns
                // false.
                if (aMes.Add(b, b.size) && aMes.IsValid()) {
                    m_LenGet += l
                    return true
                }
            }
        }
        return false
    }

    fun AddMes(aMes: CMesDisp): Boolean {
        val typ = aMes.TypMes()
        // A voice message is accepted only into a packet that holds no messages; other types may
        // be appended after anything.
        if (typ != CMesDisp.typMes.tmVoice || IsNoMes()) {
            val l = aMes.LenData() + 2
            if (m_Len + l <= mxLen) {
                val bReply = ByteArray(16)
                val countReply = m_CountReply

                // replies stay at the end of the packet, so they are moved behind the new message
                for (i in 0 until countReply)
                    bReply[i] = m_bMes[m_Len - m_CountReply + i]

                m_Len -= m_CountReply
                m_CountReply = 0

                // A lone record directly after the header whose length field is 2, meaning it
                // carries no data, is dropped so the new record takes its place.
                if (m_Len == lHider + 2 && m_bMes[m_Len - 2].toInt() == 2 && m_bMes[m_Len - 1].toInt() == 0) {
                    m_Len -= 2
                }

                m_bMes[m_Len] = (l and 0xff).toByte()
                m_bMes[m_Len + 1] = (l shr 8 and 0xff).toByte()
                m_Len += 2

                val data = aMes.Data()
                val lData = aMes.LenData()

                for (i in 0 until lData)
                    m_bMes[m_Len + i] = data[i]

                m_Len += aMes.LenData()
                // Time-and-GUID messages leave the voice flag unchanged; every other type sets it.
                if (typ != CMesDisp.typMes.tmTimeAndGUID) m_bIsVoice = typ == CMesDisp.typMes.tmVoice

                // Re-appending the saved replies also rewrites byte 3 and the CRC. If the replies
                // no longer fit, the message stays added but the result is false.
                return AddReply(bReply, countReply)
            }
        }
        return false
    }

    fun SetIdent(aIdent: Int) {
        m_Ident = aIdent
        // Only the low 8 bits fit in byte 2. The CRC is recomputed because the header changed.
        m_bMes[2] = aIdent.toByte()
        CalcCrc()
    }

    fun DelIdent() {
        SetIdent(0)
    }

    fun AddReply(aReply: ByteArray, aLen: Int): Boolean {
        // The reply total is capped at 15 because the count lives in the low nibble of byte 3:
        // three replies with version 1 give 0x13.
        if (m_Len + aLen <= mxLen && m_CountReply + aLen <= lReply) {
            for (i in 0 until aLen) m_bMes[m_Len + i] = aReply[i]
            m_Len += aLen
            m_CountReply += aLen
            var r = m_CountReply and 0xf
            r = r or (vers shl 4 and 0xf0)
            m_bMes[3] = 0
            m_bMes[3] = r.toByte()

            CalcCrc()
            return true
        }
        return false
    }

    fun GetReply(aLen: IntArray): ByteArray {
        // aLen[0] receives the reply count as an output value; the reply bytes are copied from the
        // area just before the CRC position.
        aLen[0] = m_CountReply
        val pReply = ByteArray(m_CountReply)

        for (i in pReply.indices) {
            pReply[i] = m_bMes[m_Len - m_CountReply + i]
        }
        return pReply
    }


    private fun CalcCrc() {
        val pb0 = ByteArray(1)
        val pb1 = ByteArray(1)
        // The current length is written into the header before hashing so the CRC covers it. The
        // CRC is then stored low byte first right after the data, at m_Len and m_Len + 1.
        m_bMes[0] = (m_Len and 0xff).toByte()
        m_bMes[1] = (m_Len shr 8 and 0xff).toByte()
        CalcCrc(pb0, pb1)
        m_bMes[m_Len] = pb0[0]
        m_bMes[m_Len + 1] = pb1[0]
    }


    // CRC-16 with polynomial 0x1021 over the first m_Len bytes
    private fun CalcCrc(c0: ByteArray, c1: ByteArray) {
        val poly = 0x1021
        var crc = 0x0000

        for (i in 0 until m_Len) {
            crc = crc xor (m_bMes[i].toInt() shl 8)
            for (j in 0..7) {
                val conf = crc and 0x8000
                crc = crc shl 1
                if (conf != 0)
                    crc = crc xor poly
            }
        }
        c0[0] = (crc and 0xff).toByte()
        c1[0] = (crc shr 8 and 0xff).toByte()
    }

    private fun TestCRC(): Boolean {
        if (!m_bIsValid) return false

        val pb0 = ByteArray(1)
        val pb1 = ByteArray(1)

        CalcCrc(pb0, pb1)

        return pb0[0] == m_bMes[m_Len] && pb1[0] == m_bMes[m_Len + 1]
    }

    fun Encoding(aBuf: ByteArray, aMaxLen: Int, idea: CIdea?): Int {
        var aMaxLen = aMaxLen
        CalcCrc()

        var lRes = 0

        if (idea != null) {
            // The length including the CRC is padded up to whole 8-byte blocks. For example, 13
            // bytes give 1 full block plus 5 bytes, so 3 random bytes are added and 2 blocks are
            // encrypted.
            var l = LenCRC() / lBlocks
            val dop = LenCRC() % lBlocks
            if (dop > 0) {
                l += 1

                // pad the last block with random bytes
                var i = LenCRC()
                var dop1 = lBlocks - dop
                while (dop1 > 0) {
                    m_bMes[i] = CIdeaKey.rand().toByte()
                    i++
                    dop1--
                }
            }

            // If more than 65 blocks would be needed, nothing is encrypted and 0 is returned.
            if (l <= lMaxBlocks) {
                CIdea.Encrypt(m_bMes, aBuf, l)
                // append 0..3 random bytes after the encrypted blocks
                val pad = CIdeaKey.rand() and 3
                // 2 blocks give 16 bytes plus 0 to 3 random bytes, so the result is 16 to 19.
                // Decoding drops those extra bytes through integer division.
                lRes = l * 8
                val end = lRes + pad
                while (lRes < end) aBuf[lRes++] = CIdeaKey.rand().toByte()
            }
        } else {
            // Plain mode copies the length including the CRC, truncated to aMaxLen if that is
            // smaller.
            if (LenCRC() < aMaxLen) aMaxLen = LenCRC()
            while (lRes < aMaxLen) {
                aBuf[lRes] = m_bMes[lRes]
                lRes++
            }
        }
        return lRes
    }

    fun Decoding(aBuf: ByteArray, aLen: Int, idea: CIdea?) {


        if (idea != null) {
            // A received length of 19 gives 2 blocks; the trailing 3 bytes are ignored.
            val l = aLen / lBlocks
            if (l <= lMaxBlocks) {
                CIdea.Decrypt(aBuf, m_bMes, l)
                UnPack()
            } else {
                m_bIsValid = false
            }
        } else {
            Clear()
            if (aLen >= lHider && aLen <= mxLen + lCRC) {
                for (i in 0 until aLen) m_bMes[i] = aBuf[i]
                UnPack()
            } else {
                m_bIsValid = false
            }
        }
    }

    fun Len(): Int {
        return m_Len
    }

    fun LenCRC(): Int {
        return m_Len + lCRC
    }

    fun IsNoMes(): Boolean {
        return m_Len - m_CountReply <= lHider
    }

    fun IsExistReply(): Boolean {
        return m_CountReply > 0
    }

    fun IsInIdent(): Boolean {
        return !IsNoMes() && !m_bIsVoice
    }

    fun IsExistClose(): Boolean {
        // Resets the read cursor and leaves it after the scanned records, so any GetMes loop
        // already in progress must restart with BegGet.
        BegGet()
        val tMes = CMesDisp()
        while (GetMes(tMes)) {
            if (tMes.TypMes() == CMesDisp.typMes.tmCloseLink) return true
        }
        return false
    }

    fun IsExistOpen(): Boolean {
        BegGet()
        val tMes = CMesDisp()
        while (GetMes(tMes)) {
            if (tMes.TypMes() == CMesDisp.typMes.tmOpenLink) return true
        }
        return false
    }

    fun IsVoice(): Boolean {
        return m_bIsVoice
    }

    fun IsValid(): Boolean {
        return m_bIsValid
    }

    fun All(): ByteArray {
        // Returns the internal buffer itself, so writing through it changes this packet.
        return m_bMes
    }
    fun Copy(pk: CPackDisp) {
        // The read cursor is reset rather than copied from pk.
        BegGet()

        for (i in m_bMes.indices) m_bMes[i] = pk.m_bMes[i]

        m_Len = pk.m_Len
        m_Ident = pk.m_Ident
        m_CountReply = pk.m_CountReply
        m_bIsValid = pk.m_bIsValid
        m_bIsVoice = pk.m_bIsVoice
    }

    override fun toString(): String {
        // Lists only the header and records; the two CRC bytes are not included.
        val sb = StringBuilder(m_Len * 3)

        for (i in 0 until m_Len) {
            sb.append(String.format(" %02X", m_bMes[i]))
        }
        return sb.toString()
    }

    companion object {
        const val minLen = 6
        const val mxLen = 512
        const val mxLenBuf = 524
    }
}
