/*
 * Builds a self-repeating Runnable on sleepHandler. It shows the remaining sleep minutes, enables
 * the disable button only while a timer runs, and mirrors the dial's minutes.
 */
package cn.taldalia.player

import android.widget.TextView

    // Refreshes the sleep timer dialog once a second.
    internal fun MainActivity.sleepTick(
        title: TextView,
        disable: TextView,
        big: TextView,
        dial: SleepDialView,
    ): Runnable = object : Runnable {
        override fun run() {
            val rem = MediaPlaybackService.sleepRemainSec
            title.text = if (rem < 0) getString(R.string.sleep_disabled)
            else getString(R.string.sleep_remaining, (rem + 59) / 60)
            disable.isEnabled = rem >= 0
            disable.alpha = if (rem >= 0) 1f else 0.45f
            big.text = getString(R.string.sleep_min_val, dial.minutes)
            // The Runnable reposts itself every time, so the loop ends only when it is removed
            // from sleepHandler.
            sleepHandler.postDelayed(this, 1000)
        }
    }
