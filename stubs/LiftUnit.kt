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

    // The answers of lift aLift to one of its messages.
    fun answer(aLift: Int, aMes: CMes): List<CMes> = when {
        aMes.m_iAsk.m_Value == CMes.askFromMain.amGetNVRAM -> listOfNotNull(nvram(aLift).answer(aMes))
        aMes.m_iAsk.m_Value == CMes.askFromMain.amRemote -> console.answer(aLift, aMes)
        loud.takes(aMes) -> loud.answer(aLift, aMes)
        else -> listOf()
    }
}
