package com.norririx.skits.shortplay.mobmg

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.core.view.children
import java.lang.reflect.Modifier
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.norririx.skits.shortplay.StubServer
import server.ContentServer
import unnamed.AppConfig
import unnamed.MobDataStore

/**
 * The app started against the content server stand-in (its ad units synced), an activity to show ads
 * in, and the ad managers as a new process has them (they are process-wide singletons, which outlive
 * a test's application).
 */
abstract class AdTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var activity: ComponentActivity
    private var firstEvent = 0

    @Before
    fun startedApp() {
        waitFor("ad units synced at start") {
            MobDataStore.getSaveData(StpMobEnum.RI_UNLOCK, MobStpTypeEnum.STP_M_RW) != null
        }
        renewManagers()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        firstEvent = server.events.size
    }

    @After
    fun backToDefaults() {
        renewManagers()
        AppConfig.setAdActivityPending(false)
    }

    private fun renewManagers() {
        renew(StpMgOpenMob.getInstance(), StpMgOpenMob())
        renew(StpMgInterMob.getInstance(), StpMgInterMob())
        renew(StpMgRwMob.getInstance(), StpMgRwMob())
        renew(StpMgRwInterMob.getInstance(), StpMgRwInterMob())
        renew(StpMgNativeMob.getInstance(), StpMgNativeMob())
    }

    private fun <T : Any> renew(single: T, fresh: T) = single.javaClass.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) }
        .forEach { it.isAccessible = true; it.set(single, it.get(fresh)) }

    /**
     * The managers stamp loads and shows with the wall clock, which Robolectric's clock does not
     * move: this moves a stamp back, as if that much time had passed since.
     */
    fun ago(manager: Any, field: String, millis: Long) = manager.javaClass.getDeclaredField(field).run {
        isAccessible = true
        setLong(manager, getLong(manager) - millis)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (its clock too) until done, while the network threads work; 10 s at most. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /** The events posted to the server in this test (after the app's start). */
    fun events() = server.events.drop(firstEvent)

    /** The ad events of a unit in this test. */
    fun events(unit: String) = events().filter { it["eipoh"]?.asString == unit }

    fun actions(unit: String) = events(unit).map { it["lod"].asString }.sorted()

    /** The ad events posted in this test at a placement (an interstitial loaded at one may show at another). */
    fun actionsAt(mobEnum: StpMobEnum) =
        events().filter { it["rys"]?.asString == "${mobEnum.placementId()}" }.map { it["lod"].asString }.sorted()

    fun shows(mobEnum: StpMobEnum, type: MobStpTypeEnum) = MobDataStore.getSaveData(mobEnum, type)?.showCount ?: 0

    fun views(): List<View> {
        fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.children?.flatMap { all(it) } ?: emptySequence())
        return all(activity.window.decorView)
    }

    /** A tap on the full-screen ad on show. */
    fun tapAd() = views().single { it.contentDescription == "Advertisement" }.performClick()

    companion object {
        lateinit var server: ContentServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            StubServer.stop(server)
        }
    }
}
