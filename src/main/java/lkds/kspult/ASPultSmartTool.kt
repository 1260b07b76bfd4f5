package lkds.kspult

import android.os.Bundle
import lkds.alib.Transceiver
import lkds.smarttool.SmartTool

class ASPultSmartTool : SmartTool()
{
    override fun onCreate( savedInstanceState: Bundle? )
    {
        // Set before super.onCreate so the transceiver is in place when the base onCreate runs.
        transceiver = Transceiver.getTransceiver( Tree.s_Tree )
        transceiver?.addObserver( this )
        the.App().setTransceiver( transceiver )
        super.onCreate( savedInstanceState )
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        overridePendingTransition( R.anim.alpha_back_pressed, R.anim.animate_back_pressed )
    }
}
