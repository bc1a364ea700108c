/*
 * Tests that the main screen starts LokyActivity after IdleWatcher.IDLE_MS without a touch, and
 * only once while it stays open. They check that a touch finishes LokyActivity and that, once the
 * main screen is resumed, a later quiet spell opens it again. They also check that LokyActivity
 * moves its figure while music plays and shows a speech bubble when playback stops. Robolectric
 * only records the activities the main screen starts, so each test builds a LokyActivity of its
 * own and destroys it at the end.
 */
package com.briterex.atdown

import android.app.Activity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

class LokyTest : AppTest() {
    private val spell = IdleWatcher.IDLE_MS

    /** A main screen over a queue that needs no more songs, so no fetch is left running. */
    private fun main(): ActivityController<MainActivity> {
        MusicService.playList(app, found("Luna"), 0)
        val m = Robolectric.buildActivity(MainActivity::class.java).setup()
        until { MusicService.queueSnapshot().size > 3 }
        return m
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each start is seen once and null
     * means nothing was started since the last read.
     */
    private fun opened(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    /**
     * A lone ACTION_DOWN at (0,0) with zero times and no UP; the tests treat it as a touch that
     * restarts the quiet spell.
     */
    private fun touch(a: Activity) = a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))

    private fun loky() = Robolectric.buildActivity(LokyActivity::class.java).setup()

    @Test
    fun opensAfterQuietSpellOnce() {
        val a = main().get()
        // The touch at half the spell restarts the count: spell - 1000 ms after it nothing has
        // opened, and 1000 ms later, a full spell after the touch, the saver opens.
        idleFor(spell / 2)
        touch(a)
        idleFor(spell - 1000)
        assertNull(opened(a))
        idleFor(1000)
        assertEquals(LokyActivity::class.java.name, opened(a))
        touch(a)  // a new spell while the saver is open opens nothing
        idleFor(spell)
        assertNull(opened(a))
        loky().pause().stop().destroy()
    }

    @Test
    fun touchClosesAndQuietOpensAgain() {
        val m = main()
        idleFor(spell)
        assertEquals(LokyActivity::class.java.name, opened(m.get()))
        m.pause()
        // The recorded intent is not launched, so the saver is built here by hand.
        val c = loky()
        touch(c.get())
        assertTrue(c.get().isFinishing)
        c.pause()
        // The check below expects a new start one full spell after the main screen is resumed.
        m.resume()
        c.stop().destroy()
        idleFor(spell)
        assertEquals(LokyActivity::class.java.name, opened(m.get()))
        loky().pause().stop().destroy()
    }

    @Test
    fun dancesWithMusicAndSpeaksWhenItStops() {
        ShadowChoreographer.setPaused(true)  // frames only as the clock moves, a frame each step
        MusicService.playList(app, found("Luna"), 0)
        assertTrue(until { MusicService.isPlaying() })
        val c = loky()
        val root = c.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val wrap = root.getChildAt(0)
        val poses = HashSet<Float>()
        // 120 steps of 16 ms, about 1.9 s; more than 10 distinct rotations show that the pose
        // keeps changing rather than holding a few values.
        repeat(120) { idleFor(16); poses.add(wrap.rotation) }
        assertTrue(poses.size > 10)
        MusicService.togglePlay()
        // 100 steps of 16 ms give the saver 1.6 s to react to the pause before the bubble and pose
        // are read.
        repeat(100) { idleFor(16) }
        val bubble = (root.getChildAt(1) as ViewGroup).getChildAt(0) as TextView
        assertEquals("¡Oe! ¿Y la música?", bubble.text.toString())
        // the hop on speaking leaves the dance's end pose easing back to rest
        assertEquals(listOf(0f, 0f, 0f, 1f, 1f),
            listOf(wrap.rotation, wrap.translationX, wrap.translationY, wrap.scaleX, wrap.scaleY))
        c.pause().stop().destroy()
    }
}
