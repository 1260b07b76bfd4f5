/*
 * Sends remote key presses to a lift device and shows its replies. Each button tap becomes a
 * four-byte remote message sent through Tree.s_Send. HandlingPack drains s_Queue and turns each
 * reply into either two text lines or a 32-bit state mask for the Panel view. The activity
 * subscribes in onCreate, repeats an empty remote request every 20 s, and copies the mask into a
 * short history every 500 ms while in graphic mode. Display state lives in the companion object,
 * and s_ATool points at the live instance so timer threads can post view work to it; Close undoes
 * the subscription, stops the timers and clears s_Queue.
 */
package lkds.atool

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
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

class ATool : AppCompatActivity() {
    /**
     * These views are filled by findViewById in onCreate, so every later `!!` on them assumes
     * onCreate has run.
     */
    var m_Panel : Panel? = null;
    var m_Send : Button? = null;
    var m_Receive : Button? = null;
    var m_MP : FuncButton? = null;
    var m_Address : FuncButton? = null;
    //-------------------------------------------------------------------
    var m_Version : TwoFuncButton? = null;
    var m_Sost : TwoFuncButton? = null;
    var m_Level : TwoFuncButton? = null;
    var m_ClrLU : TwoFuncButton? = null;
    //-------------------------------------------------------------------
    var m_NVRAMr : TwoFuncButton? = null;
    var m_UB : TwoFuncButton? = null;
    var m_Point : TwoFuncButton? = null;
    var m_NVRAMw : TwoFuncButton? = null;
    var m_Key2 : TwoFuncButton? = null;
    //-------------------------------------------------------------------
    var m_On : TwoFuncButton? = null;
    var m_Next : TwoFuncButton? = null;
    var m_Prev : TwoFuncButton? = null;
    var m_Off : TwoFuncButton? = null;
    //--------------------------------------------------------------------------------
    var m_tmScroll : Timer = Timer();
    var m_tmSend : Timer = Timer();
    var m_tmReceive : Timer = Timer();
    var m_tmSubscrib : Timer = Timer();
    //--------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_atool);
        m_Panel = findViewById<View>(R.id.Panel) as Panel;
        m_Send = this.findViewById<View>(R.id.Send) as Button;
        m_Receive = this.findViewById<View>(R.id.Receive) as Button;
        m_MP = this.findViewById<View>(R.id.MP) as FuncButton;
        m_Address = this.findViewById<View>(R.id.Address) as FuncButton;
        //-------------------------------------------------------------------
        m_Version = this.findViewById<View>(R.id.Version) as TwoFuncButton;
        m_Sost = this.findViewById<View>(R.id.Sost) as TwoFuncButton;
        m_Level = this.findViewById<View>(R.id.Level) as TwoFuncButton;
        m_ClrLU = this.findViewById<View>(R.id.ClrLU) as TwoFuncButton;
        //-------------------------------------------------------------------
        m_NVRAMr = this.findViewById<View>(R.id.NVRAMr) as TwoFuncButton;
        m_UB = this.findViewById<View>(R.id.UB) as TwoFuncButton;
        m_Point = this.findViewById<View>(R.id.Point) as TwoFuncButton;
        m_NVRAMw = this.findViewById<View>(R.id.NVRAMw) as TwoFuncButton;
        m_Key2 = this.findViewById<View>(R.id.Key2) as TwoFuncButton;
        //-------------------------------------------------------------------
        m_On = this.findViewById<View>(R.id.On) as TwoFuncButton;
        m_Next = this.findViewById<View>(R.id.Next) as TwoFuncButton;
        m_Prev = this.findViewById<View>(R.id.Prev) as TwoFuncButton;
        m_Off = this.findViewById<View>(R.id.Off) as TwoFuncButton;
        //---Shift---------------------------------------------------------------------------
        m_Shift = this.findViewById<ShiftButton>(R.id.Shift);
        //-------------------------------------------------------------------
        m_MP!!.set("","","");
        m_Address!!.set(getString(R.string.Enter),getString(R.string.Address),"");
        //-------------------------------------------------------------------
        m_Version!!.set(getString(R.string.Request),getString(R.string.Version),getString(R.string.Reset),"S-tool");
        m_Sost!!.set("7","",getString(R.string.Status),"");
        m_Level!!.set("8","", getString(R.string.Floors),"");
        m_ClrLU!!.set("9","", getString(R.string.Reset),getString(R.string.Bloks));
        //-------------------------------------------------------------------
        m_NVRAMr!!.set("6","", getString(R.string.Read),"NVRAM");
        m_UB!!.set("5","", getString(R.string.Sensors),getString(R.string.SD));
        m_Point!!.set("4","", getString(R.string.Contr),getString(R.string.Points));
        m_NVRAMw!!.set("3","", getString(R.string.Write),"NVRAM");
        m_Key2!!.set("2","","Default","NVRAM");
        //-------------------------------------------------------------------
        m_On!!.set("1","", getString(R.string.TurnOn),getString(R.string.Lift));
        m_Next!!.set(">>","",getString(R.string.Read),"RAM");
        m_Prev!!.set("<<","","","");
        //-------------------------------------------------------------------
        m_Off!!.set("0","",getString(R.string.TurnOff),getString(R.string.Lift));
        //--------------------------------------------------
        s_ATool = this@ATool;
        m_BitMask = 0;
        s_Shift = false;
        s_Line1 = "";
        s_Line2 = "";
        s_Grafic = false;
        s_Kvalifat = 0.toChar();
        s_NumBit = 1;
        s_OnReceive = false;
        s_OnSend = false;
        s_IsQuit = false;
        //--Subscribe and request the first screen
        try {
            var aSubsc = CMesDisp();
            // The same subscription call is sent with 1 here and with 0 in Close. If
            // LUActivity.s_Lift is null, the `!!` throws, the catch prints the message and the
            // activity finishes.
            aSubsc.Create_SubscMsg(LUActivity.s_Lift!!.m_IdentDB,1);
            Tree.s_Send.SendMes(aSubsc);
            // The first refresh runs after 20 s and then every 20 s. Scroll ticks start after 500
            // ms and repeat every 500 ms.
            m_tmSubscrib.schedule(Subscrib_Tick(),20000,20000);
            m_tmScroll.schedule(Scroll_Tick(),500,500);
            // This is the same key as an unshifted Version tap, so the first screen is requested
            // without user input. PutKey spreads the two codes over three bytes after 0x2D. The
            // low nibble of aXX goes to bits 2..5 of the first byte, whose low two bits are forced
            // to 3. The high nibble of aXX goes to bits 0..3 of the second byte, and the low two
            // bits of aYY to its bits 4..5. The top six bits of aYY make the third byte. For 255
            // and 240 this gives 0x3F, 0x0F, 0x3C.
            PutKey(255,240);
            // An empty-body remote request, identical to what Subscrib_Tick repeats.
            SendMes(CMes.askFromMain(CMes.askFromMain.amRemote),null,0,Duration);
        } catch (aExc : Exception) {
            System.out.println("ATool.onCreate - "+aExc.message);
            finish();
        }
        //------------------------------------------------------
        mOnSwipeTouchListener = OnSwipeTouchListener(this, findViewById(R.id.rl_atool),this);
        //------------------------------------------------------
        mScaleUp = AnimationUtils.loadAnimation(s_ATool, R.anim.scale_up);
        mScaleDown = AnimationUtils.loadAnimation(s_ATool, R.anim.scale_down);
        //------------------------------------------------------
    }
    // BACK ---------------------------------------------------------------------------------------------------------------------------------------------
    override fun onBackPressed() {
        // super.onBackPressed finishes the activity first, and Stop then runs the cleanup on
        // another thread.
        super.onBackPressed();
        overridePendingTransition(R.anim.alpha_back_pressed,R.anim.animate_back_pressed);
        Stop();
    }
    //---------------------------------------------------------------------------------------------------------------
    fun Stop() {
       // Close runs on a plain new thread, so its sends, timer cancels and finish happen off the
       // UI thread, possibly after the activity has begun finishing.
       Thread(Runnable {Close()}).start();
    }
    //--------------------------------------------------------------------------------
    fun Close() {
        // s_IsQuit is raised before the sends below, so SendMes skips posting SendPack during
        // shutdown. An older instance closing late leaves a newer instance's flag and s_ATool
        // alone.
        if (s_ATool === this) s_IsQuit = true;
        //----Stop Subscrb
        var aMesSubsc = CMesDisp();
        aMesSubsc.Create_SubscMsg(LUActivity.s_Lift!!.m_IdentDB,0);
        Tree.s_Send.SendMes(aMesSubsc);
        //---Break AToolTask
        SendMes(CMes.askFromMain(CMes.askFromMain.amRemote),byteArrayOf(47,3,0,0),4,0);
        //---Stop Tasks
        m_tmScroll.cancel();
        m_tmSend.cancel();
        m_tmReceive.cancel();
        m_tmSubscrib.cancel();
        // s_Queue is shared by all instances, so it is cleared to keep this session's messages
        // from the next one.
        //--End Thread--------
        if (s_ATool === this) {
            s_Queue.Clear();
            s_ATool = null;
        }
        finish();
        return;
    }
    //*****************************************************************************
    override fun onDestroy() {
        // This repeats Close's cancels because onDestroy can run without Close. A second cancel on
        // a java.util.Timer has no effect.
        m_tmScroll.cancel();
        m_tmSend.cancel();
        m_tmReceive.cancel();
        m_tmSubscrib.cancel();
        // Guarded so that a newer instance already stored in s_ATool is not cleared.
        if (s_ATool === this) s_ATool = null;
        super.onDestroy();
    }

    /**
     * Shows a long toast. ClrRemote uses it to report a lost link.
     */
    fun Message(aMessage : String?) {
        Toast.makeText(this@ATool,aMessage, Toast.LENGTH_LONG).show();
    }

/**
 * Stores both lines in the companion fields, then invalidates m_Panel so it redraws with them.
 */
fun SetTextLine(aLine1 : String,aLine2 : String) {
    s_Line1 = aLine1;
    s_Line2 = aLine2;
    m_Panel!!.invalidate();
}
//-------------------------------------------------------------------------------
fun SetGrafic(aGrafics : Boolean) {
    // Acts only when the mode changes. Entering graphic mode zeroes all mxSost history entries and
    // blanks s_Line2, so old samples and text are not drawn with new data. Leaving it only
    // redraws.
    if (!s_Grafic&&aGrafics) {
        s_Grafic = aGrafics;
        var aI = s_Sost.size;
        while (aI > 0) s_Sost[--aI] = 0;
        s_Line2 = ""
        m_Panel!!.invalidate();
    } else if (s_Grafic&&!aGrafics) {
        s_Grafic = aGrafics;
        m_Panel!!.invalidate();
    }
}
//---Push a new state into the history----------------------------------------------------
fun SetSost(aSost : Int) {
    // Shifts the history one place toward the end, dropping s_Sost[mxSost-1], and stores the
    // newest value at index 0. For example, [a,b,c,d,e,f,g,h] becomes [aSost,a,b,c,d,e,f,g].
    var aI = mxSost-1;
    while (aI>0) { s_Sost[aI] = s_Sost[aI-1]; --aI; }
    s_Sost[0] = aSost;
    m_Panel!!.invalidate();
}
//--------------------------------------------------------------------------------
fun SetIncNumBit() {
    // Keeps s_NumBit in 1..32: at 32 it is set to 0 and then incremented, so 32 wraps to 1.
    if (s_NumBit==32) s_NumBit = 0;
    ++s_NumBit;
    m_Panel!!.invalidate();
}
//--------------------------------------------------------------------------------
fun SetDecNumBit() {
    // The mirror of SetIncNumBit: 1 becomes 33 and is then decremented, so 1 wraps to 32.
    if (s_NumBit==1) s_NumBit = 33;
    --s_NumBit;
    m_Panel!!.invalidate();
}
//--------------------------------------------------------------------------------
fun SetPosNumBit(aDigit : Int) {
    // Digits build a number of up to two digits, and a result above 32 restarts from the new
    // digit, or keeps the old number when that digit is 0. Example: 1 then 2 gives 12, while
    // 3 then 5 gives 35, which is replaced by 5, and 4 then 0 stays 4.
    s_NumBit = s_NumBit*10+aDigit;
    if (s_NumBit>32) s_NumBit = if (aDigit != 0) aDigit else s_NumBit/10;
    m_Panel!!.invalidate();
}
//-------------------------------------------------------------------------------
fun SetKvalifat(aKvalifat : Char) {
    //--Reset Sost
    if (s_Kvalifat!=aKvalifat) {
        // A different qualifier letter zeroes every history entry, while the same letter keeps it.
        // This method does not invalidate the panel itself.
        s_Kvalifat = aKvalifat;
        var aI = s_Sost.size;
        while (aI-- > 0) s_Sost[aI] = 0;
    }
}
//-------------------------------------------------------------------------------------------------------------------------------------------------
fun InvertShift() {
    // Shift is one-shot: most handlers call this again after sending their shifted code. Every
    // two-function button is invalidated so it redraws under the new s_Shift.
    s_Shift = !s_Shift;
    m_Version!!.invalidate();
    m_Sost!!.invalidate();
    m_Level!!.invalidate();
    m_ClrLU!!.invalidate();
    m_NVRAMr!!.invalidate();
    m_UB!!.invalidate();
    m_Point!!.invalidate();
    m_NVRAMw!!.invalidate();
    m_Key2!!.invalidate();
    m_On!!.invalidate();
    m_Next!!.invalidate();
    m_Prev!!.invalidate();
    m_Off!!.invalidate();
    // When EnableAccess(11) is false, ClrLU, NVRAMw, Key2, Off and On are disabled while shift is
    // on and enabled again once it goes off.
    if (!LUActivity.s_Lift!!.EnableAccess(11)) {
        m_ClrLU!!.isEnabled = !s_Shift;
        m_NVRAMw!!.isEnabled = !s_Shift;
        m_Key2!!.isEnabled = !s_Shift;
        m_Off!!.isEnabled = !s_Shift;
        m_On!!.isEnabled = !s_Shift;
    }
}
//-------------------------------------------------------------------------------------------------------------------------------------------------
fun onClickShift(v : View?) {
    // The Shift button only toggles the mode and sends no key.
    InvertShift();
    m_Shift!!.startAnimation(mScaleUp);
    m_Shift!!.startAnimation(mScaleDown);
}

    //------------------------------------------------------------------------------
    fun onClickMP(v : View?) {
        // Pattern for the handlers below: in shift mode a handler sends its shifted code, if it
        // has one, and leaves shift. MP, Address, On and Prev only cancel shift. Unshifted, MP
        // sends 0x7C twice.
        if (s_Shift) InvertShift() else PutKey(0x7C,0x7C);
        m_MP!!.startAnimation(mScaleUp);m_MP!!.startAnimation(mScaleDown);
    }
    //------------------------------------------------------------------------------
    fun onClickAddress(v : View?) {
        if (s_Shift) InvertShift() else PutKey(0xF1,0xF0);
        m_Address!!.startAnimation(mScaleUp);m_Address!!.startAnimation(mScaleDown);
    }
    //***************************************************************************************************************************************************
    fun onClickVersion(v : View?) {
        // Version ignores graphic mode. Unshifted it sends the same code as onCreate's first
        // request.
        if (s_Shift) {
            PutKey(240,240);InvertShift();
        } else PutKey(255,240);
        m_Version!!.startAnimation(mScaleUp);m_Version!!.startAnimation(mScaleDown);
    }
    //-----------------------------------------------------------------------------------------
    fun onClickSost(v : View?) {
        // Digit buttons work in one of two ways. In text mode they send their digit with 240
        // (0xF0) as the second code. In graphic mode the digit is typed into s_NumBit through
        // SetPosNumBit.
        if (s_Shift) {
            PutKey(0xf8,0xf8);
            InvertShift();
        } else if (!s_Grafic) PutKey(7,240); else SetPosNumBit(7);
        m_Sost!!.startAnimation(mScaleUp);m_Sost!!.startAnimation(mScaleDown);
    }
    //--------------------------------------------------------------------------------
    fun onClickLevel(v : View?) {
        if (s_Shift) {
            PutKey(0xfD,0xfD);
            InvertShift();
        } else if (!s_Grafic) PutKey(8,240); else SetPosNumBit(8);
        m_Level!!.startAnimation(mScaleUp);m_Level!!.startAnimation(mScaleDown);
    }
    //------------------------------------------------------------------------------------
    fun onClickClrLU(v : View?) {
        if (s_Shift) {
            PutKey(0x79,0xf8);
            InvertShift();
        } else if (!s_Grafic) PutKey(9,240); else SetPosNumBit(9);
        m_ClrLU!!.startAnimation(mScaleUp); m_ClrLU!!.startAnimation(mScaleDown);
    }
    //-----------------------------------------------------------------------------------------
    fun onClickNVRAMr(v : View?) {
        if (s_Shift) {
            PutKey(0xF3,0xF3);
            InvertShift();
        } else if (!s_Grafic) PutKey(6,240); else SetPosNumBit(6);
        m_NVRAMr!!.startAnimation(mScaleUp); m_NVRAMr!!.startAnimation(mScaleDown);
    }
    //--------------------------------------------------------------------------------------
    fun onClickUB(v : View?) {
        if (s_Shift) {
            PutKey(0xFE,0xFE);
            InvertShift();
        } else if (!s_Grafic) PutKey(5,240); else SetPosNumBit(5);
        m_UB!!.startAnimation(mScaleUp); m_UB!!.startAnimation(mScaleDown);
    }
    //-------------------------------------------------------------------------------------------------
    fun onClickPoint(v : View?) {
        if (s_Shift) {
            PutKey(0xF7,0xF7);
            InvertShift();
        } else if (!s_Grafic) PutKey(4,240); else SetPosNumBit(4);
        m_Point!!.startAnimation(mScaleUp);
        m_Point!!.startAnimation(mScaleDown);
    }
    //------------------------------------------------------------------------------
    fun onClickNVRAMw(v : View?) {
        if (s_Shift) {
            this@ATool.PutKey(0x76,240);
            InvertShift();
        } else if (!s_Grafic) PutKey(3,240); else SetPosNumBit(3);
        m_NVRAMw!!.startAnimation(mScaleUp); m_NVRAMw!!.startAnimation(mScaleDown);
    }
    //---------------------------------------------------------------------------------------------------
    fun onClickKey2(v : View?) {//--------DefaultSettings
        // Unlike the other digit keys, the shifted code here is 0xE3 paired with 0xF0.
        if (s_Shift) {
            this@ATool.PutKey(0xE3,0xF0);
            InvertShift();
        } else if (!s_Grafic) PutKey(2,0xF0); else SetPosNumBit(2);
        m_Key2!!.startAnimation(mScaleUp);
        m_Key2!!.startAnimation(mScaleDown);
    }
    //---------------------------------------------------------------------------------------------------
    fun onClickOn(v : View?) {
        // On's graphic-mode digit is 1, and its shift branch sends nothing.
        if (s_Shift) InvertShift() else if (!s_Grafic) PutKey(1,0xf0) else SetPosNumBit(1);
        m_On!!.startAnimation(mScaleUp); m_On!!.startAnimation(mScaleDown);
    }
    //--------------------------------------------------------------------------------------
    fun onClickNext(v : View?) {
        if (s_Shift) {
            PutKey(0xF2,0xF2);InvertShift();
        } else if (s_Grafic) SetIncNumBit() else PutKey(0xF4,0xF0);
        m_Next!!.startAnimation(mScaleUp); m_Next!!.startAnimation(mScaleDown);
    }
    //-------------------------------------------------------------------------------------------------
    fun onClickPrev(v : View?) {
        if (s_Shift) InvertShift() else if (s_Grafic) SetDecNumBit() else PutKey(0xF5,0xF0);
        m_Prev!!.startAnimation(mScaleUp);m_Prev!!.startAnimation(mScaleDown);
    }
    //-----------------------------------------------------------------------------------------------------
    fun onClickOff(v : View?) {
        if (s_Shift) {
            PutKey(0xCB,0xF8);
            InvertShift();
        } else if (!s_Grafic) PutKey(0,240); else SetPosNumBit(0);
        m_Off!!.startAnimation(mScaleUp); m_Off!!.startAnimation(mScaleDown);
    }

    //*****************************************************************************
    private fun PutKey(aXX : Int, aYY : Int) {
        //--Key codes packed into 6-bit groups
        SendMes(CMes.askFromMain(CMes.askFromMain.amRemote),
            byteArrayOf(0x2D,(aXX and 0x0F shl 2 or 3).toByte(),
                (aXX and 0x0F0 shr 4 or (3 and aYY shl 4)).toByte(),
                (aYY and 0x0FC shr 2).toByte()),4,Duration);
    }
//*****************************************************************************************************************************************************

fun HandlingPack() {
    // Only the first call within a 200 ms window schedules a Receive_Tick. Its init sets
    // s_OnReceive to true at construction, so later calls skip until the tick clears it.
    if (!s_OnReceive) {
        m_tmReceive.schedule(Receive_Tick(),200);
        m_Receive!!.invalidate();
    }
    //----Message
    //************************************************************************************
    var aData = CMes();
    // Loops while s_Queue.Read returns true, reusing one CMes. Only remote answers of length 18
    // are decoded; other messages are read and skipped.
    while (s_Queue.Read(aData)) {
        //******************************************************************************
        //--AToolTask
        if ((aData.m_iAsk.m_Value==CMes.askFromMain.amRemote)&&(aData.Len()==18)) {
            //--IndicatorsOutput
            var aLine1 = StringBuilder(64);
            var aLine2 = StringBuilder(64);
            // Bytes 2..9 each carry 6 bits, and every four bytes rebuild three 8-bit values. The
            // first value takes the low 6 bits of one byte and the low 2 bits of the next. The
            // second value takes 4 bits from each. The third takes 2 bits and then 6. For example,
            // at(2)=0x0C and at(3)=0x01 give aCash[0] = 12 or 64 = 76, the code of 'L'.
            var aCash = intArrayOf((aData.at(2) and 63) or ((aData.at(3) and 3) shl 6)
            ,(aData.at(3) and 60) shr 2 or ((aData.at(4) and 15) shl 4)
            ,(aData.at(4) and 48) shr 4 or ((aData.at(5) and 63) shl 2),0,0,0);
            // The second group, bytes 6..9, fills aCash[3..5] in the same way.
            aCash[3] = (aData.at(6) and 63) or ((aData.at(7) and 3) shl 6);
            aCash[4] = (aData.at(7) and 60) shr 2 or ((aData.at(8) and 15) shl 4);
            aCash[5] = (aData.at(8) and 48) shr 4 or ((aData.at(9) and 63) shl 2);
            //--Grafic Monit
            if ((aCash[0] and 0x80) == 0) {
                s_Grafic = false;
                SetGrafic(false);
                //---Classifying answers
                when ((aCash[0] and 0x7F).toChar()) {
                    //*********************************************************************
                    'L' -> {
                        // Integer division applies here: aCash[1]=25 shows as "L: 12".
                        aLine1.append(String.format("L: %d",aCash[1]/2));
                        aLine2.append(String.format("   %d %d %d"
                            ,aCash[2]/2,aCash[3],aCash[4]));
                    }
                    //********************************************************************
                    'A' -> aLine1.append(String.format("A: %d",aCash[1]));
                    //********************************************************************
                    'E' -> {
                        aLine1.append(String.format("E: %d",aCash[1]));
                    }
                    //********************************************************************
                    'S' -> {
                        aLine1.append(String.format("S: %d %d",aCash[1],aCash[2]));
                    }
                    //*******************************************************************
                    'R' -> {
                        aLine1.append(String.format("R: %d %d",aCash[1],aCash[2]));
                    }
                    //*******************************************************************
                    'V' -> {
                        aLine1.append(String.format("V: %d %d %d",aCash[1],aCash[2],aCash[3]));
                    }
                    //*******************************************************************
                    'W' -> {
                        // Bit 7 of aCash[1] selects the format. When clear, the low 7 bits are
                        // shown as a percentage, with "E" and aCash[3] appended when aCash[2] is
                        // the code of 'E'. When set, a plain number is shown with a prompt on the
                        // second line. For example, 0x85 shows "W: 5".
                        if ((aCash[1] and 0x80) == 0) {
                            if (aCash[2].toChar() == 'E') {
                                aLine1.append(String.format("W: %d%% E %d", aCash[1] and 0x7F,aCash[3]));
                            } else {
                                aLine1.append(String.format("W:%d%%", aCash[1] and 0x7F));
                            }
                        } else {
                            aLine1.append(String.format("W: %d", aCash[1] and 0x7F));
                            aLine2.append("Press \"V\"->BREAK!");
                        }
                    }
                    //********************************************************************
                    else  -> {
                        // aCash[0] is below 0x80 in this branch. Codes above 32, the space, are
                        // shown as a letter with four numbers. Smaller codes are shown as five hex
                        // values padded to width 2.
                        if ((aCash[0] and 0xFF) > 32) {
                            aLine1.append(String.format("%c: %d %d %d %d",aCash[0].toChar(),aCash[1],aCash[2],aCash[3],aCash[4]));
                        } else {
                            aLine1.append(String.format("%2X %2X %2X %2X %2X", aCash[0], aCash[1], aCash[2], aCash[3], aCash[4]));
                        }
                    }
                }
                //---Show Answer
                SetTextLine(aLine1.toString(),aLine2.toString());
            } else { //--StateLine
                SetGrafic(true);
                // aCash[1] becomes the lowest byte and aCash[4] the highest. For example, 0x01, 0,
                // 0, 0x80 gives 0x80000001, a negative Int. Scroll_Tick samples this mask later.
                m_BitMask = aCash[1] or (aCash[2] shl 8) or (aCash[3] shl 16) or (aCash[4] shl 24);
                // The low 7 bits of the first value act as the qualifier, and a new qualifier
                // clears the history.
                SetKvalifat((aCash[0] and 0x7F).toChar());
                SetGrafic(true);
            }
        }
    }
}
//--------------------------------------------------------------------------------
fun ClrRemote() {
    // Logs and shows the link-break text, then runs the same shutdown as Back.
    println(getString(R.string.LinkBreak));
    Message(getString(R.string.LinkBreak));
    Stop();
}
//--------------------------------------------------------------------------------
var m_BitMask = 0;
//--------------------------------------------------------------------------------
fun SendPack() { if (!s_OnSend) { m_tmSend.schedule(Send_Tick(),200); m_Send!!.invalidate(); }}
//-------------------------------------------------------------------------------
fun SendMes(aAsk : CMes.askFromMain?,aBody: ByteArray?,aLen:Int,aDuration:Int) {
    //-----------------------------------------------------------------------
    if (!s_IsQuit) {
        // SendMes is called from timer threads and from Close's thread, so the send indicator is
        // posted to the UI thread through s_ATool's Send button. There, SendPack schedules a
        // Send_Tick only while s_OnSend is false. If s_ATool is null the exception is caught and
        // printed, and the message below is still built and sent.
        try { s_ATool!!.m_Send!!.post({ s_ATool!!.SendPack(); }); }
        catch (aExc : Exception) {
            System.out.println("SendPack - "+aExc.message);
        }
    }
    //-------------SendMessage---------------------------------------------
    var aMessageOut = CMes(LUActivity.s_Lift!!.m_NumUM,LUActivity.s_Lift!!.m_NumSLOT
        ,0xff,0x0f,LUActivity.s_Lift!!.m_pDev.m_AdrBus,CMes.typMes(CMes.typMes.tmGetSostD)
        ,aAsk!!,aBody,aLen,aDuration);
    //==========================================================================================
    var aPack = CPackMes();
    // One message per pack. The pack's length and body are then wrapped by Create_SendMsg together
    // with the device's m_IdentDB.
    aPack.AddMes(aMessageOut);
    //---------------Send Pack----------------------------------
    var aSend = CMesDisp();
    // Unlike the post above, a null LUActivity.s_Lift here throws out of SendMes uncaught.
    aSend.Create_SendMsg(LUActivity.s_Lift!!.m_IdentDB,8,aPack.Len(),aPack.Body());
    Tree.s_Send.SendMes(aSend);
}

/**
 * Returns true without adding any menu items.
 */
override fun onCreateOptionsMenu( menu : Menu) : Boolean {
    return (true);
}

//---------------------------------------------------------------------------
var mOnSwipeTouchListener : OnSwipeTouchListener? = null;
var m_Shift : ShiftButton? = null
/**
 * Both animations are loaded at the end of onCreate, and the click handlers assume they are set.
 */
lateinit var  mScaleUp : Animation;
lateinit var  mScaleDown : Animation;
//--------------------------------------------------------------------------------
companion object {
    /**
     * The aDuration of the remote requests.
     */
    const val Duration = 65;
    /**
     * The length of the s_Sost history; SetSost shifts exactly this many entries.
     */
    const val mxSost = 8;
    //--------------------------------------------------------------------------------
    var s_ATool : ATool? = null;
    @JvmField var s_Shift = false;
    @JvmField var s_NumBit = 1;
    @JvmField var s_Line1 : String = "";
    @JvmField var s_Line2 : String = "";
    /**
     * Holds the sampled state masks, newest first, at index 0.
     */
    @JvmField var s_Sost = IntArray(mxSost);
    @JvmField var s_Kvalifat : Char = 0.toChar();
    @JvmField var s_Grafic : Boolean = false;
    //-----------Thread---Send/Receive---------------------
    @JvmField var s_OnSend : Boolean = false;
    @JvmField var s_OnReceive : Boolean = false;
    //--------------------------------------------------------------------------------
    var s_IsQuit : Boolean = false;
    //--------------------------------------------------------------------------------
    var s_Queue : InpMesQueue = InpMesQueue();
}
//--------------------------------------------------------------------------------
inner class Scroll_Tick : TimerTask() { override fun run() {
    // Runs on m_tmScroll's thread every 500 ms. In graphic mode it posts SetSost with the current
    // m_BitMask, so the eight entries cover roughly the last 4 s.
    if (s_Grafic) {
        try {m_Panel!!.post(Runnable{ SetSost(m_BitMask) } ); }
        catch (aExc : Exception) { System.out.println("ScrollTickRun - "+aExc.message) }
    }
} }
//--------------------------------------------------------------------------------
inner class Subscrib_Tick : TimerTask() { override fun run()
= SendMes(CMes.askFromMain(CMes.askFromMain.amRemote),null,0,Duration) }
//--------------------------------------------------------------------------------
inner class Send_Tick : TimerTask() {
    /**
     * The init block runs inside SendPack when the task is built, before it is scheduled. run
     * clears the flag 200 ms later and posts a redraw of the Send button.
     */
    override fun run() {
        //--StartSend
        s_OnSend = false;
        try { m_Send!!.post( { m_Send!!.invalidate(); }); }
        catch (aExc : Exception) { System.out.println("InvalidateSend - "+aExc.message); }
    }
    //---Init
    init { s_OnSend = true; }
}
//---------------------------------------------------------------------------
inner class Receive_Tick : TimerTask() {
    /**
     * The receive counterpart of Send_Tick: built in HandlingPack, it clears s_OnReceive after 200
     * ms and posts a redraw of the Receive button.
     */
    override fun run() {
        //--StartReceive
        s_OnReceive = false;
        try { m_Receive!!.post({m_Receive!!.invalidate();});
        } catch (aExc : Exception) { System.out.println("InvalidateReceive - "+aExc.message); }
    }
    //---Init
    init { s_OnReceive = true; }
    }
}
