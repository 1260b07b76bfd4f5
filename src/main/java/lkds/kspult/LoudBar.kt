/*
 * Declares a seek bar subclass that adds nothing to AppCompatSeekBar and exposes its three view
 * constructors, so layouts can inflate it by name.
 */
package lkds.kspult

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSeekBar

class LoudBar : AppCompatSeekBar {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle)

}
