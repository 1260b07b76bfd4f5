/*
 * Models one lift under a CHomeB and holds its door, motion, load, error and icon state. IconDisp
 * turns the door, motion and load fields, plus device status bits, into a numIconDisp code.
 * TotalLift classifies the stored m_IconDev into ask, error, managed and no-link counts, which
 * CHome adds up. EnableAccess tests m_Access against masks in Tree.s_Access. MngOutput and GradOff
 * build CMesDisp messages keyed by m_IdentDB and send them through Tree.s_Send.
 */
package lkds.kspult

import lkds.alib.CHomeB
import lkds.alib.CLiftB
import lkds.alib.CMesDisp
import lkds.alib.CSostDev
import lkds.alib.CSuppSrvB

/**
 * A null home throws NullPointerException.
 */
class CLift(aHome: CHomeB?) : CLiftB(aHome!!) {

    /**
     * Returns whether m_Access shares any bit with the masks allowed for access level aAccess.
     * Level 0 checks only mask 0, and level 2 checks only mask 2. Every other level from 1 to 22
     * also passes on mask 2, and most of them pass on mask 1 too. Any level outside 0..22 returns
     * false.
     */
    fun EnableAccess(aAccess: Int): Boolean {
        var ret = false
        when (aAccess) {
            0 -> ret = (m_Access and Tree.s_Access[0]) != 0
            1 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
            2 -> ret = (m_Access and Tree.s_Access[2]) != 0
            3 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[3]) != 0
            4 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[4]) != 0
            5 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[5]) != 0
            6 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[6]) != 0
            7 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[7]) != 0
            // Level 8 passes on mask 8 or on mask 9, the mask that opens level 9. The even levels
            // 10 to 18 follow the same pairing with the next odd mask, for example level 10 with
            // masks 10 and 11.
            8 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[9]) != 0 || (m_Access and Tree.s_Access[8]) != 0
            // The odd levels 9 to 19 accept only mask 2 or their own mask, never mask 1.
            9 -> ret = (m_Access and Tree.s_Access[2]) != 0 || (m_Access and Tree.s_Access[9]) != 0
            10 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[11]) != 0 || (m_Access and Tree.s_Access[10]) != 0
            11 -> ret = (m_Access and Tree.s_Access[2]) != 0 || (m_Access and Tree.s_Access[11]) != 0
            12 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[13]) != 0 || (m_Access and Tree.s_Access[12]) != 0
            13 -> ret = (m_Access and Tree.s_Access[2]) != 0 || (m_Access and Tree.s_Access[13]) != 0
            14 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[15]) != 0 || (m_Access and Tree.s_Access[14]) != 0
            15 -> ret = (m_Access and Tree.s_Access[2]) != 0 || (m_Access and Tree.s_Access[15]) != 0
            16 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[17]) != 0 || (m_Access and Tree.s_Access[16]) != 0
            17 -> ret = (m_Access and Tree.s_Access[2]) != 0 || (m_Access and Tree.s_Access[17]) != 0
            18 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[19]) != 0 || (m_Access and Tree.s_Access[18]) != 0
            19 -> ret = (m_Access and Tree.s_Access[2]) != 0 || (m_Access and Tree.s_Access[19]) != 0
            20 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[20]) != 0
            21 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[21]) != 0
            22 -> ret = (m_Access and Tree.s_Access[1]) != 0 || (m_Access and Tree.s_Access[2]) != 0
                    || (m_Access and Tree.s_Access[22]) != 0
        }

        return ret
    }

    // The state icon, a CLift.numIconDisp, from the door, motion, load and link state.
    fun IconDisp(): Int {
        // Starts at niClose, which is also the result when door and motion match no case. The door
        // state picks a base icon for each load, the motion state then overrides it, and the error
        // and link checks override last, so later steps win. Example: m_SostDor 3 with
        // m_SostWeight 2 gives 25 (niOpn90); if m_SostMove is also 2, the result becomes 19
        // (niMUp90).
        var num = 2
        // Door states 1 to 4 each map loads 0 to 3 onto their own icon. sdNone or any other door
        // value, and any load outside 0..3, leave num as it was.
        when (m_SostDor) {
            1 -> when (m_SostWeight) {
                0 -> num = 8
                1 -> num = 30
                2 -> num = 31
                3 -> num = 32
                else -> {}
            }
            2 -> when (m_SostWeight) {
                0 -> num = 9
                1 -> num = 27
                2 -> num = 28
                3 -> num = 29
                else -> {}
            }
            3 -> when (m_SostWeight) {
                0 -> num = 3
                1 -> num = 24
                2 -> num = 25
                3 -> num = 26
                else -> {}
            }
            4 -> when (m_SostWeight) {
                0 -> num = 2
                1 -> num = 13
                2 -> num = 12
                3 -> num = 14
                else -> {}
            }
            else -> {}
        }
        // Only motion states 1 to 3 change the icon. smStop (4), the field's initial value, keeps
        // the door-based icon.
        when (m_SostMove) {
            1 -> when (m_SostWeight) {
                0 -> num = 4
                1 -> num = 15
                2 -> num = 16
                3 -> num = 17
                else -> {}
            }
            2 -> when (m_SostWeight) {
                0 -> num = 10
                1 -> num = 18
                2 -> num = 19
                3 -> num = 20
                else -> {}
            }
            3 -> when (m_SostWeight) {
                0 -> num = 11
                1 -> num = 21
                2 -> num = 22
                3 -> num = 23
                else -> {}
            }
            else -> {}
        }
        // The overrides come in a fixed order: m_SostError 1 gives niNoBP, then the no-link bit
        // gives niNoLink, then the no-inform bit gives niNoInf. With both device bits set, the
        // result is therefore 6.
        if (m_SostError == 1) num = 5
        if (m_pDev.m_Sost.tstBit(CSostDev.sbNoLink)) num = 7
        if (m_pDev.m_Sost.tstBit(CSostDev.sbNoInform)) num = 6
        return num
    }

    /**
     * Returns the stored m_IconDev, not the value IconDisp computes; TotalLift classifies this
     * stored code.
     */
    fun Icon(): Int {
        return m_IconDev
    }

    fun IconGood(): Int {
        return m_IconDevGood
    }

    /**
     * Always returns 1, counting this lift once, and writes its own ask, error, managed and
     * no-link flags (each 0 or 1) into element 0 of the out arrays. The arrays are zeroed first
     * because CHome passes the same arrays to every child, so values left by the previous lift
     * would otherwise be added again. Example: m_InsContr true and Icon() 10 give ask 0, error 1,
     * managed 1, no-link 1.
     */
    override fun TotalLift(aTotAsk: IntArray, aTotErr: IntArray, aTotMng: IntArray, aTotNoLink: IntArray): Int {
        aTotAsk[0] = 0
        aTotErr[0] = 0
        aTotMng[0] = 0
        aTotNoLink[0] = 0
        if (m_InsContr) {
            aTotMng[0]++
        }
        // Codes outside 1..10, including 0, add nothing beyond the managed flag.
        when (Icon()) {
            1 ->
                aTotAsk[0]++

            2, 3, 4, 5, 6, 7, 8 ->
                aTotErr[0]++

            9 ->
                // counted as an error only when status bit 15 or 23 is set
                if (m_pDev.m_Sost.tstBit(15) || m_pDev.m_Sost.tstBit(23))
                    aTotErr[0]++

            10 -> {
                aTotErr[0]++
                aTotNoLink[0]++
            }

            else -> {}
        }
        return 1
    }

    /**
     * Sends one CMesDisp built by Create_MngOutput for this lift's m_IdentDB. aIsOn goes in as 1
     * or 0, and the mask length and bytes are passed through as given.
     */
    fun MngOutput(aIsOn: Boolean, aLenMask: Int, aMask: ByteArray?) {
        val MesDisp = CMesDisp()
        MesDisp.Create_MngOutput(m_IdentDB, if (aIsOn) 1 else 0, aLenMask, aMask)
        Tree.s_Send.SendMes(MesDisp)
    }

    /**
     * Sends a CMesDisp built by Create_GradOff for this lift's m_IdentDB through the shared
     * Tree.s_Send.
     */
    fun GradOff() {
        val MesDisp = CMesDisp()
        MesDisp.Create_GradOff(m_IdentDB)
        Tree.s_Send.SendMes(MesDisp)
    }

    /**
     * Door states read by IconDisp. Values 1 to 4 each select a row of icons, and sdNone selects
     * none.
     */
    object sostDor {
        const val sdNone = 0
        const val sdOpened = 1
        const val sdClosing = 2
        const val sdOpen = 3
        const val sdClose = 4
    }

    /**
     * Motion states. In IconDisp only smMoved, smMovedUp and smMovedDw override the door icon.
     */
    object sostMove {
        const val smNone = 0
        const val smMoved = 1
        const val smMovedUp = 2
        const val smMovedDw = 3
        const val smStop = 4
    }

    /**
     * Load levels that pick the column within each door or motion row in IconDisp. swNone gives
     * the row's plain icon, such as niOpen for an open door.
     */
    object sostWeight {
        const val swNone = 0
        const val sw15kg = 1
        const val sw90 = 2
        const val sw110 = 3
    }

    object sostIcon {
        const val srNone = 0
        const val srRed = 1
        const val srYelow = 2
    }

    object sostError {
        const val seNone = 0
        const val seNoBP = 1
    }

    object lvlErr {
        const val erNone = 0
        const val erNoNet = 1
        const val erNoU = 2
        const val erUB = 3
        const val erNB = 4
        const val erLock = 5
        const val erDoor = 6
        const val erUKSL = 7
        const val erMove = 8
        const val erKZNB = 9
        const val erStvol = 10
    }

    /**
     * Codes returned by IconDisp. By load none, 15, 90 and 110 the rows are: opened 8, 30-32;
     * closing 9, 27-29; open 3, 24-26; closed 2, 13, 12, 14; moving 4, 15-17; up 10, 18-20; down
     * 11, 21-23.
     */
    object numIconDisp {
        const val niClear = 0
        const val niError = 1
        const val niClose = 2
        const val niOpen = 3
        const val niMove = 4
        const val niNoBP = 5
        const val niNoInf = 6
        const val niNoLink = 7
        const val niOpened = 8
        const val niClosin = 9
        const val niMoveUp = 10
        const val niMoveDw = 11
        const val niCls90 = 12
        const val niCls15 = 13
        const val niCls110 = 14
        const val niMov15 = 15
        const val niMov90 = 16
        const val niMov110 = 17
        const val niMUp15 = 18
        const val niMUp90 = 19
        const val niMUp110 = 20
        const val niMDw15 = 21
        const val niMDw90 = 22
        const val niMDw110 = 23
        const val niOpn15 = 24
        const val niOpn90 = 25
        const val niOpn110 = 26
        const val niCln15 = 27
        const val niCln90 = 28
        const val niCln110 = 29
        const val niOpd15 = 30
        const val niOpd90 = 31
        const val niOpd110 = 32
    }

    /**
     * The icon code returned by Icon() and classified in TotalLift. Its initial 0 counts as
     * nothing there.
     */
    var m_IconDev = 0
    var m_IconDevGood = 0
    var m_SostIcon = 0
    var m_SuppSrv: CSuppSrvB = CSuppSrvB()
    var m_bIsActNVRAM = false
    var m_Criterion = 0
    var m_MeasurQuality = 0
    var m_AveragQuality = 0
    var m_CurLvl = 0
    var m_TopLvl = 0
    /**
     * The initial door and motion states, sdClose and smStop, make IconDisp return niClose until
     * they change.
     */
    var m_SostDor = sostDor.sdClose
    var m_SostMove = sostMove.smStop
    var m_SostWeight = sostWeight.swNone
    var m_SostError = sostError.seNone
    // --- индикаторная переменная "Отображение функционально отключенных каб." ---
    var m_ModeLift = lvlErr.erNone
    /**
     * Damage level taken from lvlErr, starting at erNone.
     */
    var m_Damage = lvlErr.erNone
    var m_bDamage = false

}
