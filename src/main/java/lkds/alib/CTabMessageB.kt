/*
 * Turns a numeric message code into its display text. CTabMessageB holds the codes as Int
 * constants from 0 to 44. Message maps each code from 1 to 43 onto a string resource read through
 * ALib.context(), except nmKeyLift, which maps to a fixed literal. Codes with no branch, and any
 * lookup that throws, leave the result as an empty string, so callers get text rather than an
 * exception. The constants are compile-time values, so callers can pass them straight into Message
 * or compare against them.
 */
package lkds.alib

import android.content.Context

object CTabMessageB {  //Номера сообщений
    /**
     * Code 0 has no branch in Message, so Message(nmNone) returns an empty string.
     */
    const val nmNone = 0     //Ммет сообщения
    const val nmRun = 1      //Ммет сообщения
    const val nmExit = 2     //Ммет сообщения
    const val nmOper = 3     //Ммет сообщения
    const val nmAdmin = 4     //Ммет сообщения
    /**
     * For example, Message(5) takes the nmOffSlot branch and returns the text of
     * R.string.ALib_OffLBC. Constant names and resource names often differ, so find each pair in
     * Message rather than matching them by name.
     */
    const val nmOffSlot = 5     //Ммет сообщения
    const val nmOnSlot = 6     //Ммет сообщения
    const val nmKeyLift = 7     //Ммет сообщения
    const val nmResetLift = 8     //Ммет сообщения
    const val nmResetSlot = 9     //Ммет сообщения
    const val nmOnGGSSlot = 10     //Ммет сообщения
    const val nmOffGGSSlot = 11     //Ммет сообщения
    const val nmOnGGSLift = 12     //Ммет сообщения
    const val nmOnGGSMp = 13     //Ммет сообщения
    const val nmOffGGS = 14     //Ммет сообщения
    const val nmOtl = 15     //Ммет сообщения
    const val nmClear = 16     //Ммет сообщения
    const val nmOnDriv = 17     //Ммет сообщения
    const val nmOnLift = 18     //Ммет сообщения
    const val nmOffLift = 19     //Ммет сообщения
    const val nmSaveCSV = 20     //Ммет сообщения
    const val nmSaveLOG = 21     //Ммет сообщения
    const val nmPaswAdmin = 22     //Ммет сообщения
    const val nmPaswOn = 23     //Ммет сообщения
    const val nmKeyCLB = 24     //Ммет сообщения
    const val nmKeyCLBN = 25     //Ммет сообщения
    const val nmOffLink = 26     //Ммет сообщения
    const val nmOnLink = 27     //Ммет сообщения
    const val nmBusyCOM = 28     //Ммет сообщения
    const val nmNoBUS = 29     //Ммет сообщения
    const val nmInpInnr = 30     //Ммет сообщения
    const val nmLowVers = 31     //Ммет сообщения
    const val nmNoLink = 32     //Ммет сообщения
    const val nmBadLine = 33     //Ммет сообщения
    const val nmFailPwr = 34     //Ммет сообщения
    const val nmRezPwr = 35     //Ммет сообщения
    const val nmGradOff = 36     //Ммет сообщения
    const val nmStatWarn = 37     //Ммет сообщения
    const val nmStatErr = 38     //Ммет сообщения
    const val nmOnOut = 39     //Ммет сообщения
    const val nmOffOut = 40     //Ммет сообщения
    const val nmNumLevel = 41     //Ммет сообщения
    const val nmBadBatt = 42     //Ммет сообщения
    const val nmRezLink = 43     //Ммет сообщения
    /**
     * This is the highest code declared. Message has no branch for 44, so it returns an empty
     * string, as it does for nmNone. The codes that have text run from 1 to 43 with no gaps.
     */
    const val nmEndMes = 44     //Последнее сообщение

    // -----------------------------------------------------------------------------//
//                                  ГЛОБАЛЬНЫЕ МЕТОДЫ                                                             //
// -----------------------------------------------------------------------------//
// Текст сообщения переданного по номеру-------------------------------------------/
    @JvmStatic
    fun Message(aNumMes: Int): String? {
        // This holds the result. It starts empty and only a branch that finishes without throwing
        // overwrites it. So an unknown code such as 99 or -1, or a lookup that fails, returns an
        // empty string.
        var StrNum: String? = ""
//Устанавливаем свои способы
        when (aNumMes) {
            // Every branch follows this pattern. ALib.context()!! throws NullPointerException when
            // no context is available, and getString throws Resources.NotFoundException for a
            // missing id. The empty catch swallows either one and leaves StrNum empty. The text is
            // read from the context on each call, so it comes from that context's resources,
            // including their locale.
            nmRun -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_Start)
            } catch (e: Exception) {
            }
            nmExit -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_Exit)
            } catch (e: Exception) {
            }
            nmOper -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_ModeJob)
            } catch (e: Exception) {
            }
            nmAdmin -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_ModeTune)
            } catch (e: Exception) {
            }
            nmOffSlot -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OffLBC)
            } catch (e: Exception) {
            }
            nmOnSlot -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OnLBC)
            } catch (e: Exception) {
            }
            // nmKeyLift is the only branch that does not touch the context. It always returns the
            // literal "- - -", even when ALib.context() is null.
            nmKeyLift -> try {
                StrNum = "- - -"
            } catch (e: Exception) {
            }
            nmResetLift -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_CodRestartLU)
            } catch (e: Exception) {
            }
            nmResetSlot -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_RestartSlot)
            } catch (e: Exception) {
            }
            nmOnGGSSlot -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OnSlotLSC)
            } catch (e: Exception) {
            }
            nmOffGGSSlot -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OffSlotLSC)
            } catch (e: Exception) {
            }
            nmOnGGSLift -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OnCarLSC)
            } catch (e: Exception) {
            }
            nmOnGGSMp -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OnMRLSC)
            } catch (e: Exception) {
            }
            nmOffGGS -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OffLSC)
            } catch (e: Exception) {
            }
            nmOtl -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_Pending)
            } catch (e: Exception) {
            }
            nmClear -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_ClrFault)
            } catch (e: Exception) {
            }
            nmOnDriv -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_DialDriv)
            } catch (e: Exception) {
            }
            nmOnLift -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OnLift)
            } catch (e: Exception) {
            }
            nmOffLift -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OffLift)
            } catch (e: Exception) {
            }
            nmSaveCSV -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_Export)
            } catch (e: Exception) {
            }
            nmSaveLOG -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_ClrLog)
            } catch (e: Exception) {
            }
            nmPaswAdmin -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_PasswdTune)
            } catch (e: Exception) {
            }
            nmPaswOn -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_PasswdOn)
            } catch (e: Exception) {
            }
            nmKeyCLB -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_ExtractSK)
            } catch (e: Exception) {
            }
            nmKeyCLBN -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_InsertSK)
            } catch (e: Exception) {
            }
            nmOffLink -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_NoPathSlot)
            } catch (e: Exception) {
            }
            nmOnLink -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_PathSlot)
            } catch (e: Exception) {
            }
            nmBusyCOM -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_BusyCOM)
            } catch (e: Exception) {
            }
            // nmNoBUS maps to R.string.ALib_NoIMI, another case where the constant name and the
            // resource name do not match.
            nmNoBUS -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_NoIMI)
            } catch (e: Exception) {
            }
            nmInpInnr -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_IntrShaft)
            } catch (e: Exception) {
            }
            nmLowVers -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OldSoftSlot)
            } catch (e: Exception) {
            }
            nmNoLink -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_NoDefLBC)
            } catch (e: Exception) {
            }
            nmBadLine -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_FaultLBSlot)
            } catch (e: Exception) {
            }
            nmFailPwr -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_Fault60V)
            } catch (e: Exception) {
            }
            nmRezPwr -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_RezPower)
            } catch (e: Exception) {
            }
            nmGradOff -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_GradOff)
            } catch (e: Exception) {
            }
            nmStatWarn -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_StatWarn)
            } catch (e: Exception) {
            }
            nmStatErr -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_StatErr)
            } catch (e: Exception) {
            }
            nmOnOut -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OnOut)
            } catch (e: Exception) {
            }
            nmOffOut -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_OffOut)
            } catch (e: Exception) {
            }
            nmNumLevel -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_NumFloor)
            } catch (e: Exception) {
            }
            nmBadBatt -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_FaultBattr)
            } catch (e: Exception) {
            }
            // nmRezLink (43) is the last code with text. Adding a message needs a new constant, a
            // branch here and a matching string resource. Without the branch, the new code falls
            // through the when and returns an empty string.
            nmRezLink -> try {
                StrNum = ALib.context()!!.getString(R.string.ALib_RezLink)
            } catch (e: Exception) {
            }
        }
        // Returns either the looked-up text or the empty default. The declared type is nullable,
        // but the shown code only ever assigns the initial empty string or a getString result.
        return StrNum
    }
}
