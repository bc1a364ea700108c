// Stands in for the phone's media decoder and its audio-effects engine (the equalizer).
package com.briterex.atdown.stubs

import android.media.audiofx.Equalizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowMediaPlayer

object FakeDevice {
    /**
     * Every source reports this three-minute length whatever it holds, whereas a real MediaPlayer
     * reads the length from the media.
     */
    const val SONG_MS = 180_000

    /** Lets MediaPlayer accept any source, each lasting [SONG_MS]. */
    fun install() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(SONG_MS, 0) }
}

/** A 5-band equalizer with four presets, answering Equalizer's parameter calls. */
@Implements(Equalizer::class)
class DeviceEqualizerShadow : ShadowEqualizer() {
    private val levels = ShortArray(5)
    private var preset: Short = 0

    @Implementation
    override fun native_getParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        val p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder())
        val id = p.int
        val i = if (psize >= 8) p.int else 0
        val v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder())
        when (id) {
            // Always five bands, whereas a real Equalizer reports what the device's effect engine
            // offers.
            Equalizer.PARAM_NUM_BANDS -> v.putShort(5)
            Equalizer.PARAM_LEVEL_RANGE -> v.putShort(-1500).putShort(1500)
            Equalizer.PARAM_BAND_LEVEL -> v.putShort(levels[i])
            Equalizer.PARAM_CENTER_FREQ -> v.putInt(CENTRES[i])
            Equalizer.PARAM_BAND_FREQ_RANGE -> v.putInt(EDGES[i]).putInt(EDGES[i + 1])
            Equalizer.PARAM_GET_BAND -> v.putShort(EDGES.indexOfLast { it <= i }.coerceIn(0, 4).toShort())
            Equalizer.PARAM_CURRENT_PRESET -> v.putShort(preset)
            Equalizer.PARAM_GET_NUM_OF_PRESETS -> v.putShort(NAMES.size.toShort())
            Equalizer.PARAM_GET_PRESET_NAME -> v.put(NAMES[i].toByteArray()).put(0)
            else -> return -4
        }
        return v.position()
    }

    @Implementation
    override fun native_setParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        val p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder())
        val v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder())
        when (p.int) {
            Equalizer.PARAM_BAND_LEVEL -> { levels[p.int] = v.short; preset = -1 }
            Equalizer.PARAM_CURRENT_PRESET -> { preset = v.short; PRESETS[preset.toInt()].copyInto(levels) }
            else -> return -4
        }
        return 0
    }

    companion object {
        val CENTRES = intArrayOf(60000, 230000, 910000, 3600000, 14000000)
        val EDGES = intArrayOf(30000, 120000, 460000, 1800000, 7000000, 20000000)
        val NAMES = listOf("Normal", "Rock", "Pop", "Jazz")
        val PRESETS = arrayOf(shortArrayOf(0, 0, 0, 0, 0), shortArrayOf(500, 300, -100, 300, 500),
            shortArrayOf(-100, 200, 500, 100, -200), shortArrayOf(400, 200, -200, 200, 500))
    }
}
