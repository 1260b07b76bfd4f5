/*
 * Counts elapsed time on the main looper. Each tick adds 100 ms and passes the total, in
 * milliseconds as a string, to the listener. Pause keeps the total and stop resets it to zero.
 */
package lkds.kspult

import android.os.Handler
import android.os.Looper

class TimerVisualizator(listener: OnTimerTickListener)
{
    private var duration = 0L
    private val handler: Handler = Handler (Looper.getMainLooper())
    private val delay = 100L
    private lateinit var runnable: Runnable

    init {
        runnable =
            Runnable { duration += delay
            handler.postDelayed(runnable, delay)
            listener.onTimerTick(duration.toString())
        }
    }

    fun start() { handler.postDelayed(runnable, delay) }

    fun pause() { handler.removeCallbacks(runnable) }

    fun stop() {
        handler.removeCallbacks(runnable)
        duration = 0L
    }

    interface OnTimerTickListener { fun onTimerTick(duration: String) }
}
