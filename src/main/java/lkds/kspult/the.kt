package lkds.kspult

import kotlin.math.PI
import kotlin.math.sin
import lkds.alib.CCodec

/**
 * The app's global state, shared by every screen of this process. App() is the application
 * object, which ASPultApp sets when the process starts.
 */
object the {
    // true until AutoConnect has connected in this process
    @JvmField var sRestart = true
    // AutoConnect.stInput .. stSuccess
    @JvmField var sState = AutoConnect.stInput
    @JvmField var mDarkTheme = false
    // 0 ru, 1 en, 2 zh
    @JvmField var mLanguage = 0
    // set when a lift must be turned off as soon as its screen is shown
    @JvmField var sOffLiftGGS = false

    lateinit var m_App: ASPultApp

    fun App(): ASPultApp = m_App

    // One coded voice frame of silence: 96 coded bytes and a trailing byte.
    val nulOutG723: ByteArray by lazy { val frame = ByteArray(97); CCodec.CoderG723(ShortArray(960), frame); frame }

    // The busy tone (425 Hz, 360 ms on, 360 ms off, twice) as coded frames of 96 bytes.
    val busy: ByteArray by lazy {
        val out = ByteArray(12 * 96 + 1)
        val samples = ShortArray(960)
        val frame = ByteArray(97)
        for (f in 0 until 12) {
            for (i in samples.indices)
                samples[i] = if ((f / 3) % 2 == 0) (8000 * sin(2 * PI * 425 * (f * 960 + i) / 8000)).toInt().toShort() else 0
            CCodec.CoderG723(samples, frame)
            frame.copyInto(out, f * 96, 0, 96)
        }
        out
    }
}
