/*
 * Custom view that draws a scrolling bar waveform. Each added amplitude is scaled to a small
 * height. The latest values that fit the screen width are rebuilt as rounded rectangles and then
 * drawn on every redraw.
 */
package lkds.kspult

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class WaveformView(context: Context, attrs: AttributeSet) : View(context, attrs)
{


    private val paint = Paint()
    private val radius = 6f
    private val spikeWidth = 3f
    private val spikeGap = 3f
    private val spikeHeight = 40f
    private val maxSpikes: Int
    private var screenWidth = resources.displayMetrics.widthPixels.toFloat()
    private val amplitudes = ArrayList<Float>()
    private val spikes = ArrayList<RectF>()

    init
    {
        paint.color = context.getColor(R.color.colorSaveButton)
        // Spikes are spaced 6 px apart and 200 px are left as margin. For example, a 1080 px
        // screen gives 880 / 6 = 146 spikes.
        maxSpikes =
            ((if (screenWidth - 200 > 0) screenWidth - 200
            else screenWidth) / (spikeWidth + spikeGap)).toInt()
    }

    fun addAmplitude(amp: Float)
    {
        // Integer division, then a cap: an amplitude of 100 becomes 14, and anything from 140 up
        // becomes 20.
        val normalizedAmplitude = (amp.toInt() / 7).coerceAtMost(20).toFloat()
        amplitudes.add(normalizedAmplitude)
        spikes.clear()
        val amps = amplitudes.takeLast(maxSpikes)
        for (i in amps.indices)
        {
            val left = i * (spikeWidth + spikeGap)
            // Each bar is centred on the 40 px band. A height of 20 gives top 10 and bottom 30.
            val top = spikeHeight / 2 - amps[i] / 2
            val right = left + spikeWidth
            val bottom = top + amps[i]
            spikes.add(RectF(left, top, right, bottom))
        }
        invalidate()
    }

    public override fun draw(canvas: Canvas)
    {
        super.draw(canvas)
        for (spike in spikes) canvas.drawRoundRect(spike, radius, radius, paint)
    }
}
