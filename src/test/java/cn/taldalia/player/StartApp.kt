package cn.taldalia.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (`mvn -q test -Pstart`): launches MainActivity as the app's user gets it, with the
 * licence stand-in running and the services created from the intents the activity starts; lets the
 * main looper run a few seconds, prints the text the screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Started before the activity so its licence request finds a listener; a second call does
        // nothing.
        LicenceServer.ensureRunning()
        AppHost.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.run(3000)
        val lines = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) lines += v.text.toString()
            // KnobView is not a TextView, so its text is read through text() to appear in the
            // dump.
            if (v is KnobView) lines += v.text()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        println("---- screen ----\n" + lines.joinToString("\n") + "\n----------------")
        val root = activity.window.decorView
        // createBitmap rejects a zero size, which a root without layout would have.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative to the working directory.
        File("target").mkdirs()
        File("target/screenshot.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")
    }
}
