/*
 * Keeps a group's lift entries in a Vector, adds an XML element for each one, finds the first
 * entry with a given GUID by linear search, and sorts the entries by ascending GUID.
 */
package lkds.alib

import java.util.Collections
import java.util.UUID
import java.util.Vector

class CLiftInGroupArray : Vector<CLiftInGroup>() {
    fun XMLCreate() {
        for (i in 0..this.size - 1) {
            this[i].XMLAddG()
        }
    }

    fun FindLift(aGUID : UUID) : CLiftInGroup? {
        for (i in 0..this.size - 1) {
            if (aGUID.compareTo(this[i].m_GUID) == 0) return this[i]
        }
        return null
    }

    fun ReOrder() {
        Collections.sort(this, Comparator {
            liftInGroup1, liftInGroup2 ->
            liftInGroup1.m_GUID.compareTo(liftInGroup2.m_GUID)
        })
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
