/*
 * Resolves a host name off the main thread through AsyncTask. It returns the InetAddress for the
 * first argument, or null when the lookup throws UnknownHostException.
 */
package lkds.kspult

import android.os.AsyncTask

import java.net.InetAddress
import java.net.UnknownHostException

internal class InetAddressTask : AsyncTask<String?, Void?, InetAddress>()
{
    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: String?): InetAddress?
    {
        var address: InetAddress? = null
        try { address = InetAddress . getByName (params[0]) }
        catch (ex: UnknownHostException) { }
        return address
    }
}
