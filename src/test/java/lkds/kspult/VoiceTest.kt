/*
 * Exercises the intercom screens. It places a call from the lift's screen with a synthesized
 * microphone, handles calls the server starts and waiting calls kept as notifications, lists and
 * plays recorded talks, and runs the loudspeaker self-check that reads and writes NVRAM.
 * ShadowAudioRecord feeds alternating tones and Speaker keeps every frame the app plays. Recorder
 * periods are fired by hand through the private position listener. Pitch is measured by counting
 * zero crossings, and the server's journal is compared with the expected lift and message pairs.
 */
package lkds.kspult

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import lkds.alib.CCodec
import lkds.alib.CMesDisp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.DispatchServer
import stubs.nvram

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private lateinit var server: DispatchServer
    private lateinit var tree: Tree
    private val app get() = RuntimeEnvironment.getApplication()

    // The loudspeaker of the phone: it keeps what the app plays.
    class Speaker : AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        1920, AudioTrack.MODE_STREAM) {
        // Each write is kept as its own array; the list allows the test to read it while writes
        // may come from another thread.
        val frames = CopyOnWriteArrayList<ShortArray>()
        override fun write(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int): Int {
            // Only the written range is copied, since the caller's buffer may be reused for the
            // next frame.
            frames.add(audioData.copyOfRange(offsetInShorts, offsetInShorts + sizeInShorts))
            return sizeInShorts
        }
    }

    @Before
    fun setUp() {
        StandIn.reset()
        server = StandIn.start()
        tree = StandIn.connect(server)
    }

    // Lift 1001's screen, opened from the tree.
    private fun lu() = StandIn.openLift(tree, 1001)

    @After
    fun tearDown() {
        // Clears the microphone source and the static screen references, so the next test starts
        // with no audio and no old screens.
        ShadowAudioRecord.clearSource()
        LUActivity.s_LUActivity = null
        LoudActivity.s_LoudActivity = null
        StandIn.stop()
        server.close()
    }

    // The operator speaks into the microphone: 120 ms of 400 Hz, then 120 ms of 800 Hz, and so on.
    private fun speak() {
        var n = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sample n at 8000 Hz with amplitude 8000. Every 960 samples (120 ms) the tone
                // switches: samples 0 to 959 are 400 Hz, 960 to 1919 are 800 Hz. n keeps running
                // across calls.
                for (i in 0 until size) a[offset + i] = (8000 * sin(2 * PI * (if (n / 960 % 2 == 0) 400 else 800) * n++ / 8000)).toInt().toShort()
                return size
            }
        })
    }

    // One period of the recorder (120 ms), which Robolectric does not deliver on its own.
    private fun tick(aRecorder: AudioRecord) {
        // Reads the listener that AudioRecord keeps privately and calls its periodic notification,
        // which drives the app's sending.
        val field = AudioRecord::class.java.getDeclaredField("mPositionListener")
        field.isAccessible = true
        (field.get(aRecorder) as AudioRecord.OnRecordPositionUpdateListener).onPeriodicNotification(aRecorder)
    }

    /**
     * A single-point MotionEvent at y 1 with zero times; dispatchTouchEvent runs the view's own
     * touch handling.
     */
    private fun touch(aView: View, aAction: Int, aX: Float = 1f) = aView.dispatchTouchEvent(MotionEvent.obtain(0, 0, aAction, aX, 1f, 0))

    // The frequency of a played frame, from its zero crossings in 100 ms.
    private fun hertz(aFrame: ShortArray): Int = (81 until 881).count { (aFrame[it - 1] < 0) != (aFrame[it] < 0) } * 5

    // The log entries the server got: lift to message number.
    private fun log(): List<Pair<Int, Int>> = server.journal.map { it.lift to it.typ }

    /**
     * Waits up to 5 s for any started activity with a component, and fails through !! if none
     * comes.
     */
    private fun started(): Intent {
        var intent: Intent? = null
        StandIn.waitFor(5000) { intent = shadowOf(app).nextStartedActivity; intent?.component != null }
        return intent!!
    }

    private fun build(aIntent: Intent) = StandIn.build<Activity>(aIntent)

    @Test
    fun intercomCallSendsCodedSpeechAndPlaysTheAnswer() {
        val voice = StandIn.pick<VoiceActivity>(lu(), R.id.voice_car)
        val activity = voice.get()
        val speaker = Speaker()
        activity.m_Player = speaker
        speak()
        val button = activity.findViewById<View>(R.id.DirectGGS)
        // Press, four recorder periods while held, release, then one more period; four frames of
        // speech are expected back.
        touch(button, MotionEvent.ACTION_DOWN)
        repeat(4) { tick(activity.m_Recorder) }
        touch(button, MotionEvent.ACTION_UP)
        tick(activity.m_Recorder)

        // the car played back what it heard, 120 ms at a time and in order
        assertTrue(StandIn.waitFor(5000) { speaker.frames.size == 4 })
        // A frame's pitch is its sign changes over samples 80 to 880 (100 ms) times 5, e.g. 400 Hz
        // gives 80 changes, 400. Rounding to the nearest hundred turns 412 into 400.
        assertEquals(listOf(400, 800, 400, 800), speaker.frames.map { (hertz(it) + 50) / 100 * 100 })
        val talk = server.intercom.talks.single()
        assertEquals(8, talk.frames.size)

        // the car hangs up: the busy tone, then the call closes once
        server.intercom.hangUp(1001)
        assertTrue(StandIn.waitFor(5000) { activity.isFinishing })
        // The activity is taken through pause, stop and destroy; the short wait follows before the
        // flag and the journal are read.
        voice.pause().stop().destroy()
        Thread.sleep(300)
        assertFalse(the.App().m_IsOnGGS)
        // At least one frame after the four echoed ones must measure 375 to 475 Hz.
        assertTrue(speaker.frames.drop(4).any { hertz(it) in 375..475 })
        // the lift's screen opened (17), the call (12) and its end (14)
        assertEquals(listOf(1001 to 17, 1001 to 12, 1001 to 14), log())
    }

    @Test
    fun directCallFromACallNotification() {
        // The server calls lift 1002 at point 0; the activity it starts must carry both numbers.
        server.intercom.call(1002, 0)
        val call = build(started())
        val activity = call.get() as DirectVoiceActivity
        assertTrue(the.App().m_IsOnGGS)
        assertEquals(listOf(1002, 0), listOf(activity.m_CodLiftDirectVoice, activity.m_PointDirectVoice))
        assertEquals("ASPult - " + Tree.s_Disp.FindLiftDB(1002)!!.FullAdr(), activity.title.toString())

        activity.onBackPressed()
        call.pause().stop().destroy()
        // Both the end of the call and two journal entries are awaited, since they arrive
        // asynchronously.
        assertTrue(StandIn.waitFor(5000) { !the.App().m_IsOnGGS && log().size == 2 })
        Thread.sleep(300)
        assertEquals(listOf(1002 to 13, 1002 to 14), log())
    }

    @Test
    fun eachWaitingCallWaitsInANotificationThatReopensItsLift() {
        server.intercom.call(1002, 0)
        build(started())
        server.intercom.call(2001, 3)
        val intent = started()
        // This call comes while the first is on: its activity shows the DelayCall toast and
        // finishes.
        val second = build(intent)
        assertEquals(app.getString(R.string.DelayCall), ShadowToast.getTextOfLatestToast())
        server.intercom.call(1001, 1)
        build(started())
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager).allNotifications
        // Every notification must use a registered channel and an immutable PendingIntent.
        assertTrue(notifications.all { it.channelId != null && manager.getNotificationChannel(it.channelId) != null })
        assertTrue(notifications.all { shadowOf(it.contentIntent).isImmutable })
        val reopen = notifications.map { shadowOf(it.contentIntent).savedIntent }
        // The saved intents reopen the same screen as the waiting call, with lift and point as
        // strings in the "data" bundle.
        assertEquals(intent.component, reopen[0].component)
        assertEquals(setOf("2001" to "3", "1001" to "1"),
            reopen.map { it.getBundleExtra("data")!!.let { data -> data.getString("lift") to data.getString("point") } }.toSet())

        // the waiting call leaves the first one on
        assertTrue(second.get().isFinishing)
        second.pause().stop().destroy()
        Thread.sleep(300)
        assertTrue(the.App().m_IsOnGGS)
        assertEquals(listOf(1002 to 13), log())
    }

    @Test
    fun recordedTalksAreListedAndPlayed() {
        // a talk the intercom took part in: 25 frames said, 25 played back
        val id = UUID.randomUUID()
        val frame = ByteArray(97)
        // 960 samples of a 500 Hz tone are encoded into one 97-byte frame.
        CCodec.CoderG723(ShortArray(960) { (8000 * sin(2 * PI * 500 * it / 8000)).toInt().toShort() }, frame)
        frame[96] = 0x5F
        // Each frame is handed to the intercom as a voice message of lift 1001 with the talk's id.
        fun say(aFrame: ByteArray, aId: UUID) = server.intercom.answer(CMesDisp().also { it.Create_VoiceExt(1001, 0, 97, aFrame, 1, aId) }, ArrayList())
        repeat(25) { say(frame, id) }
        say(the.nulOutG723, id)
        say(the.nulOutG723, UUID(0, 0))

        val play = StandIn.pick<PlayVoiceActivity>(lu(), R.id.negotiations).get()
        val speaker = Speaker()
        play.m_Player = speaker
        play.findViewById<View>(R.id.RefreshVoice).performClick()
        val list = play.findViewById<ListView>(R.id.ListVoice)
        // The list counts as loaded once its adapter is the activity's own m_AdapterVoiceList.
        assertTrue(StandIn.waitFor(20000) { list.adapter === play.m_AdapterVoiceList })
        assertEquals(1, list.adapter.count)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val row = list.getChildAt(0)
        // Six seconds matches 50 frames of 960 samples at 8000 Hz, 120 ms each.
        assertEquals(app.getString(R.string.OneSec).format(6), row.findViewById<TextView>(R.id.tv_long).text.toString())

        // the talk plays frame by frame, and its bar goes the whole way
        row.performClick()
        val bar = row.findViewById<ProgressBar>(R.id.pb_progress_bar)
        val looper = shadowOf(Looper.getMainLooper())
        var most = 0
        val end = System.currentTimeMillis() + 5000
        // Tasks run one at a time so the bar is sampled between them. The loop stops when 50
        // frames are played, playing has ended and the looper is idle, or after 5 s.
        while (System.currentTimeMillis() < end && (speaker.frames.size < 50 || play.m_IsStartPlay || !looper.isIdle)) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            most = maxOf(most, bar.progress)
        }
        // The peak is checked, not the last value, because the bar need not stay full after
        // playback.
        assertEquals(50, most)
        assertEquals(50, speaker.frames.size)
        assertTrue(speaker.frames.all { hertz(it) in 450..550 })
    }

    private fun loud(): LoudActivity = loaded(StandIn.pick<LoudActivity>(lu(), R.id.self_check_ggs).get())

    private fun loaded(aLoud: LoudActivity): LoudActivity {
        // The read button is enabled again once the self-check screen has its data.
        assertTrue(StandIn.waitFor(10000) { aLoud.m_wGetLoud!!.isEnabled })
        return aLoud
    }

    private fun text(aActivity: Activity, aId: Int) = aActivity.findViewById<TextView>(aId).text.toString().trim()

    @Test
    fun selfCheckReadsAndSavesTheCriterion() {
        val unit = server.liftUnit.loud.unit(1001)
        val nvram = server.liftUnit.nvram(1001)
        // Byte 10 shows as the criterion in percent; with byte 17 at 0x55 the OnLoud box is
        // checked.
        nvram.bytes[10] = 40
        nvram.bytes[17] = 0x55
        val loud = loud()
        assertEquals("40%", text(loud, R.id.Criterion))
        assertTrue(loud.findViewById<CheckBox>(R.id.OnLoud).isChecked)

        loud.findViewById<View>(R.id.IsmLoud).performClick()
        assertTrue(StandIn.waitFor(5000) { text(loud, R.id.Attempt) == "1" })
        assertEquals("${unit.measured}%", text(loud, R.id.MeasurQuality))

        // the operator drags the bar to 70%
        val bar = loud.m_wLoudBar!!
        // A 1000 px track plus padding, touched 700 px in, is expected to read 70%.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000 + bar.paddingLeft + bar.paddingRight, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        bar.layout(0, 0, bar.measuredWidth, 100)
        touch(bar, MotionEvent.ACTION_DOWN, bar.paddingLeft + 700f)
        touch(bar, MotionEvent.ACTION_UP, bar.paddingLeft + 700f)
        assertEquals("70%", text(loud, R.id.Criterion))
        loud.findViewById<View>(R.id.SaveLoud).performClick()
        // SaveLoud writes the criterion to byte 10, and GetLoud reads it back from the unit.
        assertTrue(StandIn.waitFor(5000) { nvram.bytes[10] == 70 })
        loud.findViewById<View>(R.id.GetLoud).performClick()
        assertTrue(StandIn.waitFor(5000) { text(loud, R.id.Criterion) == "70%" && text(loud, R.id.Attempt) == "1" })
    }

    @Test
    fun turningTheSelfCheckOnAsksFirst() {
        val nvram = server.liftUnit.nvram(1001)
        nvram.bytes[17] = 0
        // The controller is kept so the screen can be recreated while the question is open.
        val screen = StandIn.pick<LoudActivity>(lu(), R.id.self_check_ggs)
        var loud = loaded(screen.get())
        assertFalse(loud.findViewById<CheckBox>(R.id.OnLoud).isChecked)
        loud.findViewById<View>(R.id.OnLoud).performClick()
        loud.findViewById<View>(R.id.SaveLoud).performClick()
        StandIn.waitFor(1000) { ShadowDialog.getLatestDialog() != null }
        // turned while it asks: the question comes back on the new screen
        loud = loaded(screen.recreate().get())
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        // After the negative answer, byte 17 must stay 0.
        Thread.sleep(300)
        assertEquals(0, nvram.bytes[17])

        loud.findViewById<View>(R.id.OnLoud).performClick()
        loud.findViewById<View>(R.id.SaveLoud).performClick()
        StandIn.waitFor(1000) { ShadowDialog.getLatestDialog()!!.isShowing }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // After the positive answer, byte 17 becomes 0x55 and byte 10 is written as 50.
        assertTrue(StandIn.waitFor(5000) { nvram.bytes[17] == 0x55 && nvram.bytes[10] == 50 })
    }
}
