package lkds.alib

import java.util.UUID

//class to format the packet payload.

class CPackVoice {

    /**
     * ceNone is what GetError returns when no error code is stored.
     */
    object codError {
        const val ceBUSY: Int = 0
        const val ceBadFormat: Int = 1
        const val ceNone: Int = -1
    }

    /**
     * Each answer is its request with bit 0x80 set, e.g. tpLoopRequest 1 becomes tpLoopAnswer
     * 0x81.
     */
    object typPack {
        const val tpMaster: Int = 0
        const val tpLoopRequest: Int = 1
        const val tpTraceRequest: Int = 2
        const val tpSlave: Int = 0x80
        const val tpLoopAnswer: Int = 0x81
        const val tpTraceAnswer: Int = 0x82
        const val tpError: Int = 0xFE
    }

    /**
     * Layout for mxLen 126: voice 0..96, length byte 97, origin 98..101, destination 102..105, hop
     * 106, GUID 107..122, type 123, error code 124.
     */
    private var m_Buf: ByteArray = ByteArray(mxLen)      //buffer for packet
    @JvmField
    var m_SubNet: Int = -1     //ID of subnet
    private var m_Len: Int = 0  //Packet length

    constructor(pk: CPackVoice) {
        Copy(pk)
    }
    constructor() {
        Clear()
    }
    /**
     * The first aLen bytes of aBody are copied into the buffer; if aLen exceeds mxLen the packet keeps length 0.
     */
    constructor(aLen: Int, aBody: ByteArray) {
        m_Len = 0                                          //Length of buffer
        m_Buf.fill(0)                        //fill with 0
        if (aLen <= mxLen) {
            m_Len = aLen
            aBody.copyOf(m_Len).copyInto(m_Buf)
        }
    }

    fun Clear() {
        m_SubNet = -1
        // 124 bytes cover everything up to the type byte; the error byte is counted only after
        // SetError.
        m_Len = mxLen - 2                        //msg length
        m_Buf.fill(0)
        m_Buf[voiceLen] = lenSuffix.toByte()                  //length of the part after the voice
    }

    /**
     * The source buffer is copied into a new array, so the two packets never share it. An
     * oversized source leaves this packet empty and keeps its own subnet.
     */
    fun Copy( pk: CPackVoice ) {
        m_Len=0 //Length of buffer
        m_Buf.fill(0) //fill with 0
        if (pk.m_Len <=  mxLen) {
            m_Len = pk.m_Len
            m_Buf = pk.m_Buf.copyOf(mxLen)
            m_SubNet = pk.m_SubNet
        }
    }

        fun GetTyp(): Int{
            // Masked so that types 0x80 and above, such as tpError 0xFE, read as positive values.
            return m_Buf[mxLen-3].toInt() and 0XFF
        }

        fun SetTyp(aTyp: Int) {
            m_Buf[mxLen - 3] = (aTyp).toByte()
        }

        /**
         * Returns the buffer itself, so writes through it change this packet.
         */
        fun GetVoice(): ByteArray {
            return m_Buf
        }

        fun SetVoice(aVoice: ByteArray) {
            for (i in 0..< voiceLen)
                m_Buf[i] = aVoice[i]
    }

        fun GetDirect(): Int { return m_Buf[voiceLen-1].toInt() and 0XFF }

        fun SetDirect(aDirect: Int) { m_Buf[voiceLen-1] = aDirect.toByte() }

        fun GetOrigUM(): Int { return m_Buf[voiceLen+1].toInt() and 0XFF }

        fun SetOrigUM(aOrigUM: Int){ m_Buf[voiceLen+1]=aOrigUM.toByte() }

        fun GetOrigSlot(): Int { return  m_Buf[voiceLen+2].toInt() and 0xFF}

        fun SetOrigSlot(aOrigSlot: Int) { m_Buf[voiceLen+2] = aOrigSlot.toByte() }

        fun GetOrigDev(): Int { return m_Buf[voiceLen+3].toInt() and 0xFF }

        fun SetOrigDev(aOrigDev: Int) { m_Buf[voiceLen+3] = aOrigDev.toByte() }

        fun GetOrigPoint(): Int { return m_Buf[voiceLen+4].toInt() and 0xFF }

        fun SetOrigPoint(aOrigPoint: Int) { m_Buf[voiceLen+4] = aOrigPoint.toByte() }

        fun GetDestUM(): Int { return m_Buf[voiceLen+5].toInt() and 0xFF }

        fun SetDestUM(aDestUM: Int) { m_Buf[voiceLen+5] = aDestUM.toByte() }

        fun GetDestSlot(): Int { return m_Buf[voiceLen+6].toInt() and 0xFF }

        fun SetDestSlot(aDestSlot: Int) { m_Buf[voiceLen+6] = aDestSlot.toByte() }

        fun GetDestDev(): Int { return m_Buf[voiceLen+7].toInt() and 0xFF }

        fun SetDestDev(aDestDev: Int) { m_Buf[voiceLen+7] = aDestDev.toByte() }

        fun GetDestPoint(): Int { return m_Buf[voiceLen+8].toInt() and 0xFF }

        fun SetDestPoint(aDestPoint: Int) { m_Buf[voiceLen+8] = aDestPoint.toByte() }

        fun GetHop(): Int { return m_Buf[voiceLen+9].toInt() and 0xFF }

        fun SetHop(aHop: Int) { m_Buf[voiceLen+9] = aHop.toByte() }

        /**
         * The hop count stops at 15; once reached, the byte is left as is and false is returned.
         */
        fun IncHop(): Boolean {
            var aHop: Boolean = false
            if (m_Buf[voiceLen+9] < 0xF) {                           //at most 15 hops
                m_Buf[voiceLen+9]=(m_Buf[voiceLen+9]+1).toByte()  //increment hop
                aHop = true
            }
            return aHop
    }

        /**
         * The first eight bytes hold groups of 4, 2 and 2 bytes, each stored low byte first; the
         * last eight are stored high byte first. For example, UUID
         * 00112233-4455-6677-8899-aabbccddeeff is stored as 33 22 11 00 55 44 77 66 88 99 aa bb cc
         * dd ee ff.
         */
        fun GetGUID(): UUID {                                  //read from packet values and create GUID
        val aMostSigBits: Long =
            ((m_Buf[mxLen - 19].toLong() and 0xFF) shl 32) or
            ((m_Buf[mxLen - 18].toLong() and 0xFF) shl 40) or
            ((m_Buf[mxLen - 17].toLong() and 0xFF) shl 48) or
            ((m_Buf[mxLen - 16].toLong() and 0xFF) shl 56) or
            ((m_Buf[mxLen - 15].toLong() and 0xFF) shl 16) or
            ((m_Buf[mxLen - 14].toLong() and 0xFF) shl 24) or
            (m_Buf[mxLen - 13].toLong() and 0xFF) or
            ((m_Buf[mxLen - 12].toLong() and 0xFF) shl 8)
        val aLowsigBits: Long =
            ((m_Buf[mxLen - 11].toLong() and 0xFF) shl 56) or
            ((m_Buf[mxLen - 10].toLong() and 0xFF) shl 48) or
            ((m_Buf[mxLen - 9].toLong() and 0xFF) shl 40) or
            ((m_Buf[mxLen - 8].toLong() and 0xFF) shl 32) or
            ((m_Buf[mxLen - 7].toLong() and 0xFF) shl 24) or
            ((m_Buf[mxLen - 6].toLong() and 0xFF) shl 16) or
            ((m_Buf[mxLen - 5].toLong() and 0xFF) shl 8) or
            (m_Buf[mxLen - 4].toLong() and 0xFF)

        return UUID(aMostSigBits, aLowsigBits)
    }

        fun SetGUID(aID: UUID) {                                 // write GUID to packet values
        val aLowsigBits = aID.leastSignificantBits
        val aMostSigBits = aID.mostSignificantBits

        m_Buf[mxLen - 19] = ((aMostSigBits shr 32) and 0xFF).toByte()
        m_Buf[mxLen - 18] = ((aMostSigBits shr 40) and 0xFF).toByte()
        m_Buf[mxLen - 17] = ((aMostSigBits shr 48) and 0xFF).toByte()
        m_Buf[mxLen - 16] = ((aMostSigBits shr 56) and 0xFF).toByte()
        m_Buf[mxLen - 15] = ((aMostSigBits shr 16) and 0xFF).toByte()
        m_Buf[mxLen - 14] = ((aMostSigBits shr 24) and 0xFF).toByte()
        m_Buf[mxLen - 13] = ((aMostSigBits) and 0xFF).toByte()
        m_Buf[mxLen - 12] = ((aMostSigBits shr 8) and 0xFF).toByte()

        m_Buf[mxLen - 11] = ((aLowsigBits shr 56) and 0xFF).toByte()
        m_Buf[mxLen - 10] = ((aLowsigBits shr 48) and 0xFF).toByte()
        m_Buf[mxLen - 9] = ((aLowsigBits shr 40) and 0xFF).toByte()
        m_Buf[mxLen - 8] = ((aLowsigBits shr 32) and 0xFF).toByte()
        m_Buf[mxLen - 7] = ((aLowsigBits shr 24) and 0xFF).toByte()
        m_Buf[mxLen - 6] = ((aLowsigBits shr 16) and 0xFF).toByte()
        m_Buf[mxLen - 5] = ((aLowsigBits shr 8) and 0xFF).toByte()
        m_Buf[mxLen - 4] = ((aLowsigBits) and 0xFF).toByte()
    }

    fun GetError(): Int {
        // An error code counts only if the packet is tpError and its length covers index 124.
        if (GetTyp() == typPack.tpError && m_Len > (mxLen-2) )
            return (m_Buf[mxLen-2].toInt() and 0xFF)
        return codError.ceNone
    }

    fun SetError(aCodError: Int) {
        SetTyp(typPack.tpError)                        //set typ
        // At the base length of 124 the code is appended and the length grows to 125; otherwise
        // the code overwrites index 124.
        if (m_Len == (mxLen-2)) { //add code error
            m_Buf[m_Len++] = aCodError.toByte()
        } else {
            m_Buf[mxLen-2] = aCodError.toByte()
        }
    }

    fun Len(): Int { return m_Len }

        //formats the response package.
        //Convert the response to answer to and from
    fun SetAnswer( aPack: CPackVoice ){
        // Only the subnet, addresses and GUID are taken; this packet's voice, type and hop stay as
        // they are.
        m_SubNet = aPack.m_SubNet           //sub network remained
            //'Go to' simply replace sign with the sign ' from',
            //and set new 'to', equal to old 'from'
        SetOrigUM(aPack.GetDestUM())
        SetOrigSlot(aPack.GetDestSlot())
        SetOrigDev(aPack.GetDestDev())
        SetOrigPoint(aPack.GetDestPoint())

        SetDestUM(aPack.GetOrigUM())
        SetDestSlot(aPack.GetOrigSlot())
        SetDestDev(aPack.GetOrigDev())
        SetDestPoint(aPack.GetOrigPoint())

        SetGUID(aPack.GetGUID())          //Packet ID remained too
    }

        //turn response
        //'Go to' simply replace sign with the sign ' from',
    fun SetAnswer() {
            //'Go to' simply replace sign with the sign ' from',
        val aUM: Int = GetOrigUM()
        val aSlot: Int = GetOrigSlot()
        val aDev: Int = GetOrigDev()
        val aPoint: Int = GetOrigPoint()

        // The origin was saved above because these calls overwrite it.
        SetOrigUM(GetDestUM())
        SetOrigSlot(GetDestSlot())
        SetOrigDev(GetDestDev())
        SetOrigPoint(GetDestPoint())

            //and set new 'to', equal to old 'from'
        SetDestUM(aUM)
        SetDestSlot(aSlot)
        SetDestDev(aDev)
        SetDestPoint(aPoint)
    }

    fun Body(): ByteArray {
        return m_Buf
    }

    fun LenVoice(): Int {
        return voiceLen
    }

    companion object {
        private const val lenSuffix = 27       //length of the part after the voice: length byte, addresses, hop, GUID and type

        const val mxLen: Int = 126      //length of buffer
        /**
         * With mxLen 126: 126 - 1 - 3 - 24 - 1 = 97 voice bytes.
         */
        private const val voiceLen: Int = mxLen - 1 - 3 - 24 - 1              //length of voice
    }

}
