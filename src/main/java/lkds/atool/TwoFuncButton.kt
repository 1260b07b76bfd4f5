/*
 * A Button that paints a rounded background and up to four centred text lines over its normal
 * drawing: one or two upper titles and one or two lower labels. Callers give the text through set,
 * and onDraw reads those fields on each draw. onDraw scales the text sizes to the clip width and
 * picks the background and lower-label paints from the shared flag ATool.s_Shift. Every
 * constructor calls init first, because onDraw needs the lateinit paints and rects.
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

public class TwoFuncButton: Button {
    constructor(context: Context): super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        init()
    }

    /**
     * Stores the four texts. An empty aTitleH2 or aTitleL2 makes onDraw draw a single line for
     * that half.
     */
    public fun set(aTitleH1: String, aTitleH2: String, aTitleL1: String, aTitleL2: String) {
        m_TitleH1 = aTitleH1
        m_TitleH2 = aTitleH2
        m_TitleL1 = aTitleL1
        m_TitleL2 = aTitleL2
    }

    private var m_TitleH1: String = ""
    private var m_TitleH2: String = ""
    private var m_TitleL1: String = ""
    private var m_TitleL2: String = ""

    private lateinit var m_PaintText: Paint
    private lateinit var m_PaintText2: Paint
    private lateinit var m_PaintTextWhite: Paint
    private lateinit var m_PaintTextGray: Paint
    private lateinit var m_PaintGround: Paint
    private lateinit var m_PaintGroundGray: Paint
    private lateinit var m_Rect: Rect
    private lateinit var m_RectF: RectF


    /**
     * Creates the paints and the reused Rect and RectF once, so onDraw allocates nothing. The text
     * sizes set here are replaced in onDraw.
     */
    protected fun init() {
        m_Rect = Rect()
        m_RectF = RectF()

        m_PaintGround = Paint()
        m_PaintGround.setColor(resources.getColor(R.color.colorSaveButton))
        m_PaintGround.setStyle(Paint.Style.FILL)

        m_PaintText = Paint()
        m_PaintText.setColor(resources.getColor(R.color.colorBackgroundMenu))
        m_PaintText.textAlign = Paint.Align.CENTER
        m_PaintText.textSize = 16f

        m_PaintText2 = Paint()
        m_PaintText2.setColor(resources.getColor(R.color.colorBackgroundMenu))
        m_PaintText2.textAlign = Paint.Align.CENTER
        m_PaintText2.textSize = 28f

        m_PaintTextWhite = Paint()
        m_PaintTextWhite.setColor(Color.WHITE)
        m_PaintTextWhite.textAlign = Paint.Align.CENTER
        m_PaintTextWhite.textSize = 16f

        m_PaintTextGray = Paint()
        m_PaintTextGray.setColor(resources.getColor(R.color.colorBackgroundMenu))
        m_PaintTextGray.textAlign = Paint.Align.CENTER
        m_PaintTextGray.textSize = 16f

        m_PaintGroundGray = Paint()
        m_PaintGroundGray.setColor(resources.getColor(R.color.colorItemDayTheme))

        m_PaintGroundGray.setStyle(Paint.Style.FILL)

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val rect: Rect = m_Rect
        // rect and m_Rect are the same object, so the width read below is the clip width before
        // the inset.
        canvas.getClipBounds(rect)

        // Sizes grow with width, against a reference width of 80. For example, a 160 px clip gives
        // 32, 56, 26 and 26.
        m_PaintText.textSize = 16f * m_Rect.width() / 80
        m_PaintText2.textSize = 28f * m_Rect.width() / 80
        m_PaintTextWhite.textSize = 13f * m_Rect.width() / 80
        m_PaintTextGray.textSize = 13f * m_Rect.width() / 80

        // Leaves a 3 px margin on every side of the rounded background.
        rect.left +=3
        rect.top += 3
        rect.right -=3
        rect.bottom -=3

        m_RectF.set(rect)

        // The shared ATool.s_Shift flag picks the colour: colorSaveButton when set,
        // colorItemDayTheme otherwise.
        if (ATool.s_Shift) {
            canvas.drawRoundRect(m_RectF, 20f, 20f, m_PaintGround);
        }else {
            canvas.drawRoundRect(m_RectF, 20f, 20f, m_PaintGroundGray)
        }
        // The y values are text baselines, given as fractions of the inset height. A lone title
        // uses the larger paint at 0.45, and two titles use the smaller paint at 0.3 and 0.5.
        if (m_TitleH2.length == 0) {
            canvas.drawText(m_TitleH1, m_RectF.centerX(), m_RectF.height() * 0.45f, m_PaintText2);
        }
        else {
            canvas.drawText(m_TitleH1, m_RectF.centerX(), m_RectF.height() * 0.3f, m_PaintText);
            canvas.drawText(m_TitleH2, m_RectF.centerX(), m_RectF.height() * 0.5f, m_PaintText);
        }

        // A lone label sits at 0.95. Two labels sit at 0.75 and 0.95, white when shifted.
        if (m_TitleL2.length == 0) {
            canvas.drawText(m_TitleL1, m_RectF.centerX(), m_RectF.height() * 0.95f,
                (if (ATool.s_Shift) m_PaintTextWhite else m_PaintTextGray));
        }
        else {
            canvas.drawText(m_TitleL1, m_RectF.centerX(), m_RectF.height() * 0.75f,
                    (if (ATool.s_Shift) m_PaintTextWhite else m_PaintTextGray));
            canvas.drawText(m_TitleL2, m_RectF.centerX(), m_RectF.height() * 0.95f,
                    (if (ATool.s_Shift) m_PaintTextWhite else m_PaintTextGray));
        }
    }
}
