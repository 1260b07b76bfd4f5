/*
 * Supplies the callbacks of CReceivDisp. The three bad-input handlers log a tag line and print the
 * message to standard output. GetSendRemote hands back the shared Tree.s_Send, and Disconnect only
 * logs.
 */
package lkds.kspult

import android.util.Log
import java.net.InetAddress
import lkds.alib.CReceivDisp
import lkds.alib.CSendDisp

class CReceivRemoteDisp : CReceivDisp() {

    override fun BadPut(aMes: String?) {
        Log.d(TAG, "CReceiveRemoteDisp, BadPut")
        System.out.println(aMes)
    }

    override fun BadPutErr(aMes: String?, aErr: Int) {
        Log.d(TAG, "CReceiveRemoteDisp, BadPutErr")
        System.out.println(aMes)
    }

    override fun BadPutMes(aCnt: String?, aMes: ByteArray?, aLen: Int) {
        Log.d(TAG, "CReceiveRemoteDisp, BadPutMes")
        System.out.println(aMes)
    }

    /**
     * Ignores the address and port and returns the same Tree.s_Send for every peer.
     */
    override fun GetSendRemote(aAddr: InetAddress?, aPort: Int): CSendDisp? {
        Log.d(TAG, "CReceiveRemoteDisp, GetSendRemote")
        return Tree.s_Send
    }

    override fun Disconnect(aAddr: InetAddress?, aPort: Int) {
        Log.d(TAG, "CReceiveRemoteDisp, Disconnect")
    }

    companion object {
        private const val TAG: String = "CReceiveRemoteDisp"
    }
}
