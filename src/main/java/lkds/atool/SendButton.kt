/*
 * Draws a flat indicator instead of the normal button face. It is a rounded rectangle inset 6
 * pixels, filled red while s_OnSend is true and gray otherwise. Because s_OnSend is read only
 * during onDraw, the view must be redrawn for a new value to appear.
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
import lkds.atool.ATool.Companion.s_OnSend

class SendButton : Button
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
        // The inset is applied to the clip rect on every draw: a 120x50 clip is filled as 108x38.
        canvas.getClipBounds(rect)
        rect.left += 6
        rect.top += 6
        rect.right -= 6
        rect.bottom -= 6
        rectF.set(rect)
        canvas.drawRoundRect(rectF, 4f, 4f, if (s_OnSend) paintRed else paintGray)
    }

    // Each constructor calls this, so the lateinit rect and paint fields are set before onDraw
    // uses them.
    protected fun init()
    {
        rect = Rect()
        rectF = RectF()
        paintRed = Paint()
        paintRed.setColor(Color.RED)
        paintRed.setStyle(Paint.Style.FILL)
        paintGray = Paint()
        paintGray.setColor(Color.GRAY)
        paintGray.setStyle(Paint.Style.FILL)
    }

    private lateinit var rect : Rect
    private lateinit var rectF : RectF
    private lateinit var paintRed : Paint
    private lateinit var paintGray : Paint
}
