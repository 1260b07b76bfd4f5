/*
 * Draws the button as a filled rounded rectangle in the colorSaveButton resource color with a
 * black "F" centered horizontally. The letter's size is recomputed from the clip width on every
 * draw. Each constructor calls init to build the paints and rects that onDraw reuses.
 */
package lkds.atool

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.Button
import lkds.kspult.R

class ShiftButton : Button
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

    override fun onDraw(canvas : Canvas)
    {
        super.onDraw(canvas)
        canvas.getClipBounds(rect)
        // Text size is half the clip width, measured before the 3-pixel inset, so an 80-wide
        // button gets size 40.
        paintText.setTextSize(rect.width() * 40f / 80)
        rect.left += 3
        rect.top += 3
        rect.right -= 3
        rect.bottom -= 3
        rectF.set(rect)
        canvas.drawRoundRect(rectF, 20f, 20f, paintGround)
        // drawText places the baseline at y, so the fixed 14-pixel offset lowers the letter from
        // center. This offset does not scale with the text size.
        canvas.drawText("F", rectF.centerX(), rectF.centerY() + 14, paintText)
    }

    protected fun init()
    {
        rect = Rect()
        rectF = RectF()
        paintText = Paint()
        paintText.setColor(Color.BLACK)
        paintText.setTextAlign(Paint.Align.CENTER)
        paintText.setTextSize(40f)
        paintGround = Paint()
        paintGround.setColor(getResources().getColor(R.color.colorSaveButton))
        paintGround.setStyle(Paint.Style.FILL)
    }

    private lateinit var rect : Rect
    private lateinit var rectF : RectF
    private lateinit var paintGround : Paint
    private lateinit var paintText : Paint
}
