/*
 * Opens the SmartTool screen for the open lift. It gets a transceiver bound to the tree screen,
 * subscribes to it and hands it to the application.
 */
package lkds.kspult

import android.os.Bundle
import lkds.alib.Transceiver
import lkds.smarttool.Common
import lkds.smarttool.SmartTool

class ASPultSmartTool : SmartTool()
{
    override fun onCreate( savedInstanceState: Bundle? )
    {
        // The inherited transceiver is set before super.onCreate, so it is already in place when
        // the base onCreate runs.
        transceiver = Transceiver.getTransceiver( Tree.s_Tree )
        transceiver?.addObserver( this )
        the.App().setTransceiver( transceiver )
        super.onCreate( savedInstanceState )
    }

    // The tables of the open lift's unit.
    override fun luHardwarePerformance(): Common.LuHardwarePerformance
    {
        // A lift must be open, or !! throws. V7 is tested before V6, and any other unit gets the
        // v55 tables.
        val dev = LUActivity.s_Lift!!.m_pDev
        return if (dev.IsV7()) Common.LuHardwarePerformance.v7
        else if (dev.IsV6()) Common.LuHardwarePerformance.v6
        else Common.LuHardwarePerformance.v55
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        overridePendingTransition( R.anim.alpha_back_pressed, R.anim.animate_back_pressed )
    }
}
