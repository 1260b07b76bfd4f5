/*
 * Loads LU statistics for the node in s_Node on a background thread and shows them in a
 * GrafStatMove view. onCreate checks the node, marks loading in s_IsLoad and starts a thread
 * running run. That thread fetches seven counters through Tree.s_Send.StatLUNode, stores them in
 * companion fields and posts a redraw of the graph. On ErrorXML the thread instead posts Close,
 * which shows a toast and finishes. Callers must set s_Node before starting this activity.
 */
package lkds.kspult

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import lkds.alib.CNodeTreeB
import lkds.alib.ErrorXML
import lkds.smarttool.OnSwipeTouchListener

class StatNodeLUActivity : AppCompatActivity(), Runnable {
    var m_NodeAddr: TextView? = null
    var m_Graf: GrafStatMove? = null
    var m_LoadThread: Thread? = null
    var mOnSwipeTouchListener: OnSwipeTouchListener? = null

    //** Функции, определяющие состояния Activity ***********************************************
    override fun onCreate(savedInstanceState: Bundle?) {
        if(the.mDarkTheme) delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        val stringInf = getSharedPreferences("settings", Context.MODE_PRIVATE)
        if(stringInf.getString("", "").toString() == localClassName && the.sRestart)
            setContentView(R.layout.activity_splash)
        else
        {
            setContentView(R.layout.activity_stat_node_lu)
            m_NodeAddr = findViewById<View>(R.id.NodeAddr) as TextView
            m_Graf = findViewById<View>(R.id.GrafStat) as GrafStatMove
            try {
                // A null s_Node or a failing RName ends the activity here, before the load thread
                // is started.
                m_NodeAddr!!.text = s_Node!!.RName()
            } catch (e: Exception) {
                println("StatNodeLUActivity.onCreate - " + e.message)
                finish()
                return
            }
            // Reset to true before each load, because the companion flag outlives instances and a
            // previous load left it false.
            s_IsLoad = true
            m_LoadThread = Thread(this)
            m_LoadThread!!.start()
            mOnSwipeTouchListener =
                OnSwipeTouchListener(this, this.findViewById(R.id.GrafStat), this)
            setTitle(R.string.title_activity_stat_node_lu)
        }
    }

    /**
     * Returns true without inflating any menu resource, so the options menu has no items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Анимация
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
        finish()
    }
    //*******************************************************************************************

    //** Извлечение статистики********************************************************************
    override fun run() {
        // Single-element arrays act as out parameters: StatLUNode writes each count into index 0,
        // which is then copied to the matching companion field.
        val all = intArrayOf(0)
        val cntr = intArrayOf(0)
        val unknown = intArrayOf(0)
        val noLink = intArrayOf(0)
        val noMCS = intArrayOf(0)
        val fault = intArrayOf(0)
        val call = intArrayOf(0)
        try {
            Tree.s_Send.StatLUNode(s_Node!!.m_IdentDB, s_Node!!.TypNode() , all, cntr, unknown, noLink, noMCS, fault, call)
            s_All = all[0]
            s_Cntr = cntr[0]
            s_Unknown = unknown[0]
            s_NoLink = noLink[0]
            s_NoMCS = noMCS[0]
            s_Fault = fault[0]
            s_Call = call[0]
            // Cleared only after all seven counts are stored, so a false value means every s_
            // counter holds this load's result.
            s_IsLoad = false
            try {
                // invalidate must run on the UI thread, so it is posted through the graph view's
                // queue from this worker thread.
                m_Graf!!.post {
                    m_Graf!!.invalidate()
                }
            }
            catch(e: Exception) {
                println("m_Graf.post")
            }
        }
        catch(xml: ErrorXML) {
            try {
                // Close shows a toast and finishes, which must happen on the UI thread, so it is
                // posted the same way. In this case s_IsLoad stays true.
                m_Graf!!.post {
                    Close()
                }
            }
            catch(e: Exception) {
                println("m_Graf.post")
            }
        }
    }

    fun Close() {
        Toast.makeText( this.applicationContext,  R.string.DataNoReceiv, Toast.LENGTH_LONG).show()
        finish()
    }
    //*******************************************************************************************

    companion object {
        //* Параметры, перемещаемые из другого Activity *****************************************
        var s_Node: CNodeTreeB? = null                  // Вагон, для которого запрашивается статистика
        var s_All = 0                                          // Всего LU
        var s_Cntr = 0                                         // Выбрашивающих тесты
        var s_Unknown = 0                                      // Не известны
        var s_NoLink = 0                                       // Нет связи
        var s_NoMCS = 0                                        // Не тестируется в НЦ
        var s_Fault = 0                                        // Неисправны
        var s_Call = 0                                         // Вызвали в ремонт
        var s_IsLoad = true
    }
}
