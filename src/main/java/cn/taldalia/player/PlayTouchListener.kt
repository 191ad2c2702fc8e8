/*
 * Judges each press on the play view only at ACTION_UP, from the net offset since ACTION_DOWN,
 * ignoring the path in between. The dolphin is nullable, so without it only the track or volume
 * action runs.
 */
package cn.taldalia.player

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/** 松手时判定手势：横扫大=切歌，竖拖=音量 ±5，轻点=交海豚处理 */
class PlayTouchListener(
    private val gestureSpan: Int,
    private val activity: MainActivity
) : View.OnTouchListener {
    private var x0 = 0f
    private var y0 = 0f

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { x0 = e.x; y0 = e.y }
            MotionEvent.ACTION_UP -> {
                val dx = e.x - x0
                val dy = e.y - y0
                // Ties go to the vertical branch. A mostly horizontal move within gestureSpan does
                // nothing, and is not a tap: with a span of 50, dx=-30 and dy=10 is ignored.
                if (abs(dx) > abs(dy)) {
                    if (abs(dx) > gestureSpan) {
                        // 左滑=下一首；右滑=上一首
                        activity.stepTrack(if (dx < 0) 1 else -1)
                        activity.dolphin?.react(if (dx < 0) DolphinEvent.SwipeLeft else DolphinEvent.SwipeRight)
                    }
                } else if (abs(dy) > gestureSpan) {
                    // 竖拖：上拖 +5，下拖 -5，并通报海豚
                    val delta = if (dy < 0) 5 else -5
                    activity.nudgeVolume(delta)
                    activity.dolphin?.react(DolphinEvent.DragVertical(dy < 0, delta))
                } else {
                    // 轻点：交海豚处理
                    activity.dolphin?.react(DolphinEvent.Tap)
                }
            }
        }
        // Every event is consumed, so the view never sees its own click.
        return true
    }
}
