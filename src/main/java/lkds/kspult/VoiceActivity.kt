/*
 * Runs a push-to-talk voice session: the microphone is captured in 960-sample chunks,
 * G.723-encoded while the button is held, and sent as voice messages tagged with a per-session
 * UUID. Outside talk mode, each chunk is replaced by the.nulOutG723, so messages keep flowing. A
 * separate playback thread (run) reads incoming voice packets, decodes those whose GUID matches
 * this session and writes them to an AudioTrack while the user is not talking. Stop, Close and run
 * share m_IsOpen, m_IsCall and m_IdGGS. Stop hands teardown to a fresh thread, and Close then
 * stops capture, sends a zero-GUID closing message and writes the close log entry.
 */
package lkds.kspult

import android.content.Context
import android.database.ContentObserver
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import java.util.Arrays
import java.util.UUID

import lkds.alib.CCodec
import lkds.alib.CMesDisp
import lkds.alib.CPackVoice
import lkds.smarttool.OnSwipeTouchListener

class VoiceActivity : AppCompatActivity(), Runnable, TimerVisualizator.OnTimerTickListener {

    /**
     * The playback thread runs this activity's run method; it is started only after the recorder
     * initialises in onCreate and is joined in Close.
     */
    var m_hPlayThread = Thread(this)
    /**
     * Set to a random UUID in onCreate; incoming packets are played only when their GUID equals
     * it, and Close resets it to all zeros before the closing message is built.
     */
    var m_IdGGS: UUID = UUID(0, 0)
    var m_DirectGGS: Button? = null
    var m_WavBuff: ShortArray //Буфер выборок
    /**
     * Written by the touch listener on the UI thread and read by the recorder callback and the
     * playback thread; true means microphone audio is encoded and sent, and incoming voice is not
     * played.
     */
    var m_IsToDisp: Boolean = false
    var m_CodBuff: ByteArray //Буфер кодированных данных
    var m_Recorder: AudioRecord //Захват "живого" звука
    /**
     * Set once the busy sequence has been queued; the next non-voice packet then ends the playback
     * loop instead of queuing it again.
     */
    var m_IsPlayBusy: Boolean = false
    var m_IsOpen: Boolean = false
    var m_IsCall: Boolean = false // the call is logged as open and not yet closed
    var m_Player: AudioTrack //Проигрыватель  звука (стриминг)
    var mOnSwipeTouchListener: OnSwipeTouchListener? = null
    var mRelativeVoice: RelativeLayout? = null
    var mAudioManager: AudioManager? = null
    lateinit var mSeekBarVolume: SeekBar
    lateinit var mSettingsContentObserver: SettingsContentObserver
    lateinit var mWaveformView: WaveformView
    lateinit var mTimer: TimerVisualizator
    lateinit var mImage: ImageView
    lateinit var mText: TextView

    /**
     * Any change under Settings.System (registered with descendants) re-reads the volume of the
     * stream chosen by m_IsLoudVoice, so the slider follows volume changes made outside it.
     */
    class SettingsContentObserver(handler: Handler, var activity: VoiceActivity) : ContentObserver(handler) {

        override fun deliverSelfNotifications(): Boolean {
            return super.deliverSelfNotifications()
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            updateStuff()
        }

        private fun updateStuff() {
            if (the.App().m_IsLoudVoice)
                activity.mSeekBarVolume.progress = activity.mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            else
                activity.mSeekBarVolume.progress = activity.mAudioManager!!.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        }
    }

    /**
     * Runs at construction, before onCreate, so the output stream type is fixed for the activity's
     * lifetime. The 1920-byte player buffer holds 960 mono 16-bit samples, one decoded frame.
     */
    init {
        if (the.App().m_IsLoudVoice)
            m_Player = AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 1920, AudioTrack.MODE_STREAM)
        else
            m_Player = AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 1920, AudioTrack.MODE_STREAM)

        // s_LenBuff is at least 1920 bytes, so m_WavBuff holds at least 960 samples, enough for
        // the 960-sample reads below.
        m_Recorder = AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, s_LenBuff)
        m_WavBuff = ShortArray(s_LenBuff / 2)
        // 96 bytes of coded frame plus one trailing byte that the recorder callback sets before
        // sending.
        m_CodBuff = ByteArray(97)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (the.mDarkTheme)
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        setContentView(R.layout.activity_voice)
        mWaveformView = findViewById(R.id.vv_visualizer_microphone)
        mTimer = TimerVisualizator(this)
        mImage = findViewById(R.id.iv_image_status)
        mText = findViewById(R.id.tv_text_status)

        val preferences = getSharedPreferences("settings", 0)
        // When the stored preference matches this activity's class name and the.sRestart is set,
        // only the splash layout is shown and no call state is created, so m_IsCall stays false
        // and Stop does nothing.
        if (preferences.getString("", "").toString() == this.localClassName && the.sRestart) {
            setContentView(R.layout.activity_splash)
            m_Recorder.release()
            return
        }

        m_DirectGGS = findViewById(R.id.DirectGGS)
        if (m_DirectGGS != null) {
            // Press switches to talk mode and starts the waveform timer; release clears the
            // incoming queue and returns to listen mode. Returning false lets the button's own
            // touch handling run as well.
            m_DirectGGS!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        m_DirectGGS?.setText(R.string.talk)
                        m_IsToDisp = true
                        mTimer.start()
                        mImage.setImageResource(R.drawable.say_icon)
                        mText.text = this@VoiceActivity.getString(R.string.you_speak)
                        m_DirectGGS?.background = this@VoiceActivity.getDrawable(R.drawable.say_button)
                    } else if (event.action == MotionEvent.ACTION_UP) {
                        m_DirectGGS?.setText(R.string.pushToTalk)
                        the.App().m_InpVoice.Clear()
                        m_IsToDisp = false
                        mTimer.stop()
                        mImage.setImageResource(R.drawable.hear_icon)
                        mText.text = this@VoiceActivity.getString(R.string.you_listen)
                        m_DirectGGS?.background = this@VoiceActivity.getDrawable(R.drawable.listen_button)
                    }
                    return false
                }
            })
        }

        m_IsToDisp = false
        m_IsOpen = false
        m_IdGGS = UUID.randomUUID()
        the.App().m_IsOnGGS = true
        the.App().m_InpVoice.Clear()
        CCodec.InitG723() //Init sampling g723 codec
        // The log entry depends on m_AddrPointGGS: above 1 it includes the terminal device name; 0
        // uses code 13 and 1 uses code 12 with no text; a negative value logs the answer string.
        try {
            if (the.App().m_AddrPointGGS > 1)
                Tree.PutLogMes1(3, 0, LUActivity.s_Lift!!.m_IdentDB, 12,
                        resources.getString(R.string.OnGGSTermDev) + " " + LUActivity.s_Lift!!.m_TabTermDev.GetNameAddress(the.App().m_AddrPointGGS))
            else if (the.App().m_AddrPointGGS >= 0)
                Tree.PutLogMes(3, 0, LUActivity.s_Lift!!.m_IdentDB, if (the.App().m_AddrPointGGS == 0) 13 else 12)
            else
                Tree.PutLogMes1(3, 0, LUActivity.s_Lift!!.m_IdentDB, 12, resources.getString(R.string.OnGGSAnswer))
        } catch (e: Exception) {
            // Logging failed, so the session is abandoned before m_IsCall is set; a later Stop
            // from onStop is then a no-op.
            Toast.makeText(applicationContext, resources.getString(R.string.LowResources), Toast.LENGTH_LONG).show()
            the.App().m_IsOnGGS = false
            m_Recorder.release()
            finish()
            return
        }
        m_IsCall = true
        Log.d("VoiceActivity", "sLenBuff = $s_LenBuff")
        Log.d("VoiceActivity", "m_Recorder.state = " + m_Recorder.state)
        if (m_Recorder.state == AudioRecord.STATE_INITIALIZED) {
            m_Recorder.setRecordPositionUpdateListener(object : AudioRecord.OnRecordPositionUpdateListener {
                override fun onMarkerReached(recorder: AudioRecord) {}
                // Fires once per 960 recorded frames, i.e. every 120 ms at 8000 Hz, and always
                // sends exactly one 97-byte message, either real coded audio or the.nulOutG723.
                override fun onPeriodicNotification(recorder: AudioRecord) {
                    val disp = CMesDisp()
                    recorder.read(m_WavBuff, 0, 960)
                    if (m_IsToDisp) {
                        CCodec.CoderG723(m_WavBuff, m_CodBuff)
                        // The trailer byte is written after encoding so the codec output cannot
                        // overwrite it.
                        m_CodBuff[96] = 95
                        // A negative m_AddrPointGGS is sent as address 0.
                        disp.Create_VoiceExt(LUActivity.s_Lift!!.m_IdentDB, 0, 97, m_CodBuff,
                                if (the.App().m_AddrPointGGS >= 0) the.App().m_AddrPointGGS else 0, m_IdGGS)
                    } else
                        disp.Create_VoiceExt(LUActivity.s_Lift!!.m_IdentDB, 0, 97, the.nulOutG723,
                                if (the.App().m_AddrPointGGS >= 0) the.App().m_AddrPointGGS else 0, m_IdGGS)
                    Tree.s_Send.SendMes(disp)
                }
            })
            m_Recorder.positionNotificationPeriod = 960
            m_IsOpen = true
            m_Recorder.startRecording()
            // Blocks until one full buffer has been read, so m_WavBuff holds samples before the
            // playback thread starts and before the timer reads m_WavBuff[0].
            m_Recorder.read(m_WavBuff, 0, m_WavBuff.size)
            m_hPlayThread.start()
        } else {
            Log.d("VoiceActivity", "m_Recorder.state != AudioRecord.STATE_INITIALIZED")
            Toast.makeText(applicationContext, R.string.ErrVoiceRecord, Toast.LENGTH_LONG).show()
            the.App().m_IsOnGGS = false
            finish()
        }

        mOnSwipeTouchListener = OnSwipeTouchListener(this, findViewById(R.id.rl_voice), this)
        this.setTitle(R.string.title_activity_voice)
        mSeekBarVolume = findViewById(R.id.sb_volume)
        // The slider range and position come from the same stream the player uses, and the
        // hardware volume keys are pointed at it.
        if (the.App().m_IsLoudVoice) {
            volumeControlStream = AudioManager.STREAM_MUSIC
            mSeekBarVolume.max = mAudioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            mSeekBarVolume.progress = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        } else {
            volumeControlStream = AudioManager.STREAM_VOICE_CALL
            mSeekBarVolume.max = mAudioManager!!.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            mSeekBarVolume.progress = mAudioManager!!.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        }

        mSeekBarVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(arg0: SeekBar, progress: Int, arg2: Boolean) {
                if (the.App().m_IsLoudVoice)
                    // Flags 0 change the volume without showing the system volume UI.
                    mAudioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                else
                    mAudioManager!!.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0)
            }

            override fun onStartTrackingTouch(arg0: SeekBar) {}
            override fun onStopTrackingTouch(arg0: SeekBar) {}
        })

        val handler = Handler()
        mSettingsContentObserver = SettingsContentObserver(handler, this)
        applicationContext.contentResolver.registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, mSettingsContentObserver)
    }

    /**
     * onStop and onBackPressed both call Stop; the m_IsCall guard turns the second call into a
     * no-op.
     */
    override fun onStop() {
        super.onStop()
        Stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate can return before registering the observer (splash or failed logging), so it is
        // unregistered only if it was created.
        if (::mSettingsContentObserver.isInitialized)
            applicationContext.contentResolver.unregisterContentObserver(mSettingsContentObserver)
    }

    public override fun onBackPressed() {
        super.onBackPressed()
        this.overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
        Stop()
    }

    @Synchronized
    fun Stop() {
        // Close joins m_hPlayThread and blocks, so it runs on its own thread. Called from run
        // itself, a direct Close would join the current thread and never return. It runs once,
        // and only for a call that was opened.
        if (!m_IsCall) return
        m_IsCall = false
        Thread({ this.Close() }).start()
    }

    fun Close() {
        // Clearing m_IsOpen ends the playback loop at its next check; the interrupt is meant to
        // wake the thread if it is blocked.
        m_IsOpen = false
        try { m_hPlayThread.interrupt() } catch (e: SecurityException) { }
        try { m_hPlayThread.join() } catch (e: InterruptedException) { }
        m_IdGGS = UUID(0, 0)
        try { m_Recorder.stop() } catch (e: IllegalStateException) { }
        // Release runs even if stop threw because the recorder was never started or was already
        // stopped by the busy path.
        m_Recorder.release()
        the.App().m_IsOnGGS = false
        val disp = CMesDisp()
        // m_IdGGS is already all zeros here, so this closing message carries a zero GUID; it is
        // sent twice.
        disp.Create_VoiceExt(LUActivity.s_Lift!!.m_IdentDB, 0, 97, the.nulOutG723,
                if (the.App().m_AddrPointGGS >= 0) the.App().m_AddrPointGGS else 0, m_IdGGS)
        Tree.s_Send.SendMes(disp)
        Tree.s_Send.SendMes(disp)
        if (the.App().m_AddrPointGGS > 1)
            Tree.PutLogMes1(1, 0, LUActivity.s_Lift!!.m_IdentDB, 14,
                    resources.getString(R.string.OffGGSTermDev) + " " + LUActivity.s_Lift!!.m_TabTermDev.GetNameAddress(the.App().m_AddrPointGGS))
        else if (the.App().m_AddrPointGGS >= 0)
            Tree.PutLogMes(1, 0, LUActivity.s_Lift!!.m_IdentDB, 14)
        else
            Tree.PutLogMes1(1, 0, LUActivity.s_Lift!!.m_IdentDB, 14, resources.getString(R.string.OffGGSAnswer))
        // finish is called from the teardown thread, not from the UI thread.
        this.finish()
    }

    /**
     * Packets with another GUID are skipped. Error -1 marks a voice frame, which is decoded to 960
     * samples and played unless the user is talking. Any other error value starts the busy
     * sequence the first time and ends the loop the second time.
     */
    override fun run() {
        try {
            m_Player.play()
            val playBuff = ShortArray(m_WavBuff.size)
            while (m_IsOpen) {
                // A null read ends the loop even while m_IsOpen is still true.
                val pPack = the.App().m_InpVoice.Read()
                        ?: break
                if (pPack.GetGUID().compareTo(m_IdGGS) == 0) {
                    if (pPack.GetError() == -1) { /*play g723 - decoder*/
                        if (!m_IsToDisp) {
                            CCodec.DecodG723(playBuff, pPack.GetVoice())
                            m_Player.write(playBuff, 0, 960)
                        }
                    } else {
                        if (m_IsPlayBusy) {
                            m_IsOpen = false
                            continue
                        }
                        m_IsToDisp = false
                        // Stopping capture ends the periodic callback, so no further microphone
                        // messages are sent during the busy sequence.
                        m_Recorder.stop()
                        the.App().m_InpVoice.Clear()
                        val pkv = CPackVoice()
                        pkv.SetGUID(m_IdGGS)
                        // One packet is queued for every 96 bytes of the.busy, e.g. a 480-byte
                        // table gives 5 packets, each sliced from offset i*96 and played as
                        // ordinary voice frames.
                        for (i in 0 until the.busy.size / 96) {
                            pkv.SetVoice(Arrays.copyOfRange(the.busy, i * 96, i * 96 + 97))
                            the.App().m_InpVoice.Put(pkv)
                        }
                        // This last packet has error 0, so when it is read with m_IsPlayBusy set,
                        // the loop ends.
                        pkv.SetError(0)
                        the.App().m_InpVoice.Put(pkv)
                        m_IsPlayBusy = true
                    }
                }
            }
        } catch (e: IllegalStateException) {
        }
        try { m_Player.stop() } catch (e: IllegalStateException) {}
        m_Player.release()
        // Stop starts Close on a new thread, which joins this one after it returns; if Stop
        // already ran, m_IsCall is false and nothing happens.
        if (m_IsPlayBusy)
            Stop() //send messages with guid=0 - closed of voice-session
    }

    /**
     * Draws only the first sample of the most recent capture buffer, which the recorder callback
     * overwrites every 120 ms.
     */
    override fun onTimerTick(duration: String) {
        mWaveformView.addAmplitude(m_WavBuff[0].toFloat())
    }

    companion object {
        private val TAG = "VoiceActivity"
        /**
         * The larger of 1920 bytes and the platform minimum for 8 kHz mono 16-bit capture; with a
         * minimum of 640 it is 1920, giving a 960-sample m_WavBuff.
         */
        var s_LenBuff = if (1920 > android.media.AudioRecord.getMinBufferSize(8000, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT)) 1920 else android.media.AudioRecord.getMinBufferSize(8000, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT)
    }
}
