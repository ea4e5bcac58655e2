/*
 * Fades a view in from fully transparent to opaque over the given duration, first cancelling any
 * animation already running on it.
 */
package top.tormelor.kuaidui.util

import android.view.View

/** 视图淡入 */
object UiFadeTransition {

    fun fadeIn(view: View, durationMs: Long) {
        view.animate().cancel()
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(durationMs).start()
    }
}
