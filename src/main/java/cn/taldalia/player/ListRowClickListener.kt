/*
 * Row click listener that hands its index, the captured refs, the labels, the items and the
 * clicked view unchanged to MainActivity.handleListClick.
 */
package cn.taldalia.player

import android.view.View
import kotlin.jvm.internal.Ref

class ListRowClickListener(
    private val activity: MainActivity,
    private val index: Int,
    private val labelRef: Ref.ObjectRef<*>,
    private val labels: Array<String>,
    private val items: java.util.ArrayList<*>,
    private val flagRef: Ref.BooleanRef
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleListClick(activity, index, labelRef, labels, items, flagRef, view)
    }
}
