package stubs

import lkds.alib.CMes

/**
 * The lift units behind the stand-in dispatch server (devices, so plain stand-ins): each message
 * the app sends to a lift in SendMsg is answered here from that lift's state, and the answers go
 * back to the app in Msg. Requests this stand-in does not know get no answer.
 */
class LiftUnit(private val server: DispatchServer) {
    val console = LiftUnitConsole(this)
    val loud = LiftUnitLoud(this)
    private val battery = LiftUnitBattery(server)

    // The answers of lift aLift to one of its messages.
    fun answer(aLift: Int, aMes: CMes): List<CMes> = when {
        aMes.m_iAsk.m_Value == CMes.askFromMain.amGetNVRAM -> listOfNotNull(nvram(aLift).answer(aMes))
        aMes.m_iAsk.m_Value == CMes.askFromMain.amRemote -> console.answer(aLift, aMes)
        loud.takes(aMes) -> loud.answer(aLift, aMes)
        aMes.m_iAsk.m_Value == CMes.askFromMain.amServ18 && aMes.at(2) == CMes.subServ18.saTestBatt -> battery.answer(aLift, aMes)
        else -> listOf()
    }
}

// A lift unit's answer (tmSostUnitD) to aReq under ask aAsk: aCount bytes of aData, 6-bit packed
// into aLen bytes.
fun unitAnswer(aReq: CMes, aAsk: Int, aData: ByteArray, aLen: Int, aCount: Int = aData.size): CMes {
    val packed = ByteArray(aLen)
    CMes.Conv8To6(aCount, aData, 0, packed, 0, aLen)
    return CMes(aReq.m_iUmOrig, aReq.m_iSlOrig, aReq.m_iUmDest, aReq.m_iSlDest, aReq.m_iDev,
        CMes.typMes(CMes.typMes.tmSostUnitD), CMes.askFromMain(aAsk), packed, aLen, -1)
}
