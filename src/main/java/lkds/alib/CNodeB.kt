/*
 * Base of a node hierarchy in which each node links to its owner, carries a database id and an XML
 * graphics element, and reports its kind through TypNode. Walks up through m_pOwner give the root,
 * the nearest pult and the comma-joined full name. TotalLift, which subclasses may override, feeds
 * the name-with-totals strings. notLink goes down through the root's children to count lifts whose
 * device state is flagged.
 */
package lkds.alib

import org.w3c.dom.Element

// универсальный узел
abstract class CNodeB(aOwner: CNodeTreeB?) :
    Comparable<CNodeB> {
    companion object {
        const val s_IdDB = "IdDB"
        /**
         * Codes returned by TypNode; RName, Punct, NameAndTotal and notLink branch on them.
         */
        const val tnNone = 0
        const val tnPult = 1 // Пульт
        const val tnStreet = 2 // Улица
        const val tnHome = 3 // Дом
        const val tnLift = 4 // Лифт
        const val tnDisp = 5 // Диспетчерская
        const val tnOut = 6
        const val tnTabOut = 7 // Список выходов
        const val tnState = 8
        const val tnTabState = 9 // Таблица состояний
        const val tnGroup = 10
        const val tnLiftGroup = 11 // Группа лифтов
        const val tnTabKey = 12
        const val tnKey = 13
        const val tnTermDev = 24
        const val tnTabTermDev = 25
    }

    @JvmField
    var m_Name: String? = null // имя узлов
    @JvmField
    var m_XMLNodeG: Element? = null // элемент XML-дерева с графикой
    abstract fun TypNode(): Int

    // ссылка на владельца
    var m_pOwner: CNodeTreeB? = null
    /**
     * Database id that is stored in the IdDB attribute and used to look up lifts and nodes.
     */
    @JvmField
    var m_IdentDB = 0
    @JvmField
    var m_FlagModifyG // признак модификации графики
            : Boolean
    /**
     * Holds the result of the latest notLink read.
     */
    var countErrorAddress = 0
    open fun Clear() {
        m_Name = ""
        m_pOwner = null
        m_IdentDB = 0
    }

    // получить корневой узел
    open fun Root(): CRootB? {
        // Recurses through the owners, so the topmost node must be a CRootB or the cast fails.
        return if (m_pOwner != null) m_pOwner!!.Root() else this as CRootB
    }

    // получить узел пульта
    fun Punct(): CPunctB {
        // Returns this node if it is a pult and otherwise asks the owner; if there is no pult in
        // the chain, the non-null assertion throws.
        return (if (TypNode() == tnPult) this as CPunctB else if (m_pOwner != null) m_pOwner!!.Punct() else null)!!
    }

    fun NameTyp(): String {
        return ""
    }

    fun RName(): String {
        var s: String
        // Joins this name with each owner's name up to, but not including, a dispatcher node. For
        // example, lift L1 in home H5 in street S in pult P gives L1,H5,S,P. A dispatcher node
        // itself yields the ALib_AllControlRoom resource string.
        if (TypNode() != tnDisp) {
            s = m_Name.toString()
            s += if (m_pOwner != null) {
                if (m_pOwner!!.TypNode() != tnDisp) "," + m_pOwner!!.RName() else ""
            } else ""
        } else {
            val context = ALib.context()!!
            s = context.getString(R.string.ALib_AllControlRoom)
        }
        return s
    }

    fun Pref(): String {
        return ""
    }

    fun NameAndTotal(): String {
        val totAsk = IntArray(1)
        val totErr = IntArray(1)
        val totMng = IntArray(1)
        TotalLift(totAsk, totErr, totMng, IntArray(1))
        // A lift shows its m_ID in parentheses, and any other node shows its totAsk/totErr/totMng
        // counts, for example " 3/1/0".
        val s = m_Name + if (TypNode() == tnLift) " (" + (this as CLiftB).m_ID + ")" else String.format(
            " %d/%d/%d",
            totAsk[0],
            totErr[0],
            totMng[0]
        )
        return s
    }

    fun RNameAndTotal(): String {
        val totAsk = IntArray(1)
        val totErr = IntArray(1)
        val totMng = IntArray(1)
        TotalLift(totAsk, totErr, totMng, IntArray(1))
        // Uses the same counts as NameAndTotal, but puts them after the full comma-joined name and
        // also uses them for lifts.
        return RName() + String.format(" %d/%d/%d", totAsk[0], totErr[0], totMng[0])
    }

    // получить полную информацию по лифтам
    open fun TotalLift(
        aTotAsk: IntArray,
        aTotErr: IntArray,
        aTotMng: IntArray,
        aTotNoLink: IntArray
    ): Int {
        // Each array is a one-element out parameter; this base version zeroes all four and returns
        // 0, so a node without an override shows 0/0/0.
        aTotAsk[0] = 0
        aTotErr[0] = 0
        aTotMng[0] = 0
        aTotNoLink[0] = 0
        return 0
    }

    // удаление графики
    open fun XMLRemoveG() {
        if (m_pOwner != null)
            // The owner must have a graphics element; a node without an owner leaves everything
            // unchanged.
            m_pOwner!!.m_XMLNodeG!!.removeChild(m_XMLNodeG)
    }

    //  загрузить свойства из XML
    @Throws(ErrorXML::class)
    fun XMLLoadG() {
        try {
            // A missing element, an absent attribute or a non-numeric value all end in the catch
            // and leave the id at 0.
            m_IdentDB = m_XMLNodeG!!.getAttribute(s_IdDB).toInt()
        } catch (ex: Exception) {
            m_IdentDB = 0
        }
    }

    // сохранить свойства в XML
    open fun XMLUpdateG() {
        // Writes the id as a decimal string, which XMLLoadG parses back to the same value.
        m_XMLNodeG!!.setAttribute(s_IdDB, java.lang.String.valueOf(m_IdentDB))
    }

    init {
        // Initializers run in declaration order, so the null from the m_pOwner declaration is
        // replaced here, and m_FlagModifyG gets its only initial value here.
        m_pOwner = aOwner
        m_FlagModifyG = false
    }

    override operator fun compareTo(other: CNodeB): Int {
        // Orders by name only; both names must be non-null, and SortByName relies on this
        // ordering.
        return m_Name!!.compareTo(other.m_Name!!)
    }

    // Получить количество лифтов у которых ошибка адресации
    val notLink: Int
        get() {
            var i: Int
            var y: Int
            var q: Int
            var c: Int
            // The count builds up in the field, so each read starts again from zero.
            countErrorAddress = 0
            if (Root() != null) {
                // A pult is matched among the root's children by name rather than by reference,
                // and the ids three levels below it are checked.
                if (TypNode() == tnPult) {
                    i = 0
                    while (i < Root()!!.m_Child.size) {
                        if (Root()!!.m_Child[i].m_Name == m_Name) {
                            y = 0
                            while (y < Root()!!
                                    .m_Child[i].m_Child.size
                            ) {
                                q = 0
                                while (q < Root()!!
                                        .m_Child[i].m_Child[y].m_Child.size
                                ) {
                                    c = 0
                                    while (c < Root()!!
                                            .m_Child[i].m_Child[y]
                                            .m_Child[q].m_Child.size
                                    ) {
                                        // Each leaf id is resolved through the root; an id with no
                                        // lift is skipped, and a lift counts when either sbNoLink
                                        // or sbNoInform is set.
                                        val pLift: CLiftB? = Root()!!.FindLift(
                                            Root()!!
                                                .m_Child[i].m_Child[y].m_Child[q].m_Child[c].m_IdentDB
                                        )
                                        if (pLift != null && (pLift.m_pDev.m_Sost.tstBit(CSostDev.sbNoLink) ||
                                                    pLift.m_pDev.m_Sost.tstBit(CSostDev.sbNoInform))
                                        ) countErrorAddress++
                                        c++
                                    }
                                    q++
                                }
                                y++
                            }
                        }
                        i++
                    }
                }
                // A street is matched by name among its owner's children, and its lifts are two
                // levels down.
                if (TypNode() == tnStreet) {
                    i = 0
                    while (i < m_pOwner!!.m_Child.size) {
                        if (m_pOwner!!.m_Child[i].m_Name == m_Name) {
                            y = 0
                            while (y < m_pOwner!!.m_Child[i].m_Child.size) {
                                c = 0
                                while (c < m_pOwner!!.m_Child[i].m_Child[y].m_Child.size) {
                                    val pLift: CLiftB? = Root()!!.FindLift(
                                        m_pOwner!!.m_Child[i].m_Child[y]
                                            .m_Child[c].m_IdentDB
                                    )
                                    if (pLift != null && (pLift.m_pDev.m_Sost.tstBit(CSostDev.sbNoLink) ||
                                                pLift.m_pDev.m_Sost.tstBit(CSostDev.sbNoInform))
                                    ) countErrorAddress++
                                    c++
                                }
                                y++
                            }
                        }
                        i++
                    }
                }
                // For example, a home with four lifts, one of which has sbNoLink set, gives 1.
                if (TypNode() == tnHome) {
                    i = 0
                    while (i < m_pOwner!!.m_Child.size) {
                        if (m_pOwner!!.m_Child[i].m_Name == m_Name) {
                            c = 0
                            while (c < m_pOwner!!.m_Child[i].m_Child.size) {
                                val pLift: CLiftB? = Root()!!.FindLift(
                                    m_pOwner!!.m_Child[i].m_Child[c].m_IdentDB
                                )
                                if (pLift != null && (pLift.m_pDev.m_Sost.tstBit(CSostDev.sbNoLink) ||
                                            pLift.m_pDev.m_Sost.tstBit(CSostDev.sbNoInform))
                                ) countErrorAddress++
                                c++
                            }
                        }
                        i++
                    }
                }
                // A lift checks only itself; any other node type leaves the count at 0.
                if (TypNode() == tnLift) {
                    val pLift: CLiftB? = Root()!!.FindLift(m_IdentDB)
                    if (pLift != null && (pLift.m_pDev.m_Sost.tstBit(CSostDev.sbNoLink) ||
                                pLift.m_pDev.m_Sost.tstBit(CSostDev.sbNoInform))
                    ) countErrorAddress++
                }
            }
            return countErrorAddress
        }
}
