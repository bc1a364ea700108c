/*
 * Helpers shared across the tests (tv, playing, player, settle), plus tests of
 * AudioPlayerActivity. The tests cover a cover glow driven by visualizer FFT data and a player
 * with no visualizer when RECORD_AUDIO is not granted. They also cover horizontal swipes that
 * close the player or show the queue dialog, except on the cover and seek views, and a queue
 * dialog whose count follows the position and the growing queue.
 */
package com.briterex.atdown

import android.Manifest
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVisualizer

/**
 * Throws NoSuchElementException if no TextView below this view has exactly the text s.
 */
fun View.tv(s: String) = tree().first { it is TextView && it.text.toString() == s } as TextView

fun AppTest.playing(q: String): List<MusicService.TrackItem> {
    val s = found(q)
    MusicService.playList(app, s, 0)
    assertTrue(until { MusicService.isPlaying() })
    return s
}

fun player(): AudioPlayerActivity = Robolectric.buildActivity(AudioPlayerActivity::class.java).setup().get()

/** Waits until no queue extension is under way. */
fun AppTest.settle() {
    var done = false
    // Calls made during a running extension are dropped without a callback, so extendQueue is
    // called again on each check until one call's callback sets done.
    assertTrue(until { if (!done) MusicService.extendQueue { done = true }; done })
}

class PlayerTest : AppTest() {
    @Test
    fun glowFollowsBassAndDecays() {
        playing("Luna Callejera")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = player()
        val v = shadowOf(a.visualizer!!)
        var strong = true
        v.setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getFft(fft: ByteArray): Int {
                // Bins 4 to 15 set to 120 while strong; one capture of this data brings vizLevel
                // to 1.
                if (strong) for (i in 4..15) fft[i] = 120
                return 0
            }
        })
        v.triggerDataCapture()
        assertEquals(1f, a.vizLevel, 0.001f)
        idleFor(100)
        assertEquals(1f, a.coverGlow!!.alpha, 0.001f)
        strong = false
        v.triggerDataCapture()
        v.triggerDataCapture()
        // Two captures without those bins bring the level from 1 to 0.64.
        assertEquals(0.64f, a.vizLevel, 0.001f)
        idleFor(100)
        // The glow alpha is 0.25 + 0.75 × level: 1 at level 1, and 0.25 + 0.48 = 0.73 at 0.64.
        assertEquals(0.25f + 0.75f * 0.64f, a.coverGlow!!.alpha, 0.001f)
    }

    @Test
    fun noMicrophoneNoGlow() {
        playing("Luna Callejera")
        val a = player()
        // RECORD_AUDIO is not granted here, so no visualizer exists and the player still stays
        // open.
        assertNull(a.visualizer)
        assertFalse(a.isFinishing)
    }

    private fun swipe(a: AudioPlayerActivity, x: Int, y: Int, dx: Int) {
        val t = SystemClock.uptimeMillis()
        // Events 10 ms apart, moving dx/5 per step; with dx 150 that is 30 px per move and 150 px
        // in 50 ms.
        fun ev(act: Int, i: Int) = MotionEvent.obtain(t, t + i * 10, act, x + dx * i / 5f, y.toFloat(), 0)
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 0))
        for (i in 1..5) a.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, i))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 5))
        idleFor(10)
    }

    @Test
    fun swipesCloseOrShowQueueButNotFromCoverOrSeek() {
        playing("Luna Callejera")
        val a = player()
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // Both a rightward and a leftward swipe are made on each view; the first two views must
        // ignore both, and the loop stops after root's child 1, where the two swipes close the
        // player and show the queue.
        for (v in listOf((root.getChildAt(0) as ViewGroup).getChildAt(1), root.getChildAt(3), root.getChildAt(1))) {
            val r = Rect()
            // Each swipe starts 10 px inside the view's left or right edge, at its vertical
            // centre.
            assertTrue(v.getGlobalVisibleRect(r))
            swipe(a, r.left + 10, r.centerY(), 150)
            swipe(a, r.right - 10, r.centerY(), -150)
            if (v == root.getChildAt(1)) break
            assertNull(a.queueDialog)
            assertFalse(a.isFinishing)
        }
        assertTrue(a.swipeExit)
        assertTrue(a.isFinishing)
        assertTrue(a.queueDialog!!.isShowing)
        a.queueDialog!!.dismiss()
        settle()
    }

    @Test
    fun queueDialogShowsRowsAndGrowsNearTheEnd() {
        val s = found("").take(9)
        MusicService.playList(app, s, 0)
        assertTrue(until { MusicService.isPlaying() })
        val a = player()
        a.showQueueDialog()
        val box = a.queueDialog!!.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val count = box.getChildAt(1) as TextView
        val list = box.getChildAt(2) as ListView
        assertEquals("1 de 9", count.text.toString())
        // Every visible row's QHolder must have its thumbnail before the count is checked again.
        assertTrue(until { list.childCount > 0 && (0 until list.childCount).all {
            (list.getChildAt(it).tag as AudioPlayerActivity.QueueAdapter.QHolder).thumb.drawable != null } })
        assertEquals("1 de 9", count.text.toString())
        // Selecting row 8, the last of nine, makes the queue grow to all 12 catalog songs while
        // the current song stays first.
        list.setSelection(8)
        assertTrue(until { count.text.toString() == "1 de 12" })
        assertEquals(12, MusicService.queueSnapshot().size)
        // Clicking position 2 plays s[2] and moves the count to "3 de 12" without growing the
        // queue again.
        list.performItemClick(list.getChildAt(0), 2, 2)
        assertEquals("3 de 12", count.text.toString())
        assertTrue(until { MusicService.isPlaying() })
        assertEquals(s[2].title, MusicService.currentTitle())
        assertEquals(12, MusicService.queueSnapshot().size)
        a.queueDialog!!.dismiss()
        settle()
    }
}
