/*
 * Builds, parses and dumps messages of up to 63 bytes in which most fields travel as 6-bit values.
 * The constructors fill the byte buffer from typed fields, packing addresses with SetAdr and
 * payloads with Conv8To6 or raw copies, and record the used length. The reverse path is SetDann,
 * which copies received bytes in and calls UnPack to rebuild the fields through GetAdr and
 * per-type rules. The nested holder classes wrap the integer codes kept in the header. GetLbNVRAM,
 * at and Conv6To8 read payload bytes of a message once it has been unpacked.
 */
package lkds.alib

import android.util.Log

class CMes {

    /**
     * Mutable holder for the message-type code kept in byte 5; a new holder starts at -1 (tmNULL),
     * while Clear and UnPack reset it to 0.
     */
    class typMes{
        @JvmField
        var m_Value:Int = -1

        constructor()
        constructor(aValue: Int){
            m_Value = aValue
        }

        companion object{
            const val tmNULL         = -1
            const val tmNone         =  0
            const val tmGetBlock    = 56
            const val tmGetSost     = 57
            const val tmGetSostD    = 58
            const val tmGetSostDn   = 60
            const val tmGetDisp     = 63

            const val tmSostSlot   = 16
            const val tmSostBlok   = 24
            const val tmSostUnit   = 25
            const val tmSostUnitD  = 26
            const val tmSostUnitDn = 28
            const val tmSostDisp   = 31

            const val tmConfBlok   =  8
            const val tmConfNVR    = 10
            const val tmConfNVREx  = 13
            const val tmParDev      = 17
            const val tmRestart    = 39

            const val tmGetSetDev        = 40
            const val tmGetNVR             = 42
            const val tmGetNVREx           = 45
            const val tmAskServ           = 46
            const val tmSetSost           = 48
            const val tmSetParDev       = 49
            const val tmAnswServ    = 14

            const val tmRetMes4              = 4
        }
    }

    /**
     * Holder for the request code that SetAdr packs into the slot field of bytes 6 and 7. Several
     * constants share a value (5, 7 and 8 each appear twice), so the number alone cannot tell them
     * apart. Values above 15 do not fit the 4-bit slot, so the constructors carry that bit as a
     * 0x20 flag in byte 6.
     */
    class askFromMain
    {
        @JvmField
        var m_Value:Int

        constructor()   { m_Value = amNULL }
        constructor(aValue: Int)       { m_Value = aValue }

        companion object
        {
            const val amNULL           = -1
            const val amNone            =0
            const val amClrTrig         =1
            const val amOffGGS          =2
            const val amOnGGS           =3
            const val amOnGGSD          =4
            const val amModeDZ          =5
            const val amNumEtaz         =5
            const val amNumKey          =6
            const val amSetOut          =7

            const val amOnLift          =7
            const val amOffLift         =8
            const val amClrOut          =8
            const val amCodRest         =9
            const val amValLift         =10
            const val amValUB           =11
            const val amResCmd          =12
            const val amCommand         =13
            const val amRemote          =14
            const val amGetNVRAM        =15

            const val amMSP             =16
            const val amIAP             =17
            const val amServ18          =18
        }
    }

    class typService(a_Value: Int) {
        var m_Value = a_Value

        companion object {
            const val tsIAP = 1
            const val tsREQ = 2

            const val trsLLCON = 3

        }
    }

    /**
     * Sub-service code that the amServ18 constructor places as the first payload byte before 6-bit
     * packing.
     */
    class subServ18(a_Value: Int) {
        var m_Value = a_Value

        companion object {
            const val saInOutMem   = 0
            const val saInBlkMem   = 1
            const val saRestart    = 2
            const val saTypLB      = 3
            const val saRealTime   = 4
            const val saGradOff    = 5
            const val saTestStat   = 6
            const val saTestMCS    =7
            const val saTestGGS    =8
            const val saCntFloors   =10
            const val saTestBatt    =11
            const val saAvailSrv    =63
        }
    }

    /**
     * Kind of display message, read from byte 6 when the type is tmSostDisp; only tdAlert leads
     * UnPack to decode an alert code.
     */
    class typMsgDisp {
        var m_Value :Int = tdNone
        companion object{
            const val tdNone         =  0
                const val tdAlert      =  1
        }
    }

    class typAlert {
        var m_Value :Int = taNone
        companion object{
            const val taNone  = 0
            const val taOnGGS = 1
            const val taOffGGS= 2
            const val taOffBlk= 3
            const val taOnBlk = 4
            const val taNoLink= 5
            const val taLink  = 6

            const val taOnKey = 7
            const val taOffKey= 8
            const val taRestart= 9
            const val taBusyCOM= 10
            const val taNoBUS  = 11
            const val taLowVers= 12
            const val taBadLine= 13
            const val taFailPwr= 14
            const val taBadLine_= 15
            const val taFailPwr_= 16
            const val taRezPwr  = 17
            const val taRezPwr_= 18
            const val taNoLinkLLC= 19
        }
    }

    @JvmField
    var m_Flags: Int = 0
    @JvmField
    var m_Prior: Int = 0
    @JvmField
    var m_SlGate: Int = 0

    var m_iHopCount: Int = 0

    /**
     * Buffer layout: bytes 0-1 hold the origin address and 2-3 the destination. Byte 4 is the hop
     * count and byte 5 the message type. For most types, bytes 6-7 hold the device and request,
     * and the rest is payload.
     */
    private  val mxLen = 63
    private val m_bMes = ByteArray(mxLen)
    @JvmField
    var m_iTypMes:typMes = typMes()
    @JvmField
    var m_iAsk:askFromMain = askFromMain()
    var m_TypMsgDisp: typMsgDisp = typMsgDisp()
    var m_TypAlert: typAlert =  typAlert()
    var m_Sost: CSostDev = CSostDev()
    @JvmField
    var m_SubNet: Int = 0
    @JvmField
    var m_iUmOrig: Int = 0
    @JvmField
    var m_iSlOrig: Int = 0
    var m_iUmDest: Int = 0
    var m_iSlDest: Int = 0
    @JvmField
    var m_iDev: Int = 0
    /**
     * Number of valid bytes in m_bMes; UnPack, IsGood, Str, at and LenData work on this prefix,
     * while Copy and Body cover all 63 bytes.
     */
    private var m_iLenMes: Int = 0

    companion object {
        private const val TAG = "CMes"
        const val flSetGate: Int = 1
        const val flNoIdent: Int  = 2
        const val prAskDriv: Int   = 16
        const val prDial: Int      = 8
        const val prGetSost: Int   = 60


        // Packs the unit number and slot into two 6-bit bytes
        @JvmStatic
        fun SetAdr(  aAdr:ByteArray, aIndex:Int, aUM: Int,  aSlot:Int){
            // The top six bits of the unit number go in the first byte. Its two low bits go in
            // bits 4-5 of the second byte, beside a 4-bit slot. For example, unit 149 with slot 3
            // gives 37 and 19. Higher bits of either value are dropped.
            aAdr[aIndex]    = (aUM shr 2  and 63).toByte()
            aAdr[aIndex+1]  = (aSlot and 15 or (aUM * 16 and 48)).toByte()
        }

        @JvmStatic
        fun GetAdr(aAdr: ByteArray, aIndex: Int,  aUMSlot:UMSlot){
            // Reverses SetAdr: 37 and 19 give (37 shl 2) or (19 shr 4 and 3) = 149, and slot 19
            // and 15 = 3. The result goes into the passed UMSlot.
            aUMSlot.m_UM = (aAdr[aIndex].toInt() shl 2 and 0xfc) or (aAdr[aIndex + 1].toInt() shr 4 and 3)
            aUMSlot.m_Slot = aAdr[aIndex + 1].toInt() and 15
        }

        // Unpacks groups of four 6-bit bytes into three 8-bit bytes
        fun Conv6To8( aLen6: Int,  aDann6: ByteArray, aIndex6: Int, aDann8: ByteArray, aIndex8: Int, aMaxLen8: Int): Boolean {
            // Rounded-up count of 4-byte input groups, so a partial group reads up to three bytes
            // past aLen6 from the source.
            val nLen = (if (aLen6 % 4 != 0) 1 else 0) + aLen6 / 4
            val nMax = aDann8.size
            // The whole destination is zeroed from index 0, not from aIndex8.
            for (i in 0 until nMax){
                aDann8[i] = 0
            }
            var i6 = 0
            var i8 = 0
            while (i6 < nLen && i8 < aMaxLen8) {
                // Each group rebuilds three bytes from bits 0-5 of the four inputs, so 1, 9, 52,
                // 16 gives 0x41, 0x42, 0x43.
                aDann8[aIndex8 + i8] = (aDann6[aIndex6 + i6 * 4].toInt() and 255 and 63 or ((aDann6[aIndex6 + i6 * 4 + 1].toInt() and 255 and 3) shl 6)).toByte()
                if (++i8 >= aMaxLen8) break
                aDann8[aIndex8 + i8] = (aDann6[aIndex6 + (i6 * 4 + 1)].toInt() and 255 and 60 shr 2 or ((aDann6[aIndex6 + (i6 * 4 + 2)].toInt() and 255 and 15) shl 4)).toByte()
                if (++i8 >= aMaxLen8) break
                aDann8[aIndex8 + i8] = (aDann6[aIndex6 + (i6 * 4 + 2)].toInt() and 255 and 48 shr 4 or ((aDann6[aIndex6 + (i6 * 4 + 3)].toInt() and 63) shl 2)).toByte()
                i8++
                i6++
            }
            // True only when every group was decoded. If aMaxLen8 is reached mid-group, the loop
            // stops before i6 counts that group. Eight 6-bit bytes therefore need aMaxLen8 of at
            // least 6.
            return i6 == nLen
        }

        // Packs groups of three 8-bit bytes into four 6-bit bytes
        fun Conv8To6(aLen8: Int, aDann8: ByteArray, aIndex8: Int, aDann6: ByteArray, aIndex6: Int, aMaxLen6: Int): Boolean {
            // Rounded-up count of 3-byte input groups; a partial group reads past aLen8.
            val nLen = (if (aLen8 % 3 != 0) 1 else 0) + aLen8 / 3
            val nMax = aDann6.size
            for (i in aIndex6 until nMax){
                aDann6[i] = 0
            }
            var i6 = 0
            var i8 = 0
            while (i8 < nLen) {
                // Splits three bytes into four 6-bit values: 0x41, 0x42, 0x43 become 1, 9, 52, 16.
                aDann6[aIndex6 + i6] = (aDann8[aIndex8 + i8 * 3].toInt() and 255 and 63).toByte()
                if (++i6 >= aMaxLen6) break
                aDann6[aIndex6 + i6] = (aDann8[aIndex8 + i8 * 3].toInt() shr 6 and 3 or ((aDann8[aIndex8 + i8 * 3 + 1].toInt() and 255 shl 2) and 60)).toByte()
                if (++i6 >= aMaxLen6) break
                aDann6[aIndex6 + i6] = (aDann8[aIndex8 + i8 * 3 + 1].toInt() and 255 shr 4 and 15 or ((aDann8[aIndex8 + i8 * 3 + 2].toInt() and 255 shl 4) and 48)).toByte()
                if (++i6 >= aMaxLen6) break
                aDann6[aIndex6 + i6] = (aDann8[aIndex8 + i8 * 3 + 2].toInt() and 255 shr 2 and 63).toByte()
                if (++i6 >= aMaxLen6) break
                i8++
            }
            // The limit check follows each of the four output bytes. Reaching aMaxLen6 even on a
            // group's fourth byte ends the loop before i8 counts that group, so the result is
            // false.
            return i8 == nLen
        }
    }


    constructor(){
        Clear()
    }

    /**
     * Builds a tmGetSostD request with request code amServ18. Its payload is the sub-service byte
     * followed by up to 59 body bytes, packed 3-to-4 from byte 8. aBody must be non-null whenever
     * aLen is positive.
     */
    constructor(aUmDest: Int, aSlDest: Int, aUmOrig: Int, aSlOrig: Int,
                aDriv: Int,
                aSubServ18: subServ18, aBody: ByteArray?, aLen: Int){
        Clear()
        m_SubNet = 0
        this.m_iUmOrig = aUmOrig
        this.m_iSlOrig = aSlOrig
        this.m_iUmDest = aUmDest
        this.m_iSlDest = aSlDest
        this.m_iTypMes.m_Value = typMes.tmGetSostD
        m_iDev = aDriv
        m_iAsk.m_Value = askFromMain.amServ18
        this.m_TypMsgDisp.m_Value = typMsgDisp.tdNone
        this.m_TypAlert.m_Value = typAlert.taNone
        SetAdr(m_bMes, 0, this.m_iUmOrig, this.m_iSlOrig)
        SetAdr(m_bMes, 2, this.m_iUmDest, this.m_iSlDest)
        this.m_bMes[5] = (this.m_iTypMes.m_Value.toByte())
        SetAdr( m_bMes, 6, m_iDev, this.m_iAsk.m_Value)
        // SetAdr keeps only four bits of the request code, so a code above 15, such as 18 here,
        // adds 0x20 to byte 6. UnPack reads this back as device bit 7 and restores request bit 4
        // for tmGetSostD and tmSostUnitD.
        if (m_iAsk.m_Value > 15) this.m_bMes[6] = (this.m_bMes[6].toInt() or 0x20).toByte()

        var nLen = aLen
        val bTmp = ByteArray(60)
        for( i in 0 until  60){
            bTmp[i] = 0
        }
        bTmp[0] = aSubServ18.m_Value.toByte()
        if (nLen >= 59){
            nLen = 59
        }
        for( i in 0 until nLen ){
            bTmp[i+1] = aBody!![i]
        }
        // Output is limited to the 55 bytes after the header, so longer bodies are cut off in the
        // buffer.
        Conv8To6(nLen+1, bTmp, 0,
                    m_bMes, 8,
                    mxLen - 8 )


        // Header plus at least one group of four 6-bit bytes
        val nGroups = (nLen + 1) / 3 + (if ((nLen + 1) % 3 != 0) 1 else 0)
        // Worked numbers: aLen 4 gives five bytes in two groups, so the length is 8 + 8 = 16. aLen
        // 0 still gives 8 + 4 = 12. 59 bytes would need 88, which is capped at 63.
        val nLen8 = minOf(mxLen, 8 + maxOf(4, nGroups * 4))
        m_iLenMes = nLen8

    }

    /**
     * Builds a message with the device and request in bytes 6-7, an optional raw mask from byte 8
     * and an optional two-byte duration after it.
     */
    constructor(aUmDest: Int,aSlDest: Int,aUmOrig: Int,aSlOrig: Int,
                aDriv:Int,
                aTypMes:typMes,aAsk:askFromMain,aMask:ByteArray?,aLen:Int,aDuration:Int){
        Clear()
        this.m_iUmOrig = aUmOrig
        this.m_iSlOrig = aSlOrig
        this.m_iUmDest = aUmDest
        this.m_iSlDest = aSlDest
        this.m_iTypMes.m_Value = aTypMes.m_Value
        m_iDev = aDriv
        this.m_iAsk.m_Value = aAsk.m_Value
        this.m_TypMsgDisp.m_Value = typMsgDisp.tdNone
        this.m_TypAlert.m_Value = typAlert.taNone
        SetAdr( m_bMes,0,this.m_iUmOrig, this.m_iSlOrig)
        SetAdr( m_bMes,2,this.m_iUmDest, this.m_iSlDest)
        this.m_bMes[5] = (this.m_iTypMes.m_Value.toByte())
        SetAdr( m_bMes, 6, m_iDev, this.m_iAsk.m_Value)
        if (m_iAsk.m_Value > 15) this.m_bMes[6] = (this.m_bMes[6].toInt() or 0x20).toByte()

        m_iLenMes = 8
        // The mask is copied only when aLen is at most 54; a longer mask is dropped whole, not
        // truncated.
        if (aLen > 0 && m_iLenMes + aLen < 63) {
            for (i in 0 until aLen) {
                m_bMes[m_iLenMes + i] = aMask!![i]
            }
            m_iLenMes += aLen
        }

        // The duration is packed like a unit number with slot 0, taking two bytes. Values outside
        // 0..255, or a duration that no longer fits in the buffer, are left out.
        if (aDuration >= 0 && aDuration < 256 && m_iLenMes + 2 <= mxLen) {
            // For a duration of 10 this writes 2 and 32.
            SetAdr( m_bMes, m_iLenMes,aDuration, 0)
            m_iLenMes += 2
        }


    }

    /**
     * Builds a message with no device or request fields. The mask is copied raw from byte 6 and
     * the length is aLen + 6, so aLen must stay at most 57 to fit the buffer.
     */
    constructor(aUmDest: Int,aSlDest: Int,aUmOrig: Int,aSlOrig: Int,
                aTypMes:typMes, aMask:ByteArray?,aLen:Int){
        Clear()
        this.m_iUmOrig = aUmOrig
        this.m_iSlOrig = aSlOrig
        this.m_iUmDest = aUmDest
        this.m_iSlDest = aSlDest
        this.m_iTypMes.m_Value = aTypMes.m_Value
        m_iDev = 0
        this.m_iAsk.m_Value = 0
        this.m_TypMsgDisp.m_Value = typMsgDisp.tdNone
        this.m_TypAlert.m_Value = typAlert.taNone
        SetAdr( m_bMes,0,this.m_iUmOrig, this.m_iSlOrig)
        SetAdr( m_bMes,2,this.m_iUmDest, this.m_iSlDest)
        this.m_bMes[5] = (this.m_iTypMes.m_Value.toByte())
        for (i in 0 until aLen) {
            m_bMes[6 + i] = aMask!![i]
        }
        m_iLenMes = aLen+6
    }

    /**
     * Field initialisers first create this object's own buffer and holders, and Copy then fills
     * them with the source's values.
     */
    constructor( aMes: CMes){
        Copy(aMes)
    }

    fun Clear(){
        this.m_SubNet = 0
        this.m_Flags = 0
        this.m_SlGate = 0
        // Priority resets to 255, not to the field's initial 0.
        this.m_Prior = 255
        m_iLenMes = 0
        m_iUmOrig = 0
        m_iSlOrig = 0
        m_iUmDest = 0
        m_iSlDest = 0
        m_iHopCount = 0
        m_iDev = 0
        m_iTypMes.m_Value = 0
        m_iAsk.m_Value = 0
        m_TypMsgDisp.m_Value = 0
        m_TypAlert.m_Value = 0
        m_Sost.Clear()
        for (i in m_bMes.indices) {
            m_bMes[i] = 0
        }
    }

    /**
     * Values are written into this message's existing buffer and holder objects, so the two
     * messages share none of the typMes, askFromMain, typMsgDisp or typAlert objects. All 63 bytes
     * are copied regardless of length.
     */
    fun Copy(aMes: CMes){
        m_iLenMes = aMes.m_iLenMes
        for (i in 0 until mxLen) {
            m_bMes[i] = aMes.m_bMes[i]
        }
        m_SubNet = aMes.m_SubNet
        m_SlGate = aMes.m_SlGate
        m_Flags = aMes.m_Flags
        m_Prior = aMes.m_Prior
        m_iUmOrig = aMes.m_iUmOrig
        m_iSlOrig = aMes.m_iSlOrig
        m_iUmDest = aMes.m_iUmDest
        m_iSlDest = aMes.m_iSlDest
        m_iHopCount = aMes.m_iHopCount
        m_iDev = aMes.m_iDev
        m_iTypMes.m_Value = aMes.m_iTypMes.m_Value
        m_iAsk.m_Value = aMes.m_iAsk.m_Value
        m_TypMsgDisp.m_Value = aMes.m_TypMsgDisp.m_Value
        m_TypAlert.m_Value = aMes.m_TypAlert.m_Value
        m_Sost.Copy(aMes.m_Sost)
    }

    /**
     * Rebuilds the fields from the first m_iLenMes bytes. The while(true) loop runs once, and its
     * breaks only skip the remaining type-specific steps.
     */
    fun UnPack(){

        var nLenTmp = 0

        m_iUmOrig = 0
        m_iSlOrig = 0
        m_iUmDest = 0
        m_iSlDest = 0
        m_iDev = 0
        m_iTypMes.m_Value = 0
        m_iAsk.m_Value = 0
        m_TypMsgDisp.m_Value = 0
        m_TypAlert.m_Value = 0

        val slot = UMSlot(0,0)
        GetAdr(m_bMes, 0, slot )
        m_iUmOrig = slot.m_UM
        m_iSlOrig = slot.m_Slot
        GetAdr(m_bMes, 2, slot )
        m_iUmDest = slot.m_UM
        m_iSlDest = slot.m_Slot
        m_iHopCount = m_bMes[4].toInt()
        while (true) {
            // With five bytes or fewer, only the addresses and hop count are set and the type
            // stays 0.
            if (m_iLenMes <= 5)  break
            m_iTypMes.m_Value = m_bMes[5].toInt() and 255
            // These two types carry no device or request fields, so decoding stops after the type.
            if (m_iTypMes.m_Value == typMes.tmSostBlok
                || m_iTypMes.m_Value == typMes.tmAnswServ) {
                break
            }
            if (m_iTypMes.m_Value == typMes.tmSostDisp) {
                if (m_iLenMes > 6) {
                    m_TypMsgDisp.m_Value = m_bMes[6].toInt() and 255
                }
                when (m_TypMsgDisp.m_Value) {
                    typMsgDisp.tdAlert -> {
                        // The alert code is up to six 6-bit bytes from byte 7, lowest first. Bytes
                        // 3 and 1 give 3 or (1 shl 6) = 67, and a seven-byte message gives 0.
                        val Lenbv2 = m_iLenMes - 7
                        nLenTmp = if (Lenbv2 > 6) 6 else Lenbv2
                        var nT = 0
                        for (i in 0 until nLenTmp){
                            nT = nT or (m_bMes[i + 7].toInt() shl (i * 6))
                        }
                        m_TypAlert.m_Value = nT
                    }
                }
                break
            }
            if (m_iLenMes > 7) {
                GetAdr(m_bMes, 6, slot)
                m_iDev = slot.m_UM
                m_iAsk.m_Value = slot.m_Slot
                if (  m_iTypMes.m_Value == typMes.tmSostUnitD
                    ||  m_iTypMes.m_Value == typMes.tmGetSostD) {
                    // Bit 7 of the device is the 0x20 flag that the constructors set in byte 6 for
                    // request codes above 15; it moves back into request bit 4.
                    if (m_iDev and 128 != 0) {
                        m_iDev = m_iDev and 127
                        m_iAsk.m_Value = m_iAsk.m_Value or 16
                    }
                }

            }
            // Unit status data starts at byte 8; only tmSostUnit is passed through Normaliz
            // afterwards.
            if (m_iLenMes > 8 && (this.m_iTypMes.m_Value == typMes.tmSostUnit || this.m_iTypMes.m_Value == typMes.tmSostUnitD)) {

                m_Sost.SetData( m_bMes, 8, m_iLenMes - 8)
                if (this.m_iTypMes.m_Value == typMes.tmSostUnit) m_Sost.Normaliz()
            }
            break
        }

    }

    /**
     * A tmSostUnitD message is bad when bit 5 of its last byte is set, and any other type counts
     * as good. The && keeps the last byte from being read for other types.
     */
    fun IsGood(): Boolean {
        if (  this.m_iTypMes.m_Value == typMes.tmSostUnitD
            && ( this.m_bMes[m_iLenMes - 1].toInt() and 32) != 0
        ) return false
        else return true
    }

    /**
     * Decodes one memory entry from bytes 8 to 14 into the first element of each output array. If
     * the message is shorter than 12 bytes, it returns false with zero address and value and
     * aIsWord true.
     */
    fun GetLbNVRAM(aAddr:IntArray,aVal:IntArray,aIsWord:BooleanArray,aValDef:IntArray): Boolean {
        if (m_iLenMes >= 12) {
            val m_bMesCopy = m_bMes.copyOf(m_bMes.size)
            val uMes:UByteArray = m_bMesCopy.asUByteArray()
            Log.d("SmartTool mes.GetLbNVRAM", uMes.toString())

            // Bit 1 of byte 9 selects the form: clear means a 7-bit address with a 16-bit value
            // and default, set means a 13-bit address with an 8-bit value.
            if (m_bMes[6 + 3].toInt() and 2 == 0) {
                aAddr[0] = (m_bMes[6 + 2].toInt() and 63) or ((m_bMes[6 + 3].toInt() and 1) shl 6)
                Log.d("SmartTool mes.GetLbNVRAM", "m_bMes[6 + 3].toInt() = " + m_bMes[6 + 3].toInt())
                Log.d("SmartTool mes.GetLbNVRAM", "m_bMes[6 + 8].toInt() = " + m_bMes[6 + 8].toInt())

                // Worked numbers: bytes 8 to 11 of 5, 5, 3, 1 give address 69, nT1 = 1 or 48 = 49,
                // nT2 = 0 or 4 = 4, and a value of 49 or (4 shl 8) = 1073.
                val nT1 = ((m_bMes[6 + 3].toInt() and 60) shr 2) or ((m_bMes[6 + 4].toInt() and 15) shl 4)
                val nT2 = ((m_bMes[6 + 4].toInt() and 48) shr 4) or ((m_bMes[6 + 5].toInt() and 63) shl 2)

                aVal[0] = nT1 or (nT2 shl 8)
                // The default is read from bytes 12 to 14 whatever m_iLenMes is; positions that
                // SetDann did not fill hold the zeros left by Clear.
                val nD12 = (m_bMes[6 + 6].toInt() and 63) or ((m_bMes[6 + 7].toInt() and 3) shl 6)
                val nD34 = (((m_bMes[6 + 8].toInt() and 15) shl 4) or ((m_bMes[6 + 7].toInt() and 60) shr 2)) shl 8

                aValDef[0] = nD12 or nD34

                Log.d("SmartTool mes.GetLbNVRAM", "aVal1 = " + (aVal[0] and 0xff).toLong())
                Log.d("SmartTool mes.GetLbNVRAM", "aVal2 = " + ((aVal[0] shr 8) and 0xff).toLong())
                Log.d("SmartTool mes.GetLbNVRAM", "aValDefault1 = " + (aValDef[0] and 0xff).toLong())
                Log.d("SmartTool mes.GetLbNVRAM", "aValDefault2 = " + ((aValDef[0] shr 8) and 0xff).toLong())

                aIsWord[0] = true
                return true
            } else {
                // Worked numbers: bytes 8 to 11 of 1, 6, 17, 2 give address 1 or (4 shl 5) or (1
                // shl 11) = 2177 and value 1 or (2 shl 2) = 9.
                aAddr[0] = (m_bMes[6 + 2].toInt() and 63) or ((m_bMes[6 + 3].toInt() and 1) shl 6) or ((m_bMes[6 + 3].toInt() and 60) shl 5) or ((m_bMes[6 + 4].toInt() and 3) shl 11)
                aVal[0] = ((m_bMes[6 + 4].toInt() and 48) shr 4) or ((m_bMes[6 + 5].toInt() and 63) shl 2)
                aIsWord[0] = false
                aValDef[0] = 0
                return true
            }
        }
        aAddr[0] = 0
        aVal[0] = 0
        aIsWord[0] = true
        return false
    }

    /**
     * Decodes 6-bit payload starting aPosBeg bytes past byte 6 into aDann8 from index 0, under the
     * static converter's rules for zeroing and its result.
     */
    fun Conv6To8( aLen6:Int, aPosBeg: Int,
        aDann8:ByteArray, aMaxLen8:Int
    ):Boolean{
        val bRes = Conv6To8(aLen6, m_bMes,  6+aPosBeg,
                            aDann8, 0, aMaxLen8)
        return  bRes
    }

    /**
     * Loads received bytes and unpacks them. Clear runs first so no field of an earlier message
     * survives. A length over 63 returns false and leaves the message cleared.
     */
    fun  SetDann( aLen:Int, aBody:ByteArray, aIndex: Int ): Boolean{
        Clear()
        if (aLen <= mxLen ){
            m_iLenMes = aLen
            for ( i in 0 until aLen ) {
                m_bMes[i] = aBody[aIndex + i] }

            UnPack()
        return true
        }
        else return false
    }

    /**
     * Appends each valid byte as space-separated two-digit hex after the title, so title "Tx:"
     * with bytes 0x25, 0x13 gives "Tx: 25 13".
     */
    fun Str(aTitle:String):String{
        val sb = StringBuilder(m_iLenMes*3 + aTitle.length)
        sb.append(aTitle)
        for(i in 0 until m_iLenMes ){
            val s = String.format(" %02X", m_bMes[i])
            sb.append(s)
        }
        return  sb.toString()
    }

    /**
     * Returns the internal 63-byte buffer itself, so writes through it change this message; Len
     * tells how many bytes are valid.
     */
    fun Body():ByteArray{
        return m_bMes
    }

    /**
     * Indexes the part after byte 6. An index outside it returns 0, which looks the same as a
     * stored zero, and the byte is sign-extended by toInt.
     */
    fun at(nIndex: Int):Int {
        if (nIndex >= 0 && nIndex < m_iLenMes - 6)
            return  m_bMes[nIndex + 6].toInt()
        else return   0
    }

    fun Len():Int{
        return m_iLenMes
    }

    /**
     * Negative when fewer than six bytes are valid, for example -6 after Clear.
     */
    fun LenData():Int{
        return (m_iLenMes-6)
    }

    /**
     * Mutable pair that GetAdr fills; UnPack reuses one instance for both addresses and the device
     * field.
     */
    class UMSlot( aUM:Int, aSlot:Int){
        var m_UM = aUM
        var m_Slot = aSlot
    }

}
