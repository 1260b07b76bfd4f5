/*
 * An activity that works as a remote console for a device: each key press is packed into a
 * four-byte body and sent as a control message through Tree.s_Send, and the replies that
 * HandlingPack takes from s_Queue are unpacked into two text lines for the Panel. onCreate
 * subscribes to the device, sends the Module key and a first remote request, and starts a 20 s
 * timer that repeats that request. Back leads to Stop, which runs Close on a worker thread to
 * unsubscribe, cancel the timers and clear the queue. The companion holds the state shared by
 * these steps: shift mode, send and receive flags, the quit flag and the two display lines.
 */
package lkds.asvt

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask
import lkds.alib.CMes
import lkds.alib.CMesDisp
import lkds.alib.CPackMes
import lkds.alib.InpMesQueue
import lkds.kspult.LUActivity
import lkds.smarttool.OnSwipeTouchListener
import lkds.kspult.R
import lkds.kspult.Tree

class ASvt : AppCompatActivity() {
    var mOnSwipeTouchListener: OnSwipeTouchListener? = null

    // Анимации нажатия.
    lateinit var mScaleUp: Animation
    lateinit var mScaleDown: Animation

    // Объявление GUI.
    var m_Panel: Panel? = null

    // Объявление временных переменных.
    var m_tmSend: Timer = Timer()
    var m_Send: Button? = null
    /**
     * Works like m_tmSend, but for the receive indicator: it runs Receive_Tick 200 ms after
     * HandlingPack schedules it.
     */
    var m_tmReceive: Timer = Timer()
    var m_Receive: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asvt)
        Log.d(TAG, "Create")

        // Инициализация GUI.
        m_Panel = findViewById<View>(R.id.Panel) as Panel
        m_Send = findViewById<View>(R.id.Send) as Button
        m_Receive = findViewById<View>(R.id.Receive) as Button
        // Every key view is cast straight from the layout, so a missing id or a different view
        // type makes onCreate throw before the key labels are set.
        m_Dspst = findViewById<View>(R.id.Dspst) as TwoFuncButton
        m_Entcall = findViewById<View>(R.id.Entcall) as TwoFuncButton
        m_Test = findViewById<View>(R.id.Test) as TwoFuncButton
        m_Dspin = findViewById<View>(R.id.Dspin) as TwoFuncButton
        m_Selout = findViewById<View>(R.id.Setout) as TwoFuncButton
        m_6 = findViewById<View>(R.id.F6) as TwoFuncButton
        m_On = findViewById<View>(R.id.On) as TwoFuncButton
        m_Up = findViewById<View>(R.id.Up) as TwoFuncButton
        m_Down = findViewById<View>(R.id.Down) as TwoFuncButton
        m_Off = findViewById<View>(R.id.Off) as TwoFuncButton
        m_Goback = findViewById<View>(R.id.Goback) as TwoFuncButton
        m_Enter = findViewById<View>(R.id.Enter) as TwoFuncButton
        m_Module = findViewById<View>(R.id.Module) as FuncButton
        m_Func = findViewById<View>(R.id.Func) as FuncButton
        m_Set = findViewById<View>(R.id.Set) as FuncButton
        m_Shift = findViewById(R.id.Shift)

        // Инициализация GUI ПКУ.
        m_Dspst!!.set("7", "DISP", "STATE")
        m_Entcall!!.set("8", "ENT", "CALL")
        m_Test!!.set("9", "TEST", "")
        m_Dspin!!.set("4", "DISP IN", "")
        m_Selout!!.set("5", "SET OUT", "")
        m_6!!.set("6", "", "")
        m_On!!.set("1", "ON", "")
        m_Up!!.set("2", "UP", "")
        m_Down!!.set("3", "DOWN", "")
        m_Off!!.set("0", "OFF", "")
        m_Goback!!.set("GO ON", "GO BACK", "")
        m_Enter!!.set("CLEAR", "ENTER", "")
        m_Module!!.set("MODULE")
        m_Func!!.set("FUNC")
        m_Set!!.set("SET")

        // Инициализация статических переменных.
        s_ASvt = this
        s_Shift = false
        s_Line1 = ""
        s_Line2 = ""
        s_OnReceive = false
        s_OnSend = false
        s_IsQuit = false

        try {
            // Инициализация подписки приборов.
            val aIdentDB: Int = getIntent().getIntExtra("identDB", 0)
            val aMessage = CMesDisp()
            aMessage.Create_SubscMsg(aIdentDB, 1)
            Tree.s_Send.SendMes(aMessage)

            // ПКУ: Модуль.
            PutKey('M')

            // Отправка первоначального запроса.
            SendMes(CMes.askFromMain(CMes.askFromMain.amRemote), null, 0, ASvt.Duration)

            // Включение таймера подписки.
            m_tmSubscrib.schedule(Subscrib_Tick(), 20000L, 20000L)
        } catch (E: Exception) {
            // The sends need LUActivity.s_Lift: without it the console ends, as ATool does.
            println("ASvt.onCreate - " + E.message)
            finish()
        }

        // The swipe listener is attached to the root layout and gets this activity as its host.
        mOnSwipeTouchListener = OnSwipeTouchListener(this, findViewById(R.id.rl_asvt),this )

        // Both animations are loaded after the try block, so they are ready even when onCreate
        // fails and calls finish.
        mScaleUp = AnimationUtils.loadAnimation(s_ASvt, R.anim.scale_up )
        mScaleDown = AnimationUtils.loadAnimation(s_ASvt,R.anim.scale_down)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.d(TAG, "On Create Options Menu")
        // Returning true lets the menu be shown, but no items are added to it.
        return true
    }

    override fun onDestroy() {
        // Закрытие таймеров.
        m_tmSend.cancel()
        m_tmReceive.cancel()
        m_tmSubscrib.cancel()
        // The static reference is cleared only if it still points to this instance, so destroying
        // an old activity does not clear a newer one.
        if (s_ASvt === this) s_ASvt = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
        Log.d(TAG, "On Back Pressed")
        Stop()
    }

    /**
     * Close sends messages and calls finish, and here it runs on its own thread rather than the
     * caller's.
     */
    fun Stop() {
        Log.d(TAG, "Stop")

        // Закрытие формы в отдельном потоке.
        val thr: Thread = object : Thread() {
            override fun run() {
                Close()
            }
        }
        thr.start()
    }

    fun Close() {
        Log.d(TAG, "Close")
        // The quit flag is set before the requests below, so the SendMes calls here do not post
        // another SendPack to the UI thread.
        s_IsQuit = true

        // Отписка от приборов.
        val aMessage = CMesDisp()
        aMessage.Create_SubscMsg(LUActivity.s_Lift!!.m_IdentDB, 0)
        Tree.s_Send.SendMes(aMessage)
        // After the unsubscribe, one last remote request carries a fixed four-byte body with
        // duration 0; the two earlier sends run before the timers are cancelled and the queue is
        // cleared.
        SendMes(CMes.askFromMain(CMes.askFromMain.amRemote), byteArrayOf(47, 3, 0, 0), 4, 0)

        // Закрытие таймеров.
        m_tmSend.cancel()
        m_tmReceive.cancel()
        m_tmSubscrib.cancel()
        s_Queue.Clear()

        // Закрытие формы.
        s_ASvt = null
        finish()
    }

    fun Message(aMessage: String?) {
        Log.d(TAG, "Message")
        Toast.makeText(this, aMessage, Toast.LENGTH_LONG).show()
    }

    /**
     * When the link breaks, the message is written to standard output and also shown as a toast,
     * then the console is closed through Stop.
     */
    fun ClrRemote() {
        val aLinkBreak: String = getString(R.string.LinkBreak)
        println(aLinkBreak)
        Message(getString(R.string.LinkBreak))
        Stop()
    }

    fun SendPack() {
        Log.d(TAG, "Send Pack")
        // The flag works as a debounce: it is true from the moment a Send_Tick is built until it
        // runs 200 ms later, so many sends in that time schedule only one tick.
        if (!s_OnSend) {
            m_tmSend.schedule(Send_Tick(), 200L)
            m_Send!!.invalidate()
        }
    }

    // Метод 'SendMes'.
    // Отправка сообщения.
    fun SendMes(
        aAsk: CMes.askFromMain?,
        aBody: ByteArray?,
        aLen: Int,
        aDuration: Int
    ) {
        // Two steps happen here: unless quitting, the send indicator is posted to the UI thread
        // through s_ASvt; then the message is always built and sent.
        Log.d(TAG, "Send Mes")
        if (!s_IsQuit) {
            try {
                // Any exception from the null assertions or from post is only printed, so a
                // missing activity does not stop the message from being sent.
                s_ASvt!!.m_Send!!.post(Runnable { s_ASvt!!.SendPack() })
            } catch (E: Exception) {
                val aInfo: String = "SendPack - " + E.message
                println(aInfo)
            }
        }

        // Отправка контрольного сообщения.
        val aUM: Int = LUActivity.s_Lift!!.m_NumUM
        val aSLOT: Int = LUActivity.s_Lift!!.m_NumSLOT
        val aAdrMC: Int = LUActivity.s_Lift!!.m_pDev.m_AdrBus
        val aType = CMes.typMes(CMes.typMes.tmGetSostD)
        // aAsk is asserted non-null. The message is wrapped in a CPackMes, and the pack's length
        // and body become the payload of a CMesDisp send message for the lift's device id.
        val aMes = CMes(aUM, aSLOT, 255, 15, aAdrMC, aType, aAsk!!, aBody, aLen, aDuration)
        val aPack = CPackMes()
        aPack.AddMes(aMes)
        val aMessage = CMesDisp()
        aMessage.Create_SendMsg(LUActivity.s_Lift!!.m_IdentDB, 8, aPack.Len(), aPack.Body())
        Tree.s_Send.SendMes(aMessage)
    }

    // Метод 'SetTextLine'.
    // Установка значений текстовой строки для вывода.
    fun SetTextLine(aLine1: String, aLine2: String) {
        Log.d(TAG, "Send Text Line")
        s_Line1 = aLine1
        s_Line2 = aLine2
        m_Panel!!.invalidate()
    }

    // Метод 'HandlingPack'.
    // Обработка принятой очереди управляющих сообщений.
    fun HandlingPack() {
        Log.d(TAG, "HandlingPack")
        // Uses the same 200 ms debounce as SendPack, with s_OnReceive and Receive_Tick.
        if (!s_OnReceive) {
            m_tmReceive.schedule(Receive_Tick(), 200L)
            m_Receive!!.invalidate()
        }
        val aMes = CMes()
        // Read fills the same CMes object on each pass and the loop runs until it returns false,
        // which empties the queue; only remote replies of length 54 are shown, and other messages
        // are dropped.
        while (s_Queue.Read(aMes)) {
            Log.d(TAG, "HandlingPack sQueue Read Mes")
            if (aMes.m_iAsk.m_Value == CMes.askFromMain.amRemote && aMes.Len() == 54) {
                // Декодирование принятых данных из 'windows-1251'.
                val aByte = byteArrayOf(
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                )
                // Each pass takes four values at i*4+2 to i*4+5, uses 6 bits of each, and writes
                // 24 bits as three bytes. For example, at(2)=0x01 and at(3)=0x02 give byte 0 =
                // 0x01 | ((0x02 and 3) shl 6) = 0x81. Eleven passes fill 33 bytes; bytes 33 to 39
                // stay zero.
                var aIndex = 0
                for (i in 0..10) {
                    aByte[aIndex] = ((aMes.at(i * 4 + 2) and 63) or (aMes.at(i * 4 + 3) and 3 shl 6)).toByte()
                    Log.d(TAG, "Byte = " + Arrays.toString(aByte))
                    aIndex++
                    aByte[aIndex] = (aMes.at(i * 4 + 3) and 60 shr 2 or (aMes.at(i * 4 + 4) and 15 shl 4)).toByte()
                    Log.d(TAG, "Byte = " + Arrays.toString(aByte))
                    aIndex++
                    aByte[aIndex] = (aMes.at(i * 4 + 4) and 48 shr 4 or (aMes.at(i * 4 + 5) and 63 shl 2)).toByte()
                    Log.d(TAG, "Byte = " + Arrays.toString(aByte))
                    aIndex++
                }
                val aStr: String = Charset.forName("windows-1251").decode(ByteBuffer.wrap(aByte)).toString()

                // Вывод данных на экран.
                SetTextLine(aStr.substring(0, 16), aStr.substring(16))
            }
        }
    }

    fun PutKey(aKey: Char) {
        Log.d(TAG, "Put Key")
        // The key code is split into 6-bit pieces, the same layout HandlingPack unpacks. For 'M'
        // (77): 77 and 63 = 13, and (77 and 192) shr 6 = 1, so the body is [13, 1, 0, 0]. Bits
        // above 7 are lost.
        val aLen = 4
        val aBody = byteArrayOf(
            (aKey.code and 63).toByte(),
            ((aKey.code and 192) shr 6).toByte(),
            0,
            0,
        )
        SendMes(CMes.askFromMain(CMes.askFromMain.amRemote), aBody, aLen, ASvt.Duration)
    }

    // Объявление элемента "Module".
    var m_Module: FuncButton? = null
    fun onClickModule(v: View?) {
        Log.d(TAG, "Click Module")
        PutKey('M')
        m_Module!!.startAnimation(mScaleUp)
        m_Module!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Dspst".
    var m_Dspst: TwoFuncButton? = null
    fun onClickDspst(v: View?) {
        Log.d(TAG, "Click Dspst")
        // The key handlers below follow one pattern: send the shifted code when s_Shift is set, or
        // else the plain code, then play the press animation.
        if (s_Shift) PutKey('X') else PutKey('7')
        m_Dspst!!.startAnimation(mScaleUp)
        m_Dspst!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Entcall".
    var m_Entcall: TwoFuncButton? = null
    fun onClickEntcall(v: View?) {
        Log.d(TAG, "Click Entcall")
        if (s_Shift) PutKey('Y') else PutKey('8')
        m_Entcall!!.startAnimation(mScaleUp)
        m_Entcall!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Test".
    var m_Test: TwoFuncButton? = null
    fun onClickTest(v: View?) {
        Log.d(TAG, "Click Test")
        if (s_Shift) PutKey('H') else PutKey('9')
        m_Test!!.startAnimation(mScaleUp)
        m_Test!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Func".
    var m_Func: FuncButton? = null
    fun onClickFunc(v: View?) {
        Log.d(TAG, "Click Func")
        PutKey('F')
        m_Func!!.startAnimation(mScaleUp)
        m_Func!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Dspin".
    var m_Dspin: TwoFuncButton? = null
    fun onClickDspin(v: View?) {
        Log.d(TAG, "Click Dspin")
        if (s_Shift) PutKey('e') else PutKey('4')
        m_Dspin!!.startAnimation(mScaleUp)
        m_Dspin!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Selout".
    var m_Selout: TwoFuncButton? = null
    fun onClickSetout(v: View?) {
        Log.d(TAG, "Click Setout")
        if (s_Shift) PutKey('f') else PutKey('5')
        m_Selout!!.startAnimation(mScaleUp)
        m_Selout!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "6".
    var m_6: TwoFuncButton? = null
    fun onClickF6(v: View?) {
        Log.d(TAG, "Click F6")
        if (s_Shift) PutKey('R') else PutKey('6')
        m_6!!.startAnimation(mScaleUp)
        m_6!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Set".
    var m_Set: FuncButton? = null
    fun onClickSet(v: View?) {
        Log.d(TAG, "Click Set")
        PutKey('S')
        m_Set!!.startAnimation(mScaleUp)
        m_Set!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "On".
    var m_On: TwoFuncButton? = null
    fun onClickOn(v: View?) {
        Log.d(TAG, "Click On")
        if (s_Shift) PutKey('b') else PutKey('1')
        m_On!!.startAnimation(mScaleUp)
        m_On!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Up".
    var m_Up: TwoFuncButton? = null
    fun onClickUp(v: View?) {
        Log.d(TAG, "Click Up")
        if (s_Shift) PutKey('c') else PutKey('2')
        m_Up!!.startAnimation(mScaleUp)
        m_Up!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Down".
    var m_Down: TwoFuncButton? = null
    fun onClickDown(v: View?) {
        Log.d(TAG, "Click Down")
        if (s_Shift) PutKey('d') else PutKey('3')
        m_Down!!.startAnimation(mScaleUp)
        m_Down!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Off".
    var m_Off: TwoFuncButton? = null
    fun onClickOff(v: View?) {
        Log.d(TAG, "Click Off")
        if (s_Shift) PutKey('a') else PutKey('0')
        m_Off!!.startAnimation(mScaleUp)
        m_Off!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Goback".
    var m_Goback: TwoFuncButton? = null
    fun onClickGoback(v: View?) {
        Log.d(TAG, "Click Goback")
        if (s_Shift) PutKey('<') else PutKey('>')
        m_Goback!!.startAnimation(mScaleUp)
        m_Goback!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Enter".
    var m_Enter: TwoFuncButton? = null
    fun onClickEnter(v: View?) {
        Log.d(TAG, "Click Enter")
        // With shift on, this sends carriage return 0x0D, giving body [13, 0, 0, 0]; otherwise it
        // sends 0x7F, giving [63, 1, 0, 0].
        if (s_Shift) PutKey(0x0D.toChar()) else PutKey(0x7F.toChar())
        m_Enter!!.startAnimation(mScaleUp)
        m_Enter!!.startAnimation(mScaleDown)
    }

    // Объявление элемента "Shift".
    var m_Shift: ShiftButton? = null
    fun onClickShift(v: View?) {
        Log.d(TAG, "Click Shift")
        // Shift only changes local state and sends nothing; the twelve two-function keys are
        // redrawn so that they can show the labels of the new mode.
        s_Shift = !s_Shift
        m_Dspst!!.invalidate()
        m_Entcall!!.invalidate()
        m_Test!!.invalidate()
        m_Dspin!!.invalidate()
        m_Selout!!.invalidate()
        m_6!!.invalidate()
        m_On!!.invalidate()
        m_Up!!.invalidate()
        m_Down!!.invalidate()
        m_Off!!.invalidate()
        m_Goback!!.invalidate()
        m_Enter!!.invalidate()
        // When the lift denies access 9, Enter is disabled while shift is on and enabled again
        // when shift is turned off.
        if ((!LUActivity.s_Lift!!.EnableAccess(9))) {
            m_Enter!!.isEnabled = !s_Shift
        }
        m_Shift!!.startAnimation(mScaleUp)
        m_Shift!!.startAnimation(mScaleDown)
    }

    /**
     * The constructor raises the flag as the task is built, which closes the debounce window
     * before the timer is even scheduled; run clears it on the timer thread.
     */
    inner class Receive_Tick : TimerTask {
        constructor() : super() {
            s_OnReceive = true
        }

        override fun run() {
            Log.d(TAG, "Receive Tick")
            s_OnReceive = false
            try {
                // run is not on the UI thread, so the redraw is posted to the view; any exception
                // is only printed.
                m_Receive!!.post(Runnable { m_Receive!!.invalidate() })
            } catch (E: Exception) {
                val aInfo: String = "InvalidateReceive - " + E.message
                println(aInfo)
            }
        }
    }

    inner class Send_Tick : TimerTask {
        constructor() : super() {
            s_OnSend = true
        }

        override fun run() {
            Log.d(TAG, "Send Tick")
            s_OnSend = false
            try {
                m_Send!!.post(Runnable { m_Send!!.invalidate() })
            } catch (E: Exception) {
                val aInfo: String = "InvalidateSend - " + E.message
                println(aInfo)
            }
        }
    }

    // Таймер подписки.
    var m_tmSubscrib: Timer = Timer()

    inner class Subscrib_Tick : TimerTask() {
        override fun run() {
            Log.d(TAG, "Subscrib Tick")
            // Each tick repeats the first remote request from onCreate, with no body and the
            // default duration.
            SendMes(CMes.askFromMain(CMes.askFromMain.amRemote), null, 0, ASvt.Duration)
        }
    }

    companion object {
        // Тег.
        var TAG: String = "ASvt"

        // Длительность по умолчанию для отправляемых сообщений.
        const val Duration: Int = 65

        // Объявление статических переменных.
        var s_ASvt: ASvt? = null
        var s_Shift = false
        var s_OnReceive = false
        var s_OnSend = false
        var s_IsQuit = false

        // Очередь.
        var s_Queue: InpMesQueue = InpMesQueue()

        // Строки текста для вывода на панель.
        var s_Line1: String = ""
        var s_Line2: String = ""
    }
}
