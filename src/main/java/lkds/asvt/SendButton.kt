/*
 * Draws a status lamp over the standard Button drawing: a rounded rectangle with corner radius 4,
 * inset 6 pixels from the clip bounds. It is red while the shared flag ASvt.s_OnSend is set and
 * gray otherwise. The flag is read only at draw time, so a change shows after the next redraw.
 */
package lkds.asvt

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.Button

class SendButton : Button {

    private lateinit var m_Rect: Rect
    private lateinit var m_RectF: RectF
    private lateinit var m_PaintRed: Paint
    private lateinit var m_PaintGray: Paint

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.getClipBounds(m_Rect)
        // With a 6-pixel inset on each side, a clip 100 wide yields a lamp 88 wide.
        m_Rect.left += 6
        m_Rect.top += 6
        m_Rect.right -= 6
        m_Rect.bottom -= 6
        m_RectF.set(m_Rect)
        // red while sending, gray otherwise
        var pt: Paint
        if (ASvt.Companion.s_OnSend) {
            pt = m_PaintRed
        } else {
            pt = m_PaintGray
        }
        canvas.drawRoundRect(m_RectF, 4f, 4f, pt)
    }

    /**
     * All three constructors call this, creating the rectangles and the two fill paints that every
     * draw reuses.
     */
    protected fun init() {
        m_Rect = Rect()
        m_RectF = RectF()
        m_PaintRed = Paint()
        m_PaintRed.setColor(Color.RED)
        m_PaintRed.setStyle(Paint.Style.FILL)
        m_PaintGray = Paint()
        m_PaintGray.setColor(Color.GRAY)
        m_PaintGray.setStyle(Paint.Style.FILL)
    }
}
