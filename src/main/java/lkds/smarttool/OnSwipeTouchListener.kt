/*
 * Turns touches on one view into four swipe callbacks. The constructor installs this object as the
 * view's touch listener, and onTouch hands every event to a GestureDetector. The inner listener's
 * onFling picks the dominant axis, checks distance and speed against the companion thresholds, and
 * calls one onSwipe method, which forwards to the onSwipe listener.
 */
package lkds.smarttool

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity

class OnSwipeTouchListener : View.OnTouchListener {
    var onSwipe: OnSwipeListener? = null

    private val gestureDetector: GestureDetector
    var mContext: Context
    private var mActivity: AppCompatActivity

    constructor(context: Context, mainView: View, activity: AppCompatActivity) {
        gestureDetector = GestureDetector(context, GestureListener())
        mainView.setOnTouchListener(this)
        mContext = context
        mActivity = activity
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true for the down event is what lets GestureDetector go on to report the fling
         * for this gesture.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var result = false
            try {
                val diffY = e2.y - e1!!.y
                val diffX = e2.x - e1.x
                // Example: diffX = -250, diffY = 80 and velocityX = -400 count as horizontal, and
                // 250 > 200 and 400 > 100, so onSwipeLeft runs; with diffX = 150 nothing is
                // reported.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                        result = true
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeBottom()
                    } else {
                        onSwipeTop()
                    }
                    result = true
                }
            } catch (exception: Exception) {
                // A null e1 or an unset onSwipe throws inside this block, even after
                // onSwipeRight's back press has run; the exception is printed and the fling is
                // reported as not handled.
                exception.printStackTrace()
            }
            return result
        }
    }

    fun onSwipeRight() {
        // The activity's back press runs before the listener's swipeRight, so the listener sees
        // the activity after that call.
        mActivity.onBackPressed()
        onSwipe!!.swipeRight()
    }

    fun onSwipeLeft() {
        onSwipe!!.swipeLeft()
    }

    fun onSwipeTop() {
        onSwipe!!.swipeTop()
    }

    fun onSwipeBottom() {
        onSwipe!!.swipeBottom()
    }

    interface OnSwipeListener {
        fun swipeRight()
        fun swipeLeft()
        fun swipeTop()
        fun swipeBottom()
    }

    companion object {
        private const val SWIPE_THRESHOLD = 200
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
