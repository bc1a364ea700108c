/*
 * Applies a saved user equalizer preset, looked up by its string name rather than an index, when
 * invoked. It then redraws the EQ controls and preset chips from the service's new state, in the
 * same order as the device-preset action.
 */
package com.briterex.atdown

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import java.util.ArrayList

internal class ApplyUserPresetAction(private val name: String,
                                    private val bassPair: Pair<SeekBar, TextView>,
                                    private val virtPair: Pair<SeekBar, TextView>,
                                    private val bandSeeks: ArrayList<SeekBar>,
                                    private val minL: Int,
                                    private val bandVals: ArrayList<TextView>,
                                    private val modeLabel: TextView,
                                    private val chipsRow: LinearLayout,
                                    private val activity: AudioPlayerActivity,
                                    private val pal: Neon.Palette) : () -> Unit {

    override operator fun invoke() {
        // Goes first because refreshEqControls and renderChips take only widgets, so they reflect
        // the new preset only after the service has switched to it.
        MusicService.eqApplyUserPreset(name)
        AudioPlayerActivity.refreshEqControls(bandSeeks, minL, bandVals, modeLabel,
            bassPair.first, bassPair.second, virtPair.first, virtPair.second)
        AudioPlayerActivity.renderChips(chipsRow, bassPair, virtPair, bandSeeks, minL,
            bandVals, modeLabel, activity, pal)
    }
}
