/*
 * Holds the children of a tree node in a Vector and adds lookup by name and removal of one exact
 * object.
 */
package lkds.alib

import java.util.Vector

// вектор узлов
class CNodeArrayB : Vector<CNodeTreeB>() {
    companion object {
        private const val serialVersionUID = 1L
    }

    override fun contains(b: CNodeTreeB?): Boolean {
        return super.contains(b)
    }

    override val size: Int
        get() {
            return super.size
        }

    override fun indexOf(b: CNodeTreeB?): Int {
        return super.indexOf(b)
    }

    override fun lastIndexOf(b: CNodeTreeB?): Int {
        return super.lastIndexOf(b)
    }

    override fun remove(b: CNodeTreeB?): Boolean {
        return super.remove(b)
    }

    override fun removeAt(i: Int): CNodeTreeB {
        return super.removeAt(i)
    }

    // найти узел по имени
    fun Find(aName: String): CNodeB? {
        val count = size
        // Linear scan that returns the first child whose name equals aName, or null when none
        // match or the vector is empty.
        for (i in 0 until count) if (this[i].m_Name == aName) return this[i]
        return null
    }

    // удалить из вектора
    fun Remove(pNode: CNodeB) {
        val count = size
        // Compares by reference, so only the first occurrence of that exact object is removed; a
        // node that is not present leaves the vector unchanged.
        for (i in 0 until count) if (this[i] === pNode) {
            removeElementAt(i)
            break
        }
    }
}
