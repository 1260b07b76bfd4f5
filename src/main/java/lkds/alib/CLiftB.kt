/*
 * Keeps one lift's record in the object tree: passport text fields, identifiers and bus address,
 * map coordinates, the live device state in m_pDev, and per-lift tables of states, outputs and
 * terminal devices. XMLAddG or XMLCreate builds a new LIFT element under the owner's node.
 * XMLUpdateG writes the fields out as attributes. XMLLoadG reads them back, trims them and passes
 * the child elements to the three tables. Incoming device state enters through SetSost, which
 * stamps times, holds back the alarm bit until it is already present and compares with SostEQ to
 * decide whether a change is flagged. State and output overrides are looked up first in the lift's
 * own tables and then in the root's tables.
 */
package lkds.alib

import android.util.Log
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.util.Date
import java.util.UUID

/**
 * Tree node of type 4 (see TypNode). The three tables are built with this lift as their owner, so
 * they exist before any XML is loaded or created.
 */
open class CLiftB(aHome:CHomeB) : CNodeTreeB(aHome) {
    @JvmField var m_Comment       :String?    = null
    @JvmField var m_ElDriver      :String?    = null
    /**
     * Replaced either by CreateGUID with a random UUID or by XMLLoadG from the 32-hex-digit GUID
     * attribute.
     */
    @JvmField var m_GUID          :UUID       = UUID(0,0)
    @JvmField var m_Mehan         :String?    = null
    @JvmField var m_RegNum        :String?    = null
    @JvmField var m_ModelLift     :String?    = null
    @JvmField var m_WightLift     :String?    = null
    /**
     * SetSost stamps this with the current time whenever the incoming state reports an error.
     */
    var m_LastError     :Date       = Date()
    /**
     * Stamped by SetSost each time the incoming state arrives with bit 40 clear.
     */
    var m_LastMove      :Date       = Date()    // время, когда получили последнее СОСТОЯНИЕ без признака Тревога
    var m_LastTimSTAT   :Date       = Date()
    var m_LastTimDriv   :Date       = Date()
    var m_LastTimDoor   :Date       = Date()
    @JvmField var m_SpeedLift     :String?    = null
    @JvmField var m_TotlStop      :String?    = null
    var m_NameLock      :String?    = null
    @JvmField var m_OwnerLift     :String?    = null
    @JvmField var m_ServBrig      :String?    = null
    @JvmField var m_JobYear       :String?    = null
    @JvmField var m_DatTO         :String?    = null
    @JvmField var m_ManufLift     :String?    = null
    @JvmField var m_Reduct        :String?    = null
    @JvmField var m_Kanat         :String?    = null
    @JvmField var m_SkafManag     :String?    = null
    var m_NameFloor     :String?    = null
    @JvmField var m_ID            :String?    = null
    var m_VideoCmd      :String?    = null
    @JvmField var m_SignalMan     :String?    = null
    @JvmField var m_FactoryNumLU  :String?    = null

    /**
     * Set to true by SetSost only when the stored state was actually replaced by a differing one;
     * this class never clears it.
     */
    var m_NewSost        :Boolean = false
    var m_FirstSost      :Boolean = false
    /**
     * Starts true and is cleared by SetSost on every incoming state, including the first.
     */
    var m_AskSost        :Boolean = true
    var m_SendAskEtaj    :Boolean = false
    /**
     * IsKeyServ treats only non-zero values below 0xFF00 as a real key; negative values also pass
     * that test.
     */
    var m_CodServKey     :Int     = 0  // код ключа сервиса, под которым был сделан каждый самый последний выезд лифта в режим сервиса
    var m_NumTblErr      :Int     = 0  // Number of error

    var m_PrefErr        :Int     = 0  // Prefix of last Error
    var m_SuffErr        :Int     = 0  // Suffix of aList Error
    @JvmField var m_NumEtaj        :Int     = 0
    @JvmField var m_NumOpen1       :Int     = 0
    @JvmField var m_NumOpen2       :Int     = 0
    /**
     * Holds one of the typLift constants; escalator (1) and travolator (2) make IsEscal true and
     * change which bits SostEQ and NewErrorSost ignore.
     */
    var m_TypLift        :Int     = 0 // тип лифта
    /**
     * Count of levels below the ground floor; NameFloor and RealLevel subtract it from a 1-based
     * level number.
     */
    @JvmField var m_TotLvlUnder    :Int     = 0
    var m_LastTotDriv    :Int     = 0
    var m_LastTotDoor    :Int     = 0
    var m_Flags          :Int     = 0
    var m_FlagSelRep     :Int     = 0
    var m_DopGetSK       :Int     = 0
    @JvmField var m_NumUM          :Int     = 0
    @JvmField var m_NumSLOT        :Int     = 0
    /**
     * Lift-level state overrides, searched by FindUserState before the root's table.
     */
    var m_TabState       :CTabStateB  = CTabStateB(this)
    /**
     * Lift-level output overrides, searched by FindUserOut before the root's table.
     */
    var m_TabOut         :CTabOutB    = CTabOutB(this)
    @JvmField var m_TabTermDev     :CTabTermDevB= CTabTermDevB(this)
    /**
     * Starts at -1, but XMLLoadG falls back to 0 when the attribute is missing or not a number.
     */
    @JvmField var m_SubNet         :Int = -1
    @JvmField var m_bIsStat        :Boolean = false    //Представляет ли состояние лифт в виде статистики
    @JvmField var m_bIsCache       :Boolean = false    //Признак кеширования лифта
    @JvmField var m_bIsSrv18       :Boolean = false    //Признак опроса лифта с помощью 18 прибора
    @JvmField var m_Ident          :Int = 0  // идентификатор внутри системы
    @JvmField var m_IDPro          :Int = 0  // id программатора Лифта
    /**
     * Written as "1" or "0". On load any non-zero number gives true, "0" gives false, and a
     * missing or unparsable value gives true.
     */
    @JvmField var m_InsContr       :Boolean = true // Признак установки контроллера
    var m_GroupSel       :Boolean = false
    var m_LastEdit       :Boolean = false
    var m_OnlyCall       :Boolean = false
    /**
     * Holds the live state (m_Sost), the time it was received (m_TimSost) and the bus address
     * stored as the Addr attribute.
     */
    @JvmField var m_pDev           :CDev = CDev()
    @JvmField var mLatCoordinate   :String ?= null
    @JvmField var mLongCoordinate  :String ?= null
    @JvmField protected var m_Access          :Int     = 0   // уровень доступа для абонента

    init
    {
        // времена событий пока неизвестны
        m_LastMove.setTime(0L)
        m_LastTimSTAT.setTime(0L)
        m_LastTimDriv.setTime(0L)
        m_LastTimDoor.setTime(0L)
        m_LastError.setTime(0L)
    }


    /**
     * Copies every field into attributes of m_XMLNodeG. Because each write uses ?., nothing is
     * written until XMLAddG or XMLLoadG has bound the node. Null string fields are passed straight
     * to setAttribute.
     */
    override fun XMLUpdateG()    // запись в XML основной информации
    {
        Log.d("ContentValues", "XMLUpdate")
        m_XMLNodeG?.setAttribute(s_Name,m_Name)
        m_XMLNodeG?.setAttribute(s_ID,m_ID)
        m_XMLNodeG?.setAttribute(s_Ident,m_Ident.toString())
        // The GUID is stored as 32 uppercase hex digits with the hyphens removed; XMLLoadG puts
        // the hyphens back at the 8-4-4-4-12 positions.
        m_XMLNodeG?.setAttribute(s_GUID, m_GUID.toString().replace("-","").uppercase())

        m_XMLNodeG?.setAttribute(s_SubNet,m_SubNet.toString())
        Log.d("ContentValues","Update SubNet $m_SubNet")
        m_XMLNodeG?.setAttribute(s_UM,m_NumUM.toString())
        m_XMLNodeG?.setAttribute(s_Slot,m_NumSLOT.toString())
        // The bus address comes from m_pDev, not from a field of this class.
        m_XMLNodeG?.setAttribute(s_Addr,m_pDev.m_AdrBus.toString())
        m_XMLNodeG?.setAttribute(s_IDPro,m_IDPro.toString())
        Log.d("ContentValues","Update IDPro IDPro")
        m_XMLNodeG?.setAttribute(s_InsContr,if (m_InsContr) "1" else "0")
        m_XMLNodeG?.setAttribute(s_NameLock,m_NameLock)
        m_XMLNodeG?.setAttribute(s_Owner,m_OwnerLift)
        m_XMLNodeG?.setAttribute(s_ServBrig,m_ServBrig)
        m_XMLNodeG?.setAttribute(s_Mehan,m_Mehan)
        m_XMLNodeG?.setAttribute(s_RegNum,m_RegNum)
        m_XMLNodeG?.setAttribute(s_Model,m_ModelLift)
        m_XMLNodeG?.setAttribute(s_Wight,m_WightLift)
        m_XMLNodeG?.setAttribute(s_Speed,m_SpeedLift)
        m_XMLNodeG?.setAttribute(s_TotlStop,m_TotlStop)
        m_XMLNodeG?.setAttribute(s_JobYear,m_JobYear)
        m_XMLNodeG?.setAttribute(s_DatTO,m_DatTO)
        m_XMLNodeG?.setAttribute(s_Manuf,m_ManufLift)
        m_XMLNodeG?.setAttribute(s_Reduct,m_Reduct)
        m_XMLNodeG?.setAttribute(s_ElDriver,m_ElDriver)
        m_XMLNodeG?.setAttribute(s_Kanat,m_Kanat)
        m_XMLNodeG?.setAttribute(s_SkafManag,m_SkafManag)
        m_XMLNodeG?.setAttribute(s_Typ,m_TypLift.toString()) // тип лифта
        m_XMLNodeG?.setAttribute(s_TotLvlUnder,m_TotLvlUnder.toString())
        m_XMLNodeG?.setAttribute(s_NameFloor,m_NameFloor)
        m_XMLNodeG?.setAttribute(s_Access,m_Access.toString())
        // Each line break becomes the literal four characters \r\n so the attribute value stays on
        // one line. The doubled backslashes are needed because backslash is also an escape in the
        // regex replacement string. XMLLoadG reverses this.
        m_XMLNodeG?.setAttribute(s_Comment, m_Comment?.let { Regex("\n").replace(it, "\\\\r\\\\n") })
        m_XMLNodeG?.setAttribute(s_VideoCmd,m_VideoCmd)
        m_XMLNodeG?.setAttribute(s_SignalMan,m_SignalMan)
        m_XMLNodeG?.setAttribute(s_FactoryNumLU, m_FactoryNumLU)
        // Coordinates use the literal attribute names Lat and Long, the same text as
        // sLatCoordinate and sLongCoordinate.
        m_XMLNodeG?.setAttribute("Lat",mLatCoordinate)
        m_XMLNodeG?.setAttribute("Long",mLongCoordinate)
        // Base-class attributes are written after this lift's own.
        super.XMLUpdateG()
    }

    /**
     * Passes this lift's state table as the owner of the new entry.
     */
    fun CreateState(  aNumber:Int) :CStateB  { return CStateB(aNumber,m_TabState) }
    /**
     * Passes this lift's output table as the owner of the new entry.
     */
    fun CreateOut(    aNumber:Int) :COutB  { return COutB(aNumber,m_TabOut) }

    /**
     * Needs Root(), its m_XMLDOMG, m_pOwner and the owner's m_XMLNodeG to be non-null; otherwise
     * the !! calls throw. The new element is appended to the owner before its attributes are
     * filled.
     */
    fun XMLAddG()   // добавление в БД  основной информации
    {
        m_XMLNodeG = Root()!!.m_XMLDOMG!!.createElement(s_Lift)
        m_pOwner!!.m_XMLNodeG!!.appendChild(m_XMLNodeG)
        XMLUpdateG()
    }
    /**
     * The lift element is created and bound first. Only then does each table's XMLCreate run.
     */
    fun XMLCreate()
    {
        XMLAddG()
        m_TabState.XMLCreate()
        m_TabOut.XMLCreate()
        m_TabTermDev.XMLCreate()
    }

    /**
     * Binds the given element, reads every attribute, trims the text fields, then hands the
     * TabState, TabOut and TabDev children to their tables, and finishes with the base load.
     * Integer attributes that are missing or malformed fall back to 0, except InsContr, which
     * falls back to true.
     */
    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode:Element)
    {
        Log.d("ContentValues", "LOAD XML")
        m_XMLNodeG = aNode
        m_Name         = m_XMLNodeG!!.getAttribute(s_Name)
        if(m_XMLNodeG!!.getAttribute("Lat") != null)
        {

            mLatCoordinate = m_XMLNodeG!!.getAttribute("Lat")
            Log.d("ContentValues", "Lat coordinate with if $mLatCoordinate")
        }
        if(m_XMLNodeG!!.getAttribute("Lat") != null)
        {
            mLongCoordinate = m_XMLNodeG!!.getAttribute("Long")
        }
        Log.d("ContentValues", "Name $m_Name")
        m_ID           = m_XMLNodeG!!.getAttribute(s_ID)
        // A missing attribute reads as an empty string under DOM rules, so parseInt throws and the
        // catch stores 0.
        try { m_Ident      = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_Ident) ) }catch (e:Exception){m_Ident =0}
        val uuidString = m_XMLNodeG!!.getAttribute(s_GUID)
        // Rebuilds the hyphenated form from 32 hex digits, for example a1b2c3d4e5f6... becomes
        // a1b2c3d4-e5f6-.... A value shorter than 32 characters makes substring throw, and a
        // non-hex digit makes fromString throw; both end in the catch.
        m_GUID = try {
            UUID.fromString(
                uuidString.substring(0,8)+"-"+uuidString.substring(8, 12)+"-"+
                        uuidString.substring(12, 16)+"-"+uuidString.substring(16, 20)+"-"+uuidString.substring(20, 32))
        }catch(e:Exception){UUID.fromString("00000000-0000-0000-0000-000000000000")}

        try { m_SubNet     = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_SubNet) ) }catch (e:Exception){m_SubNet =0}
        try { m_NumUM      = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_UM) )  }catch (e:Exception){m_NumUM =0}
        try { m_NumSLOT    = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_Slot) )}catch (e:Exception){m_NumSLOT =0}
        try { m_pDev.m_AdrBus    = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_Addr) )  }catch (e:Exception){m_pDev.m_AdrBus =0}
        try { m_IDPro      = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_IDPro) )}catch (e:Exception){m_IDPro=0}
        // These two reads set the final coordinate values; toString turns the fallback 0 into the
        // text "0".
        mLatCoordinate = try { m_XMLNodeG!!.getAttribute("Lat") }catch (e:Exception){0}.toString()
        mLongCoordinate = try { m_XMLNodeG!!.getAttribute("Long") }catch (e:Exception){0}.toString()
        // Any non-zero number means the controller is installed.
        try { m_InsContr      = (Integer.parseInt(m_XMLNodeG!!.getAttribute(s_InsContr) )!=0) }catch (e:Exception){m_InsContr=true}
        m_NameLock      = m_XMLNodeG?.getAttribute(s_NameLock)
        m_OwnerLift     = m_XMLNodeG?.getAttribute(s_Owner)
        m_ServBrig      = m_XMLNodeG?.getAttribute(s_ServBrig)
        m_Mehan         = m_XMLNodeG?.getAttribute(s_Mehan)
        m_RegNum        = m_XMLNodeG?.getAttribute(s_RegNum)
        m_ModelLift     = m_XMLNodeG?.getAttribute(s_Model)
        m_WightLift     = m_XMLNodeG?.getAttribute(s_Wight)
        m_SpeedLift     = m_XMLNodeG?.getAttribute(s_Speed)
        m_TotlStop      = m_XMLNodeG?.getAttribute(s_TotlStop)
        m_JobYear       = m_XMLNodeG?.getAttribute(s_JobYear)
        m_DatTO         = m_XMLNodeG?.getAttribute(s_DatTO)
        m_ManufLift     = m_XMLNodeG?.getAttribute(s_Manuf)
        m_Reduct        = m_XMLNodeG?.getAttribute(s_Reduct)
        m_ElDriver      = m_XMLNodeG?.getAttribute(s_ElDriver)
        m_Kanat         = m_XMLNodeG?.getAttribute(s_Kanat)
        m_SkafManag     = m_XMLNodeG?.getAttribute(s_SkafManag)
        try { m_TypLift = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_Typ) )  }catch (e:Exception){m_TypLift=0} // тип лифта
        try { m_TotLvlUnder   = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_TotLvlUnder) )  }catch (e:Exception){m_TotLvlUnder=0}

        m_NameFloor     = m_XMLNodeG!!.getAttribute(s_NameFloor)
        try { m_Access = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_Access)) } catch (e: Exception){m_Access = 0}
        // Turns the literal \r\n sequences written by XMLUpdateG back into real line breaks before
        // the comment is trimmed.
        m_Comment       = Regex("\\\\r\\\\n").replace(m_XMLNodeG!!.getAttribute(s_Comment), "\n")
        m_VideoCmd      = m_XMLNodeG!!.getAttribute(s_VideoCmd)
        m_SignalMan     = m_XMLNodeG!!.getAttribute(s_SignalMan)
        m_FactoryNumLU  = m_XMLNodeG!!.getAttribute(s_FactoryNumLU)

        // Two-phase trim of m_ID that drops leading and trailing characters with codes up to space
        // (blanks, tabs, line breaks, other controls). While lFlg is false, lStart skips leading
        // blanks; the first non-blank sets lFlg. Then lEnd walks back over trailing blanks and
        // stops at the first non-blank. Example: "  A1 " (length 5) gives lStart 2 and lEnd 3, so
        // the result is "A1". An all-blank or empty string gives lStart = lEnd + 1 and therefore
        // "".
        var lStart:Int= 0
        var lEnd  : Int = m_ID!!.length - 1
        var lFlg:Boolean   = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_ID!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        // substring's end index is exclusive, hence lEnd + 1.
        m_ID = m_ID!!.substring(lStart, lEnd + 1)

        // name
        lStart= 0
        // The same trim is repeated below for every text field. Each one uses !!, so a null field
        // throws here.
        lEnd  = m_Name!!.length  - 1
        lFlg  = false
        while (lStart <= lEnd)
        {
            var lChar:Char = m_Name!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_Name = m_Name!!.substring(lStart, lEnd + 1)

        // Name lock
        lStart= 0
        lEnd  = m_NameLock!!.length  - 1
        lFlg  = false
        while (lStart <= lEnd)
        {
            var lChar:Char = m_NameLock!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_NameLock = m_NameLock!!.substring(lStart, lEnd + 1)

        // Owner
        lStart= 0
        lEnd  = m_OwnerLift!!.length  - 1
        lFlg  = false


        while (lStart <= lEnd)
        {
            var lChar:Char = m_OwnerLift!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_OwnerLift = m_OwnerLift!!.substring(lStart, lEnd + 1)

        // Name Brig
        lStart= 0
        lEnd  = m_ServBrig!!.length  - 1
        lFlg  = false


        while (lStart <= lEnd) {
            var lChar:Char = m_ServBrig!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <= ' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }

            else {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                } else
                    lEnd--
            }
        }
        m_ServBrig = m_ServBrig!!.substring(lStart, lEnd + 1)

        // Mehan
        lStart= 0
        lEnd  = m_Mehan!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_Mehan!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_Mehan = m_Mehan!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_RegNum!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_RegNum!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_RegNum = m_RegNum!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_ModelLift!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_ModelLift!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_ModelLift = m_ModelLift!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_WightLift!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_WightLift!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_WightLift = m_WightLift!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_SpeedLift!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_SpeedLift!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_SpeedLift = m_SpeedLift!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_TotlStop!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_TotlStop!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_TotlStop = m_TotlStop!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_JobYear!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_JobYear!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_JobYear = m_JobYear!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_DatTO!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_DatTO!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_DatTO = m_DatTO!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_ManufLift!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_ManufLift!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_ManufLift = m_ManufLift!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_Reduct!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_Reduct!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_Reduct = m_Reduct!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_ElDriver!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_ElDriver!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_ElDriver = m_ElDriver!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_Kanat!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_Kanat!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_Kanat = m_Kanat!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_SkafManag!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_SkafManag!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_SkafManag = m_SkafManag!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_NameFloor!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_NameFloor!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_NameFloor = m_NameFloor!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_Comment!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_Comment!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        // Because this trim runs after the \r\n decoding, restored line breaks at either end of
        // the comment are also removed.
        m_Comment = m_Comment!!.substring(lStart, lEnd + 1)

        lStart= 0
        lEnd  = m_VideoCmd!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_VideoCmd!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_VideoCmd = m_VideoCmd!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_SignalMan!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_SignalMan!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_SignalMan = m_SignalMan!!.substring(lStart, lEnd + 1)
        lStart= 0
        lEnd  = m_FactoryNumLU!!.length  - 1
        lFlg  = false

        while (lStart <= lEnd)
        {
            var lChar:Char = m_FactoryNumLU!![if (!lFlg) lStart else lEnd]
            val l_spase = lChar.code <=' '.code
            if (!lFlg) {
                if (l_spase) // не начали еще цикл
                    lStart++
                else
                    lFlg = true
            }
            else
            {
                if (!l_spase) // уже закончили
                {
                    break // выходим из цикла
                }
                else
                    lEnd--
            }
        }
        m_FactoryNumLU = m_FactoryNumLU!!.substring(lStart, lEnd + 1)

        // The coordinates get the same trim, guarded by a null check instead of !!.
        if(mLatCoordinate != null) {
            lStart= 0
            lEnd  = mLatCoordinate!!.length  - 1
            lFlg  = false

            while (lStart <= lEnd)
            {
                var lChar:Char = mLatCoordinate!![if (!lFlg) lStart else lEnd]
                val l_spase = lChar.code <=' '.code
                if (!lFlg) {
                    if (l_spase) // не начали еще цикл
                        lStart++
                    else
                        lFlg = true
                }
                else
                {
                    if (!l_spase) // уже закончили
                    {
                        break // выходим из цикла
                    }
                    else
                        lEnd--
                }
            }
            mLatCoordinate = mLatCoordinate!!.substring(lStart, lEnd + 1)
        }
        if(mLongCoordinate != null) {
            lStart= 0
            lEnd  = mLongCoordinate!!.length  - 1
            lFlg  = false

            while (lStart <= lEnd)
            {
                var lChar:Char = mLongCoordinate!![if (!lFlg) lStart else lEnd]
                val l_spase = lChar.code <=' '.code
                if (!lFlg) {
                    if (l_spase) // не начали еще цикл
                        lStart++
                    else
                        lFlg = true
                }
                else
                {
                    if (!l_spase) // уже закончили
                    {
                        break // выходим из цикла
                    }
                    else
                        lEnd--
                }
            }
            mLongCoordinate = mLongCoordinate!!.substring(lStart, lEnd + 1)
        }



        // Only direct children are visited. Elements are routed by name, so their order does not
        // matter, and other element names and non-element nodes are ignored.
        var lNode:Node ? = m_XMLNodeG!!.firstChild
        while (lNode!=null)
        {
            if (lNode!!.nodeType == Node.ELEMENT_NODE) {
                if ((lNode!!.nodeName == "TabState"))
                    m_TabState.XMLLoadG(lNode as Element)
                else if ((lNode!!.nodeName == "TabOut"))
                    m_TabOut.XMLLoadG(lNode as Element)
                else if ((lNode!!.nodeName == "TabDev"))
                    m_TabTermDev.XMLLoadG(lNode as Element)
            }
            lNode = lNode!!.nextSibling
        }
        // The base load runs after all fields and tables are filled.
        super.XMLLoadG()
    }

    /**
     * Address with the ID appended, for example "Street 5,Entrance 2,L1 (17)". Returns "" without
     * an owner; with an owner, the owner's owner must also exist or !! throws.
     */
    fun Adr(): String{return if (m_pOwner!=null) AdrNoID()+" (" + m_ID +")" else ""}
    /**
     * Same three names as AdrNoID but in reverse order, starting with the lift's own name, for
     * example "L1,Entrance 2,Street 5".
     */
    fun RAdr(): String{return if (m_pOwner!=null) m_Name +","+m_pOwner!!.m_Name+","+m_pOwner!!.m_pOwner!!.m_Name else "" }   // МЕТОД получения Адреса устройства
    /**
     * Joins the owner's owner, the owner and the lift, from the outermost level inward.
     */
    fun AdrNoID(): String
    {
        if (m_pOwner!=null)
        {
            return m_pOwner!!.m_pOwner!!.m_Name +","+ m_pOwner!!.m_Name+","+m_Name
        }
        else
            return ""
    }
    /**
     * Like AdrNoID but adds a third ancestor level, and all three ancestors must exist once
     * m_pOwner is set.
     */
    fun FullAdr(): String{
        return if (m_pOwner!=null )
            m_pOwner!!.m_pOwner!!.m_pOwner!!.m_Name +
                    ","+ m_pOwner!!.m_pOwner!!.m_Name +","+ m_pOwner!!.m_Name+","+m_Name else ""}   // МЕТОД получения полного Адреса устройства

    /**
     * If aNumFloor is positive and the semicolon list has at least aNumFloor entries, returns that
     * 1-based entry: with "B;G;1", floor 2 gives "G". Otherwise it falls back to the RealLevel
     * numbering. m_NameFloor must be non-null.
     */
    fun NameFloor(aNumFloor: Int): String
    {
        if(aNumFloor > 0 && m_NameFloor!!.isNotEmpty() ) {
            var lNF: List<String> = m_NameFloor!!.split(";")
            if (lNF.size >= aNumFloor) return lNF[aNumFloor - 1]
        }
        var lN = aNumFloor - m_TotLvlUnder
        // Skips zero: with two underground levels, floor 3 maps to 1, floor 2 to -1 (not 0) and
        // floor 1 to -2.
        if (lN<=0) lN--
        return lN.toString()
    }
    /**
     * Travolators count as escalators here.
     */
    fun IsEscal()   :Boolean {return m_TypLift== typLift.tdEscal || m_TypLift==typLift.tdTravol }
    /**
     * m_TimSost stays at 0 until SetSost stamps it, so false means no state has arrived yet.
     */
    fun IsKnovSost(): Boolean{return m_pDev.m_TimSost.time!=0L}  // Известно Ли состояние прибора

    /**
     * Icon index 1 for escalator-type devices, 0 for the rest.
     */
    fun IndxPic(): Int{return if (IsEscal()) 1 else 0}

    /**
     * Same mapping as the NameFloor fallback: with m_TotLvlUnder 1, level 1 gives -1 and level 2
     * gives 1.
     */
    fun RealLevel(aLevel:Int) :Int   {
        val lN = aLevel - m_TotLvlUnder;
        return if (lN<=0) lN-1 else lN
    }
    fun CreateGUID():Boolean
    {
        // Always returns true after storing a new random UUID.
        m_GUID = UUID.randomUUID()
        return true
    }


    /**
     * An entry counts only when its m_bDefine is set. A lift entry that exists but is not defined
     * falls through to the root table, and null means neither table defines the state.
     */
    fun FindUserState(aSost:Int):CStateB?  // поиск переопределенного состояния у Лифта
    {
        var lS:CStateB?
        lS = m_TabState.m_TabState.get(aSost)
        if (lS != null && lS!!.m_bDefine) return(lS)
        lS = Root()!!.m_TabState.m_TabState.get(aSost)
        if (lS != null && lS!!.m_bDefine) return(lS)

        return(null)
    }
    /**
     * Same two-level lookup as FindUserState, applied to outputs.
     */
    fun FindUserOut(aNumber:Int):COutB?  // поиск переопределенного выхода у Лифта
    {
        var lO:COutB?
        lO = m_TabOut.m_TabOut.get(aNumber)
        if (lO != null && lO!!.m_bDefine) return(lO)
        lO = Root()!!.m_TabOut.m_TabOut.get(aNumber)
        if (lO != null && lO!!.m_bDefine) return(lO)

        return(null)
    }

    /**
     * Localized type name for this lift's m_TypLift.
     */
    fun TypDev():String {return nameTypDev(m_TypLift)}

    // поиск сигнального бита у Лифта с учетом выключений
    fun tstBit(aBit:Int):Boolean
    {
        // A disabled override forces false whatever the device reports; otherwise the result is
        // the raw bit from m_pDev.
        var lStB = FindUserState(aBit); //  поиск переопределенного состояния у Лифта
        if (lStB!=null && lStB!!.m_Disabl)  // сигнальный бит выключен ?
             return(false)   // значит он не устанавливается никогда
        return m_pDev.m_Sost.tstBit(aBit)
    }

    /**
     * True only when device bit 0 is set and the service key code is in the accepted range.
     */
    fun IsKeyServ():Boolean{return m_pDev.m_Sost.tstBit(0) && m_CodServKey!=0 && m_CodServKey<0xFF00}

    /**
     * Works on copies so neither state is altered. When both states are in network form, bit 22 is
     * ignored always and bit 21 is ignored unless the device is escalator-type, and then the first
     * 8 bytes are compared. When both are in the other form, the m_InfoCLB data is compared. Mixed
     * forms are never equal.
     */
    fun SostEQ(sl:CSostDev)   :Boolean   // сравнение состояния без взвешивания Тревоги и других дополольнительных по отношению к другим параметрам
    {
        if (m_pDev.m_Sost.testNet() &&  sl.testNet())
        {
            var dev_s1= CSostDev(m_pDev.m_Sost);
            var dev_s2= CSostDev(sl);
            dev_s2.clrBit(22);
            dev_s1.clrBit(22);


            if (!IsEscal())
            {
                dev_s1.clrBit(21);
                dev_s2.clrBit(21);
            }

             for (i in 0 until 8)
                 if (dev_s1.Sost()[i] != dev_s2.Sost()[i]) return (false);
             return (true)
        }
         else if (!m_pDev.m_Sost.testNet() && !sl.testNet())
          return(m_pDev.m_Sost.m_InfoCLB.EQ(sl.m_InfoCLB) )
        else return (false);
    }

    /**
     * Returns true when the stored state was replaced because of a real change; m_NewSost and
     * m_FirstSost are set in the same case.
     */
    fun SetSost(aS:CSostDev):Boolean // установка нового состояния
    {
        // Read before m_TimSost is stamped below; after the stamp it would always be true, and the
        // first state would not be forced through as a change.
        val lKnSost = IsKnovSost(); // признак известности  состояния

        var lUpDate = false
        m_AskSost = false;
        m_pDev.m_TimSost.setTime(Date().time);  // сбрасываем признак Неизвестности
        if (aS.IsError()) //ошибочное состояние
            m_LastError.setTime(Date().time); // время последней ошибки в сети (архивы обмена)

        // An incoming alarm is kept only if tstBit already shows alarm for this lift; otherwise
        // bit 40 is cleared in the caller's object, so the alarm is not stored or reported.
        if (aS.tstBit(40)) // Тревога
        {
            // если лифт был не в тревоге, то пока мы ничем не проявляем бит тревоги, просто запоминаем момент последней исправности в сети
            if (!tstBit(40))  // проверка ухода Тревоги
               aS.clrBit(40); // не становится в тревогу, не извещаем
        }
        else                        // Тревоги нет
            m_LastMove.setTime(Date().time); // время безошибочной остановки прибора в сети (архивы обмена)
        // фиксируем момент ухода Тревоги ($28)
        val lBreakTrev = (tstBit(40) && !aS.tstBit(40))

        if (!SostEQ(aS) || lBreakTrev || !lKnSost) // если не Эквивалентно // или ушла Тревога // или состояние еще непротестировано
        {
            // An empty incoming state clears the stored state before the copy.
            if (aS.Len()==0) m_pDev.m_Sost.Clear();
            m_pDev.m_Sost.Copy(aS);
            m_NewSost = true;    // фиксируем факт изменения
            m_FirstSost = true;

            // если узел не старой версии, то стираем байт расширения
            if (!m_pDev.IsV6()) m_pDev.m_Sost.SetNoExtendet();
            lUpDate = true;
        }
        else
        {
            // Bits matched, but the state is still copied so the stored bytes stay current; the
            // return value stays false.
            if (aS.Len()==0) m_pDev.m_Sost.Clear() // в состоянии биты у пришедшиго и имеющегося совпали
            m_pDev.m_Sost.Copy(aS);
            // если узел не старой версии, то стираем байт расширения
            if (!m_pDev.IsV6()) m_pDev.m_Sost.SetNoExtendet();
        }
        return(lUpDate);
    }
    /**
     * Works on copies of both states. Bit 22 is always ignored and bit 21 is ignored for lifts.
     * Bits 32 to 35 are checked only when no override is defined for them, or when the override
     * has m_Pulsar set and is not disabled. Mixed forms count as a new error.
     */
    fun NewErrorSost(sOld:CSostDev,sNew:CSostDev):Boolean // состояние отличается появлением ошибочных битов
    {
        var fUserTstBit15_18 =  arrayOf(false,false,false,false)
        var dev_s1= CSostDev(sOld);
        var dev_s2= CSostDev(sNew);
        dev_s2.clrBit(22);
        dev_s1.clrBit(22);
        if (!IsEscal())
        {
            dev_s1.clrBit(21);
            dev_s2.clrBit(21);
        }
        // непереопределённое состояние бит не исключает
        fUserTstBit15_18[0] = FindUserState(32)?.let { it.m_Pulsar && !it.m_Disabl } ?: true
        fUserTstBit15_18[1] = FindUserState(33)?.let { it.m_Pulsar && !it.m_Disabl } ?: true
        fUserTstBit15_18[2] = FindUserState(34)?.let { it.m_Pulsar && !it.m_Disabl } ?: true
        fUserTstBit15_18[3] = FindUserState(35)?.let { it.m_Pulsar && !it.m_Disabl } ?: true

        if (!fUserTstBit15_18[0])
        {
            dev_s1.clrBit(32);
            dev_s2.clrBit(32);
        }
        if (!fUserTstBit15_18[1])
        {
            dev_s1.clrBit(33);
            dev_s2.clrBit(33);
        }
        if (!fUserTstBit15_18[2])
        {
            dev_s1.clrBit(34);
            dev_s2.clrBit(34);
        }
        if (!fUserTstBit15_18[3])
        {
            dev_s1.clrBit(35);
            dev_s2.clrBit(35);
        }

        if (sOld.testNet() &&  sNew.testNet())
        {
            for (i in 0 until 8)
                // Flags a bit set in the new byte but not in the old one: old 0x05 and new 0x07
                // give ~0x05 and 0x07 = 0x02, so true. Old 0x07 and new 0x05 give 0, so a bit
                // going clear is not a new error.
                if ((dev_s1.Sost()[i].toInt().inv().toByte().toInt() and dev_s2.Sost()[i].toInt()) != 0) // если появился единичный разряд, которого не было ранее, значит появилась ошибка
                    return(true)
            return(false)
        }
        else if (!sOld.testNet() && !sNew.testNet())
           // In the other form, the decision is left to m_InfoCLB.NewError.
           return(sOld.m_InfoCLB.NewError(sNew.m_InfoCLB)) // если появился хотя бы один код нештатной ситуации, которого не быо ранее

        return(true)
    }

    /**
     * Modified if any of the three tables or the base node reports a change.
     */
    override fun IsModify():Boolean
    {
        if(m_TabState.IsModify()) return(true)
        if(m_TabOut.IsModify()) return(true)
        if(m_TabTermDev.IsModify()) return(true)
        return(super.IsModify());
    }
    /**
     * Clears all three tables and then the base flag, so IsModify returns false afterwards as far
     * as these parts are concerned.
     */
    override fun ClearModify() // выполнить сброс признака модификации
    {
        m_TabState.ClearModify()
        m_TabOut.ClearModify()
        m_TabTermDev.ClearModify()
        super.ClearModify()
    }

    /**
     * Reads localized names through ALib.context(), which must be non-null. Any value outside
     * typLift gives "????".
     */
    fun  nameTypDev(aTypDev:Int):String
    {
        return  when(aTypDev)
        {
            typLift.tdLift  ->ALib.context()!!.getString(R.string.ALib_Lift    )
            typLift.tdEscal ->ALib.context()!!.getString(R.string.ALib_Escal   )
            typLift.tdTravol->ALib.context()!!.getString(R.string.ALib_Travol  )
            typLift.tdPod   ->ALib.context()!!.getString(R.string.ALib_Hois    )
            else -> "????"
        }
    }

    /**
     * Attribute names shared by XMLUpdateG and XMLLoadG; s_Lift is the element name that XMLAddG
     * creates.
     */
    companion object // перечисление констант для класса 
    {
        private val TAG :String   = "CLiftB"
        const val sLatCoordinate = "Lat"
        const val sLongCoordinate = "Long"
        const val s_GUID          :String     = "GUID"
        const val s_Addr          :String     = "Addr"
        const val s_Ident         :String     = "Ident"
        const val s_UM            :String     = "UM"
        const val s_Slot          :String     = "Slot"
        const val s_SubNet        :String     = "SubNet"
        const val s_ID            :String     = "ID"
        const val s_IDPro         :String     = "IDPro"
        const val s_InsContr      :String     = "InsContr"
        const val s_Name          :String     = "Name"
        const val s_NameLock      :String     = "NameLock"
        const val s_Mehan         :String     = "Mehan"
        const val s_RegNum        :String     = "RegNum"
        const val s_Model         :String     = "Model"
        const val s_Wight         :String     = "Wight"
        const val s_Speed         :String     = "Speed"
        const val s_TotlStop      :String     = "TotlStop"
        const val s_JobYear       :String     = "JobYear"
        const val s_DatTO         :String     = "DatTO"
        const val s_Manuf         :String     = "Manuf"
        const val s_Owner         :String     = "Owner"
        const val s_ServBrig      :String     = "ServBrig"
        const val s_Reduct        :String     = "Reduct"
        const val s_Kanat         :String     = "Kanat"
        const val s_SkafManag     :String     = "SkafManag"
        const val s_NameFloor     :String     = "NameFloor"
        const val s_ElDriver      :String     = "ElDriver"
        const val s_Typ           :String     = "Typ"
        const val s_TotLvlUnder   :String     = "TotLvlUnder"
        const val s_Access        :String     = "Access"
        const val s_Comment       :String     = "Comment"
        const val s_VideoCmd      :String     = "VideoCmd"
        const val s_SignalMan     :String     = "SignalMan"
        const val s_FactoryNumLU  :String     = "FactoryNumLU"
        const val s_Lift          :String     = "LIFT"
    }
    /**
     * Fixed node type 4 for lifts.
     */
    override fun TypNode():Int{return (4)} // возвращает тип объекта

    /**
     * Values for m_TypLift; tdEscal and tdTravol are the two that IsEscal accepts.
     */
    object typLift
    {
        const val tdLift  = 0 ;
        const val tdEscal = 1 ;
        const val tdTravol= 2 ;
        const val tdPod   = 3 ;
    }

    /**
     * Icon indices; niMax is one past the last index, niPower (12).
     */
    object numIcon                           // номер пиктограммы
    {
        const val  niCood    =  0  //	ниЛиftЦели

        const val  niAsk     =  1  //	ниЛиftОпрос
        const val  niPirant  =  2  //	ниЛиftМР
        const val  niMP      =  3  //
        const val  niStvol   =  4  //	ниЭSкалS
        const val  niStop    =  5  //	ниЛиftСтоп
        const val  niOpen    =  6  //	ниЛиftОткрыт
        const val  niOffLift =  7  //	ниЛиftВыклЛифт
        const val  niIdle    =  8  //	niLiftWaiting, "Ожидание соединения с компьютером"
        const val  niErrLB   =  9
        const val  niNoLink  =  10  //	niDisconected, niCnctDevDisconnect
        const val  niOtis    =  11  //	niLiftOtis

        const val  niPower   =  12  //	niPower
        const val  niMax     =  13
    }

    /**
     * ngBeg and ngNone share 0, and ngMax is one past the last index, ngQuest (6).
     */
    object numIconGood                                // номер пиктограммы
    {
         const val ngBeg     = 0
         const val ngNone    = 0
         const val ngStop    = 1
         const val ngDown    = 2
         const val ngLeft    = 3
         const val ngRight   = 4
         const val ngUp      = 5
         const val ngQuest   = 6
         const val ngMax     = 7
    }
}
