package lkds.alib

import android.util.SparseArray

import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Holds CStateB entries in a SparseArray keyed by each entry's m_Number, and maps to a "TabState"
 * XML element.
 */
class CTabStateB(pNode: CNodeTreeB?) : CNodeTreeB(pNode) {
    // ------------------- ГЛОБАЛЬНЫЕ СВОЙСТВА ----------------------------------------//
    @JvmField
    var m_TabState = SparseArray<CStateB>() //Таблица кодовых слов

    // Нет ни одного определенного элемента--------------------------------/
    fun IsEmpty(): Boolean {
        // Only entries with m_bDefine count. A table holding only undefined entries is reported as
        // empty, the same as a table with no entries at all.
        for (i in 0 until m_TabState.size()) {
            if (m_TabState.valueAt(i).m_bDefine) return false
        }
        return true
    }
    // -----------------------------------------------------------------------------//
//                                   ГЛОБАЛЬНЫЕ МЕТОДЫ                                                            //
// -----------------------------------------------------------------------------//
// Вставить в глоб таблицу кодовое слово-----------------------------------------------------------------------
    fun Insert(aState: CStateB) {
        aState.m_pOwner = this
        // Owner is set before storing. put() replaces any entry with the same m_Number, so with
        // duplicates the later one wins.
        m_TabState.put(aState.m_Number, aState)
    }

    // Определить существование элемента в гл листе--------------------------------/
    fun IsExistAndDefine(aNumber: Int): Boolean {
        // A number with no entry gives null here, which counts as not defined.
        val el = m_TabState[aNumber]
        return el?.m_bDefine ?: false
    }

    // Изменение?-----------------------------------------------------------------/
    override fun IsModify(): Boolean {
        for (i in 0 until m_TabState.size()) {
            // Returns true on the first modified child. Otherwise the answer comes from the base
            // class.
            if (m_TabState.valueAt(i).m_FlagModifyG) return true
        }
        return super.IsModify()
    }

    //Очистить модификацию У вложенных + от родителей | Рек-ный вызов начинается с РООТА
    override fun ClearModify() {
        // Child flags are cleared before the base-class call, so IsModify() sees no child change
        // afterwards.
        for (g in 0 until m_TabState.size()) //Цикл по вложенным уровням
            m_TabState.valueAt(g).m_FlagModifyG = false //члоо сбросили
        super.ClearModify() //Дошли до самуого высокого РООТА взводим +
    }

    // Тип узла-------------------------------------------------------------------/
    override fun TypNode(): Int {
        // Node type code 9 for this table (CTabOutB returns 7).
        return 9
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
            // node. The name matches s_TabState.
            m_XMLNodeG =
                m_pOwner!!.Root()!!.m_XMLDOMG!!.createElement("TabState")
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
        // No "TabState" element is written for an empty table. A table holding only undefined
        // entries is still written.
        if (m_TabState.size() > 0) { //Есть записи
            XMLAddG() //Записали себя
            for (i in 0 until m_TabState.size()) {
                val cl = m_TabState.valueAt(i)
                //ЕСЛИ ИМЕНОВАННЫЙ уровень ТО  пишем !При импорте нужно будет
                if (cl.m_Number >= 32 && cl.m_Number < 36) cl.XMLAddG() //Создали кодэк
            }
        }
    }

    // Загрузить себя из ХМЛ и саших дочек---------------------------------------------------------------/
    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode: Element) {
        // The given element becomes this table's node. Non-element children are skipped.
        m_XMLNodeG = aNode //Сбросили узел
        var nd = m_XMLNodeG!!.firstChild //Перешли к первой дочке
        while (nd != null) { //Идем по элементам
            if (nd.nodeType == Node.ELEMENT_NODE)  //Дочка типа ЭЛЕМЕНТ
            {
                if (nd.nodeName == "State") { //Дочка
                    // Insert runs after XMLLoadG, so the key is the m_Number the load left on the
                    // entry, not the 0 passed here.
                    val pl = CStateB(0, this)
                    pl.XMLLoadG(nd as Element) //Загрузили слой //Запихнули созданный нод в гл таб
                    Insert(pl)
                }
            }
            // Children named other than "State" are ignored.
            nd = nd.nextSibling //Берем нех СОСЕД;
        }
    }

    companion object {
        // Имя узла------------------------------------------------/
        const val s_TabState = "TabState"
    }
}
