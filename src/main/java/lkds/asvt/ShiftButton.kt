/*
 * Draws a plain key over the standard Button drawing: a rounded rectangle filled with the
 * colorSaveButton resource colour, inset 3 pixels from the canvas clip bounds. Each constructor
 * calls init() so the lateinit fields are set before the first draw.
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

class ShiftButton : Button {
    private lateinit var m_Rect: Rect
    private lateinit var m_RectF: RectF
    private lateinit var m_PaintText: Paint
    private lateinit var m_PaintGround: Paint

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
        // With a 3-pixel inset on each side, a clip 60 wide gives a key 54 wide with corner radius
        // 20.
        m_Rect.left += 3
        m_Rect.top += 3
        m_Rect.right -= 3
        m_Rect.bottom -= 3
        m_RectF.set(m_Rect)
        canvas.drawRoundRect(m_RectF, 20f, 20f, m_PaintGround)
    }

    /**
     * The rectangles and paints are built once here and reused by every onDraw call.
     */
    protected fun init() {
        m_Rect = Rect()
        m_RectF = RectF()
        m_PaintText = Paint()
        m_PaintText.setColor(Color.BLACK)
        m_PaintText.setTextAlign(Paint.Align.CENTER)
        m_PaintText.setTextSize(40f)
        m_PaintGround = Paint()
        m_PaintGround.setColor(resources.getColor(R.color.colorSaveButton))
        m_PaintGround.setStyle(Paint.Style.FILL)
    }
}
