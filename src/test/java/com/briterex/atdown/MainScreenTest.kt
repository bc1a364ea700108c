/*
 * Exercises MainActivity's search suggestions, up-next list and mini player against the
 * FakeYouTube catalog. Suggestions are debounced: quick edits start one fetch, counted by
 * mainSuggestGen. A SuggestResultCallback changes the box only when both its generation and its
 * query are current. Each test starts a queue with MusicService.playList before building the
 * screen, and some tests wait for the queue to grow before they end.
 */
package com.briterex.atdown

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.briterex.atdown.stubs.FakeYouTube
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Takes the first TextView in the window whose text is exactly s; first throws
     * NoSuchElementException if there is none.
     */
    private fun label(a: MainActivity, s: String) = a.window.decorView.tree().first { it is TextView && it.text.toString() == s }

    /** What the stand-in suggests for [q]: catalog titles and artists holding it. */
    private fun suggested(q: String) =
        FakeYouTube.CATALOG.flatMap { listOf(it.title, it.artist) }.filter { it.contains(q, true) }.distinct().take(8)

    @Test
    fun suggestionsFollowTypingAndOpenSearch() {
        MusicService.playList(app, found("Luna"), 0)
        val a = main()
        val box = a.mainSuggestBox
        val g = a.mainSuggestGen
        // Three edits with no idling in between, ending on "co" again.
        for (q in listOf("co", "cor", "co")) a.ytInput.setText(q)
        idleFor(220)
        assertEquals(g + 1, a.mainSuggestGen)  // one fetch for quick keystrokes
        assertTrue(until { box.childCount > 0 })
        assertEquals(suggested("co"), box.texts())
        assertEquals(View.VISIBLE, box.visibility)
        // A one-letter query hides the box at once, with no idling.
        a.ytInput.setText("c")
        assertEquals(View.GONE, box.visibility)

        a.ytInput.setText("lu")
        idleFor(220)
        a.ytInput.setText("lun")
        idleFor(220)
        // The box may still show the rows for "lu" until those for "lun" arrive.
        assertTrue(until { box.texts() == suggested("lun") })
        val pal = Neon.palette(a)
        // One callback is a generation old with the current text, the other has the current
        // generation with the stale text "lu"; the box keeps the "lun" rows after both.
        SuggestResultCallback(a.mainSuggestGen - 1, a, a.ytInput, "lun", box, pal)(listOf("Viejo"))
        SuggestResultCallback(a.mainSuggestGen, a, a.ytInput, "lu", box, pal)(listOf("Viejo"))
        assertEquals(suggested("lun"), box.texts())

        // Tapping the first row opens YoutubeSearchActivity with that row's text as yt_query and
        // hides the box.
        box.getChildAt(0).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(YoutubeSearchActivity::class.java.name, i.component?.className)
        assertEquals(suggested("lun")[0], i.getStringExtra("yt_query"))
        assertEquals(View.GONE, box.visibility)
        // Lets the queue reach four songs before the test ends, as main() does in LokyTest.
        until { MusicService.queueSnapshot().size > 3 }
    }

    @Test
    fun upNextListsWhatFollowsAndGrows() {
        val songs = found("Marisol")
        MusicService.playList(app, songs, 0)
        val a = main()
        val head = label(a, "A continuación")
        val col = head.parent as ViewGroup
        // The up-next box is the view right after the "A continuación" header in the same column.
        val box = col.getChildAt(col.indexOfChild(head) + 1)
        assertTrue(box.texts().contains(songs[1].title))
        assertTrue(until { MusicService.queueSnapshot().size > 2 })
        // Every song after the current one, including those added by the queue extension, must
        // appear in the box.
        val ahead = MusicService.queueSnapshot().drop(1).map { it.title }
        assertTrue(until { box.texts().containsAll(ahead) })
    }

    @Test
    fun miniPlayerShowsSongAndSteps() {
        val songs = found("Luna")
        MusicService.playList(app, songs, 0)
        val a = main()
        // The mini player is the LinearLayout holding ⏭; its child 0 is the cover and child 1 the
        // title.
        val mini = label(a, "⏭").parent as LinearLayout
        val cover = mini.getChildAt(0) as ImageView
        val title = mini.getChildAt(1) as TextView
        assertEquals(songs[0].title, title.text.toString())
        // The cover counts as loaded once it is a bitmap 120 px wide, the width of FakeYouTube's
        // thumbnails.
        assertTrue(until { (cover.drawable as? BitmapDrawable)?.bitmap?.width == 120 })
        label(a, "⏭").performClick()
        // 500 ms of idling after each tap before the queue index and the title are read.
        idleFor(500)
        assertEquals(1, MusicService.queueIndexNow())
        assertEquals(songs[1].title, title.text.toString())
        label(a, "⏮").performClick()
        idleFor(500)
        assertEquals(0, MusicService.queueIndexNow())
        assertEquals(songs[0].title, title.text.toString())
        assertTrue(until { MusicService.queueSnapshot().size > 3 })
    }
}
