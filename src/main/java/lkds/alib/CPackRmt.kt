package lkds.alib

import android.util.Log
import java.util.Date
import java.util.UUID

// Пакет расширений
//
// Используется для пересылки данных .

class CPackRmt {

    // для наладки кода
    companion object {
        private const val TAG = "CPackRmt"
        const val fEndConfig = 1 // конец пакета конфигурации Gets_Start, GetParNet_Start, GetParCfg_Start
        const val fOneConfig = 2 // пакет содержит только заголовок Gets_Start, GetParNet_Start, GetParCfg_Start

        // ограничения формата
        const val lCRC = 2         // CRC
        const val lKey = 16     // длина ключа
        const val lHider = 5       // пакет для Хидера
        const val lHiderPack = 4       // пакет для Хидера

        const val minLen = lHider + 1    // минимальная длина пакета.
        const val mxLen = 249       // максимальная длина открвтого и заполненного пакета.
        /**
         * Larger than mxLen so the two CRC bytes and the block padding written past m_Len stay
         * inside m_Buf.
         */
        const val mxLenBuf = 260 // максимальная длина буфера .
        const val lPartParSlot = 116 // максимальное количество пакетов типа tpParSlot
        const val lPartConn = 118      // максимальная длина части пакета типа (tpParNet, tpGetParNet)
        const val lPartUsers=lPartConn // максимальное количество пакетов типа tpUsers
    }

    class classPack {
        companion object {
            const val cpNone         = 0x00   // нет пакета
            const val cpData         = 0x01   // пакет данных
            const val cpClose        = 0x02   // пакет закрытия соединения
            const val cpOpen         = 0x03   // пакет открытия соединения
            const val cpKeepAlive    = 0x04  // пакет поддержки соединения
            const val cpVoice        = 0x05 // пакет передачи голоса
        }

        @JvmField var m_Value: Int

        constructor() {
            m_Value = cpNone
        }

        constructor(aValue: Int) {
            m_Value = aValue
        }
    }

    val lPefMes = 4             // максимальная длина префикса сообщения
    val lBlocks = 8      // максимальная количество байт в продолжении пакета
    /**
     * 260 / 8 = 32 blocks, so at most 256 bytes are encrypted. The longest packet AddReply allows
     * is m_Len 248, which gives LenCRC 250, padded to 256, so it still fits.
     */
    val lMaxBlocks = mxLenBuf / lBlocks // максимальное количество байт в продолжении пакета
    val lReply = 15 // максимальное количество байт в ответе

    class typPack { // Типы пакетов для одного и того же класса
        companion object {
            const val tpNone       = -1   // не определено
            const val tpDann	     = 0x00 // чистые данные
            const val tpGetParNet  = 0x01 // запрос параметров сети
            const val tpParNet	 = 0x02 // пернесение параметров сети
            const val tpGetConfig	 = 0x03 // запрос конфигурации
            const val tpConfig	 = 0x04 // передача конфигурации
            const val tpGetExist	 = 0x05 // запрос списка присутствия
            const val tpExist	     = 0x06 // ответ списка присутствия
            const val tpGetNode	 = 0x07 // запрос узлов
            const val tpNode       = 0x08 // ответ узла
            const val tpSetGGS	 = 0x09 // сообщние для GG
            const val tpStatGGS	 = 0x0a // статистика ggs данных
            const val tpGetParCfg	 = 0x0b // запрос параметров конфигурирования
            const val tpParCfg     = 0x0c // параметры конфигурирования
            const val tpGetParSlot = 0x0d // запрос параметров слота
            const val tpParSlot	 = 0x0e // параметры слота
            const val tpGetUsers	 = 0x0f // запрос списка ключей
            const val tpUsers	     = 0x10 // ответ списка ключей
            const val tpGetConn	 = 0x11 // запрос соединений
            const val tpConn	     = 0x12 // ответ соединений
            const val tpSetMultiGGS = 0x13
            const val tpStatMultiGGS = 0x14
        }

        @JvmField var m_Value: Int

        constructor() {
            m_Value = tpNone
        }

        constructor(aValue: Int) {
            m_Value = aValue
        }
    }

    private var m_IndexGet = 0
    private val m_Buf = ByteArray(mxLenBuf)  //  здесь пакет
    @JvmField var m_ClassPack = classPack() // класс пакета
    @JvmField var m_TypPack   = typPack()   // тип пакета
    private var m_Len      = 0    //  длина пакета включая заголовок
    @JvmField var m_Ident    = 0    //  идентификатор
    var m_CountReply = 0  //  количество байт в ответе
    var m_IsClearInp = false  //  признак линии сброса
    var m_Prior    =  0   //  для сортировки в декоратре
    var m_InsTime  : Date? = null

    var m_bIsValid  : Boolean = false

    // производит инициализацию пустого пакета
    constructor()
    {
        for (i in m_Buf.indices)
            m_Buf[i] = 0
        Clear()
        return
    }

    // производит инициализацию и создает пакет класса DATA с одним сообщением
    constructor(aMes: CMes)
    {
        for (i in m_Buf.indices)
            m_Buf[i] = 0
        Clear()

        m_ClassPack.m_Value = classPack.cpData
        m_TypPack.m_Value = typPack.tpDann

        m_Len = lHider
        m_Buf[0] = lHider.toByte()   // устанавливаем длину
        m_Buf[3] = m_ClassPack.m_Value.toByte()  // вставляем тип пакета
        m_Buf[4] = m_TypPack.m_Value.toByte()  // вставляем под-тип пакета

        AddMes(aMes)

        return
    }

    // производит инициализацию и создает серийный пакет типа ClassPack
    constructor(aClassPack: classPack)
    {
        for (i in m_Buf.indices)
            m_Buf[i] = 0
        Clear()

        m_ClassPack.m_Value = aClassPack.m_Value
        // Non-data classes use a 4-byte header with no subtype byte, and m_TypPack keeps tpDann
        // from Clear.
        m_Len = lHiderPack
        m_Buf[0] = lHiderPack.toByte()  // устанавливаем длину
        m_Buf[3] = m_ClassPack.m_Value.toByte() // вставляем тип
        return
    }

    // производит инициализацию и создает серийный пакет типа ClassPack=cpData с под-типом TypPack
    constructor(aTypPack: typPack)
    {
        for (i in m_Buf.indices)
            m_Buf[i] = 0
        Clear()

        m_ClassPack.m_Value = classPack.cpData
        m_TypPack.m_Value = aTypPack.m_Value

        m_Len = lHider
        m_Buf[0] = lHider.toByte()   // устанавливаем длину
        m_Buf[3] = m_ClassPack.m_Value.toByte() // вставляем тип пакета
        m_Buf[4] = m_TypPack.m_Value.toByte() // вставляем под-тип пакета
        return
    }

    // Конструктор копия
    constructor(pk: CPackRmt)
    {
        // Class and type values are copied into this object's own holders, so a later change to
        // one packet does not affect the other. Only the first m_Len bytes are copied, so the CRC
        // bytes after them are not.
        BegGet()

        for (i in 0 until pk.m_Len)
            m_Buf[i] = pk.All()[i]
        m_Len = pk.m_Len
        m_ClassPack.m_Value = pk.m_ClassPack.m_Value
        m_TypPack.m_Value = pk.m_TypPack.m_Value
        m_Ident = pk.m_Ident
        m_CountReply = pk.m_CountReply
        m_IsClearInp = pk.m_IsClearInp
        m_Prior = pk.m_Prior
        m_InsTime = pk.m_InsTime
        m_bIsValid = pk.m_bIsValid
        return
    }

    // Распаковывает распакованый пакет: ставит индекс на начало сообщение и т.д.
    fun UnPack()
    {
        // Header layout read here: byte 0 is the length without CRC, byte 1 the ident, byte 2
        // holds the reply byte count in its low nibble and the clear-input flag in bit 4, byte 3
        // the class, and byte 4 the subtype (cpData only). Other classes leave m_TypPack untouched
        // and do not reset m_IndexGet.
        m_bIsValid = true

        // для пакета cpData, cpClose, cpKeepAlive
        m_Len = m_Buf[lHider-5].toInt() and 0xff     //  длина пакета включая заголовок
        m_Ident = m_Buf[lHider-4].toInt() and 0xff     //  идентификатор

        // определяем количество зарезервированой памяти для ответа
        val lReserve = m_Buf[lHider-3].toInt()
        m_CountReply = (lReserve and 0x0F)                   //  количество байт в ответе

        m_IsClearInp = ((lReserve shr 4) and 0x01) != 0   //  сброс линии ввода

        // определяем класс из содержимого пакета
        m_ClassPack.m_Value = m_Buf[lHider-2].toInt() and 0xff     //  тип пакета

        // определяем под-класс из содержимого пакета
        when (m_ClassPack.m_Value)
        {
            // A data packet must hold the full 5-byte header, and the reply tail counted in byte 2
            // must fit in the bytes after it.
            classPack.cpData ->
            {
                // проверка на минимальный размер класса DATA
                if (m_Len >= lHider && m_CountReply <= m_Len - lHider)
                {
                    BegGet()
                    m_TypPack.m_Value = m_Buf[lHider-1].toInt() and 0xff     //  под-тип пакета
                } else
                    m_bIsValid = false
            }
            classPack.cpOpen -> {}  //устанавливаем класс OPEN
            classPack.cpClose -> {}  //устанавливаем класс CLOSE
            classPack.cpKeepAlive -> {}  //устанавливаем класс KEEP_ALIVE
            classPack.cpVoice -> {}
            else -> m_bIsValid = false
        }
    }

    // Инициализация пакета по умолчанию
    fun Clear()
    {
        Log.d(TAG, "CPackRmt Clear")
        m_ClassPack.m_Value = classPack.cpNone  //устанавливаем класс по умолчанию
        m_TypPack.m_Value = typPack.tpDann  //устанавливаем под-класс по умолчанию

        m_Ident = 0  //  идентификатор
        m_CountReply = 0 //  количество байт в ответе
        m_IsClearInp = false //  признак линии RTS
        // 255 stays the sort value until AddMes copies a message's priority.
        m_Prior = 255         //  для сортировки. Ставится в декоратре.
        m_InsTime = Date(0) // устанавливаем время 0
        m_Len = 0  //  длина
        m_bIsValid = true
        BegGet()
        return
    }

    // Установка указателя получения сообщений
    fun BegGet()
    {
        Log.d(TAG, "CPackRmt BegGet")
        // Messages and fields start after the 5-byte data header.
        m_IndexGet = lHider
        return
    }

    // Получение очередного сообщения сообщения
    fun GetMes(aMes: CMes): Boolean
    {
        // Message layout as written by AddMes: a prefix byte (low nibble is the offset to the
        // length byte, high nibble is SlGate), SubNet low byte then high byte, a byte with
        // Prior/16 in the low nibble and flags in the high nibble, then a length byte that counts
        // itself plus the body. At the end of the messages or on a bad length it returns false and
        // leaves aMes cleared.
        Log.d(TAG, "CPackRmt GetMes")
        val result : Boolean
        var len : Int
        var subnet : Int
        var slgate : Int
        var prior : Int
        var pack : Int

        aMes.Clear()

        if (m_IndexGet < m_Len - 2)
                {
            slgate = (m_Buf[m_IndexGet].toInt() and 0x00f0) shr 4
            subnet = (m_Buf[m_IndexGet + 1].toInt() and 0xff) or ((m_Buf[m_IndexGet + 2].toInt() and 0xff) shl 8)
            prior = m_Buf[m_IndexGet + 3].toInt() and 0x0f
            pack = (m_Buf[m_IndexGet + 3].toInt() and 0x00f0) shr 4
            // The prefix's low nibble is the distance to the length byte, which is 4 for messages
            // added by AddMes.
            m_IndexGet += m_Buf[m_IndexGet].toInt() and 0x0f
            // The length byte must be 6..59 and end within m_Len, so a message body is 5..58
            // bytes.
            len = if (m_IndexGet < m_Len) m_Buf[m_IndexGet].toInt() and 0xff else 0

                if (len+m_IndexGet<=m_Len && len > lHiderPack + 1 && len < 60) // выход из преалов сообщения
            {
                aMes.SetDann(len-1,m_Buf,m_IndexGet+1)
                aMes.m_SubNet = subnet
                aMes.m_SlGate = slgate
                aMes.m_Flags = pack
                // Priority travels as Prior/16 in 4 bits, so only multiples of 16 survive the
                // round trip: 37 is sent as 2 and read back as 32.
                aMes.m_Prior = prior * 16 // ПРИОРИТЕТ ВНУТРИ МЕССАГЕ <0..240>
                // Сдвигаем индекс
                m_IndexGet += len
                result = true
            } else {
                    aMes.Clear()
                    result = false
            }
        } else {
                aMes.Clear()
                result = false
        }
        return result
    }

    // Добавление сообщения к пакету
    fun AddMes(aMes: CMes): Boolean
    {
        Log.d(TAG, "CPackRmt AddMes")
        val result : Boolean

        // Leaves room for the 5-byte prefix and the CRC: m_Len plus the body must stay below mxLen
        // - 7 = 242.
        if (m_Len + aMes.Len() < mxLen - (lPefMes + 3)) { // выход из преалов пакета!!!
            m_Buf[m_Len] = (lPefMes or ((aMes.m_SlGate shl 4) and 0x00f0)).toByte()
            m_Buf[m_Len+1] = (aMes.m_SubNet and 0x00ff).toByte() // младший байт
            m_Buf[m_Len+2] = ((aMes.m_SubNet shr 8) and 0x00ff).toByte() // старший байт
            m_Buf[m_Len+3] = (((aMes.m_Prior/16) and 0x000f) or ((aMes.m_Flags shl 4) and 0x00f0)).toByte()
            m_Buf[m_Len + lPefMes] =  ((aMes.Len()) + 1).toByte()  // устанавливаем длину, (aMes.Len() + 1) !!!
            m_Len += lPefMes + 1  // устанавливаем длину
            for (j in 0 until aMes.Len())
                m_Buf[m_Len + j] = aMes.Body()[j]
            m_Len += aMes.Len()  // устанавливаем длину !!!! после мессаже заранее может быть лишнее
            // The packet takes the priority of the last message added.
            m_Prior = aMes.m_Prior
            CalcCrc() // вычисляем контрольную сумму
            result = true
        } else
            result = false
        return result
    }

    // Установка идентификатора
    fun SetIdent(aIdent: Int)
    {
        Log.d(TAG, "CPackRmt SetIdent")
        m_Ident = aIdent
        // Only the low 8 bits of aIdent fit in byte 1, and UnPack reads it back as 0..255.
        m_Buf[lHider-4] = aIdent.toByte() // восстанавливаем в пакете !!
        CalcCrc() // вычисляем контрольную сумму
        return
    }

    // Удаление идентификатора
    fun DelIdent()
    {
        Log.d(TAG, "CPackRmt DelIdent")
        SetIdent(0) // установка идентификатора
        return
    }

    // Установка признака сброса линии
    fun SetClearInp()
    {
        // The CRC is not recomputed here. Encoding recomputes it before encrypting.
        m_Buf[lHider-3] = (m_Buf[lHider-3].toInt() or 0x10).toByte()
        m_IsClearInp = true
    }

    // Добавляет ответ к пакету
    fun AddReply(aReply: ByteArray,aLen:Int): Boolean
    {
        Log.d(TAG, "CPackRmt AddReply")
        val result : Boolean
        // Reply bytes are appended at the end, so they must come after the last message. GetReply,
        // LenBody and IsNoMes all treat the last m_CountReply bytes as the reply. The total is
        // capped at lReply (15) because it is stored in the low nibble of byte 2.
        if (m_Len + aLen < mxLen && m_CountReply + aLen <= lReply) {// выход из преалов пакета!!!
            for (j in 0 until aLen) // меняется только хвоста
                m_Buf[m_Len + j] = aReply[j]
            m_Len += aLen // устанавливаем длину
            m_CountReply += aLen
            // The high nibble is kept so a clear-input flag set earlier survives.
            m_Buf[lHider-3] = ((m_Buf[lHider-3].toInt() and 0xF0) or ((m_CountReply and 0x0F))).toByte()
            CalcCrc() // вычисляем контрольную сумму
            result = true
        } else
            result = false

        return result
    }

    // возвращает хвост пакета дл€ ответа
    fun GetReply():ByteArray
    {
        Log.d(TAG, "CPackRmt GetReply")
        val aReply = ByteArray(m_CountReply)
        for (j in 0 until m_CountReply)
            aReply[j] = m_Buf[m_Len - m_CountReply + j]
        return aReply
    }

    // вычисляет контрольную сумму записывает в m_Buf
    fun CalcCrc()
    {
        // The length goes into byte 0 first because the length byte is itself covered by the
        // checksum. The CRC is written just after m_Len and is not counted in m_Len.
        Log.d(TAG, "CPackRmt CalcCrc")
        m_Buf[0] = m_Len.toByte()  // устанавливаем длину

        val aCRC = ByteArray(lCRC)
        CalcCrc(aCRC)

        m_Buf[m_Len] = aCRC[0]
        m_Buf[m_Len+1] = aCRC[1]
    }

    // шифрует м записывает в aBuf, возвращает длину
    fun Encoding(aBuf: ByteArray,aMaxLen:Int,Key:CIdea ): Int
    {
        // Pads the packet plus its CRC with random bytes up to whole 8-byte blocks before
        // encrypting. Example: m_Len 20 gives LenCRC 22, which is 2 full blocks with r = 6. Random
        // bytes go to positions 22 and 23, and 3 blocks (24 bytes) are encrypted. Returns 0 when
        // more than lMaxBlocks blocks would be needed.
        Log.d(TAG, "CPackRmt Encoding")
        CalcCrc() // вычисляем контрольную сумму

        // Имеем ли мы возможность продолжени¤ пакета ?
        val lenCrc = LenCRC()
        val lBlocksTransfer = lenCrc / lBlocks
        val r = lenCrc % lBlocks

        // дополнение до блоков
        var lBlock = lBlocksTransfer
        if (r > 0) {
            lBlock++
            var i = LenCRC()
            for (j in lBlocks - r downTo 1) {
                m_Buf[i] = CIdeaKey.rand().toByte()
                i++
            }
        }
        var lResult = 0
        if (lBlock <= lMaxBlocks) {
            CIdea.Encrypt(m_Buf, aBuf, lBlock)

            lResult = lBlock * lBlocks
            // случайный хвост длиной 0..3 байта
            val rr = CIdeaKey.rand() and 0x3
            var j=lResult
            while(j<lResult + rr)
            {
                aBuf[j] = CIdeaKey.rand().toByte()
                j++
            }
            lResult +=  rr
        }
        return lResult
    }

    // декодирует и преобразует данные
    fun Decoding(aBuf: ByteArray?,aLen:Int,Key:CIdea )
    {
        Log.d(TAG, "CPackRmt Decoding")
        // Integer division drops the random tail that Encoding adds. The CRC is not checked here;
        // TestCRC does that after decoding.
        val lBlock = aLen / lBlocks
        if (lBlock<=lMaxBlocks) {
            CIdea.Decrypt(aBuf!!, m_Buf, lBlock)
            UnPack() // распаковываем пакет
        }
        else
            m_bIsValid = false

    }

    // вычисляет контрольную сумму по m_Len байтам пакета
    fun CalcCrc(aCRC: ByteArray)
    {
        // Shift register with polynomial 0x1021, starting at 0, over bytes 0..m_Len-1. Only the
        // low 16 bits are kept, stored low byte first.
        Log.d(TAG, "CPackRmt CalcCrc")
        var shift_reg = 0

        for (x in 0 until m_Len) {
            shift_reg = (shift_reg xor m_Buf[x].toInt()) shl 8

            for (i in 0 until 8) {
                val high = shift_reg and 0x8000
                shift_reg = shift_reg shl 1
                if (high != 0) shift_reg = shift_reg xor 0x1021
            }
        }

        aCRC[0] = (shift_reg and 0x0ff).toByte()
        aCRC[1] = (shift_reg shr 8 and 0x0ff).toByte()
    }

    // присоединяет сообщения пакета pk к этому пакету;
    // возвращает false, если не поместившиеся сообщения не умещаются в один пакет
    fun Link(pk: CPackRmt): Boolean
    {
        // Merges only plain data packets (cpData with tpDann) on both sides. Once one message does
        // not fit, no later message is added here, even a smaller one, so pk's order is kept.
        // Returns true only if at least one message was appended and the leftovers fit into one
        // packet.
        Log.d(TAG, "CPackRmt Link")
        var result = false
        if (m_ClassPack.m_Value == classPack.cpData && m_TypPack.m_Value == typPack.tpDann &&
            pk.m_ClassPack.m_Value == classPack.cpData && pk.m_TypPack.m_Value == typPack.tpDann) {
            val mes = CMes()
            val rest = CPackRmt(typPack(typPack.tpDann))
            pk.BegGet()
            var overflow = false
            val len = m_Len
            val prior = m_Prior
            while (pk.GetMes(mes)) {
                if (!overflow && AddMes(mes)) {
                    result = true
                } else {
                    overflow = true
                    // this packet drops what it took, so both packets stay as they were
                    if (!rest.AddMes(mes)) { m_Len = len; m_Prior = prior; CalcCrc(); return false }
                }
            }
            // не поместившиеся сообщения остаются в pk вместо прежних
            for (i in 0 until rest.m_Len) pk.m_Buf[i] = rest.m_Buf[i]
            pk.m_Len = rest.m_Len
            pk.m_CountReply = 0
            pk.SetIdent(pk.m_Ident)
            pk.BegGet()
        }
        return result
    }

    // проверяет контрольную сумму в m_Buf
    fun TestCRC(): Boolean
    {
        Log.d(TAG, "CPackRmt TestCRC")
        val aCRC = ByteArray(lCRC)
        CalcCrc(aCRC)
        return (aCRC[0] == m_Buf[m_Len]) and (aCRC[1] == m_Buf[m_Len + 1])
    }

    // запись аJ массив и очистка
    fun SetData(aDann:ByteArray,aLen:Int) : Boolean
    {
        val result :Boolean
        // The body limit of 249 - 5 - 2 = 242 bytes keeps the header, data and CRC within mxLen.
        if(aLen<=mxLen-lHider-lCRC )
        {
            for (j in 0 until aLen)
                m_Buf[lHider+j] = aDann[j]
            m_Len= lHider+aLen
            CalcCrc()
            result = true
        }
        else
            result = false
        return result
    }
    // чтение по тек и очистка
    fun GetData(aDann:ByteArray,aLen:IntArray,aMaxLen:Int) :Boolean
    {
        val result :Boolean
        // Copies the body without the reply tail. aLen[0] is 0 on failure.
        if(LenBody()<=aMaxLen) {
            aLen[0] = LenBody()
            for (i in 0 until LenBody())
                aDann[i] = m_Buf[i+lHider]
            result = true
        }
        else
        {
            aLen[0] = 0
            result = false
        }

        return result
    }

    // Длинна пакета без контрольной суммы
    fun Len(): Int
    {
        Log.d(TAG, "CPackRmt Len")
        return m_Len
    }
    // Длина пакета с контрольной суммой
    fun LenCRC(): Int
    {
        Log.d(TAG, "CPackRmt LenCRC")
        return m_Len + lCRC
    }
    // Длина тела пакета с учетом хвоста
    fun LenBody(): Int
    {
        Log.d(TAG, "CPackRmt LenBody")
        return m_Len - lHider - m_CountReply
    }

    fun IsValid(): Boolean
    {
        return m_bIsValid
    }

    fun IsInIdent(): Boolean
    {
        Log.d(TAG, "CPackRmt IsInIdent")
        // True for any cpData packet except a plain tpDann packet with no messages.
        return !((m_ClassPack.m_Value != classPack.cpData) || ((IsNoMes()) && (m_TypPack.m_Value == typPack.tpDann)))
    }

    // Нет мессадж
    fun IsNoMes(): Boolean
    {
        Log.d(TAG, "CPackRmt IsNoMes")
        // The reply tail is excluded, so a packet holding only reply bytes counts as having no
        // messages.
        return (m_Len - m_CountReply) <= lHider
    }

    // Нет данных
    fun IsNoData():Boolean
    {
        Log.d(TAG, "CPackRmt IsNoData")
        return (m_ClassPack.m_Value == classPack.cpOpen) or (m_ClassPack.m_Value == classPack.cpClose) or (m_ClassPack.m_Value == classPack.cpKeepAlive)
    }

    fun IsVoice():Boolean
    {
        return (m_ClassPack.m_Value == classPack.cpVoice)
    }


    override fun toString() : String
    {
        Log.d(TAG, "CPackRmt toString")
        val out = StringBuilder(m_Len*3)
        for(i in 0 until m_Len)
        {
            // %02X prints a Byte in unsigned form, so -1 shows as FF. Only m_Len bytes are shown,
            // without the CRC.
            out.append(String.format(" %02X",m_Buf[i]))
        }
        return out.toString()
    }

    // Начало тела пакета используется как Хидер
    fun Body(): ByteArray
    {
        Log.d(TAG, "CPackRmt Body")
        val result = ByteArray(LenBody())
        for (i in 0 until LenBody())
            result[i] = m_Buf[i + lHider]
        return result
    }
    // Все пакет
    fun All(): ByteArray
    {
        Log.d(TAG, "CPackRmt All")
        // Returns the internal buffer itself, not a copy. Writes through it change this packet,
        // and its size is mxLenBuf rather than m_Len.
        return m_Buf
    }



    //**************************************************************************
    // Сообщения - поля сообщения в удобной форме
    //**************************************************************************

    // производит установку типа пакета
    fun SetTypPack(aTyp:Int):Boolean
    {
        // Clear does not touch m_Buf, so a reused object would otherwise keep old bytes. Byte 2
        // must be 0, or UnPack would read a reply count and a clear-input flag left from the
        // previous packet.
        for (i in m_Buf.indices) m_Buf[i]=0 // <- вот это не надо убирать
        Clear() // <- вот это не надо убирать

        m_ClassPack.m_Value = classPack.cpData
        m_TypPack.m_Value = aTyp
        m_Len = lHider

        m_Buf[0] = lHider.toByte()   // устанавливаем длину
        m_Buf[3] = m_ClassPack.m_Value.toByte()  // вставляем тип пакета
        m_Buf[4] = m_TypPack.m_Value.toByte()  // вставляем под-тип пакета

        return true
    }

    // добавляет в конец байт адреса
    fun Add(aData: ByteArray, aLenData: Int): Boolean
    {
        Log.d(TAG, "CPackRmt Add1")
        var result : Boolean
        // Keeps m_Len plus the CRC within mxLen (249).
        if (aLenData <= mxLen - (m_Len + lCRC)) { // выход из преалов пакета!!!
            for (j in 0 until aLenData)
                m_Buf[m_Len+j]=aData[j]
            m_Len += aLenData
            CalcCrc() // вычисляем контрольную сумму
            result = true
        }  else
            result = false
        return result
    }
    // добавляет к пакету целое aData длинной aLen
    fun Add(aData: Int, aLen: Int): Boolean
    {
        // Writes the low aLen bytes of aData little-endian, at most 4. aLen 0 writes nothing but
        // still refreshes the CRC.
        Log.d(TAG, "CPackRmt Add2")
        var result : Boolean
        if (aLen <= mxLen - (m_Len + lCRC)) { // выход из преалов пакета!!!
            result = true
            if (aLen > 0)
                m_Buf[m_Len++] = ((aData     ) and 0x00ff).toByte()
            if (aLen > 1)
                m_Buf[m_Len++] = ((aData shr 8 ) and 0x00ff).toByte()
            if (aLen > 2)
                m_Buf[m_Len++] = ((aData shr 16) and 0x00ff).toByte()
            if (aLen > 3)
                m_Buf[m_Len++] = ((aData shr 24) and 0x00ff).toByte()
            CalcCrc() // вычисляем контрольную сумму
        } else
            result = false
        return result
    }
    // добавл¤ет к пакету целое
    fun Add(aData: Long): Boolean
    {
        // 8 bytes, lowest first.
        var result : Boolean
        var lenl = m_Len
        if (8 <= mxLen - (lenl + lCRC)) { // выход из преалов пакета!!!
            result = true
            m_Buf[lenl++] = ((aData     ) and 0x00ff).toInt().toByte()
            m_Buf[lenl++] = ((aData shr 8 ) and 0x00ff).toInt().toByte()
            m_Buf[lenl++] = ((aData shr 16) and 0x00ff).toInt().toByte()
            m_Buf[lenl++] = ((aData shr 24) and 0x00ff).toInt().toByte()

            m_Buf[lenl++] = ((aData shr 32) and 0x00ff).toInt().toByte()
            m_Buf[lenl++] = ((aData shr 40) and 0x00ff).toInt().toByte()
            m_Buf[lenl++] = ((aData shr 48) and 0x00ff).toInt().toByte()
            m_Buf[lenl++] = ((aData shr 56) and 0x00ff).toInt().toByte()
            m_Len=lenl
            CalcCrc() // вычисляем контрольную сумму
        } else
            result = false
        return result
    }

    // добавляет к пакету UUID
    fun Add(aUUID: UUID): Boolean
    {
        // Byte order: the first 4 UUID bytes reversed, then each of the next two 2-byte groups
        // reversed, then the last 8 bytes unchanged. Example: 00112233-4455-6677-8899-aabbccddeeff
        // is written as 33 22 11 00 55 44 77 66 88 99 AA BB CC DD EE FF. Get(Array<UUID>) reads
        // the same order back.
        Log.d(TAG, "CPackRmt Add3")
        val least =aUUID.leastSignificantBits
        val most =aUUID.mostSignificantBits
        return Add(
            byteArrayOf(
                (most shr 32 and 0xFF).toInt().toByte(),
                (most shr 40 and 0xFF).toInt().toByte(),
                (most shr 48 and 0xFF).toInt().toByte(),
                (most shr 56 and 0xFF).toInt().toByte(),

                (most shr 16 and 0xFF).toInt().toByte(),
                (most shr 24 and 0xFF).toInt().toByte(),
                (most shr 0 and 0xFF).toInt().toByte(),
                (most shr 8 and 0xFF).toInt().toByte(),
                (least shr 56 and 0xFF).toInt().toByte(),
                (least shr 48 and 0xFF).toInt().toByte(),
                (least shr 40 and 0xFF).toInt().toByte(),
                (least shr 32 and 0xFF).toInt().toByte(),
                (least shr 24 and 0xFF).toInt().toByte(),
                (least shr 16 and 0xFF).toInt().toByte(),
                (least shr 8 and 0xFF).toInt().toByte(),
                (least shr 0 and 0xFF).toInt().toByte()
            ),16
        )
    }

    // парсит пакет и возвращает тип данных
    fun FrsParse(): Int
    {
        // 1 is classPack.cpData, and other classes give -1. IsValid is not checked here.
        UnPack() // распаковываем пакет
        return if (m_ClassPack.m_Value == 1)
            m_TypPack.m_Value
            else
                -1
    }

    // получаем минимальное правильное значение и сдвигаем с конца
    fun Get(aData: ByteArray, aLenData: Int): Boolean
    {
        Log.d(TAG, "CPackRmt Get1")
        var result : Boolean
        if (m_IndexGet + aLenData <= m_Len ) {  // выход из преалов пакета!!!

            for (j in 0 until aLenData)
                aData[j] = m_Buf[m_IndexGet + j]
            m_IndexGet += aLenData
            result = true
        } else
            result = false
        return result
    }
    // получаем минимальное правильное значение и сдвигаем с начала
    fun Get(aData: IntArray, aLen: Int): Boolean
    {
        // Reads up to 4 bytes little-endian and unsigned into aData[0]. aLen 0 succeeds and leaves
        // aData[0] unchanged.
        Log.d(TAG, "CPackRmt Get2")
        var result : Boolean
        if (m_IndexGet + aLen <= m_Len ) { // выход из преалов пакета!!!

            if (aLen > 0) aData[0] = (m_Buf[m_IndexGet++].toInt() and 0x000000ff)
            if (aLen > 1) aData[0] = aData[0] or ((m_Buf[m_IndexGet++].toInt() shl 8) and 0x0000ff00)
            if (aLen > 2) aData[0] = aData[0] or ((m_Buf[m_IndexGet++].toInt() shl 16) and 0x00ff0000)
            if (aLen > 3) aData[0] = aData[0] or ((m_Buf[m_IndexGet++].toInt() shl 24) and 0xff000000.toInt())
            result = true
        } else
            result = false
        return result
    }
    // получаем минимальное правильное значение и сдвигаем с начала
    fun Get(aData: LongArray): Boolean
    {
        // Reads 8 bytes in the order Add(Long) writes them, lowest first.
        var result : Boolean
        if (8 + m_IndexGet <= m_Len ) { // выход из преалов пакета!!!

            result = true
            aData[0] = ((m_Buf[m_IndexGet++].toLong() and 0x00000000000000ffL)
                    or (m_Buf[m_IndexGet++].toLong() shl 8 and 0x000000000000ff00L)
                    or (m_Buf[m_IndexGet++].toLong() shl 16 and 0x0000000000ff0000L)
                    or (m_Buf[m_IndexGet++].toLong() shl 24 and 0x00000000ff000000L)
                    or (m_Buf[m_IndexGet++].toLong() shl 32 and 0x000000ff00000000L)
                    or (m_Buf[m_IndexGet++].toLong() shl 40 and 0x0000ff0000000000L)
                    or (m_Buf[m_IndexGet++].toLong() shl 48 and 0x00ff000000000000L)
                    or (m_Buf[m_IndexGet++].toLong() shl 56 and 0x00ffffffffffffffL.inv())  )

        } else
            result = false
        return result
    }

    // получаем минимальное правильное значение и сдвигаем с начала
    fun Get(aUUID: Array<UUID>): Boolean
    {
        // Consumes 16 bytes; aUUID[0] changes only on success.
        Log.d(TAG, "CPackRmt Get3")
        val ret: Boolean

        val bytes = ByteArray(16) // Создаем массив UUID длиной 16 байт
        ret = Get(bytes, 16)
        if(!ret) return false
        val mostBits = (
                ((bytes[0].toLong() and 0xff) shl 32)
                or ((bytes[1].toLong() and 0xff) shl 40)
                or ((bytes[2].toLong() and 0xff) shl 48)
                or ((bytes[3].toLong() and 0xff) shl 56)

                or ((bytes[4].toLong() and 0xff) shl 16)
                or ((bytes[5].toLong() and 0xff) shl 24)
                or (bytes[6].toLong() and 0xff)
                or ((bytes[7].toLong() and 0xff) shl 8)
                )
        val leastBits = (
                ((bytes[8].toLong() and 0xff) shl 56)
                or ((bytes[9].toLong() and 0xff) shl 48)
                or ((bytes[10].toLong() and 0xff) shl 40)
                or ((bytes[11].toLong() and 0xff) shl 32)
                or ((bytes[12].toLong() and 0xff) shl 24)
                or ((bytes[13].toLong() and 0xff) shl 16)
                or ((bytes[14].toLong() and 0xff) shl 8)
                or (bytes[15].toLong() and 0xff)
                )
        aUUID[0] = UUID(mostBits, leastBits)
        return true
    }

    /**
     * Voice packet layout: a 4-byte header with no subtype, then SubNet (2 bytes, low first), UM,
     * slot in the low nibble with aTyp in the high nibble, AdrBus, voice length, voice bytes,
     * NumPoint and the 16-byte UUID. m_Len ends at 27 + aLenVoice, and Add keeps m_Len plus the
     * CRC within 249, so aLenVoice can be at most 220. On false the packet is left partly built.
     */
    fun Create_VoiceExt(aSubNet:Int,aUM:Int,aSlot:Int,aAdrBus:Int,aTyp:Int,
                     aLenVoice:Int,
                     aVoice:ByteArray,
                     aNumPoint:Int,aID:UUID):Boolean
    {
        Log.d(TAG, "CPackRmt Create_VoiceExt")
        val slotTyp: Int = (
                ((aSlot     ) and 0x000f) or
                        ((aTyp shl 4 ) and 0x00f0))

        for (i in m_Buf.indices) m_Buf[i]=0 // <- вот это не надо убирать
        Clear() // <- вот это не надо убирать

        m_ClassPack.m_Value = classPack.cpVoice // для проверки идет так
        m_Len = lHiderPack
        m_Buf[0] = lHiderPack.toByte()   // устанавливаем длину
        m_Buf[3] = m_ClassPack.m_Value.toByte() // вставляем тип пакета

        if(!Add(aSubNet,2)) return false
        if(!Add(aUM,1)) return false
        if(!Add(slotTyp,1)) return false
        if(!Add(aAdrBus,1)) return false
        if(!Add(aLenVoice,1)) return false
        if(!Add(aVoice,aLenVoice)) return false
        if(!Add(aNumPoint,1)) return false
        if(!Add(aID)) return false
        return true
    }

    // вытаскивает данные без опции данные
    fun Parse_VoiceExt(aSubNet:IntArray,aUM:IntArray,aSlot:IntArray,aAdrBus:IntArray,
                    aTyp:IntArray,aLenVoice:IntArray,aVoice:ByteArray,aMaxLenVoice:Int,
                    aNumPoint:IntArray,aID:Array<UUID>):Boolean
    {
        Log.d(TAG, "CPackRmt Parse_VoiceExt")
        // On failure only the fields not yet read stay 0. aVoice and aID are not reset.
        aSubNet[0]=0    // если ошибка то запишем
        aUM[0]=0        // если ошибка то запишем
        aSlot[0]=0      // если ошибка то запишем
        aAdrBus[0]=0    // если ошибка то запишем
        aTyp[0]=0       // если ошибка то запишем
        aLenVoice[0]=0  // если ошибка то запишем
        aNumPoint[0]=0  // если ошибка то запишем

        UnPack() // распаковываем пакет
        if (m_ClassPack.m_Value != classPack.cpVoice)// для проверки идет так
            return false
        // Voice packets have no subtype byte, so reading starts at byte 4 rather than lHider.
        m_IndexGet = lHiderPack
        if(!Get(aSubNet,2)) return false
        if(!Get(aUM,1)) return false
        if(!Get(aSlot,1)) return false
        if(!Get(aAdrBus,1)) return false
        if(!Get(aLenVoice,1)) return false
        // Stops a length byte larger than the caller's buffer from overrunning aVoice.
        if(aLenVoice[0]>aMaxLenVoice) return false
        if(!Get(aVoice,aLenVoice[0])) return false
        if(!Get(aNumPoint,1)) return false
        if(!Get(aID)) return false
        // декодирование
        aTyp[0] = (aSlot[0] shr 4) and 0x000F
        aSlot[0] = (aSlot[0]) and 0x000F

        return true
    }

}
