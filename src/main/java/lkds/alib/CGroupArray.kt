/*
 * Holds the groups of one level, each with its own lifts and a nested CGroupArray of child groups.
 * The lift and group removals, FindGroup and MaxNumGroup go down through those child arrays.
 * FindNumber and FindName check this level only. Finds return the first match in list order.
 */
package lkds.alib

import android.graphics.Point
import android.graphics.Rect
import java.util.UUID
import java.util.Vector

class CGroupArray : Vector<CGroupB>() {

    fun FindLift(aGUID: UUID?): CLiftInGroup? {
        var pLIGBuf: CLiftInGroup?
        for (pGroupBuf in this) {
            pLIGBuf = pGroupBuf.FindLift(aGUID)
            if (pLIGBuf != null) return pLIGBuf
        }
        return null
    }

    fun FindLift(pLift: CLiftB): CLiftInGroup? {
        return FindLift(pLift.m_GUID)
    }

    /**
     * Every entry that refers to this exact lift object is removed from each group at this level,
     * and the removal then repeats in each group's children.
     */
    fun Remove(aLift: CLiftB) {
        val iterator = iterator()
        while (iterator.hasNext()) {
            val grBuf = iterator.next()
            val iteratorLIG = grBuf.m_Lift.iterator()
            while (iteratorLIG.hasNext()) {
                val pLIGBuf = iteratorLIG.next()
                if (pLIGBuf.m_pLift === aLift) {
                    pLIGBuf.XMLRemoveG()
                    iteratorLIG.remove()
                }
            }
            grBuf.m_GroupChld.Remove(aLift)
        }
    }

    fun Remove(aGroup: CGroupB) {
        val iterator = iterator()
        while (iterator.hasNext()) {
            val pGroupBuf = iterator.next()
            // The search stops at the first identical group; groups before it have already
            // searched their children, and groups after it are not visited.
            if (pGroupBuf === aGroup) {
                pGroupBuf.XMLRemoveG()
                iterator.remove()
                break
            }
            pGroupBuf.m_GroupChld.Remove(aGroup)
        }
    }

    /**
     * Only this level is searched, and the first match wins.
     */
    fun FindNumber(aNumber: Int): CGroupB? {
        for (pGroupBuf in this) {
            if (pGroupBuf.m_Number == aNumber) return pGroupBuf
        }
        return null
    }

    fun FindName(aName: String): CGroupB? {
        for (pGroupBuf in this) {
            if (pGroupBuf.m_Name == aName) return pGroupBuf
        }
        return null
    }

    @JvmOverloads
    fun FindGroup(point: Point, rect: Rect? = null): CGroupB? {


        for (pGroupBuf in this) {
            val pRcBuf = pGroupBuf.RealRect()
            // The first group whose rectangle holds the point wins, and then its deepest
            // containing child is returned; if rect is given, it ends up holding the rectangle of
            // the group that is returned.
            if (pRcBuf.contains(point.x, point.y)) {
                rect?.set(pRcBuf) // тогда присваем пределы до найденой грухы
                val pRetBuf = pGroupBuf.m_GroupChld.FindGroup(point, rect)

                return pRetBuf ?: pGroupBuf
            }
        }
        return null
    }

    /**
     * Gives the largest number at this level or in any nested child, or 0 when there are no
     * groups: groups 3 and 5 with a child group 7 give 7.
     */
    fun MaxNumGroup(): Int {
        var iRet = 0
        var iBufGr: Int
        for (pGroupBuf in this) {
            if (pGroupBuf.m_Number > iRet) iRet = pGroupBuf.m_Number
            iBufGr = pGroupBuf.m_GroupChld.MaxNumGroup()
            if (iBufGr > iRet) iRet = iBufGr
        }
        return iRet
    }

    fun XMLCreate() {
        for (pGroupBuf in this) {
            pGroupBuf.XMLCreate()
        }
    }


    companion object {
        private const val serialVersionUID = 1L
    }


}
