/*
 * Builds a callback that shows dial.minutes in the big label and ignores its Int argument.
 */
package cn.taldalia.player

import android.widget.TextView

    internal fun MainActivity.onMinutes(big: TextView, dial: SleepDialView): (Int) -> Unit =
        { big.text = getString(R.string.sleep_min_val, dial.minutes) }
