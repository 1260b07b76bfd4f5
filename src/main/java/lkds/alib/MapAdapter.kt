/*
 * Spinner adapter over integer-key/text pairs, which are given directly or read from a
 * string-array resource whose items are split at the first colon into key and text. Each row is a
 * new TextView showing the text, and the drop-down highlights the row at selectPosition. getKey
 * and getPosition translate between positions and keys, which MappedSpinner relies on.
 */
package lkds.alib

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.SpinnerAdapter
import android.widget.TextView

open class MapAdapter : BaseAdapter, SpinnerAdapter {


    private var context: Context
    @JvmField
    var list: ArrayList<MapableAdapterElement>
    var selectPosition: Int? = null // выбранный элемент

    constructor(context: Context, list: ArrayList<MapableAdapterElement>) {
        this.context = context
        this.list = list
    }

    constructor(context: Context, mapIdResource: Int, value: Int) {
        this.context = context
        // Unlike the other constructors, this one makes sure value has a row by appending it when
        // the resource lacks it.
        list = loadFromResource(mapIdResource, value, context)
    }

    constructor(context: Context, mapIdResource: Int?) {
        this.context = context
        val arrMap = context.resources.getStringArray(mapIdResource!!)
        this.list = ArrayList<MapableAdapterElement>()
        for (elem in arrMap) {
            val arrMapI =
                elem.split(":".toRegex(), 2).toTypedArray()
            val elemA = MapableAdapterElement(arrMapI[0].toInt(), arrMapI[1])
            list.add(elemA)
        }
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, because elements carry no id of their own.
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    fun selectItem(position: Int?) {
        selectPosition = position
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is ignored, so each call builds a new TextView.
        val view = TextView(context)
        view.setPadding(16, 16, 16, 16)
        view.textSize = 18F
        view.gravity = Gravity.CENTER_VERTICAL
        view.text = list[position].value

        // Установка цвета фона для выделенного элемента
        if (selectPosition != null && selectPosition == position) {
            view.setBackgroundColor(context.getColor(android.R.color.darker_gray))
        } else {
            view.setBackgroundColor(context.getColor(android.R.color.transparent))
        }

        return view
    }

    override fun getView(i: Int, view: View?, viewgroup: ViewGroup): View {
        val view = TextView(context)
        view.gravity = Gravity.CENTER
        view.setPadding(16, 16, 16, 16)
        view.textSize = 16.0f
        view.text = list[i].value
        return view
    }

    class MapableAdapterElement(val key: Int, val value: String)

    fun getKey(position: Int): Int {
        return list[position].key
    }

    /**
     * Returns the first position with that key, or -1 if there is none. For example, keys [3, 7]
     * and key 7 give 1.
     */
    fun getPosition(key: Int): Int {
        var i = 0
        val len = this.list.size
        while (i < len) {
            if (this.list[i].key == key) {
                return i
            }
            i++
        }
        return -1
    }

    companion object {
        fun loadFromResource(
            mapIdResource: Int,
            value: Int,
            context: Context
        ): ArrayList<MapableAdapterElement> {
            val mapOrig = context.resources.getStringArray(mapIdResource)
            val arrMap = ArrayList<MapableAdapterElement>()
            var valueExists = false
            for (elem in mapOrig) {
                val arrMapI =
                    elem.split(":".toRegex(), 2).toTypedArray()
                val valueI = arrMapI[0].toInt()
                arrMap.add(MapableAdapterElement(valueI, arrMapI[1]))
                if (valueI == value) {
                    valueExists = true
                }
            }

            if (!valueExists) {
                // A missing value is appended at the end with its number as text, so value 42
                // becomes the row 42 with text "42".
                arrMap.add(MapableAdapterElement(value, String.format("%d", value)))
            }
            return arrMap
        }
    }
}
