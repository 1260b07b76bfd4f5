package lkds.alib

import android.util.SparseArray

import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Holds COutB entries in a SparseArray keyed by each entry's m_Number, and maps to a "TabOut" XML
 * element.
 */
class CTabOutB(pNode: CNodeTreeB?) : CNodeTreeB(pNode) {
    // ------------------- ГЛОБАЛЬНЫЕ СВОЙСТВА ----------------------------------------//
    @JvmField
    var m_TabOut = SparseArray<COutB>() //Таблица исполнительных слоев

    // Нет ни одного определенного элемента--------------------------------/
    fun IsEmpty(): Boolean {
        // Only entries with m_bDefine count. A table holding only undefined entries is reported as
        // empty, the same as a table with no entries at all.
        for (i in 0 until m_TabOut.size()) {
            if (m_TabOut.valueAt(i).m_bDefine) return false
        }
        return true
    }
    // -----------------------------------------------------------------------------//
//                                   ГЛОБАЛЬНЫЕ МЕТОДЫ                                                            //
// -----------------------------------------------------------------------------//
// Вставить в гл лист выходной слой----------------------------------------------------------------------//
    fun Insert(aOut: COutB) {
        aOut.m_pOwner = this
        // Setting the owner first means the entry is already attached when it is stored. put()
        // replaces any entry with the same m_Number, so with duplicates the later one wins.
        m_TabOut.put(aOut.m_Number, aOut)
    }

    // Определить существование элемента в гл листе--------------------------------/
    fun IsExistAndDefine(aNumber: Int): Boolean {
        // A number with no entry gives null here, which counts as not defined.
        val el = m_TabOut[aNumber]
        return el?.m_bDefine ?: false
    }

    // Изменение?-----------------------------------------------------------------/
    override fun IsModify(): Boolean {
        for (i in 0 until m_TabOut.size()) {
            // Returns true on the first modified child. Otherwise the answer comes from the base
            // class.
            if (m_TabOut.valueAt(i).m_FlagModifyG) return true
        }
        return super.IsModify()
    }

    //Очистить модификацию У вложенных + от родителей | Рек-ный вызов начинается с РООТА
    override fun ClearModify() {
        // Child flags are cleared before the base-class call, so IsModify() sees no child change
        // afterwards.
        for (g in 0 until m_TabOut.size()) //Цикл по вложенным уровням
            m_TabOut.valueAt(g).m_FlagModifyG = false //члоо сбросили
        super.ClearModify() //Дошли до самуого высокого РООТА взводим +
    }

    // Тип узла-------------------------------------------------------------------/
    override fun TypNode(): Int {
        // Node type code 7 for this table (CTabStateB returns 9).
        return 7
    }

    // Удалить себя из дерева-------------------------------------------------------------------------------------/
    override fun XMLRemoveG() {
        // Without an owner nothing is removed and m_XMLNodeG is kept.
        if (m_pOwner != null) { //Есть владелец
            m_pOwner!!.m_XMLNodeG!!.removeChild(m_XMLNodeG) //Удаляем дочку-КОГО
            m_XMLNodeG = null //ОЧиСтиЛи
        }
    }

    // Создать себя в дереве исходя из свойств----------------------------------------------------------------/
    fun XMLAddG() {
        if (m_pOwner != null) //Есть владелец
        {
            // The element is created from the root's DOM document, then appended under the owner's
            // node. The name matches s_TabOut.
            m_XMLNodeG = m_pOwner!!.Root()!!.m_XMLDOMG!!.createElement("TabOut")
            m_pOwner!!.m_XMLNodeG!!.appendChild(m_XMLNodeG)
            //ЗАПОЛНЕНИЕ пока нет
            XMLUpdateG()
        }
    }

    //Обновить себя--------------------------------------------------------------------------------------------------
    override fun XMLUpdateG() {}

// -----------------------------------------------------------------------------//
//                                   РАБОТА С XML                                                                //
// -----------------------------------------------------------------------------//
    // Создать ХМЛ из ГЛ таьлицы--------------------------------------------------------------------/
    fun XMLCreate() {
        // No "TabOut" element is written for an empty table. A table holding only undefined
        // entries is still written.
        if (m_TabOut.size() > 0) { //Есть записи
            XMLAddG() //Записали себя
            for (i in 0 until m_TabOut.size()) {
                val cl = m_TabOut.valueAt(i)
                //ЕСЛИ ИМЕНОВАННЫЙ уровень ТО  пишем !При импорте нужно будет
                if (cl.m_Number >= 1 && cl.m_Number < 3) cl.XMLAddG() //Создали слой
            }
        }
    }

    // Загрузить себя из ХМЛ и саших дочек---------------------------------------------------------------/
    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode: Element) {
        // The given element becomes this table's node. Non-element children, such as text and
        // comments, are skipped.
        m_XMLNodeG = aNode //Сбросили узел
        var nd = m_XMLNodeG!!.firstChild //Перешли к первой дочке
        while (nd != null) { //Идем по элементам
            if (nd.nodeType == Node.ELEMENT_NODE)  //Дочка типа ЭЛЕМЕНТ
            {
                if (nd.nodeName == "Out") { //Дочка
                    // Insert runs after XMLLoadG, so the key is the m_Number the load left on the
                    // entry, not the 0 passed here.
                    val pl = COutB(0, this)
                    pl.XMLLoadG(nd as Element) //Загрузили слой //Запихнули созданный нод в гл таб
                    Insert(pl)
                }
            }
            // Children named other than "Out" are ignored.
            nd = nd.nextSibling //Берем нех СОСЕД;
        }
    }

    companion object {
        // Имя узла------------------------------------------------/
        const val s_TabOut = "TabOut"
    }
}
