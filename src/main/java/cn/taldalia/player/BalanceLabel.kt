/*
 * Stateless label function that formats a value through MainActivity.buildFxPagePct.
 */
package cn.taldalia.player

object BalanceLabel : (Double) -> String {
    override fun invoke(x: Double): String = MainActivity.buildFxPagePct(x)
}
