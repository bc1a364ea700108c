package com.briterex.atdown

import android.media.audiofx.Visualizer
import kotlin.math.max
import kotlin.math.sqrt

// ── Visualizador: el halo de la carátula sigue a los graves ────────────────
// Toma la magnitud máxima de los bins 2-7 del FFT y la convierte en el nivel
// del halo (vizLevel).
class GlowVisualizerListener(private val activity: AudioPlayerActivity) : Visualizer.OnDataCaptureListener {

    override fun onWaveFormDataCapture(vis: Visualizer?, wf: ByteArray?, rate: Int) {}

    override fun onFftDataCapture(vis: Visualizer?, fft: ByteArray?, rate: Int) {
        val f = fft ?: return
        if (f.size < 16) return
        // Pares [re,im] por bin; magnitud normalizada a 128
        var peak = 0f
        var k = 2
        // Bin k sits at bytes 2k and 2k+1, and the bound check keeps short arrays in range.
        while (k <= 7 && k * 2 + 1 < f.size) {
            val re = f[k * 2].toInt()
            val im = f[k * 2 + 1].toInt()
            val m = sqrt((re * re + im * im).toDouble()).toFloat() / 128f
            if (m > peak) peak = m
            k++
        }
        // Solo por encima del umbral 0.45 sube el nivel (ataque instantáneo);
        // si no, decae un 20 % por captura.
        val target = ((peak - 0.45f) / 0.55f).coerceIn(0f, 1f)
        activity.vizLevel = max(target, activity.vizLevel * 0.80f)
        val p = activity.vizLevel
        // Posted so that applyGlowLevel runs on the view's thread, and p fixes the level from this
        // capture.
        activity.coverGlow?.post { activity.applyGlowLevel(p) }
    }
}
