package lkds.kspult

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

/**
 * The video call screen: it shows what LUActivity passed (the "" extra, "Port" and "Time").
 * There is no video engine.
 */
class VideoConnect : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        if(the.mDarkTheme) delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        val stringInf = getSharedPreferences("settings", Context.MODE_PRIVATE)
        if(stringInf.getString("", "").toString() == localClassName && the.sRestart)
            setContentView(R.layout.activity_splash)
        else
        {
            setContentView(R.layout.activity_video_connect)
            // LUActivity puts the IP and then the ID under the same "" key, so the ID is read.
            (findViewById<View>(R.id.VideoID) as TextView).text =
                getString(R.string.VideoID, intent.getStringExtra("") ?: "")
            (findViewById<View>(R.id.VideoPort) as TextView).text =
                getString(R.string.VideoPort, intent.getStringExtra("Port") ?: "")
            (findViewById<View>(R.id.VideoTime) as TextView).text =
                getString(R.string.VideoTime, intent.getStringExtra("Time") ?: "")
            setTitle(R.string.title_activity_video_connect)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Анимация
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
        finish()
    }
}
