package lkds.kspult

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

/**
 * The saved connections. A picked entry, a new one or the demo sets m_TypConnect (3, 2 or 1)
 * and opens ConnectActivity, which opens this screen again on back; so this one finishes.
 */
class ListConnectActivity : AppCompatActivity() {
    var m_ListConnect: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        if(the.mDarkTheme) delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        val stringInf = getSharedPreferences("settings", Context.MODE_PRIVATE)
        if(stringInf.getString("", "").toString() == localClassName && the.sRestart)
            setContentView(R.layout.activity_splash)
        else
        {
            setContentView(R.layout.activity_list_connect)
            // Read once; ConnectActivity's new entry (XMLAdd) needs the loaded document.
            if (the.App().m_ListConnect.m_XMLDoc == null)
                the.App().LoadListConnect(this)
            m_ListConnect = findViewById<View>(R.id.ListConnect) as ListView
            m_ListConnect!!.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                the.App().m_ListConnect.map { it.m_NameConnect })
            m_ListConnect!!.setOnItemClickListener { _, _, position, _ ->
                the.App().m_NumSelConnect = position
                StartConnect(3)
            }
            findViewById<View>(R.id.NewConnect).setOnClickListener { StartConnect(2) }
            findViewById<View>(R.id.DemoConnect).setOnClickListener { StartConnect(1) }
            setTitle(R.string.title_activity_list_connect)
        }
    }

    // aTypConnect: 1 demo, 2 new entry, 3 the entry m_NumSelConnect
    fun StartConnect(aTypConnect: Int) {
        the.App().m_TypConnect = aTypConnect
        startActivity(Intent(this, ConnectActivity::class.java))
        overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Анимация
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
        finish()
    }
}
