/*
 * Seek bar listener for one equalizer band b that turns progress into a level and shows it. Only
 * user drags send the level to the service and refresh the mode label.
 */
package com.briterex.atdown

import android.widget.SeekBar
import android.widget.TextView

class EqBandSeekListener(private val minL: Int,
                         private val valTv: TextView,
                         private val b: Int,
                         private val modeLabel: TextView,
                         ) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar?, p: Int, user: Boolean) {
        // Progress starts at 0, so minL is added back; e.g. minL -1500 and progress 900 give level
        // -600.
        val lvl = minL + p
        valTv.text = AudioPlayerActivity.dbText(lvl)
        // Programmatic progress changes only update the text, so syncing the UI never writes back
        // to the service.
        if (user) {
            MusicService.eqSetBandLevel(b, lvl)
            modeLabel.text = AudioPlayerActivity.modeText()
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar?) {}

    override fun onStopTrackingTouch(sb: SeekBar?) {}
}
