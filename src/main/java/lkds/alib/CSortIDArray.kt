package lkds.alib

import android.util.SparseArray

class CSortIDArray : SparseArray<CLiftB>() {

    /*
     * Возвращает найдено, если такой объект уже есть в массиве то указатель на этот объект
     */
    fun FindLift(aIdentDB: Int): CLiftB? {
        // Keyed by m_IdentDB. Returns null if there is no entry.
        return this[aIdentDB]
    }

    fun FindIndex(aLift: CLiftB): Int {
        // SparseArray compares values by reference here, not by equals.
        return indexOfValue(aLift)

    }

    fun Remove(aLift: CLiftB) {
        this.delete(aLift.m_IdentDB)
    }
}
