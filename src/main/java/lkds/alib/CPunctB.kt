/*
 * Holds the settings of one dispatch point and its tree of streets, homes and lifts, and keeps
 * them in step with an XML element. XMLLoadG reads each setting from its attribute, uses a default
 * when the attribute cannot be parsed, clamps the archive-cleaning fields, and then builds the
 * child streets and groups from the element's children. XMLAddG and XMLCreate go the other way:
 * they create the element under the owner's DOM node, fill it, and then let each street and group
 * create its own element. Lookups walk the street, home and lift levels and cast each child to the
 * expected class. FindLift by database id only works after SetStruct has filled m_SortID.
 */
package lkds.alib

import android.graphics.Color
import android.graphics.Point
import java.util.Calendar
import java.util.Date
import java.util.UUID
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Node of type 1 (see TypNode). Its m_Child list holds streets, and a separate group tree hangs
 * off m_Group.
 */
open class CPunctB(aDisp: CRootB?) : CNodeTreeB(aDisp) {

    var m_DivIntSTAT = 0 // Дискретность регистрируемых ошибок, мин.
    var m_FonGrp = 0 //  Цвет фона для отражения группдовых настраиваемых кнопок
    var m_IntervCSV = 0 // Настройка интервала архивации на диск, мин.
    var m_LockOut = false // Нельзя ждать о готовности во все лифты, если пульт не готов

    var m_NameLockPunct: String? = null //  путь СОМ для программной блокировки пульта
    var m_OnLift = false // ждать лифта
    var m_PathCSV: String? = null // алиас пути хранения архивов
    var m_TestMoveLift = false // движение лифта на 1 этаж и обратно для графика прогона

    var m_IntervSTAT = 1 // Интервал регистрации ошибок, мин.
    /**
     * init sets this to time 0. XMLLoadG either replaces it with a parsed time of day or sets it
     * back to 0.
     */
    var m_Timer = Date() // время таймера
    var m_MaxVisibleRec = 5000
    var m_TimeAsk = 1 //  время ожидания лифта
    var m_TimeDriv = 180 //  180 -10  durTpusOK
    var m_TimeGGS = 180 //  180  durGGS
    var m_SizeLiftGrp = Point(32, 32)
    /**
     * Root of the group tree. It has no parent group and this point as owner; loaded groups go
     * into its m_GroupChld, and CreateGroup parents new groups to it.
     */
    var m_Group = CGroupB(null, this)
    /**
     * Index from database id to lift. SetStruct is the only method here that fills it, so it is
     * empty until SetStruct runs.
     */
    var m_SortID = CSortIDArray() // по индитификатору в БД

    var m_TypClrLog = 2 // Интервал архивации, от 0 до 3 (день, неделя, месяц, укажет выбор)
    var m_NumDayLog = 1 // Номер дня чистки архива, в зависимости от m_TypClrLog
    var m_OnTimer = false // включен
    var m_AskLift = false // Опрашивать лифты

    var m_ShowNewError = true // всплывное окно при новых ошибках
    var m_bAvtoOpenNewErr = false //  Автоматически открываться для аварии
    var m_bAvtoCloseNewErr = true //  Автоматически закрывать для аварии
    var m_TypViewLift = 2 //  вид отображения лифтов (tvlOff, tvlCLB, tvlTab, tvlGrp)
    var m_bAvtoGGS = true // Генерировать Ожидание лифтов в этом пункте диспетчеризации
    var m_bDisGradPunct = false // дискретизация празличротока для пункта
    var m_IsExistPro = false // есть профессии в структуре
    var m_IsDeleted = false // требуется удаление

    init {
        m_Timer.time = 0
        m_SizeLiftGrp.set(32, 32)
    }

    /**
     * The id must be in m_SortID, which SetStruct fills. A miss returns no null; it fails at the
     * !! with a NullPointerException.
     */
    fun FindLift(aIdentDB: Int): CLiftB {
        val l_Lift = m_SortID.FindLift(aIdentDB)
        return l_Lift!!
    }

    /**
     * Linear search through street, home and lift in list order. It returns the first lift whose
     * m_GUID compares equal, or null.
     */
    fun FindLift(aGUID: UUID): CLiftB? {
        for (l_Street in m_Child) {
            for (l_Home in (l_Street as CStreetB).m_Child) {
                for (l_Lift in (l_Home as CHomeB).m_Child) if ((l_Lift as CLiftB).m_GUID.compareTo(aGUID) == 0) return l_Lift
            }
        }
        return null
    }

    /**
     * A lift matches only when all four values agree, including the bus address of its m_pDev. The
     * first match in tree order is returned.
     */
    fun FindLift(aSubNet: Int, aNumUM: Int, aNumSLOT: Int, aAdrBus: Int): CLiftB? {
        for (l_Street in m_Child) {
            for (l_Home in (l_Street as CStreetB).m_Child) {
                for (l_Lift in (l_Home as CHomeB).m_Child) if ((l_Lift as CLiftB).m_SubNet == aSubNet && l_Lift.m_NumUM == aNumUM && l_Lift.m_NumSLOT == aNumSLOT && l_Lift.m_pDev.m_AdrBus == aAdrBus) return l_Lift
            }
        }
        return null
    }

    /**
     * Open so a subclass can supply its own street class. XMLLoadG calls it once for each STREET
     * element.
     */
    open fun CreateStreet(): CStreetB {
        return CStreetB(this)
    }

    fun CreateGroup(): CGroupB {
        return CGroupB(m_Group, this)
    }

    /**
     * Booleans are written as "1" or "0", the size as "x,y" and the background colour as decimal
     * "r,g,b" without alpha. For example, Color.rgb(10, 20, 30) is written as "10,20,30". The
     * timing, archive and lock attributes that XMLLoadG reads are not written here.
     */
    override fun XMLUpdateG() {
        m_XMLNodeG!!.setAttribute(s_Name, m_Name)
        m_XMLNodeG!!.setAttribute(s_TestMoveLift, if (m_TestMoveLift) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_AskLift, if (m_AskLift) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_TypViewLift, m_TypViewLift.toString())
        m_XMLNodeG!!.setAttribute(s_SizeLiftGrp, String.format("%d,%d", m_SizeLiftGrp.x, m_SizeLiftGrp.y))
        m_XMLNodeG!!.setAttribute(s_SpeakGDP, if (m_ShowNewError) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_AvtoOpenNewErr, if (m_bAvtoOpenNewErr) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_AvtoCloseNewErr, if (m_bAvtoCloseNewErr) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_FonGrp, String.format("%d,%d,%d", Color.red(m_FonGrp), Color.green(m_FonGrp), Color.blue(m_FonGrp)))
        m_XMLNodeG!!.setAttribute(s_AvtoGGS, if (m_bAvtoGGS) "1" else "0")
        super.XMLUpdateG()
    }

    /**
     * The owner must be a CRootB whose m_XMLDOMG is set. The new DISP element is appended under
     * the owner's node before its attributes are filled.
     */
    fun XMLAddG() {
        m_XMLNodeG = (m_pOwner as CRootB).m_XMLDOMG!!.createElement(s_Disp)
        m_pOwner!!.m_XMLNodeG!!.appendChild(m_XMLNodeG)
        XMLUpdateG()
    }

    /**
     * The DOM getAttribute returns an empty string for a missing attribute, so toInt throws and
     * the catch supplies the default. A missing or malformed value therefore never aborts the
     * load.
     */
    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode: Element) {
        var aLong: Long
        m_XMLNodeG = aNode
        var sStr: String? = m_XMLNodeG!!.getAttribute(s_Name)
        sStr = sStr!!.trim { it <= ' ' }
        m_Name = sStr
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_TimeAsk)
            // Parsed as Int and widened to Long. For the flag attributes below, any nonzero value
            // means true.
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 1
        }
        m_TimeAsk = aLong.toInt()
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_TimeDriv)
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 180
        }
        m_TimeDriv = aLong.toInt()
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_TimeGGS)
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 180
        }
        m_TimeGGS = aLong.toInt()
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_OnLift)
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 0
        }
        m_OnLift = aLong != 0L
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_LockOut)
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 0
        }
        m_LockOut = aLong != 0L
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_TestMoveLift)
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 0
        }
        m_TestMoveLift = aLong != 0L
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_OnTimer)
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 0
        }
        m_OnTimer = aLong != 0L
        sStr = m_XMLNodeG!!.getAttribute(s_Timer)
        sStr = sStr!!.trim { it <= ' ' }
        // время таймера в виде чч:мм:сс
        val mas = sStr.split(":").toTypedArray()
        if (mas.size == 3) try {
            val l_hour = mas[0].toInt()
            val l_minute = mas[1].toInt()
            val l_second = mas[2].toInt()
            // An out-of-range part throws into the empty catch, which leaves m_Timer and m_OnTimer
            // exactly as they were.
            if (l_hour < 0 || l_hour > 23) throw Exception()
            if (l_minute < 0 || l_minute > 59) throw Exception()
            if (l_second < 0 || l_second > 59) throw Exception()
            val calendar = Calendar.getInstance()
            // Kotlin's indexed assignment calls Calendar.set(year, month, date, hourOfDay, minute,
            // second); month 0 is January. The milliseconds of the current instant stay in the
            // value, because the calendar is not cleared.
            calendar[1990, 0, 1, l_hour, l_minute] = l_second
            m_Timer = calendar.time
        } catch (ex: Exception) {
        }
        else {
            m_OnTimer = false
            m_Timer.time = 0
        }
        var aInt: Int
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_MaxVisibleRec)
            aInt = sStr!!.toInt()
        } catch (ex: Exception) {
            aInt = 5000
        }
        m_MaxVisibleRec = aInt
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_IntervCSV)
            aInt = sStr!!.toInt()
        } catch (ex: Exception) {
            aInt = 0
        }
        m_IntervCSV = aInt
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_IntervSTAT)
            aInt = sStr!!.toInt()
        } catch (ex: Exception) {
            aInt = 1
        }
        m_IntervSTAT = aInt
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_DivIntSTAT)
            aInt = sStr!!.toInt()
        } catch (ex: Exception) {
            aInt = 0
        }
        m_DivIntSTAT = aInt
        sStr = m_XMLNodeG!!.getAttribute(s_PathCSV)
        sStr = sStr!!.trim { it <= ' ' }
        m_PathCSV = sStr
        // A non-empty path always ends with a backslash after this step. For example, "D:\arch"
        // becomes "D:\arch\", while an empty path stays empty.
        if (m_PathCSV!!.length > 0 && m_PathCSV!![m_PathCSV!!.length - 1] != '\\') {
            m_PathCSV += "\\"
        }
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_TypClrLog)
            aInt = sStr!!.toInt()
        } catch (ex: Exception) {
            aInt = 2
        }
        m_TypClrLog = aInt
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_NumDayLog)
            aInt = sStr!!.toInt()
        } catch (ex: Exception) {
            aInt = 1
        }
        m_NumDayLog = aInt
        sStr = m_XMLNodeG!!.getAttribute(s_NameLock)
        sStr = sStr!!.trim { it <= ' ' }
        m_NameLockPunct = sStr
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_AskLift)
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 0
        }
        m_AskLift = aLong != 0L
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_SpeakGDP)
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 1
        }
        m_ShowNewError = aLong != 0L
        try {
            // Literal names are used here; they are the same strings as s_AvtoOpenNewErr and
            // s_AvtoCloseNewErr.
            sStr = m_XMLNodeG!!.getAttribute("AvtoOpenNewErr")
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 0
        }
        m_bAvtoOpenNewErr = aLong != 0L
        try {
            sStr = m_XMLNodeG!!.getAttribute("AvtoCloseNewErr")
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 1
        }
        m_bAvtoCloseNewErr = aLong != 0L
        try {
            sStr = m_XMLNodeG!!.getAttribute(s_TypViewLift)
            aInt = sStr!!.toInt()
        } catch (ex: Exception) {
            aInt = 2
        }
        m_TypViewLift = aInt
        sStr = m_XMLNodeG!!.getAttribute(s_SizeLiftGrp)
        val masSize = sStr!!.split(",").toTypedArray()
        // Reset to 32,32 first, so a value without exactly two parts, or with a non-numeric part,
        // leaves the default in place.
        m_SizeLiftGrp.set(32, 32)
        if (masSize.size == 2) try {
            m_SizeLiftGrp.set(masSize[0].toInt(), masSize[1].toInt())
        } catch (ex: Exception) {
        }
        sStr = m_XMLNodeG!!.getAttribute("FonGrp")
        val masCol = sStr!!.split(",").toTypedArray()
        try {
            // If the value does not have exactly three numeric parts, m_FonGrp keeps its previous
            // value.
            if (masCol.size == 3) m_FonGrp = Color.rgb(masCol[0].toInt(), masCol[1].toInt(), masCol[2].toInt())
        } catch (ex: Exception) {
        }
        try {
            sStr = m_XMLNodeG!!.getAttribute("AvtoGGS")
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 1
        }
        m_bAvtoGGS = aLong != 0L
        try {
            sStr = m_XMLNodeG!!.getAttribute("DisGrad")
            aLong = sStr!!.toInt().toLong()
        } catch (ex: Exception) {
            aLong = 0
        }
        m_bDisGradPunct = aLong != 0L
        // A TimeAsk below 1 second becomes 1.
        if (m_TimeAsk < 1) m_TimeAsk = 1
        // Type is forced into 0..3. The cleaning day then depends on it: types 0 and 3 always use
        // day 1, type 1 allows 1..7 and type 2 allows 1..29. For example, type 1 with day 9
        // becomes day 1.
        if (m_TypClrLog < 0 || m_TypClrLog >= 4) m_TypClrLog = 0
        if (m_TypClrLog == 0) m_NumDayLog = 1 else if (m_TypClrLog == 1) {
            if (m_NumDayLog !in 1..7) m_NumDayLog = 1
        } else if (m_TypClrLog == 2) {
            if (m_NumDayLog !in 1..29) m_NumDayLog = 1
        } else if (m_TypClrLog == 3) m_NumDayLog = 1
        // First pass over the children builds only STREET elements. GROUP elements are read in a
        // second pass, after every street has been added.
        var l_NodeA = m_XMLNodeG!!.firstChild
        while (l_NodeA != null) {
            if (l_NodeA.nodeType == Node.ELEMENT_NODE) {
                if (l_NodeA.nodeName == "STREET") {
                    val P1 = CreateStreet()
                    P1.XMLLoadG(l_NodeA as Element)
                    // A repeated street name is only logged. The duplicate is still added to
                    // m_Child.
                    if (m_Child!!.Find(P1.m_Name!!) != null) Root()!!.PutLog(P1.m_Name.toString() + " - Re street")
                    m_Child!!.add(P1)
                }
            }
            l_NodeA = l_NodeA.nextSibling
        }
        l_NodeA = m_XMLNodeG!!.firstChild
        while (l_NodeA != null) {
            if (l_NodeA.nodeType == Node.ELEMENT_NODE) {
                if (l_NodeA.nodeName == "GROUP") {
                    val P2 = CreateGroup()
                    P2.XMLLoadG(l_NodeA as Element)
                    m_Group.m_GroupChld.add(P2)
                }
            }
            l_NodeA = l_NodeA.nextSibling
        }
        // Runs after the streets are loaded, so m_IsExistPro reflects the loaded lifts. The base
        // class load runs last.
        SetExistPro()
        super.XMLLoadG()
    }

    /**
     * Creates this point's element first, because each street and group appends its element under
     * it.
     */
    fun XMLCreate() {
        XMLAddG()
        for (nST in m_Child!!) {
            (nST as CStreetB).XMLCreate()
        }
        for (nST in m_Group.m_GroupChld!!) {
            (nST as CGroupB).XMLCreate()
        }
    }

    /**
     * Returns the first lift with m_InsContr set that the group tree does not contain, or null
     * when every such lift belongs to a group.
     */
    fun IsExistNoGrp(): CLiftB? {
        for (l_Street in m_Child) {
            for (l_Home in (l_Street as CStreetB).m_Child) {
                for (l_Lift in (l_Home as CHomeB).m_Child) {
                    if ((l_Lift as CLiftB).m_InsContr && m_Group.m_GroupChld!!.FindLift(l_Lift) == null) return l_Lift
                }
            }
        }
        return null
    }

    /**
     * Clears m_SortID and refills it from every lift in the tree, so it must run again after lifts
     * are added or removed. It always returns true.
     */
    fun SetStruct(): Boolean {
        m_SortID.clear()
        for (nStr in m_Child) {
            for (nHome in (nStr as CStreetB).m_Child) {
                for (nLift in (nHome as CHomeB).m_Child) m_SortID.put((nLift as CLiftB).m_IdentDB, nLift)
            }
        }
        return true
    }

    /**
     * The stored type 2 (tvlCLB) is reported as 3 (tvlTab) when some lift has a profession.
     * m_IsExistPro changes only in SetExistPro, so it can lag behind edits until that method is
     * called again.
     */
    fun GetTypViewLift(): Int {
        return if (m_IsExistPro && m_TypViewLift == 2) 3 else m_TypViewLift
    }

    fun SetTypViewLift(aTypViewLift: Int) {
        m_TypViewLift = aTypViewLift
    }

    /**
     * A profession counts as present when any lift has m_IDPro above 0.
     */
    fun IsExistPro(): Boolean {
        for (l_Street in m_Child) {
            for (l_Home in (l_Street as CStreetB).m_Child) {
                for (l_Lift in (l_Home as CHomeB).m_Child) if ((l_Lift as CLiftB).m_IDPro > 0) return true
            }
        }
        return false //  все профессии пустые
    }

    fun SetExistPro() {
        m_IsExistPro = IsExistPro()
    }

    /**
     * A change in the group tree counts as a change to this node. ClearModify clears the group
     * tree and the base state together.
     */
    override fun IsModify(): Boolean {
        return if (m_Group.IsModify()) true else super.IsModify()
    }

    override fun ClearModify() {
        m_Group.ClearModify()
        super.ClearModify()
    }

    override fun TypNode(): Int {
        return 1
    }

    /**
     * Attribute names shared by XMLLoadG and XMLUpdateG, plus the display-type codes. The default
     * m_TypViewLift of 2 equals tvlCLB.
     */
    companion object {
        const val s_Name = "Name"
        const val s_TestMoveLift = "TestMoveLift" // движение лифта на 1 этаж и обратно для графика прогона
        const val s_LockOut =
            "LockOut" // true = нельзя ждать о готовности во все лифты, если пульт не готов
        const val s_Disp = "DISP"
        const val s_Timer = "Timer"
        const val s_OnTimer = "OnTimer"
        const val s_TimeDriv = "TimeDriv"
        const val s_TimeAsk = "TimeAsk" // время ожидания лифта
        const val s_TimeGGS = "TimeGGS" // 180  время ожидания вызова от ГГС
        const val s_OnLift = "OnLift" // Ждать подхода лифта
        const val s_AskLift = "AskLift" //  Опрашивать лифты
        const val s_DisGrad = "DisGrad" //  Дискретизация различротока как в пункте диспетчеризации
        const val s_IDPult = "IDPult"
        const val s_MaxVisibleRec =
            "MaxVisibleRec" // Максимальное количество записей АВАРИй, отображаемых в окне пульта
        const val s_IntervCSV = "IntervCSV" // Настройка интервала архивации на диск, мин.
        const val s_IntervSTAT = "IntervSTAT" // Интервал регистрации ошибок, мин.
        const val s_DivIntSTAT =
            "DivIntSTAT" // Дискретность регистрируемых ошибок, мин.
        const val s_PathCSV = "PathCSV" // Алиас пути хранения архивов

        // Интервал архивации, от 0 до 3 (день, неделя, месяц, укажет выбор)
        const val s_TypClrLog = "TypClrLog"

        // Номер дня чистки архива, в зависимости от TypClrLog
        const val s_NumDayLog = "NumDayLog"
        const val s_NameLock = "NameLock" // Путь СОМ для программной блокировки пульта
        const val s_SpeakGDP =
            "SpeakGDP" //  всплывное окно при новых ошибках
        const val s_AvtoOpenNewErr = "AvtoOpenNewErr" //  Автоматически открываться для аварии
        const val s_AvtoCloseNewErr = "AvtoCloseNewErr" //  Автоматически закрывать для аварии
        const val s_TypViewLift = "TypViewLift"
        const val s_SizeLiftGrp = "SizeLiftGrp" //  влизирование габаритов прямаугольника лифта
        const val s_FonGrp = "FonGrp" //  Цвет фона для отражения группдовых настраиваемых кнопок
        const val s_AvtoGGS = "AvtoGGS"
        const val tvlOff = 1 // ошибок нет или для АЛС
        const val tvlCLB = 2 // автоматически для ЦЛБ
        const val tvlTab = 3 // автоматически для НГ
        const val tvlGrp = 5 // автоматически для НГ с группами
    }
}
