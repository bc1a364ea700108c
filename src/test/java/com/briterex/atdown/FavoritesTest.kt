/*
 * Checks FavoritesStore through the player screen and directly. The heart toggles a favourite, and
 * the fourth start of a song adds it once, with a toast. topHeard counts only online songs, and
 * keyOf turns web and local addresses into keys.
 */
package com.briterex.atdown

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class FavoritesTest : AppTest() {
    @Test
    fun heartAddsAndRemoves() {
        // The key is built as for an online song, since search results play from web addresses.
        val key = FavoritesStore.keyOf(playing("Luna Callejera")[0].uri, true)
        val heart = player().window.decorView.tv("♡")
        heart.performClick()
        assertEquals("♥", heart.text.toString())
        assertTrue(FavoritesStore.isFav(app, key))
        heart.performClick()
        assertEquals("♡", heart.text.toString())
        assertFalse(FavoritesStore.isFav(app, key))
    }

    @Test
    fun fourthPlayAddsItOnceAndMostHeardIsOnlineOnly() {
        val s = found("Girasol Dormido")
        val key = FavoritesStore.keyOf(s[0].uri, true)
        // Each playList restarts at index 0 and waits until the song plays, so each call counts
        // one start through noteStarted.
        fun play(n: Int) = repeat(n) {
            MusicService.playList(app, s, 0)
            assertTrue(until { MusicService.isPlaying() })
        }
        play(3)
        assertFalse(FavoritesStore.isFav(app, key))
        assertNull(ShadowToast.getTextOfLatestToast())
        // The fourth start adds the song and shows the toast; the first three showed none.
        play(1)
        assertTrue(FavoritesStore.isFav(app, key))
        assertEquals("«Girasol Dormido» se unió a tus favoritos", ShadowToast.getTextOfLatestToast())
        // After removal, four more starts do not add the song back.
        FavoritesStore.remove(app, key)
        play(4)
        assertFalse(FavoritesStore.isFav(app, key))
        val local = MusicService.TrackItem(Uri.parse("content://x/1"), "Local", null, null, null)
        repeat(9) { FavoritesStore.notePlay(app, local, false) }
        // The online song has eight starts in all, and the nine local plays are left out of
        // topHeard.
        assertEquals(listOf(s[0].uri.toString() to 8), FavoritesStore.topHeard(app, 10).map { it.uri to it.plays })
    }

    @Test
    fun keyOfRules() {
        fun k(u: String) = FavoritesStore.keyOf(Uri.parse(u), true)
        assertEquals("yt:abc123XYZ", k("https://www.youtube.com/watch?v=abc123XYZ&t=5"))
        assertEquals("yt:abc123XYZ", k("https://youtu.be/abc123XYZ?t=5"))
        assertEquals("yt:ab_12-XYZ", k("https://www.youtube.com/shorts/ab_12-XYZ"))
        // A youtu.be path too short to be an id is not taken, so the whole address becomes the
        // key.
        assertEquals("yt:https://youtu.be/abc12", k("https://youtu.be/abc12"))
        val long = "https://youtu.be/" + "a".repeat(21)
        // 21 characters is too long for an id, so the key also falls back to the whole address.
        assertEquals("yt:$long", k(long))
        assertEquals("local:content://x/1", FavoritesStore.keyOf(Uri.parse("content://x/1"), false))
    }
}
