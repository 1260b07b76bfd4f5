/*
 * Shows the sensor states of the lift in LUActivity.s_Lift as checkboxes. onCreate binds them,
 * publishes the instance through s_SensorActivity and fills them once with Manage. Later, Update
 * on that instance reposts Manage to the UI thread to refresh the boxes from m_pDev.
 */
package lkds.kspult

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import android.os.Bundle
import lkds.smarttool.OnSwipeTouchListener

class SensorActivity : AppCompatActivity() {
    var m_VP: CheckBox? = null
    var m_STOP1: CheckBox? = null
    var m_STOP2: CheckBox? = null
    var m_DK1: CheckBox? = null
    var m_DK2: CheckBox? = null
    var m_RKD: CheckBox? = null
    var m_RD: CheckBox? = null
    var m_UKSL: CheckBox? = null
    var m_ROD: CheckBox? = null
    var m_RZD: CheckBox? = null
    var m_CALL: CheckBox? = null
    var m_ABL: CheckBox? = null
    var m_DSH: CheckBox? = null
    var m_MP: CheckBox? = null
    /**
     * True between onStart and onStop, while the screen is started.
     */
    var m_isVisible = false

    companion object {
        /**
         * Set in onCreate only on the full-layout path, after the title has been resolved.
         */
        var s_SensorActivity: SensorActivity? = null
    }

    var mOnSwipeTouchListener: OnSwipeTouchListener? = null

    //** Функции, определяющие состояния Activity ************************************************
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the night mode is in effect when the layout is inflated.
        if(the.mDarkTheme) delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        val stringInf = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // If the stored settings string equals this class name and the.sRestart is set, only the
        // splash layout is shown, so no checkbox is bound and the handle stays unset.
        if(stringInf.getString("", "").toString() == localClassName && the.sRestart)
            setContentView(R.layout.activity_splash)
        else
        {
            setContentView(R.layout.activity_sensor)
            // If LUActivity.s_Lift is null or RName throws, a LowResources toast is shown and the
            // activity finishes. It returns before any view is bound or the handle is published.
            title = try { "ASPult - " + LUActivity.s_Lift!!.RName() } catch (e: Exception) {
                Toast.makeText(applicationContext, resources.getString(R.string.LowResources), Toast.LENGTH_LONG).show()
                finish()
                return
            }
            // Static handle through which other code reaches this screen; onBackPressed and onDestroy
            // clear it.
            s_SensorActivity = this
            m_VP = findViewById<View>(R.id.VP) as CheckBox
            m_STOP1 = findViewById<View>(R.id.STOP1) as CheckBox
            m_STOP2 = findViewById<View>(R.id.STOP2) as CheckBox
            m_DK1 = findViewById<View>(R.id.DK1) as CheckBox
            m_DK2 = findViewById<View>(R.id.DK2) as CheckBox
            m_RKD = findViewById<View>(R.id.RKD) as CheckBox
            m_RD = findViewById<View>(R.id.RD) as CheckBox
            m_UKSL = findViewById<View>(R.id.UKSL) as CheckBox
            m_ROD = findViewById<View>(R.id.ROD) as CheckBox
            m_RZD = findViewById<View>(R.id.RZD) as CheckBox
            m_CALL = findViewById<View>(R.id.CALL) as CheckBox
            m_ABL = findViewById<View>(R.id.ABL) as CheckBox
            m_DSH = findViewById<View>(R.id.DSH) as CheckBox
            m_MP = findViewById<View>(R.id.MP) as CheckBox
            // The first fill runs only after all fourteen checkboxes are bound, because Manage
            // dereferences each one with !!.
            Manage()

            mOnSwipeTouchListener =
                OnSwipeTouchListener(this, this.findViewById(R.id.rl_sensor), this)
        }
    }

    override fun onStart() {
        super.onStart()
        m_isVisible = true
    }

    override fun onStop() {
        super.onStop()
        m_isVisible = false
    }

    override fun onDestroy() {
        // Clears the handle only if it still refers to this instance, so destroying an old screen
        // does not drop a newer one.
        if (s_SensorActivity === this) s_SensorActivity = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Анимация
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
        s_SensorActivity = null
        finish()
    }
    //*******************************************************************************************

    //** Вывод данных на экран ********************************************************************
    fun  Manage() {
        // The bits of m_SostSens do not follow layout order: ROD is bit 6, RZD bit 7 and RD bit 8.
        // CALL is the inverse of bit 11, so a clear bit 11 shows it checked. DSH is checked when
        // m_SostDZ.existsNul() returns false. Manage touches views, so it must run on the UI
        // thread.
        m_VP!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit(  0)
        m_STOP1!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit(  1)
        m_STOP2!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit(  2)
        m_DK1!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit(  3)
        m_DK2!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit(  4)
        m_RKD!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit(  5)
        m_RD!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit(  8)
        m_UKSL!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit(12)
        m_ROD!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit(  6)
        m_RZD!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit(  7)
        m_CALL!!.isChecked = !LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit( 11)
        m_ABL!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit(  9)
        m_DSH!!.isChecked = !LUActivity.s_Lift!!.m_pDev.m_SostDZ.existsNul()
        m_MP!!.isChecked = LUActivity.s_Lift!!.m_pDev.m_SostSens.tstBit( 10)
    }

    fun  Update() {
        try {
            // Posting through m_VP's queue runs Manage on the UI thread, so Update may be called
            // from a background thread. On the splash path m_VP is null, and the !! exception is
            // caught and printed.
            m_VP!!.post {
                Manage()
            }
        }
        catch(e: Exception) {
            println("Update - " + e.message)
        }
    }
    //*******************************************************************************************
}
