/*
 * Draws a battery chart inside a button: a voltage grid, a vertical marker wherever a sample's bit
 * 0 flag falls from 1 to 0 with the elapsed time under it, and a line through each sample's m_UCur
 * that ends with the last value and the total time. The samples are read from
 * BatteryActivity.s_BatteryActivity on each draw and spread evenly across the width. init only
 * picks theme colours. onDraw rescales the paints from the view width and changes the grid paint's
 * colour and the text paint's alignment while drawing, so it resets both before the grid on every
 * pass.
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

import java.util.Date

class GrafBattery : AppCompatButton
{
	// Both rectangles are refilled on every draw, and m_RectF is shrunk to the plot area after the
	// background is painted.
	private val m_Rect     	= Rect()
	private val m_RectF    	= RectF()

	private val m_PaintGround   = Paint()
	private val m_PaintText     = Paint()
	private val m_PaintBound    = Paint()
	private val m_PaintUCur     = Paint()

	// Both dates are overwritten from the first and last sample on each draw and are used only for
	// the elapsed-time labels.
	private val m_BegPer    = Date()	// начало периода замера цикла заряда
	private val m_EndPer    = Date()	// конец периода замера цикла заряда


 	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
	{
		init()
	}
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	{
		init()
	}
 	constructor(context: Context) : super(context)
	{
		init()
	}

	//-----------------------------------------------------------------------------------

	protected fun init()
	{
		// The theme is read only here, so on later draws only the grid colour reapplied in onDraw
		// follows it. The sizes set here are replaced on the first draw.
		if(the.mDarkTheme)
		{
			m_PaintGround.color = Color.BLACK
			m_PaintGround.style = Paint.Style.FILL

			m_PaintText.color = Color.WHITE
			m_PaintText.textAlign = Paint.Align.RIGHT
			m_PaintText.textSize = 20.0f

			m_PaintBound.color = Color.WHITE
			m_PaintBound.style = Paint.Style.STROKE
			m_PaintBound.strokeWidth = 1.0f

			m_PaintUCur.color = Color.BLUE
			m_PaintUCur.style = Paint.Style.STROKE
			m_PaintUCur.strokeWidth = 4.0f
		}
		else
		{
			m_PaintGround.color = Color.WHITE
			m_PaintGround.style = Paint.Style.FILL

			m_PaintText.color = Color.BLACK
			m_PaintText.textAlign = Paint.Align.RIGHT
			m_PaintText.textSize = 20.0f

			m_PaintBound.color = Color.BLACK
			m_PaintBound.style = Paint.Style.STROKE
			m_PaintBound.strokeWidth = 1.0f

			m_PaintUCur.color = Color.BLUE
			m_PaintUCur.style = Paint.Style.STROKE
			m_PaintUCur.strokeWidth = 4.0f
		}
	}

	//-----------------------------------------------------------------------------------

	override fun onDraw( canvas: Canvas )
	{
		super.onDraw(canvas)

		// Once s_IsQuit is set, only the button's own drawing runs and the sample list is not
		// read.
		if(BatteryActivity.s_IsQuit) return

		canvas.getClipBounds(m_Rect)

		// For example, a 960 px wide clip gives grk 2, so labels are 40 px high and the current
		// line is 8 px wide.
		val grk = m_Rect.width() / 480.0f	// коэффициент умасштабирования для любого разрешения дисплея

		m_PaintText.setTextSize(20 * grk)
		m_PaintBound.setStrokeWidth(2 * grk)
		m_PaintUCur.setStrokeWidth(4 * grk)

		m_RectF.set(m_Rect)

		canvas.drawRect(m_RectF,m_PaintGround)	// закрашиваем всю область

		// The margins leave room for the voltage labels on the left, the current label on the
		// right and the time labels below the plot.
		m_RectF.left += 30 * grk
		m_RectF.right -= 40 * grk
		m_RectF.top += 20 * grk
		m_RectF.bottom -= 30 * grk

		// With MaxVolt 6 and a 300 px plot height, each grid step is 50 px. The loop draws MaxVolt
		// + 1 lines, with 0 at the bottom and MaxVolt at the top.
		val deltaVolt = m_RectF.height() / BatteryActivity.MaxVolt	// дельта напряжения

		// The labels below switch the text paint to centre and left alignment, so right alignment
		// is restored here for the voltage labels.
		m_PaintText.textAlign = Paint.Align.RIGHT
		// the grid in the theme's colour, which the period boundaries below change
		m_PaintBound.color = if (the.mDarkTheme) Color.WHITE else Color.BLACK

		for (i in 0 .. BatteryActivity.MaxVolt)
		{
			val y = m_RectF.bottom - (i * deltaVolt)
			val strIndex = String.format("%d", i)
			canvas.drawText(strIndex, m_RectF.left, y, m_PaintText)
			canvas.drawLine(m_RectF.left, y, m_RectF.right, y, m_PaintBound)
		}

		// At least two samples are needed because the horizontal step divides by size - 1. With
		// fewer, only the grid is drawn.
		if(BatteryActivity.s_BatteryActivity!!.m_ArrSamplTest.size > 1)
		{

			// m_UCur is counted in OneSampl units, and a value of MaxVolt / OneSampl reaches the
			// top. For example, MaxVolt 6 and OneSampl 0.1 give 60 units over 300 px, which is 5
			// px per unit.
			val maxAmper = BatteryActivity.MaxVolt / BatteryActivity.OneSampl	// максимальное значение тока в единицах отсчёта
			// Sample i sits at left + i * delta, so the first sample is on the left edge and the
			// last is on the right edge.
			val delta = m_RectF.width() / (BatteryActivity.s_BatteryActivity!!.m_ArrSamplTest.size - 1)
			val deltaCur = m_RectF.height() / maxAmper	// дельта тока

			// вначале рисуем границы периодов

			var x = m_RectF.left + delta
			var lastFlags = 0
			var sample = BatteryActivity.s_BatteryActivity!!.m_ArrSamplTest[0]!!

			m_BegPer.time = sample.m_Time.time		// вначале дата начала цикла

			lastFlags = sample.m_FLags

			var i = 1
			while(i < BatteryActivity.s_BatteryActivity!!.m_ArrSamplTest.size)
			{
				sample = BatteryActivity.s_BatteryActivity!!.m_ArrSamplTest[i]!!

				// высчитываем периоды зарядки/разрядки и рисуем границы периодов

				if((sample.m_FLags and 1)==0)
				{
					// The colour is light grey when bits 1 and 2 are both clear, green when bit 1
					// is set, and red otherwise. The line rises 10 * grk above the plot top.
					if((lastFlags and 1)==1)	// флаг сбросился - начало нового периода
					{
						// рисуем границу периода

						if((sample.m_FLags and 6)==0)
						{
							m_PaintBound.color = Color.LTGRAY
						}
						else
						{
							m_PaintBound.color = if((sample.m_FLags and 2)!=0) Color.GREEN else Color.RED
						}

						canvas.drawLine(x, m_RectF.bottom, x, m_RectF.top - 10 * grk, m_PaintBound)

						// рисуем подпись времени границы

						val time = sample.m_Time.time - m_BegPer.time
						// Time is counted from the first sample. For example, 125000 ms gives min
						// 2 and sec 5, printed as "2:5". Under a minute, only the seconds are
						// shown.
						val min = time / 1000 / 60
						val sec = time / 1000 % 60

						m_PaintText.textAlign = Paint.Align.CENTER

						val str = if(min==0L) String.format("%d", sec) else String.format("%d:%d", min, sec)

						canvas.drawText(str, x, m_RectF.bottom + 20 * grk, m_PaintText)
					}
				}

				lastFlags = sample.m_FLags
				i++
				x += delta
			}

			// рисуем ток зарядки/разрядки

			var lastX = m_RectF.left
			// The line starts at sample 0 on the left edge, and each segment joins the previous
			// point to sample i. The size check ensures at least one pass, so lastUcur and
			// m_EndPer end up holding the last sample's values.
			sample = BatteryActivity.s_BatteryActivity!!.m_ArrSamplTest[0]!!
			var y = m_RectF.bottom - (sample.m_UCur * deltaCur)
			x = lastX + delta

			var lastUcur = 0

			i = 1
			while(i < BatteryActivity.s_BatteryActivity!!.m_ArrSamplTest.size)
			{
				sample = BatteryActivity.s_BatteryActivity!!.m_ArrSamplTest[i]!!

				canvas.drawLine(lastX, y, x, m_RectF.bottom - (sample.m_UCur * deltaCur), m_PaintUCur)

				lastUcur = sample.m_UCur
				m_EndPer.time = sample.m_Time.time

				y = m_RectF.bottom - (sample.m_UCur * deltaCur)

				i++
				lastX = x
				x += delta
			}

			// рисуем рядом с последней точкой значение тока

			m_PaintText.textAlign = Paint.Align.LEFT

			// For example, 30 units at OneSampl 0.1 print "3.0".
			var str = String.format("%.1f", lastUcur.toFloat() * BatteryActivity.OneSampl)

			// After the loop, x is one step past the last sample. Stepping back puts the current
			// label and the end time on the right edge of the plot.
			x -= delta

			canvas.drawText(str, x, m_RectF.bottom - (lastUcur * deltaCur), m_PaintText)

			// рисуем подпись времени конца периода

			val time = m_EndPer.time - m_BegPer.time
			val min = time / 1000 / 60
			val sec = time / 1000 % 60

			m_PaintText.textAlign = Paint.Align.CENTER

			str = if(min==0L) String.format("%d", sec) else String.format("%d:%d", min, sec)

			canvas.drawText(str, x, m_RectF.bottom + 20 * grk, m_PaintText)
		}
	}
}
