/*
 * Draws a filled circle whose colour follows the last player state it was told and whose place
 * follows the last swipe and the volume. react() is the only way these change: it updates the
 * fields from one event and asks for a redraw, while a tap goes to the host's transport and
 * changes nothing here.
 */
package cn.taldalia.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * 播放页的海豚：一个实心圆，颜色表示播放状态，位置表示最近的手势与音量。
 * 轻点经 [host] 切换播放/暂停。
 */
class DolphinView(context: Context, private val host: () -> TransportHost?) : View(context) {
    var state = DolphinPlayerState.STOPPED
        private set
    /** Last gesture's horizontal lean: -1 left, 0 centre, 1 right. */
    var lean = 0
        private set
    var volume = 100
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Volume is clamped to 0..100 on both of its paths, and TRACK_CHANGED also recentres lean to
     * 0.
     */
    fun react(e: DolphinEvent) {
        when (e) {
            DolphinEvent.Tap -> host()?.transportTogglePlayPause()
            DolphinEvent.SwipeLeft -> lean = -1
            DolphinEvent.SwipeRight -> lean = 1
            is DolphinEvent.DragVertical -> volume = (volume + e.deltaVolume).coerceIn(0, 100)
            is DolphinEvent.Volume -> volume = e.value.coerceIn(0, 100)
            is DolphinEvent.PlayerState -> { state = e.state; if (e.state == DolphinPlayerState.TRACK_CHANGED) lean = 0 }
        }
        invalidate()
    }

    fun color(): Int = when (state) {
        DolphinPlayerState.PLAYING -> Color.rgb(0x26, 0xA6, 0x9A)
        DolphinPlayerState.PAUSED -> Color.rgb(0xFF, 0xA0, 0x00)
        DolphinPlayerState.STOPPED -> Color.GRAY
        DolphinPlayerState.TRACK_CHANGED -> Color.rgb(0x42, 0x85, 0xF4)
    }

    override fun onMeasure(w: Int, h: Int) {
        val d = (64 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(d * 3, w), resolveSize(d, h))
    }

    override fun onDraw(c: Canvas) {
        val r = height / 4f
        paint.color = color()
        // Lean moves it sideways; volume 0..100 raises it from the bottom to the top.
        val cx = width / 2f + lean * width / 3f
        // With height 64 and r 16, volume 100 puts the centre at 16 and volume 0 at 48, so the
        // circle just touches the top or the bottom.
        val cy = height - r - (height - 2 * r) * volume / 100f
        c.drawCircle(cx, cy, r, paint)
    }
}
