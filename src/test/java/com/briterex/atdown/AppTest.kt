package com.briterex.atdown

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.briterex.atdown.stubs.FakeDevice
import com.briterex.atdown.stubs.FakeYouTube
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The view and all views under it. */
fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

fun View.texts() = tree().filterIsInstance<TextView>().map { it.text.toString() }

/** The host for every test: the YouTube stand-in on 127.0.0.1, the device stand-in and the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val yt = FakeYouTube()
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("atomdown", Context.MODE_PRIVATE)

    @Before
    fun host() {
        prefs.edit().putString(YtClient.PREF_BASE, yt.start()).commit()
        FakeDevice.install()
        YtClient.init(app)
    }

    @After
    fun stopHost() = yt.stop()

    /** Runs the main looper, letting background fetches land, until [done] holds (a few seconds at most). */
    fun until(done: () -> Boolean): Boolean {
        repeat(80) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Catalog songs as the client makes them, by searching the stand-in. */
    fun found(q: String): List<MusicService.TrackItem> {
        var out: List<MusicService.TrackItem>? = null
        YtClient.search(q) { out = it }
        until { out != null }
        return out!!
    }

    fun uriOf(id: String): Uri = Uri.parse("${YtClient.DEFAULT_BASE}/watch?v=$id")
}
