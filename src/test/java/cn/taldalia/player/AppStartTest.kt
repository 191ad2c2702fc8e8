/*
 * Builds MainActivity under Robolectric and walks its view tree by position to check the start
 * state. It expects six pages with their tab labels and only the first page visible. A click on a
 * tab must move both curPage and visibility to that page.
 */
package cn.taldalia.player

import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsOnTheLibraryWithSixPagesAndTheirButtons() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The content root's child is a UiTouchLayout whose first child is a column holding the
        // tab row and then the page frame.
        val col = (a.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as UiTouchLayout
        val inner = col.getChildAt(0) as android.widget.LinearLayout
        val tabs = inner.getChildAt(0) as android.widget.LinearLayout
        val pages = inner.getChildAt(1) as android.widget.FrameLayout
        assertEquals(6, pages.childCount)
        assertEquals(listOf("Library", "Play", "Effects", "EQ", "Settings", "Log"),
            (0 until tabs.childCount).map { (tabs.getChildAt(it) as Button).text.toString() })
        assertEquals(0, a.curPage)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE),
            (0 until 6).map { pages.getChildAt(it).visibility })
        tabs.getChildAt(5).performClick()
        assertEquals(5, a.curPage)
        assertEquals(View.VISIBLE, pages.getChildAt(5).visibility)
    }
}
