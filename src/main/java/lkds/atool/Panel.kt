/*
 * Draws this button's face from shared ATool companion state rather than its own text. It fills
 * the background, strokes an inset rounded border, and then draws either a 32-column bit chart or
 * two text lines, depending on s_Grafic at each draw. Each constructor runs init, which creates
 * the paints and rects that onDraw reuses. In chart mode the header it draws is also written into
 * s_Line1, so text mode then shows that header until other code replaces it.
 */
package lkds.atool

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.widget.Button
import lkds.atool.ATool.Companion.s_Grafic
import lkds.atool.ATool.Companion.s_Kvalifat
import lkds.atool.ATool.Companion.s_Line1
import lkds.atool.ATool.Companion.s_Line2
import lkds.atool.ATool.Companion.s_NumBit
import lkds.atool.ATool.Companion.s_Sost
import lkds.kspult.R

class Panel : Button
{
    constructor(context : Context) : super(context)
    {
        init()
    }

    constructor(context : Context, attrs : AttributeSet) : super(context, attrs)
    {
        init()
    }

    constructor(context : Context, attrs : AttributeSet, defStyle : Int) : super(context, attrs, defStyle)
    {
        init()
    }

    // Every field below is lateinit, so this must run before the first onDraw; each constructor
    // calls it.
    protected fun init()
    {
        rect = Rect()
        rectF = RectF()
        oval = OvalShape()
        paintGround = Paint()
        paintGround.setColor(getResources().getColor(R.color.colorBackgroundForm))
        paintGround.setStyle(Paint.Style.FILL)
        paintBound = Paint()
        paintBound.setColor(getResources().getColor(R.color.colorSaveButton))
        paintBound.setStyle(Paint.Style.STROKE)
        paintBound.setStrokeWidth(2f)
        paintText = Paint()
        paintText.setColor(0xFFFFFFFF.toInt())
        paintText.setTextAlign(Paint.Align.LEFT)
        paintText.setTextSize(40f)
    }

    override fun onDraw(canvas : Canvas)
    {
        super.onDraw(canvas)
        canvas.getClipBounds(rect)
        // Sizes scale from a 480-pixel-wide reference, so a 240-wide clip gives text size 20 and
        // stroke width 1.
        paintText.setTextSize(rect.width() * 40 / 480f)
        paintBound.setStrokeWidth(rect.width() * 2 / 480f)
        rectF.set(rect)
        canvas.drawRect(rectF, paintGround)
        rectF.left += 3f
        rectF.top += 3f
        rectF.right -= 3f
        rectF.bottom -= 3f
        canvas.drawRoundRect(rectF, 20f, 20f, paintBound)
        if (s_Grafic)
        {
            // The 32 columns span 80% of the inset width and are centered. For a width of 474,
            // step is 11.85 and the first column sits 47.4 right of the left edge.
            val step : Float = 8f / 10 * rectF.width() / 32
            var x : Float = rectF.left + (rectF.width() - step * 32) / 2
            val y : Float = rectF.bottom
            val h : Float = 2 * rectF.height() / 27
            val sh0 : Float = 4f * rect.width() / 480
            // The also block stores the header in s_Line1 as a side effect of drawing.
            canvas.drawText((s_Kvalifat + ": " + s_NumBit).also { s_Line1 = it }, rectF.left + 4, paintText.getTextSize(), paintText)
            canvas.drawText("1", 5f, rectF.height() - 8f, paintText)
            canvas.drawText("32", rectF.right - ((rectF.width() - step * 32) / 2 + 6), rectF.height() - 8f, paintText)
            // One column per bit; the selected bit gets a longer tick, set states are drawn as vertical segments
            for (iBit in 0..31)
            {
                val mk : Int = 1 shl iBit
                // s_NumBit is 1-based, so bit 0 is column 1. The matching column gets a tick that
                // is h taller.
                val sh : Float = if (s_NumBit == iBit + 1) h + sh0 else sh0
                canvas.drawLine(x, y, x, y - sh, paintBound)
                val ys: Float = y - h - 3f
                var ysStart : Float = 0f
                var isOn : Boolean = false
                // Scans entries 0 to 7 upward and merges consecutive entries that have this bit
                // set into one segment. For example, if only entries 2 and 3 have the bit, one
                // line from ys-2h to ys-4h is drawn when entry 4 is reached.
                for (iMach in 0..7)
                {
                    if ((s_Sost[iMach] and mk) != 0)
                    {
                        if (isOn == false)
                        {
                            ysStart = ys - iMach * h
                            isOn = true
                        }
                    }

                    else
                    {
                        if (isOn == true)
                            canvas.drawLine(x, ysStart, x, ys - iMach * h, paintBound)
                        isOn = false
                    }
                }

                // A run still open after entry 7 ends at ys-8h, the top of the eighth row.
                if (isOn == true)
                    canvas.drawLine(x, ysStart, x, ys - 8 * h, paintBound)
                x += step
            }
        }

        else
        {
            // Empty strings are skipped. s_Line1 goes at mid-height and s_Line2 near the bottom.
            if (s_Line1.length > 0)
            {
                canvas.drawText(s_Line1, rectF.left + 4, rectF.height() / 2 - 4, paintText)
            }

            if (s_Line2.length > 0)
            {
                canvas.drawText(s_Line2, rectF.left + 4, rectF.height() - 8, paintText)
            }

        }

    }

    private lateinit var rect : Rect
    private lateinit var rectF : RectF
    private lateinit var paintGround : Paint
    private lateinit var paintBound : Paint
    private lateinit var paintText : Paint
    private lateinit var oval : OvalShape
}
