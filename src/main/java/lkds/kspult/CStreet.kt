/*
 * Street node of the object tree. CreateHome makes CHome children, and TotalLift asks each child
 * in m_Child for its own totals and adds them into four one-element output arrays.
 */
package lkds.kspult

import lkds.alib.CHomeB
import lkds.alib.CPunctB
import lkds.alib.CStreetB

class CStreet : CStreetB
{

    var m_TotalAsk = 0
    var m_TotalErr = 0
    var m_TotalLift = 0
    var m_TotalMng = 0

	override fun CreateHome(): CHomeB =
		CHome(this)


	// суммирует показатели по всем домам улицы
	override fun TotalLift(aTotAsk:IntArray,  aTotErr:IntArray, aTotMng:IntArray, aTotNoLink:IntArray):Int
	{
		val tot0 = IntArray(1)
		val tot1 = IntArray(1)
		val tot2 = IntArray(1)
		val tot3 = IntArray(1)
		// Each home's TotalLift result is added into the return value. With no children, it and
		// all four outputs end up 0.
		var iRet = 0;
		var totAsk = 0
		var totErr = 0
		var totMng = 0
		var totNoLink = 0
		for (oHome in this.m_Child)
		{
			// The cast throws if a child is not a CHomeB. The same four scratch arrays are reused
			// for every home, and they are read right after each call.
			var home = oHome as CHomeB
			var n = home.TotalLift(tot0, tot1, tot2, tot3)
			iRet = iRet + n;
			totAsk = totAsk + tot0[0]
			totErr = totErr + tot1[0]
			totMng = totMng + tot2[0]
			totNoLink = totNoLink + tot3[0]
		}
		aTotAsk[0] = totAsk
		aTotErr[0] = totErr
		aTotMng[0] = totMng
		aTotNoLink[0] = totNoLink
		return iRet
	}

//----------------------------------

	constructor( aPult:CPunctB) : super( aPult)
	{
	}
}
