/*
 * An abstract activity that is also an Observer; subclasses must implement isV7Protocol.
 */
package lkds.alib

import androidx.appcompat.app.AppCompatActivity
import java.util.Observer

abstract class SubscriptionPackagesObserver : AppCompatActivity(), Observer {
    abstract fun isV7Protocol(): Boolean
}
