/*
 * Draws a gray rounded rectangle inset from the canvas clip bounds and centers one to three black
 * text lines on it, over the standard Button rendering. set() stores the titles, and init()
 * creates the paints for every constructor. onDraw then picks a layout by which titles are empty
 * and scales the text with the clip width.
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

class FuncButton : Button
{
    private lateinit var m_Rect : Rect
    private lateinit var m_RectF : RectF
    private lateinit var m_PaintText : Paint
    private lateinit var m_PaintGroundGray : Paint

    // Whether Title2 and Title3 are empty decides how many lines are drawn.
    private var m_Title1 : String = ""
    private var m_Title2 : String = ""
    private var m_Title3 : String = ""

    constructor(context : Context?) : super(context)
    {
        init()
    }

    constructor(context : Context?, attrs : AttributeSet?) : super(context, attrs)
    {
        init()
    }

    constructor(context : Context?, attrs : AttributeSet?, defStyle : Int) : super(context, attrs, defStyle)
    {
        init()
    }

    // Only stores the strings; a redraw must be requested for them to show.
    fun set( aTitle1 : String, aTitle2 : String, aTitle3 : String )
    {
        m_Title1 = aTitle1
        m_Title2 = aTitle2
        m_Title3 = aTitle3
    }


    protected fun init()
    {
        m_Rect  = Rect()
        m_RectF = RectF()


        m_PaintText = Paint()
        m_PaintText.color = Color.BLACK
        m_PaintText.textAlign = Paint.Align.CENTER
        m_PaintText.textSize  = 16.0f

        m_PaintGroundGray = Paint()
        m_PaintGroundGray.color = resources.getColor(R.color.colorItemDayTheme)
        m_PaintGroundGray.style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)

        canvas.getClipBounds(m_Rect)

        // Text size scales with width against an 80-pixel reference: a 120-pixel clip gives 24.
        m_PaintText.textSize = 16.0f * m_Rect.width() / 80.0f
        m_Rect.left   += 3
        m_Rect.top    += 3
        m_Rect.right  -= 3
        m_Rect.bottom -= 3
        m_RectF.set(m_Rect)

        // Drawn before the labels so the text lands on top of the fill.
        canvas.drawRoundRect(m_RectF, 20f, 20f, m_PaintGroundGray)

        // Рисуем надпись
        if( m_Title3.length==0 && m_Title2.length==0 )
        {
            // Baselines are fractions of the inset height: a single line at 70 percent, two lines
            // at 50 and 90, three lines at 40, 70 and 100. The second branch tests only Title3, so
            // an empty Title2 with a non-empty Title3 takes the three-line layout with a blank
            // middle line.
            canvas.drawText(m_Title1, m_RectF.centerX(), m_RectF.height()*0.7f, m_PaintText)
        }else if( m_Title3.length==0 ) {
            canvas.drawText(m_Title1, m_RectF.centerX(), m_RectF.height() * 0.5f, m_PaintText)
            canvas.drawText(m_Title2, m_RectF.centerX(), m_RectF.height() * 0.9f, m_PaintText)
        }else{
            canvas.drawText(m_Title1, m_RectF.centerX(), m_RectF.height() * 0.4f, m_PaintText)
            canvas.drawText(m_Title2, m_RectF.centerX(), m_RectF.height() * 0.7f, m_PaintText)
            canvas.drawText(m_Title3, m_RectF.centerX(), m_RectF.height(),        m_PaintText)
        }
    }
}
