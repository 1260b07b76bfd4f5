/*
 * A base view for showing audio from a player session. setPlayer attaches a Visualizer whose
 * waveform callbacks keep the latest bytes and invalidate the view, leaving subclasses to draw
 * them. Every constructor runs the private init before the abstract one, so paint already exists
 * when a subclass sets itself up.
 */
package lkds.kspult

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.util.AttributeSet
import android.view.View

abstract class BaseVisualizer : View
{
    protected       var     bytes: ByteArray? = null
    protected       var     paint: Paint? = null
    var             visualizer: Visualizer? = null
        protected set

    internal var color: Int = Color.BLUE
    constructor( context: Context ) : super( context )
    {
        init( null )
        init()
    }

    constructor( context: Context, attrs: AttributeSet? ) : super( context, attrs )
    {
        init( attrs )
        init()
    }

    constructor( context: Context, attrs: AttributeSet?, defStyleAttr: Int ) : super( context, attrs, defStyleAttr )
    {
        init( attrs )
        init()
    }
    private fun init( attributeSet: AttributeSet? )
    {
        paint = Paint()
    }
    protected abstract fun init()

    fun setColor( color: Int )
    {
        this.color = color
        // paint is always created by the constructors, so the !! holds after construction.
        paint!!.color = this.color
    }

    fun setPlayer( mediaPlayer: MediaPlayer )                      { setPlayer( mediaPlayer.audioSessionId ) }
    fun setPlayer( audioSessionId: Int )
    {
        // Any previous Visualizer is released first, so switching sessions does not keep the old
        // one attached.
        visualizer?.release()
        visualizer = Visualizer( audioSessionId )

        // Kept disabled while it is set up, because Android only allows the capture size to change
        // on a disabled Visualizer.
        visualizer?.enabled = false

        // Index 1 of the range is the largest capture size the device allows.
        visualizer?.captureSize = Visualizer.getCaptureSizeRange()[1]

        // Captures at half the maximum rate, with waveform on and FFT off, so only
        // onWaveFormDataCapture is ever called.
        visualizer?.setDataCaptureListener(
                object : Visualizer.OnDataCaptureListener
                {
                    override fun onWaveFormDataCapture( visualizer: Visualizer, bytes: ByteArray, samplingRate: Int )
                    {
                        this@BaseVisualizer.bytes = bytes
                        this@BaseVisualizer.invalidate()
                    }
                    override fun onFftDataCapture( visualizer: Visualizer, bytes: ByteArray, samplingRate: Int )
                    {

                    }

                },
                Visualizer.getMaxCaptureRate() / 2,
                true,
                false )
        visualizer?.enabled = true
    }

    fun release()
    {
        // With no Visualizer attached, nothing is done. Otherwise the bytes are cleared and the
        // view is invalidated, so the next draw has no data.
        if( visualizer == null )    return
        visualizer?.release()
        bytes = null
        invalidate()
    }
}
