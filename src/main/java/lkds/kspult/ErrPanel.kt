/*
 * Button view that paints the current error message of ErrActivity.s_ErrActivity. Every
 * constructor calls init() to set up the paints. onDraw fills the background, parses the message
 * and, by payload length, draws either a 35-cell bit grid plus active alarm names, or a 5-row by
 * 16-column bit table with one value per row. All sizes scale with clip width divided by 480.
 */
package lkds.kspult

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatButton
import java.util.Date
import lkds.alib.CMesDisp
import lkds.alib.CSostDev

//
//  Таблица для панели ошибок
//
class ErrPanel : AppCompatButton
{
	// m_PaintWhite uses the same form background colour as m_PaintGround, so a cleared cell shows
	// only its outline.
	private val m_PaintRed = Paint();
	private val m_PaintWhite = Paint();
	private val m_PaintGround = Paint();
	private val m_PaintText = Paint();
	private val m_PaintBound = Paint();

	private val m_Rect = Rect();
	private val m_RectF = RectF();
	private val m_rd = RectF();
	private var m_Round = RectF();

    protected fun init()
    {
        m_PaintRed.setColor( getResources().getColor( R.color.colorTextAlarm));
        m_PaintRed.setStyle( Paint.Style.FILL);
        m_PaintWhite.setColor( getResources().getColor( R.color.colorBackgroundForm));
        m_PaintWhite.setStyle( Paint.Style.FILL);
        m_PaintGround.setColor( getResources().getColor( R.color.colorBackgroundForm));
        m_PaintGround.setStyle( Paint.Style.FILL);

        m_PaintText.setColor( Color.WHITE);
        m_PaintText.setTextAlign( Paint.Align.LEFT);
        m_PaintBound.setColor( Color.GRAY);
        m_PaintBound.setStyle( Paint.Style.STROKE);
        m_PaintBound.setStrokeWidth( 1.0f);
    }

	override fun onDraw( canvas: Canvas)
	{
		super.onDraw( canvas);
	
		canvas.getClipBounds( m_Rect);

		// For example, a 960 px wide clip gives a ratio of 2.0, so text is 24 px and borders are 4
		// px.
		var ratioParent = m_Rect.width() / 480.0f;
		m_PaintText.setTextSize( 12 *ratioParent);
		m_PaintBound.setStrokeWidth(2 *ratioParent);
        // This is reset on every draw because the LKDS branch shifts left and top; without the
        // reset those margins would pile up on each redraw.
        m_RectF.set(m_Rect);
		canvas.drawRect( m_RectF, m_PaintGround);
		
		// The background is already painted at this point, so with no activity, no message or a
		// closed activity the panel stays blank.
		if ((ErrActivity.s_ErrActivity == null) ||
            (ErrActivity.s_ErrActivity!!.m_ErrMes == null) ||
            (ErrActivity.s_ErrActivity!!.m_bClosed))
		{
			return;
		}

		val major= IntArray(1);
		val minor= IntArray(1);
		val list= IntArray(1);
		val set_reset=IntArray(1);
		val timEdit = arrayOf(Date(0))
		val nLenBuf =IntArray(1);
		val buf=ByteArray( 255);
		// The one-element arrays act as out-parameters. The payload lands in buf and its length in
		// nLenBuf[0]. If this returns false, only the background remains.
		if( ErrActivity.s_ErrActivity!!.m_ErrMes!!.Parse_Err( major, minor, list,
										set_reset, timEdit, nLenBuf, buf, buf.size))
		{
		    // At least 9 bytes are needed. A first byte above 31 is accepted only with 12 bytes or
		    // fewer. Under 16 bytes selects the grid, and 16 or more selects the table.
		    if( nLenBuf[0] >= 9)
			{
                if( (buf[0] <= 31) || ( nLenBuf[0] <= 12))
                {
                    if( nLenBuf[0] < 16) // панель КДК
				    {
					    // Two rows of height/6 fill the top third, with 18 cells per row, so row 0
					    // holds 18 cells and row 1 holds 17.
					    val dY = m_RectF.height() / 2 / 3;
                        val dX = m_RectF.width() / ErrPanel.colSens;
                        val dev = CSostDev();
                        dev.SetData7( buf, 9);
                		// Maps each cell to the bit it tests: cells 1 to 32 use bits 8 to 39, and
                		// cells 33 to 35 use bits 5 to 7.
                		val scod = intArrayOf(
                		    8, 9, 10, 11, 12, 13,
                		    14, 15, 16, 17, 18, 19,
                		    20, 21, 22, 23, 24, 25,
                		    26, 27, 28, 29, 30, 31,
                		    32, 33, 34, 35, 36, 37, 38, 39,
                		    5, 6, 7); // этот порядок дает код - иначе все по порядку
                		
                		m_PaintText.setTextAlign( Paint.Align.CENTER);
                		
                		for (i in 0 until ErrPanel.sensKDK)
                		{
                			// For example, i=20 lands in column 2 of row 1 and is labelled "21".
                			val ir = i % 18;//px
                			val iq = i / 18;//py
                			m_rd.left = m_RectF.left + ir * dX;
                			m_rd.right = m_rd.left + dX - 0;
                			m_rd.top = m_RectF.top + iq * dY;
                			m_rd.bottom = m_rd.top + dY - 0;
                   			if( i < ErrPanel.sensKDK)
                   			{
                      			canvas.drawRect( m_rd,
                           		 	if (dev.tstBitDirect( scod[i])) m_PaintRed else m_PaintWhite);
                      			canvas.drawRect( m_rd, m_PaintBound);
                      			val sNum = String.format( "%02d", i+1);
                      			canvas.drawText( sNum, m_rd.left + dX / 2,
                            					m_rd.top + dY / 2, m_PaintText);
                  			}
                		}
                		m_PaintText.setTextSize( 20*ratioParent);
                		m_PaintText.setTextAlign( Paint.Align.LEFT);
                        // Packs buf[8..11] at 6-bit steps. For example, buf[8]=3 and buf[9]=1 with
                        // the rest 0 give 3 + 64 = 67.
                        var sysStatus = buf[8].toInt() or (buf[9].toInt() shl 6) or
						  (buf[10].toInt() shl 12) or (buf[11].toInt() shl 18);
                        Log.d(TAG, "SysStatus = " + sysStatus);
                        var line = 1;
                        val dY2 = m_RectF.height() * 2 / ErrPanel.lineKDK / 3;
                        val avr = ErrActivity.s_ErrActivity!!.m_AvarArray_KDK;
                        for (i in 0 until avr.size)
                        {
                            // Bit i selects name i. Names go in index order, and set bits beyond
                            // the sixth drawn line are skipped.
                            if ((sysStatus and (1 shl i)) != 0 && line <= ErrPanel.lineKDK) {
                                canvas.drawText( ErrActivity.s_ErrActivity!!.m_AvarArray_KDK[i].m_Name,
                                          m_RectF.left, m_RectF.top + m_RectF.height()/3 + line * dY2, m_PaintText);
                                line++;
                            }
                        }
                    }
					else // панель ЛКДС
					{
					    // The margins are taken before dX and dY, so the cells share the narrowed
					    // area and row values and headers fit into the freed space.
					    m_RectF.left += (40 * ratioParent);
                        m_RectF.top += (20 * ratioParent);
                        var sZag = "";
						val dY = m_RectF.height() / ErrPanel.rowLKDS;
						val dX = m_RectF.width() / ErrPanel.colLKDS;
						m_PaintText.setTextAlign( Paint.Align.LEFT);
                        // Even headers sit just above the table and odd ones a third of a row
                        // higher, which staggers neighbouring names.
                        for (i in 0 until ErrPanel.colLKDS) {
                            if (i % 2 == 0) {
                                sZag = ErrActivity.s_ErrActivity!!.m_ColArray[i].m_Name
                                canvas.drawText(sZag, m_RectF.left + dX * i, m_RectF.top - 4, m_PaintText);
                            } else {
                                sZag = ErrActivity.s_ErrActivity!!.m_ColArray[i].m_Name
                                canvas.drawText( sZag, m_RectF.left + dX * i,
                                    m_RectF.top - dY / 3, m_PaintText);
                            }
                        }
						m_PaintText.setTextAlign( Paint.Align.RIGHT);
						var j = 1
						// Each row reads 3 bytes starting at buf[1]: a little-endian mask (for
						// example 0x05, 0x01 gives 0x0105) and a value byte, so the table uses
						// buf[1..15].
						for (i in 0 until ErrPanel.rowLKDS)
                        {
                            var b0 = buf[j].toInt() and 0xFF;
                            var b1 = buf[j + 1].toInt() and 0xFF;
							var v1 = (b1 shl 8)or b0;
							val b2 = buf[j + 2].toInt() and 0xFF;
							val v2 = b2.toDouble();
							// The bit of column 14 is cleared here, so that column is always drawn
							// with the cleared paint.
							val v = v1 and (1 shl ErrActivity.s_ErrActivity!!.m_ColArray[14].m_Bit).inv()
							for (k in 0 until ErrPanel.colLKDS) {
								m_rd.left = m_RectF.left + dX * k;
								m_rd.right = m_rd.left + dX;
								m_rd.top = m_RectF.top + dY * i;
								m_rd.bottom = m_rd.top + dY;
								// The oval spans the cell's shorter side minus 20 px, starting 10
								// px in. For example, a 30×50 cell gets a 10×10 oval.
								if (dX < dY) {
									m_Round.left = m_RectF.left + dX * k + 10f
									m_Round.right = m_rd.left + dX - 10
									m_Round.top = m_RectF.top + dY * i + 10f
									m_Round.bottom = m_rd.top + dX - 10
								} else {
									m_Round.left = m_RectF.left + dX * k + 10f
									m_Round.right = m_rd.left + dY - 10
									m_Round.top = m_RectF.top + dY * i + 10f
									m_Round.bottom = m_rd.top + dY - 10
								}

								canvas.drawOval( m_Round,
                                        if ((v and (1 shl ErrActivity.s_ErrActivity!!.m_ColArray[k].m_Bit)) != 0)
                                            m_PaintRed
                                        else
                                            m_PaintWhite)
								canvas.drawRect( m_rd, m_PaintBound)
							}

							// Shows the value byte divided by 10, so 123 becomes "12.3",
							// right-aligned just left of the row.
							val sw: String = String.format(
                                    "%02.1f",
                                    v2 / 10.0
							)
							canvas.drawText(
								sw, m_RectF.left - 4,
								m_RectF.top + dY * i + dY / 2, m_PaintText
							)
							j += 3
						}
					}
				}
			}
		}

	}
	
	companion object {
		private const val TAG = "ErrPanel"
		private const val rowLKDS = 5
		private const val colLKDS = 16
		private const val colSens = 18
		private const val sensKDK = 35
		private const val lineKDK = 6
	}

//------------------

	constructor( context: Context) : super(context)
	{
	    // init() runs in every constructor, so the paints are ready before the first onDraw.
	    init();
	}
	constructor( context: Context,
         attrs: AttributeSet?) : super(context, attrs)
	{
	    init();
	}
	constructor( context: Context,
         attrs: AttributeSet?,
         defStyle:Int) : super(context, attrs, defStyle)
	{
	    init();
	}

}
