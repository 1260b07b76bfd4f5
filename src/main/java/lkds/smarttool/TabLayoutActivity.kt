/*
 * Activity that only forwards onCreate to its superclass and sets no content view.
 */
package lkds.smarttool

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class TabLayoutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
