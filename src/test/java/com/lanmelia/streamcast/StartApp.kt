/*
 * Runs the app from the command line by wrapping one Robolectric test in a JUnit run. main passes
 * its key=value arguments through a system property, and Launch starts the launcher activity with
 * them as string extras. Launch follows each activity that finishes while starting another. It
 * then prints the final activity, its visible fragments and its visible texts, and draws the
 * window to a PNG.
 */
package com.lanmelia.streamcast

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The app's start (`bash tools/start.sh [key=value ...]`): launches the launcher activity under
 * Robolectric with the given extras, follows the screens it opens, prints what the last one shows
 * and saves it as target/screen.png.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // JUnitCore takes only classes, so the arguments reach the test through this property, one
        // per line.
        System.setProperty("start.extras", args.joinToString("\n"))
        val result = JUnitCore.runClasses(Launch::class.java)
        result.failures.forEach { println(it.trace) }
        // The exit code is 0 only when the test passed, so a calling script can check it.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Lines without "=" are dropped. The key ends at the first "=", so "a=b=c" puts extra a
        // with the value "b=c".
        System.getProperty("start.extras").orEmpty().lines().filter { "=" in it }
            .forEach { intent.putExtra(it.substringBefore("="), it.substringAfter("=")) }
        var activity: Activity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(screen, intent).setup().visible().get()
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(activity).nextStartedActivity
            // Stops at the first screen that stays open, or that finishes without starting
            // another. A splash screen that finishes after starting the next screen moves the loop
            // on to that screen.
            if (!activity.isFinishing || next?.component == null) break
            intent = next
        }
        println("Activity: ${activity.javaClass.name}")
        if (activity is FragmentActivity) {
            activity.supportFragmentManager.fragments.filter { it.isVisible }
                .forEach { println("Fragment: ${it.javaClass.name}") }
        }
        val root = activity.window.decorView
        texts(root).forEach { println("Text: $it") }
        // createBitmap rejects a zero width or height, so an unmeasured root still yields a 1x1
        // image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
    }

    /**
     * Collects visible texts depth-first in child order. A hidden view drops its whole subtree,
     * and an empty TextView reports its hint in brackets, or nothing when it has no hint.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.let { "[$it]" } ?: "" }).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
