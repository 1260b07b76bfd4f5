/*
 * Lets the user pick a date range, loads the list of stored voice messages for the current lift in
 * that range, and plays a chosen message as streamed audio. A refresh runs this activity as a
 * Runnable on a background thread that fills Tree.s_Send.m_MesSelect and then posts EndRefresh,
 * which attaches VoiceArrayAdapter to the list. A row click goes to onPlayVoice, which requests
 * the message and starts PlayThread; that thread decodes packets from the shared m_InpVoice queue
 * into the AudioTrack until a non-data packet arrives, then posts EndPlay. The dialogs and worker
 * threads reach the activity through the static s_PlayVoiceActivity, and m_IsStartPlay is the flag
 * that both starts and stops playback.
 */
package lkds.kspult

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import java.util.Calendar
import java.util.Date

import kotlin.math.abs

import lkds.alib.CCodec
import lkds.alib.CMesDisp
import lkds.alib.CPackVoice
import lkds.alib.ErrorXML
import lkds.smarttool.OnSwipeTouchListener

/**
 * Implements Runnable so it can serve directly as the list-loading thread body, and the gesture
 * listener so OnSwipeTouchListener can deliver flings to onFling.
 */
class PlayVoiceActivity : AppCompatActivity(), Runnable // Activity воспроизведения речевых сообщений
    , GestureDetector.OnGestureListener {
    override fun onCreate(savedInstanceState: Bundle?) {

        // Applies the stored theme choice before super.onCreate, so the first inflation already
        // uses the chosen night mode.
        @Suppress("DEPRECATION")
        if (the.mDarkTheme) {
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        } else {
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        }

        super.onCreate(savedInstanceState)

        val settings = getSharedPreferences("settings", Context.MODE_PRIVATE)
        val lastName = settings.getString("", "")
        val thisName = this.localClassName.toString()

        // When the stored class name matches this activity and a restart is flagged, only the
        // splash layout is shown; none of the views, adapters or progress fields below are set up
        // in that case.
        if (lastName.equals(thisName) && the.sRestart) {
            setContentView(R.layout.activity_splash)
        } else {
            setContentView(R.layout.activity_play_voice_update)
            mScaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up)
            mScaleDown = AnimationUtils.loadAnimation(this, R.anim.scale_down)

            // Published so the date-picker fragments and worker threads can reach this instance;
            // onDestroy clears it only if it still points here.
            s_PlayVoiceActivity = this
            m_MaxProgr = 0
            m_NewProgr = m_MaxProgr
            m_StepProgr = m_NewProgr
            m_SelPosition = -1
            m_bClosed = false
            var lss_Lift: CharSequence // Заголовок активити
            // If the selected lift is missing, the NullPointerException from !! is caught, a toast
            // is shown and the activity finishes before any button or list is bound.
            try {
                @Suppress("AssignedValueIsNeverRead")
                lss_Lift = LUActivity.s_Lift!!.RName()
            } catch (e: Exception) {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.LowResources),
                    Toast.LENGTH_LONG
                ).show()
                finish()
                return
            }
            title = lss_Lift
            m_BegVoice = findViewById<View>(R.id.BegVoice) as Button
            m_EndVoice = findViewById<View>(R.id.EndVoice) as Button
            m_RefreshVoice = findViewById<View>(R.id.RefreshVoice) as Button
            m_ListVoice = findViewById<ListView>(R.id.ListVoice)
            m_AdapterVoiceList = VoiceArrayAdapter(this)
            m_EmptyAdaper = ArrayAdapter(this, android.R.layout.simple_list_item_1)

            var lGrg = Calendar.getInstance()        // Режим  выделения даты и времени
            lGrg.time = m_Beg                        // Первая дата
            // The Kotlin indexed set maps to Calendar.set(year, month, date, hour, minute,
            // second), so the start is moved to 00:00:00 of its day; milliseconds keep their
            // current value.
            lGrg[lGrg[Calendar.YEAR], lGrg[Calendar.MONTH], lGrg[Calendar.DATE], 0, 0] =
                0  // день
            m_Beg = lGrg.time                        // Первая дата
            lGrg.time = m_End                        // Последняя дата
            // Moves the end date to 23:59:59 of the same day, so the whole last day is inside the
            // range.
            lGrg[lGrg[Calendar.YEAR], lGrg[Calendar.MONTH], lGrg[Calendar.DATE], 23, 59] =
                59  // день
            m_End = lGrg.time                        // Последняя дата
            Param()                                 // Перевыбор параметров

            // Swipes over the table are forwarded to this activity's onFling.
            mOnSwipeTouchListener = OnSwipeTouchListener(
                this,
                findViewById<View>(R.id.rl_table),
                this
            )

            // Refresh is the only button wired here; the two date buttons call onSetBegVoice and
            // onSetEndVoice, which take a View parameter.
            m_RefreshVoice!!.setOnClickListener { onRefreshVoice() }
        }
    }

    //============================ Функции запуска - останова ==========================

    companion object { //Константы
        private const val TAG = "PlayVoiceActivity"
        /**
         * Size in bytes of the AudioTrack buffer; PlayThread writes lenWavFrame / 2 = 960 shorts
         * per packet, which is exactly one m_WavBuff and 1920 bytes of 16-bit samples.
         */
        const val lenWavFrame = 1920 // длина аудио фрейма

        var s_PlayVoiceActivity: PlayVoiceActivity? =
            null  // Указатель на Activity воспроизведения речевых сообщений
    }

    // The dialog's initial date is m_Beg, and its maximum is m_End, so the start cannot be set
    // after the end.
    class DatePickerBeg // Установка программная даты
        : DialogFragment(), DatePickerDialog.OnDateSetListener {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Исходная дата диалога - первая дата списка
            val lGrg = Calendar.getInstance() // сегодня
            lGrg.time = s_PlayVoiceActivity!!.m_Beg // первая дата
            return DatePickerDialog(
                activity as Context,
                this,
                lGrg[Calendar.YEAR],
                lGrg[Calendar.MONTH],
                lGrg[Calendar.DAY_OF_MONTH]
            ).apply {
                datePicker.maxDate = s_PlayVoiceActivity!!.m_End.time// последняя дата
            }
        }

        // The new start is set to midnight of the chosen day, and Param is posted through the
        // button's view queue so the labels are refreshed on the UI thread.
        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            // Do something with the date chosen by the user
            val lGrg = Calendar.getInstance()
            lGrg[year, month, day, 0, 0] = 0  // день
            s_PlayVoiceActivity!!.m_Beg = lGrg.time
            s_PlayVoiceActivity!!.m_BegVoice!!.post { s_PlayVoiceActivity!!.Param() }
        }
    }

    // The dialog opens on m_End, and its range runs from m_Beg up to the current moment, so the
    // end can be neither before the start nor in the future.
    class DatePickerEnd // Установка программная даты
        : DialogFragment(), DatePickerDialog.OnDateSetListener {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Исходная дата диалога - последняя дата списка
            val lGrg = Calendar.getInstance() // сегодня
            lGrg.time = s_PlayVoiceActivity!!.m_End // последняя дата
            return DatePickerDialog(
                activity as Context,
                this,
                lGrg[Calendar.YEAR],
                lGrg[Calendar.MONTH],
                lGrg[Calendar.DAY_OF_MONTH]
            ).apply {
                datePicker.minDate = s_PlayVoiceActivity!!.m_Beg.time // первая дата
                datePicker.maxDate = System.currentTimeMillis()
            }
        }

        // Stores the end as 23:59:59 of the chosen day, so messages recorded that day are inside
        // the range.
        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            // Do something with the date chosen by the user
            val lGrg = Calendar.getInstance()
            lGrg[year, month, day, 23, 59] = 59  // день
            s_PlayVoiceActivity!!.m_End = lGrg.time
            s_PlayVoiceActivity!!.m_EndVoice!!.post { s_PlayVoiceActivity!!.Param() }
        }
    }

    var mOnSwipeTouchListener : OnSwipeTouchListener? = null
    var mOnSwipeTouchListenerList : OnSwipeTouchListener? = null

    // Set by Close so that load errors that arrive after closing produce no toast.
    var m_bClosed =
        false  // Признак закрытия окна
    var m_Message: String? = null                     // Сообщение
    var m_AdapterVoiceList: VoiceArrayAdapter? = null // Адаптер для вывода списка
    var m_EmptyAdaper: ArrayAdapter<String>? = null // Пустой адаптер

    var m_BegVoice: Button? = null     // Кнопка начальной даты
    var m_EndVoice: Button? = null     // Кнопка конечной даты
    var m_RefreshVoice: Button? = null // Кнопка переобновления списка

    // Both thread fields are joined in Close; m_PlayThread is also cleared by EndPlay once
    // playback ends.
    var m_LoadThread: Thread? = null // Поток обновления списка
    var m_PlayThread: Thread? = null // Поток воспроизведения сообщения

    var m_ListVoice: ListView? = null // Список речевых сообщений

    // m_MaxProgr is the max currently applied to a ProgressBar, and m_NewProgr is the wanted max;
    // Progress copies the new value only when they differ. m_StepProgr is incremented once per
    // played packet.
    var m_MaxProgr = 0 // Размер индикатора выполнения
    var m_NewProgr = 0   // Новый размер индикатора выполнения
    var m_StepProgr = 0  // Шаг индикатора выполнения

    // Stays -1 until a row is clicked, and is reset to -1 on every refresh.
    var m_SelPosition: Int = -1 // Индекс выделенной строки

    // Set true just before the play thread starts, and set false to ask it to stop; onPlayVoice
    // reads it to choose between stopping and starting.
    var m_IsStartPlay = false // Признак загрузки сообщения в буфер

    var m_Player: AudioTrack // Воспроизведение звука
    var m_WavBuff: ShortArray // Звуковой буфер

    var m_Beg: Date = Date(Date().time - 2592000000L) // Первая дата (30 суток назад)
    var m_End: Date = Date() // последняя дата

    var m_CodHdrVoice = 0 // Код заголовка загружаемого сообщения

    // Holds the clicked position when another row was clicked during playback; EndPlay sees it
    // non-null, starts the new row and clears it.
    var repeat: Int? = null // Для повторного нажатия на кнопку

    lateinit var mScaleUp: Animation // Объект анимации увеличения
    lateinit var mScaleDown: Animation // Объект анимации уменьшения размера

    // Runs at construction, before onCreate, so the.App() must already be available. The
    // loud-voice setting selects the music stream over the voice-call stream; audio is 8000 Hz
    // mono 16-bit PCM in streaming mode. The track is released in onDestroy.
    init {
        m_Player = AudioTrack(
            if (the.App().m_IsLoudVoice)
                AudioManager.STREAM_MUSIC
            else
                AudioManager.STREAM_VOICE_CALL,
            8000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
            ,lenWavFrame
            ,AudioTrack.MODE_STREAM
        )
        m_WavBuff = ShortArray(
            960 //Создание объекта буфера
        )
    }

    // Close joins threads, which can block, so it runs on a new thread instead of the caller's.
    fun Stop() {                        // Завершение активити

        Thread { Close() }.start()
    }

    // Order matters: m_bClosed is set first so a load that fails during shutdown shows no toast;
    // the loader is interrupted and joined; then a playing thread is unblocked with a sentinel
    // packet and joined before finish.
    fun Close() { // Завершение работы
        m_bClosed = true // Признак завершения стрима
        Tree.s_Send.CancelSelect()

        if (m_LoadThread != null) {
            try {
                m_LoadThread!!.interrupt()
            } catch (e: SecurityException) {
                Log.e(TAG, e.toString())
            }
            try {
                m_LoadThread!!.join()
            } catch (e: InterruptedException) {
                Log.e(TAG, e.toString())
            }

        } //Работа через поток загрузки списка

        if (m_IsStartPlay) {
            m_IsStartPlay = false
            // A packet with error 0 ends PlayThread's loop, because only packets with error -1 are
            // played, and putting it on the queue wakes a thread blocked in Read.
            val lPack: CPackVoice = CPackVoice()
            lPack.SetError(0)
            the.App().m_InpVoice.Put(lPack)
            if (m_PlayThread != null) {
                try {
                    m_PlayThread!!.interrupt()
                } catch (e: SecurityException) {
                    Log.e(TAG, e.toString())
                }
                try {
                    m_PlayThread!!.join()
                } catch (e: InterruptedException) {
                    Log.e(TAG, e.toString())
                }
            }
        }
        finish()
    }

    // The posted toast reads m_Message when it runs, so if a second message arrives before the
    // post executes, the later text is shown. Nothing is shown before m_ListVoice is bound.
    fun Message(aMessage: String?) { // Вывод сообщений
        m_Message = aMessage // Заносится сообщение
        try {
            if (m_ListVoice != null) {
                m_ListVoice!!.post {
                    if (applicationContext != null && m_Message != null) {
                        Toast.makeText(applicationContext, m_Message, Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        } catch (e: Exception) {
            println("Message")
        }

    }

    // Only updates the two date labels and enables Refresh; the list is not reloaded until Refresh
    // is pressed. Example: 5 March 2024 shows as 05.03.24, because month is zero-based and the
    // year is reduced by 2000.
    fun Param() { // Перевыбор параметров
        val lGrg: Calendar = Calendar.getInstance()
        lGrg.time = m_Beg
        m_BegVoice!!.text = String.format(
            "%02d.%02d.%02d",
            lGrg[Calendar.DAY_OF_MONTH],
            lGrg[Calendar.MONTH] + 1,
            lGrg[Calendar.YEAR] - 2000
        )
        lGrg.time = m_End
        m_EndVoice!!.text = String.format(
            "%02d.%02d.%02d",
            lGrg[Calendar.DAY_OF_MONTH],
            lGrg[Calendar.MONTH] + 1,
            lGrg[Calendar.YEAR] - 2000
        )
        m_RefreshVoice!!.isEnabled = true
    }

    // The rows come straight from Tree.s_Send.m_MesSelect rather than from the adapter's own item
    // list, so the count follows whatever the loader last put there.
    inner class VoiceArrayAdapter(context: Context) : ArrayAdapter<Any>(
        context,
        R.layout.item_play_voice
    ) {

        /**
         * These hold the views of the row clicked during playback, so EndPlay can start that row
         * with them later.
         */
        lateinit var mProgressBar: ProgressBar
        lateinit var mImageView : ImageView

        /**
         * Each position is its own view type, so a recycled convertView only ever comes from the
         * same position; the minimum of 1 covers an empty list, where Android needs at least one
         * type.
         */
        override fun getViewTypeCount(): Int = if (count < 1) 1 else count

        override fun getCount(): Int {
            return Tree.s_Send.m_MesSelect.size()
        }

        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val vi: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            if (convertView == null) {
                view = vi.inflate(R.layout.item_play_voice, parent, false)
            } else {
                view = convertView
            }

            val tvDate    : TextView = view.findViewById(R.id.tv_date)
            val tvTime    : TextView = view.findViewById(R.id.tv_time)
            val tvLong    : TextView = view.findViewById(R.id.tv_long)
            val imageView : ImageView = view.findViewById(R.id.iv_image_play)
            val progressBar    : ProgressBar = view.findViewById(R.id.pb_progress_bar)

            val codHdr   = intArrayOf(0) // Код заголовка сообщения
            val sizeOut  = intArrayOf(0) // Размер всех файлов в байтах
            val first    = arrayOf(Date(0)) // Дата самой ранней записи
            val countOut = intArrayOf(0) // Количество файлов
            val progrOut = intArrayOf(0) // Размер всех файлов в пакетах по 12 байт

            val lGrg: Calendar = Calendar.getInstance()
            val lstr: String
            // "???" marks a row whose parameters cannot be parsed, and "!!!" marks a position
            // beyond the current selection size.
            if (position < Tree.s_Send.m_MesSelect.size())
                if ((Tree.s_Send.m_MesSelect.valueAt(position) as CMesDisp).Parse_ParSaveVoice(
                        codHdr,
                        first,
                        sizeOut,
                        countOut,
                        progrOut
                    ) // Чтение параметров
                ) {

                    // Example: progrOut[0] = 500 gives 500 * 12 / 100 = 60 s, which becomes 1 min
                    // 0 s and uses the MinSec format; 250 gives 30 s and uses OneSec.
                    val lInt =
                        progrOut[0] * 12 / 100 // Длина сообщения в сек. 12 байт - это 100 милли секунд
                    val lMin = lInt / 60
                    val lSec = lInt % 60
                    lstr = if (lMin > 0) {
                        val s = getString(R.string.MinSec)
                        String.format(s, lMin, lSec)
                    } else {
                        val s = getString(R.string.OneSec)
                        String.format(s, lSec)
                    }
                    lGrg.time = first[0]
                    tvDate.text = String.format(
                        "%02d.%02d.%02d",
                        lGrg[Calendar.DAY_OF_MONTH],
                        lGrg[Calendar.MONTH] + 1, lGrg[Calendar.YEAR] - 2000
                    )
                    tvTime.text = String.format(
                        "%02d:%02d:%02d",
                        lGrg[Calendar.HOUR_OF_DAY],
                        lGrg[Calendar.MINUTE], lGrg[Calendar.SECOND]
                    )
                    tvLong.text = lstr
                } else {
                    tvLong.text = "???"
                }
            else {
                tvLong.text = "!!!"
            }

            // The listener captures this row's position and views. During playback, a click on a
            // different row saves those views and sets repeat, so the current play is stopped now
            // and the new row starts in EndPlay; any other click starts playback, or stops it if
            // it is running.
            view.setOnClickListener {
                m_StepProgr = 0
                if (m_SelPosition != position && m_IsStartPlay) {

                    mProgressBar = progressBar
                    mImageView = imageView

                    Log.d(TAG, "repeat = position")
                    repeat = position



                    Log.d(TAG, "setOnClickListener")
                    Progress(progressBar)
                    Log.d(TAG, "Progress(progressBar)")

                    onPlayVoice(position, progressBar, imageView)
                    Log.d(TAG, "onPlayVoice(position, progressBar, imageView)")

                } else {
                    Log.d(TAG, "setOnClickListener")
                    Progress(progressBar)
                    Log.d(TAG, "Progress(progressBar)")

                    onPlayVoice(position, progressBar, imageView)
                    Log.d(TAG, "onPlayVoice(position, progressBar, imageView)")

                }


            }

            return view
        }
    }

    // Must run on the UI thread; PlayThread and EndPlay reach it through post.
    fun Progress(aProgress: ProgressBar) {
        Log.d(TAG, "Progress")
        if (m_NewProgr != m_MaxProgr) {
            m_MaxProgr = m_NewProgr
            aProgress.max = m_NewProgr
        }
        aProgress.progress = m_StepProgr
    }

    fun onSetBegVoice(v: View) { // Установка начальной даты
        val newFragment = DatePickerBeg()
        newFragment.show(fragmentManager, "datePicker")
    }

    fun onSetEndVoice(v: View) { // Установка конечной даты
        val newFragment = DatePickerEnd()
        newFragment.show(fragmentManager, "datePicker")
    }

    fun onRefreshVoice() { // Обновить список

        repeat = null

        // The second startAnimation replaces the first at once, so only the scale-down animation
        // is actually seen.
        m_RefreshVoice?.startAnimation(mScaleUp)
        m_RefreshVoice?.startAnimation(mScaleDown)

        // The buttons are disabled during loading; EndRefresh re-enables the date buttons but not
        // Refresh, which only Param turns back on after a date changes.
        if (m_BegVoice != null) {
            m_BegVoice!!.isEnabled = false
        }
        if (m_EndVoice != null) {
            m_EndVoice!!.isEnabled = false
        }
        if (m_RefreshVoice != null) {
            m_RefreshVoice!!.isEnabled = false
        }

        m_NewProgr = 0
        m_StepProgr = m_NewProgr
        m_SelPosition = -1
        if (m_ListVoice != null) {
            // The empty adapter is attached while the loader rebuilds m_MesSelect, so the list
            // does not read the selection as it changes.
            m_ListVoice!!.adapter = (m_EmptyAdaper)
        }
        m_LoadThread = Thread(this) //Поток обновления списка
        m_LoadThread!!.start() //Запуск потока
    }

    // Runs on the UI thread after run() finishes; attaching the adapter makes the list query
    // getCount again and show the new selection.
    fun EndRefresh() { // Окончание обновления списка
        m_ListVoice!!.adapter = (m_AdapterVoiceList) // Адаптер для списка
        m_NewProgr = 0   // Новый размер индикатора выполнения
        m_StepProgr = 0       // Шаг индикатора выполнения
        m_BegVoice!!.isEnabled = true
        m_EndVoice!!.isEnabled = true
    }

    // Plays one message. Each packet read from m_InpVoice with error -1 is decoded into m_WavBuff
    // and written to the track; any other error code, or m_IsStartPlay becoming false, ends the
    // loop. Read blocks, so stopping needs both the flag and a queued packet.
    inner class PlayThread(private val progressBar: ProgressBar, val view: ImageView) :
        Runnable {
        override fun run() {
            Log.d(TAG, "PlayThread")
            m_IsStartPlay = true
            try {
                m_Player.play()// Начало воспроизведения
                while (m_IsStartPlay) { // Пока не конец файла
                    val lPack: CPackVoice? =
                        the.App().m_InpVoice.Read() // Ожидается длина фрейма
                    // The flag is checked again after the blocking read, so a stop request that
                    // arrived while waiting does not play one more frame.
                    if (!m_IsStartPlay) // Если завершение работы
                        break
                    if (lPack!!.GetError() != -1) { // Если неожиданный конец
                        break
                    }
                    // Counts played packets; with m_NewProgr set to the message's packet total,
                    // the bar reaches its max at the end.
                    m_StepProgr++ // Увеличение размера
                    try {
                        progressBar.post { Progress(progressBar) }
                    } catch (e: Exception) {
                        Log.e(TAG, e.toString())
                    }

                    CCodec.DecodG723(
                        m_WavBuff,
                        lPack.GetVoice()
                    ) //Декодирование проеобразованных данных
                    m_Player.write(m_WavBuff, 0, lenWavFrame / 2) //Воспроизведение буфера
                } //Пока не конец файла
            } catch (e: IllegalStateException) {
                Log.e(TAG, e.toString())
            }


            try {
                Log.d(TAG, "PlayThread m_Player.stop()")
                m_Player.stop()   //Останов воспроизведения
            } catch (e: IllegalStateException) {
                Log.e(TAG, e.toString())
            }


            // Cleared again here because the loop can also end on an error packet or an exception,
            // and onPlayVoice relies on this flag to know whether a new play may start.
            m_IsStartPlay = false
            try {
                m_ListVoice!!.post { EndPlay(progressBar, view) }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    // Resets the progress bar, restores the play icon and re-enables the date buttons. If a row
    // switch is pending, it starts that row using the position and views saved from the click.
    fun EndPlay(progressBar: ProgressBar, view: ImageView) { // Окончание воспроизведения
        Log.d(TAG, "EndPlay")

        m_PlayThread = null
        m_NewProgr = 0   // Новый размер индикатора выполнения
        m_StepProgr = 0  // Шаг индикатора выполнения
        Progress(progressBar)  // Установка значения on UI thread
        m_BegVoice!!.isEnabled = true
        m_EndVoice!!.isEnabled = true

        view.setImageResource(R.drawable.play_circle_green)

        if (repeat != null) {
            Log.d(TAG, "Perform Click")
            onPlayVoice(
                m_SelPosition,
                m_AdapterVoiceList!!.mProgressBar,
                m_AdapterVoiceList!!.mImageView)

            repeat = null
        }
    }

    fun onPlayVoice(position: Int, progressBar: ProgressBar, imageView: ImageView) { // Воспроизведение речевого сообщения
        Log.d(TAG, "onPlayVoice")
        m_SelPosition = position
        // While playing, this call only stops playback: the sentinel unblocks PlayThread, which
        // then ends and posts EndPlay.
        if (m_IsStartPlay) { // Если уже проигрывается
            Log.d(TAG, "m_IsStartPlay")
            m_IsStartPlay = false
            val lPack =
                CPackVoice() // Запись начального пакета в очередь,  интернал-поток, Прервет ожидание
            lPack.SetError(0)
            the.App().m_InpVoice.Put(lPack)
        } else { // Если поток не запущен
            Log.d(TAG, "! m_IsStartPlay")
            val codHdr   = intArrayOf(0) // Код заголовка сообщения
            val sizeOut  = intArrayOf(0) // Размер всех файлов в байтах
            val first    = arrayOf(Date(0)) // Дата самой ранней записи
            val countOut = intArrayOf(0) // Количество файлов
            val progrOut = intArrayOf(0) // Размер всех файлов в пакетах по 12 байт

            // Nothing happens for a position outside the current selection or for a row whose
            // parameters fail to parse.
            if (m_SelPosition >= 0 && m_SelPosition < Tree.s_Send.m_MesSelect.size()) { // Если существует строка
                if ((Tree.s_Send.m_MesSelect.valueAt(m_SelPosition) as CMesDisp).Parse_ParSaveVoice(
                        codHdr,
                        first,
                        sizeOut,
                        countOut,
                        progrOut
                    ) // Чтение параметров
                ) {
                    m_BegVoice!!.isEnabled = false
                    m_EndVoice!!.isEnabled = false

                    imageView.setImageResource(R.drawable.pause_circle_green)

                    // The queue is cleared before the download request is sent, so leftover
                    // packets, including a stop sentinel, cannot end or mix into the new message.
                    the.App().m_InpVoice.Clear()       // Очистить очередь
                    m_CodHdrVoice = codHdr[0]
                    m_NewProgr = progrOut[0] // Новый размер индикатора выполнения
                    m_StepProgr = 0                   // Шаг индикатора выполнения

                    // Запрос закачки сообщения
                    val lMes =
                        CMesDisp()
                    // The request is sent to the device; its voice packets are expected to arrive
                    // in m_InpVoice, which PlayThread reads.
                    lMes.Create_GetSaveVoice(m_CodHdrVoice, 0)
                    Tree.s_Send.SendMes(lMes) //Посылка запроса

                    m_PlayThread = Thread(
                        PlayThread(
                            progressBar,
                            imageView
                        )
                    ) //Поток воспроизведения сообщения
                    // The flag is set before start, so a click that comes before the thread runs
                    // already takes the stop branch.
                    m_IsStartPlay = true
                    m_PlayThread!!.start() //Запуск потока
                }
            }
        }
    }

    // Loader thread body started by onRefreshVoice. It fills m_MesSelect for the date range and
    // the current lift's database id, shows a toast when nothing is found or when an ErrorXML is
    // thrown while the activity is still open, and always posts EndRefresh.
    override fun run() { // Обновление списка
        try {
            Log.d(TAG, "PlayVoiceActivity run")
            Tree.s_Send.GetVoiceSelect(m_Beg, m_End, LUActivity.s_Lift!!.m_IdentDB);
            if (Tree.s_Send.m_MesSelect.size() == 0) {
                Message(getString(R.string.NoFindTalks))
            }
        } catch (e: ErrorXML) {
            if (!m_bClosed) {
                Message(e.message)
            }
        }

        try {
            // EndRefresh is posted even after an error, so the list and date buttons come back in
            // every case.
            m_ListVoice!!.post { EndRefresh() } // Вывод
        } catch (e: Exception) {
            println("Message")
        }
    }

    // A mostly horizontal fling to the right, longer than 200 px and faster than 100 px/s, acts
    // like Back. Returning false leaves the event to others; a null e1 throws at !!, and the
    // exception is caught and logged.
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        try {
            val diffY = e2.y - e1!!.y
            val diffX = e2.x - e1.x
            if (abs(diffX) > abs(diffY)) {
                if (abs(diffX) > 200.0f && abs(velocityX) > 100.0f) {
                    if (diffX > 0) {
                        onBackPressed()
                    }
                }
            }
        } catch (exception: Exception) {
            Log.e("PlayVoiceActivity", exception.toString())
        }

        return false
    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {

    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {

    }

    // Stop runs after the back transition has started, so thread joining and finish happen on a
    // background thread.
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)

        Stop()
    }

    // The static pointer is cleared only if it still refers to this instance, so a newer instance
    // that set it is not affected; the audio track is released here.
    override fun onDestroy() {
        super.onDestroy()
        if (s_PlayVoiceActivity === this) {
            s_PlayVoiceActivity = null
        }
        m_Player.release()
    }
}
