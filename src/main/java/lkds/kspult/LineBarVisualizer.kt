/*
 * Picks density evenly spaced bytes from BaseVisualizer's buffer and draws one bar for each, with
 * the same length above and below the centre line. setDensity clamps the bar count to 10..256 and
 * narrows the gap between bars as the count rises. init sets the defaults of 50 bars and a 4 px
 * gap.
 */
package lkds.kspult

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

/**
 * Draws the audio bytes as vertical bars around a middle line.
 */
class LineBarVisualizer : BaseVisualizer
{
    private var density: Float = 0f
    private var gap: Int = 0
    private var middleLine: Paint? = null


    constructor(context: Context) : super(context)
    {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    {
    }

    override fun init()
    {
        density = 50F
        gap = 4

        middleLine = Paint()
        middleLine!!.setColor(getContext().getColor(R.color.black))
    }


   // Above 180 bars, the gap drops to 1 px and the middle line to 1 px. Above 256, the count is
   // capped at 256 with no gap, and at 10 or below it is raised to 10. For example, 300 gives 256
   // bars with gap 0.
   fun setDensity( density: Float)
   {
       if (density > 180f)
       {
           middleLine!!.strokeWidth = 1f
           gap = 1
       }
       else
       {
           gap = 4
       }

       this.density = density
       if (density > 256f)
       {
           this.density = 256f
           gap = 0
       }
       else
       if (density <= 10f)
       {
           this.density = 10f
       }
   }

    override fun onDraw( canvas: Canvas)
    {
        // The middle line takes the base colour unless it has been set to blue.
        if (middleLine!!.getColor() != Color.BLUE) middleLine!!.setColor(color)

        if (bytes != null)
        {
            val barWidth = width / density
            val increase = bytes!!.size / density

            canvas.drawLine(0f, (height / 2).toFloat(), width.toFloat(), (height / 2).toFloat(), middleLine!!)

            // Each bar is as wide as its slot minus the gap.
            paint!!.strokeWidth = barWidth - gap

            run {
                var i = 0
                while (i < density) {
                    // For example, with 1024 bytes and 50 bars, increase is 20.48, and bar 3 reads
                    // byte ceil(61.44) = 62.
                    val bytePosition = Math.ceil((i * increase).toDouble()).toInt()
                    // The bar length is (128 - |b|) / 128 of half the height, in integer pixels. A
                    // byte of 0 gives a bar from edge to edge, and a byte of -128 gives no bar.
                    val top = (height / 2 + (128 - Math.abs(bytes!![bytePosition].toInt())) * (height / 2) / 128)
                    val bottom = (height / 2 - (128 - Math.abs(bytes!![bytePosition].toInt())) * (height / 2) / 128)

                    canvas.drawLine((i * barWidth) + (barWidth / 2), bottom.toFloat(),
                            (i * barWidth) + (barWidth / 2), (height / 2).toFloat(), paint!!)
                    canvas.drawLine((i * barWidth) + (barWidth / 2), top.toFloat(),
                            (i * barWidth) + (barWidth / 2), (height / 2).toFloat(), paint!!)
                    i++
                }
            }
            super.onDraw(canvas)
        }
    }
}
