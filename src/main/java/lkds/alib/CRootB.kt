/*
 * Holds the root of a four-level tree of puncts, streets, homes and lifts, together with the
 * dispatcher-wide settings and the state, output and key tables, and moves all of it to and from
 * an XML DOM. Loading parses a string or file into m_XMLDOMG and falls back to an empty PULT
 * document on parse errors. XMLLoadG then copies the PULT attributes into fields, substituting
 * defaults for missing or bad values, and builds a punct for every DISP element. XMLUpdateG writes
 * the fields back as attributes, and XMLSave or XMLSaveStr serializes the document. FindLift by
 * ident reads the m_SortID index, which only reflects the tree as of the last SetStruct call.
 */
package lkds.alib

import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import java.util.Calendar
import java.util.Date
import java.util.UUID
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.TransformerConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.TransformerFactoryConfigurationError
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * Root node of the tree; m_Child holds CPunctB objects only, and every walk below casts each level
 * (punct, street, home, lift) without checking.
 */
abstract class CRootB : CNodeTreeB {

    /**
     * DOM document that owns m_XMLNodeG; it is set by XMLLoad or XMLLoadStr and must be non-null
     * before XMLAddG, XMLSave or XMLSaveStr run.
     */
    @JvmField
    var m_XMLDOMG: Document? = null

    /**
     * Only the time of day is used; XMLUpdateG writes back just its hour, minute and second.
     */
    var m_Timer: Date = Date()       // Время работы таймера
    var m_TimeAsk: Int = 0           // Время на повторный опрос лифта
    var m_DefaultNet: Int
    var m_TimeDriv: Int = 0          // Время только на ошибку привода
    var m_TimeGGS: Int = 0           // Время только на ошибку обмена с ГГС
    var m_OnLift: Boolean = false    // Постановка на No Grp

    var m_LockOut: Boolean = false   // Блокировка на выход по таймеру
    var m_OnTimer: Boolean = false   // Работа таймера
    var m_MaxVisibleRec: Int = 0     // Максимум просматриваемых записей
    var m_IntervCSV: Int = 0         // Интервал записи данных  в секундах
    var m_IntervSTAT: Int = 0        // Интервал записи статистики
    var m_DivIntSTAT: Int = 0        // Кол-во интервалов при записи статистики
    var m_PathCSV: String? = null    // Путь записи данных
    /**
     * Index from m_IdentDB to lift, rebuilt by SetStruct and read by FindLift(Int).
     */
    @JvmField
    var m_SortID: CSortIDArray = CSortIDArray()  // Сортированный массив лифтов по idb
    var m_TypClrLog: Int = 2         // тип очистки лога
    var m_NumDayLog: Int = 1         // кол-во дней до очнистки
    var m_NameLock: String? = null   // Файл блокировки диспетчерской
    @JvmField
    var m_GUID: String? = null       // GUID диспетчера
    /**
     * Points at the punct most recently created or visited by XMLLoadG, XMLCreate or InitEmpty, so
     * after those calls it refers to the last punct handled.
     */
    var m_pSelPult: CPunctB?
    var m_bAvtoOpenNewErr: Boolean   // автоматическое открытие окна с новой ошибкой
    var m_bAvtoCloseNewErr: Boolean  // автоматическое закрытие окна с новой ошибкой
    var m_bAdrLift: Boolean          // вывод на экран адреса лифтового узла
    var m_bDisGrad: Boolean          // показывать навигацию
    @JvmField
    var m_TabState: CTabStateB
    @JvmField
    var m_TabOut: CTabOutB
    var m_TabKey: CTabKeyB
    var m_LogPos: String? = null     // Координаты лога
    var m_TabPos: String? = null     // Координаты таблицы
    var m_TreePos: String? = null    // Координаты дерева
    var m_WindowPos: String? = null  // Координаты главного окна
    var m_ColLog: String? = null     // Ширина колонок лога
    var m_AlarmAdmin: Int
    var m_bExit: Boolean
    @JvmField
    var m_CRC: Int

    /**
     * Sets m_Timer to the epoch and puts the display flags into the same defaults that XMLLoadG
     * falls back to when their attributes are missing.
     */
    constructor() : super(null) {
        m_Timer.time = 0
        m_pSelPult = null
        m_bAvtoOpenNewErr = false
        m_bAvtoCloseNewErr = true
        m_bDisGrad = false
        m_bAdrLift = true
        m_TabState = CTabStateB(this)
        m_TabOut = CTabOutB(this)
        m_TabKey = CTabKeyB(this)
        m_DefaultNet = -1
        m_AlarmAdmin = 0
        m_bExit = false
        m_CRC = 0
    }

    /**
     * Empties the GUID before the base class clears the rest of the node.
     */
    override fun Clear() {
        m_GUID = ""
        super.Clear()
    }

    // поиск лифта по ident
    fun FindLiftDB(identDB: Int): CLiftB? {
        // Walks every punct, street and home in child order and returns the first lift whose
        // m_IdentDB matches; unlike FindLift(Int), it does not depend on SetStruct having been
        // called.
        for (punct in m_Child) {
            val pPunct = punct as CPunctB
            for (street in pPunct.m_Child) {
                val pStreet = street as CStreetB
                for (home in pStreet.m_Child) {
                    val pHome = home as CHomeB
                    for (lift in pHome.m_Child) {
                        val pLift: CLiftB = lift as CLiftB
                        if (pLift.m_IdentDB == identDB) {
                            return pLift
                        }
                    }
                }
            }
        }
        return null
    }

    // The root's children are puncts, so this is the same walk as FindLiftDB.
    fun FindLiftFromStreet(identDB: Int): CLiftB? = FindLiftDB(identDB)

    // поиск лифта по GUID
    fun FindLift(aGUID: UUID): CLiftB? {
        // Matches a lift when UUID.compareTo returns 0, meaning both halves of the GUID are equal;
        // the first match in tree order wins.
        for (punct in m_Child) {
            val pPunct = punct as CPunctB
            for (street in pPunct.m_Child) {
                val pStreet = street as CStreetB
                for (home in pStreet.m_Child) {
                    val pHome = home as CHomeB
                    for (lift in pHome.m_Child) {
                        val pLift = lift as CLiftB
                        if (pLift.m_GUID.compareTo(aGUID) == 0)
                            return pLift
                    }
                }
            }
        }
        return null
    }

    // поиск лифта по адресу узла
    fun FindLift(aSubNet: Int, aNumUM: Int, aNumSLOT: Int, aAdrBus: Int): CLiftB? {
        // Each punct searches its own subtree by node address, and the first punct in child order
        // that returns a lift decides the result.
        for (punct in m_Child) {
            val pPunct = punct as CPunctB
            val pLift = pPunct.FindLift(aSubNet, aNumUM, aNumSLOT, aAdrBus)
            if (pLift != null) {
                return pLift
            }
        }
        return null
    }

    // Работа с XML ******************************************************************

    // загрузить конфигурацию из строки XML
    @Throws(ErrorXML::class)
    fun XMLLoadStr(aXmlStr: String) {
        // Whatever the input, when this returns normally m_XMLDOMG holds a document, because parse
        // errors are replaced by the empty PULT document.
        Log.d(TAG, "CRootB XMLLoadStr")
        val dbFactory = DocumentBuilderFactory.newInstance()
        // запрет DOCTYPE (защита от внешних сущностей)
        try {
            // Parsers that do not know this feature throw here; the exception is swallowed, so
            // parsing goes ahead without the restriction.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (e: ParserConfigurationException) {
        }
        val dBuilder: DocumentBuilder?
        try {
            dBuilder = dbFactory.newDocumentBuilder()
        } catch (e: ParserConfigurationException) {
            // Wraps the failure as ErrorXML with code 0, the same code every XML error in this
            // class uses.
            throw ErrorXML(e.message!!, 0)
        }
        // анализ строки
        var pDoc: Document?
        try {
            pDoc = dBuilder!!.parse(InputSource(StringReader(aXmlStr)))
        } catch (e: SAXException) {
            // Malformed text is not reported; the configuration is loaded as if it were empty.
            pDoc = ParseEmpty(dBuilder)
        } catch (e: IOException) {
            pDoc = ParseEmpty(dBuilder)
        }
        m_XMLDOMG = pDoc
        // Разбор
        val pRoot = pDoc!!.documentElement
        // XMLLoadG runs only when the document element is named PULT; any other root leaves the
        // fields as they are.
        if ((pRoot != null) && (pRoot.nodeType == Node.ELEMENT_NODE) && (pRoot.nodeName == s_Pult)) {
            XMLLoadG(pRoot)
        }
        // Проверка
        if (m_XMLNodeG == null) {
            // This element is created but not appended to m_XMLDOMG, so it gives later attribute
            // writes a target without changing the saved document.
            m_XMLNodeG = m_XMLDOMG!!.createElement(s_Pult)
        }
    }

    // загрузить конфигурацию из файла XML
    @Throws(ErrorXML::class)
    fun XMLLoad(aInputStream: FileInputStream?) {
        // Follows the same steps as XMLLoadStr, but reads from a stream, and an IOException while
        // reading also falls back to the empty document.
        Log.d(TAG, "CRootB XMLLoad")
        val dbFactory = DocumentBuilderFactory.newInstance()
        // запрет DOCTYPE (защита от внешних сущностей)
        try {
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (e: ParserConfigurationException) {
        }
        val dBuilder: DocumentBuilder?
        try {
            dBuilder = dbFactory.newDocumentBuilder()
        } catch (e: ParserConfigurationException) {
            throw ErrorXML(e.message!!, 0)
        }
        // анализ файла
        var pDoc: Document?
        try {
            pDoc = dBuilder!!.parse(InputSource(aInputStream))
        } catch (e: SAXException) {
            pDoc = ParseEmpty(dBuilder)
        } catch (e: IOException) {
            pDoc = ParseEmpty(dBuilder)
        }
        m_XMLDOMG = pDoc
        // Разбор
        val pRoot = pDoc!!.documentElement
        if ((pRoot != null) && (pRoot.nodeType == Node.ELEMENT_NODE) && (pRoot.nodeName == s_Pult)) {
            XMLLoadG(pRoot)
        }
        // Проверка
        if (m_XMLNodeG == null) {
            m_XMLNodeG = m_XMLDOMG!!.createElement(s_Pult)
        }
    }

    // разбор пустой конфигурации при ошибке чтения
    @Throws(ErrorXML::class)
    private fun ParseEmpty(dBuilder: DocumentBuilder?): Document? {
        // Minimal document whose only element is an empty PULT root, so the caller's root-name
        // check passes and XMLLoadG reads every attribute as missing.
        val sXML = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n<PULT />"
        try {
            return dBuilder!!.parse(InputSource(StringReader(sXML)))
        } catch (e1: SAXException) {
            throw ErrorXML(e1.message!!, 0)
        } catch (e1: IOException) {
            throw ErrorXML(e1.message!!, 0)
        }
    }

    // Сохранить в строку
    @Throws(ErrorXML::class)
    fun XMLSaveStr(): String {
        // normalize merges adjacent text nodes; the transformer created with no stylesheet copies
        // the DOM unchanged into the writer.
        try {
            m_XMLDOMG!!.normalize()
            val writer = StringWriter()
            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.transform(DOMSource(m_XMLDOMG), StreamResult(writer))
            return writer.toString()
        } catch (e: TransformerConfigurationException) {
            throw ErrorXML(e.message!!, 0)
        } catch (e: TransformerFactoryConfigurationError) {
            throw ErrorXML(e.message!!, 0)
        } catch (e: TransformerException) {
            throw ErrorXML(e.message!!, 0)
        }
    }

    // Сохранить в файл
    @Throws(ErrorXML::class)
    fun XMLSave(aOutputStream: FileOutputStream?) {
        // Serializes the current DOM to the given stream; it writes only what is already in
        // m_XMLDOMG, so XMLUpdateG or XMLCreate must run first to bring in field changes.
        Log.d(TAG, "CRootB XMLSave")
        try {
            m_XMLDOMG!!.normalize()
            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.transform(DOMSource(m_XMLDOMG), StreamResult(aOutputStream))
        } catch (e: TransformerConfigurationException) {
            throw ErrorXML(e.message!!, 0)
        } catch (e: TransformerFactoryConfigurationError) {
            throw ErrorXML(e.message!!, 0)
        } catch (e: TransformerException) {
            throw ErrorXML(e.message!!, 0)
        }
    }

    // Загрузить конфигурацию из узла XML
    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode: Element) {
        // Every numeric and flag attribute is read the same way: a missing attribute comes back
        // from getAttribute as an empty string, parseInt throws, and the catch sets the default.
        Log.d(TAG, "CRootB XMLLoadG")
        // Stores the element first, because every later read and the base-class load go through
        // m_XMLNodeG.
        m_XMLNodeG = aNode
        m_Name = m_XMLNodeG!!.getAttribute(s_Name)
        // Drops leading and trailing characters up to the space code, as String.trim does.
        m_Name = m_Name!!.trim { it <= ' ' }
        // Интервал в секундах на повторный опрос лифта
        try {
            // For example, a missing TimeAsk gives 1, and TimeAsk="0" parses as 0 and is raised to
            // 1 by the check after all attributes are read.
            m_TimeAsk = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_TimeAsk))
        }
        catch (ex: Exception)
        {
            m_TimeAsk = 1
        }
        try {
            m_TimeDriv = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_TimeDriv))
        }
        catch (ex: Exception)
        {
            m_TimeDriv = 180
        }
        try {
            m_TimeGGS = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_TimeGGS))
        }
        catch (ex: Exception)
        {
            m_TimeGGS = 180
        }
        try {
            // Flags read as non-zero integers, so "1" or "2" give true, "0" gives false, and text
            // such as "yes" falls through to the default.
            m_OnLift = (Integer.parseInt(m_XMLNodeG!!.getAttribute(s_OnLift)) != 0)
        }
        catch (ex: Exception)
        {
            m_OnLift = false
        }
        try {
            m_LockOut = (Integer.parseInt(m_XMLNodeG!!.getAttribute(s_LockOut)) != 0)
        }
        catch (ex: Exception)
        {
            m_LockOut = false
        }
        try {
            m_OnTimer = (Integer.parseInt(m_XMLNodeG!!.getAttribute(s_OnTimer)) != 0)
        }
        catch (ex: Exception)
        {
            m_OnTimer = false
        }
        // Expected form is H:M:S, for example "8:30:0" or "08:30:00".
        var sTimer = m_XMLNodeG!!.getAttribute(s_Timer)
        sTimer = sTimer!!.trim { it <= ' ' }
        // A missing attribute splits into one empty part, so the else branch turns the timer off
        // and resets it to the epoch.
        val ar = sTimer.split(":")
        // With three parts but a value out of range or not a number, such as "25:00:00", the
        // exception is swallowed and both m_Timer and the m_OnTimer value already read stay
        // unchanged.
        if (ar.size == 3)
        {
            try {
                val shour = Integer.parseInt(ar[0])
                val sminute = Integer.parseInt(ar[1])
                val ssecond = Integer.parseInt(ar[2])
                if ((shour < 0) || (shour > 23)) throw Exception()
                if ((sminute < 0) || (sminute > 59)) throw Exception()
                if ((ssecond < 0) || (ssecond > 59)) throw Exception()
                val calendar = Calendar.getInstance()
                // The date is fixed at 1 January 1990 in the device time zone; only the hour,
                // minute and second carry meaning.
                calendar.set(1990, 0, 1, shour, sminute, ssecond)
                m_Timer = calendar.time
            }
            catch (ex: Exception)
            {
            }
        }
        else
        {
            // Any count of parts other than three disables the timer even when OnTimer was read as
            // 1.
            m_OnTimer = false
            m_Timer.time = 0
        }
        try {
            m_MaxVisibleRec = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_MaxVisibleRec))
        }
        catch (ex: Exception)
        {
            m_MaxVisibleRec = 5000
        }
        try {
            m_IntervCSV = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_IntervCSV))
        }
        catch (ex: Exception)
        {
            m_IntervCSV = 0
        }
        try {
            m_IntervSTAT = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_IntervSTAT))
        }
        catch (ex: Exception)
        {
            m_IntervSTAT = 1
        }
        try {
            m_DivIntSTAT = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_DivIntSTAT))
        }
        catch (ex: Exception)
        {
            m_DivIntSTAT = 0
        }
        // The path always ends in a backslash unless it is empty; for example "D:\Data" becomes
        // "D:\Data\" and "D:\Data\" is left as it is.
        m_PathCSV = m_XMLNodeG!!.getAttribute(s_PathCSV)
        m_PathCSV = m_PathCSV!!.trim { it <= ' ' }
        if (m_PathCSV!!.length > 0) {
            if (m_PathCSV!![m_PathCSV!!.length - 1] != '\\') {
                m_PathCSV += "\\"
            }
        }
        Log.d(TAG, "Path " + m_PathCSV)
        try {
            m_TypClrLog = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_TypClrLog))
        }
        catch (ex: Exception)
        {
            m_TypClrLog = 2
        }
        try {
            m_NumDayLog = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_NumDayLog))
        }
        catch (ex: Exception)
        {
            m_NumDayLog = 1
        }
        m_NameLock = m_XMLNodeG!!.getAttribute(s_NameLock)
        m_NameLock = m_NameLock!!.trim { it <= ' ' }
        // The GUID is kept exactly as read, not trimmed.
        m_GUID = m_XMLNodeG!!.getAttribute(s_GUID)

        try {
            m_bAvtoOpenNewErr = (Integer.parseInt(m_XMLNodeG!!.getAttribute(s_AvtoOpenNewErr)) != 0)
        }
        catch (ex: Exception)
        {
            m_bAvtoOpenNewErr = false
        }
        try {
            m_bAvtoCloseNewErr = (Integer.parseInt(m_XMLNodeG!!.getAttribute(s_AvtoCloseNewErr)) != 0)
        }
        catch (ex: Exception)
        {
            m_bAvtoCloseNewErr = true
        }
        try {
            m_bAdrLift = (Integer.parseInt(m_XMLNodeG!!.getAttribute(s_AdrLift)) != 0)
        }
        catch (ex: Exception)
        {
            m_bAdrLift = true
        }
        try {
            m_bDisGrad = (Integer.parseInt(m_XMLNodeG!!.getAttribute(s_DisGrad)) != 0)
        }
        catch (ex: Exception)
        {
            m_bDisGrad = false
        }
        // Позиции
        m_LogPos = m_XMLNodeG!!.getAttribute(s_LogPos)
        m_LogPos = m_LogPos!!.trim { it <= ' ' }
        m_TabPos = m_XMLNodeG!!.getAttribute(s_TabPos)
        m_TabPos = m_TabPos!!.trim { it <= ' ' }
        m_TreePos = m_XMLNodeG!!.getAttribute(s_TreePos)
        m_TreePos = m_TreePos!!.trim { it <= ' ' }
        m_ColLog = m_XMLNodeG!!.getAttribute(s_ColLog)
        m_ColLog = m_ColLog!!.trim { it <= ' ' }
        m_WindowPos = m_XMLNodeG!!.getAttribute(s_WindowPos)
        m_WindowPos = m_WindowPos!!.trim { it <= ' ' }
        // No range checks follow for AlarmAdmin or CRC; unparsable values become 0.
        try {
            m_AlarmAdmin = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_AlarmAdmin))
        }
        catch (ex: Exception)
        {
            m_AlarmAdmin = 0
        }
        try {
            m_CRC = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_CRC))
        }
        catch (ex: Exception)
        {
            m_CRC = 0
        }
        // умолчание
        if (m_TimeAsk < 1) m_TimeAsk = 1
        // Values outside tcNone..tcDay become tcNone; for example TypClrLog=5 gives tcNone and
        // NumDayLog 1.
        if ((m_TypClrLog >= tcEnd) || (m_TypClrLog < tcNone)) m_TypClrLog = tcNone
        if (m_TypClrLog == tcNone)
        {
            m_NumDayLog = 1
        }
        else if (m_TypClrLog == tcWeek)
        {
            // For weekly clearing, a day count outside 1..7, such as 9, is reset to 1.
            if (m_NumDayLog !in 1..7)
                m_NumDayLog = 1
        }
        else if (m_TypClrLog == tcMont)
        {
            // For monthly clearing the day count must be in 1..29; for example 30 becomes 1.
            if (m_NumDayLog !in 1..29)
                m_NumDayLog = 1
        }
        else if (m_TypClrLog == tcDay)
        {
            m_NumDayLog = 1
        }
        // Only element children are handled; text and comment nodes, and elements with other
        // names, are skipped.
        var pCur = m_XMLNodeG!!.firstChild
        while (pCur != null)
        {
            if (pCur.nodeType == Node.ELEMENT_NODE)
            {
                // Every DISP element creates a new punct through CreatePunct, so a subclass can
                // supply its own punct type.
                if (pCur.nodeName == "DISP") {
                    m_pSelPult = CreatePunct()
                    m_pSelPult!!.XMLLoadG(pCur as Element)
                    // A repeated name is only logged; the duplicate punct is still added below.
                    if (m_Child.Find(m_pSelPult!!.m_Name!!) != null) {
                        Root()!!.PutLog(m_pSelPult!!.m_Name + " - Повторное указание диспетчерской")
                    }
                    m_Child.add(m_pSelPult)
                } else if (pCur.nodeName == "TabState") {
                    m_TabState.XMLLoadG(pCur as Element)

                } else if (pCur.nodeName == "TabOut") {
                    m_TabOut.XMLLoadG(pCur as Element)

                } else if (pCur.nodeName == "TabKey") {
                    m_TabKey.XMLLoadG(pCur as Element)

                }
            }
            pCur = pCur.nextSibling
        }
        // Runs after all puncts are in m_Child, so the base-class load and the name sort both see
        // the complete set.
        super.XMLLoadG()
        SortByName()
    }

    // Добавить корневой элемент
    fun XMLAddG() {
        // Needs m_XMLDOMG to exist; the new PULT element is appended to it directly, which fails
        // if the document already has a root element.
        Log.d(TAG, "CRootB XMLAddG")
        // Replaces any previous m_XMLNodeG and immediately fills the new element from the current
        // fields.
        m_XMLNodeG = m_XMLDOMG!!.createElement(s_Pult)
        m_XMLDOMG!!.appendChild(m_XMLNodeG)
        XMLUpdateG()
    }

    /**
     * Builds the whole XML tree from the in-memory objects: the root element first, then each
     * punct, then the state, output and key tables.
     */
    fun XMLCreate() {
        Log.d(TAG, "CRootB XMLCreate")
        // Root
        XMLAddG()
        // Дочерние
        for (punct in m_Child) {
            // Leaves m_pSelPult pointing at the last punct in m_Child.
            m_pSelPult = punct as CPunctB
            m_pSelPult!!.XMLCreate()
        }
        // Вводы
        m_TabState.XMLCreate()
        // Выходы
        m_TabOut.XMLCreate()
        // Клавиатуры
        m_TabKey.XMLCreate()
    }

    /**
     * Mirrors XMLLoadG by writing each field back under the same attribute name, so a save
     * followed by a load gives back the same values.
     */
    override fun XMLUpdateG() {
        Log.d(TAG, "CRootB XMLUpdateG")
        val calendar = Calendar.getInstance()
        calendar.time = m_Timer
        // Parts are not zero-padded, for example 8:5:0 for 08:05:00; XMLLoadG reads this form back
        // because it parses each part as an integer.
        val sTimer = String.format("%d:%d:%d",
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND))

        m_XMLNodeG!!.setAttribute(s_Name, m_Name)
        m_XMLNodeG!!.setAttribute(s_TimeAsk, m_TimeAsk.toString())
        m_XMLNodeG!!.setAttribute(s_TimeDriv, m_TimeDriv.toString())
        m_XMLNodeG!!.setAttribute(s_TimeGGS, m_TimeGGS.toString())
        m_XMLNodeG!!.setAttribute(s_OnLift, if (m_OnLift) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_LockOut, if (m_LockOut) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_OnTimer, if (m_OnTimer) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_Timer, sTimer)
        m_XMLNodeG!!.setAttribute(s_MaxVisibleRec, m_MaxVisibleRec.toString())
        m_XMLNodeG!!.setAttribute(s_IntervCSV, m_IntervCSV.toString())
        m_XMLNodeG!!.setAttribute(s_IntervSTAT, m_IntervSTAT.toString())
        m_XMLNodeG!!.setAttribute(s_DivIntSTAT, m_DivIntSTAT.toString())
        m_XMLNodeG!!.setAttribute(s_PathCSV, m_PathCSV)
        m_XMLNodeG!!.setAttribute(s_TypClrLog, m_TypClrLog.toString())
        m_XMLNodeG!!.setAttribute(s_NumDayLog, m_NumDayLog.toString())
        m_XMLNodeG!!.setAttribute(s_NameLock, m_NameLock)
        m_XMLNodeG!!.setAttribute(s_GUID, m_GUID)
        // These literal names are the same strings as s_AvtoOpenNewErr and s_AvtoCloseNewErr,
        // which XMLLoadG reads.
        m_XMLNodeG!!.setAttribute("AvtoOpenNewErr", if (m_bAvtoOpenNewErr) "1" else "0")
        m_XMLNodeG!!.setAttribute("AvtoCloseNewErr", if (m_bAvtoCloseNewErr) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_AdrLift, if (m_bAdrLift) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_DisGrad, if (m_bDisGrad) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_TreePos, m_TreePos)
        m_XMLNodeG!!.setAttribute(s_TabPos, m_TabPos)
        m_XMLNodeG!!.setAttribute(s_LogPos, m_LogPos)
        m_XMLNodeG!!.setAttribute(s_ColLog, m_ColLog)
        m_XMLNodeG!!.setAttribute(s_WindowPos, m_WindowPos)
        m_XMLNodeG!!.setAttribute(s_AlarmAdmin, m_AlarmAdmin.toString())
        m_XMLNodeG!!.setAttribute(s_CRC, m_CRC.toString())
        // The base class writes its own attributes after the root's.
        super.XMLUpdateG()
    }

    /**
     * Factory used by XMLLoadG and InitEmpty, so a subclass that overrides it changes the type of
     * every punct the root creates.
     */
    open fun CreatePunct(): CPunctB {
        val pPunct: CPunctB = CPunctB(this)
        return pPunct
    }

    /**
     * Binds the new state to this root's state table; the out and key factories below do the same
     * with their own tables.
     */
    fun CreateState(aNumber: Int): CStateB {
        val pState: CStateB = CStateB(aNumber, m_TabState)
        return pState
    }

    fun CreateOut(aNumber: Int): COutB
    {
        val pCOutB: COutB = COutB(aNumber, m_TabOut)
        return pCOutB
    }

    fun CreateKey(): CKeyB
    {
        val pKey: CKeyB = CKeyB(m_TabKey)
        return pKey
    }

    /**
     * Short form that passes false for aMessageBox.
     */
    fun PutLog(aMsg: String?) {
        PutLog(aMsg, false)
    }

    /**
     * Short form that passes true for aMessageBox, unlike PutLog.
     */
    fun PutLogErr(aMsg: String?, aErr: Int)
    {
        PutLogErr(aMsg, aErr, true)
    }

    /**
     * Builds a minimal configuration with one punct; m_Name is set before XMLAddG so the new root
     * element receives it, but an existing element is not updated.
     */
    fun InitEmpty()
    {
        // Заполнение по умолчанию
        m_Name = "Диспетчеркая"
        // Creates XML elements only when missing, so calling this after a load keeps the loaded
        // elements.
        if (m_XMLNodeG == null)
        {
            XMLAddG()
        }
        // Добавить 1 таб
        m_pSelPult = CreatePunct()
        m_pSelPult!!.m_Name = "Диспетчеркая"
        if (m_pSelPult!!.m_XMLNodeG == null)
        {
            m_pSelPult!!.XMLAddG()
        }
        // Appends without checking names, so calling this twice adds two puncts with the same
        // name.
        m_Child.add(m_pSelPult)
    }

    /**
     * Returns the first lift any punct reports, checking puncts in child order.
     */
    fun IsExistNoGrp(): CLiftB? {
        for (punct in m_Child) {
            val pLift = (punct as CPunctB).IsExistNoGrp()
            if (pLift != null) {
                return pLift
            }
        }
        return null
    }

    /**
     * True as soon as any punct reports true; later puncts are not asked.
     */
    fun IsExistPro(): Boolean {
        for (punct in m_Child) {
            if ((punct as CPunctB).IsExistPro()) {
                return true
            }
        }
        return false
    }

    /**
     * The three tables are checked before the tree, and the first modified one ends the check.
     */
    override fun IsModify(): Boolean {
        if (m_TabState.IsModify()) return true
        if (m_TabOut.IsModify()) return true
        if (m_TabKey.IsModify()) return true
        return super.IsModify()
    }

    /**
     * Clears every table and the tree, so a following IsModify returns false until something
     * changes again.
     */
    override fun ClearModify() {
        m_TabState.ClearModify()
        m_TabOut.ClearModify()
        m_TabKey.ClearModify()
        super.ClearModify()
    }

    /**
     * Rebuilds the ident index from scratch; call it after the tree changes, or FindLift(Int)
     * works on stale entries.
     */
    fun SetStruct(): Boolean {
        // Clearing first removes lifts that have since been deleted from the tree.
        m_SortID.clear()
        for (punct in m_Child) {
            (punct as CPunctB).SetStruct()
        }
        // Indexing starts only after every punct has run SetStruct.
        for (punct in m_Child) {
            val pPunct = punct as CPunctB
            for (street in pPunct.m_Child) {
                val pStreet = street as CStreetB
                for (home in pStreet.m_Child) {
                    val pHome = home as CHomeB
                    for (lift in pHome.m_Child) {
                        val pLift = lift as CLiftB
                        m_SortID.put(pLift.m_IdentDB, pLift)
                    }
                }
            }
        }
        // The result is true in every case.
        return true
    }

    /**
     * True when any punct has m_TestMoveLift set; the scan stops at the first one.
     */
    fun TestMoveLift(): Boolean {
        for (punct in m_Child) {
            if ((punct as CPunctB).m_TestMoveLift) {
                return true
            }
        }
        return false
    }

    /**
     * True when any punct has m_AskLift set; the scan stops at the first one.
     */
    fun AskLift(): Boolean {
        for (punct in m_Child) {
            if ((punct as CPunctB).m_AskLift) {
                return true
            }
        }
        return false
    }

    /**
     * Counts lifts by adding the child count of every home; for example, two homes holding 3 and 4
     * lifts give 7.
     */
    fun TotalLift(): Int {
        var nTotal = 0
        for (punct in m_Child) {
            val pPunct = punct as CPunctB
            for (street in pPunct.m_Child) {
                val pStreet = street as CStreetB
                for (home in pStreet.m_Child) {
                    val pHome = home as CHomeB
                    // Assumes every child of a home is a lift, as the other walks do.
                    nTotal += pHome.m_Child.size
                }
            }
        }
        return nTotal
    }

    /**
     * Linear scan of the puncts by m_IdentDB; returns the first match or null.
     */
    fun FindPunct(aIdentDB: Int): CPunctB? {
        for (punct in m_Child) {
            val pPunct = punct as CPunctB
            if (pPunct.m_IdentDB == aIdentDB) {
                return pPunct
            }
        }
        return null
    }

    /**
     * Searches streets under every punct and returns the first whose m_IdentDB matches, so street
     * idents are assumed unique across puncts.
     */
    fun FindStreet(aIdentDB: Int): CStreetB? {
        for (punct in m_Child) {
            val pPunct = punct as CPunctB
            for (street in pPunct.m_Child) {
                val pStreet = street as CStreetB
                if (pStreet.m_IdentDB == aIdentDB) {
                    return pStreet
                }
            }
        }
        return null
    }

    /**
     * Same walk one level deeper, matching homes by m_IdentDB.
     */
    fun FindHome(aIdentDB: Int): CHomeB? {
        for (punct in m_Child) {
            val pPunct = punct as CPunctB
            for (street in pPunct.m_Child) {
                val pStreet = street as CStreetB
                for (home in pStreet.m_Child) {
                    val pHome = home as CHomeB
                    if (pHome.m_IdentDB == aIdentDB) {
                        return pHome
                    }
                }
            }
        }
        return null
    }

    /**
     * Uses the m_SortID index instead of walking the tree, so lifts added since the last SetStruct
     * are not found here while FindLiftDB finds them.
     */
    fun FindLift(aIdentDB: Int): CLiftB? {
        return m_SortID.FindLift(aIdentDB)
    }

    /**
     * Implemented by subclasses; aMessageBox is the flag that PutLog passes as false and PutLogErr
     * passes as true.
     */
    abstract fun PutLog(aMsg: String?, aMessageBox: Boolean)

    abstract fun PutLogErr(aMsg: String?, aErr: Int, aMessageBox: Boolean)

    // Получить тип узла
    override fun TypNode(): Int {
        return 5
    }

    /**
     * tcNone to tcDay are the log-clearing types that XMLLoadG accepts, and tcEnd is the exclusive
     * upper bound it checks against.
     */
    companion object {
        private const val TAG = "CRootB"
        public const val tcNone = 0
        public const val tcWeek = 1
        public const val tcMont = 2
        public const val tcDay  = 3
        public const val tcEnd  = 4
        // Наименование XML
        public const val s_Pult    = "PULT"
        public const val s_Name    = "Name"
        public const val s_LockOut = "LockOut"
        public const val s_TimeAsk = "TimeAsk"
        public const val s_TimeDriv = "TimeDriv"
        public const val s_TimeGGS = "TimeGGS"
        public const val s_OnLift  = "OnLift"
        public const val s_OnTimer = "OnTimer"
        public const val s_Timer   = "Timer"
        public const val s_MaxVisibleRec = "MaxVisibleRec"
        public const val s_IntervCSV  = "IntervCSV"
        public const val s_IntervSTAT = "IntervSTAT"
        public const val s_DivIntSTAT = "DivIntSTAT"
        public const val s_PathCSV    = "PathCSV"
        public const val s_TypClrLog  = "TypClrLog"
        public const val s_NumDayLog  = "NumDayLog"
        public const val s_NameLock   = "NameLock"
        public const val s_GUID       = "GUID"
        public const val s_AvtoOpenNewErr = "AvtoOpenNewErr"
        public const val s_AvtoCloseNewErr = "AvtoCloseNewErr"
        public const val s_AdrLift    = "AdrLift"
        public const val s_DisGrad    = "DisGrad"
        public const val s_LogPos   = "LogPos"
        public const val s_TabPos   = "TabPos"
        public const val s_TreePos  = "TreePos"
        public const val s_ColLog   = "ColLog"
        public const val s_TypViewLift = "TypViewLift"
        public const val s_WindowPos = "WindowPos"
        public const val s_AlarmAdmin = "AlarmAdmin"
        public const val s_CRC       = "CRC"
    }
}
