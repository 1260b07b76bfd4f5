/*
 * Paints a titled key over the standard Button drawing: a rounded fill inset from the canvas clip
 * bounds, with the title centred on it in black. All three constructors run init() first, so the
 * lateinit rectangles and paints exist before onDraw reuses them on each draw.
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
import lkds.kspult.R

class FuncButton : Button {
    private lateinit var m_Rect: Rect
    private lateinit var m_RectF: RectF
    private lateinit var m_PaintText: Paint
    private lateinit var m_PaintGroundGray: Paint
    private var m_Title: String = ""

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

    /**
     * Only stores the text; it appears the next time the view draws.
     */
    fun set(aTitle: String) {
        m_Title = aTitle
    }

    protected fun init() {
        m_Rect = Rect()
        m_RectF = RectF()
        m_PaintText = Paint()
        m_PaintText.setColor(Color.BLACK)
        m_PaintText.setTextAlign(Paint.Align.CENTER)
        // This starting size is replaced in onDraw from the width on every draw.
        m_PaintText.setTextSize(16f)
        m_PaintGroundGray = Paint()
        m_PaintGroundGray.setColor(resources.getColor(R.color.colorItemDayTheme))
        m_PaintGroundGray.setStyle(Paint.Style.FILL)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For example, a clip width of 80 gives text size 16 and a width of 160 gives 32.
        canvas.getClipBounds(m_Rect)
        // text size scales with the button width
        m_PaintText.setTextSize((16f * m_Rect.width()) / 80f)
        // A 3-pixel inset on each side keeps the corner-radius-20 fill inside the bounds.
        m_Rect.left += 3
        m_Rect.top += 3
        m_Rect.right -= 3
        m_Rect.bottom -= 3
        m_RectF.set(m_Rect)
        canvas.drawRoundRect(m_RectF, 20f, 20f, m_PaintGroundGray)
        val x: Float = m_RectF.centerX()
        val y: Float = m_RectF.centerY()
        // The y value is the text baseline, so the glyphs sit just above the vertical centre.
        canvas.drawText(m_Title, x, y, m_PaintText)
    }
}
