/*
 * Draws a button face by hand on top of the standard Button rendering: a rounded rectangle inset
 * from the canvas clip bounds, with a large heading and one or two smaller lines below it, all
 * centered horizontally. Text sizes are recomputed on every draw from the clip width, so the
 * labels scale with the button. The fill and label paints switch between two sets according to the
 * shared flag ASvt.s_Shift, which is read at draw time. Titles come from set().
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

class TwoFuncButton : Button
{
    // Reused on every draw to avoid allocating; it first receives the clip bounds, then is shrunk
    // by the inset.
    private lateinit var m_Rect : Rect
    private lateinit var m_RectF : RectF
    private lateinit var m_PaintGround : Paint
    private lateinit var m_PaintText : Paint
    private lateinit var m_PaintText2 : Paint
    private lateinit var m_PaintTextWhite : Paint
    private lateinit var m_PaintTextGray : Paint
    private lateinit var m_PaintGroundGray : Paint

    // Drawn with m_PaintText2; its length also picks the heading size.
    private var m_TitleH  : String = ""
    private var m_TitleL1 : String = ""
    // An empty value means only one lower line is drawn, placed at the bottom.
    private var m_TitleL2 : String = ""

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

    // Only stores the strings; they appear at the next draw, so a redraw has to be requested
    // separately.
    fun set( aTitleH : String, aTitleL1 : String, aTitleL2 : String )
    {
        m_TitleH  = aTitleH
        m_TitleL1 = aTitleL1
        m_TitleL2 = aTitleL2
    }


    // Every constructor calls this, so the lateinit paints exist before onDraw runs; the text
    // sizes set here are replaced in onDraw.
    protected fun init()
    {
        m_Rect  = Rect()
        m_RectF = RectF()

        m_PaintGround = Paint()
        m_PaintGround.color = resources.getColor(R.color.colorSaveButton)
        m_PaintGround.style = Paint.Style.FILL

        m_PaintText = Paint()
        m_PaintText.color = resources.getColor(R.color.colorBackgroundMenu)
        m_PaintText.textAlign = Paint.Align.CENTER
        m_PaintText.textSize  = 16.0f

        m_PaintText2 = Paint()
        m_PaintText2.color = resources.getColor(R.color.colorBackgroundMenu)
        m_PaintText2.textAlign = Paint.Align.CENTER
        m_PaintText2.textSize  = 28.0f

        m_PaintTextWhite = Paint()
        m_PaintTextWhite.color = Color.WHITE
        m_PaintTextWhite.textAlign = Paint.Align.CENTER
        m_PaintTextWhite.textSize  = 16.0f

        m_PaintTextGray = Paint()
        m_PaintTextGray.color = resources.getColor(R.color.colorBackgroundMenu)
        m_PaintTextGray.textAlign = Paint.Align.CENTER
        m_PaintTextGray.textSize  = 16.0f

        m_PaintGroundGray = Paint()
        m_PaintGroundGray.color = resources.getColor(R.color.colorItemDayTheme)
        m_PaintGroundGray.style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)

        canvas.getClipBounds(m_Rect)

        m_PaintText.textSize = 16.0f * m_Rect.width() / 80.0f
        // Sizes are relative to an 80-pixel reference width: a 160-pixel clip gives 32 for the
        // lower lines, and 56 for a one-character heading or 44 for a longer one.
        m_PaintText2.textSize = (if( m_TitleH.length == 1 ) 28.0f else 22.0f) * m_Rect.width() / 80.0f
        m_PaintTextWhite.textSize = 16.0f * m_Rect.width() / 80.0f
        m_PaintTextGray.textSize = 16.0f * m_Rect.width() / 80.0f

        // Inset by 3 pixels on each side so the rounded fill stays off the view edges.
        m_Rect.left   += 3
        m_Rect.top    += 3
        m_Rect.right  -= 3
        m_Rect.bottom -= 3
        m_RectF.set(m_Rect)

        // The highlighted fill is used when the flag is set and the gray fill otherwise; the
        // lower-line paint follows the same flag.
        if(ASvt.s_Shift)
            canvas.drawRoundRect(m_RectF, 20f, 20f, m_PaintGround)
        else
            canvas.drawRoundRect(m_RectF, 20f, 20f, m_PaintGroundGray)

        // Рисуем надпись
        canvas.drawText(m_TitleH, m_RectF.centerX(), m_RectF.height()*0.45f, m_PaintText2)
        // Baselines are fractions of the inset height: the heading at 45 percent, a lone line at
        // 95 percent, or two lines at 70 and 95 percent.
        if( m_TitleL2.length==0 )
        {
            canvas.drawText(m_TitleL1, m_RectF.centerX(), m_RectF.height()*0.95f, if(ASvt.s_Shift) m_PaintTextWhite else m_PaintTextGray)
        }else{
            canvas.drawText(m_TitleL1, m_RectF.centerX(), m_RectF.height()*0.7f,  if(ASvt.s_Shift) m_PaintTextWhite else m_PaintTextGray)
            canvas.drawText(m_TitleL2, m_RectF.centerX(), m_RectF.height()*0.95f, if(ASvt.s_Shift) m_PaintTextWhite else m_PaintTextGray)
        }
    }
}
