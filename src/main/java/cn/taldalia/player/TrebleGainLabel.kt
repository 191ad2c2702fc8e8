/*
 * Stateless label function that formats a value through MainActivity.buildFxPageDbLabel.
 */
package cn.taldalia.player

object TrebleGainLabel : (Double) -> String {
    override fun invoke(x: Double): String = MainActivity.buildFxPageDbLabel(x)
}
