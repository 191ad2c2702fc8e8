/*
 * Gesture callbacks for one library row. A confirmed single tap logs and selects the row by key,
 * and a double tap logs and runs the play callback. The index k appears only in logs.
 */
package cn.taldalia.player

import android.view.MotionEvent

    /** Library row: single tap selects the row, double tap runs [onTap]. */
    class LibRowTapGestureListener(
        private val key: String,
        private val k: Int,
        private val activity: MainActivity,
        private val onTap: () -> Unit,
    ) : android.view.GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        /**
         * This fires only after the double-tap timeout passes with no second tap, so a double tap
         * does not also select.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            android.util.Log.i(
                "DpdoUI",
                "lib select key=$key idx=$k"
            )
            activity.selectLibRow(key)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            android.util.Log.i(
                "DpdoUI",
                "lib double-tap play idx=$k"
            )
            onTap()
            return true
        }
    }
