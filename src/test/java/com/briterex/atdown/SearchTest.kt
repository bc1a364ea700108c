/*
 * Opens YoutubeSearchActivity with a yt_query extra against FakeYouTube. Results list matching
 * titles, and tapping a row plays it at that queue index and opens AudioPlayerActivity. A query
 * with no match and an unreachable server both show the no-results text.
 */
package com.briterex.atdown

import android.content.Intent
import android.view.View
import com.briterex.atdown.stubs.FakeYouTube
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SearchTest : AppTest() {
    private fun search(q: String) = Robolectric.buildActivity(YoutubeSearchActivity::class.java,
        Intent(app, YoutubeSearchActivity::class.java).putExtra("yt_query", q)).setup().get()

    private fun screen(a: YoutubeSearchActivity): View = a.window.decorView

    @Test
    fun showsResultsAndPlaysTappedRow() {
        // Only titles containing "de" are expected, and the screen must hold at least these.
        val want = FakeYouTube.CATALOG.filter { it.title.contains("de", true) }.map { it.title }
        val a = search("de")
        assertTrue(until { screen(a).texts().containsAll(want) })
        // Clickable views in tree order are taken as the result rows, so rows[2] is the third
        // result.
        val rows = screen(a).tree().filter { it.isClickable }
        rows[2].performClick()
        assertEquals(2, MusicService.queueIndexNow())
        assertEquals(rows[2].texts()[0], MusicService.currentTitle())
        assertEquals(AudioPlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun noMatchOrServerDownShowsNoResults() {
        val none = search("zzz")
        assertTrue(until { screen(none).texts().contains("No se encontraron resultados") })
        // The port was free when opened and use closes it again, so the search below gets no
        // answer from it.
        val port = ServerSocket(0).use { it.localPort }
        // PREF_BASE sets the address the client calls; commit writes it before the activity is
        // built.
        prefs.edit().putString(YtClient.PREF_BASE, "http://127.0.0.1:$port").commit()
        val down = search("de")
        assertTrue(until { screen(down).texts().contains("No se encontraron resultados") })
    }
}
