/*
 * Resolves its first string argument to an InetAddress off the main thread; an unknown host gives
 * null instead of throwing.
 */
package lkds.kspult

import android.os.AsyncTask

import java.net.InetAddress
import java.net.UnknownHostException

class InetAddressTask internal constructor(): AsyncTask<String, Void, InetAddress>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: String): InetAddress? {
        return try {
            // Further arguments are ignored.
            val ip = params[0]
            InetAddress.getByName(ip)

        } catch (ex: UnknownHostException) {
            null
        }

    }

}
