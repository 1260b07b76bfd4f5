/*
 * Shows a read-only list of label/value parameters for the lift held in LUActivity.s_Lift, with a
 * swipe-right gesture to leave the screen. onCreate applies the theme, reads the lift and fills
 * m_ArrParam in display order, then attaches ListParamAdapter, which reads that same vector for
 * its row count and contents. The lift's address rows depend on the app's cloud and domain
 * settings. Touches on the list go to a GestureDetector whose listener is the activity itself, and
 * only onFling acts, by calling onBackPressed.
 */
package lkds.kspult

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import java.util.Vector

import kotlin.math.abs
import lkds.smarttool.OnSwipeTouchListener

class LuParam : AppCompatActivity(), GestureDetector.OnGestureListener {

    companion object {
        const val TAG = "LuParam"
    }

    /**
     * Rows shown on screen, one per ParamItem, in the order onCreate adds them; the adapter reads
     * this vector directly, so items must be added before the adapter is set.
     */
    var m_ListParam: ListView? = null
    var mOnSwipeTouchListener: OnSwipeTouchListener? = null
    var m_ArrParam = Vector<ParamItem>()
    var m_AdapterListParam: ListParamAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The night mode is set on the delegate before super.onCreate, so the layout is built with
        // the chosen theme from the start.
        if (the.mDarkTheme) delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        val pref: SharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE) //загружаем SharedPreferences

        // When a stored setting equals this activity's class name while the.sRestart is set, only
        // the splash layout is shown and the list is never built.
        if (pref.getString("", "").toString() == localClassName && the.sRestart) {
            setContentView(R.layout.activity_splash)
        } else {
            setContentView(R.layout.activity_lu_param)
            try {
                // If reading the lift name throws, for example because s_Lift is null, a message
                // is shown and the activity finishes; the return is needed so the code below never
                // dereferences s_Lift.
                title = LUActivity.s_Lift!!.RName()
            } catch (e: Exception) {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.LowResources),
                    Toast.LENGTH_LONG
                ).show()
                finish()
                return
            }

            m_ArrParam.add(ParamItem(getString(R.string.NoteLift), LUActivity.s_Lift!!.m_Comment))
            m_ArrParam.add(ParamItem(getString(R.string.ShortNameLift), LUActivity.s_Lift!!.m_ID))
            m_ArrParam.add(
                ParamItem(
                    getString(R.string.UnderGroundFloor),
                    LUActivity.s_Lift!!.m_TotLvlUnder.toString()
                )
            )
            Log.d(TAG, "LUActivity.s_Lift.m_IDPro " + LUActivity.s_Lift!!.m_IDPro)
            // Address rows appear only when cloud is off and the domain path does not apply. For
            // example, cloud off, domain on and m_Ident = 7 shows just the Identifier row; cloud
            // off, domain off and m_IDPro = 3 shows just the PRO index row; m_IDPro = 0 shows
            // subnet, node, slot and bus address instead.
            if (!the.App().m_IsUseCloud && !(the.App().m_IsUseDomain && LUActivity.s_Lift!!.m_Ident > 0)) {
                //отображается если указан индекс ПРО для прямой работы с контроллером ПРО
                if (LUActivity.s_Lift!!.m_IDPro > 0) {
                    m_ArrParam.add(
                        ParamItem(
                            getString(R.string.IndexPro),
                            LUActivity.s_Lift!!.m_IDPro.toString()
                        )
                    )
                } else {
                    m_ArrParam.add(
                        ParamItem(getString(R.string.Subnet), LUActivity.s_Lift!!.m_SubNet.toString())
                    )
                    m_ArrParam.add(
                        ParamItem(getString(R.string.Node), LUActivity.s_Lift!!.m_NumUM.toString())
                    )
                    m_ArrParam.add(
                        ParamItem(getString(R.string.Slot), LUActivity.s_Lift!!.m_NumSLOT.toString())
                    )
                    m_ArrParam.add(
                        ParamItem(
                            getString(R.string.AddressLB),
                            LUActivity.s_Lift!!.m_pDev.m_AdrBus.toString()
                        )
                    )
                }
            } else {
                m_ArrParam.add(
                    ParamItem(
                        getString(R.string.Identifier),
                        LUActivity.s_Lift!!.m_Ident.toString()
                    )
                )
            }

            // Rows from here on are added whatever the address branch above chose.
            m_ArrParam.add(ParamItem(getString(R.string.LiftOwner), LUActivity.s_Lift!!.m_OwnerLift))
            m_ArrParam.add(ParamItem(getString(R.string.Headman), LUActivity.s_Lift!!.m_ServBrig))
            m_ArrParam.add(ParamItem(getString(R.string.Serviceman), LUActivity.s_Lift!!.m_Mehan))
            m_ArrParam.add(
                ParamItem(
                    getString(R.string.RegistrationNumber),
                    LUActivity.s_Lift!!.m_RegNum
                )
            )

            m_ArrParam.add(ParamItem(getString(R.string.LiftType), LUActivity.s_Lift!!.m_ModelLift))
            m_ArrParam.add(
                ParamItem(
                    getString(R.string.ElevatingCapacity),
                    LUActivity.s_Lift!!.m_WightLift
                )
            )
            m_ArrParam.add(
                ParamItem(
                    getString(R.string.Speed),
                    LUActivity.s_Lift!!.m_SpeedLift
                )
            )
            m_ArrParam.add(
                ParamItem(
                    getString(R.string.NumberStops),
                    LUActivity.s_Lift!!.m_TotlStop
                )
            )
            m_ArrParam.add(
                ParamItem(
                    getString(R.string.StartUpYear),
                    LUActivity.s_Lift!!.m_JobYear
                )
            )
            m_ArrParam.add(
                ParamItem(
                    getString(R.string.NextEngineering),
                    LUActivity.s_Lift!!.m_DatTO
                )
            )
            m_ArrParam.add(
                ParamItem(
                    getString(R.string.LiftManufacturer),
                    LUActivity.s_Lift!!.m_ManufLift
                )
            )

            m_ArrParam.add(ParamItem(getString(R.string.LiftReducer), LUActivity.s_Lift!!.m_Reduct))
            m_ArrParam.add(ParamItem(getString(R.string.LiftDrive), LUActivity.s_Lift!!.m_ElDriver))
            m_ArrParam.add(
                ParamItem(
                    getString(R.string.TractionSheave),
                    LUActivity.s_Lift!!.m_Kanat
                )
            )
            m_ArrParam.add(
                ParamItem(
                    getString(R.string.ControlСabinet),
                    LUActivity.s_Lift!!.m_SkafManag
                )
            )
            m_ArrParam.add(ParamItem(getString(R.string.CommunicationsOfficer), LUActivity.s_Lift!!.m_SignalMan))
            m_ArrParam.add(ParamItem(getString(R.string.FactoryLU), LUActivity.s_Lift!!.m_FactoryNumLU))

            m_ListParam = findViewById(R.id.ListLuParam)
            // The adapter holds no items of its own; its count and views come from m_ArrParam.
            m_AdapterListParam = ListParamAdapter(this)
            m_ListParam!!.adapter = m_AdapterListParam

            // swipe gestures on the list are handled by this activity
            val detector = GestureDetector(this, this)

            // Each touch is passed to the detector, and returning false lets the ListView still
            // handle it, so scrolling keeps working.
            m_ListParam!!.setOnTouchListener { _, event ->
                detector.onTouchEvent(event)
                false
            }
        }
    }

    /**
     * Treats a mostly horizontal rightward fling as a back action. For example, diffX = 250, diffY
     * = 40 and velocityX = 500 passes every test and goes back, while diffX = -250 or diffX = 150
     * does nothing.
     */
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        try {
            val velocityMin = 100
            // A null start event makes this line throw, and the catch below then drops the fling.
            val diffY = e2.y - e1!!.y
            val diffX = e2.x - e1.x
            // Horizontal movement must exceed vertical movement, so vertical scrolling of the list
            // is never taken as a swipe.
            if (abs(diffX) > abs(diffY)) {
                if (abs(diffX) > 200 && abs(velocityX) > velocityMin) {
                    if (diffX > 0) {
                        onBackPressed()
                    }
                }
            }
        } catch (except: Exception) {
        }
        // Always returns false, whether or not a back action was started.
        return false
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so the closing transition uses these animations, whether the exit
        // came from the back key or a fling.
        overridePendingTransition(
            R.anim.alpha_back_pressed,
            R.anim.animate_back_pressed
        )
    }

    /**
     * These gesture callbacks do nothing and return false; they exist only to meet the interface
     * so that onFling can be used.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return false
    }

    /**
     * One list row: a label and a value that may be null, which the TextView shows as empty text.
     */
    inner class ParamItem(
        var m_Name: String,
        var m_Value: String?
    )

    /**
     * An inner class, so it reads the activity's m_ArrParam; overriding getCount is what makes the
     * ListView show those rows.
     */
    inner class ListParamAdapter(context: Context) :
        ArrayAdapter<Any>(context, R.layout.item_lu_param) {

        override fun getCount(): Int {
            return m_ArrParam.size
        }

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // Reuses a recycled row view when the ListView offers one, and inflates a new one only
            // when it does not.
            if (view == null) {
                val inflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.item_lu_param, parent, false)
            }
            val m_tv_name1 = view!!.findViewById<TextView>(R.id.tv_name1)
            val m_tv_name2 = view.findViewById<TextView>(R.id.tv_name2)
            // Guards the lookup into m_ArrParam; any other position gets a marker label instead of
            // data.
            if (position < m_ArrParam.size) {
                m_tv_name1.text = m_ArrParam.get(position).m_Name
                m_tv_name1.setTypeface(null, Typeface.BOLD)
                // Indents the value under its bold label; setPaddingRelative takes pixels, so the
                // gap varies with screen density.
                m_tv_name2.setPaddingRelative(20, 5, 0, 0)
                m_tv_name2.text = m_ArrParam.get(position).m_Value
                // The value colour follows the same the.mDarkTheme flag that set the night mode in
                // onCreate.
                if (the.mDarkTheme) m_tv_name2.setTextColor(resources.getColor(R.color.light_gray)) else m_tv_name2.setTextColor(resources.getColor(R.color.colorGray))
            } else {
                m_tv_name1.text = "!!!"
            }
            return view
        }
    }
}
