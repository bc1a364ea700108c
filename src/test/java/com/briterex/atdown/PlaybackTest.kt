/*
 * Drives MusicService directly through play and pause, next and previous, the automatic advance
 * after FakeDevice.SONG_MS, and extendQueue. extendQueue reports how many songs it added and
 * ignores a second call made while one is running.
 */
package com.briterex.atdown

import com.briterex.atdown.stubs.FakeDevice
import com.briterex.atdown.stubs.FakeYouTube
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest : AppTest() {
    /**
     * Waits for playback, then checks that the queue index and the current title both point at
     * s[i].
     */
    private fun at(i: Int, s: List<MusicService.TrackItem>) {
        assertTrue(until { MusicService.isPlaying() })
        assertEquals(i, MusicService.queueIndexNow())
        assertEquals(s[i].title, MusicService.currentTitle())
    }

    @Test
    fun playsPausesSkipsAndFollowsOn() {
        val s = playing("Luna Callejera")
        MusicService.togglePlay()
        assertFalse(MusicService.isPlaying())
        MusicService.togglePlay()
        assertTrue(MusicService.isPlaying())
        MusicService.next()
        at(1, s)
        MusicService.previous()
        at(0, s)
        // previous on the first song stays at index 0.
        MusicService.previous()
        at(0, s)
        // Every source lasts SONG_MS, so one second past it song 0 has ended and playback has
        // moved to index 1.
        idleFor(FakeDevice.SONG_MS + 1000L)
        at(1, s)
    }

    @Test
    fun extendQueueAddsOnlyNewSongsOneCallAtATime() {
        val s = playing("Luna Callejera")
        var first: Int? = null
        var second = false
        MusicService.extendQueue { first = it }
        MusicService.extendQueue { second = true }
        assertTrue(until { first != null })
        // The catalog has 12 songs and the first 3 are already queued, so the extension adds 12 -
        // 3 = 9.
        assertEquals(FakeYouTube.CATALOG.size - 3, first)
        // The second call came while the first was running; its callback never ran.
        assertFalse(second)
        val q = MusicService.queueSnapshot()
        assertEquals(s, q.take(3))
        assertEquals(FakeYouTube.CATALOG.size, q.map { it.uri }.toSet().size)
        var again = -1
        MusicService.extendQueue { again = it }
        until { again >= 0 }
        // With the whole catalog queued, a further extension adds 0 songs.
        assertEquals(0, again)
    }
}
