/*
 * Stateless label function that formats a value through MainActivity.buildFxPageQ2.
 */
package cn.taldalia.player

object BassQLabel : (Double) -> String {
    override fun invoke(x: Double): String = MainActivity.buildFxPageQ2(x)
}
