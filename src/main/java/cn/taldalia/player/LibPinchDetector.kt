/*
 * Adds up pinch scale changes and moves the library zoom one level each time the running total
 * passes ±0.28. The total lives in a shared Ref, so it carries over between callbacks.
 */
package cn.taldalia.player

import android.view.ScaleGestureDetector
import kotlin.jvm.internal.Ref

class LibPinchDetector(
    private val acc: Ref.FloatRef,
    private val activity: MainActivity
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(d: ScaleGestureDetector): Boolean {
        acc.element += d.scaleFactor - 1f
        // For example, scale factors 1.1 then 1.2 add 0.1 + 0.2 = 0.3, which raises zoom by one
        // and resets the total to 0.
        if (acc.element >= 0.28f) { acc.element = 0f; activity.setLibZoomLevel(activity.libZoom + 1) }
        else if (acc.element <= -0.28f) { acc.element = 0f; activity.setLibZoomLevel(activity.libZoom - 1) }
        return true
    }
}
