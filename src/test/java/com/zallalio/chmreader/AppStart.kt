package com.zallalio.chmreader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app as Android would, under Robolectric (its host). Robolectric creates the
 * manifest's Application and launches the launcher activity, with the cloud stand-in from stubs/ on
 * loopback. Prints the texts on screen and writes a PNG of the windows. Not part of the test run:
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Starts as if the user never consented, so the first launch's dialog is shown.
        val scenario = TestApp.start(consented = false)
        compose.waitForIdle()
        println("== cloud stand-in at ${TestApp.cloud.url}")
        println("== texts on screen")
        // Reads the unmerged tree, so texts inside buttons and cards are printed one by one.
        val hasText = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }
        compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            println("  " + node.config[SemanticsProperties.Text].joinToString(" "))
        }
        val png = File("target/start/screen.png").absoluteFile
        scenario.onActivity { activity ->
            val decor = activity.window.decorView
            // Sized to the activity's decor view. Every window is drawn into this one bitmap.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Every window in order, the dialog's above the activity's.
            val global = Class.forName("android.view.WindowManagerGlobal")
            val instance = global.getMethod("getInstance").invoke(null)
            @Suppress("UNCHECKED_CAST")
            val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
            views.forEachIndexed { index, view ->
                canvas.save()
                // Index 0 is taken as the activity's window, and every later one as a dialog.
                if (index > 0) {
                    // A dialog's window is centred on the screen, with the screen dimmed behind it.
                    canvas.drawColor(Color.argb(100, 0, 0, 0))
                    // For example, a 1080 px wide bitmap and a 900 px wide dialog give a left
                    // offset of 90 px.
                    canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
                }
                view.draw(canvas)
                // Restored so one window's dimming translation doesn't carry into the next.
                canvas.restore()
            }
            png.parentFile.mkdirs()
            // PNG is lossless, so the quality value of 100 has no effect.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== screen written to $png")
    }
}
