/*
 * Shows the stored error history of the lift held in LUActivity.s_Lift as a list, newest record
 * first, with details of the tapped record in an ErrPanel. onCreate builds the lookup tables and
 * starts a background thread; run asks Tree.s_Send for records from the last 366 days up to 3 days
 * ahead, then posts EndSelect to attach the adapter. ErrAdapter decodes each record with Parse_Err
 * and turns its code bytes into a message from those tables. A right swipe or Back goes through
 * Stop to Close, which cancels the selection, waits for the loader thread and finishes the
 * activity.
 */
package lkds.kspult

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import java.util.Calendar
import java.util.Date
import java.util.Vector

import lkds.alib.CMesDisp
import lkds.alib.ErrorXML
import lkds.smarttool.OnSwipeTouchListener

/**
 * Runs as its own loader Runnable and handles the list's fling gestures itself, so one instance is
 * both the screen and the background task.
 */
public class ErrActivity() : AppCompatActivity(), Runnable, GestureDetector.OnGestureListener {

    /**
     * s_ErrActivity holds the instance that is currently showing; onCreate sets it and onDestroy
     * clears it.
     */
    companion object{

        @JvmField
        public var s_ErrActivity: ErrActivity? = null

    }

     /**
      * One KDK error bit: its position in m_AvarArray_KDK is the bit number. getView compares
      * group and priority so that lower values win when several bits are set.
      */
     inner class Avar_KDK( //Класс ошибки
        var m_Name:String, //Надпись вывода
        var m_Group:Int,   //Группа
        var m_Prior:Int ){ //Приоритет
    }




    /**
     * A named bit of the COL code set; unlike Avar_KDK, the bit number is stored explicitly.
     */
    inner class ColLKDS( //Класс ошибки ЛКДС



        var m_Name:String, //Надпись вывода
        var m_Bit:Int ){   //Бит

    }

    /**
     * Record picked by a tap in the list, taken from Tree.s_Send.m_MesSelect.
     */
    @JvmField
    public var       m_ErrMes: CMesDisp? = null //вывод информации
    /**
     * Set by Close so that a failing load that ends after closing shows no further message.
     */
    @JvmField
    public var        m_bClosed:Boolean = false // Признак закрытия


    /**
     * Latest text passed to Message; the posted Toast reads it when it runs, so a newer call
     * replaces the text of one still waiting.
     */
    public var        m_Message:String? = null // Message
    /**
     * Loader thread running run(); Close interrupts and joins it.
     */
    public var        m_LoadThread: Thread? = null // Поток загрузки

    public var        m_ListErr: ListView? = null // Список ошибок
    public var        m_DetailErr: ErrPanel? = null // Детали ошибки
    public var        m_AdapterErr: ErrAdapter? = null // Адаптер ошибок

    /**
     * Indexed directly by the code value in the first code byte of long records; 32 entries, codes
     * 0 to 31.
     */
    public var        m_AvarArray: Vector<String> = Vector() // Массив сообщений
    @JvmField
    public var m_AvarArray_KDK: Vector<Avar_KDK> = Vector() // Ошибки КДК
    @JvmField
    public var     m_ColArray: Vector<ColLKDS> = Vector() // Ошибки ЛКДС


    public var  mOnSwipeTouchListener: OnSwipeTouchListener? = null
    public var  mOnSwipeTouchListenerList: OnSwipeTouchListener? = null

    /**
     * Index into m_MesSelect, not a list position; -1 means nothing has been picked yet.
     */
    public var m_SelPosition: Int = -1 //Выбранная позиция в списке


    /**
     * With the restart marker set, only the splash layout is shown and no tables, thread or
     * listeners are set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(the.mDarkTheme){
            this.delegate.localNightMode =  AppCompatDelegate.MODE_NIGHT_YES// Включение ночной темы, если выбрана в настройках
        }else{
            this.delegate.localNightMode =  AppCompatDelegate.MODE_NIGHT_NO
        }

        // The stored activity name is compared with localClassName; both must match and
        // the.sRestart must be true for the splash branch.
        val pDataAppShared: SharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE)
        val pActivityRet = pDataAppShared.getString("","").toString()

        if(pActivityRet == this.localClassName && (the.sRestart) ){
            //Активити сохранено для перезапуска - показываем заставку
            setContentView(R.layout.activity_splash)
        }else {

            setContentView(R.layout.activity_err)



            // Published before the title lookup, so it is set even when the lookup fails and
            // finish is called.
            s_ErrActivity = this

            val pTitle: CharSequence
            // Any failure here, including a null s_Lift hitting the !! operator, shows the
            // LowResources toast and closes the screen.
            try {
                pTitle = LUActivity.s_Lift!!.RName() // Заголовок
            } catch (ex: Exception) {
                Toast.makeText(applicationContext, resources.getString(R.string.LowResources), Toast.LENGTH_LONG).show()
                finish()
                return
            }
            title = pTitle


            m_ListErr =
                findViewById(R.id.ListErr) as ListView? // Список ошибок
            m_DetailErr = findViewById(R.id.DetailErr) as ErrPanel? // Детали ошибки
            m_AdapterErr =
                ErrAdapter(this) // Адаптер ошибок

            //Формируем массив сообщений
            m_AvarArray.add(getString(R.string.NoCrash))       //0
            // NoCrash was added as code 0 just above; each add takes the next code in order.
            m_AvarArray.add(getString(R.string.InsSK))         //1
            m_AvarArray.add(getString(R.string.Restart))       //2
            m_AvarArray.add(getString(R.string.Revers))        //3
            m_AvarArray.add(getString(R.string.Breaching))     //4
            m_AvarArray.add(getString(R.string.DoorsOpened))   //5
            m_AvarArray.add(getString(R.string.CarMoved))      //6
            m_AvarArray.add(getString(R.string.DoorCarOpen))   //7
            m_AvarArray.add(getString(R.string.DoorShaftOpen))    //8
            m_AvarArray.add(getString(R.string.MissingU))         //9
            m_AvarArray.add(getString(R.string.PressStop))         //10
            m_AvarArray.add(getString(R.string.NoCloseDoorCar))          //11
            m_AvarArray.add(getString(R.string.SafetyChain))         //12
            m_AvarArray.add(getString(R.string.NoJobSensor))         //13
            m_AvarArray.add(getString(R.string.Short))         //14
            m_AvarArray.add(getString(R.string.CallDisp))         //15
            m_AvarArray.add(getString(R.string.BadCarMove))         //16
            m_AvarArray.add(getString(R.string.CrashMainDriv))         //17
            m_AvarArray.add(getString(R.string.CrashDoorDriv))         //18
            m_AvarArray.add(getString(R.string.Penetration))         //19
            m_AvarArray.add(getString(R.string.FaultSD))         //20
            m_AvarArray.add(getString(R.string.AlarmLock))         //21
            m_AvarArray.add(getString(R.string.OpenMR))         //22
            m_AvarArray.add(getString(R.string.Jumper))         //23
            m_AvarArray.add(getString(R.string.LockMove))         //24
            m_AvarArray.add(getString(R.string.CarNoFloor))         //25
            m_AvarArray.add(getString(R.string.NoJobSensorDC))         //26
            m_AvarArray.add(getString(R.string.OpenShaftDoor))         //27
            m_AvarArray.add(getString(R.string.OnMainDriv))         //28
            m_AvarArray.add(getString(R.string.UserBit))         //29
            m_AvarArray.add(getString(R.string.Reserve))         //30
            m_AvarArray.add(getString(R.string.OffDisp))         //31


            //Формируем массив кодов КДК (позиция в массиве - номер бита)
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.InsSK), 1, 0))
            // InsSK was added just above as bit 0; each add takes the next bit, ending with Jumper
            // at bit 23, giving 24 entries for the 24 bits that getView assembles.
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.Restart), 9, 0))
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.Revers), 4, 0))

            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.Breaching), 1, 1))

            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.MissingU), 9, 3))
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.PressStop), 3, 0))

            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.NoCloseDoorCar), 4, 1))
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.SafetyChain), 6, 0))

            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.NoJobSensor), 7, 1))
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.Short), 5, 0))
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.CallDisp), 0, 0))

            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.BadCarMove), 5, 1))
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.CrashMainDriv), 5, 2))
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.CrashDoorDriv), 5, 3))

            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.Penetration), 2, 0))
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.FaultSD), 7, 0))
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.AlarmLock), 6, 1))

            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.OpenMR), 1, 2))


            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.CarNoFloor), 6, 2))

            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.NoJobSensorDC), 6, 3))
            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.OpenShaftDoor), 6, 4))

            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.OnMainDriv), 9, 1))

            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.UserBit), 9, 2))

            m_AvarArray_KDK.add(Avar_KDK(getString(R.string.Jumper), 7, 2))




            //Формируем массив кодов COL

            m_ColArray.add(ColLKDS("101", 0))
            // Bit numbers here are not in list order, for example RD is bit 8 and UKSL is bit 12,
            // so look entries up by m_Bit, not by position.
            m_ColArray.add(
                ColLKDS(
                    "STP1",
                    1
                )
            )
            m_ColArray.add(
                ColLKDS(
                    "STP2",
                    2
                )
            )
            m_ColArray.add(
                ColLKDS(
                    "DK1",
                    3
                )
            )
            m_ColArray.add(
                ColLKDS(
                    "DK2",
                    4
                )
            )

            m_ColArray.add(
                ColLKDS(
                    "RKD",
                    5
                )
            )
            m_ColArray.add(
                ColLKDS(
                    "ROD",
                    6
                )
            )
            m_ColArray.add(
                ColLKDS(
                    "RZD",
                    7
                )
            )

            m_ColArray.add(
                ColLKDS(
                    "DS1",
                    14
                )
            )
            m_ColArray.add(
                ColLKDS(
                    "DS2",
                    15
                )
            )

            m_ColArray.add(ColLKDS("RD", 8))
            m_ColArray.add(ColLKDS("UKSL", 12))

            m_ColArray.add(ColLKDS("ABL", 9))
            m_ColArray.add(ColLKDS("MP", 10))

            m_ColArray.add(
                ColLKDS(
                    "CALL",
                    11
                )
            )
            m_ColArray.add(ColLKDS("PWR", 13))


            // Started before the adapter is attached; the list stays empty until run posts
            // EndSelect.
            m_LoadThread = Thread(this)
            m_LoadThread!!.start()

            // Rows are shown newest first, so the position is mirrored: with 5 records, position 0
            // selects index 4. Redrawing the adapter moves the highlight, and invalidating the
            // panel redraws its details.
            m_ListErr!!.setOnItemClickListener  { _, _, position, _ ->
                if( position < Tree.s_Send.m_MesSelect.size() ){
                    m_SelPosition = Tree.s_Send.m_MesSelect.size() - position - 1
                    m_ErrMes = Tree.s_Send.m_MesSelect.valueAt( m_SelPosition ) as CMesDisp
                    m_AdapterErr!!.notifyDataSetChanged()
                    m_DetailErr!!.invalidate()
                }
            }


            //Свайп

            mOnSwipeTouchListener = OnSwipeTouchListener(this,findViewById(R.id.rl_err),this)

            // This activity is its own gesture listener, so flings on the list reach onFling.
            val mGest = GestureDetector(this, this)


            // Returning false leaves the event to the ListView, so scrolling and item clicks keep
            // working while the detector only watches.
            m_ListErr!!.setOnTouchListener { _, motionEvent -> mGest.onTouchEvent(motionEvent); false }

        }
    }

    /**
     * Counts as a right swipe only when the horizontal travel exceeds the vertical, is over 200 px
     * and the horizontal speed is over 100; a leftward fling does nothing.
     */
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {

        // A null start event makes the !! throw; the catch drops it and the fling is ignored.
        try {
            val distanceY: Float = e2.y - e1!!.y;
            val distanceX: Float = e2.x - e1!!.x;
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 200 && Math.abs(velocityX) > 100) {
                if (distanceX > 0) { //Swipe right
                    onBackPressed()
                }
            }

        }catch (ex:Exception){

        }

        // Always reports the fling as not consumed.
        return false
    }

    override fun onDown(e: MotionEvent): Boolean {
       return false
    }

    /**
     * Clears the static reference only if it still points to this instance, so a newer instance
     * that already replaced it is not cleared.
     */
    override fun onDestroy() {
        if (s_ErrActivity === this) s_ErrActivity = null
        super.onDestroy()
    }


    /**
     * Close then runs off the main thread; it calls finish after the loader has ended.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_back_pressed,
            R.anim.animate_back_pressed);
        Stop()

    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }


    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }


    override fun onLongPress(e: MotionEvent) {
    }

    /**
     * Callable from any thread: the Toast is posted to the list's UI thread. If m_ListErr is null,
     * the !! throws and only "Message" is printed.
     */
    public fun Message(aMessage:String) {
        m_Message = aMessage
        try {
            m_ListErr!!.post { Toast.makeText(applicationContext, m_Message, Toast.LENGTH_LONG).show()  }
        }catch (ex:Exception){
            println("Message")
        }
    }

    /**
     * Close joins the loader thread. run itself calls Stop, and a thread joining itself would
     * never return, so Close always gets a fresh thread; this also keeps the main thread from
     * blocking in join.
     */
    public fun Stop() {
        val pT = Thread{
            Close()
        }

       pT.start() //Закрываем в отдельном потоке
    }

    /**
     * Order matters: the flag is set and the selection cancelled before interrupting, so the
     * loader's request ends and its error path stays quiet.
     */
    public fun Close(){
        m_bClosed = true // Программа завершается
        Tree.s_Send.CancelSelect()
        if (m_LoadThread != null) {
            // Wait for the thread to exit
            try {
                // A SecurityException from interrupt is ignored and the join still runs.
                m_LoadThread!!.interrupt()
            } catch (ex: SecurityException) {
            }
            try {
                m_LoadThread!!.join()
            } catch (ex: InterruptedException) {
            }
        }
        finish()
    }

    /**
     * Called through post at the end of run, so the adapter is attached on the UI thread after the
     * records are loaded or the load has failed.
     */
    public fun EndSelect(){

        m_ListErr!!.adapter = m_AdapterErr

    }


    // Запуск загрузки
    override fun run() {
        // ErrorXML is the only exception caught here; any other failure ends the thread without
        // attaching the adapter.
        try{

            // 31622400000 ms is 366 days, so the start of the range is 366 days before now.
            val date2: Date = Date( Date().time - 31622400000  )
            // 3600*24*3*1000 = 259200000 ms, three days after now; this stays within Int range.
            val date1: Date = Date( Date().time + (3600*24)*3*1000 )

            // One-element array used as an out parameter: OpenCheckPoint writes the checkpoint id
            // into index 0, and the next call reads it from there.
            var m_CheckPoint: IntArray = IntArray(1)

            Tree.s_Send.OpenCheckPoint(  m_CheckPoint, LUActivity.s_Lift!!.m_IdentDB, date2, date1 )
            Tree.s_Send.GetCheckPointSel( LUActivity.s_Lift!!.m_IdentDB, m_CheckPoint[0] )

            // With no records found, the user gets NoFindErr and the screen closes; EndSelect is
            // still posted below.
            if( Tree.s_Send.m_MesSelect.size() == 0 ){
                Message( getString(R.string.NoFindErr) )
                Stop()
            }

        }catch (ex:ErrorXML){
            // Skipped once closed, so an error raised by the cancel in Close does not produce a
            // toast.
            if ( !m_bClosed ) {
                Message( ex.m_Message )
                Stop()
            }
        }

        try {
            // Runs on every exit path, success or ErrorXML.
            m_ListErr!!.post { EndSelect() }
        }catch (ex:Exception){
            println("Message")
        }

    }



    /**
     * Has no item list of its own: the count and rows come from Tree.s_Send.m_MesSelect, read in
     * reverse.
     */
    inner class ErrAdapter(context: Context) :
        ArrayAdapter<Any>(context, R.layout.item_error_panel) {
        /**
         * Возвращает количество элементов в локальной модели данных.
         *
         * @return Количество элементов в массиве.
         */
        override fun getCount(): Int {
            // Read live, so notifyDataSetChanged picks up any change in the number of records.
            return Tree.s_Send.m_MesSelect.size()
        }

        /**
         * When a record cannot be shown, the message field holds a digit instead of text: 1 means
         * the position is out of range, 2 means Parse_Err failed, 3 means fewer than 9 code bytes,
         * 4 means a code above 31 with more than 12 bytes, and 5 means no text was found.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var myConvertView = convertView
            val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            if (myConvertView == null) {
                // если с текущим объектом списка ещё не работали, используем соответствующий шаблон разметки
                myConvertView = inflater.inflate(R.layout.item_error_panel, parent, false)
            }
            val dat: TextView
            val time: TextView
            val mess: TextView
            dat = myConvertView!!.findViewById(R.id.tv_date) as TextView //Дата
            time = myConvertView.findViewById(R.id.tv_time) as TextView //Время
            mess = myConvertView.findViewById(R.id.tv_message) as TextView //Сообщение
            // Recycled rows may carry an old date, time and highlight, so these are reset before
            // decoding.
            dat.setText("")
            time.setText("")
            myConvertView.setBackgroundResource(R.color.colorBackgroundMenu)

            if( position < Tree.s_Send.m_MesSelect.size() ) {
                // Same mirroring as the click handler, so pIdent can be compared with
                // m_SelPosition.
                val pIdent = Tree.s_Send.m_MesSelect.size() - position - 1
                val vID = IntArray(1)
                val vIC = IntArray(1)
                val vIP = IntArray(1)
                val vILM = IntArray(1)
                val HALTTIME = arrayOf(Date(0))
                val Len = IntArray(1)
                val CodeErr = ByteArray(255)
                // The single-element arrays are out parameters filled by Parse_Err. Len[0] is the
                // number of bytes written to CodeErr, with at most 255 allowed.
                if ((Tree.s_Send.m_MesSelect.valueAt(pIdent) as CMesDisp).Parse_Err(vID, vIC, vIP, vILM, HALTTIME, Len, CodeErr, 255)) {
                    if( Len[0] >= 9 ){

                        // Only records longer than 12 bytes are rejected for a code above 31;
                        // shorter ones go on to the KDK decoding.
                        if( CodeErr[0] > 31 && Len[0] > 12 ){
                            mess.setText("4")
                        }else{

                            var mLast: String? = null

                            // Records shorter than 16 bytes hold KDK bits; longer ones hold a
                            // single code in byte 0.
                            if(Len[0] < 16){ //Коды КДК

                                // Bytes 8 to 11 are joined at 6-bit steps into one bit set. For
                                // example, byte 8 = 9 with the rest 0 gives vM = 9, which is bits
                                // 0 (InsSK) and 3 (Breaching).
                                var vM =  CodeErr[8].toInt() or (CodeErr[9].toInt() shl 6) or (CodeErr[10].toInt() shl 12) or (CodeErr[11].toInt() shl 18) //Все в одно число
                                val maX = m_AvarArray_KDK.size
                                // Starting at group 10 and priority 10 lets the first set bit win,
                                // since all table values are 9 or less.
                                var prio = 0x0A //Приоритет 10
                                var gru = 0x0A //Ничего


                                // Only bits 0 to 23 are checked, one per table entry.
                                for(n in 0..maX-1){
                                    if( (vM and (0x01 shl n)) != 0  ){
                                        // A later bit replaces the current one only if both its
                                        // group and its priority are not greater. With vM = 9,
                                        // InsSK (1,0) is taken first; Breaching (1,1) fails the
                                        // priority test, so InsSK stays. With bits 1 and 10,
                                        // Restart (9,0) gives way to CallDisp (0,0).
                                        if( gru >= m_AvarArray_KDK.get(n).m_Group && prio >= m_AvarArray_KDK.get(n).m_Prior){
                                            mLast = m_AvarArray_KDK.get(n).m_Name   //Вывод
                                            gru = m_AvarArray_KDK.get(n).m_Group //Заполняем текущей группой
                                            prio = m_AvarArray_KDK.get(n).m_Prior //Заполняем текущим приоритетом
                                        }
                                    }
                                }
                            }else{
                                // The range check also rejects negative values of the signed byte.
                                if(CodeErr[0] >= 0 && CodeErr[0] < m_AvarArray.size ) {
                                    mLast = m_AvarArray.get(CodeErr[0].toInt())
                                }

                            }

                            if(mLast != null) {

                                // The date is shown as dd.MM.yy (the year minus 2000) and the time
                                // as HH:mm:ss, in the device's default time zone.
                                val cal = Calendar.getInstance();
                                cal.time = HALTTIME.get(0);

                                dat.setText(
                                    String.format(
                                        "%02d.%02d.%02d",
                                        cal.get(Calendar.DATE),
                                        cal.get(Calendar.MONTH) + 1,
                                        cal.get(Calendar.YEAR) - 2000
                                    )
                                )
                                time.setText(
                                    String.format(
                                        "%02d:%02d:%02d",
                                        cal.get(Calendar.HOUR_OF_DAY),
                                        cal.get(Calendar.MINUTE),
                                        cal.get(Calendar.SECOND)
                                    )
                                )


                                mess.setText(mLast)

                                //Выбор отметки

                                if(pIdent ==  m_SelPosition){
                                    // Highlights the row whose record was last tapped; every other
                                    // row keeps the default background.
                                    myConvertView.setBackgroundResource(R.drawable.green_circle)
                                }else{
                                    myConvertView.setBackgroundResource(R.color.colorBackgroundMenu)
                                }




                            }else {
                                // A record whose bits match no table entry, or whose code is out
                                // of range, shows 5.
                                mess.setText("5")
                            }
                        }

                    }else{
                        // Too short to hold the code bytes, which end at index 11.
                        mess.setText("3")
                    }

                }else{
                    // The record could not be parsed.
                    mess.setText("2")
                }
            }else{
                // The row position is outside the current record count.
                mess.setText("1")
            }

            return myConvertView

        }
    }

}
