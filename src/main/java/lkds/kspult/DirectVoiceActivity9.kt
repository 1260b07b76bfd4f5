/*
 * Voice screen for slot 9. It shows its own layout, zeroes index 9 of both shared notify arrays
 * and calls Start() last. createIntent names this exact subclass.
 */
package lkds.kspult

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate

class DirectVoiceActivity9 : DirectVoiceActivity() {

    override public fun createIntent (): Intent
    {
        return Intent( this, DirectVoiceActivity9::class.java)
    }

    override fun onCreate( savedInstanceState:Bundle?) {
        // This must run before super.onCreate, because AppCompat reads the local night mode while
        // it creates the activity.
        if (the.mDarkTheme) {
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        } else {
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        }
        super.onCreate( savedInstanceState)
        setContentView( R.layout.activity_direct_voice9)
        Log.d("ASPult", "DirectVoiceActivity9.onCreate")

        the.App().m_IdentNotify[9] = 0
        the.App().m_CodLiftNotify[9] = 0

        setTitle(R.string.title_activity_voice)
        Start()
    }
}
