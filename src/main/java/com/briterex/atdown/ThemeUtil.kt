package com.briterex.atdown

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.View

/** Tema de la app: claro, noche o negro, según la preferencia "pref_theme". */
object ThemeUtil {
    const val PREF_THEME = "pref_theme"

    private fun theme(ctx: Context): String? =
        ctx.getSharedPreferences("atomdown", Context.MODE_PRIVATE).getString(PREF_THEME, null)

    /** Black counts as night; with no choice made, the system's night mode decides. */
    fun isNight(ctx: Context): Boolean = when (theme(ctx)) {
        "light" -> false
        "night", "black" -> true
        else -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    fun isBlack(ctx: Context): Boolean = theme(ctx) == "black"

    /** Window background for the current theme; call after super.onCreate. */
    fun applyMainTheme(activity: Activity) {
        activity.window.setBackgroundDrawable(Neon.screenBackground(activity))
    }

    /** Colours the status and navigation bars; [immersive] hides them (the screensaver). */
    @Suppress("DEPRECATION")
    fun applySystemBars(activity: Activity, immersive: Boolean) {
        val w = activity.window
        if (immersive) {
            w.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            return
        }
        val night = isNight(activity)
        val bar = if (isBlack(activity)) Color.BLACK else if (night) Neon.NAVY else Color.WHITE
        w.statusBarColor = bar
        w.navigationBarColor = bar
        // Light bars need dark icons.
        w.decorView.systemUiVisibility = if (night) 0
        else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }
}

/** Pares de acentos elegibles en "pref_accent". */
object ThemePresets {
    const val PREF_ACCENT = "pref_accent"

    private val presets = mapOf(
        "neon" to (Neon.CYAN to Neon.PINK),
        "menta" to (Neon.MINT to Neon.PINK),
        "aurora" to (Neon.MINT_LIGHT to Neon.CYAN),
    )

    fun accents(ctx: Context): Pair<Int, Int> {
        val name = ctx.getSharedPreferences("atomdown", Context.MODE_PRIVATE).getString(PREF_ACCENT, null)
        return presets[name] ?: presets.getValue("neon")
    }
}

/** Transiciones entre pantallas. */
object ScreenAnim {
    fun forward(activity: Activity) {
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
