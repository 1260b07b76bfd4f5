/*
 * Represents a home node whose children are CLift objects made by CreateLift, and rolls up lift
 * statistics from them. TotalLift asks each child for its counts through one-element out arrays
 * and adds them up.
 */
package lkds.kspult

import lkds.alib.CHomeB
import lkds.alib.CLiftB
import lkds.alib.CStreetB

/**
 * A null street throws NullPointerException before the base constructor runs.
 */
class CHome(aStreet: CStreetB?) : CHomeB(aStreet!!) {

    var m_TotalLift = 0

    var m_TotalAsk = 0

    var m_TotalErr = 0

    var m_TotalMng = 0

    override fun CreateLift(): CLiftB {
        return CLift(this)
    }

    /**
     * Returns the summed lift count and writes the summed ask, error, managed and no-link totals
     * into element 0 of each out array. With no children all of them are 0. The tmp arrays are
     * reused for every child, and CLift.TotalLift zeroes them before filling them in.
     */
    override fun TotalLift(aTotAsk: IntArray, aTotErr: IntArray, aTotMng: IntArray, aTotNoLink: IntArray): Int {
        val tmpAsk = IntArray(1)
        val tmpErr = IntArray(1)
        val tmpMng = IntArray(1)
        val tmpNoLink = IntArray(1)
        var totTot = 0
        var totAsk = 0
        var totErr = 0
        var totMng = 0
        var totNoLink = 0
        for (p1 in m_Child) {
            totTot += (p1 as CLift).TotalLift(tmpAsk, tmpErr, tmpMng, tmpNoLink)
            totAsk += tmpAsk[0]
            totErr += tmpErr[0]
            totMng += tmpMng[0]
            totNoLink += tmpNoLink[0]
        }
        aTotAsk[0] = totAsk
        aTotErr[0] = totErr
        aTotMng[0] = totMng
        aTotNoLink[0] = totNoLink
        return totTot
    }
}
