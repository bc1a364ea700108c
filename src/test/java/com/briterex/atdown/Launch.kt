package com.briterex.atdown

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.briterex.atdown.stubs.FakeDevice
import com.briterex.atdown.stubs.FakeYouTube
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start as Android does it, pointed at the YouTube stand-in; prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val yt = FakeYouTube()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("atomdown", Context.MODE_PRIVATE).edit().putString(YtClient.PREF_BASE, yt.start()).commit()
        FakeDevice.install()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val lines = ArrayList<String>()
        // Each round gives 100 ms of looper time plus a 100 ms real sleep, so background fetches
        // can post back.
        for (i in 1..30) {
            looper.idleFor(Duration.ofMillis(100))
            // Only the last snapshot is kept and printed.
            lines.clear()
            texts(activity.window.decorView, 0, lines)
            if (FakeYouTube.CATALOG.any { s -> lines.any { it.contains(s.title) } }) break
            Thread.sleep(100)
        }
        lines.forEach(::println)
        yt.stop()
    }

    private fun texts(v: View, depth: Int, out: MutableList<String>) {
        // Hidden views are skipped together with all their children.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) out.add("  ".repeat(depth) + v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), depth + 1, out)
    }
}
