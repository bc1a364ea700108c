/*
 * Builds the app's themed drawables, colors and looping animators from a few color constants and a
 * per-context Palette. Each factory rereads the theme through ThemeUtil.isNight and isBlack and
 * the accents through palette, so nothing is cached and results follow whatever theme is current
 * when called. Animator factories return unstarted ValueAnimators that mutate a drawable the
 * caller passes in; each first checks animationsReduced and hands back a do-nothing animator
 * instead. neonProgressBar and progressShine work as a pair: the first returns its gradient fill
 * so the second can recolor it.
 */
package com.briterex.atdown

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.animation.AccelerateDecelerateInterpolator

object Neon {

    val CYAN = Color.parseColor("#00DDEA")
    val MINT = Color.parseColor("#03CAAE")
    val MINT_LIGHT = Color.parseColor("#7CF2A8")
    val PINK = Color.parseColor("#FF2E88")

    val NAVY = Color.parseColor("#060B38")
    val NAVY_SURFACE = Color.parseColor("#0A123C")

    val HAIRLINE_LIGHT = Color.parseColor("#D7E0EC")

    /**
     * Theme-resolved text and accent colors; night records which branch of palette built it, so
     * helpers such as headerBandColors and headerSweep can branch on it without asking ThemeUtil
     * again.
     */
    data class Palette(
        val night: Boolean,
        val textPrimary: Int,
        val textSecondary: Int,
        val accent: Int,
        val accent2: Int
    )

    /**
     * Night themes use the preset accents unchanged, while light themes darken them per channel;
     * for example an accent channel of 200 becomes 110 at factor 0.55, giving deeper accents
     * against the light backgrounds.
     */
    fun palette(ctx: Context): Palette {
        val night = ThemeUtil.isNight(ctx)
        // The first component returned by ThemePresets.accents becomes accent and the second
        // becomes accent2, so their order matters to every caller of palette.
        val (cyan, magenta) = ThemePresets.accents(ctx)
        return if (night) {
            Palette(true, Color.WHITE, Color.parseColor("#B8C8F2"), cyan, magenta)
        } else {
            Palette(
                false,
                Color.parseColor("#0E1B2E"),
                Color.parseColor("#5B6B82"),
                darken(cyan, 0.55f),
                darken(magenta, 0.6f)
            )
        }
    }

    /**
     * Truncates toward zero: 24dp at density 2.75 is 66.0, giving 66px, while 1dp at density 0.75
     * gives 0px.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * Each channel is scaled by f and clamped to 0..255; Color.rgb returns an opaque color, so any
     * input alpha is dropped, and an f above 1 brightens instead.
     */
    fun darken(color: Int, f: Float): Int = Color.rgb(
        (Color.red(color) * f).toInt().coerceIn(0, 255),
        (Color.green(color) * f).toInt().coerceIn(0, 255),
        (Color.blue(color) * f).toInt().coerceIn(0, 255)
    )

    /**
     * Replaces only the alpha channel, out of 255, so 102 gives about 40 percent opacity and
     * out-of-range values are clamped first.
     */
    fun withAlpha(color: Int, a: Int): Int =
        Color.argb(a.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))

    /**
     * Linear interpolation per channel: w of 0 yields a's channels and 1 yields b's, and a red of
     * 0 blended with 255 at 0.5 gives 127 after truncation; the result is opaque.
     */
    fun blend(a: Int, b: Int, w: Float = 0.5f): Int {
        val r = (Color.red(a) + (Color.red(b) - Color.red(a)) * w).toInt()
        val g = (Color.green(a) + (Color.green(b) - Color.green(a)) * w).toInt()
        val bl = (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * w).toInt()
        return Color.rgb(r, g, bl)
    }

    /**
     * isBlack is tested before isNight, so the black surface wins whenever both are true; the same
     * precedence recurs in the other factories.
     */
    fun surface(ctx: Context): Int = when {
        ThemeUtil.isBlack(ctx) -> Color.parseColor("#0A0A0A")
        ThemeUtil.isNight(ctx) -> NAVY_SURFACE
        else -> Color.WHITE
    }

    fun screenBackground(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)

        if (ThemeUtil.isBlack(ctx)) {
            return GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.BLACK, Color.BLACK, Color.BLACK)
            )
        }
        return if (night) GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(NAVY, Color.parseColor("#04082A"), Color.parseColor("#02040F"))
        ) else GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.WHITE, Color.parseColor("#F6F8FB"), Color.parseColor("#EDF1F6"))
        )
    }

    /**
     * The fill follows black, then night, then light, but the stroke depends only on the night
     * flag, drawing a 40 percent accent outline at night and the light hairline otherwise.
     */
    fun glassCard(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)
        val p = palette(ctx)
        return GradientDrawable().apply {
            cornerRadius = dp(ctx, 24).toFloat()
            setColor(
                if (ThemeUtil.isBlack(ctx)) Color.argb(230, 10, 10, 10)
                else if (night) Color.argb(224, 10, 18, 60) else Color.WHITE
            )
            setStroke(
                dp(ctx, 1),
                if (night) withAlpha(p.accent, 102) else HAIRLINE_LIGHT
            )
        }
    }

    /**
     * Same selection pattern as glassCard, with a larger corner radius and a stronger stroke alpha
     * of 128.
     */
    fun panelCard(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)
        val p = palette(ctx)
        return GradientDrawable().apply {
            cornerRadius = dp(ctx, 28).toFloat()
            setColor(
                if (ThemeUtil.isBlack(ctx)) Color.parseColor("#F20A0A0A")
                else if (night) Color.parseColor("#ED0A123C") else Color.WHITE
            )
            setStroke(
                dp(ctx, 1),
                if (night) withAlpha(p.accent, 128) else HAIRLINE_LIGHT
            )
        }
    }

    /**
     * Two layers: a translucent accent halo at alpha 51 behind a gradient face inset by 2dp, so
     * the halo shows as a rim; the radii of 19 and 17 differ by that inset.
     */
    fun neonButton(ctx: Context): Drawable {
        val p = palette(ctx)
        val halo = GradientDrawable().apply {
            cornerRadius = dp(ctx, 19).toFloat()
            setColor(withAlpha(p.accent, 51))
        }

        // Left to right the face runs accent2, their midpoint from blend, then accent.
        val face = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(p.accent2, blend(p.accent2, p.accent, 0.5f), p.accent)
        ).apply {
            cornerRadius = dp(ctx, 17).toFloat()
            setStroke(dp(ctx, 1), withAlpha(Color.WHITE, 179))
        }
        return LayerDrawable(arrayOf(halo, face)).apply {
            val inset = dp(ctx, 2)
            setLayerInset(1, inset, inset, inset, inset)
        }
    }

    fun ghostButton(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)
        val p = palette(ctx)

        // Night outlines use accent and light outlines use accent2, matching the palette's
        // darkened light variant.
        val border = if (night) p.accent else p.accent2
        return GradientDrawable().apply {
            cornerRadius = dp(ctx, 16).toFloat()
            setColor(if (night) withAlpha(border, 26) else Color.WHITE)
            // The outline is one pixel wider than 1dp, for example 4px at density 3.
            setStroke((dp(ctx, 1) + 1).coerceAtLeast(1), border)
        }
    }

    /**
     * Unselected chips return a flat outlined pill early; only selected chips build the
     * halo-and-gradient layer stack below.
     */
    fun chip(ctx: Context, selected: Boolean): Drawable {
        val night = ThemeUtil.isNight(ctx)
        val p = palette(ctx)
        if (!selected) {
            return GradientDrawable().apply {
                cornerRadius = dp(ctx, 16).toFloat()
                setColor(if (night) withAlpha(Color.WHITE, 38) else Color.WHITE)
                setStroke(
                    (dp(ctx, 1) + 1).coerceAtLeast(1),
                    if (night) p.accent else p.accent2
                )
            }
        }
        val halo = GradientDrawable().apply {
            cornerRadius = dp(ctx, 18).toFloat()
            setColor(withAlpha(p.accent2, 64))
        }
        // The light variant darkens MINT_LIGHT to 45 percent per channel, so the left stop is
        // deeper on light backgrounds.
        val face = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            if (night)
                intArrayOf(MINT_LIGHT, p.accent2, Color.parseColor("#00B8C4"))
            else
                intArrayOf(darken(MINT_LIGHT, 0.45f), p.accent2, Color.parseColor("#007A86"))
        ).apply {
            cornerRadius = dp(ctx, 16).toFloat()
            setStroke(dp(ctx, 1), withAlpha(Color.WHITE, 204))
        }
        return LayerDrawable(arrayOf(halo, face)).apply {
            val inset = dp(ctx, 2)
            setLayerInset(1, inset, inset, inset, inset)
        }
    }

    fun inputBackground(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)
        val p = palette(ctx)
        return GradientDrawable().apply {
            cornerRadius = dp(ctx, 14).toFloat()
            setColor(if (night) withAlpha(Color.WHITE, 26) else Color.WHITE)
            setStroke(dp(ctx, 1), if (night) p.accent else p.accent2)
        }
    }

    /**
     * Always three stops, shared by headerGradient, headerGradientFull and headerSweep;
     * headerSweep indexes its from and to arrays in parallel, so both must keep this length.
     */
    private fun headerBandColors(ctx: Context): IntArray {
        val p = palette(ctx)
        return if (ThemeUtil.isBlack(ctx)) {
            intArrayOf(Color.BLACK, Color.BLACK, Color.BLACK)
        } else if (p.night) {
            intArrayOf(NAVY, NAVY_SURFACE, darken(p.accent, 0.38f))
        } else {
            intArrayOf(Color.WHITE, Color.parseColor("#F6F8FB"), Color.parseColor("#EDF4F1"))
        }
    }

    fun logoRes(ctx: Context): Int =
        if (ThemeUtil.isNight(ctx)) R.drawable.at_logo_inv else R.drawable.at_logo

    fun headerGradient(ctx: Context): Drawable {
        val c = headerBandColors(ctx)
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, c).apply {
            // cornerRadii takes four x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left, so the top corners are rounded 28dp and the bottom edge is square.
            cornerRadii = floatArrayOf(
                dp(ctx, 28).toFloat(), dp(ctx, 28).toFloat(),
                dp(ctx, 28).toFloat(), dp(ctx, 28).toFloat(),
                0f, 0f, 0f, 0f
            )
        }
    }

    fun headerGradientFull(ctx: Context): Drawable {
        val c = headerBandColors(ctx)
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, c)
    }

    /**
     * Night themes pulse over the given alpha range; light themes raise the floor and lower the
     * ceiling, then stretch the period by 1.35.
     */
    fun themedBreath(
        ctx: Context,
        drawable: Drawable,
        minAlpha: Int = 90,
        maxAlpha: Int = 215,
        halfPeriodMs: Long = 1100L
    ): ValueAnimator {
        if (animationsReduced(ctx)) return stillAnimator()
        val night = ThemeUtil.isNight(ctx)
        return if (night) {
            breathingAlpha(drawable, minAlpha, maxAlpha, halfPeriodMs)
        } else {
            // Light themes get a softer, slower pulse.
            val lo = minAlpha + (255 - minAlpha) / 3
            // With the defaults, lo is 90 + 165/3 = 145 and 215 * 0.62 truncates to 133, below lo,
            // so hi is lifted to 155; the floor keeps hi at least 10 above lo, and the half period
            // becomes 1485ms.
            val hi = (maxAlpha * 0.62f).toInt().coerceAtLeast(lo + 10)
            breathingAlpha(drawable, lo, hi, (halfPeriodMs * 1.35f).toLong())
        }
    }

    fun themedStroke(
        ctx: Context,
        drawable: GradientDrawable,
        strokeColor: Int,
        widthPx: Int,
        minAlpha: Int = 56,
        maxAlpha: Int = 200,
        halfPeriodMs: Long = 1400L
    ): ValueAnimator {
        if (animationsReduced(ctx)) return stillAnimator()
        val night = ThemeUtil.isNight(ctx)
        return if (night) {
            breathingStroke(drawable, strokeColor, widthPx, minAlpha, maxAlpha, halfPeriodMs)
        } else {
            // With the defaults, lo is 56 + 199/4 = 105 and 200 * 0.55 gives 110, lifted to 113 by
            // the floor; the half period becomes 1890ms.
            val lo = minAlpha + (255 - minAlpha) / 4
            val hi = (maxAlpha * 0.55f).toInt().coerceAtLeast(lo + 8)
            breathingStroke(drawable, strokeColor, widthPx, lo, hi, (halfPeriodMs * 1.35f).toLong())
        }
    }

    /**
     * Animates only the stroke's alpha; width and base color stay fixed while setStroke is
     * reapplied every frame.
     */
    fun breathingStroke(
        drawable: GradientDrawable,
        strokeColor: Int,
        widthPx: Int,
        minAlpha: Int = 56,
        maxAlpha: Int = 200,
        halfPeriodMs: Long = 1400L
    ): ValueAnimator = ValueAnimator.ofInt(minAlpha, maxAlpha).apply {
        duration = halfPeriodMs
        // With INFINITE repeats in REVERSE mode each pass lasts halfPeriodMs, so a full
        // low-high-low cycle takes twice that and the animator keeps running, holding the
        // drawable, until cancelled.
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener { a ->
            try {
                drawable.setStroke(widthPx, withAlpha(strokeColor, a.animatedValue as Int))
            } catch (_: Exception) { }
        }
    }

    /**
     * Sets the whole drawable's alpha, so every layer of a LayerDrawable fades together.
     */
    fun breathingAlpha(
        drawable: Drawable,
        minAlpha: Int = 90,
        maxAlpha: Int = 215,
        halfPeriodMs: Long = 1100L
    ): ValueAnimator = ValueAnimator.ofInt(minAlpha, maxAlpha).apply {
        duration = halfPeriodMs
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener { a ->
            try {
                drawable.alpha = a.animatedValue as Int
            } catch (_: Exception) { }
        }
    }

    /**
     * Read on every call; only the exact value "reduced" disables animation, and a missing key
     * counts as "full".
     */
    fun animationsReduced(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
        return prefs.getString("pref_animations", "full") == "reduced"
    }

    /**
     * A zero-length animator with no listener: callers can start and cancel it like a real one
     * without branching, and it changes nothing.
     */
    private fun stillAnimator(): ValueAnimator = ValueAnimator.ofFloat(0f).apply { duration = 0L }

    /**
     * Interpolates each of the three header stops from headerBandColors toward a second set,
     * sweeping the band back and forth.
     */
    fun headerSweep(
        ctx: Context,
        drawable: GradientDrawable,
        halfPeriodMs: Long = 3000L
    ): ValueAnimator {
        if (animationsReduced(ctx)) return stillAnimator()
        val p = palette(ctx)
        val from = headerBandColors(ctx)
        val to = when {
            // In black mode both ends are black, so the animator runs without visible change.
            ThemeUtil.isBlack(ctx) ->
                intArrayOf(Color.BLACK, Color.BLACK, Color.BLACK)
            p.night ->
                intArrayOf(NAVY_SURFACE, darken(p.accent, 0.30f), NAVY)
            else ->
                intArrayOf(Color.WHITE, Color.parseColor("#F6FBF8"), Color.parseColor("#E9F6EF"))
        }
        val evaluator = ArgbEvaluator()
        return ValueAnimator.ofFloat(0f, 1f).apply {
            // Light themes stretch the period, so the default 3000ms becomes 4050ms.
            duration = if (p.night) halfPeriodMs else (halfPeriodMs * 1.35f).toLong()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { a ->
                try {
                    val f = a.animatedValue as Float
                    // Stop i is blended from from[i] toward to[i] by the animated fraction, so 0.5
                    // gives each midpoint; assigning colors replaces the gradient's array each
                    // frame.
                    drawable.colors = IntArray(3) { i ->
                        evaluator.evaluate(f, from[i], to[i]) as Int
                    }
                } catch (_: Exception) { }
            }
        }
    }

    /**
     * Shared by playerPlayCircle, playerSeekProgress and playerSeekThumb so the player controls
     * use one accent.
     */
    fun playerAccentSolid(ctx: Context): Int =
        palette(ctx).accent

    fun playerIconTint(ctx: Context): Int =
        if (ThemeUtil.isNight(ctx)) Color.parseColor("#DCE6FB") else Color.parseColor("#2A3B5F")

    /**
     * Fixed in every theme, unlike playerIconTint and playerIconInk.
     */
    fun playerIconOnAccent(): Int = Color.parseColor("#052631")

    /**
     * Night builds a vertical gradient and light a solid fill; the radius and stroke are set after
     * the branch so both variants share them.
     */
    fun playerCard(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)
        val p = palette(ctx)
        val gd: GradientDrawable
        if (night) {
            gd = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#0C153F"), Color.parseColor("#070C29"))
            )
        } else {
            gd = GradientDrawable()
            gd.setColor(Color.WHITE)
        }
        gd.cornerRadius = dp(ctx, 28).toFloat()
        gd.setStroke(dp(ctx, 1),
            if (night) withAlpha(p.accent, 46) else HAIRLINE_LIGHT)
        return gd
    }

    /**
     * Black mode and light mode return flat ColorDrawables; only night returns a gradient.
     */
    fun playerScreen(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)
        if (ThemeUtil.isBlack(ctx)) return ColorDrawable(Color.BLACK)
        return if (night) GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor("#0C173E"), Color.parseColor("#05081F"), Color.parseColor("#03040F"))
        ) else ColorDrawable(Color.WHITE)
    }

    /**
     * The light variant repeats one stop, so it renders as a flat rounded fill.
     */
    fun playerCover(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)
        return GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            if (ThemeUtil.isBlack(ctx)) intArrayOf(Color.parseColor("#101010"), Color.parseColor("#0A0A0A"))
            else if (night) intArrayOf(Color.parseColor("#152258"), Color.parseColor("#09303B"))
            else intArrayOf(Color.WHITE, Color.WHITE)
        ).apply { cornerRadius = dp(ctx, 16).toFloat() }
    }

    /**
     * Returns the same dark stops in every theme, unlike playerScreen.
     */
    fun playerScreenDark(ctx: Context): Drawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor("#070B26"), Color.parseColor("#03040F"), Color.parseColor("#010108"))
        )

    fun playerCoverDark(ctx: Context): Drawable =
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.parseColor("#152258"), Color.parseColor("#09303B"))
        ).apply { cornerRadius = dp(ctx, 20).toFloat() }

    /**
     * A soft oval halo with a ring inset by 3dp on top, so the halo shows as a glow around the
     * accent outline.
     */
    fun neonGlowCircle(ctx: Context): Drawable {
        val p = palette(ctx)
        val halo = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(withAlpha(p.accent, 46))
        }
        val ring = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(withAlpha(p.accent, 26))
            setStroke(dp(ctx, 2), p.accent)
        }
        return LayerDrawable(arrayOf(halo, ring)).apply {
            val i = dp(ctx, 3)
            setLayerInset(1, i, i, i, i)
        }
    }

    /**
     * A single faint oval with a thin translucent accent outline, without the halo layer of
     * neonGlowCircle.
     */
    fun neonCalmCircle(ctx: Context): Drawable {
        val p = palette(ctx)
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(withAlpha(p.accent, 18))
            setStroke(dp(ctx, 1), withAlpha(p.accent, 89))
        }
    }

    fun playerPlayCircle(ctx: Context): Drawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(playerAccentSolid(ctx))
        }

    fun playerIconInk(ctx: Context): Int =
        if (ThemeUtil.isNight(ctx)) Color.WHITE else Color.parseColor("#0B0B0D")

    fun playerHeroDisc(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)
        val p = palette(ctx)
        return GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            if (night) intArrayOf(Color.parseColor("#2A3F7E"), Color.parseColor("#0B1440"))
            else intArrayOf(Color.WHITE, Color.parseColor("#DFE9F5"))
        ).apply {
            shape = GradientDrawable.OVAL
            setStroke(dp(ctx, 2), p.accent)
        }
    }

    fun playerSideDisc(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)
        val p = palette(ctx)
        val halo = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(withAlpha(p.accent, 31))
        }
        val core = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(
                if (night) Color.argb(89, 14, 22, 54)
                else Color.argb(230, 255, 255, 255)
            )
            setStroke(dp(ctx, 2), withAlpha(p.accent, 204))
        }
        return LayerDrawable(arrayOf(halo, core)).apply {
            val i = dp(ctx, 3)
            setLayerInset(1, i, i, i, i)
        }
    }

    /**
     * ProgressBar and SeekBar find layers by these ids; the progress layer's level follows
     * progress, and the ClipDrawable reveals the fill from the left in proportion.
     */
    fun playerSeekProgress(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)
        val track = GradientDrawable().apply {
            cornerRadius = dp(ctx, 6).toFloat()
            setColor(withAlpha(if (night) Color.WHITE else Color.BLACK, if (night) 38 else 20))
        }
        val fill = GradientDrawable().apply {
            cornerRadius = dp(ctx, 6).toFloat()
            setColor(playerAccentSolid(ctx))
        }
        return LayerDrawable(arrayOf(
            track,
            ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL)
        )).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    /**
     * setSize gives the oval an intrinsic 14dp size, which SeekBar uses to size the thumb.
     */
    fun playerSeekThumb(ctx: Context): Drawable {
        val night = ThemeUtil.isNight(ctx)
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(playerAccentSolid(ctx))
            setStroke(dp(ctx, 2), if (night) Color.parseColor("#070C29") else Color.WHITE)
            setSize(dp(ctx, 14), dp(ctx, 14))
        }
    }

    /**
     * Transparent at the top, darkening toward the bottom edge; videoScrimTop runs the opposite
     * way.
     */
    fun videoScrimBottom(): Drawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.TRANSPARENT, Color.argb(217, 0, 0, 0))
        )

    fun videoScrimTop(): Drawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(179, 0, 0, 0), Color.TRANSPARENT)
        )

    /**
     * Uses the fixed CYAN fill and a white track in every theme rather than the palette.
     */
    fun videoSeekProgress(ctx: Context): Drawable {
        val track = GradientDrawable().apply {
            cornerRadius = dp(ctx, 6).toFloat()
            setColor(withAlpha(Color.WHITE, 53))
        }
        val fill = GradientDrawable().apply {
            cornerRadius = dp(ctx, 6).toFloat()
            setColor(CYAN)
        }
        return LayerDrawable(arrayOf(
            track,
            ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL)
        )).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    fun videoSeekThumb(ctx: Context): Drawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.WHITE)
            setStroke(dp(ctx, 2), CYAN)
            setSize(dp(ctx, 13), dp(ctx, 13))
        }

    /**
     * Uses decimal units: 2,500,000 gives "2.5 MB/s", 999,999 gives "999 KB/s", and negatives
     * floor at "0 KB/s"; String.format uses the default locale's decimal separator.
     */
    fun speedText(bytesPerSec: Long): String {
        return if (bytesPerSec >= 1_000_000)
            String.format("%.1f MB/s", bytesPerSec / 1_000_000.0)
        else
            "${(bytesPerSec / 1000).coerceAtLeast(0)} KB/s"
    }

    /**
     * Returns the fill alongside the layer because the same instance sits inside the ClipDrawable,
     * so recoloring it through progressShine shows in the bar.
     */
    fun neonProgressBar(ctx: Context): Pair<LayerDrawable, GradientDrawable> {
        val p = palette(ctx)
        val track = GradientDrawable().apply {
            cornerRadius = dp(ctx, 6).toFloat()
            setColor(if (p.night) withAlpha(Color.WHITE, 31) else withAlpha(Color.BLACK, 16))
        }
        val fill = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(p.accent2, p.accent)
        ).apply { cornerRadius = dp(ctx, 6).toFloat() }
        val layer = LayerDrawable(
            arrayOf(track, ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL))
        ).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
        return layer to fill
    }

    /**
     * Shifts the two-stop fill: the left stop moves from accent2 to accent and the right from
     * accent to a mint shade, darkened to 45 percent on light themes.
     */
    fun progressShine(ctx: Context, fill: GradientDrawable): ValueAnimator {
        if (animationsReduced(ctx)) return stillAnimator()
        val p = palette(ctx)

        val from = intArrayOf(p.accent2, p.accent)
        val to = intArrayOf(p.accent, if (p.night) MINT_LIGHT else darken(MINT_LIGHT, 0.45f))
        val evaluator = ArgbEvaluator()
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = if (p.night) 1500L else 2100L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { a ->
                val t = a.animatedValue as Float
                try {
                    fill.colors = IntArray(2) { i ->
                        evaluator.evaluate(t, from[i], to[i]) as Int
                    }
                } catch (_: Exception) {
                    // Unlike the other animators, this one cancels itself on the first failing
                    // frame instead of continuing.
                    a.cancel()
                }
            }
        }
    }
}
