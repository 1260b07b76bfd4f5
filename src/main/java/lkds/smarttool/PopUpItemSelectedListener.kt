/*
 * Keeps one table row's spinner and background in step with a half-byte setting of
 * SmartTool.common.currentLiftUnitStateData at that row. From the second callback on, a selection
 * writes the chosen key into the half-byte and marks and redraws the row. Each callback then
 * compares the stored half-byte with its default. When they differ, it passes the default's
 * adapter position to selectItem and paints the row blue; when they match, it passes null and
 * paints the row gray.
 */
package lkds.smarttool

import android.view.View
import android.widget.AdapterView
import android.widget.RelativeLayout

import kotlin.jvm.internal.Ref

import lkds.alib.MapAdapter
import lkds.alib.MappedSpinner

/**
 * check comes in as a Ref.IntRef, so the count lives with the caller and is shared by every
 * listener built with the same ref.
 */
class PopUpItemSelectedListener//класс, который слушает на выбор элемента из группы
    (private val check: Ref.IntRef, private val position: Int, private val spinner: MappedSpinner,
     private val table: ParametersTableOfLiftUnitActivity.RecyclerViewAdapterTable, private val relativeLayoutTime: RelativeLayout
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parentView: AdapterView<*>?,
                                selectedItemView: View?, pos: Int, id: Long) {
        // The counter is shared through Ref.IntRef. The first callback, which Spinner fires when
        // it is laid out, only counts. From the second on, the chosen key is written into the
        // half-byte, the row is marked changed and redrawn.
        if (++check.element > 1) {
            SmartTool.setHalfByte(SmartTool.common!!.currentLiftUnitStateData!![position]!!.byteOfIntervalOffLiftWorking,
                    SmartTool.common!!.currentLiftUnitStateData!![position]!!.bytePartOfIntervalOffLiftWorking, spinner.selectedItemKey)
            table.mChangePositions.add(position)
            table.mFragmentActivity.mRecyclerView.adapter?.notifyItemChanged(position)
        }
        // This comparison runs on every callback, including the first one that only counts, so the
        // row is colored from the stored state as soon as the spinner reports.
        val halfByteAlarmTimeInFirstSets = SmartTool.getHalfByte(
                SmartTool.common!!.currentLiftUnitStateData!![position]!!.byteOfIntervalOffLiftWorking,
                SmartTool.common!!.currentLiftUnitStateData!![position]!!.bytePartOfIntervalOffLiftWorking).toInt()
        val halfByteDefaultAlarmTimeFirstSets = SmartTool.getHalfByteDefault(
                SmartTool.common!!.currentLiftUnitStateData!![position]!!.byteOfIntervalOffLiftWorking,
                SmartTool.common!!.currentLiftUnitStateData!![position]!!.bytePartOfIntervalOffLiftWorking).toInt()
        // Example: a stored 3 with a default of 5 passes the adapter position of 5 to selectItem
        // and paints the row blue; a stored 5 with a default of 5 passes null and paints it gray.
        if (halfByteAlarmTimeInFirstSets != halfByteDefaultAlarmTimeFirstSets) {
            (spinner.adapter as MapAdapter).selectItem((spinner.adapter as MapAdapter).getPosition(SmartTool.getHalfByteDefault(
                    SmartTool.common!!.currentLiftUnitStateData!![position]!!.byteOfIntervalOffLiftWorking,
                    SmartTool.common!!.currentLiftUnitStateData!![position]!!.bytePartOfIntervalOffLiftWorking).toInt()))
            relativeLayoutTime.setBackgroundResource(R.drawable.view_style_background_blue)
        } else {
            (spinner.adapter as MapAdapter).selectItem(null)
            relativeLayoutTime.setBackgroundResource(R.drawable.view_style_background_gray)
        }
    }

    // Unlike onItemSelected, this writes nothing and leaves the background alone; it only repeats
    // the selectItem call when the stored value differs from the default.
    override fun onNothingSelected(parentView: AdapterView<*>?) {
        if (SmartTool.getHalfByte(
                        SmartTool.common!!.currentLiftUnitStateData!![position]!!.byteOfIntervalOffLiftWorking,
                        SmartTool.common!!.currentLiftUnitStateData!![position]!!.bytePartOfIntervalOffLiftWorking).toInt() != SmartTool.getHalfByteDefault(
                        SmartTool.common!!.currentLiftUnitStateData!![position]!!.byteOfIntervalOffLiftWorking,
                        SmartTool.common!!.currentLiftUnitStateData!![position]!!.bytePartOfIntervalOffLiftWorking).toInt())
            (spinner.adapter as MapAdapter).selectItem((spinner.adapter as MapAdapter).getPosition(
                    SmartTool.getHalfByteDefault(
                            SmartTool.common!!.currentLiftUnitStateData!![position]!!.byteOfIntervalOffLiftWorking,
                            SmartTool.common!!.currentLiftUnitStateData!![position]!!.bytePartOfIntervalOffLiftWorking).toInt()))
    }
}
