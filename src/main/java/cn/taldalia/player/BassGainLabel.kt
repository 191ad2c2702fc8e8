/*
 * Stateless label function that formats a value through MainActivity.buildFxPageDbLabel.
 */
package cn.taldalia.player

// ---------- 旋钮标签（每旋钮一个常量 lambda，无捕获）----------

object BassGainLabel : (Double) -> String {
    override fun invoke(x: Double): String = MainActivity.buildFxPageDbLabel(x)
}
