/*
 * Checks that Neon's palette and surface colour follow the theme pref "light", "night" or "black".
 * It also checks that the two accent colours follow the ThemePresets accent pref and that the
 * breathing animation's length follows pref_animations. Prefs are written with commit, so each
 * read sees the new value.
 */
package com.briterex.atdown

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThemeTest : AppTest() {
    private fun set(key: String, v: String) = prefs.edit().putString(key, v).commit()

    @Test
    fun neonFollowsThemeAccentAndAnimationPrefs() {
        for ((theme, night, surface) in listOf(Triple("light", false, Color.WHITE),
            Triple("night", true, Neon.NAVY_SURFACE), Triple("black", true, 0xFF0A0A0A.toInt()))) {
            set(ThemeUtil.PREF_THEME, theme)
            // The theme name is passed as the message, so a failure names the theme that broke.
            assertEquals(theme, night, Neon.palette(app).night)
            assertEquals(theme, surface, Neon.surface(app))
        }
        // With no accent pref set, the accents are CYAN and PINK.
        assertEquals(Neon.CYAN to Neon.PINK, Neon.palette(app).let { it.accent to it.accent2 })
        set(ThemePresets.PREF_ACCENT, "aurora")
        assertEquals(Neon.MINT_LIGHT to Neon.CYAN, Neon.palette(app).let { it.accent to it.accent2 })

        set("pref_animations", "reduced")
        // "reduced" gives a breathing animation of length 0, while "full" gives one longer than 0.
        assertEquals(0L, Neon.themedBreath(app, ColorDrawable()).duration)
        set("pref_animations", "full")
        assertTrue(Neon.themedBreath(app, ColorDrawable()).duration > 0)
    }
}
