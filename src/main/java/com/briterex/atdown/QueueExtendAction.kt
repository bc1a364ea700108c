/*
 * Runs after a queue extension: it reloads the open queue dialog's rows from a fresh service
 * snapshot and updates the position counter.
 */
package com.briterex.atdown

import android.app.Dialog
import android.widget.ListView
import android.widget.TextView

internal class QueueExtendAction(private val dialog: Dialog,
                                private val rows: MutableList<MusicService.TrackItem>,
                                private val list: ListView,
                                private val countView: TextView,
                                ) : (Int) -> Unit {

    override operator fun invoke(added: Int) {
        // Skipped when nothing was added or the dialog is already dismissed.
        if (added > 0 && dialog.isShowing) {
            val now = MusicService.queueSnapshot()
            rows.clear()
            rows.addAll(now)
            (list.adapter as? AudioPlayerActivity.QueueAdapter)?.notifyDataSetChanged()
            // The index is zero-based, so index 4 with 20 tracks shows "5 de 20".
            countView.text = "${MusicService.queueIndexNow() + 1} de ${now.size}"
        }
    }
}
