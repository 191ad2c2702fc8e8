/*
 * The fields hold state for one gesture and are reset on ACTION_DOWN. MOVE decides whether it is a
 * swipe; once it is, consumedBySwipe hands the rest of the stream to the page change.
 */
package cn.taldalia.player

import android.util.Log
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

/** 页面容器：在第 1–4 页检测左右横扫并切页；
 *  事件先照常分发给子视图，判定为横扫后向子视图发 CANCEL，
 *  并把被拖动的旋钮/滑条恢复到按下时的值。*/
class UiTouchLayout(private val activity: MainActivity) : FrameLayout(activity) {

    /**
     * Press position and time, read by MOVE to measure displacement and speed.
     */
    private var x0 = 0f; private var y0 = 0f; private var t0 = 0L
    private var consumedBySwipe = false
    private var dragKnob: KnobView? = null
    private var dragKnobOld = 0.0
    private var protectedGesture = false
    private var dragBar: android.widget.SeekBar? = null
    private var dragBarOld = 0

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Other pages pass straight through and leave the fields stale until the next handled
        // DOWN.
        if (activity.curPage < 1 || activity.curPage >= 5) return super.dispatchTouchEvent(ev)
        val dx = ev.x - x0; val dy = ev.y - y0
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                x0 = ev.x; y0 = ev.y
                t0 = ev.eventTime
                consumedBySwipe = false
                protectedGesture = activity.isHorizontalDragTarget(ev.rawX, ev.rawY)
                dragKnob = null
                dragBar = null
                if (protectedGesture) {
                    // Only a KnobView or SeekBar under the finger is remembered; anything else
                    // leaves both null, so nothing is restored.
                    when (val v = activity.deepestAt(ev.rawX, ev.rawY)) {
                        is KnobView -> { dragKnob = v; dragKnobOld = v.value }
                        is android.widget.SeekBar -> { dragBar = v; dragBarOld = v.progress }
                    }
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // 横扫后吞掉残余的 UP/CANCEL
                if (consumedBySwipe) { consumedBySwipe = false; return true }
            }
            MotionEvent.ACTION_MOVE -> if (!consumedBySwipe) {
                // Speed in pixels per millisecond; equal timestamps give 0 instead of dividing by
                // zero.
                val vx = if (ev.eventTime > t0) abs(dx) / (ev.eventTime - t0) else 0f
                // 按在可横拖控件上时另加速度门：只有快扫才切页，慢拖留给控件
                val hit = if (protectedGesture)
                    // For example, 150 px in 100 ms is 1.5 and turns the page, while 150 px over
                    // 250 ms is 0.6 and stays with the control.
                    abs(dx) > activity.dp(40) && abs(dx) > abs(dy) * 1.5f && vx > 1.2f
                else
                    abs(dx) > activity.dp(56) && abs(dx) > abs(dy) * 1.6f
                if (hit) {
                    consumedBySwipe = true
                    // 滑条恢复进度须在 CANCEL 之前：CANCEL 结束其拖动（onStopTrackingTouch），
                    // 监听器保存并发送的便是恢复后的值
                    dragBar?.let { sb -> if (sb.progress != dragBarOld) sb.progress = dragBarOld }
                    // 向子视图发 CANCEL，结束其手势流
                    val c = MotionEvent.obtain(ev)
                    c.action = MotionEvent.ACTION_CANCEL
                    // The copy was allocated by obtain, so it is recycled once children have seen
                    // it.
                    super.dispatchTouchEvent(c); c.recycle()
                    // CANCEL 不会回滚数值——手动恢复旋钮并通知回调
                    dragKnob?.let { kn -> val value = kn.value; if (value != dragKnobOld) {
                        // Listeners are called by hand so they see the restored value.
                        kn.value = dragKnobOld; kn.onChanged?.invoke(dragKnobOld)
                        Log.i("DpdoUI", "swipe restore knob $value -> $dragKnobOld")
                    } else Log.i("DpdoUI", "swipe knob untouched ($value)") }
                    // A swipe past page 1 or 4 gives np outside 1..4, so the gesture is still
                    // swallowed but no page is shown.
                    val np = if (dx < 0) activity.curPage + 1 else activity.curPage - 1
                    Log.i("DpdoUI", "page swipe dx=${dx.toInt()} protected=$protectedGesture vel=${vx.toInt()} ${activity.curPage} -> $np")
                    if (np in 1..4) activity.showPage(np, if (dx < 0) 1 else -1)
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
