/*
 * Runs a push-to-talk voice call to one lift point at 8000 Hz mono, 16-bit. Start opens the call
 * under a fresh random id, starts the microphone and a play thread. The recorder's periodic
 * callback sends one frame every 960 samples: coded microphone audio while the button is held, a
 * silence frame otherwise. The play thread reads the app's shared input queue and plays packets
 * carrying this call's id. Stop is reached from onStop, from back, or after a busy tone, and runs
 * Close once on a new thread; Close joins the play thread, releases the recorder and sends the
 * closing message.
 */
package lkds.kspult

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat

import java.util.Arrays
import java.util.UUID

import lkds.alib.CCodec
import lkds.alib.CMesDisp
import lkds.alib.CPackVoice

open class DirectVoiceActivity : AppCompatActivity(), Runnable, TimerVisualizator.OnTimerTickListener {
	protected fun Start() {
		val bundle = intent.getBundleExtra("data")
		if(bundle == null) { Toast.makeText(applicationContext, R.string.NoDefParam, Toast.LENGTH_LONG).show();
			finish(); return }
		// Only one call can be open in the app at a time. A second request becomes a high-priority
		// notification whose intent reopens this activity with a copy of the request, and this
		// instance finishes without touching audio.
		if(the.App().m_IsOnGGS) { Toast.makeText(applicationContext, R.string.DelayCall, Toast.LENGTH_LONG).show()
			try {
				val notIntent = createIntent(); notIntent.putExtra("data", Bundle(bundle))
				// The request code is the next notification number, which is the same value notify
				// receives after the increment below.
				val pIntent = PendingIntent.getActivity(this, the.App().m_NumberNotification + 1, notIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
				val path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
				val builder = NotificationCompat.Builder(this, "ASPult").setSmallIcon(android.R.drawable.sym_call_incoming)
					.setCategory(Notification.CATEGORY_CALL).setPriority(Notification.PRIORITY_HIGH)
					.setContentTitle("ASPult").setContentText(bundle.getString("address")).setAutoCancel(true)
					.setSound(path).setContentIntent(pIntent)
				val mNM = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
				// From API 26 on, the channel must exist before notify, or the notification is not
				// shown.
				if(Build.VERSION.SDK_INT >= 26) mNM.createNotificationChannel(NotificationChannel("ASPult", "ASPult", NotificationManager.IMPORTANCE_HIGH))
				// A fresh id per notification and its intent keeps earlier pending calls from being replaced.
				the.App().m_NumberNotification++; mNM.notify(the.App().m_NumberNotification, builder.build())
			} catch(e: Exception) {}
			finish(); return }
		mAudioManager = getSystemService(AUDIO_SERVICE) as AudioManager
		title = "ASPult - " + bundle.getString("address")
		// Both "lift" and "point" must be numeric strings; a missing or non-numeric value throws
		// here.
		m_CodLiftDirectVoice = bundle.getString("lift")!!.toInt()
		m_PointDirectVoice = bundle.getString("point")!!.toInt()
		//Init Visualor
		mWaveformView = findViewById<WaveformView>(R.id.vv_visualizer_microphone)
		mTimer = TimerVisualizator(this)
		mImage = findViewById<ImageView>(R.id.iv_image_status)
		mText = findViewById<TextView>(R.id.tv_text_status)
		//Go Talk
		m_DirectGGS = findViewById<Button>(R.id.DirectGGS)
		// The listener returns false, so the button still gets the event. Pressing sets
		// m_IsToDisp, which makes the record callback send coded microphone audio and the play
		// thread mute incoming voice.
		if (m_DirectGGS != null) m_DirectGGS!!.setOnTouchListener {view, event -> val that = this@DirectVoiceActivity
			if (event.action == MotionEvent.ACTION_DOWN) { val button = that.m_DirectGGS;
				if (button != null) button.text = that.getString(R.string.talk); that.m_IsToDisp = true
				// Call In Visualor
				that.mTimer.start(); that.mImage.setImageResource(R.drawable.say_icon)
				that.mText.text = that.getString(R.string.you_speak)
				val button2 = that.m_DirectGGS
				if (button2 != null) button2.background = that.getDrawable(R.drawable.say_button)
			} else if (event.action == MotionEvent.ACTION_UP) { val button = that.m_DirectGGS;
				// Queued incoming voice is dropped on release, so packets that arrived while the
				// user talked are never played late.
				if (button != null) button.text = that.getString(R.string.pushToTalk); the.App().m_InpVoice.Clear()
				that.m_IsToDisp = false
				// Call Out Visualor
				that.mTimer.stop(); that.mImage.setImageResource(R.drawable.hear_icon)
				that.mText.text = that.getString(R.string.you_listen)
				val button2 = that.m_DirectGGS
				if (button2 != null) button2.background = that.getDrawable(R.drawable.listen_button)
			}
			false }
		// The random id tags every outgoing frame, and the play thread plays only packets bearing
		// it.
		m_IsToDisp = false; m_IsOpen = false; m_IdGGS = UUID.randomUUID(); the.App().m_IsOnGGS = true; m_IsCall = true
		the.App().m_InpVoice.Clear(); CCodec.InitG723()
		// The log code is 13 when the point is 0 and 12 otherwise.
		Tree.PutLogMes(3, 0, m_CodLiftDirectVoice!!,
			if(m_PointDirectVoice?: -1 == 0) 13 else 12)
		if(m_Recorder.state == AudioRecord.STATE_INITIALIZED) {
			m_Recorder.setRecordPositionUpdateListener(ListenerRecord())
			// A period of 960 frames at 8000 Hz fires the callback every 120 ms, and each callback
			// reads 960 samples (1920 bytes).
			m_Recorder.positionNotificationPeriod = 960
			// m_IsOpen must be true before the thread starts, or run() would leave its loop at
			// once.
			m_IsOpen = true; m_Recorder.startRecording(); m_Recorder.read(m_WavBuff, 0, m_WavBuff.size)
			m_hPlayThread.start()
		} else { Toast.makeText(applicationContext, R.string.ErrAudio, Toast.LENGTH_LONG).show(); the.App().m_IsOnGGS = false
			finish(); return }
		//Interface Settings:
		mSeekBarVolume = findViewById<SeekBar>(R.id.sb_volume)
		// The seekbar drives the same stream that m_Player was built on, chosen by the same
		// m_IsLoudVoice flag.
		if(the.App().m_IsLoudVoice) { setVolumeControlStream(AudioManager.STREAM_MUSIC); mSeekBarVolume.max = mAudioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC); mSeekBarVolume.progress = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
		} else { setVolumeControlStream(AudioManager.STREAM_VOICE_CALL); mSeekBarVolume.max = mAudioManager!!.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL); mSeekBarVolume.progress = mAudioManager!!.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
		}
		mSeekBarVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(arg0: SeekBar, progress: Int, arg2: Boolean) {
				if(the.App().m_IsLoudVoice) mAudioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0) else mAudioManager!!.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0)
			}
			override fun onStartTrackingTouch(arg0: SeekBar) {  }
			override fun onStopTrackingTouch(arg0: SeekBar) {  }
		})
		// The observer keeps the seekbar in step when the volume is changed outside it.
		mSettingsContentObserver = SettingsContentObserver(Handler(), this)
		applicationContext.contentResolver.registerContentObserver(Settings.System.CONTENT_URI , true, mSettingsContentObserver );
	}
	open fun createIntent(): Intent { return Intent(this, DirectVoiceActivity::class.java) }
	override fun onStop() { super.onStop(); Stop() }
	override fun onDestroy() {
		// Start can finish before registering the observer, so it is unregistered only if it was
		// created.
		if(this::mSettingsContentObserver.isInitialized) applicationContext.contentResolver.unregisterContentObserver(mSettingsContentObserver)
		super.onDestroy()
	}
	/**
	 * super is not called here; Close finishes the activity itself.
	 */
	override fun onBackPressed() { Stop() }
	/**
	 * Close joins the play thread, so it runs on a new thread to keep the UI thread from blocking.
	 * It runs once, and only for a call that was opened.
	 */
	@Synchronized fun Stop() { if(!m_IsCall) return; m_IsCall = false; val that = this; Thread { that.Close() } .start() }
	/**
	 * Clearing m_IsOpen first lets the play loop exit. The recorder is stopped and released only
	 * after the play thread has ended.
	 */
	fun Close() { m_IsOpen = false
		try { m_hPlayThread.interrupt() } catch (e: SecurityException) { }
		try { m_hPlayThread.join() } catch (e: InterruptedException) { }
		m_IdGGS = UUID(0, 0); try { m_Recorder.stop() } catch (e: IllegalStateException) { }; m_Recorder.release()
		the.App().m_IsOnGGS = false
		val Mes = CMesDisp()
		// The closing message carries the silence payload and is sent twice.
		Mes.Create_VoiceExt(m_CodLiftDirectVoice!!, 0, 97, the.nulOutG723, m_PointDirectVoice!!, m_IdGGS)
		Tree.s_Send.SendMes(Mes)
		Tree.s_Send.SendMes(Mes)
		Tree.PutLogMes(1, 0, m_CodLiftDirectVoice!!, 14)
		finish()
	}
	/**
	 * Playback ends when m_IsOpen is cleared, when the queue returns null, or after the busy tone.
	 */
	override fun run() {
		try { m_Player.play()
			var inpMes: CPackVoice?
			val playBuff = ShortArray(m_WavBuff.size)
			while(m_IsOpen) { if(!m_IsOpen) break
				inpMes = the.App().m_InpVoice.Read(); if(inpMes == null) break
				// Packets whose id is not this call's are dropped. An error value of -1 marks a
				// voice packet.
				if(inpMes.GetGUID().compareTo(m_IdGGS) == 0) { if(inpMes.GetError() == -1) {
						// Incoming voice is muted while the user talks; it is decoded into its own
						// frame buffer.
						if(!m_IsToDisp) { CCodec.DecodG723(playBuff, inpMes.GetVoice()); m_Player.write(playBuff, 0, 960) }
					} else { if(m_IsPlayBusy) m_IsOpen = false
						else { m_IsToDisp = false; m_Recorder.stop(); the.App().m_InpVoice.Clear(); val mesBusy = CPackVoice()
							// Any other packet of this call stops talking and the microphone,
							// empties the queue and refills it with the busy tone. The tone is
							// split into the.busy.size / 96 steps of 96 bytes, followed by one
							// packet with error 0. Once m_IsPlayBusy is set, the next non-voice
							// packet of this call ends the loop.
							mesBusy.SetGUID(m_IdGGS); var i = 0; while(i < the.busy.size / 96) { mesBusy.SetVoice(Arrays.copyOfRange(the.busy, i * 96, i * 96 + 97))
								the.App().m_InpVoice.Put(mesBusy); i++ }; mesBusy.SetError(0); the.App().m_InpVoice.Put(mesBusy); m_IsPlayBusy = true
							}
				} } }
		} catch(e: IllegalStateException) { }
		try { m_Player.stop() } catch (e: IllegalStateException) { }; m_Player.release()
		// Stop moves Close onto another thread, because Close joins this thread and could not do
		// so from inside it.
		if(m_IsPlayBusy) Stop()
	}
	private inner class ListenerRecord : AudioRecord.OnRecordPositionUpdateListener {
		override fun onMarkerReached(recorder: AudioRecord) { }
		override fun onPeriodicNotification(recorder: AudioRecord) {
			val Mes = CMesDisp()
			recorder.read(m_WavBuff, 0, 960)
			// The coder fills the first 96 bytes, and the 97th byte is set to a fixed value.
			if(m_IsToDisp) { CCodec.CoderG723(m_WavBuff, m_CodBuff); m_CodBuff[96] = 0x5F.toByte()
				Mes.Create_VoiceExt(m_CodLiftDirectVoice!!, 0, 97, m_CodBuff, m_PointDirectVoice!!, m_IdGGS)
			} else { Mes.Create_VoiceExt(m_CodLiftDirectVoice!!, 0, 97, the.nulOutG723, m_PointDirectVoice!!, m_IdGGS) }
			Tree.s_Send.SendMes(Mes) }
	}
	var m_IdGGS = UUID(0, 0)
	var m_CodLiftDirectVoice: Int? = null
	var m_PointDirectVoice: Int? = null
	var m_DirectGGS: Button? = null
	lateinit var mWaveformView: WaveformView
	lateinit var mTimer: TimerVisualizator
	lateinit var mImage: ImageView
	lateinit var mText: TextView
	lateinit var mSeekBarVolume: SeekBar
	lateinit var mSettingsContentObserver: SettingsContentObserver
	var mAudioManager: AudioManager? = null
	/**
	 * m_IsOpen keeps the play loop running; m_IsToDisp is true only while the button is held.
	 */
	var m_IsOpen = false; var m_IsToDisp = false
	var m_IsCall = false // the call is open and not yet closed
	var m_IsPlayBusy = false
	/**
	 * The thread is built with the activity as its Runnable, so run() is its body. A Thread can be
	 * started only once.
	 */
	var m_hPlayThread = Thread(this)
	/**
	 * The recorder is built when the activity is constructed. Start checks its state to catch a
	 * microphone that could not be opened.
	 */
	var m_Recorder: AudioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, s_LenBuff);
	/**
	 * A 1920-byte buffer holds exactly one 960-sample frame.
	 */
	var m_Player: AudioTrack = AudioTrack(if(the.App().m_IsLoudVoice) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 1920, AudioTrack.MODE_STREAM)
	/**
	 * The record callback and the timer tick share this buffer, which holds at least 960 samples.
	 */
	var m_WavBuff = ShortArray(s_LenBuff / 2)
	var m_CodBuff = ByteArray(97)
	/**
	 * The waveform shows the first sample of the most recently recorded frame.
	 */
	override fun onTimerTick(duration: String) { mWaveformView.addAmplitude( m_WavBuff[0].toFloat() ) }
	class SettingsContentObserver(handler: Handler?, var activity: DirectVoiceActivity) : ContentObserver(handler) {
		override fun deliverSelfNotifications(): Boolean { return super.deliverSelfNotifications() }
		/**
		 * Any change under system settings refreshes the seekbar from the current volume of the
		 * active stream.
		 */
		override fun onChange(selfChange: Boolean) { super.onChange(selfChange); updateStuff() }
		private fun updateStuff() {
			if(the.App().m_IsLoudVoice) activity.mSeekBarVolume.progress = activity.mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
			else activity.mSeekBarVolume.progress = activity.mAudioManager!!.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
		}
	}
	/**
	 * The buffer size is the larger of 1920 bytes (one frame) and the platform's minimum recording
	 * buffer.
	 */
	companion object { var s_LenBuff = if(1920 > AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)) 1920 else AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
	}
}
