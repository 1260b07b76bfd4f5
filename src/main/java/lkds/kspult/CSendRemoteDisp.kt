/*
 * Sends outgoing packets for the console and dispatches the messages of each received CPackDisp,
 * extending CSendDisp. HandlingData walks the messages in a pack by their TypMes. Device messages
 * go to the queues of open tool screens, which are then poked on their UI threads. Events and
 * notifications go into Tree.s_InpEventQueue, voice packets into the application's voice queue,
 * and records of an active selection into m_MesSelect. The Get* methods fill the selection fields,
 * send a request and block on m_LockPartSelect and m_LockFulSelect, which HandlingData sets as
 * records arrive. They throw ErrorXML when the selection ends incomplete. Every selection shares
 * the same fields, so only one can run at a time.
 */
package lkds.kspult

import android.util.Log
import android.util.SparseArray

import androidx.lifecycle.Lifecycle

import java.net.InetAddress
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

import lkds.alib.CMes
import lkds.alib.CMesDisp
import lkds.alib.CPackDisp
import lkds.alib.CPackMes
import lkds.alib.CPackVoice
import lkds.alib.CSendDisp
import lkds.alib.CSostDev
import lkds.alib.ErrorXML
import lkds.alib.EventWin32
import lkds.asvt.ASvt
import lkds.atool.ATool
import lkds.smarttool.SmartTool

/**
 * Console-side packet endpoint; the inherited CSendDisp machinery calls the overridden hooks
 * below, while callers use Set and the selection methods.
 */
class CSendRemoteDisp : CSendDisp() {//класс для отправки сообщений с пульта

    //данные для выборки
    //тип выборки
    var m_TypSelect = 0
    /**
     * Set by CancelSelect and cleared at the start of every selection; any Get* method that finds
     * it true after its wait throws ErrorXML.
     */
    var m_ErrSelect = false    //флаг ошибки выборки
    //кол-во записей выборки
    var m_LenSelect = 0
    //уже выбранные записи
    var m_MesSelect: SparseArray<CMesDisp> = SparseArray()
    //событие полной выборки
    val m_LockFulSelect = EventWin32()
    /**
     * Signalled after each accepted selection record. The waiting loops give up when a 16-second
     * wait on it returns false, so a pause of that length between two records ends the selection.
     */
    val m_LockPartSelect = EventWin32()
    /**
     * Lift code of the current selection. Only the drive-statistics branch compares incoming
     * records against it and reuses it in re-requests; error-log re-requests take the lift from
     * the received record instead.
     */
    var m_CodSelect = 0    //код подъемника
    /**
     * Turns true when the record numbered m_LenSelect arrives, or when the voice list sends its
     * terminating record with code 0. After that, every further record reruns the full gap check,
     * so re-requested records can complete the selection.
     */
    var m_EndSelect = false //признак окончания выборки

    /**
     * Only stores the peer address and port in the inherited fields; no connection is opened or
     * checked here.
     */
    fun Set(aAddrRemote: InetAddress, aPortRemote: Int) {//настройка
        Log.d(TAG, "CSendRemoteDisp Set")
        m_AddrRemote = aAddrRemote
        m_PortRemote = aPortRemote
    }

    /**
     * Copies the fragment counters into the application object as they are, with no range check
     * between aNumFrag and aTotFrag.
     */
    override fun FragConfig(aNumFrag: Int, aTotFrag: Int) {//инициализация количества фрагментов отправляемых сообщений
        Log.d(TAG, "CSendRemoteDisp FragConfig")
        the.App().m_MaxFrag = aTotFrag
        the.App().m_NumFrag = aNumFrag
    }

    /**
     * Traffic hook that only writes a logcat marker; the packet and peer are not inspected, and
     * LogReceive below does the same for incoming packets.
     */
    override fun LogSend(aAddr: InetAddress?, aPort: Int, aPack: CPackDisp?) {//логгирование отправки
        Log.d(TAG, "CSendRemoteDisp LogSend")
    }

    override fun LogReceive(aAddr: InetAddress?, aPort: Int, aPack: CPackDisp?) {//логгирование получения
        Log.d(TAG, "CSendRemoteDisp LogReceive")
    }

    /**
     * Prints the raw message text to standard output next to the logcat marker.
     */
    override fun BadPut(aMes: String?) {//логгирование необработанной ошибки
        Log.d(TAG, "CSendRemoteDisp BadPut")
        println(aMes)
    }

    /**
     * The error code aErr is not printed; only the text is.
     */
    override fun BadPutErr(aMes: String?, aErr: Int) {//логгирование необработанной ошибки
        Log.d(TAG, "CSendRemoteDisp BadPutErr")
        println(aMes)
    }

    /**
     * Builds a hex dump after the caption, e.g. aCnt "Bad" with bytes 0x01 and 0xAB and aLen 2
     * prints "Bad 01 AB". aCnt must not be null, and aPack must hold at least aLen bytes, or the
     * !! and the index throw.
     */
    override fun BadPutMes(aCnt: String?, aPack: ByteArray?, aLen: Int) {//логгирование необработанного сообщения
        Log.d(TAG, "CSendRemoteDisp BadPutMes")
        var myCnt: String = aCnt!!
        for (iK in 0 until aLen)
            // %02X on a Byte prints negative values as their unsigned two-digit form, so -85
            // prints as AB rather than a sign-extended value.
            myCnt = myCnt + String.format(" %02X", aPack!![iK])
        println(myCnt)
    }

    /**
     * Hands the raw packet bytes and destination to Tree.s_Receive.Send; this class keeps no
     * socket of its own.
     */
    override fun Send(aBody: ByteArray?, aLen: Int, aIPAddr: InetAddress?, aIPPort: Int) {//отправка сообщения
        Log.d(TAG, "CSendRemoteDisp Send")
        Tree.s_Receive.Send(aBody, aLen, aIPAddr, aIPPort)
    }

    /**
     * Logs only; no selection state is reset or signalled when the link drops, so a waiting Get*
     * method still ends only by its 16-second timeout.
     */
    override fun Disconnect(aAddr: InetAddress?, aPort: Int) {//разрыв связи
        Log.d(TAG, "CSendRemoteDisp Disconnect")
    }

    /**
     * Called once per received pack. It processes each message in order and, after the whole pack,
     * posts at most one HandlingEvent to the Tree screen. Each selection branch only acts when
     * m_TypSelect matches its own selection type, so records arriving outside a selection are
     * dropped.
     */
    override fun HandlingData(aPack: CPackDisp?) { //обработчик принятого пакета
        Log.d(TAG, "CSendRemoteDisp HandlingData")
        // Set when the pack contains a type-27 message; it suppresses the final HandlingEvent post
        // for the whole pack, even if other messages before it queued events.
        var bEvent = false
        // One CMesDisp is refilled by every GetMes call, which is why selection branches store
        // CMesDisp(myMes) rather than myMes itself.
        val myMes = CMesDisp()
        var myTypMes: Int

        // BegGet positions the pack for the GetMes loop; a null aPack throws here through !!.
        aPack!!.BegGet()
        while (aPack.GetMes(myMes)) {
            myTypMes = myMes.TypMes()
            when (myTypMes) {
                //тип не определен, разбирается как сообщение
                0 -> {
                    // Type 0: the message carries an embedded device pack that is unpacked and
                    // fanned out to the open tool screens.
                    Log.d(TAG, "CSendRemoteDisp HandlingData не определен")
                    // Without an LUActivity instance the embedded device messages are dropped
                    // entirely, including the SmartTool forwarding below.
                    if (LUActivity.s_LUActivity != null) {
                        val myCod = IntArray(1)
                        val myLenCnt = IntArray(1)
                        // Parse_Msg receives the same 64-byte capacity as the buffer; myCod
                        // receives the sender's code and myLenCnt the used length.
                        val myBuf = ByteArray(64)
                        if (myMes.Parse_Msg(myCod, myLenCnt, myBuf, 64)) {
                            // Wraps the extracted bytes so they can be iterated message by message
                            // with the same BegGet and GetMes pattern as the outer pack.
                            val myPackMes = CPackMes(myLenCnt[0], myBuf, 0)
                            val myMesDevice = CMes()
                            // These flags record which screens got at least one message, so that
                            // each screen is posted once after the loop rather than once per
                            // device message.
                            var myASvt = false
                            var myATool = false
                            var myBatt = false
                            var myLoud = false
                            //Разбор сообщения
                            myPackMes.BegGet()
                            while (myPackMes.GetMes(myMesDevice)) {
                                // Every device message goes to the SmartTool transceiver when it
                                // exists, without the lift and type filter used for the screens.
                                if (SmartTool.smartTool != null) {
                                    SmartTool.smartTool!!.transceiver!!.onPackage(myMesDevice)
                                }
                                // Screens only receive messages whose sender code equals the
                                // identity of the current LUActivity.s_Lift and whose type is
                                // 0x1a; s_Lift must be set or !! throws.
                                if (myCod[0] == LUActivity.s_Lift!!.m_IdentDB)
                                    if (myMesDevice.m_iTypMes.m_Value == 0x1a) {
                                        // A screen is fed only while its static instance exists
                                        // and its s_IsQuit flag is false, so a closing screen
                                        // stops receiving queued messages.
                                        if (ATool.s_ATool != null && !ATool.s_IsQuit) {
                                            ATool.s_Queue.Put(myMesDevice)
                                            myATool = true
                                        }
                                        if (ASvt.s_ASvt != null && !ASvt.s_IsQuit) {
                                            ASvt.s_Queue.Put(myMesDevice)
                                            myASvt = true
                                        }
                                        if (BatteryActivity.s_BatteryActivity != null && !BatteryActivity.s_IsQuit) {
                                            BatteryActivity.s_Queue.Put(myMesDevice)
                                            myBatt = true
                                        }
                                        if (LoudActivity.s_LoudActivity != null && !LoudActivity.s_IsQuit) {
                                            LoudActivity.s_Queue.Put(myMesDevice)
                                            myLoud = true
                                        }
                                    }
                            }
                            // The screen's HandlingPack runs through View.post on that view's UI
                            // thread. Exceptions inside the posted block are swallowed; the outer
                            // catch covers a null instance or view and prints the message instead
                            // of failing the whole pack.
                            if (myATool) {
                                try {
                                    ATool.s_ATool!!.m_Panel!!.post {
                                        try {
                                            ATool.s_ATool!!.HandlingPack()
                                        } catch (ignored: Exception) {
                                        }
                                    }
                                } catch (e: Exception) {
                                    println("ReceivePack - " + e.message)
                                }

                            }
                            if (myASvt) {
                                try {
                                    ASvt.s_ASvt!!.m_Panel!!.post {
                                        try {
                                            ASvt.s_ASvt!!.HandlingPack()
                                        } catch (ignored: Exception) {
                                        }
                                    }
                                } catch (e: Exception) {
                                    println("ReceivePack - " + e.message)
                                }

                            }
                            // Battery and loudness screens follow the same pattern, posting
                            // through their own graph or bar view.
                            if (myBatt) {
                                try {
                                    BatteryActivity.s_BatteryActivity!!.m_GrafBattery!!.post {
                                        try {
                                            BatteryActivity.s_BatteryActivity!!.HandlingPack()
                                        } catch (ignored: Exception) {
                                        }
                                    }
                                } catch (e: Exception) {
                                    println("ReceivePack - " + e.message)
                                }

                            }
                            if (myLoud) {
                                try {
                                    LoudActivity.s_LoudActivity!!.m_wLoudBar!!.post {
                                        try {
                                            LoudActivity.s_LoudActivity!!.HandlingPack()
                                        } catch (ignored: Exception) {}
                                    }
                                } catch (e: Exception) {
                                    println("ReceivePack - " + e.message )
                                }

                            }
                        }
                    }
                }
                //открытие связи
                28 -> {
                    // Type 28, marked as link opening: the access table is refreshed and, if
                    // enabled, a configuration request is sent.
                    Log.d(TAG, "CSendRemoteDisp HandlingData открытие связи")
                    val myNoSend = IntArray(1)
                    val myNoRecv = IntArray(1)
                    val myCod = IntArray(1)
                    // Zeroes Tree.s_Access in place first, so no value from a previous link stays
                    // in the table whatever Parse_OpenLinkEx writes.
                    for (iK in 0 until Tree.s_Access.size)
                        Tree.s_Access[iK] = 0
                    //получение параметров открытия соединения
                    if (myMes.Parse_OpenLinkEx(myCod, Tree.s_Access, Tree.s_Access.size, myNoSend, myNoRecv)) {
                        //отправить запрос на получение настроечных параметров
                        if (the.App().m_bIsLoadConfig) {
                            val myMesCfg = CMesDisp()
                            var myToken = ""
                            if (the.App().m_IsEnableGCM)
                                myToken = the.App().m_Token
                            else
                                myToken = ""
                            myMesCfg.Create_GetParCfgEx(
                                    myToken,
                                    0x06)
                            // This request goes through Tree.s_Send rather than this object's
                            // SendMes.
                            Tree.s_Send.SendMes(myMesCfg)
                            the.App().LoadStatus()
                        }
                    }
                }
                //закрытие связи
                27 -> {
                    // Type 27, marked as link closing: only bEvent is set, which blocks the
                    // end-of-pack event post.
                    bEvent = true
                    Log.d(TAG, "CSendRemoteDisp HandlingData закрытие связи")
                }
                //событие
                7 -> if (Tree.s_Tree != null) {
                    Log.d(TAG, "CSendRemoteDisp HandlingData журнальное событие Tree!=null")
                    val myCod = IntArray(1)
                    val myCodEvent = LongArray(1)
                    val myLift = IntArray(1)
                    // Parse_Event returns its results through these one-element arrays; only index
                    // 0 of each is read afterwards.
                    val myDate = arrayOf(Date(0L))
                    val myFlags = IntArray(1)
                    val myIconDev = IntArray(1)
                    val myIcon = IntArray(1)
                    val myNumEvent = IntArray(1)
                    val myTbl = IntArray(1)
                    val myKey = IntArray(1)
                    val mySostNabLo = CSostDev()
                    val myName = arrayOf("")

                    if (myMes.Parse_Event(myCod,
                                    myCodEvent,
                                    myLift,
                                    myDate,
                                    myFlags,
                                    myIconDev,
                                    myIcon,
                                    myNumEvent,
                                    myTbl,
                                    myKey,
                                    mySostNabLo,
                                    myName
                            )
                    ) {
                        // A record code of 0 with a nonzero event code marks a live event for the
                        // tree. Anything else is read as log record number myCod while a log
                        // selection runs; a record with both codes 0 lands there as key 0.
                        if (myCod[0] == 0 && myCodEvent[0].toInt() != 0) {
                            val myEventPult = EventPult()
                            myEventPult.m_CodEvent = myCodEvent[0]
                            myEventPult.m_CodLift = myLift[0]
                            myEventPult.m_DataEvent = myDate[0]
                            myEventPult.m_Sost.Copy(mySostNabLo)
                            myEventPult.m_Tbl = myTbl[0]
                            myEventPult.m_Key = myKey[0]
                            myEventPult.m_Flags = myFlags[0]
                            myEventPult.m_Num = myNumEvent[0]
                            myEventPult.m_Icon = myIcon[0]
                            myEventPult.m_Name = myName[0]
                            myEventPult.m_IconDev = myIconDev[0]

                            // The event is only queued here; the Tree screen is poked once after
                            // the whole pack is processed.
                            Tree.s_InpEventQueue.Put(myEventPult)
                        } else if (m_TypSelect == tsLog) {  //выборка журнала событий
                            // Keyed by record number. SparseArray.append keeps keys sorted and
                            // behaves like put when the key is not above all existing ones, so a
                            // repeated record replaces the earlier copy.
                            m_MesSelect.append(myCod[0], CMesDisp(myMes))

                            // Progress is reported only to a log screen in the RESUMED state, with
                            // the total in m_NewProgr and the current record number in
                            // m_StepProgr; both log screens can be updated by the same record.
                            if (LogAllLiftsActivity.s_LogActivity != null && LogAllLiftsActivity.s_LogActivity!!.lifecycle.currentState === Lifecycle.State.RESUMED) {
                                LogAllLiftsActivity.s_LogActivity!!.m_NewProgr = m_LenSelect
                                LogAllLiftsActivity.s_LogActivity!!.m_StepProgr = myCod[0]
                                try {
                                    LogAllLiftsActivity.s_LogActivity!!.m_ProgressLog!!.post { try { LogAllLiftsActivity.s_LogActivity!!.Progress() } catch (e: Exception) { }}
                                } catch (e: Exception) {
                                    println("Progress")
                                }

                            }
                            if (LogActivity.s_LogActivity != null && LogActivity.s_LogActivity!!.lifecycle.currentState === Lifecycle.State.RESUMED) {
                                LogActivity.s_LogActivity!!.m_NewProgr = m_LenSelect
                                LogActivity.s_LogActivity!!.m_StepProgr = myCod[0]
                                try {
                                    LogActivity.s_LogActivity!!.m_ProgressLog!!.post { try { LogActivity.s_LogActivity!!.Progress() } catch (e: Exception) { }}
                                } catch (e: Exception) {
                                    println("Progress")
                                }

                            }
                            // Full when the sorted keys leave no hole from 1 upward. Keys 1,2,3
                            // pass: iK goes 0, 1, 2, 3. Keys 1,3 fail at 3 because 3 > 1 + 1. Only
                            // holes below the largest key are detected.
                            if (m_EndSelect) {
                                //выборка полная, если в номерах записей нет пропусков
                                var iK = 0
                                var fFull = true
                                for (i1 in 0 until m_MesSelect.size()) {
                                    if (m_MesSelect.keyAt(i1) <= iK + 1)
                                        iK = m_MesSelect.keyAt(i1)
                                    else {
                                        fFull = false
                                        break
                                    }
                                }
                                if (fFull) {
                                    m_LockFulSelect.Set()
                                    Log.d(TAG, "CSendRemoteDisp HandlingData журнальное событие Full")
                                }
                            } else if (myCod[0] == m_LenSelect) {
                                //на случай, когда пришло в последнем, а другие пакеты потерялись
                                m_EndSelect = true
                                // First arrival of the last record number. Each hole is
                                // re-requested record by record: with m_LenSelect 5 and keys
                                // 1,4,5, key 4 > 1 + 1 sends requests for 2 and 3, and Full waits
                                // for them.
                                var iK = 0
                                var fEnd = false
                                for (i1 in 0 until m_MesSelect.size()) {
                                    if (m_MesSelect.keyAt(i1) > iK + 1) {
                                        //запрос пропущенных записей
                                        for (iN in iK + 1 until m_MesSelect.keyAt(i1)) {
                                            val myReq = CMesDisp()
                                            myReq.Create_GetEventLog(iN)
                                            SendMes(myReq)
                                        }
                                        // Outstanding re-requests keep Full unsignalled; a later
                                        // record then completes the selection through the gap
                                        // check in the m_EndSelect branch.
                                        fEnd = true
                                    }
                                    iK = m_MesSelect.keyAt(i1)
                                }
                                if (!fEnd) {
                                    m_LockFulSelect.Set()
                                    Log.d(TAG, "CSendRemoteDisp HandlingData журнальное событие Full")
                                }
                            }

                            // Part is signalled for every stored log record, which lets the
                            // waiting loop poll Full and restart its 16-second window.
                            m_LockPartSelect.Set()
                            Log.d(TAG, "CSendRemoteDisp HandlingData журнальное событие Part")
                        }
                    }
                }
                //оповещение
                8 -> {
                    // Type 8: a notification with a nonzero command code becomes an EventPult for
                    // the tree queue, provided the Tree screen exists.
                    Log.d(TAG, "CSendRemoteDisp HandlingData оповещение")
                    if (Tree.s_Tree != null) {
                        val myCodCmd = IntArray(1)
                        val myLift = IntArray(1)
                        val myLenOption = IntArray(1)
                        // Parse_Notif gets the same 512-byte capacity; the loop then copies
                        // exactly m_LenOption2 bytes, so m_Option2 must hold that many.
                        val myOption = ByteArray(512)
                        if (myMes.Parse_Notif(myCodCmd, myLift, myLenOption, myOption, 512))
                            // A notification with command code 0 is discarded without queueing.
                            if (myCodCmd[0] != 0) {
                                val myEventPult = EventPult()
                                myEventPult.m_CodNotif = myCodCmd[0]
                                myEventPult.m_CodLift = myLift[0]
                                myEventPult.m_LenOption2 = myLenOption[0]
                                for (iK in 0 until myEventPult.m_LenOption2)
                                    myEventPult.m_Option2[iK] = myOption[iK]
                                Tree.s_InpEventQueue.Put(myEventPult)
                            }
                    }
                }
                //почта
                46 -> {
                    // Type 46 is handled exactly like type 0: the embedded device pack is
                    // unpacked, forwarded to SmartTool and fed to the open tool screens.
                    Log.d(TAG, "CSendRemoteDisp HandlingData сообщение «Обь»")
                    if (LUActivity.s_LUActivity != null) {
                        val myCod = IntArray(1)
                        val myLenCnt = IntArray(1)
                        val myBuf = ByteArray(64)
                        if (myMes.Parse_Msg(myCod, myLenCnt, myBuf, 64)) {
                            val myPackMes = CPackMes(myLenCnt[0], myBuf, 0)
                            val myMesDevice = CMes()
                            var myASvt = false
                            var myATool = false
                            var myBatt = false
                            var myLoud = false
                            //Разбор сообщения
                            myPackMes.BegGet()
                            while (myPackMes.GetMes(myMesDevice)) {
                                if (SmartTool.smartTool != null) {
                                    SmartTool.smartTool!!.transceiver!!.onPackage(myMesDevice)
                                }
                                if (myCod[0] == LUActivity.s_Lift!!.m_IdentDB)
                                    if (myMesDevice.m_iTypMes.m_Value == 0x1a) {
                                        if (ATool.s_ATool != null && !ATool.s_IsQuit) {
                                            ATool.s_Queue.Put(myMesDevice)
                                            myATool = true
                                        }
                                        if (ASvt.s_ASvt != null && !ASvt.s_IsQuit) {
                                            ASvt.s_Queue.Put(myMesDevice)
                                            myASvt = true
                                        }
                                        if (BatteryActivity.s_BatteryActivity != null && !BatteryActivity.s_IsQuit) {
                                            BatteryActivity.s_Queue.Put(myMesDevice)
                                            myBatt = true
                                        }
                                        if (LoudActivity.s_LoudActivity != null && !LoudActivity.s_IsQuit) {
                                            LoudActivity.s_Queue.Put(myMesDevice)
                                            myLoud = true
                                        }
                                    }
                            }
                            if (myATool) {
                                try {
                                    ATool.s_ATool!!.m_Panel!!.post {
                                        try {
                                            ATool.s_ATool!!.HandlingPack()
                                        } catch (ignored: Exception) {
                                        }
                                    }
                                } catch (e: Exception) {
                                    println("ReceivePack - " + e.message)
                                }

                            }
                            if (myASvt) {
                                try {
                                    ASvt.s_ASvt!!.m_Panel!!.post {
                                        try {
                                            ASvt.s_ASvt!!.HandlingPack()
                                        } catch (ignored: Exception) {
                                        }
                                    }
                                } catch (e: Exception) {
                                    println("ReceivePack - " + e.message)
                                }

                            }
                            if (myBatt) {
                                try {
                                    BatteryActivity.s_BatteryActivity!!.m_GrafBattery!!.post {
                                        try {
                                            BatteryActivity.s_BatteryActivity!!.HandlingPack()
                                        } catch (ignored: Exception) {
                                        }
                                    }
                                } catch (e: Exception) {
                                    println("ReceivePack - " + e.message)
                                }

                            }
                            if (myLoud) {
                                try {
                                    LoudActivity.s_LoudActivity!!.m_wLoudBar!!.post {
                                        try {
                                            LoudActivity.s_LoudActivity!!.HandlingPack()
                                        } catch (ignored: Exception) {}
                                    }
                                } catch (e: Exception) {
                                    println("ReceivePack - " + e.message )
                                }

                            }
                        }
                    }

                }
                //параметры одного звукового сеанса
                61 -> {
                    // Type 61: one entry of the voice-session list, used only while GetVoiceSelect
                    // is waiting.
                    Log.d(TAG, "CSendRemoteDisp HandlingData параметры одного звукового сеанса")
                    if (m_TypSelect == taGetVoiceSel) {
                        val myCod = IntArray(1)
                        // Only the record code is kept; the other parsed values go into throwaway
                        // arrays, and the whole message is stored as a copy instead.
                        if (myMes.Parse_ParSaveVoice(myCod, arrayOf(Date(0L)), IntArray(1), IntArray(1), IntArray(1))) {
                            // A nonzero code is a list entry. Code 0 terminates the list and sets
                            // End, Part and Full together. There is no gap check here because the
                            // list length is not known in advance.
                            if (myCod[0] != 0) {
                                m_MesSelect.append(myCod[0], CMesDisp(myMes))
                                m_LockPartSelect.Set()
                                Log.d(TAG, "CSendRemoteDisp HandlingData параметры одного звукового сеанса Part")
                            } else {
                                m_EndSelect = true
                                m_LockPartSelect.Set()
                                Log.d(TAG, "CSendRemoteDisp HandlingData параметры одного звукового сеанса Part")
                                m_LockFulSelect.Set()
                                Log.d(TAG, "CSendRemoteDisp HandlingData параметры одного звукового сеанса Full")
                            }
                        }
                    }
                }
                //голосовой пакет
                56 -> {
                    // Type 56: a voice frame is wrapped into a CPackVoice and queued for the
                    // application's voice handling.
                    Log.d(TAG, "CSendRemoteDisp HandlingData голосовой пакет")
                    val myCod = IntArray(1)
                    val myLenCnt = IntArray(1)
                    val myCodCmd = IntArray(1)
                    // Parse_VoiceExt receives the same 97-byte capacity as the buffer.
                    val myVoice = ByteArray(97)
                    val myPar1 = IntArray(1)
                    val myGUID = arrayOfNulls<UUID>(1)
                    if (myMes.Parse_VoiceExt(myCod, myLenCnt, myCodCmd, myVoice, 97, myPar1, myGUID)) {
                        val myVoicePack = CPackVoice()
                        myVoicePack.SetVoice(myVoice)
                        myVoicePack.SetOrigPoint(myPar1[0])
                        // The parser must deliver a GUID; a null in myGUID[0] throws through !!
                        // and aborts the rest of the pack.
                        myVoicePack.SetGUID(myGUID[0]!!)
                        // SetError(0) is called only when myLenCnt is 1; for any other value it is
                        // not called.
                        if (myLenCnt[0] == 1)
                            myVoicePack.SetError(0)
                        the.App().m_InpVoice.Put(myVoicePack)
                    }
                }
                //запись выборки журнала ошибок
                41 -> {
                    // Type 41: one record of the error-log selection that GetCheckPointSel starts;
                    // it uses the same gap logic as the event log.
                    Log.d(TAG, "CSendRemoteDisp HandlingData запрошенная запись выборки журнала ошибок")
                    if (m_TypSelect == taGetErrSel) {
                        val myCod = IntArray(1)
                        val myCodLift = IntArray(1)
                        // Besides the record number, the lift code of the record is kept in
                        // myCodLift, because the re-requests below address that lift.
                        if (myMes.Parse_Err(myCod, myCodLift, IntArray(1), IntArray(1), arrayOf(Date(0L)), IntArray(1), ByteArray(255), 255)) {
                            m_MesSelect.append(myCod[0], CMesDisp(myMes))
                            if (m_EndSelect) {
                                //выборка полная, если в номерах записей нет пропусков
                                var iK = 0
                                var fFull = true
                                for (i1 in 0 until m_MesSelect.size()) {
                                    if (m_MesSelect.keyAt(i1) <= iK + 1)
                                        iK = m_MesSelect.keyAt(i1)
                                    else {
                                        fFull = false
                                        break
                                    }
                                }
                                if (fFull) {
                                    m_LockFulSelect.Set()
                                    Log.d(TAG, "CSendRemoteDisp HandlingData запрошенная запись выборки журнала ошибок Full")
                                }

                            } else if (myCod[0] == m_LenSelect) {
                                //на случай, когда пришло в последнем, а другие пакеты потерялись
                                m_EndSelect = true
                                var iK = 0
                                var fEnd = false
                                for (i1 in 0 until m_MesSelect.size()) {
                                    if (m_MesSelect.keyAt(i1) > iK + 1) {
                                        //запрос пропущенных записей
                                        for (iN in iK + 1 until m_MesSelect.keyAt(i1)) {
                                            val myReq = CMesDisp()
                                            // Re-requests use the lift code taken from the record
                                            // that completed the numbering, not m_CodSelect.
                                            myReq.Create_GetErr(iN, myCodLift[0])
                                            SendMes(myReq)
                                        }
                                        fEnd = true
                                    }
                                    iK = m_MesSelect.keyAt(i1)
                                }
                                if (!fEnd) {
                                    m_LockFulSelect.Set()
                                    Log.d(TAG, "CSendRemoteDisp HandlingData запрошенная запись выборки журнала ошибок Full")
                                }
                            }

                            m_LockPartSelect.Set()
                            Log.d(TAG, "CSendRemoteDisp HandlingData запрошенная запись выборки журнала ошибок Part")
                        }
                    }

                }
            //запись выборки журнала работы приводов
                36 -> {
                    // Type 36: one record of the drive-statistics selection started by
                    // GetStaticticSelect.
                    Log.d(TAG, "CSendRemoteDisp HandlingData запрошенная запись выборки журнала статистики работы приводов")
                    if (m_TypSelect == tsStatistic) {
                        val myCod = intArrayOf(0)
                        val myCodCmd = intArrayOf(0)
                        if (myMes.Parse_Statist(myCod, myCodCmd, intArrayOf(0), arrayOf(Date(0L)), intArrayOf(0), intArrayOf(0), intArrayOf(0), intArrayOf(0)))
                            // Records for any lift other than m_CodSelect are ignored and do not
                            // signal Part, so they do not extend the wait.
                            if (myCodCmd[0] == m_CodSelect) {
                                // put instead of append, with the same result: a sorted key with
                                // replacement on repeats.
                                m_MesSelect.put(myCod[0], CMesDisp(myMes))

                                // Requires StatMove.s_StatMove to be set while a statistics
                                // selection runs, since it is dereferenced with !! before the try
                                // block.
                                StatMove.s_StatMove!!.m_NewProgr = m_LenSelect
                                StatMove.s_StatMove!!.m_StepProgr = myCod[0]
                                try {
                                    StatMove.s_StatMove!!.m_ProgressMove!!.post { try { StatMove.s_StatMove!!.Progress() } catch (e: Exception) { }}
                                } catch (e: Exception) {
                                    println("Progress")
                                }

                                if (m_EndSelect) {
                                    //выборка полная, если в номерах записей нет пропусков
                                    var iK = 0
                                    var fFull = true
                                    for (i1 in 0 until m_MesSelect.size()) {
                                        if (m_MesSelect.keyAt(i1) <= iK + 1)
                                            iK = m_MesSelect.keyAt(i1)
                                        else {
                                            fFull = false
                                            break
                                        }
                                    }
                                    if (fFull) {
                                        m_LockFulSelect.Set()
                                        Log.d(TAG, "CSendRemoteDisp HandlingData запрошенная запись выборки журнала статистики работы приводов Full")
                                    }

                                } else if (myCod[0] == m_LenSelect) {
                                    //на случай, когда пришло в последнем, а другие пакеты потерялись
                                    m_EndSelect = true
                                    var iK = 0
                                    var fEnd = false
                                    for (i1 in 0 until m_MesSelect.size()) {
                                        if (m_MesSelect.keyAt(i1) > iK + 1) {
                                            //запрос пропущенных записей
                                            for (iN in iK + 1 until m_MesSelect.keyAt(i1)) {
                                                val myReq = CMesDisp()
                                                // Missing statistics records are re-requested with
                                                // the selected lift code, one request per missing
                                                // number.
                                                myReq.Create_GetStatist(iN, m_CodSelect)
                                                SendMes(myReq)
                                            }
                                            fEnd = true
                                        }
                                        iK = m_MesSelect.keyAt(i1)
                                    }
                                    if (!fEnd) {
                                        m_LockFulSelect.Set()
                                        Log.d(TAG, "CSendRemoteDisp HandlingData запрошенная запись выборки журнала статистики работы приводов Full")
                                    }
                                }

                                m_LockPartSelect.Set()
                                Log.d(TAG, "CSendRemoteDisp HandlingData запрошенная запись выборки журнала статистики работы приводов Part")
                            }

                    }
                }
            }
        }
        // After the whole pack, the Tree screen is poked once through its RecyclerView when events
        // are queued, no close-link message was seen and Tree is not quitting. HandlingEvent runs
        // on that view's UI thread, and its exceptions are swallowed.
        if (Tree.s_InpEventQueue.size > 0 && !bEvent && !Tree.s_IsQuit) {
            if (Tree.s_Tree != null)
                try {
                    Tree.s_Tree!!.mRecyclerView.post {
                        try {
                            Tree.s_Tree!!.HandlingEvent()
                        } catch (ignored: Exception) {
                        }
                    }
                } catch (e: Exception) {
                    println("HandlingData - " +  e.message )
                }

        }
    }

    /**
     * Ends a running selection from another thread. m_TypSelect 0 matches no selection type, so
     * late records are dropped. m_ErrSelect makes the waiting method throw, and setting both
     * signals wakes its loop at once instead of after the timeout.
     */
    fun CancelSelect() {//отмена выборки
        Log.d(TAG, "CSendRemoteDisp CancelSelect")
        m_TypSelect = 0
        m_ErrSelect = true
        m_LockPartSelect.Set() //блокировка для отправки следующей части выборки
        m_LockFulSelect.Set() //блокировка для следующего вызова
    }

    /**
     * Blocks the calling thread until the statistics for aLen records of lift aCodLift are
     * complete or a 16-second wait fails. It must not run on the thread that feeds HandlingData,
     * or no record could arrive during the wait.
     */
    @Throws(ErrorXML::class)
    fun GetStaticticSelect(aCodLift: Int, aLen: Int) {//журнал работы привода
        Log.d(TAG, "CSendRemoteDisp GetStaticticSelect")
        try {
            var rc = false
            // State is set up and both signals are reset before the request is sent, so a record
            // or a stale signal from an earlier selection cannot end this one early.
            m_CodSelect = aCodLift
            m_LenSelect = aLen
            m_MesSelect.clear()
            m_TypSelect = tsStatistic
            m_ErrSelect = false
            m_EndSelect = false
            m_LockFulSelect.Reset()
            m_LockPartSelect.Reset()
            //выборка событий
            val myMes = CMesDisp()
            //отправка запроса на итератор
            myMes.Create_GetStatist(0, m_CodSelect)
            // The first request carries record number 0 and the lift code; the records then arrive
            // through type 36 in HandlingData.
            SendMes(myMes)
            //ждем результата
            do {
                // A failed wait for the next part ends the loop with rc false; otherwise Full is
                // polled with a zero timeout.
                if (!m_LockPartSelect.Wait(16, TimeUnit.SECONDS)) {
                    rc = false
                    break
                }
                rc = m_LockFulSelect.Wait(0, TimeUnit.SECONDS)
            } while (!rc)
            m_TypSelect = tsNone
            // Fails unless Full was reached, no cancel happened and the last record number
            // arrived. A cancel sets Full too, so m_ErrSelect is needed to tell it apart.
            if (!rc || m_ErrSelect || !m_EndSelect)
                throw ErrorXML("Statistics not received", 0)
        } catch (e: ErrorXML) {
            // Clears the selection type before rethrowing, so records arriving after the failure
            // are ignored.
            m_TypSelect = tsNone
            throw e
        }

    }

    /**
     * Collects aLen event-log records into m_MesSelect and throws ErrorXML when they are
     * incomplete. With aLen 0 or less it only empties m_MesSelect and returns without sending
     * anything or throwing.
     */
    @Throws(ErrorXML::class)
    fun GetLogSelect(aCodLift: Int, aLen: Int){//подъемник, количество

        Log.d(TAG, "CSendRemoteDisp GetLogSelect")
        m_MesSelect.clear()

        if (aLen>0)
        {
            m_CodSelect = aCodLift
            m_LenSelect = aLen
            m_TypSelect = tsLog
            m_ErrSelect = false
            m_EndSelect = false
            m_LockFulSelect.Reset()
            m_LockPartSelect.Reset()

        //выборка журнала

            //запрос параметров сеанса
            val myMes = CMesDisp()
            //создаем сообщение, заполняем, посылаем
            myMes.Create_GetEventLog(0)
            // Request with record number 0 starts the log selection; the records come back as
            // type-7 messages with nonzero record codes.
            SendMes(myMes)
            var rc = false
            // Each record that signals Part is consumed by resetting Part, so the next Wait blocks
            // until another record or the timeout. Full is then polled without waiting.
            while (m_LockPartSelect.Wait(16, TimeUnit.SECONDS)) {
                //блокировка для отправки следующей части выборки
                m_LockPartSelect.Reset()

                if (m_LockFulSelect.Wait(0, TimeUnit.SECONDS)){
                    rc = true
                    break
                }
            }

            //сбрасываем указатель чтения
                m_TypSelect = tsNone

            //отправить команду закрывающую итератор
            myMes.Create_CloseLog()
            // The closing request reuses myMes and is sent even when the selection timed out or
            // was cancelled, before any exception is thrown.
            SendMes(myMes)

            // Same completeness rule as the statistics selection: Full reached, not cancelled, and
            // the last record number seen.
            if (!rc || m_ErrSelect || !m_EndSelect)
                throw ErrorXML("Select of a journal is not received", 0)
        }
    }

    /**
     * Collects aLen error-log records for lift aCodLift through the type-41 branch, since it sets
     * m_TypSelect to taGetErrSel. It follows the same wait, close and throw pattern as
     * GetLogSelect and does nothing but clear m_MesSelect when aLen is 0 or less.
     */
    @Throws(ErrorXML::class)
    fun GetCheckPointSel(aCodLift: Int, aLen: Int) {//точки контроля

        Log.d(TAG, "CSendRemoteDisp GetCheckPointSel")
        m_MesSelect.clear()

        if (aLen>0) {
            m_CodSelect = aCodLift
            m_LenSelect = aLen
            m_TypSelect = taGetErrSel
            m_ErrSelect = false
            m_EndSelect = false
            m_LockFulSelect.Reset()
            m_LockPartSelect.Reset()

            //выборка точки контроля

            //запрос параметров сеанса
            val myMes = CMesDisp()

            //создаем сообщение, заполняем, посылаем
            //выборка ошибок
            myMes.Create_GetErr(0,aCodLift);
            // The opening request carries record number 0 and the lift code; missing records are
            // later re-requested per number by HandlingData.
            SendMes(myMes);

            var rc = false;
            // Resets Part on every wake-up and stops at the first successful Full poll; a failed
            // 16-second wait leaves rc false.
            while (m_LockPartSelect.Wait(16, TimeUnit.SECONDS))
            //блокировка для отправки следующей части выборки
                 {
                m_LockPartSelect.Reset();

                rc = m_LockFulSelect.Wait(0, TimeUnit.SECONDS);
                if (rc)
                    break;
            }

        //сбрасываем указатель чтения
        m_TypSelect = tsNone;

        //отправить команду закрывающую итератор
        myMes.Create_CloseErr();
        // The closing request for the error log is sent whether the selection succeeded or not.
        SendMes(myMes);

        // Throws when Full was not reached, the selection was cancelled, or the record numbered
        // aLen never arrived.
        if (!rc || m_ErrSelect || !m_EndSelect)
            throw ErrorXML("The selection state of control points not received", 0)
        }
    }

    /**
     * Fetches the list of voice sessions between aDatBeg and aDatEnd for lift aCodLift. The total
     * is unknown, so m_LenSelect stays 0 and only the type-61 record with code 0 completes the
     * list; no closing request is sent.
     */
    @Throws(ErrorXML::class)
    fun GetVoiceSelect(aDatBeg: Date, aDatEnd: Date, aCodLift: Int) {
        Log.d(TAG, "CSendRemoteDisp GetVoiceSelect")
        Log.d(TAG, "CSendRemoteDisp Clear")
        m_MesSelect.clear()
        m_CodSelect = aCodLift
        m_LenSelect = 0
        m_TypSelect = taGetVoiceSel
        m_ErrSelect = false
        m_EndSelect = false
        m_LockFulSelect.Reset()
        m_LockPartSelect.Reset()

        //выборка списка переговоров
        var rc = false
        val myMes = CMesDisp()
        Log.d(TAG, "CSendRemoteDisp Create_SelSaveVoice")
        myMes.Create_SelSaveVoice(aDatBeg, aDatEnd, aCodLift, 0)
        Log.d(TAG, "CSendRemoteDisp SendMes")
        SendMes(myMes)
        // Same wake, reset and poll cycle as the other selections; the list is complete only after
        // its terminating record arrives within 16 seconds of the previous one.
        while (m_LockPartSelect.Wait(16, TimeUnit.SECONDS)) {
            Log.d(TAG, "CSendRemoteDisp Reset")
            //блокировка для отправки следующей части выборки
            m_LockPartSelect.Reset()
            if (m_LockFulSelect.Wait(0, TimeUnit.SECONDS)) {
                Log.d(TAG, "CSendRemoteDisp rc = true")
                rc = true
                break
            }

        }
        Log.d(TAG, "CSendRemoteDisp tsNone")
        m_TypSelect = tsNone
        // Besides timeout and cancel, the check fails if the terminating record never set
        // m_EndSelect.
        if (!rc || m_ErrSelect || !m_EndSelect) {
            throw ErrorXML("The list of talks is not received", 0)
        }
    }

    /**
     * The ts* and ta* constants share one value space in m_TypSelect; values 0 to 4 are distinct,
     * and CancelSelect's 0 equals tsNone.
     */
    companion object {
        private const val TAG = "CSendRemoteDisp"

        const val taGetVoiceSel = 3         //выборка звуковых сеансов
        const val taGetErrSel = 4           //выборка журнала ошибок

        private const val serialVersionUID = 4856862922706712564L

        const val tsNone=0             //выборка не проводиться
        const val tsStatistic=1        //получение журнала статистики работы приводов
        const val tsLog=2            //выборка записей журнала событий
    }
}
