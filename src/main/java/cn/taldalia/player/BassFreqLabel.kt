/*
 * Stateless label function that formats a value through MainActivity.buildFxPageHz.
 */
package cn.taldalia.player

object BassFreqLabel : (Double) -> String {
    override fun invoke(x: Double): String = MainActivity.buildFxPageHz(x)
}
