/*
 * Draws a three-bar chart inside a button from counters in StatNodeLUActivity: s_Cntr, s_Unknown,
 * and s_Fault plus s_NoLink, each bar with its count above and a caption below. All bars share one
 * scale on which s_Cntr fills the plot height. While s_IsLoad is set, only the background and a
 * centred loading text are drawn. init sets the theme colours once, and onDraw rescales the stroke
 * and text from the width and reuses m_PaintGround for the background and all three bars.
 */
package lkds.kspult

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

class GrafStatMove : AppCompatButton
{
	// m_RectF becomes the plot area, and m_rd is reset to each bar in turn on every draw.
	private val m_Rect: Rect = Rect()
	private val m_RectF: RectF = RectF()
	private val m_rd: RectF = RectF()

	private val m_PaintGround   = Paint()
	private val m_PaintBound    = Paint()
	private val m_PaintText     = Paint()


 	constructor(context: Context) : super(context)
	{
		init()
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	{
		init()
	}

 	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
	{
		init()
	}

	//-----------------------------------------------------------------------------------

	protected fun init()
	{
        // Border and text colours are set only here, while onDraw reads the theme again for the
        // background. The sizes set here are replaced on the first draw.
        if (the.mDarkTheme)
        {
            m_PaintGround.color = Color.BLACK
            m_PaintGround.style = Paint.Style.FILL

            m_PaintBound.color = Color.WHITE
            m_PaintBound.style = Paint.Style.STROKE
            m_PaintBound.strokeWidth = 2.0f

            m_PaintText.color = Color.WHITE
            m_PaintText.textAlign = Paint.Align.CENTER
            m_PaintText.textSize = 20.0f
        }
        else
        {
            m_PaintGround.color = Color.WHITE
            m_PaintGround.style = Paint.Style.FILL

            m_PaintBound.color = Color.BLACK
            m_PaintBound.style = Paint.Style.STROKE
            m_PaintBound.strokeWidth = 2.0f

            m_PaintText.color = Color.BLACK
            m_PaintText.textAlign = Paint.Align.CENTER
            m_PaintText.textSize = 20.0f
        }
	}

	//-----------------------------------------------------------------------------------

	override fun onDraw( canvas: Canvas )
	{
		super.onDraw(canvas)

		canvas.getClipBounds(m_Rect)

		// A 720 px wide clip gives grk 1.5, so text becomes 30 px high and borders 3 px wide.
		val grk = m_Rect.width() / 480.0f	// коэффициент умасштабирования для любого разрешения дисплея

		m_PaintBound.strokeWidth = 2.0f * grk
		m_PaintText.textSize = 20.0f * grk

		m_RectF.set(m_Rect)

        // m_PaintGround is recoloured for each bar below, so the background colour has to be set
        // again on every draw.
        if (the.mDarkTheme)
            m_PaintGround.setColor(resources.getColor(R.color.colorDark))
        else
            m_PaintGround.setColor(Color.WHITE)

		canvas.drawRect(m_RectF,m_PaintGround)	// закрашиваем всю область

		// The background is filled before this check, so the view is cleared before the loading
		// text is centred on it.
		if(StatNodeLUActivity.s_IsLoad)
		{
			canvas.drawText(context.getString(R.string.LoadInfo),m_RectF.centerX(),m_RectF.centerY(),m_PaintText)
			return
		}

		// The 20 * grk strips above and below hold the counts over the bars and the captions under
		// them.
		m_RectF.bottom -= 20.0f * grk
		m_RectF.top += 20.0f * grk

		val dw = m_RectF.width() / 3
		// dh is the height of one counted node. With a 300 px plot and s_Cntr 50, dh is 6 px, so
		// 10 unknown nodes give a 60 px bar. A zero or negative total gives dh 0, which leaves
		// every bar flat instead of dividing by zero.
		val dh = if (StatNodeLUActivity.s_Cntr > 0) m_RectF.height() / StatNodeLUActivity.s_Cntr else 0f

		m_rd.left = m_RectF.left
		m_rd.right = m_RectF.left + dw
		m_rd.bottom = m_RectF.bottom
		// Whenever s_Cntr is above zero, this bar spans the full plot height.
		m_rd.top = m_rd.bottom - (StatNodeLUActivity.s_Cntr * dh)

		m_PaintGround.setColor(context.resources.getColor(R.color.colorSaveButton))
		// The bar is filled first and then outlined with the same 20 px corner radius, which is
		// not scaled by grk.
		canvas.drawRoundRect(m_rd, 20f, 20f, m_PaintGround)
		canvas.drawRoundRect(m_rd, 20f, 20f, m_PaintBound)
		// The count sits 4 * grk above the bar top, and the caption sits 18 * grk below the plot
		// bottom, both centred on the column.
		canvas.drawText(String.format("%d",StatNodeLUActivity.s_Cntr), (m_rd.right + m_rd.left) / 2, m_rd.top - 4 * grk, m_PaintText)
		canvas.drawText(context.getString(R.string.All), (m_rd.right + m_rd.left) / 2, m_rd.bottom + 18 * grk, m_PaintText)

		m_rd.left = m_RectF.left + dw
		m_rd.right = m_RectF.left + dw*2
		m_rd.bottom = m_RectF.bottom
		m_rd.top = m_rd.bottom - (StatNodeLUActivity.s_Unknown * dh)

		m_PaintGround.setColor(context.resources.getColor(R.color.icon_color))
		canvas.drawRoundRect(m_rd, 20f, 20f, m_PaintGround)
		canvas.drawRoundRect(m_rd, 20f, 20f, m_PaintBound)
		canvas.drawText(String.format("%d",StatNodeLUActivity.s_Unknown), (m_rd.right + m_rd.left) / 2, m_rd.top - 4 * grk, m_PaintText)
		canvas.drawText(context.getString(R.string.NotKnown), (m_rd.right + m_rd.left) / 2, m_rd.bottom + 18 * grk, m_PaintText)

		m_rd.left = m_RectF.left + dw * 2
		m_rd.right = m_RectF.left + dw * 3
		m_rd.bottom = m_RectF.bottom
		// Faulty and unreachable nodes share one bar, and its label shows their sum.
		m_rd.top = m_rd.bottom - (dh * (StatNodeLUActivity.s_Fault + StatNodeLUActivity.s_NoLink))

		m_PaintGround.setColor(context.resources.getColor(R.color.colorTextAlarm))
		canvas.drawRoundRect(m_rd, 20f, 20f, m_PaintGround)
		canvas.drawRoundRect(m_rd, 20f, 20f, m_PaintBound)
		canvas.drawText(String.format("%d",StatNodeLUActivity.s_Fault + StatNodeLUActivity.s_NoLink), (m_rd.right + m_rd.left) / 2, m_rd.top - 4 * grk, m_PaintText)
		canvas.drawText(context.getString(R.string.Fault), (m_rd.right + m_rd.left) / 2, m_rd.bottom + 18 * grk, m_PaintText)
	}
}
