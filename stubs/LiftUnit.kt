package stubs

import lkds.alib.CMes

/**
 * The lift units behind the stand-in dispatch server (devices, so plain stand-ins): each message
 * the app sends to a lift in SendMsg is answered here from that lift's state, and the answers go
 * back to the app in Msg. Requests this stand-in does not know get no answer.
 */
class LiftUnit(private val server: DispatchServer) {
    val console = LiftUnitConsole()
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
