/*
 * Receives a preset name from the name prompt and saves the current EQ settings under it. It then
 * makes that preset active and redraws the EQ screen before confirming with a toast. The preset is
 * applied by name straight after saving, so the refreshed controls and chips treat it as the
 * active preset.
 */
package com.briterex.atdown

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import java.util.ArrayList

internal class SaveUserPresetAction(private val bassPair: Pair<SeekBar, TextView>,
                                   private val virtPair: Pair<SeekBar, TextView>,
                                   private val activity: AudioPlayerActivity,
                                   private val bandSeeks: ArrayList<SeekBar>,
                                   private val minL: Int,
                                   private val bandVals: ArrayList<TextView>,
                                   private val modeLabel: TextView,
                                   private val chipsRow: LinearLayout,
                                   private val pal: Neon.Palette) : (String) -> Unit {

    override operator fun invoke(name: String) {
        // Saving must come before applying, because the apply step looks the preset up by this
        // same name.
        MusicService.eqSaveUserPreset(name)
        MusicService.eqApplyUserPreset(name)
        AudioPlayerActivity.refreshEqControls(bandSeeks, minL, bandVals, modeLabel,
            bassPair.first, bassPair.second, virtPair.first, virtPair.second)
        AudioPlayerActivity.renderChips(chipsRow, bassPair, virtPair, bandSeeks, minL,
            bandVals, modeLabel, activity, pal)
        Toast.makeText(activity, "Sonido «$name» guardado", Toast.LENGTH_SHORT).show()
    }
}
