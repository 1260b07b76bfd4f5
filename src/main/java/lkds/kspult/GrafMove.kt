package lkds.kspult

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log

import java.util.Calendar

import lkds.alib.CMesDisp
import lkds.alib.ErrorXML

class GrafMove : androidx.appcompat.widget.AppCompatButton
{
	companion object { const val TAG = "GrafMove" }

	// Caches samples across redraws, and Load widens it as the period changes.
	@JvmField var m_Stat  = CSampleArray()

	private val m_Rect       = Rect()
	private val m_RectF      = RectF()
	private val m_rd         = RectF()
	private val m_PaintGround = Paint()
	private val m_PaintBound = Paint()
	private val m_PaintGraf  = Paint()
	private val m_PaintText  = Paint()
	private val m_DatCur     = java.util.Date()
	// A one-element array, so GetValue can return the trust flag alongside the sum.
	var m_Trust = booleanArrayOf(true)
	var m_Cal   = java.util.Calendar.getInstance()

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

	protected fun init()
	{
		// Colors are chosen from the theme only at construction.
		if(the.mDarkTheme)
		{
			m_PaintGround.color = 0xff000000.toInt()
			m_PaintGround.style = Paint.Style.FILL
			m_PaintBound.color = 0xffffffff.toInt()
			m_PaintBound.style = Paint.Style.STROKE
			m_PaintBound.strokeWidth = 1.0f
			m_PaintGraf.color = 0xffffffff.toInt()
			m_PaintGraf.style = Paint.Style.FILL
			m_PaintGraf.strokeWidth = 1.0f
			m_PaintText.color = 0xffffffff.toInt()
			m_PaintText.textAlign = Paint.Align.CENTER
			m_PaintText.textSize = 24.0f
		}
		else
		{
			m_PaintGround.color = 0xffffffff.toInt()
			m_PaintGround.style = Paint.Style.FILL
			m_PaintBound.color = 0xff000000.toInt()
			m_PaintBound.style = Paint.Style.STROKE
			m_PaintBound.strokeWidth = 1.0f
			m_PaintGraf.color = 0xff000000.toInt()
			m_PaintGraf.style = Paint.Style.FILL
			m_PaintGraf.strokeWidth = 1.0f
			m_PaintText.color = 0xff000000.toInt()
			m_PaintText.textAlign = Paint.Align.CENTER
			m_PaintText.textSize = 24.0f
		}
	}

	inner class CSample(aDate: java.util.Date, aInterval: Int, aNumOnMain: Int, aTimOnMain: Int, aNumOnDoor: Int, aTimOnDoor: Int)
	{
		var m_Date      = java.util.Date(0) 	// Дата конца отрезка
		var m_Interval  = 0					// Интервал суммарного подсчета в сек.
		var m_NumOnMain = 0 				// Количество сработок в основной запуск
		var m_TimOnMain = 0					// Суммарное время в основной запуск, сек.
		var m_NumOnDoor = 0 				// Количество сработок в открытие двери
		var m_TimOnDoor = 0					// Суммарное время в открытие двери, сек.

		init
		{
			// The time is copied, so later changes to the caller's Date do not move the sample.
			m_Date.time = aDate.time
			m_Interval  = aInterval
			m_NumOnMain = aNumOnMain
			m_TimOnMain = aTimOnMain
			m_NumOnDoor = aNumOnDoor
			m_TimOnDoor = aTimOnDoor
		}
	}

	/**
	 * Класс массива записей за период.
 	 */
	inner class CSampleArray : java.util.Vector<CSample?>()
	{
		var m_DatBegLoaded = java.util.Date(0)
		var m_DatEndLoaded = java.util.Date(0)
		private var m_bFailed = false

		/**
		 * Добавим записи
		 */
		fun Load()
		{
			// Период должен быть задан
			val datbeg = java.util.Date(StatMove.s_StatMove!!.m_Beg.time)
			val datend = java.util.Date(StatMove.s_StatMove!!.m_End.time)
			m_bFailed = false

			// Загрузим все данные, такого диапазона еще не было
			if(m_DatBegLoaded.time == 0L)
			{
				clear()
				Load(datbeg, datend)
				m_DatBegLoaded.time = datbeg.time - 1000
				m_DatEndLoaded.time = datend.time + 1000
			}
			// Данные есть, но диапазон выходит за загруженный периом
			else if(datbeg.time < m_DatBegLoaded.time  || datend.time > m_DatEndLoaded.time)
			{
				// Такой диапазон еще не было
				if(datend.time < m_DatBegLoaded.time || datbeg.time > m_DatEndLoaded.time || datbeg.time < m_DatBegLoaded.time && datend.time > m_DatEndLoaded.time)
				{
					clear()
					Load(datbeg, datend)
					m_DatBegLoaded.time = datbeg.time - 1000
					m_DatEndLoaded.time = datend.time + 1000
				}
				// До начала диапазона должны добавить еще
				else if(datbeg.time < m_DatBegLoaded.time)
				{
					// Earlier records are loaded into a separate array first, so they can be
					// inserted at index 0 and the list stays in time order.
					var add = CSampleArray()
					add.Load(datbeg, m_DatBegLoaded)
					m_bFailed = add.m_bFailed
					addAll(0, add)
					m_DatBegLoaded.time = datbeg.time - 1000
				}
				// После конца диапазона должны добавить еще
				else if(datend.time > m_DatEndLoaded.time)
				{
					// Later records are appended directly, because they end after everything
					// already held.
					Load(m_DatEndLoaded, datend)
					m_DatEndLoaded.time = datend.time + 1000
				}
			}
			// После ошибки чтения весь диапазон загрузим заново
			if(m_bFailed)
			{
				clear()
				m_DatBegLoaded.time = 0
			}
		}

		fun Load(aDatBeg: java.util.Date?, aDatEnd: java.util.Date?)
		{
			val nOpen = intArrayOf(0)
			var m_DatBeg = java.util.Date(0)
			var m_NumOnMain = 0			// Количество сработок в основной запуск
			var m_TimOnMain = 0			// Суммарное время в основной запуск, сек.
			var m_NumOnDoor = 0			// Количество сработок в открытие двери
			var m_TimOnDoor = 0			// Суммарное время в открытие двери, сек
			try
			{
				try
				{
					Tree.s_Send.OpenStatistic(nOpen, LUActivity.s_Lift!!.m_IdentDB, aDatBeg, aDatEnd)
					if (StatMove.s_StatMove!!.m_bClosed) return
					if (nOpen[0] > 0)
					{
						Tree.s_Send.GetStaticticSelect(LUActivity.s_Lift!!.m_IdentDB, nOpen[0])
						if (StatMove.s_StatMove!!.m_bClosed) return

						for(i in 0 until Tree.s_Send.m_MesSelect.size())
						{
							val lNumMess 	= intArrayOf(0)
							val dateStamp 	= Array<java.util.Date>(1){ java.util.Date(0) }
							val lNumOnMain	= intArrayOf(0)
							val lTimOnMain	= intArrayOf(0)
							val lNumOnDoor	= intArrayOf(0)
							val lTimOnDoor	= intArrayOf(0)
							val sKind = intArrayOf(0)
							val lAux = intArrayOf(0)
							(Tree.s_Send.m_MesSelect.valueAt(i) as CMesDisp).Parse_Statist(lNumMess, sKind, lAux, dateStamp, lNumOnMain, lTimOnMain, lNumOnDoor, lTimOnDoor)

							// Counters from the device are cumulative, so each stored sample is
							// the difference from the previous record. The first record only sets
							// the baseline and produces no sample.
							if(i > 0)
							{
								val nSec = ((dateStamp[0].time - m_DatBeg.time) / 1000).toInt()	// Интервал суммарного подсчета в сек.
								// A record less than a second after the baseline is skipped, and
								// the baseline is not moved.
								if(nSec < 1)       continue
								// Инкремент значений
								val nNumOnMain = (lNumOnMain[0] - m_NumOnMain).coerceAtLeast(0) 	// Количество сработок в основной запуск
								val nTimOnMain = (lTimOnMain[0] - m_TimOnMain).coerceAtLeast(0) 	// Суммарное время в основной запуск, сек.
								val nNumOnDoor = (lNumOnDoor[0] - m_NumOnDoor).coerceAtLeast(0)   	// Количество сработок в открытие двери
								val nTimOnDoor = (lTimOnDoor[0] - m_TimOnDoor).coerceAtLeast(0)   	// Суммарное время в открытие двери, сек.
								// Сохраним статистику за выбранный перод
								add(CSample(dateStamp[0], nSec, nNumOnMain, nTimOnMain, nNumOnDoor, nTimOnDoor))
							}
							// Запомним время для расчета дельты
							m_DatBeg.time = dateStamp[0].time
							// Запомним значения счетчиков.
							m_NumOnMain = lNumOnMain[0] // Количество сработок в основной запуск
							m_TimOnMain = lTimOnMain[0] // Суммарное время в основной запуск, сек.
							m_NumOnDoor = lNumOnDoor[0] // Количество сработок в открытие двери
							m_TimOnDoor = lTimOnDoor[0] // Суммарное время в открытие двери, сек
						}
					}
				}
				catch(xml: ErrorXML)
				{
					m_bFailed = true
					// Posted so the message is shown on the view's UI thread.
					try {
						post {
							try {
								StatMove.s_StatMove!!.Message(context.getString(R.string.NoReadStat))
							}
							catch(ex: Exception) { println("GrafMove.Load " + ex.message) }
						}
					}
					catch(ex: Exception) { println("stError - " + ex.message) }
				}
			}
			finally
			{
				// Runs on every exit, including the early returns when the window is closed and
				// after a read error, so the opened statistic selection is always closed.
				var mes = CMesDisp()
				mes.Create_CloseStatist()
				Tree.s_Send.SendMes(mes)
			}
		}

		/**
		 * Найдем кол-во готовоностей.
		 * aTypGraf       - Тип диаграммы
		 * aDate          - Время начала интервала
		 * aInterval 	  - Продолжительность интервала, сек.
		 * aTrust         - Заполнится TRUE если значения надежные
		 * Возвращает кол-во готовоностей за интервал
		 */
		fun GetValue(aTypGraf: Int, aDate: java.util.Date, aInterval: Int, aTrust: BooleanArray): Int
		{
			// Период для которого нужно построить диаграмму
			var datbeg = java.util.Date(aDate.time)									   // Время начала диаграммы
			var datend = java.util.Date(aDate.time + aInterval  * 1000)       	   // Время конца диаграммы

			// Хранилище статистики
			lateinit var sampl		: CSample                          // Запись за период
			var interval 			: Int                              // Продолжительность записи, сек.
			lateinit var datestamp 	: java.util.Date                   // Время фиксации записи, начало интервала

			var sec = 0                                                // Интервал данных в секундах
			var part = 0                                               // Продолжительность данных в интервале диаграммы, сек.
			var numdt = 0                                              // Кол-во интерваловк с данными
			var datbeg_smpl = java.util.Date(0)                        // Время начала интервала записи в хранилище
			var sum = 0                                                // Значение готовоностей

			// Готовности за период
			aTrust[0] = true
			// Samples must be in time order, because the loop stops at the first one that starts
			// after the bar ends.
			for(isample in 0 until size)
			{
				sampl = get(isample)!!
				// Время конца интервала записи в хранилище
				datestamp = java.util.Date(sampl.m_Date.time)
				// Время начала интервала записи в хранилище
				datbeg_smpl.time = datestamp.time - sampl.m_Interval * 1000L
				// Первая запись в хранилище старше начала диаграммы
				if(datend.time < datbeg_smpl.time) break

				// Записи покрывающие интервал
				if(datbeg.time <= datestamp.time)
				{
					// Продолжительность данных
					interval = sampl.m_Interval
					// Текущий интервал
					numdt++
					sec += interval

					// Вычислим с какой стати берем данные
					if(datbeg.time <= datbeg_smpl.time) part = ((if(datend.time <= datestamp.time) datend.time - datbeg_smpl.time else datestamp.time - datbeg_smpl.time) / 1000).toInt()
					else                                part = (((if(datend.time <= datestamp.time) datend.time else datestamp.time) - datbeg.time) / 1000).toInt()

					// Текущее значение
					var value = 0
					// IDM_TOTL_ON_GP to IDM_TIM_JOB_DR pick the counter, and any other code contributes 0.
					when(aTypGraf)
					{
						StatMove.IDM_TOTL_ON_GP -> value = sampl.m_NumOnMain
						StatMove.IDM_TIM_JOB_GP -> value = sampl.m_TimOnMain
						StatMove.IDM_TOTL_ON_DR -> value = sampl.m_NumOnDoor
						StatMove.IDM_TIM_JOB_DR -> value = sampl.m_TimOnDoor
					}

					// Вычисляем сколько попадает на диаграмму для интервала записи
					sum += value * part / (interval + 0.5).toInt()
				}
			}
			// Если речь идет больше чем о 2х интервалах и только один имеет данные, то значения диаграммы недостоверны
			if(sec / aInterval > 2 && numdt == 1) aTrust[0] = false

			// Готовности за период
			return sum
		}

		/**
		 * Проверим, нет ли записей за период
		 */
		fun IsEmpty(aDatBeg: java.util.Date, aDatEnd: java.util.Date): Boolean
		{
			for(isample in 0 until this.size)
			{
				var sampl = (get(isample))!!
				// Only the sample end times are tested, inclusive at both ends.
				if(sampl.m_Date.time >= aDatBeg.time && sampl.m_Date.time <= aDatEnd.time) return false
			}
			return true
		}
	}

	override fun onDraw(canvas: Canvas)
	{
		Log.d(TAG, "onDraw")

		super.onDraw(canvas)

		// Ширина экрана может быть разной.
		// Из-за разных экранов 160, 240, 320 и т.д. (в пикселах) пришлось использовать масштабирующий коэффициент.
		canvas.getClipBounds(m_Rect)
		// Sizes are designed for a view 480 px wide. At 720 px, k = 1.5 and the text becomes 36
		// px.
		val k = m_Rect.width().toFloat() / 480.0f
		m_PaintBound.strokeWidth = 2 * k
		m_PaintGraf.strokeWidth = 2 * k
		m_PaintText.textSize = 24 * k
		m_RectF.set(m_Rect)

		// Очищаем весь график
		canvas.drawRect(m_RectF, m_PaintGround)

		// Освобождаем место под шкалы осей координат
		m_RectF.left += 40 * k
		m_RectF.bottom -= 20 * k

		// Все должно быть задано
		if(StatMove.s_StatMove == null || StatMove.s_StatMove!!.m_bClosed) return

		// Загружаем статистику
		if(!StatMove.s_StatMove!!.m_bExist)
		{
			m_PaintText.textAlign = Paint.Align.CENTER
			m_PaintText.textSize = 24 * k
			canvas.drawText(context.getString(R.string.LoadInfo), m_RectF.centerX(), m_RectF.centerY(), m_PaintText)
			return
		}
		// Нет данных за период
		if(m_Stat.IsEmpty(StatMove.s_StatMove!!.m_Beg, StatMove.s_StatMove!!.m_End))
		{
			m_PaintText.textAlign = Paint.Align.CENTER
			m_PaintText.textSize = 24 * k
			canvas.drawText(context.getString(R.string.NoInfoLift), m_RectF.centerX(), m_RectF.centerY(), m_PaintText)
			return
		}

		// продолжительность интервала диаграмм
		var intervalGraf = 0
		when(StatMove.s_StatMove!!.m_Interval)
		{
			// intervalGraf is the bar width in seconds, chosen by the period code.
			StatMove.IDM_INTERVAL1 -> intervalGraf = 3600
			StatMove.IDM_INTERVAL2 -> intervalGraf = 7200
			StatMove.IDM_INTERVAL3 -> intervalGraf = 10800   //  3ч
			StatMove.IDM_INTERVAL4 -> intervalGraf = 14400   //  4ч
			StatMove.IDM_INTERVAL6 -> intervalGraf = 21600   //  6ч
			StatMove.IDM_INTERVAL12 -> intervalGraf = 43200   // 12ч
			StatMove.IDM_INTERVAL24 -> intervalGraf = 86400   // 24ч
		}

		// Время первой плашки на диаграмме
		m_DatCur.time = StatMove.s_StatMove!!.m_Beg.time
		// Максимальное значение плашки
		var max = 0
		// Значение готовоностей
		var sum = 0
		// Найдем максимум
		var nc = 0
		// This first pass only finds the tallest bar for the Y scale. Bars are computed again when
		// drawn.
		while(m_DatCur.time < StatMove.s_StatMove!!.m_End.time)
		{
			// Текущая готовность
			sum = m_Stat.GetValue(StatMove.s_StatMove!!.m_Typ, m_DatCur, intervalGraf, m_Trust)
			if(sum > max) max = sum
			nc++
			// Следующий интервал
			m_DatCur.time += intervalGraf * 1000
		}
		// Определяем масштаб в десятичной степени
		var pow10 = 10
		var numX = 0
		// Число делений на оси Y
		var nPartInterval = 0
		// Picks a power-of-ten step and rounds the max up to whole steps. For max 347, pow10 grows
		// to 1000, then the step becomes 100, giving 4 divisions and a max of 400. With max 0 the
		// step is 1 and there are no divisions, so ky stays 0. Above 10^7 no step is chosen and
		// numX stays 0.
		for(ipow in 0..6)
		{
			if(max > pow10)
			{
				pow10 *= 10
			}
			else
			{
				// Размер деления на оси Y
				pow10 /= 10
				// Число делений на оси Y
				nPartInterval = (max / pow10)
				if(max % pow10 > 0) nPartInterval++
				// Число делений на оси Y
				numX = nPartInterval
				// Округляем максимум до целого числа делений
				max = nPartInterval * pow10
				break
			}
		}
		// Цена деления по оси X
		var kx = if(nc > 0) m_RectF.width() / nc else m_RectF.width()
		// Цена деления по оси Y
		var ky = if(max > 0f) (m_RectF.height() / max) else 0f
		// Шкала осей
		m_PaintText.textAlign = Paint.Align.RIGHT
		m_PaintText.textSize = 12 * k
		for(i in 0..numX)
		{
			var y = m_RectF.bottom - i * ky * pow10
			// The top line is drawn without a label.
			if(i < numX) canvas.drawText(String.format("%d", i * pow10), m_RectF.left - 4 * k, y, m_PaintText)
			canvas.drawLine(m_RectF.left - 4 * k, y, m_RectF.right, y, m_PaintBound)
		}
		m_PaintText.textAlign = Paint.Align.CENTER
		// Время первой плашки на диаграмме
		m_DatCur.time = StatMove.s_StatMove!!.m_Beg.time
		// Рисуем диаграмму
		var i = 0
		// номер текущих суток
		var nd = 0
		val colorOk = when(StatMove.s_StatMove!!.m_Typ) {
			StatMove.IDM_TOTL_ON_GP -> 0xff0080ff.toInt()
			StatMove.IDM_TIM_JOB_GP -> Color.CYAN
			StatMove.IDM_TOTL_ON_DR -> 0xff8080c0.toInt()
			StatMove.IDM_TIM_JOB_DR -> 0xff8080ff.toInt()
			else -> 0
		}
		// Надежность значения за интервал
		while(m_DatCur.time < StatMove.s_StatMove!!.m_End.time)
		{
			// Текущая готовность
			sum = m_Stat.GetValue(StatMove.s_StatMove!!.m_Typ, m_DatCur, intervalGraf, m_Trust)

			// Bars that rest on a single long sample are drawn grey.
			m_PaintGraf.color = if(m_Trust[0]) colorOk else Color.LTGRAY
			m_rd.left   = m_RectF.left + i * kx
			m_rd.right  = m_RectF.left + (i + 1) * kx
			m_rd.bottom = m_RectF.bottom
			m_rd.top    = m_rd.bottom - sum * ky

			// Рисуем плашку готовности
			canvas.drawRect(m_rd, m_PaintGraf)    // по заливкой
			canvas.drawRect(m_rd, m_PaintBound)   // вокруг

			m_Cal.setTime(m_DatCur)
			// nd starts at 0, which no calendar day equals, so the first bar always gets a date
			// label. Later labels appear only where the day changes.
			if(m_Cal[Calendar.DATE] == nd)
			{
				canvas.drawLine(m_rd.left, m_rd.bottom, m_rd.left, m_rd.bottom + 4 * k, m_PaintBound)
			}
			else
			{
				canvas.drawLine(m_rd.left, m_rd.bottom, m_rd.left, m_rd.bottom + 6 * k, m_PaintBound)
				// Число  день.месяц
				var s = String.format("%02d.%02d", m_Cal[Calendar.DATE], m_Cal[Calendar.MONTH] + 1)
				canvas.drawText(s, m_rd.left, m_rd.bottom + 18 * k, m_PaintText)
				nd = m_Cal[Calendar.DATE]
			}
			// Следующий интервал
			m_DatCur.time += intervalGraf * 1000;
			i++
		}
	}
}
