/*
 * Shows a 0..240 minute value as a blue fill over a grey strip and lets a press or drag set it. A
 * touch maps its x position to minutes in proportion to the width. It stores the result through
 * the clamping setter, which redraws, and calls onChange only when the value changed.
 */
package cn.taldalia.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/** 睡眠定时刻度盘：横向拖动选 0..240 分钟。 */
class SleepDialView(context: Context) : View(context) {
    var onChange: ((Int) -> Unit)? = null
    var minutes = 0
        set(v) { field = v.coerceIn(0, 240); invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(resolveSize(0, w), resolveSize((48 * resources.displayMetrics.density).toInt(), h))

    override fun onDraw(c: Canvas) {
        paint.color = Color.LTGRAY
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = Color.rgb(0x1E, 0x88, 0xE5)
        // The fill width is width × minutes / 240, so 60 minutes on a 480 px view fills 120 px.
        c.drawRect(0f, 0f, width * minutes / 240f, height.toFloat(), paint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_MOVE) {
            // Example: x = 120 on a 480 px view gives 60. A zero width is treated as 1.
            val m = (e.x / width.coerceAtLeast(1) * 240).toInt().coerceIn(0, 240)
            if (m != minutes) { minutes = m; onChange?.invoke(m) }
        }
        return true
    }
}
