/*
 * Adds a child list to the base node, so clearing, modification flags, id-and-type lookup and name
 * sorting all recurse through the subtree.
 */
package lkds.alib

import java.util.Collections

// универсальный узел дерева
abstract class CNodeTreeB(aOwner: CNodeTreeB?) :
    CNodeB(aOwner) {
    @JvmField
    var m_Child = CNodeArrayB()

    override fun Clear() {
        m_Child.clear()
        super.Clear()
    }

    // есть признак модификации
    open fun IsModify(): Boolean {
        // Returns true as soon as this node or any descendant has its graphics flag set.
        if (m_FlagModifyG) return true
        val count = m_Child.size
        for (i in 0 until count) if (m_Child[i].IsModify()) return true
        return false
    }

    // сбросить признак модификации
    open fun ClearModify() {
        m_FlagModifyG = false
        val count = m_Child.size
        for (i in 0 until count) m_Child[i].ClearModify()
    }

    // ищем узел
    fun FindIDTyp(aIdentDB: Int, aTypNode: Int): CNodeTreeB? {
        // Searches depth-first, checking a node before its children; both the id and the type must
        // match, and the first hit is returned.
        if (m_IdentDB == aIdentDB && TypNode() == aTypNode) return this
        val count = m_Child.size
        for (i in 0 until count) {
            val pNode = m_Child[i].FindIDTyp(aIdentDB, aTypNode)
            if (pNode != null) return pNode
        }
        return null
    }

    // сортировать по имени
    fun SortByName() {
        // Every child needs a non-null name for compareTo; each child then sorts its own children.
        Collections.sort(m_Child)
        val count = m_Child.size
        for (i in 0 until count) m_Child[i].SortByName()
    }
}
