/*
 * Stateless label function that formats a value through MainActivity.buildFxPageMs.
 */
package cn.taldalia.player

object ReverbFadeLabel : (Double) -> String {
    override fun invoke(x: Double): String = MainActivity.buildFxPageMs(x)
}
