/*
 * A round dial that maps value from [min, max] onto a 270° pointer sweep and changes it by
 * horizontal drags. The value setter clamps and redraws but never calls onChanged, so only a drag
 * reports a change and code can set the value without it being echoed back.
 */
package cn.taldalia.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/** 旋钮：左右拖动改值；value 由代码设置时不回调 onChanged。 */
class KnobView(
    context: Context,
    private val title: String,
    private val min: Double,
    private val max: Double,
    private val label: (Double) -> String,
) : View(context) {
    var onChanged: ((Double) -> Unit)? = null
    var value: Double = min
        set(v) { field = v.coerceIn(min, max); invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Touch x and value captured at ACTION_DOWN; every move is measured from them, not from the
     * previous move.
     */
    private var x0 = 0f
    private var v0 = 0.0

    /** Text the knob shows under its dial. */
    fun text(): String = "$title ${label(value)}"

    override fun onMeasure(w: Int, h: Int) {
        val d = (96 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(d, w), resolveSize(d, h))
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        // The dial's diameter fits both the width and the height less 28 dp kept for the text
        // line.
        val cx = width / 2f; val r = minOf(width.toFloat(), height - 28 * d) / 2f - 4 * d; val cy = r + 4 * d
        paint.style = Paint.Style.FILL; paint.color = Color.rgb(0x37, 0x47, 0x4F)
        c.drawCircle(cx, cy, r, paint)
        // Pointer sweeps 270° from min (lower left) to max (lower right).
        val a = Math.toRadians(135.0 + 270.0 * (value - min) / (max - min))
        paint.color = Color.rgb(0xFF, 0xB3, 0x00); paint.strokeWidth = 4 * d
        // With range -12..12 and value 0 the angle is 270°, so the pointer points straight up,
        // since canvas y grows downward.
        c.drawLine(cx, cy, cx + (r * cos(a)).toFloat(), cy + (r * sin(a)).toFloat(), paint)
        paint.color = Color.BLACK; paint.textSize = 11 * d
        c.drawText(text(), cx, height - 6 * d, paint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { x0 = e.x; v0 = value }
            // With width 300 px and range 0..100, a move 150 px right of the down point adds 50;
            // coerceAtLeast(1) keeps a zero width from being a divisor.
            MotionEvent.ACTION_MOVE -> {
                // One knob width of travel covers the whole range.
                val v = (v0 + (e.x - x0) / width.coerceAtLeast(1) * (max - min)).coerceIn(min, max)
                if (v != value) { value = v; onChanged?.invoke(v) }
            }
        }
        return true
    }
}
