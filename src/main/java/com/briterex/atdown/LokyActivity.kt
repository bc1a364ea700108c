/*
 * Shows a full-screen screensaver in which the Loky mascot floats and breathes over a transparent
 * window that is blurred on Android 12+, blinks and hops on random timers, dances while
 * MusicService reports playback and talks through a speech bubble. Two main-thread handlers drive
 * it: blinkHandler runs the blink and charm loops, and danceHandler runs a 700 ms watch tick that
 * starts or stops the dance and chooses reactions, plus a 7 s chatter loop. Speech goes through
 * lokyTypeSay, which types letter by letter, or lokyBubbleSay, which sets the text at once. Both
 * bump lokyTypeGen, so only the newest typing keeps running. onCreate builds the views and starts
 * the loops, a touch-down finishes the activity, and onDestroy clears both handlers and the stored
 * animators.
 */
package com.briterex.atdown

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

/**
 * Salvapantallas de Loky: la mascota flota, parpadea, baila mientras suena música y
 * charla con frases en una burbuja. Si [Neon.animationsReduced], no hay vaivén ni
 * saltos. Cualquier toque lo cierra.
 */
class LokyActivity : Activity() {

    /**
     * Eyelid views that blink() scales vertically; they stay null until onCreate builds them, and
     * blink() does nothing before then.
     */
    private var lidLeft: View? = null
    private var lidRight: View? = null
    /**
     * Kept so that onDestroy can cancel it; blink() also cancels the previous one so two blinks
     * never fight over the lid scale.
     */
    private var blinkAnim: ValueAnimator? = null
    private var floatAnim: AnimatorSet? = null
    private var cloudAnim: ObjectAnimator? = null
    private var danceAnim: AnimatorSet? = null
    /**
     * Outer layer animated by the dance, the hop and stopDance, while the float loop animates the
     * inner stage, so the two motions add up instead of overwriting each other.
     */
    private var danceWrap: FrameLayout? = null
    /**
     * With separate handlers, onDestroy can clear each group with
     * removeCallbacksAndMessages(null): blinkHandler owns the blink and charm loops, and
     * danceHandler owns the watch tick and the chatter loop.
     */
    private val blinkHandler = Handler(Looper.getMainLooper())
    private val danceHandler = Handler(Looper.getMainLooper())
    /**
     * Set from startDance until stopDance; hops are skipped while it is true so their
     * ViewPropertyAnimator does not fight the dance animators over the same properties.
     */
    private var dancing = false
    /**
     * Snapshot of Neon.animationsReduced taken in onCreate; while it is true, tickLoky never
     * starts a dance.
     */
    private var lokyReduced = false

    private var cloudText: TextView? = null
    private var cloudView: View? = null
    private var lokyTypeGen = 0 // invalida tecleos en curso al cerrar

    /**
     * Watch ticks since opening; the first tick comes at 900 ms, so the third one, where the
     * no-music reaction can first fire, lands at about 2.3 s.
     */
    private var lokyOpenTicks = 0
    /**
     * True while Loky is reacting to missing music; it pauses the chatter loop and is cleared when
     * playback resumes.
     */
    private var lokyReactionShown = false
    /**
     * Playback state from the previous tick, used to detect start and stop edges; lokyHeardMusic
     * latches once any tick sees playback.
     */
    private var lokySawPlaying = false
    private var lokyHeardMusic = false

    /**
     * Silent ticks during a reaction, so a new nag phrase comes every 6 ticks (about 4.2 s);
     * lokyChatterIdx counts chatter turns.
     */
    private var lokySayTicks = 0
    private var lokyChatterIdx = 0

    /** Anota lo que hace Loky en cache/last_error.txt. */
    private fun logLoky(msg: String) {
        // Any failure is swallowed, so logging never breaks a loop or a callback.
        try { File(cacheDir, "last_error.txt").appendText("[LOKY] $msg\n") } catch (_: Exception) {}
    }

    /** Pone el texto en la burbuja de golpe y la hace resaltar. No hace nada si no hay
     *  burbuja o si ya dice lo mismo. */
    private fun lokyBubbleSay(text: String) {
        lokyTypeGen++          // corta cualquier tecleo en curso
        val tv = cloudText ?: return
        // The generation bump above still runs before this check, so typing in progress stops even
        // when the text already matches and no pop happens.
        if (tv.text.toString() == text) return
        tv.text = text
        popCloud()
    }

    /** "Pop" de la nube: rebote de entrada que hace que la burbuja resalte al formarse. */
    private fun popCloud() {
        val c = cloudView ?: return
        // With reduced animations the bubble keeps its current scale, which onCreate sets to 1 in
        // that mode.
        if (Neon.animationsReduced(this)) return
        // Cancelling before resetting the scale to 0.6 restarts the overshoot cleanly when pops
        // come in quick succession.
        c.animate().cancel()
        c.scaleX = 0.6f
        c.scaleY = 0.6f
        c.animate().scaleX(1f).scaleY(1f).setDuration(340)
            .setInterpolator(OvershootInterpolator(1.8f)).start()
    }

    /**
     * Nag phrases; lokyStartSpeaking always opens a reaction with index 0.
     */
    private val lokyPhrases = listOf(
        "¡Oe! ¿Y la música?",
        "¡Oe, oe! ¡Ponle play, pues!",
        "¿Qué pasó? ¿Se acabó la fiesta?",
        "¡Dale play, causa!",
        "¡Esa música no se escucha sola!",
        "¡Oe! El silencio no es mi género",
        "¿Pausa? ¡Mi barrio no conoce eso!",
        "¡Métele play, que esto recién empieza!",
        "¡Oe! ¿Quién apagó la fiesta?",
        "¡Sin música no hay vacilón!",
        "¡Ya pues, dale play!",
        "¡Oe! Hasta mis circuitos quieren bailar"
    )
    /**
     * Last nag index, which lets lokySpeakNext avoid an immediate repeat; -1 means none has been
     * said yet.
     */
    private var lokyLastIdx = -1

    /**
     * Kind phrases, used on every fourth chatter turn.
     */
    private val lokyBonitas = listOf(
        "La música es el idioma del alma",
        "Hoy es un buen día para sonreír",
        "Donde hay música, hay alegría",
        "Que nunca te falte una buena canción",
        "La vida suena mejor con una sonrisa",
        "Sigue brillando, campeón",
        "Tu alegría es tu mejor canción",
        "Cada día trae su propia melodía",
        "Eres más fuerte de lo que crees",
        "Un corazón alegre suena mejor"
    )
    /**
     * Last kind-phrase index, used the same way as lokyLastIdx.
     */
    private var lokyLastBonita = -1

    /**
     * The finally block reschedules the tick, so an exception in tickLoky is logged without
     * stopping the loop; only onDestroy's handler clear ends it.
     */
    private val danceWatch = object : Runnable {
        override fun run() {
            try { tickLoky() } catch (e: Exception) {
                logLoky("error en el reloj: ${e.javaClass.simpleName}: ${e.message}")
            } finally { danceHandler.postDelayed(this, 700) }
        }
    }

    // Charla cada 7 s mientras no esté reaccionando a la música; una de cada cuatro es bonita.
    private val lokyChatterLoop = object : Runnable {
        override fun run() {
            try {
                // Chatter pauses during a reaction, because tickLoky then says a nag phrase itself
                // every six ticks.
                if (!lokyReactionShown) {
                    // Turns 4, 8, 12 and so on pick a kind phrase; turns 1 to 3 pick nag phrases.
                    lokyChatterIdx++
                    if (lokyChatterIdx % 4 == 0) lokyBonitaNext() else lokySpeakNext()
                }
            } catch (e: Exception) {
                logLoky("error en la charla: ${e.javaClass.simpleName}: ${e.message}")
            } finally { danceHandler.postDelayed(this, 7000) }
        }
    }

    private val blinkLoop = object : Runnable {
        override fun run() {
            blink()
            // On about one run in four a second blink follows after 340 ms; it cancels the first
            // 480 ms blink midway and closes the lids again.
            if (Math.random() < 0.25) {
                blinkHandler.postDelayed({ blink() }, 340) // a veces parpadea doble
            }
            // The next run comes 2.4 to 4.6 s later.
            blinkHandler.postDelayed(this, 2400 + (Math.random() * 2200).toLong())
        }
    }
    private val charmLoop = object : Runnable {
        override fun run() {
            // 62% of runs blink, and about 35% of those also hop (roughly 22% overall); the other
            // 38% only hop, and no hop happens while dancing. The next run comes 5.2 to 9.8 s
            // later.
            if (Math.random() < 0.62) {
                blink()
                if (Math.random() < 0.35 && !dancing) lokyHop() // a veces salta tras parpadear
            } else if (!dancing) lokyHop()
            blinkHandler.postDelayed(this, 5200 + (Math.random() * 4600).toLong())
        }
    }

    /** Reloj de Loky: baila con la música y habla cuando se detiene o no arranca. */
    private fun tickLoky() {
        // Read once, so every rule below sees the same playback state within this tick.
        val playing = MusicService.isPlaying()
        if (playing && !dancing && !lokyReduced) startDance()
        if (!playing && dancing) stopDance()
        if (playing) lokyHeardMusic = true
        // Music stopped: it was playing on the last tick but not now, and it has been heard at
        // least once. The latch blocks repeats until playback resumes.
        if (!playing && lokySawPlaying && lokyHeardMusic && !lokyReactionShown) {
            lokyReactionShown = true
            lokyStartSpeaking()
        }
        // Counted before the check below, so it can fire on the third tick if nothing has played
        // yet and MusicService.currentTitle() is not blank.
        lokyOpenTicks++
        if (!playing && !lokyHeardMusic && !lokyReactionShown && lokyOpenTicks >= 3 &&
            MusicService.currentTitle().isNotBlank()
        ) {
            lokyReactionShown = true
            lokyStartSpeaking()
        }
        // Playback has just resumed after a reaction: the latch is cleared, and the instant
        // greeting also cancels any nag typing.
        if (playing && !lokySawPlaying && lokyReactionShown) {
            lokyReactionShown = false
            lokyBubbleSay("¡Hola! ¡Qué bueno verte!")
        }
        // While silent and reacting, every sixth tick says a new nag phrase; any other state
        // resets the count.
        if (!playing && lokyReactionShown) {
            lokySayTicks++
            if (lokySayTicks >= 6) {
                lokySayTicks = 0
                lokySpeakNext()
            }
        } else {
            lokySayTicks = 0
        }
        // Saved last, so the edge checks above compare this tick with the previous one.
        lokySawPlaying = playing
    }

    private fun lokyStartSpeaking() {
        lokySayTicks = 0
        // Marks phrase 0 as said, so the first random follow-up skips it.
        lokyLastIdx = 0
        lokyTypeSay(lokyPhrases[0])
    }

    private fun lokySpeakNext() {
        // A random index that repeats the last one moves to the next index and wraps; with 12
        // phrases and a last index of 11, a draw of 11 becomes 0.
        var n = lokyPhrases.indices.random()
        if (lokyPhrases.size > 1 && n == lokyLastIdx) n = (n + 1) % lokyPhrases.size
        lokyLastIdx = n
        lokyTypeSay(lokyPhrases[n])
    }

    private fun lokyBonitaNext() {
        var n = lokyBonitas.indices.random()
        // Same repeat-avoidance as lokySpeakNext, over the kind phrases.
        if (lokyBonitas.size > 1 && n == lokyLastBonita) n = (n + 1) % lokyBonitas.size
        lokyLastBonita = n
        lokyTypeSay(lokyBonitas[n])
    }

    /** Teclea la frase letra a letra en la burbuja (de golpe si se reduce la animación). */
    private fun lokyTypeSay(phrase: String) {
        logLoky("dice: $phrase")
        val tv = cloudText ?: return
        // Claiming a new generation invalidates any older typing runnable, which checks gen before
        // each letter.
        lokyTypeGen++
        val gen = lokyTypeGen
        popCloud()
        // Hops with each new phrase unless dancing.
        if (!dancing) lokyHop()
        if (Neon.animationsReduced(this)) {
            tv.text = phrase
            return
        }
        var i = 0
        val step = object : Runnable {
            override fun run() {
                // Stops once lokyBubbleSay, a newer lokyTypeSay or onDestroy has bumped the
                // counter.
                if (gen != lokyTypeGen) return
                i++
                tv.text = phrase.substring(0, i.coerceAtMost(phrase.length))
                // 34 ms per letter, so a 20-letter phrase finishes in about 0.68 s.
                if (i < phrase.length) tv.postDelayed(this, 34)
            }
        }
        tv.post(step)
    }

    /** Saltito corto de Loky entero. */
    private fun lokyHop() {
        val wrapV = danceWrap ?: return
        if (Neon.animationsReduced(this)) return
        // Cancelling first keeps quick hops from stacking their offsets; it also cuts a dance's
        // ease back to rest, so the rise finishes that ease too.
        wrapV.animate().cancel()
        // Rises 9 dp in 150 ms while resetting rotation, X offset and scale, then drops back with
        // an overshoot over 320 ms.
        wrapV.animate().translationY(-dp(9).toFloat()).rotation(0f).translationX(0f).scaleX(1f).scaleY(1f)
            .setDuration(150).withEndAction {
            wrapV.animate().translationY(0f).setDuration(320)
                .setInterpolator(OvershootInterpolator(2.2f)).start()
        }.start()
    }

    /** Cierra y abre los párpados. */
    private fun blink() {
        val l = lidLeft ?: return
        val r = lidRight ?: return
        blinkAnim?.cancel()
        // Keyframes 0, 1, 1, 0 are evenly spaced over 480 ms: about 160 ms closing, 160 ms shut
        // and 160 ms opening. Scale 0 means the lid is hidden.
        blinkAnim = ValueAnimator.ofFloat(0f, 1f, 1f, 0f).apply {
            duration = 480
            addUpdateListener { a ->
                val v = a.animatedValue as Float
                l.scaleY = v
                r.scaleY = v
            }
            start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeUtil.applyMainTheme(this)
        // The transparent background lets the screen behind show through; it is blurred below on
        // Android 12+.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Desenfoca lo que hay detrás de la ventana en Android 12+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            val attrs = window.attributes
            attrs.blurBehindRadius = dp(28)
            // Dim is zeroed so that only the blur changes how the screen behind looks.
            attrs.dimAmount = 0f
            window.attributes = attrs
        }

        val root = FrameLayout(this)
        // The mascot square is 44% of the screen width; 1080 px wide gives 475 px.
        val stageSize = (resources.displayMetrics.widthPixels * 0.440).toInt()

        // Capa que se mueve entera al bailar y saltar.
        val wrap = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(stageSize, stageSize, Gravity.CENTER)
        }
        danceWrap = wrap

        // Inner layer that floats and breathes; the lids sit inside it so they move with the face
        // image.
        val stage = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        stage.addView(ImageView(this).apply {
            setImageResource(R.drawable.loky)
            contentDescription = null
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })
        // Dos párpados ovalados sobre la cara para el parpadeo.
        lidLeft = makeLid(stageSize, cx = 0.445f, cy = 0.510f, w = 0.210f, h = 0.225f)
        // Lid centres and sizes are fractions of the stage, so the lids scale with stageSize.
        lidRight = makeLid(stageSize, cx = 0.732f, cy = 0.475f, w = 0.180f, h = 0.224f)
        stage.addView(lidLeft)
        stage.addView(lidRight)

        wrap.addView(stage)

        root.addView(wrap)

        // Burbuja de diálogo sobre Loky, algo corrida a la derecha.
        val cloud = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
                // In a centred FrameLayout child the bottom margin shifts the bubble up by its
                // full amount, placing the bubble's centre 4 dp above the mascot's top edge;
                // leftMargin shifts it 48 dp right.
                bottomMargin = stageSize / 2 + dp(4)
                leftMargin = dp(48)
            }
            alpha = 0f; scaleX = 0.5f; scaleY = 0.5f   // invisible al nacer
        }
        cloudText = TextView(this).apply {
            text = "¡Hola! ¡Qué bueno verte!"; textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#22304A")); gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = dp(17).toFloat(); setColor(Color.WHITE)   // fondo SÓLIDO blanco
                setStroke(dp(1), Color.parseColor("#D9E2F0")) // borde sutil
            }
            setPadding(dp(15), dp(9), dp(15), dp(9))
        }
        // Wrap content: a match-parent child would not count toward the bubble's own width.
        cloud.addView(cloudText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        cloud.addView(View(this).apply {          // puntitos de cómic debajo, escalonados
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
            // Negative left margins pull the dots left of the bubble's centre, the smaller one
            // farther, to form a staggered trail.
            layoutParams = LinearLayout.LayoutParams(dp(11), dp(11)).apply { topMargin = dp(3); leftMargin = -dp(36) }
        })
        cloud.addView(View(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
            layoutParams = LinearLayout.LayoutParams(dp(7), dp(7)).apply { topMargin = dp(2); leftMargin = -dp(50) }
        })
        root.addView(cloud)
        cloudView = cloud

        setContentView(root)
        ThemeUtil.applySystemBars(this, true)

        // The full path adds the stage float, the bubble's entrance and its drift; both branches
        // start the same blink and charm loops.
        if (!Neon.animationsReduced(this)) {
            val ease = AccelerateDecelerateInterpolator()
            // Vaivén suave arriba/abajo y un respiro sutil.
            floatAnim = AnimatorSet().apply {
                // The 2300 ms float and the 2900 ms breathing have different periods, so their
                // combined motion drifts out of phase.
                playTogether(
                    ObjectAnimator.ofFloat(stage, "translationY", 0f, -dp(12).toFloat()).apply {
                        duration = 2300; repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.REVERSE; interpolator = ease
                    },
                    ObjectAnimator.ofFloat(stage, "scaleX", 1f, 1.030f).apply {
                        duration = 2900; repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.REVERSE; interpolator = ease
                    },
                    ObjectAnimator.ofFloat(stage, "scaleY", 1f, 1.030f).apply {
                        duration = 2900; repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.REVERSE; interpolator = ease
                    }
                )
                start()
            }
            blinkHandler.postDelayed(blinkLoop, 1500)
            blinkHandler.postDelayed(charmLoop, 4000)
            cloudView?.let { c ->               // aparece con rebote y luego flota suave
                c.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(550).setDuration(420)
                    .setInterpolator(OvershootInterpolator(1.6f)).start()
                // The drift starts at 1100 ms, after the entrance (550 ms delay plus 420 ms) has
                // ended at 970 ms.
                cloudAnim = ObjectAnimator.ofFloat(c, "translationY", 0f, -dp(5).toFloat()).apply {
                    duration = 2600; repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE; interpolator = ease; startDelay = 1100; start()
                }
            }
        } else {
            // The bubble appears at once; blinks still run, and lokyHop and popCloud check the
            // setting themselves.
            cloudView?.let { it.alpha = 1f; it.scaleX = 1f; it.scaleY = 1f }
            blinkHandler.postDelayed(blinkLoop, 1500)
            blinkHandler.postDelayed(charmLoop, 4000)
        }

        // Charla + reacción a la música.
        lokyReduced = Neon.animationsReduced(this)
        // The watch starts at 900 ms and the chatter at 2000 ms, both on danceHandler.
        danceHandler.postDelayed(danceWatch, 900)      // bailar + reaccionar a la canción
        danceHandler.postDelayed(lokyChatterLoop, 2000)
        logLoky("abre, animaciones=${if (lokyReduced) "reducidas" else "completas"}")

        // Salvaguarda: si la animación de entrada se trabara, la burbuja aparece sola.
        root.postDelayed({
            // If the entrance has not reached full alpha by 1.5 s, well past its expected 970 ms
            // end, the bubble is snapped fully visible.
            cloudView?.let { c -> if (c.alpha < 1f) { c.alpha = 1f; c.scaleX = 1f; c.scaleY = 1f } }
        }, 1500)

        // Cualquier toque cierra Loky y vuelve a la app.
        root.setOnClickListener { finish() }
    }

    private fun startDance() {
        val wrap = danceWrap ?: return
        dancing = true
        // Posted so the height is laid out; a bottom pivot makes the sway and squash rock around
        // the mascot's base.
        wrap.post { wrap.pivotY = wrap.height.toFloat() }
        val dpv = resources.displayMetrics.density
        // Each 1876 ms cycle makes hops of 20, 9, 24 and 9 dp, across eight evenly timed segments
        // of about 234 ms.
        val bounce = ObjectAnimator.ofFloat(wrap, "translationY",
            0f, -20f * dpv, 0f, -9f * dpv, 0f, -24f * dpv, 0f, -9f * dpv, 0f).apply {
            duration = 1876; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        // The 938 ms half-period is half the bounce cycle, so the rotation reverses in step with
        // the hops.
        val sway = ObjectAnimator.ofFloat(wrap, "rotation", -7f, 7f).apply {
            duration = 938; repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator()
        }
        val slide = ObjectAnimator.ofFloat(wrap, "translationX",
            0f, -11f * dpv, 0f, 11f * dpv, 0f).apply {
            duration = 1876; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        // Twice per bounce cycle the height dips to 0.92 while the width grows to 1.06, then
        // reverses with 1.03 and 0.97.
        val squashY = ObjectAnimator.ofFloat(wrap, "scaleY", 1f, 0.92f, 1.03f, 1f).apply {
            duration = 938; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        val squashX = ObjectAnimator.ofFloat(wrap, "scaleX", 1f, 1.06f, 0.97f, 1f).apply {
            duration = 938; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        danceAnim = AnimatorSet().apply {
            playTogether(bounce, sway, slide, squashY, squashX)
            start()
        }
    }

    private fun stopDance() {
        dancing = false
        // Cancelling leaves the wrap wherever the dance stopped; the 220 ms ease below returns
        // every danced property to rest.
        danceAnim?.cancel()
        danceAnim = null
        danceWrap?.animate()?.rotation(0f)?.translationY(0f)?.translationX(0f)?.scaleY(1f)?.scaleX(1f)
            ?.setDuration(220)?.start()
    }

    /** Párpado ovalado centrado en (cx, cy), en fracciones del escenario, del color de la piel cercana. */
    private fun makeLid(stageSize: Int, cx: Float, cy: Float, w: Float, h: Float): View {
        // Lids are 8% wider and 4% taller than the eye fraction; with a stageSize of 475 and w of
        // 0.210, lidW is 107 px.
        val lidW = (1.08f * w * stageSize).toInt()
        val lidH = (1.04f * h * stageSize).toInt()
        val left = (stageSize * cx - lidW / 2f).toInt()
        val top = (stageSize * cy - lidH / 2f).toInt()
        val color = faceColorNear(cx, cy, w, h)
        return View(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
            layoutParams = FrameLayout.LayoutParams(lidW, lidH).apply {
                gravity = Gravity.TOP or Gravity.START
                leftMargin = left
                topMargin = top
            }
            // The top pivot and a scaleY of 0 hide the lid, so a blink grows it downward from its
            // top edge.
            pivotY = 0f
            scaleY = 0f
        }
    }

    /** Toma el color más oscuro y opaco encima o al costado del ojo; si no hay, NAVY_SURFACE. */
    private fun faceColorNear(cx: Float, cy: Float, w: Float, h: Float): Int {
        return try {
            // Decodes the mascot drawable on each call, once per lid from makeLid.
            val bmp = BitmapFactory.decodeResource(resources, R.drawable.loky) ?: return Neon.NAVY_SURFACE
            val bw = bmp.width
            val bh = bmp.height
            fun sample(fx: Float, fy: Float): Int {
                // Clamping makes samples outside the image read the nearest border pixel.
                val x = (bw * fx).toInt().coerceIn(0, bw - 1)
                val y = (bh * fy).toInt().coerceIn(0, bh - 1)
                return bmp.getPixel(x, y)
            }
            fun luminance(c: Int): Float =
                (Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f) / 255f
            // Samples above the eye and outward on the eye's side: for cx 0.445 and w 0.210, the
            // side sample is at x 0.2455.
            val above = sample(cx, cy - 0.85f * h)
            val side = sample(if (cx < 0.5f) cx - 0.95f * w else cx + 0.95f * w, cy)
            // Keeps only samples with alpha above 200 and luminance under 0.45, then picks the
            // darker one; if neither qualifies, NAVY_SURFACE is used.
            val candidates = listOf(above, side).filter { Color.alpha(it) > 200 && luminance(it) < 0.45f }
            val picked = candidates.minByOrNull { luminance(it) }
            // Recycled before returning; the early return on a null decode has no bitmap to free.
            bmp.recycle()
            picked ?: Neon.NAVY_SURFACE
        } catch (e: Exception) {
            Neon.NAVY_SURFACE
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch-down is consumed and ends the screensaver before any view receives it.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            finish()
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun finish() {
        super.finish()
        // Called right after super.finish so the fade replaces the default close transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onDestroy() {
        // The bump stops any typing runnable still queued on the TextView, which the handler
        // clears below do not reach.
        lokyTypeGen++
        blinkHandler.removeCallbacksAndMessages(null)
        blinkAnim?.cancel()
        blinkAnim = null
        floatAnim?.cancel()
        floatAnim = null
        danceHandler.removeCallbacksAndMessages(null)
        danceAnim?.cancel()
        danceAnim = null
        cloudAnim?.cancel()
        cloudAnim = null
        IdleWatcher.onSaverClosed()
        super.onDestroy()
    }

    /**
     * Converts dp to pixels and truncates; 9 dp at density 2.75 gives 24 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
