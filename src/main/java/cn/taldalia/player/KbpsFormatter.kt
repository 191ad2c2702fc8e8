/*
 * Formats a rate with one decimal and a dot separator, e.g. 128.0.
 */
package cn.taldalia.player

    val kbps = { r: Double -> "%.1f".format(java.util.Locale.US, r) }
