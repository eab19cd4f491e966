/*
 * Runs the app in one Robolectric test. It resolves the launcher activity through the package
 * manager, builds and sets up each activity the app starts, and advances the main looper in 100 ms
 * steps. Afterwards it draws the last activity's window and walks its views, including any Compose
 * semantics tree, to collect the visible text.
 */
package com.norririx.skits.shortplay

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as a device's launcher does: the manifest's launcher activity, then each activity
 * the app starts, with the clock running for `launch.seconds` (default 60). Leaves a screenshot of
 * what is on screen in target/launch/screen.png and its visible text in target/launch/screen.txt.
 * Run: mvn -q test -Dtest=LaunchApp (add -Dstp.api.host=http://127.0.0.1:PORT for the stub server).
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class LaunchApp {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws when no activity answers the launcher intent; when several do, the
        // package manager's first match is used.
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name
        var top: Activity = start(Intent(main).setClassName(app, launcher))
        val seconds = System.getProperty("launch.seconds", "60").toLong()
        // Each step advances the clock 100 ms, so 60 seconds gives 600 steps. After each step a
        // newly started activity is built and becomes the one captured.
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // nextStartedActivity removes the intent from the queue, so each started activity is
            // built once, and at most one is taken per step.
            shadowOf(app).nextStartedActivity?.let { top = start(it) }
        }
        val out = File("target/launch").apply { mkdirs() }
        val root = top.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out; setup() and the configured screen size provide that.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // screen.txt starts with the captured activity's class name, followed by the texts in
        // depth-first tree order.
        val text = mutableListOf(top.javaClass.name)
        collectText(root, text)
        File(out, "screen.txt").writeText(text.joinToString("\n") + "\n")
        println(text.joinToString("\n"))
    }

    private fun start(intent: Intent): Activity {
        val component = intent.component ?: error("no component in $intent")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<out Activity>
        // setup() takes the activity through create, start, resume and visible, so it is laid out
        // when returned.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun collectText(view: View, out: MutableList<String>) {
        // isShown also checks the ancestors, so a hidden view skips its whole subtree.
        if (!view.isShown) return
        when (view) {
            is RootForTest -> collectText(view.semanticsOwner.unmergedRootSemanticsNode, out)
            is TextView -> view.text?.takeIf { it.isNotBlank() }?.let { out += it.toString() }
        }
        // Children are visited after the view's own text.
        if (view is ViewGroup) for (i in 0 until view.childCount) collectText(view.getChildAt(i), out)
    }

    private fun collectText(node: SemanticsNode, out: MutableList<String>) {
        // A node can carry several text strings, and editable text is a separate property, so both
        // are read. Unmerged nodes are walked, so each text is listed at the node that declares
        // it.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach { collectText(it, out) }
    }
}
