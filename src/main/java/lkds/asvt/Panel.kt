/*
 * Draws a two-line display. It fills the clip bounds, strokes a rounded border 3 pixels inside
 * them, and writes the shared strings ASvt.s_Line1 and ASvt.s_Line2 left-aligned in white
 * monospace. Both strings are read only at draw time, so new values show after the next redraw.
 */
package lkds.asvt

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.Button
import lkds.kspult.R

class Panel : Button {
    private lateinit var m_Rect: Rect
    private lateinit var m_RectF: RectF
    private lateinit var m_PaintGround: Paint
    private lateinit var m_PaintBound: Paint
    private lateinit var m_PaintText: Paint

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

    protected fun init() {
        m_Rect = Rect()
        m_RectF = RectF()
        m_PaintGround = Paint()
        m_PaintGround.setColor(resources.getColor(R.color.colorBackgroundForm))
        m_PaintGround.setStyle(Paint.Style.FILL)
        m_PaintBound = Paint()
        m_PaintBound.setColor(resources.getColor(R.color.colorSaveButton))
        m_PaintBound.setStyle(Paint.Style.STROKE)
        m_PaintBound.setStrokeWidth(2f)
        m_PaintText = Paint()
        m_PaintText.setColor(Color.WHITE)
        m_PaintText.setTextAlign(Paint.Align.LEFT)
        // This size is replaced on every draw from the panel width.
        m_PaintText.setTextSize(40f)
        m_PaintText.setTypeface(Typeface.MONOSPACE)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For example, a clip width of 480 gives text size 40 and a width of 960 gives 80.
        canvas.getClipBounds(m_Rect)
        // text size scales with the panel width
        m_PaintText.setTextSize((40f * m_Rect.width()) / 480f)
        m_RectF.set(m_Rect)
        // The background fills the full rectangle before the inset, so the border is stroked on
        // top of it.
        canvas.drawRect(m_RectF, m_PaintGround)
        m_RectF.left += 3f
        m_RectF.top += 3f
        m_RectF.right -= 3f
        m_RectF.bottom -= 3f
        canvas.drawRoundRect(m_RectF, 20f, 20f, m_PaintBound)
        // An empty line is not drawn. Baselines are 45% and 90% of the inset height, measured from
        // the canvas origin rather than the inset top. A clip 100 high gives an inset height of 94
        // and baselines at 42.3 and 84.6, with x at clip left plus 7.
        if (ASvt.s_Line1.isNotEmpty()) {
            val x: Float = m_RectF.left + 4
            val y: Float = m_RectF.height() * 0.45f
            canvas.drawText(ASvt.s_Line1, x, y, m_PaintText)
        }
        if (ASvt.s_Line2.isNotEmpty()) {
            val x: Float = m_RectF.left + 4
            val y: Float = m_RectF.height() * 0.90f
            canvas.drawText(ASvt.s_Line2, x, y, m_PaintText)
        }
    }
}
