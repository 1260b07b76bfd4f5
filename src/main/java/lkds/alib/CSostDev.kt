/*
 * Keeps a device state word as up to eight bytes of six bits each, plus a CInfoCLB that holds the
 * three link bits sbNoMove, sbNoInform and sbNoLink. Received frames enter through SetData or
 * SetData7, which first clear everything, and leave through GetData in the same order: state
 * bytes, then info bytes. tstBit, setBit and clrBit send bit numbers 40..42 to m_InfoCLB and all
 * others to the byte array. IsError, testNet, GetStatDriv and Normaliz are all built on tstBit,
 * while the companion maps bit numbers to display strings and to an error classification.
 */
package lkds.alib

/**
 * State bit n lives in byte n / 6 at position n % 6, so only the low six bits of each byte are
 * used; eight bytes give bit numbers 0..47. Example: bit 27 is byte 4, mask 1 shl 3 = 8.
 */
class CSostDev {
    /**
     * Resets the length, the info part and all eight bytes, not just the first m_Len, so no stale
     * bits survive a shorter frame.
     */
    fun Clear() {
        m_Len = 0
        m_InfoCLB.Clear()
        for (i in 0 until m_bSost.size) m_bSost[i] = 0
    }

    /**
     * Copies all eight bytes regardless of sd.m_Len, so bytes beyond the length are copied too;
     * Clear runs first so m_InfoCLB starts empty before its own Copy.
     */
    fun Copy(sd: CSostDev) {
        this.Clear()
        sd.m_bSost.copyInto(m_bSost)
        m_Len = sd.m_Len
        m_InfoCLB.Copy(sd.m_InfoCLB)
    }

    fun Len(): Int {
        return m_Len
    }

    /**
     * Reads the byte array only, never m_InfoCLB, so for 40..42 it returns bits of bytes 6 and 7
     * rather than the link flags that tstBit reports; numbers outside 0..47 give false.
     */
    fun tstBitDirect(aBit: Int): Boolean {
        var Result = false
        if (aBit >= 0 && aBit < mxLen * 6) {
            val a = aBit / 6
            val b = 1 shl (aBit % 6)
            Result = (m_bSost[a].toInt() and b) != 0
        }
        return Result
    }

    fun tstBit(aBit: Int): Boolean {
        var Result = false
        // биты 40..42 хранятся в m_InfoCLB
        when (aBit) {
            sbNoMove -> Result = m_InfoCLB.tstBit(0)
            sbNoInform -> Result = m_InfoCLB.tstBit(CInfoCLB.b5NoInform)
            sbNoLink -> Result = m_InfoCLB.tstBit(CInfoCLB.b5NoLink)
            else -> {
                if (aBit >= 0 && aBit < mxLen * 6) {
                    val a = aBit / 6
                    val b = 1 shl (aBit % 6)
                    Result = (m_bSost[a].toInt() and b) != 0
                }
            }
        }
        return Result
    }

    /**
     * Bits 40..42 are set in m_InfoCLB at the literal positions 0, 10 and 11, all others in the
     * byte array; numbers outside 0..47 are ignored without any signal.
     */
    fun setBit(aBit: Int) {
        when (aBit) {
            sbNoMove -> m_InfoCLB.setBit(0)
            sbNoInform -> m_InfoCLB.setBit(10)
            sbNoLink -> m_InfoCLB.setBit(11)
            else -> {
                if (aBit >= 0 && aBit < mxLen * 6) {
                    val a = aBit / 6
                    val b = 1 shl (aBit % 6)
                    // The toInt, or, toByte round trip is needed because Kotlin has no bitwise
                    // operators on Byte.
                    m_bSost[a] = (m_bSost[a].toInt() or b).toByte()
                }
            }
        }
    }

    /**
     * Mirror of setBit: the inverted mask zeroes only the one bit, e.g. bit 8 clears mask 4 in
     * byte 1 and leaves the other five bits as they were.
     */
    fun clrBit(aBit: Int) {
        when (aBit) {
            sbNoMove -> m_InfoCLB.clrBit(0)
            sbNoInform -> m_InfoCLB.clrBit(10)
            sbNoLink -> m_InfoCLB.clrBit(11)
            else -> {
                if (aBit >= 0 && aBit < mxLen * 6) {
                    val a = aBit / 6
                    val b = 1 shl (aBit % 6)
                    m_bSost[a] = (m_bSost[a].toInt() and b.inv()).toByte()
                }
            }
        }
    }

    /**
     * Accepts only frame lengths 6 and 10, meaning four or eight state bytes followed by two info
     * bytes; any other length returns false and leaves the object cleared. Example: aLen 10 with
     * aIndex 3 reads state from aData[3..10] and info from aData[11..12].
     */
    fun SetData(aData: ByteArray, aIndex: Int, aLen: Int): Boolean {
        this.Clear()
        var Result = true
        when (aLen) {
            6 -> {
                m_Len = 4
            }
            10 -> {
                m_Len = 8
            }
            else -> Result = false
        }
        if (Result) {
            // State bytes are read from aIndex and the info bytes follow right after them.
            for (i in 0 until m_Len) m_bSost[i] = aData[aIndex + i]
            m_InfoCLB.SetData(aData, aIndex + m_Len, 2)
        }
        return Result
    }

    /**
     * The test k % 4 == 0 with 1 <= k <= 8 leaves only k = 4 or 8, so aLen must be 5 or 9: k state
     * bytes from index 0 and a single info byte at index k. Unlike SetData there is no start
     * offset.
     */
    fun SetData7(aData: ByteArray, aLen: Int): Boolean {
        Clear()
        val k = aLen - 1
        val Result = k % 4 == 0 && 1 <= k && k <= mxLen
        if (Result) {
            m_Len = k
            for (i in 0 until m_Len) m_bSost[i] = aData[i]
            m_InfoCLB.SetData(aData, m_Len, 1)
        }
        return Result
    }

    /**
     * Returns 0 and writes nothing when aMaxLen cannot hold the state bytes plus the info length.
     * Otherwise the info part goes through a two-byte scratch buffer, is given the capacity left
     * after the state bytes, and the result is the total written, e.g. 8 + 2 = 10 for an extended
     * word.
     */
    fun GetData(aData: ByteArray, aMaxLen: Int): Int {
        var Result = 0
        if (aMaxLen >= Len() + m_InfoCLB.Len()) {
            for (i in 0 until Len()) aData[i] = m_bSost[i]
            val Data = ByteArray(2)
            val l = m_InfoCLB.GetData(Data, aMaxLen - Len())
            for (i in 0 until l) aData[i + Len()] = Data[i]
            Result = Len() + l
        }
        return Result
    }

    fun Normaliz() {
        // Acts only when testNet is false; m_InfoCLB is left intact, so the link flags that caused
        // the reset stay readable.
        if (!testNet()) {
            // Нет связи: биты состояния очищаются
            m_Len = 0
            for (i in 0 until m_bSost.size) m_bSost[i] = 0
        }
    }

    /**
     * Scans bit numbers 0..40, since mbMaxBit is 41, and stops at the first set bit that the
     * companion IsError classifies as an error; sbNoInform and sbNoLink are outside this scan. A
     * word with no set bits gives false.
     */
    fun IsError(): Boolean {
        var Result = false
        for (i in 0 until mbMaxBit) {
            if (tstBit(i)) {
                Result = IsError(i)
                if (Result) break
            }
        }
        return Result
    }

    /**
     * True only for the eight-byte form, as loaded by SetData with aLen 10 or SetData7 with aLen
     * 9.
     */
    fun IsExtendet(): Boolean {
        return m_Len == mxLen
    }

    /**
     * Only shortens the length; bytes 4..7 keep their values, so tstBit still sees bits 24..47
     * while GetData, BinStr and toString stop after byte 3.
     */
    fun SetNoExtendet() {
        m_Len = 4
    }

    /**
     * Packs sbStatL as weight 1 and sbStatH as weight 2 into 0..3; e.g. only bit 28 set gives 2,
     * both set give 3.
     */
    fun GetStatDriv(): Int {
        var Result = 0
        if (tstBit(sbStatL)) Result += 1
        if (tstBit(sbStatH)) Result += 2
        return Result
    }

    /**
     * True only when neither sbNoInform nor sbNoLink is set; sbNoMove plays no part here.
     */
    fun testNet(): Boolean {
        return !(tstBit(sbNoInform) or tstBit(sbNoLink))
    }

    /**
     * Each state byte becomes six characters from bit 5 down to bit 0 plus a space, e.g. 0x05
     * gives 000101 and a space, which is why the capacity is 7 per byte. The info part's own text
     * comes last.
     */
    fun BinStr(): String {
        var a: Int
        val Result = StringBuilder(7 * (m_Len + m_InfoCLB.Len()))
        for (i in 0 until m_Len) {
            a = m_bSost[i].toInt()
            Result.append(if (a and 32 != 0) '1' else '0')
            Result.append(if (a and 16 != 0) '1' else '0')
            Result.append(if (a and 8 != 0) '1' else '0')
            Result.append(if (a and 4 != 0) '1' else '0')
            Result.append(if (a and 2 != 0) '1' else '0')
            Result.append(if (a and 1 != 0) '1' else '0')
            Result.append(' ')
        }
        Result.append(m_InfoCLB.BinStr())
        return Result.toString()
    }

    /**
     * Each state byte is written as a space and two hex digits, e.g. 0x2A gives a space and 2A,
     * followed by the info part's own text.
     */
    override fun toString(): String {
        var Result = StringBuilder(3 * (m_Len + m_InfoCLB.Len()))
        for (i in 0 until m_Len) Result.append(String.format(" %02X", m_bSost[i]))
        Result.append(m_InfoCLB.toString())
        return Result.toString()
    }

    /**
     * Returns the internal array itself, all eight bytes regardless of Len(), so writes by the
     * caller change this object.
     */
    fun Sost(): ByteArray {
        return m_bSost
    }

    /**
     * Number of valid state bytes, 0, 4 or 8 on the paths shown; it has no initializer, so each
     * constructor assigns it.
     */
    private var m_Len: Int
    /**
     * Fixed at eight bytes so every accepted length fits without reallocation.
     */
    private val m_bSost: ByteArray = ByteArray(8)
    private val mxLen = 8
    /**
     * Public and reassignable; holds bits 40..42 and the trailing info bytes of each frame.
     */
    var m_InfoCLB = CInfoCLB()

    companion object {
        // The bIt values form a numbering separate from the sb values below, and no method of this
        // class reads them.
        const val bpMECS = 1                // 1 - MECS;
        const val bpRMEM = 2                // 2 - RMEM;
        const val bItAsc = 16                  // четность ASC;
        const val bItMP = 3                // внутр./вызов
        const val bItPower = 4                // бит посылается, когда лифт перешел на бесперебойное питание
        const val bItDen = 19                // бит Den присутсвует
        const val bItNDB = 22                // бит NDB - Первый двоично-десятичный разряд.
        const val bItLF = 20                // бит LF - Бит биения лифта
        const val bItUSER1 = 8               // бит USER1
        const val bItUSER2 = 9               // бит USER2
        const val bItUSER3 = 10              // бит USER3
        const val bItUSER4 = 11              // бит USER4
        const val bItUSER5 = 12              // бит USER5
        const val bItUSER6 = 13              // бит USER6
        const val bItUSER7 = 14              // бит USER7
        const val bItUSER8 = 15              // бит USER8
        const val bItMF = 23
        const val bItCngOut = 7
        const val bItCngDev = 6
        const val bItCngDZ = 5               // бит изменился сигнал УбК
        const val bItWrnDZ = 17              // бит присутсвует сигнал УбК
        const val bItStPrc = 18              // бит начала приехала
        const val bItErPrc = 21              // Если 0 то приехали в позицию без ошибок.
        const val bItBegin = 0                // 0 - бит признака начала приема слова состояния - стартовый бит =0.
        const val bItRestart =
            1            // 1 - бит Restart важен только на линии.
        const val bItRez1 = 2                // 2 - Резерв = 0

        const val bItServKey = 0                // бит ServKey наличие сервисного ключа

        // Exclusive upper bound of the scan in the instance IsError.
        const val mbMaxBit = 41

        // Several sb names share a number, e.g. sbKeyStop and sbKdkD33 are both 5 and sbKdkD2 and
        // sbKZSecur are both 9, so tstBit, setBit, naimSost and IsError cannot tell such names
        // apart.
        const val sbBegin = 0            // 0 - бит признака начала приема слова состояния - стартовый бит =0.
        const val sbRestart = 1            // 1 - бит Restart важен только на линии.
        const val sbRevers = 2            // 2 - Реверс двери (если был)
        const val sbInpMP = 3            // 3 - внутренний вызов для данного лифта
        const val sbNonU = 4            // 4 -Nonu
        const val sbKeyStop = 5            // 5 - бит нажат СТОП.
        const val sbOpen = 6               // 6 - бит Соless =0 если любая дверь не закрыта, причем Соless==0 как при включении,
        // так и при выключении питания.
        const val sbDestrSec = 7            // 7 - бит Разрушение секции
        const val sbKdkD1 = 8
        const val sbKdkD33 = 5
        const val sbKdkD34 = 6
        const val sbKdkD35 = 7
        const val sbKdkD2 = 9
        const val sbKdkD3 = 10
        const val sbBadMove = 11            // неправильное движение лифта
        const val sbKZSecur = 9      // короткое замыкание в цепи безопасности
        const val sbKdkD4 = 11
        const val sbKdkD5 = 12
        const val sbKdkD6 = 13
        const val sbKdkD7 = 14
        const val sbKdkD8 = 15
        const val sbKdkD9 = 16
        const val sbKdkD10 = 17
        const val sbKdkD11 = 18
        const val sbKdkD12 = 19
        const val sbKdkD13 = 20
        const val sbKdkD14 = 21
        const val sbKdkD15 = 22
        const val sbKdkD16 = 23
        const val sbKdkD17 = 24
        const val sbKdkD18 = 25
        const val sbKdkD19 = 26
        const val sbKdkD20 = 27
        const val sbKdkD21 = 28
        const val sbKdkD22 = 29
        const val sbKdkD23 = 30
        const val sbKdkD24 = 31
        const val sbKdkD25 = 32
        const val sbKdkD26 = 33
        const val sbKdkD27 = 34
        const val sbKdkD28 = 35
        const val sbKdkD29 = 36
        const val sbBadUB = 15      // плохая изоляция электрических цепей (связан с ND2)
        const val sbKdkD30 = 37
        const val sbKdkD31 = 38        // Короткое замыкание в цепи безопасности лифта №1
        const val sbKdkD32 = 39        // Плохая изоляция в цепи безопасности лифта №1
        const val sbAskMP = 25        // вызов из кабины без внешней кнопки вызова
        // One past sbNoLink, the highest bit number the class handles.
        const val sbEnd = 43
        // Bits 40..42 are kept in m_InfoCLB, not in the byte array.
        const val sbNoMove = 40
        const val sbNoInform = 41
        const val sbNoLink = 42
        const val sbAsk = 10 // вызов из кабины
        const val sbEmergDrv = 12   // авария on driver
        const val sbEmergOpn = 13   // авария Opening Car doors
        const val sbInpInnr = 14    // бит внутрен/режим лифта
        const val sbStatL = 27      // младший бит статуса драйвера
        const val sbStatH = 28      // старший бит
        const val sbOpenInnr = 20   // бит внутр. открывания УПЗ
        const val sbOpenMP = 17
        const val sbLiftStop = 18       // останов лифта для вкл.нагрузки
        const val sbNoJobDK = 19
        const val sbKeyServ = 0     // бит сервисного сона
        const val sbRez1 = 22
        const val sbLockRD = 24         // блокировка РД лифта
        const val sbEmrgUPL = 16       // вывоз лифта (УПЗ)
        const val sbVarUSec = 37       // вар. напряжение в силовой цепи
        const val sbOnDriver = 21      // микропроцессор в драйвере включен
        const val sbRezU_LB = 36        // резерв значение не определ.

        const val sbUser1 = 32
        const val sbUser2 = 33
        const val sbUser3 = 34
        const val sbUser4 = 35
        const val sbRez29 = 29      // резерв не определен
        const val sbRez30 = 30      // резерв не определен
        const val sbRez31 = 31      // резерв не определен

        // -------------- БИТЫ СОБСТВ ЛИФТА
        const val sbBadSenrUB = 8      // не корректная работа датчиков УБ
        const val sbBadSemi = 23               // сбой в работе полупроводников
        const val sbFireRisk = 38       // угроза пожара

        // ---------------------
        const val sbBadGGS = 26            // ошибка ГГС приборов
        const val sbBadBattery = 39     // неиспр. батарея A2LE

        @JvmStatic
        fun IsNoValBit(aBit: Int): Boolean {
            // True for exactly 25, 27 and 28, the values of sbAskMP, sbStatL and sbStatH.
            return aBit == 25 || aBit == 27 || aBit == 28
        }

        @JvmStatic
        fun naimSost(aBit: Int): String {
            // Each number 0..42 has exactly one branch, so 0 is reported as sbKeyServ although
            // sbBegin is also 0; any other number gives an empty string. The !! throws
            // NullPointerException if ALib.context() returns null.
            when (aBit) {
                sbKeyServ -> return ALib.context()!!.getString(R.string.ALib_InsSK)
                sbRestart -> return ALib.context()!!.getString(R.string.ALib_RestartLU)
                sbRevers -> return ALib.context()!!.getString(R.string.ALib_DoorsRevers)
                sbInpMP -> return ALib.context()!!.getString(R.string.ALib_InnerMR)
                sbNonU -> return ALib.context()!!.getString(R.string.ALib_MissingU)
                sbKeyStop -> return ALib.context()!!.getString(R.string.ALib_PressSTOP)
                sbOpen -> return ALib.context()!!.getString(R.string.ALib_OpenDC)
                sbDestrSec -> return ALib.context()!!.getString(R.string.ALib_BreakCS)
                sbKdkD1 -> return ALib.context()!!.getString(R.string.ALib_NoJobDS)
                sbKZSecur -> return ALib.context()!!.getString(R.string.ALib_ShortCS)
                sbAsk -> return ALib.context()!!.getString(R.string.ALib_Call)
                sbBadMove -> return ALib.context()!!.getString(R.string.ALib_BadMoveCar)
                sbEmergDrv -> return ALib.context()!!.getString(R.string.ALib_CrashMD)
                sbEmergOpn -> return ALib.context()!!.getString(R.string.ALib_CrashDD)
                sbInpInnr -> return ALib.context()!!.getString(R.string.ALib_InnerShaft)
                sbBadUB -> return ALib.context()!!.getString(R.string.ALib_FaultDS)
                sbEmrgUPL -> return ALib.context()!!.getString(R.string.ALib_FaultLock)
                sbOpenMP -> return ALib.context()!!.getString(R.string.ALib_OpenMR)
                sbLiftStop -> return ALib.context()!!.getString(R.string.ALib_CarBetween)
                sbNoJobDK -> return ALib.context()!!.getString(R.string.ALib_NoJobSensDC)
                sbOpenInnr -> return ALib.context()!!.getString(R.string.ALib_OpenShaftDoors)
                sbOnDriver -> return ALib.context()!!.getString(R.string.ALib_OnMD)
                sbRez1 -> return ALib.context()!!.getString(R.string.ALib_Reserv1)
                sbBadSemi -> return ALib.context()!!.getString(R.string.ALib_JumpStart)
                sbLockRD -> return ALib.context()!!.getString(R.string.ALib_LockRM)
                sbAskMP -> return ALib.context()!!.getString(R.string.ALib_CallFromMR)
                sbBadGGS -> return ALib.context()!!.getString(R.string.ALib_FaultVoice)
                sbStatL -> return ALib.context()!!.getString(R.string.ALib_LowBitStat)
                sbStatH -> return ALib.context()!!.getString(R.string.ALib_HighBitStat)
                sbRez29 -> return ALib.context()!!.getString(R.string.ALib_Reserv29)
                sbRez30 -> return ALib.context()!!.getString(R.string.ALib_Reserv30)
                sbRez31 -> return ALib.context()!!.getString(R.string.ALib_Reserv31)
                sbUser1 -> return ALib.context()!!.getString(R.string.ALib_USER1)
                sbUser2 -> return ALib.context()!!.getString(R.string.ALib_USER2)
                sbUser3 -> return ALib.context()!!.getString(R.string.ALib_USER3)
                sbUser4 -> return ALib.context()!!.getString(R.string.ALib_USER4)
                sbRezU_LB -> return ALib.context()!!.getString(R.string.ALib_BackupPower)
                sbVarUSec -> return ALib.context()!!.getString(R.string.ALib_VarU)
                sbFireRisk -> return ALib.context()!!.getString(R.string.ALib_FireRisk)
                sbBadBattery -> return ALib.context()!!.getString(R.string.ALib_FaultyBattery)
                sbNoMove -> return ALib.context()!!.getString(R.string.ALib_StandLift)
                sbNoInform -> return ALib.context()!!.getString(R.string.ALib_NoInform)
                sbNoLink -> return ALib.context()!!.getString(R.string.ALib_NoLink)
            }
            return ""
        }

        fun IsError(aBit: Int): Boolean {
            var Result = false
            // Classifies by value only: the list includes 40..42, so a link loss counts here even
            // though the instance IsError scan stops at 40, and any unlisted bit, e.g. sbStatL,
            // gives false.
            when (aBit) {
                sbNoMove, sbNoInform, sbNoLink, sbVarUSec, sbFireRisk, sbKeyStop, sbRevers, sbInpMP,
                sbNonU, sbOpen, sbDestrSec, sbKdkD1, sbKZSecur,
                sbBadMove, sbEmergDrv, sbEmergOpn, sbInpInnr, sbBadUB,
                sbEmrgUPL, sbOpenMP, sbLiftStop, sbNoJobDK, sbOpenInnr, sbLockRD -> Result = true
            }
            return Result
        }
    }

    constructor() {
        // m_Len is assigned before Clear because the property has no initializer.
        m_Len = 0
        Clear()
    }

    constructor(sd: CSostDev) {
        // Builds an independent copy: the bytes go into this object's own array, not a shared one.
        m_Len = 0
        Copy(sd)
    }
}
