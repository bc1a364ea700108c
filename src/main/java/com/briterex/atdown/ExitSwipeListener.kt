package com.briterex.atdown

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

/** Swipe lateral en el fondo de la pantalla. Swipe a la IZQUIERDA ⇒ salir del
    reproductor. Swipe a la DERECHA ⇒ abre el diálogo de la cola. NO dispara si
    el toque empezó sobre la carátula ni sobre el seek (SeekBar). */
class ExitSwipeListener(private val activity: AudioPlayerActivity) : GestureDetector.SimpleOnGestureListener() {

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
        // Touches that began on the cover or the seek bar stay with those views, and without e1
        // there is no distance to measure.
        if (activity.downOnCover || activity.downOnSeek || e1 == null) return false
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        val th = activity.dp(90)
        // The swipe must be mostly horizontal, with vertical travel under 60% of dx, at least 90
        // dp long and faster than 400 px/s.
        if (dx > th && abs(dy) < abs(dx) * 0.6f && vx > 400f) {
            activity.showQueueDialog()
            return true
        }
        if (dx < -th && abs(dy) < abs(dx) * 0.6f && vx < -400f) {
            activity.swipeExit = true
            activity.finish()
            return true
        }
        return false
    }
}
