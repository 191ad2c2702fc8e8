package cn.taldalia.player

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * Forwards a click on an EQ band's value label to the shared handler, passing the captured band
 * frequency, bar, label, index and Q unchanged.
 */
class EqBandLabelClickListener(
    private val activity: MainActivity,
    private val freq: Double,
    private val bar: SeekBar,
    private val valueText: TextView,
    private val index: Int,
    private val q: Double
) : View.OnClickListener {
    /**
     * The captured values are fixed when the listener is built, so each label resets the band it
     * was created for, with that band's frequency and Q.
     */
    override fun onClick(view: View) {
        MainActivity.handleEqBandLabelClick(activity, freq, bar, valueText, index, q, view)
    }
}
