/*
 * A top-level node under a CRootB whose children are CStreet objects made by CreateStreet.
 * TotalLift rolls up lift statistics by adding each street's returned count and out-array values.
 */
package lkds.kspult

import lkds.alib.CPunctB
import lkds.alib.CRootB
import lkds.alib.CStreetB

class CPunct(aDisp: CRootB?) : CPunctB(aDisp) {

    var m_TotalLift = 0

    var m_TotalAsk = 0

    var m_TotalErr = 0

    var m_TotalMng = 0

    override fun CreateStreet(): CStreetB {
        return CStreet(this)
    }

    /**
     * Returns the total lift count and writes the summed ask, error, managed and no-link counts
     * into element 0 of each out array. Any child that is not a CStreetB throws
     * ClassCastException.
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
            totTot += (p1 as CStreetB).TotalLift(tmpAsk, tmpErr, tmpMng, tmpNoLink)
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
