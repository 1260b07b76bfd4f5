/*
 * Builds, parses and channel-codes packets held in a fixed 1024-byte buffer: byte 0 class, 1
 * ident, 2 reply, 3–6 origin, 7–10 destination, 11 retransmit count, 12 type, payload from 13,
 * then a two-byte CRC-16. The builders and constructors call Pack to write the 13-byte header,
 * then append a payload and set m_Len; UnPack reads the header back and, for data packets, the
 * first payload fields. ChanCod fills in the CRC-16 and applies two chained XOR layers driven by a
 * 16-entry byte array and the Step3 table; ChanDecod undoes both layers, runs UnPack and lets
 * TestCRC decide the result. In the builders and after ChanDecod, m_Len excludes the CRC pair, and
 * LenCRC and LenFul add to it.
 */
package lkds.alib

import java.util.Date
import java.util.Random

class CPackV7 {

    /**
     * Packet class values stored in byte 0; UnPack only decodes payload fields for cpData.
     */
    object classPack {
        const  val cpNone			=  0
        const  val cpLink			=  3
        const  val cpData			=  4
        const  val cpVoice			=  7
    }

    /**
     * Several names share a value because the same byte 12 is read differently per class; for
     * cpData, UnPack treats 1 as tpMsgCLB and 3 or 4 as a direct/video request.
     */
    object typPack
    {
        const val	tpNone			= 0 // пустой пакет

        //DSP
        const val	tpConfLink		= 0  // 0  Конфигурация линка
        const val	tpG723			= 1  // 1 G723
        const val	tpAnnLink		= 1  // 1 Anons link
        const val	tpRALCWI		= 2  // 2 RAL::Client_Work_IO
        const val	tpAskLink		= 2  // 2 link ask
        const val	tpDirect		= 3  // 3  прямое обращение
        const val	tpAnswLink		= 3  // 3  link answer
        const val	tpICMP			= 5  // 5  PI_ICMP
        const val	tpG723Slave		= 5  // 5  G723 Slave
        const val	tpClosLink		= 4	 // 4  (не помнишь)
        const val	tpVideo			= 4	 // 4  Видео

        const val	tpSDRIN		= 8	 // 8  StataDetail RIN

        const val	tpAuthen		= 9	 // 9  PI_Authen

        const val	tpSubscribe		= 7	 // 7  Подписка !!!!
        //SSL
        const val	tpMsgCLB		= 1
        const val	tpMsgLB			= 2
    }

    /**
     * Ask codes go in the low 7 bits of byte 13 of direct/video packets, so only values 0..127
     * survive a round trip; duplicate values are told apart only by the packet type they travel
     * with.
     */
    object typAsk
    {
        const val      taNone           = -1     // запроса не было вообще

        const val      taDescrRIN       =  0     /* описание        */
        const val	   taSubVideo		=  1	 // Подписка
        const val	   taUnSubVideo		=  2
        const val	   taSetVideo		=  3	 // состояние видео
        const val	   taStatusDirect   = 5     /* состояние прямого сеанса   */
        const val	   taStatusNTP		=  8	 // Состаяние NTP
        const val	   taParFrame		= 126    //  параметры кадров на экране
        const val	   taFrameVideo		= 127    //  кадр на экране

        const val      taNVRAM          =  1     /* чтение/запись конфигуратора */
        const val      taRestart        =  2     /* рестарт - может читать часы      */
        const val      taIAP            =  3     /* .работа с IAP */
        const val      taStatusEth      =  4     /* .работа с состоянием ETH */
        const val      taStatusRIN      =  1     /* .работа с состоянием RIN */
                                 /*.5         . состояние прямого сеанса   */
        const val      taStatusRoute    =  6     /* .состояние маршрутизатора. */
        const val      taStatusTxRx     =  7     /* .состояние каналов приёмопередатчика    */
        const val      taCAN            =  31     /* .работа с модулем CAN */
        const val      taWho            =  0     /* .опросу на сервис кто это дал    */
        const val      taServiceOTK     = 10     /* .сервис ОТК                      */
        const val      taOnVoice        = 65     /* .подключить голос                */
        const val      taOffVoice       = 66     /* .отключить голос                 */
        const val      taStatusVoice    = 64     /* .состояние голосового пакета     */
        const val      taTestVideo      =  0     /* .тестирование видео              */
        const val	   taStatusWIFI	    = 9	     // Новое подключение
        const val	   taCloseExit		= 14	 // Закрыть ущлы
        const val	   taOpenExit		= 13	 //  ОТкрыть угчлы
        const val	   taEnter			= 11	 // команда на вход
        const val	   taExit			= 12	 // команда на выход
        const val	   taFindDevice		= 24	 //  Найти принтер или сканер
    }


    /**
     * Encoded as the high bit of byte 13: set for tdQuery, clear for tdAnswer.
     */
    object typDirAsk
    {
        const val             tdAnswer        = 0 /* ответ на запрос */
        const val             tdQuery         = 1 /* запрос */
    }

    var m_TypAsk = typAsk.taNone
    var m_Direct = typDirAsk.tdQuery

    var m_Ident		= 0
    var m_Reply		= 0
    var m_Retrans 	= 0

    @JvmField
    var m_TypPack	= typPack.tpNone
    var m_bIsSubscrib = false

    /**
     * Set true by Clear and by a header-length check in UnPack; cleared when the packet is too
     * short or a tpMsgCLB packet has m_Len below 18.
     */
    var m_bIsValid = false

    /**
     * Fixed capacity of mxLen bytes; all offsets used by the builders stay inside it as long as
     * their length checks pass.
     */
    private var m_Buf = ByteArray(mxLen)

    var m_Orig = CIdentV7()
    var m_Dest = CIdentV7()

    var m_TypMes = CMes.typMes()
    var m_Ask = CMes.askFromMain()
    var m_NumDev = 0

    /**
     * Only Clear assigns this here; Copy does not carry it over.
     */
    var m_InsTime = Date(0)

    /**
     * Byte count without the CRC-16 pair; the CRC sits at m_Len and m_Len+1.
     */
    private var m_Len = 0

    @JvmField
    var	m_ClassPack		=  0

    companion object {

        /**
         * 13 header bytes plus 2 CRC bytes, the shortest packet UnPack accepts.
         */
        const val minLen = 15
        const val mxLen = 1024

        const val lenKeySys = 16

        val s_Random = Random()

// ключ по умолчанию
        val DefaultKey = byteArrayOf(
            1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16
        )

// ключ для системы (placeholder)
        val ForKeySYS = byteArrayOf(
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00
        )

// для кодирования и декодирования
        val Step3 =
            byteArrayOf(
                0,67,0x86.toByte(),0xC5.toByte(),79,12,0xC9.toByte(),0x8A.toByte(),0x9E.toByte(),0xDD.toByte(),24,91,0xD1.toByte(),0x92.toByte(),87,20,
                127,60,0xF9.toByte(),0xBA.toByte(),48,115,0xB6.toByte(),0xF5.toByte(),0xE1.toByte(),0xA2.toByte(),103,36,0xAE.toByte(),0xED.toByte(),40,107,
                0xFE.toByte(),0xBD.toByte(),120,59,0xB1.toByte(),0xF2.toByte(),55,116,96,35,0xE6.toByte(),0xA5.toByte(),47,108,0xA9.toByte(),0xEA.toByte(),
                0x81.toByte(),0xC2.toByte(),7,68,0xCE.toByte(),0x8D.toByte(),72,11,31,92,0x99.toByte(),0xDA.toByte(),80,19,0xD6.toByte(),0x95.toByte(),
                0xBF.toByte(),0xFC.toByte(),57,122,0xF0.toByte(),0xB3.toByte(),118,53,33,98,0xA7.toByte(),0xE4.toByte(),110,45,0xE8.toByte(),0xAB.toByte(),
                0xC0.toByte(),0x83.toByte(),70,5,0x8F.toByte(),0xCC.toByte(),9,74,94,29,0xD8.toByte(),0x9B.toByte(),17,82,0x97.toByte(),0xD4.toByte(),
                65,2,0xC7.toByte(),0x84.toByte(),14,77,0x88.toByte(),0xCB.toByte(),0xDF.toByte(),0x9C.toByte(),89,26,0x90.toByte(),0xD3.toByte(),22,85,
                62,125,0xB8.toByte(),0xFB.toByte(),113,50,0xF7.toByte(),0xB4.toByte(),0xA0.toByte(),0xE3.toByte(),38,101,0xEF.toByte(),0xAC.toByte(),105,42,
                61,126,0xBB.toByte(),0xF8.toByte(),114,49,0xF4.toByte(),0xB7.toByte(),0xA3.toByte(),0xE0.toByte(),37,102,0xEC.toByte(),0xAF.toByte(),106,41,
                66,1,0xC4.toByte(),0x87.toByte(),13,78,0x8B.toByte(),0xC8.toByte(),0xDC.toByte(),0x9F.toByte(),90,25,0x93.toByte(),0xD0.toByte(),21,86,
                0xC3.toByte(),0x80.toByte(),69,6,0x8C.toByte(),0xCF.toByte(),10,73,93,30,0xDB.toByte(),0x98.toByte(),18,81,0x94.toByte(),0xD7.toByte(),
                0xBC.toByte(),0xFF.toByte(),58,121,0xF3.toByte(),0xB0.toByte(),117,54,34,97,0xA4.toByte(),0xE7.toByte(),109,46,0xEB.toByte(),0xA8.toByte(),
                0x82.toByte(),0xC1.toByte(),4,71,0xCD.toByte(),0x8E.toByte(),75,8,28,95,0x9A.toByte(),0xD9.toByte(),83,16,0xD5.toByte(),0x96.toByte(),
                0xFD.toByte(),0xBE.toByte(),123,56,0xB2.toByte(),0xF1.toByte(),52,119,99,32,0xE5.toByte(),0xA6.toByte(),44,111,0xAA.toByte(),0xE9.toByte(),
                124,63,0xFA.toByte(),0xB9.toByte(),51,112,0xB5.toByte(),0xF6.toByte(),0xE2.toByte(),0xA1.toByte(),100,39,0xAD.toByte(),0xEE.toByte(),43,104,
                3,64,0x85.toByte(),0xC6.toByte(),0x4C,15,0xCA.toByte(),0x89.toByte(),0x9D.toByte(),0xDE.toByte(),27,88,0xD2.toByte(),0x91.toByte(),84,23
            )

        /**
         * 8-bit check value over the first aLen bytes, starting from 0 and replacing it each step
         * with the Step3 entry indexed by the previous value xor the next byte; ChanCod and
         * ChanDecod use it on the coded bytes.
         */
        fun CalcCrc (aBody: ByteArray, aLen: Int) : Byte {

            var r: Byte
            r = 0
            for (i in 0 until aLen)
                // Masking with 0xff turns the sign-extended xor into a 0..255 index.
                r = Step3[(r.toInt() xor aBody[i].toInt()) and 0xff]

            return r
        }


        /**
         * Bitwise CRC-16 with polynomial 0x1021, zero start value and most-significant bit first;
         * the caller supplies how many bytes to cover.
         */
        fun CalcCrc16 (aBody: ByteArray, aLen: Int): Short {
            var iCrc  : Int
            var iRet : Int

            iCrc  = 0
            iRet = 0x1021
            for (iCounter in 0 until aLen)
            {
                // A negative byte sign-extends, but those extra bits land above bit 15 and only
                // move further up, so the final mask removes them without changing the result.
                iCrc = iCrc xor (aBody[iCounter].toInt() shl 8)
                for (j in 0 until 8) {
                    if ((iCrc and 0x8000) != 0) {
                        iCrc = iCrc shl 1
                        iCrc = iCrc xor iRet
                    } else {
                        iCrc = iCrc shl 1;
                    }
                }
            }
            return (iCrc and 0xffff).toShort()
        }
    }

    constructor() {
        Clear()
    }

    /**
     * A null orig or dest throws NullPointerException through !! before anything is written; the
     * result is a bare data-class header with m_Len 13.
     */
    constructor(aOrig: CIdentV7?, aDest: CIdentV7?) {
        for (i in aOrig!!.GetValue().indices) {}
        for (j in aDest!!.GetValue().indices) {}
        Clear();

        m_ClassPack = classPack.cpData;
        m_Orig.Copy(aOrig);
        m_Dest.Copy(aDest);
        Pack();
    }

    /**
     * buf must hold at least min(len, mxLen) bytes; m_Len takes that count as it stands, and
     * UnPack then treats it as excluding the CRC pair.
     */
    constructor(len: Int, buf: ByteArray) {
        var l = len
        Clear()

        if (len > mxLen) l = mxLen
        m_Len = l
        for (i in 0 until l) m_Buf.set(i, buf.get(i))
        UnPack()
    }

    constructor(aMes: CMes) {
        Clear()
        SetMes(aMes)
    }

    /**
     * Copy is called without Clear, so m_InsTime keeps the value from its initializer.
     */
    constructor(pk: CPackV7 ) {
       Copy(pk)
    }

    /**
     * Reads the header from m_Buf; for cpData it also decodes byte 13 onward depending on the
     * type, and other classes keep only the header fields.
     */
    fun UnPack() {
        // LenCRC() >= 15 means m_Len >= 13, so the whole header is present.
        if (LenCRC() >= minLen) {
            m_ClassPack = m_Buf[0].toInt()
            m_Ident = m_Buf[1].toInt()
            m_Reply = m_Buf[2].toInt()
            m_Orig.SetValue(m_Buf.copyOfRange(3, 7))
            m_Dest.SetValue(m_Buf.copyOfRange(7, 11))

            m_Retrans = m_Buf[11].toInt()
            // The high bit of the type byte is ignored on read, although Pack writes the full
            // value.
            m_TypPack = (m_Buf[12].toInt() and 0x7F)
            m_bIsValid = true
            when (m_ClassPack) {

                classPack.cpData
                -> {

                    when (m_TypPack) {
                        typPack.tpMsgCLB
                        -> {
                            // Needs at least 5 payload bytes after the header before the message
                            // fields are read.
                            if (m_Len < 18) {
                                m_bIsValid = false
                            } else {
                                m_TypMes.m_Value = m_Buf[13].toInt()
                                val umSlot : CMes.UMSlot = CMes.UMSlot(0,0)
                                // The device number and slot are taken from the payload starting
                                // at offset 13 by CMes.GetAdr.
                                CMes.GetAdr(m_Buf, 13, umSlot)

                                m_NumDev = umSlot.m_UM
                                m_Ask.m_Value = umSlot.m_Slot

                                // For message types 26 and 58 a set high bit on the device number
                                // moves into the slot: device 0x85 with slot 0x03 becomes device
                                // 0x05, slot 0x13.
                                if ((m_TypMes.m_Value == 26) || (m_TypMes.m_Value == 58))
                                    if ((m_NumDev and 0x80) != 0) {
                                        m_NumDev = m_NumDev and 0x7f
                                        m_Ask.m_Value = m_Ask.m_Value or 0x10
                                    }

                            }
                        }

                        typPack.tpDirect, typPack.tpVideo
                        -> {
                            // Example: byte 13 = 0x85 gives m_TypAsk 5 (taStatusDirect) and
                            // m_Direct tdQuery; 0x05 gives the same ask as tdAnswer.
                            m_TypAsk = m_Buf[13].toInt() and 0x7f
                            m_Direct =
                                if ((m_Buf[13].toInt() and 0x80) != 0) typDirAsk.tdQuery else typDirAsk.tdAnswer
                        }
                    }
                }
            }
        } else m_bIsValid = false
    }

    /**
     * Writes only the 13 header bytes and resets m_Len to 13; any payload must be written after
     * this call, because callers then set m_Len past it.
     */
    fun Pack() {
        m_Buf[0] = m_ClassPack.toByte()
        m_Buf[1] = m_Ident.toByte()
        m_Buf[2] = m_Reply.toByte()
        val orig = m_Orig.GetValue()
        for (i1 in  0 until 4)
            m_Buf[3 + i1] = orig.get(i1)
        val dest = m_Dest.GetValue()
        for (i in 0 until 4)
            m_Buf[7 + i] = dest.get(i)

        m_Buf[11] = m_Retrans.toByte()
        m_Buf[12] = m_TypPack.toByte()

        m_Len = 13
    }

    /**
     * Returns every field to its empty state and zeroes the whole buffer; m_bIsValid ends true, so
     * an empty packet counts as valid until UnPack says otherwise.
     */
    fun Clear() {
        m_Len = 0

        m_Buf.fill(0)

        m_ClassPack = classPack.cpNone

        m_TypPack = typPack.tpNone
        m_TypAsk = typAsk.taNone
        m_Direct = typDirAsk.tdQuery

        m_Ident = 0
        m_Reply = 0
        m_Retrans = 0

        m_Orig.Clear()
        m_Dest.Clear()
        m_TypMes.m_Value = -1
        m_Ask.m_Value = -1
        m_NumDev = 0

        m_bIsValid = true;
        m_bIsSubscrib = false;

        m_InsTime = Date(0)
    }

    /**
     * Updates the addresses in place without touching m_Len or the CRC bytes; the CRC is only
     * refreshed by the next CalcCrc, which ChanCod runs first.
     */
    fun SetID(aOrig: CIdentV7?, aDest: CIdentV7?) {
        m_Orig.Copy(aOrig!!)
        m_Dest.Copy(aDest!!)

        val orig = m_Orig.GetValue()
        for ( i1 in  0 until 4)
            m_Buf[3 + i1] =    orig.get(i1)

        val dest = m_Dest.GetValue()
        for ( i in  0 until 4)
            m_Buf[7 + i] =    dest.get(i)
    }

    /**
     * Writes byte 1 directly, keeping only the low 8 bits of aIdent.
     */
    fun SetIdent(aIdent: Int) {
        m_Ident = aIdent
        m_Buf[1] = aIdent.toByte()
    }

    fun DelIdent() {
        SetIdent(0)
    }

    /**
     * Builds a cpData/tpMsgCLB packet: byte 13 holds the message length plus one and the body
     * follows from byte 14.
     */
    fun SetMes (mes: CMes): Boolean {
        m_ClassPack = classPack.cpData
        m_TypPack = typPack.tpMsgCLB

        Pack()
        // Example: a 5-byte message gives byte 13 = 6 and m_Len = 19, so LenCRC() is 21.
        m_Buf[13] = (mes.Len()+1).toByte()
        for ( i in 0 until mes.Len() )
            m_Buf[14+i] = mes.Body()[i]

        m_Len = mes.Len()+14
        return true
    }

    /**
     * Accepts the packet only when the length byte matches the real size: with byte 13 = 6,
     * LenCRC() must be 6 + 15 = 21, and then 5 bytes from offset 14 are handed to mes.
     */
    fun GetMes(mes: CMes): Boolean {
            mes.Clear()
            if (LenCRC() > 15) {
                if ((m_Buf[13].toInt() + 15) == LenCRC()) {
                    mes.SetDann(m_Buf[13] - 1, m_Buf, 14)
                    return true
                }
            }

        return false
    }

    /**
     * Voice payload starts right after the header at 13, with no length byte.
     */
    fun SetVoice(aTypPack: Int, aBuf: ByteArray, aLen: Int): Boolean {
            // aLen + 14 < 1024 allows at most 1009 bytes, so m_Len ≤ 1022 and the two CRC bytes
            // still fit in the buffer.
            if (( aLen+14 ) < mxLen) {

                m_ClassPack = classPack.cpVoice;
                m_TypPack = aTypPack;

                Pack()
                for (i in 0 until aLen) m_Buf[13 + i] = aBuf[i]
                m_Len = 13 + aLen
                return true
            }

            return false
    }

    /**
     * Same layout and bound as SetVoice but with class cpLink; aBuf may be null only when aLen is
     * 0.
     */
    fun SetLink(aTypPack: Int, aBuf: ByteArray?, aLen: Int): Boolean {
            if (( aLen+14 ) < mxLen) {

                m_ClassPack = classPack.cpLink
                m_TypPack = aTypPack

                Pack()
                for (i in 0 until aLen) m_Buf[13 + i] = aBuf!![i]
                m_Len = 13 + aLen
                return true
            }

            return false
    }

    /**
     * Builds a data request or answer: byte 13 carries the ask code plus direction, and the
     * payload follows from 14.
     */
    fun SetAsk(aTypPack: Int, aTypAsk: Int, aDirect: Int, aBuf: ByteArray?, aLen: Int): Boolean {
        // One byte tighter than SetVoice because of the ask byte: aLen ≤ 1008 keeps m_Len ≤ 1022.
        if ( (aLen + 15) < mxLen) {

            m_ClassPack = classPack.cpData;
            m_TypPack = aTypPack;
            m_TypAsk = aTypAsk;
            m_Direct = aDirect;

            Pack()
            // Any direction other than tdAnswer is sent with the high bit set, matching how UnPack
            // reads it back.
            m_Buf[13] = (if (m_Direct != typDirAsk.tdAnswer)
                             m_TypAsk or 0x80
                        else m_TypAsk ).toByte()

            for (i in 0 until aLen )
                m_Buf[14+i] = aBuf!![i]

            m_Len = 14+aLen
            return true
        }

        return false
    }

    /**
     * Stores the CRC-16 of the first m_Len bytes low byte first right after them; m_Len is left
     * unchanged.
     */
    fun CalcCrc() {
        val d = CalcCrc16(m_Buf, m_Len)
        m_Buf[m_Len] = (d.toInt() and 0xFF).toByte()
        m_Buf[m_Len + 1] = ((d.toInt() shr 8) and 0xFF).toByte()
    }



    /**
     * Codes this packet into aBuf and returns the number of bytes written: LenCRC()+1 when aMaxLen
     * has room for the trailing check byte, otherwise only min(LenCRC(), aMaxLen) bytes with the
     * outer layer skipped; bs is indexed 0..15 and needs at least 16 entries.
     */
    fun ChanCod (aBuf: ByteArray , aMaxLen: Int, bs: ByteArray): Int
    {
        var r : Int

        CalcCrc()

        // Rotating 0xC4 left twice inside the low bits and keeping the low nibble gives a starting
        // index of 3; ChanDecod derives the same value from its recovered check byte.
        r = 0xC4
        for (i in 0 until 2) {
            if ( (r and 0x80) != 0)
                r = (r shl 1) or 1
            else
                 r = (r shl 1)
        }
        r = r and 0x0F

        // Coding covers the header, payload and CRC pair, cut to aMaxLen.
        val len = if (LenCRC()<aMaxLen) LenCRC() else aMaxLen
        var b : Byte
        b = 0xC4.toByte()

        for (  i in 0 until len) {
            var p: Int = r
            p = (bs.get(p).toInt() and 0xFF)
            // b chains over the plain bytes, so each output depends on every earlier byte.
            b = (b.toInt() xor m_Buf[i].toInt()).toByte()
            aBuf.set(i, b)
            var _r : Int = p;
            aBuf.set(i, (_r.toByte().toInt() xor b.toInt() ).toByte())
            // The next bs index comes from the coded byte just written, which ties each step to
            // the previous output.
            r = (aBuf.get(i).toInt() + 1) and 0x0F
        }


        // The outer layer and the check byte need one byte beyond LenCRC().
        if (aMaxLen >= LenCRC()+1)
        {
            // The 8-bit check of the inner-coded bytes, xored with 0xC4, is appended so the
            // decoder can rebuild its start value.
            aBuf.set(len, (CalcCrc(aBuf,len).toInt() xor 0xC4).toByte())
            var i0 = len + 1;
            // The outer layer runs from the check byte back to index 0, with bs positions starting
            // at 4 and a running xor starting at 1.
            r = 4
            var rt = 1
            var i1 = len
            while (i1 > -1)
            {
                var p  : Int = r;
                p = Step3[bs[p].toInt() and 0xFF].toInt();
                rt = rt xor (aBuf.get(i1)).toInt()
                aBuf.set(i1, rt.toByte())
                var _r = p;
                aBuf.set(i1, (_r.toByte().toInt() xor rt).toByte())
                r = (r + 1) and 0x0F
                i1--
            }
        // Length includes the appended check byte.
        return i0
        }
        // Only the inner layer was applied here, and there is no check byte.
        return len
    }

    /**
     * Loads up to mxLen coded bytes, undoes the outer and inner layers of ChanCod, then parses the
     * header and returns whether the CRC-16 matches; the buffer and fields are replaced even when
     * the result is false.
     */
    fun ChanDecod(aBuf: ByteArray, aLen: Int, bs: ByteArray): Boolean {

        var iR : Byte
        var r2: Int

        Clear()

        // Longer input is cut to the buffer size.
        m_Len = if (mxLen<aLen) mxLen else aLen

        for (i in 0 until m_Len)
            m_Buf[i] = aBuf[i]


        iR = 1
        // m_Len now points at the last byte, which holds the appended check byte.
        m_Len--
        var i = m_Len
        var k = 4

        // снятие внешнего слоя, от конца к началу
        while (i > -1) {
            // Same bs positions as ChanCod, from 4 upward, walking from the end; nr is the
            // encoder's running value and xoring it with the previous one recovers the byte.
            var p: Int = k
            p = Step3[bs[p].toInt() and 0xFF].toInt()
            var nr = (p xor m_Buf[i].toInt()).toByte()
            m_Buf[i] = (iR.toInt() xor nr.toInt()).toByte()
            iR = nr
            k = (k + 1) and 0x0F
            i--
        }

        // When the check byte is intact this gives back 0xC4, which yields start index 3 below;
        // any mismatch changes b and r, so the inner layer decodes wrongly and TestCRC fails.
        var b = (CalcCrc(m_Buf,m_Len).toInt() xor m_Buf[m_Len].toInt()).toByte()
        var r = b.toInt()

        r2 = 0
        for  (j in 0 until 2) {
            r2 = if ((r and 0x80) != 0) 1 else 0
            r = (r shl 1)
            if (r2 != 0) r = (r  or 1)
        }
        r = r and 0xF


        // снятие внутреннего слоя, от начала к концу
        for (j in 0 until m_Len) {
            // Inverse of the inner loop in ChanCod: the coded byte selects the next bs index, and
            // xoring neighbouring chain values restores each plain byte.
            var el = (bs[r].toInt() and 0xFF)
            var r0 = m_Buf[j].toInt()
            var nr = (el xor r0).toByte()
            m_Buf[j] = (b.toInt() xor nr.toInt()).toByte()
            b = nr
            r = (r0 + 1) and 0x0F
        }
        // Drops the CRC pair so m_Len again counts header and payload only.
        m_Len -= 2

        UnPack()
        return TestCRC()
    }

    /**
     * Sets the reply only once; a second call leaves byte 2 and m_Reply as they are and returns
     * false.
     */
    fun AddRepl(aReply: Byte): Boolean {
            if (m_Reply == 0){
                m_Reply = aReply.toInt();
                m_Buf[2] = aReply;
                return true;
            }
        return false;
    }

    /**
     * True for any data packet whose type byte is nonzero.
     */
    fun IsInIdent(): Boolean {

            return (( m_ClassPack == classPack.cpData )&&(m_TypPack !=typPack.tpNone));
    }

    /**
     * Compares against the two bytes stored right after m_Len, low byte first, as CalcCrc writes
     * them.
     */
    fun TestCRC() : Boolean {
        val d : Short = CalcCrc16(m_Buf,m_Len)
        return (((d.toInt() and 0xFF).toByte() == m_Buf[m_Len]) && (((d.toInt() shr 8) and 0xFF).toByte() == m_Buf[m_Len + 1]));
    }

    /**
     * True for a message packet whose embedded message type is 48, or a direct query asking to
     * switch voice on or off; a message packet that fails GetMes returns false.
     */
    fun IsOnOffGGS() : Boolean {
            if (m_ClassPack == classPack.cpData) {
                when (m_TypPack) {
                    typPack.tpMsgCLB ->
                    {
                        var msg = CMes()
                        if (GetMes(msg)) return msg.m_iTypMes.m_Value == 48

                    }

                    typPack.tpDirect ->{
                        return(
                                ((m_TypAsk == typAsk.taOnVoice) || (m_TypAsk == typAsk.taOffVoice)) &&
                                        (m_Direct ==typDirAsk.tdQuery)
                                )
                            }
                }
        }


        return false;
    }


    fun Len(): Int  {
        return m_Len
    }

    /**
     * Adds the two CRC bytes to m_Len.
     */
    fun LenCRC(): Int{
        return m_Len + 2
    }

    /**
     * One more than LenCRC, counting the check byte ChanCod appends.
     */
    fun LenFul(): Int{
        return LenCRC() + 1
    }

    fun IsValid():Boolean{
        return m_bIsValid;
    }

    /**
     * True when no payload follows the 13-byte header.
     */
    fun IsNoMes(): Boolean {

        return LenCRC() <= 15;

    }

    /**
     * Copies from offset 13 up to m_Len + 4 exclusive, so the result has LenData() + 4 bytes.
     */
    fun Data(): ByteArray {
        val r = m_Buf.copyOfRange(13,LenFul()+1);
        return r;
    }

    /**
     * Payload only; m_Len below 13 makes copyOfRange throw IllegalArgumentException.
     */
    fun dataOnly(): ByteArray {
        val r = m_Buf.copyOfRange(13,Len());
        return r;
    }


    fun LenData(): Int {
        return m_Len - 13
    }

    /**
     * Returns the internal array itself, so writes through it change this packet.
     */
    fun Body(): ByteArray {
        return m_Buf
    }

    /**
     * Copies the whole buffer regardless of m_Len, along with all header and decoded fields;
     * m_InsTime is not copied.
     */
    fun Copy(pk: CPackV7) {
        for (i in m_Buf.indices){
            m_Buf[i] = pk.m_Buf[i];
        }
        m_Len = pk.m_Len;

        m_ClassPack = pk.m_ClassPack;
        m_TypPack = pk.m_TypPack;
        m_TypAsk = pk.m_TypAsk;
        m_Direct = pk.m_Direct;


        m_Ident = pk.m_Ident;
        m_Reply = pk.m_Reply;

        m_Orig.Copy(pk.m_Orig);
        m_Dest.Copy(pk.m_Dest);

        m_Retrans = pk.m_Retrans;

        m_TypMes.m_Value = pk.m_TypMes.m_Value
        m_Ask.m_Value = pk.m_Ask.m_Value
        m_NumDev = pk.m_NumDev;

        m_bIsValid = pk.m_bIsValid;
        m_bIsSubscrib = pk.m_bIsSubscrib;
    }

    /**
     * Hex dump of LenCRC() bytes, the CRC pair included, separated by single spaces.
     */
    override fun toString(): String {

    val sb = StringBuilder(LenCRC() * 3 - 1)
    if ( m_Len > 0 ) sb.append(String.format("%02X", m_Buf[0]))
    for ( i in 1 until LenCRC())
    sb.append(String.format(" %02X", m_Buf[i]))
    return sb.toString()
    }
}
