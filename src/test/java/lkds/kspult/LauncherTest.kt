package lkds.kspult

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherTest {
    @Test
    fun launcherFromTheManifestShowsItsScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ASPultApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get()
        assertEquals(AutoConnect::class.java, activity.javaClass)
        val content = activity.findViewById<View>(android.R.id.content)
        assertTrue(content.findViewById<View>(R.id.splash_progress) is ProgressBar)
        Screenshot(activity, "start")
    }
}

// Draws the activity's window into target/<name>.png.
fun Screenshot(aActivity: Activity, aName: String) {
    val view = aActivity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/$aName.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
