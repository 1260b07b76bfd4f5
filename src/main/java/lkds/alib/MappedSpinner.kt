/*
 * Spinner that selects and reports items by MapAdapter key instead of by position. The overridden
 * methods only delegate to the base class.
 */
package lkds.alib

import android.content.Context
import android.util.AttributeSet
import android.widget.SpinnerAdapter
import androidx.appcompat.widget.AppCompatSpinner

class MappedSpinner : AppCompatSpinner {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun setAdapter(adapter: SpinnerAdapter) {
        super.setAdapter(adapter)
    }

    override fun setSelection(position: Int) {
        super.setSelection(position)
    }

    override fun getSelectedItemPosition(): Int {
        return super.getSelectedItemPosition()
    }

    fun setSelectionByKey(key: Int) {
        // Only the ByKey setter checks the adapter type. A key that is not found passes -1 to
        // setSelection.
        if (super.getAdapter() !is MapAdapter) throw AssertionError("Адаптер для MappedSpinner может быть только MapAdapter")
        super.setSelection((getAdapter() as MapAdapter).getPosition(key))
    }

    fun getSelectionByKey(): Int {
        val index = super.getSelectedItemPosition()
        // With nothing selected the index is -1 and getKey throws. An adapter that is not a
        // MapAdapter throws ClassCastException.
        return (getAdapter() as MapAdapter).getKey(index)
    }

    val selectedItemKey: Int get() {
        val position = super.getSelectedItemPosition()
        // Same lookup as getSelectionByKey, exposed as a property.
        return (getAdapter() as MapAdapter).getKey(position)
    }

}
