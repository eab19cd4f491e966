package com.norririx.skits.shortplay.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.norririx.skits.shortplay.mobmg.MobStpTypeEnum
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.model.d.StpMobInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.MobDataStore
import java.time.Duration

// Helpers for the app as it runs in Robolectric: the compose semantics read from the activity's
// views (no compose test rule, so coroutines are dispatched as on a device), Robolectric's clock,
// and the state a new process starts with.

// The nodes of the activity's compose semantics trees (unmerged), parents before children, after
// the pending frames have run.
fun semanticsNodes(activity: Activity): List<SemanticsNode> {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        nodes += node
        node.children.forEach(::walk)
    }
    fun find(view: View) {
        if (view is ViewRootForTest) {
            view.measureAndLayoutForTest()
            walk(view.semanticsOwner.unmergedRootSemanticsNode)
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
    }
    find(activity.window.decorView)
    return nodes
}

fun SemanticsNode.text(): String? = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

fun visibleTexts(activity: Activity): List<String> = semanticsNodes(activity).mapNotNull { it.text() }

// Runs the click handler of the node or of its nearest clickable parent, as a tap on it would.
fun click(node: SemanticsNode) {
    var target: SemanticsNode? = node
    while (target != null && SemanticsActions.OnClick !in target.config) target = target.parent
    target!!.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

fun click(activity: Activity, text: String) = click(semanticsNodes(activity).first { it.text() == text })

// Waits for work on other threads (Room's executor, Firebase's): runs the main looper's due tasks
// until the condition holds, for at most 10 s of wall time.
fun waitFor(condition: () -> Boolean) {
    val deadline = System.nanoTime() + 10_000_000_000
    while (!condition() && System.nanoTime() < deadline) shadowOf(Looper.getMainLooper()).idle()
}

fun configureUnit(mobEnum: StpMobEnum, type: MobStpTypeEnum) = MobDataStore.saveMobInfo(
    StpMobInfo(mobId = mobEnum.placementId().toLong(), unitId = "unit-$mobEnum", mobTypeName = type.name)
)

// Steps Robolectric's clock until an activity is started.
fun advanceUntilStarted(): Intent {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var next: Intent? = null
    advanceUntil { app.nextStartedActivity?.also { next = it } != null }
    return next ?: throw AssertionError("no activity started")
}

// The splash and hot-start progress loops run on Dispatchers.IO between their delays, which follow
// the main looper's clock: each step lets that work finish before the clock moves on.
fun advanceUntil(limit: Duration = Duration.ofSeconds(60), done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    var waited = Duration.ZERO
    while (!done() && waited < limit) {
        looper.idleFor(Duration.ofMillis(100))
        waited += Duration.ofMillis(100)
        while (ioBusy()) Thread.onSpinWait()
    }
}

// Each test is a new process on a device: the process lifecycle (a static singleton here, attached
// by androidx.startup only for the first application of the JVM) starts again with no started
// activity and follows this test's application.
fun resetProcessLifecycle() {
    val owner = ProcessLifecycleOwner.get()
    fun field(name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
    field("startedCounter").setInt(owner, 0)
    field("resumedCounter").setInt(owner, 0)
    field("pauseSent").setBoolean(owner, true)
    field("stopSent").setBoolean(owner, true)
    (owner.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
    val app = RuntimeEnvironment.getApplication()
    val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
        .apply { isAccessible = true }.get(app) as List<*>
    if (callbacks.none { it?.javaClass?.name?.startsWith(ProcessLifecycleOwner::class.java.name) == true }) {
        owner.javaClass.getMethod("attach\$lifecycle_process_release", Context::class.java).invoke(owner, app)
    }
}

// Tasks queued in kotlinx's IO scheduler (read by reflection) or a worker still running.
private val ioQueues by lazy {
    val field = Class.forName("kotlinx.coroutines.scheduling.SchedulerCoroutineDispatcher")
        .getDeclaredField("coroutineScheduler").apply { isAccessible = true }
    val scheduler = field.get(Class.forName("kotlinx.coroutines.scheduling.DefaultScheduler").getField("INSTANCE").get(null))
    listOf("globalCpuQueue", "globalBlockingQueue").map { scheduler.javaClass.getField(it).get(scheduler) }
}

private fun ioBusy(): Boolean {
    if (ioQueues.any { it.javaClass.getMethod("getSize").invoke(it) as Int > 0 }) return true
    var group = Thread.currentThread().threadGroup
    while (group.parent != null) group = group.parent
    val threads = arrayOfNulls<Thread>(group.activeCount() + 8)
    return threads.take(group.enumerate(threads, true)).any {
        it!!.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE
    }
}
