package com.briterex.atdown

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** Abre el salvapantallas (LokyActivity) tras un rato sin tocar la pantalla principal ni el reproductor. */
object IdleWatcher {
    const val IDLE_MS = 60_000L

    private val handler = Handler(Looper.getMainLooper())
    private var host: Activity? = null
    private var saverOpen = false

    private val openSaver = Runnable {
        val a = host ?: return@Runnable
        if (saverOpen || a.isFinishing) return@Runnable
        saverOpen = true
        a.startActivity(Intent(a, LokyActivity::class.java))
        a.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /** Call from onResume: watches [activity] and starts the quiet spell. */
    fun watch(activity: Activity) {
        host = activity
        touch()
    }

    /** Call from onPause. */
    fun unwatch(activity: Activity) {
        if (host !== activity) return
        handler.removeCallbacks(openSaver)
        host = null
    }

    /** Call on every touch: restarts the quiet spell. */
    fun touch() {
        handler.removeCallbacks(openSaver)
        if (host != null) handler.postDelayed(openSaver, IDLE_MS)
    }

    fun onSaverClosed() {
        saverOpen = false
    }
}
