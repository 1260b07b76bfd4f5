package lkds.alib

import java.util.Date

class CDev {
    companion object {
        // Тип протокола
        const val tpMECS = 1                          // Протокол MECS
        /**
         * Values are only unique within one group of constants. teCAN and teRCBII are both 4, and
         * teLCBII, teMEL and tePU2 are all 2, so a value is read against the protocol or device it
         * belongs to.
         */
        const val tpRMEM = 2                          // Протокол TR-MEM

        // Тип интерфейса
        const val teNone = 0                          // Неопределенный тип
        const val teLCBI = 1                          // LCBI
        const val teLCBII = 2                         // LCBII
        const val teLBII = 3                          // LBII
        const val teCAN = 4                           // CAN
        const val teTCB = 5                           // TCB
        const val teRCBII = 4                         // RCBII
        const val teBufOut = 8                        // MPPL&MEL
        const val teMEL = 2                           // MEL
        const val teMPPL = 3                          // MPPL
        const val tePU2 = 2                           // PU2
        const val tePU3 = 3                           // PU3
        const val teNCE = 17                          // NCE
        const val teEscal = 12                        // Эscal T10
        const val teUCL = 1                           // UCL
        const val teRS485 = 1                         // RS485
        const val teRS232 = 2                         // RS232
        const val teRS422 = 5                         // RS422
        const val teRS485nl = 6                       // RS485nl
        const val teRS232nl = 7                       // RS232nl
        const val teODM = 30                          // ODM
        const val teMogil = 1                         // Магнит7
        const val teSPT942 = 3                        // SPT942

        // Тип устройства
        const val tdNone = 0x0                        // Неопределенный тип
        /**
         * Codes are not in list order: tdLB7 is 0xe, after tdTerminal at 0xd, and 0xf is not used.
         */
        const val tdLB30 = 0x1                        // Уровень3-0
        const val tdLB31 = 0x2                        // Уровень3-1
        const val tdLB4X = 0x3                        // Уровень4
        const val tdLB5X = 0x4                        // Уровень5
        const val tdLBE = 0x5                         // УровеньE           STM32
        const val tdLBC = 0x6                         // УровеньC (КДК)     STM32
        const val tdLBO = 0x7                         // Обновленный "Шулк" STM32
        const val tdShulk = 0x8                       // Шулк               STM32
        const val tdUKL = 0x9                         // LKlift
        const val tdRSUL = 0xa                        // RS
        const val tdLB6X = 0xb                        // Tercom X
        const val tdLB6Pro = 0xc                      // Tercom Pro
        const val tdLB7 = 0xe                         // Уровень7-6, Уровень7-11, Domofon, УКЛ3
        const val tdTerminal = 0xd                    // Терминал
        const val tdIT = 0x10                         // IntercomTerminal Android
        const val tdBRP = 0x11                        // BRPNoto
        const val tdIT60 = 0x12                       // IntercomTerminal Linux

        // Короткие идентификаторы устройств
        const val sb1k = 0x0                          // 1k
        const val sb2k = 0x1                          // 2k
        const val sbRez1 = 0x2                        // 3k
        const val sbRez2 = 0x3                        // Prem

        // Уровень аутификации
        const val laNone = -1                         // не задан
        const val laClassic = 0x0                     // только классическая
        const val laExtended = 0x1                    // классическая и с расширенным ключом
        const val laFull = 0x2                        // полная

        // Типы стандартных внешних устройств
        const val te17g = 1                           // 17g
        const val te17a = 2                           // 17a
        const val te17b = 3                           // 17b
        const val te25g = 4                           // 25g
        const val te25a = 5                           // 25a
        const val te25b = 6                           // 25b
        const val te32g = 7                           // 32g
        const val te32a = 8                           // 32a
        const val te32b = 9                           // 32b
        const val te6LGDI = 10                        // Экспорт
        const val te6LGDSS = 11                       // Дисплей Секретной службы
        const val te6AXEL = 13                        // Аксель ELketron
        const val te6ELEX = 14                        // Элевакс
        const val te6SPUL = 15                        // SPUL
        const val te6OLIMP = 17                       // Олимп
        const val te6BLT = 21                         // Блат
        const val te6THYSSEN = 16                     // Тиссен
        const val te6EXPRESS = 20                     // Экспресс
        const val te6Doppler = 18                     // Доплер
        const val te6THYSSEN3 = 19                    // Тиссен3
        const val te6Schind = 24                      // Шиндлер(Дисплей с Жуковского)
        const val te6THYS_50 = 22                     // Тиссен-50
        const val te6LISA = 23                        // Либа
        const val te6PLK = 25                         // Пендулум
        const val te6UELR = 26                        // УЭЛР
        const val te6THYSMCI = 27                     // Тиссен LG MCA
        const val te6ORONA = 28                       // Orona
        const val te6ARKEL = 29                       // Аркель
        const val te6BG15 = 30                        // Баррейра Гарсиа 15
        const val te6MPPL2 = 31                       // МПЛ2
        const val te6VEGA = 32                        // Вега
        const val te6SodQI = 33                       // Содимасс Кьюай16
        const val te6TR = 34                          // ТР
        const val te6DMG = 35                         // DMG
        const val te6MIK_EL = 36                      // MIK_EL
        const val te6KONE = 37                        // КОНЕ
        const val te6S9 = 38                          // ДДП
        const val te6HYUNDAI = 39                     // Хундай
        const val te6NICE = 40                        // Найс

        /**
         * te6Otis, te6UCL and te6Sodi are numbered out of declaration order. The codes are fixed
         * values, so reordering the lines must not renumber them.
         */
        const val te6Load = 0
        const val te6Mog = 1
        const val te6MEL = 2
        const val te6MPPL = 3
        const val te6Otis = 4;
        const val te6Sodi = 9;
        const val te6UCL = 7;
        const val te6S17 = 5;
        const val te6S32 = 6;
        const val te6Rele = 8
// Тип транспорта
        const val ttNone = -1       // Не определено
        const val ttExtenderWiFi = 6// Удлинитель WiFi
        const val ttAdapInputs = 7  // Обслуживание вводов
        const val ttTelecontrol = 8 // Телеуправление
        const val ttIntercomAdap = 9// Домофон-адаптер

        const val ttIntercomFull = 4// Устройство сопряжения
        const val ttIntercomSimpl = 5// Удаленный переговорщик

        /**
         * The checks nest: IsV7 implies IsPro, and IsPro implies IsV6, because tdLB7 appears in
         * all three and tdLB6Pro in both IsPro and IsV6.
         */
        fun IsV6(aTyp: Int): Boolean { return(aTyp == tdLB6Pro) || (aTyp == tdLB7) || (aTyp == tdLB6X)}
        fun IsPro(aTyp: Int): Boolean { return(aTyp == tdLB6Pro) || (aTyp == tdLB7)}
        fun IsV7(aTyp: Int): Boolean { return(aTyp == tdLB7)}

    }

    /**
     * These wrappers apply the same checks to m_TypDev. While m_TypDev is tdNone, all of them
     * return false.
     */
    fun IsV6() = IsV6(m_TypDev)
    fun IsKDK() = m_TypDev == tdLBC
    fun IsV7() = IsV7(m_TypDev)
    fun IsPro() = IsPro(m_TypDev)

    var m_BitProt = 0               // Протокол устройства
    var m_TypDev = tdNone           // Тип
    var m_TypExt = 0                // Тип внешнего устройства
    var m_AdrBus = 0                // Адрес в шине
    /**
     * Starts at the epoch until a state time is stored.
     */
    var m_TimSost = Date(0)         // Время получания состояния от главной платы
    var m_Sost : CSostDev = CSostDev()                 // Структура состояния устройства
    var m_SostSens : CSostSens = CSostSens()           // Какие сенсоры присутствуют
    var m_SostDZ : CSostDZ = CSostDZ()                 // Переменные состояния
}
