package lkds.kspult

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

/**
 * Shown by AutoConnect when it cannot connect: a message and the way to the saved connections.
 * ASPultApp never saves it as the screen to restore, so it has no restart check.
 */
class FirstActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        if(the.mDarkTheme) delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first)
        findViewById<View>(R.id.ListConnectButton).setOnClickListener {
            startActivity(Intent(this, ListConnectActivity::class.java))
            overridePendingTransition(R.anim.animate_activity, R.anim.alpha)
        }
        setTitle(R.string.title_activity_first)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Анимация
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed)
        finish()
    }
}
