/*
 * Infinite-scroll listener for the queue list. Near the bottom it asks MusicService to extend the
 * queue, passing a QueueExtendAction that refreshes the dialog once tracks are added.
 */
package com.briterex.atdown

import android.app.Dialog
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView

class QueueScrollListener(private val dialog: Dialog,
                          private val rows: MutableList<MusicService.TrackItem>,
                          private val list: ListView,
                          private val countView: TextView,
                          ) : AbsListView.OnScrollListener {

    override fun onScrollStateChanged(view: AbsListView?, state: Int) {}

    override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
        // Fires when the last visible row is within three of the end; e.g. first 10, visible 7,
        // total 20 gives 17 >= 17. It can fire on every scroll callback while in that zone.
        if (total > 0 && first + visible >= total - 3) {
            MusicService.extendQueue(QueueExtendAction(dialog, rows, list, countView))
        }
    }
}
