package lkds.alib

//class of green card. The package, which is sent to the device waiting for the acknowledgement
class CPackWindV7(aPack: CPackV7?, pWind: CWindV7) {
    /**
     * Built from aPack in init; a null aPack throws there.
     */
    var m_Pack: CPackV7                    //packet
    /**
     * Counts and timer start at zero for a new entry.
     */
    var m_IsSendet: Boolean = false                //packet is sent
    var m_CountRetry: Int = 0                          //try counts
    var m_pWind: CWindV7                   //pointer on parental window
    var m_TimerNextSend: Int = 0                        //timer for next send

    init {
        m_Pack = CPackV7( aPack!! )
        m_pWind = pWind
    }

    companion object
}
