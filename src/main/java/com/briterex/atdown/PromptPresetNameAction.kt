/*
 * Opens the activity's preset-name prompt when invoked, handing it a SaveUserPresetAction built
 * from the same EQ widgets, limits and palette. The prompt decides what happens next. If it
 * invokes that action with a name, the action saves and applies the preset and then redraws the
 * controls and chips.
 */
package com.briterex.atdown

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import java.util.ArrayList

internal class PromptPresetNameAction(private val activity: AudioPlayerActivity,
                                     private val bassPair: Pair<SeekBar, TextView>,
                                     private val virtPair: Pair<SeekBar, TextView>,
                                     private val bandSeeks: ArrayList<SeekBar>,
                                     private val minL: Int,
                                     private val bandVals: ArrayList<TextView>,
                                     private val modeLabel: TextView,
                                     private val chipsRow: LinearLayout,
                                     private val pal: Neon.Palette) : () -> Unit {

    override operator fun invoke() {
        activity.promptEqPresetName(SaveUserPresetAction(bassPair, virtPair, activity, bandSeeks, minL, bandVals, modeLabel, chipsRow, pal))
    }
}
