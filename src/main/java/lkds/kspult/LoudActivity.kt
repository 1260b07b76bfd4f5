/*
 * Shows a criterion percentage and related readings, exchanging messages through Tree.s_Tree and
 * Tree.s_Send. onCreate binds the widgets, subscribes to packets for LUActivity.s_Lift and
 * requests the current values with saTestGGS. HandlingPack then drains s_Queue and fills the
 * fields from amServ18 replies; on the first of these it asks for NVRAM address 8, and that reply
 * enables the controls. User changes go through SetModify, which enables Save, and OnClickedSave
 * writes address 10 (and, after confirmation, address 17) through SaveNVRAM. Close unsubscribes
 * and clears the static s_LoudActivity, and Stop runs it on a background thread.
 */
package lkds.kspult

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import lkds.alib.CMes
import lkds.alib.CMesDisp
import lkds.alib.InpMesQueue
import lkds.smarttool.OnSwipeTouchListener

class LoudActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        if (the.mDarkTheme)
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("settings" ,Context.MODE_PRIVATE)
        // When the saved setting matches this activity's class name and the.sRestart is set, only
        // the splash layout is shown: no widget field is bound and no subscription is made.
        if ((prefs.getString("" ,"").toString() == localClassName) and the.sRestart) {
            setContentView(R.layout.activity_splash)
        }
        else {

            setContentView(R.layout.activity_loud)

            m_wCriterion =  findViewById(R.id.Criterion)
            m_wMeasurQuality = findViewById( R.id.MeasurQuality)
            m_wAveragQuality = findViewById( R.id.AveragQuality)
            m_wAttempt = findViewById( R.id.Attempt)
            m_wOnLoud = findViewById(R.id.OnLoud)
            m_wGetLoud = findViewById<Button?>(R.id.GetLoud)
            m_wIsmLoud = findViewById<Button?>(R.id.IsmLoud);
            m_wSaveLoud = findViewById<Button?>(R.id.SaveLoud)
            m_wLoudBar = findViewById(R.id.LevelGGS)
            m_wLoudBar!!.setOnSeekBarChangeListener( SeekBarListener());
            // Any exception here, including a null LUActivity.s_Lift or a missing view, shows the
            // LowResources toast and ends the activity before it subscribes.
            try {
                m_wOnLoud!!.isEnabled = LUActivity.s_Lift!!.EnableAccess(13);
            } catch (ex: java.lang.Exception) {
                Toast.makeText(
                    getApplicationContext(), getResources().getString(R.string.LowResources),
                    Toast.LENGTH_LONG
                ).show();
                finish()
                return
            }

            // All controls start disabled. The NVRAM reply in HandlingPack enables Get, and also
            // the bar and Izm when access is granted; SetModify enables Save.
            m_wLoudBar!!.isEnabled = false
            m_wGetLoud!!.isEnabled = false
            m_wIsmLoud!!.isEnabled = false
            m_wSaveLoud!!.isEnabled = false

            s_IsQuit = false
            s_LoudActivity = this

            // подписаться на получение пакетов
            val mesDisp = CMesDisp();
            // Argument 1 subscribes to packets for this s_Lift; Close sends the same message with
            // 0.
            mesDisp.Create_SubscMsg( LUActivity.s_Lift!!.m_IdentDB, 1);
            Tree.s_Send.SendMes( mesDisp);

            s_LoudActivity!!.title = (getResources().getString(R.string.title_activity_loud))

            // запросить уровень громкости
            Tree.s_Tree!!.SendMes(CMes.subServ18(CMes.subServ18.saTestGGS) ,null ,0);

            //определяем слушатель свайпов
            mOnSwipeTouchListener = OnSwipeTouchListener(this@LoudActivity ,findViewById(R.id.rl_loud),this)

            // установить заголовок
            setTitle(R.string.title_activity_loud)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.alpha_back_pressed ,R.anim.animate_back_pressed)

        // Stop runs after the system's back handling, so Close unsubscribes on a separate thread.
        Stop()
    }

    /**
     * Holds the swipe listener built on rl_loud in onCreate; it stays null on the splash path.
     */
    var mOnSwipeTouchListener : OnSwipeTouchListener? = null

    /**
     * Returns true without adding items, so the menu stays empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true;
    }

    /**
     * Mirrors the bar into m_Criterion and its label. When UpdateData sets the progress, this also
     * runs, but with fromUser false, so only drags by the user call SetModify.
     */
    inner class SeekBarListener : SeekBar.OnSeekBarChangeListener{
    
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            m_Criterion = progress;
            m_wCriterion!!.text = "  %d%%".format(m_Criterion);
            if( fromUser){
                SetModify();
            }
        }
        
        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {

        }

    }

    /**
     * Close runs on a new thread, so the caller does not wait for the unsubscribe message to be
     * sent.
     */
    fun Stop( ){

        Thread{
            Close()
        }.start()
    }

    /**
     * Setting s_IsQuit and clearing s_LoudActivity marks in the static state that this screen has
     * closed.
     */
    fun Close( ){
        // выйти из программы
        // отписаться от получения пакетов
        val mesDisp = CMesDisp();
        mesDisp.Create_SubscMsg( LUActivity.s_Lift!!.m_IdentDB, 0);
        Tree.s_Send.SendMes( mesDisp);

        s_IsQuit = true;
        s_LoudActivity = null
        finish()
    }

    /**
     * Keeps the text in m_Message and posts the toast through the bar's view so it shows on the UI
     * thread. The posted lambda reads the field when it runs, and a failure such as an unbound bar
     * is only printed.
     */
    fun Message( aMessage : String  ){
    
        m_Message = aMessage
        try {
            m_wLoudBar!!.post {
                Toast.makeText(getApplicationContext(), m_Message, Toast.LENGTH_LONG)
                    .show()
            }
        }
        catch( ex: Exception ){
            println( "Message" );
        }
    }

    /**
     * Reads every queued message into one reused CMes and handles only amServ18 and amGetNVRAM
     * replies; continue moves on to the next queued message.
     */
    fun HandlingPack( ) // Обработка пришедших пакетов
    {
        val mes = CMes();
        while( s_Queue.Read( mes ) ){
        
        when( mes.m_iAsk.m_Value ){
        
            CMes.askFromMain.amServ18 -> {
                // Only good replies whose byte 2 is 8 are decoded. Bytes 1 to 4 of the converted
                // block are read as unsigned, so each value lands in 0..255.
                if( !mes.IsGood() || mes.at(2).toInt() != 8 )
                    continue
                val bd = ByteArray(34);
                mes.Conv6To8(44, 2, bd, 34 );
                m_Criterion = bd[1].toUByte().toInt()
                m_MeasurQuality = bd[2].toUByte().toInt()
                m_AveragQuality = bd[3].toUByte().toInt()
                m_Attempt = bd[4].toUByte().toInt()

                m_On = IsOn();
                UpdateData();
                // Until an NVRAM reply has been accepted, every amServ18 reply asks again for
                // address 8 with a 4-byte request.
                if( !m_bIsGetAct ){
                    Tree.s_Tree!!.SendMes( CMes.askFromMain( CMes.askFromMain.amGetNVRAM ) ,
                             byteArrayOf(8 ,0 ,0 ,0) ,4 ,0);
                }
            }
            //-----------------------------------------
            // ответ на чтение NVRAM
            CMes.askFromMain.amGetNVRAM -> {
                if( mes.IsGood() ){
                
                    val addr = IntArray(1)
                    val value = IntArray(1)
                    val isWord = BooleanArray(1)
                    val valueDefault = IntArray(1)
                    // Only a flagged reply for address 8 counts. Bits 8..15 of value are kept, e.g.
                    // 0x1255 gives 0x12.
                    if ((!mes.GetLbNVRAM(addr, value, isWord, valueDefault)) || (addr[0] != 8) || (!isWord[0]))
                        continue
                    // From here on IsOn can return true; nothing in this activity clears
                    // m_bIsGetAct again.
                    m_bIsGetAct = true
                    m_NVRAM18 = ((value[0] shr 8) and 0xFF).toByte()
                    m_On = IsOn();
                    UpdateData();
                    if( LUActivity.s_Lift!!.EnableAccess( 13 )){
                        m_wLoudBar!!.isEnabled = m_On
                        m_wIsmLoud!!.isEnabled = m_On
                    }
                    m_wGetLoud!!.isEnabled = true
                }
            }
            
            } // switch
        } //while
    }

    /**
     * True only for a criterion in 1..100 after the NVRAM read, and only when the stored byte is
     * 0x55 or m_On is already true. For example, criterion 50, m_bIsGetAct true, byte 0 and m_On
     * false gives false, while an on state stays on as long as the criterion stays in range.
     */
    fun IsOn( ) : Boolean{         // включены ли переменные
        return (m_Criterion >= 1) && (m_Criterion <= 100) && m_bIsGetAct &&
                ((m_NVRAM18 == 0x55.toByte()) || m_On);
    }

    /**
     * Copies all readings to their labels. Setting the progress triggers onProgressChanged with
     * fromUser false, which rewrites m_Criterion with the same value.
     */
    fun UpdateData( ) {
    
        m_wCriterion!!.text = "  %d%%".format( m_Criterion );
        m_wMeasurQuality!!.text = "  %d%%".format( m_MeasurQuality );
        m_wAveragQuality!!.text = "  %d%%".format( m_AveragQuality );
        m_wAttempt!!.text = "  %d".format( m_Attempt );
        m_wOnLoud!!.isChecked = m_On;
        m_wLoudBar!!.progress = m_Criterion

    }

    /**
     * Packs a 13-bit address and an 8-bit value into four bytes that carry six data bits each,
     * with fixed bits 0x02 in byte 1 and 0x08 in byte 2. For example, address 10 with value 50
     * gives 10, 2, 0x28, 12.
     */
    fun SaveNVRAM(  addr : Int, aValue : Byte  ){
    
        val bd = ByteArray(4);
        bd[0] = (addr and 0x3F).toByte();
        bd[1] = (((addr and 0x40) shr 6) or 0x0002 or ((addr and 0x780) shr 5)).toByte();
        bd[2] = (((addr and 0x1800) shr 11) or 0x0008 or ((aValue.toInt() and 3) shl 4)).toByte();
        bd[3] = ((aValue.toInt() and 0xFC) shr 2).toByte();
        Tree.s_Tree!!.SendMes( CMes.askFromMain( CMes.askFromMain.amGetNVRAM ), bd, 4, 0);
    
    }

    
    
    /**
     * Only the first change enables Save, and only when EnableAccess(13) is true; OnClickedSave
     * clears the flag again.
     */
    fun SetModify( ) {		// ставит признак сохранимых изменений
        
        if( !m_bModify ){
        
            m_bModify = true;
            m_wSaveLoud!!.isEnabled = LUActivity.s_Lift!!.EnableAccess( 13 );
        }
    }

    /**
     * Checking the box sets the criterion to 50 and unchecking sets it to 0. The bar and Izm
     * follow the box only when access is granted.
     */
    fun OnClickedOn( v : View  ) {
    
        m_On = m_wOnLoud!!.isChecked;
        m_Criterion = if( m_On ) 50 else 0;
        UpdateData();
        if(LUActivity.s_Lift!!.EnableAccess( 13 )){
            m_wLoudBar!!.isEnabled = m_On
            m_wIsmLoud!!.isEnabled = m_On
        }
        SetModify();
    }

    /**
     * Sends the same saTestGGS request as onCreate, with no payload.
     */
    fun OnClickedGet( v : View  ) { // запрос параметров

        Tree.s_Tree!!.SendMes( CMes.subServ18(CMes.subServ18.saTestGGS) , null,0);
    }
    
    
    /**
     * Same request as OnClickedGet, but with a one-byte payload of 1.
     */
    fun OnClickedIzm( v : View ) {
    
        val bd = ByteArray(1);
        bd[0] = 1;
        Tree.s_Tree!!.SendMes( CMes.subServ18(CMes.subServ18.saTestGGS), bd, 1);
    }
    
    
    /**
     * When the screen is on and the byte read from address 8 is not 0x55, the dialog must confirm
     * before anything is written. Otherwise address 10 gets the criterion, or 0 when off, and Save
     * stays disabled until the next change.
     */
    fun OnClickedSave( v : View ){
    
        if( m_On ) {
        
            if( m_NVRAM18 != 0x55.toByte() )
                ConfirmDialogFragment().show(getFragmentManager(), "")
            else {
        
                    SaveNVRAM(10, m_Criterion.toByte())
                    Message(getString(R.string.EnabledLoud))
                    m_bModify = false
                    m_wSaveLoud!!.isEnabled = false
            }
        }
        else {
    
                SaveNVRAM(10, 0.toByte())
                Message(getString(R.string.DisableLoud))
                m_bModify = false
                m_wSaveLoud!!.isEnabled = false
        }
    }

    /**
     * Confirming writes 0x55 to address 17, then the criterion to address 10, and clears the
     * modified state; No writes nothing and leaves Save enabled.
     */
    class ConfirmDialogFragment : DialogFragment() {
        // the activity it is shown on, also after the system has created both anew
        val m_Activity get() = activity as LoudActivity
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        
            val dialogBuilder = AlertDialog.Builder(activity)
            dialogBuilder.setMessage(R.string.ActivNVRAM).setPositiveButton(R.string.Yes) { _, _ ->
                m_Activity.SaveNVRAM(17, 0x55.toByte())
                m_Activity.SaveNVRAM(10, m_Activity.m_Criterion.toByte())
                m_Activity.Message(getString(R.string.EnabledLoud))
                m_Activity.m_bModify = false
                m_Activity.m_wSaveLoud!!.isEnabled = false
            }.setNegativeButton(R.string.No) { _, _ ->
            }
            return dialogBuilder.create()
    }
    }

    /**
     * Static state: s_Queue is drained by HandlingPack, s_IsQuit turns true in Close, and
     * s_LoudActivity points at the live instance from onCreate until Close.
     */
    companion object{
    
        @JvmField
        var s_Queue = InpMesQueue();
        @JvmField
        var s_IsQuit = false;        // закрыта программа
        @JvmField
        var s_LoudActivity : LoudActivity? = null;

    }


    var m_Message : String? = null
    var m_Criterion : Int = 0;
    var m_MeasurQuality : Int = 0
    var m_AveragQuality : Int = 0
    var m_Attempt : Int = 0
    
    /**
     * High byte of the value read from NVRAM address 8; IsOn and OnClickedSave compare it with
     * 0x55.
     */
    var m_NVRAM18 : Byte = 0
    var m_On : Boolean = false;
    var m_bModify : Boolean = false;
    @JvmField
    var m_wLoudBar : LoudBar? = null
    var m_wCriterion : TextView? = null
    var m_wMeasurQuality : TextView? = null
    var m_wAveragQuality : TextView? = null
    var m_wAttempt : TextView? = null
    var m_wOnLoud : CheckBox? = null
    var m_wGetLoud : Button? = null
    var m_wIsmLoud : Button? = null
    var m_wSaveLoud : Button? = null
    /**
     * Set once an NVRAM reply for address 8 has been accepted; it gates IsOn and stops further
     * NVRAM requests.
     */
    var m_bIsGetAct : Boolean = false
}
