/*
 * Keeps the children registered through addSquare square: on each measure pass it takes the
 * smaller of the width and height the parent offers, writes that size as both width and height of
 * every registered child, centers it, and then lets FrameLayout measure as usual.
 */
package cn.taldalia.player

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

/**
 * 正方形封面容器：让登记过的子视图显式拿到相同的 width==height。
 *
 *   - 在 [onMeasure] 里取父给的宽/高较小的一边作为目标边长 size；
 *   - 给所有登记的子视图设 width/height = size；
 *   - 子视图居中（gravity=CENTER）。
 */
class SquareLayer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Only views passed to addSquare are listed here, so children added with plain addView are
     * never resized.
     */
    private val members = ArrayList<View>()

    /** 注册一个要保持正方形的子视图并加入本容器。 */
    fun addSquare(v: View, lp: LayoutParams) {
        members.add(v)
        addView(v, lp)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Example: sizes 1080 and 600 give size 600, so each member becomes 600x600 and centered.
        val size = minOf(w, h)
        // A size of 0, such as from a spec with no size, leaves members with their previous
        // params.
        if (size > 0) {
            for (v in members) {
                val p = (v.layoutParams as? LayoutParams)
                    ?: LayoutParams(size, size, Gravity.CENTER)
                // Params are written only when they differ, because assigning layoutParams
                // requests another layout and would do so on every pass.
                if (p.width != size || p.height != size || p.gravity != Gravity.CENTER) {
                    p.width = size
                    p.height = size
                    p.gravity = Gravity.CENTER
                    v.layoutParams = p
                }
            }
        }
        // super measures the children with the params just written, so the square size applies in
        // this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
