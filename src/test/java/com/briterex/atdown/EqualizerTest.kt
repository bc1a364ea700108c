/*
 * Drives the player screen's equalizer dialog and checks MusicService's levels. It covers a device
 * preset, a hand-moved band that switches the mode to custom, bass and virtualizer steps, and
 * saving and reapplying a named preset. It also checks that a blank name is refused, that the
 * levels survive a change of song, and how dbText formats millibels.
 */
package com.briterex.atdown

import android.app.AlertDialog
import android.view.KeyEvent
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class EqualizerTest : AppTest() {
    /**
     * Reads bands 0 to 4; every expected list below has five entries.
     */
    private fun levels() = List(5) { MusicService.eqBandLevel(it) }

    /** A user's step to the right on a seek bar, as the arrow key gives it. */
    private fun step(sb: SeekBar) =
        sb.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))

    @Test
    fun presetsBandsAndSavedSounds() {
        playing("Luna Callejera")
        val a = player()
        a.window.decorView.tv("Ecualizador").performClick()
        val d = a.eqDialog!!.window!!.decorView
        fun chip(s: String) { d.tv(s).performClick(); idleFor(10) }
        val mode = d.tree().first { it is TextView && it.text.startsWith("Modo: ") } as TextView
        val seeks = d.tree().filterIsInstance<SeekBar>()
        chip("Rock")
        assertEquals(listOf(500, 300, -100, 300, 500), levels())
        assertEquals("Modo: Rock", mode.text.toString())
        // One arrow step moves band 1 from the Rock level 300 to 450, a step of 150 millibels, and
        // leaves the preset, so the mode reads custom.
        step(seeks[1])
        assertEquals(450, MusicService.eqBandLevel(1))
        assertEquals("Modo: Personalizado", mode.text.toString())
        // Starting from 0, one step gives a strength of 50 on the 0..1000 scale.
        seeks[5].progress = 0
        step(seeks[5])
        assertEquals(50, MusicService.eqBass())
        seeks[6].progress = 0
        step(seeks[6])
        assertEquals(50, MusicService.eqVirt())

        fun save(name: String) {
            chip("+ Guardar")
            val dlg = ShadowAlertDialog.getLatestAlertDialog()
            (dlg.window!!.decorView.tree().first { it is EditText } as EditText).setText(name)
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleFor(10)
        }
        // Captures the custom levels before saving, so applying the saved preset later can be
        // compared with them.
        val mine = levels()
        save("Mío")
        assertEquals(listOf("Mío"), MusicService.eqUserPresets())
        assertTrue(prefs.getString("eq_presets_json", "")!!.contains("Mío"))
        assertEquals("Modo: Mío", mode.text.toString())
        // Moves bass to 100 first. The device preset leaves bass alone, so the check for 50 proves
        // that applying «Mío» restores it.
        step(seeks[5])
        chip("Normal")
        assertEquals(listOf(0, 0, 0, 0, 0), levels())
        chip("Mío")
        assertEquals(mine, levels())
        assertEquals(50, MusicService.eqBass())
        // A blank name is refused with a toast, and the saved list keeps its one entry.
        save("  ")
        assertEquals("Escribe un nombre", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Mío"), MusicService.eqUserPresets())

        // The next song reuses the same player, so the effects on its session keep the saved
        // levels.
        MusicService.next()
        assertTrue(until { MusicService.isPlaying() })
        assertEquals(mine, levels())
    }

    @Test
    fun dbText() {
        // The expected strings divide millibels by 100, with one decimal and a plus sign on
        // positive values: -1200 gives -12.0 dB.
        assertEquals("-12.0 dB", AudioPlayerActivity.dbText(-1200))
        assertEquals("+3.0 dB", AudioPlayerActivity.dbText(300))
        assertEquals("0.0 dB", AudioPlayerActivity.dbText(0))
    }
}
