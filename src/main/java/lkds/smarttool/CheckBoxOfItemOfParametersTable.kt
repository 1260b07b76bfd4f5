/*
 * Checkbox widget with a public mutable index field that defaults to 0. The three constructors
 * forward to the base checkbox, so it can be created in code or inflated from layout XML.
 */
package lkds.smarttool

import android.content.Context
import android.util.AttributeSet

//=============================================================================================
/**
 * Этот класс нужен для связывания CheckBox и его номера(для ItemOfParametersTable)
 * */

class CheckBoxOfItemOfParametersTable : androidx.appcompat.widget.AppCompatCheckBox
{
    @JvmField var index : Int =0
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
