/*
 * Builds new zero-width, wrap-height LinearLayout params with weight 1 on every call.
 */
package cn.taldalia.player

import android.view.ViewGroup
import android.widget.LinearLayout

object SettingsWeightParams : () -> LinearLayout.LayoutParams {
    override fun invoke(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
}
