/*
 * Image load callback that puts a downloaded thumbnail into one queue row's holder.
 */
package com.briterex.atdown

import android.graphics.Bitmap

internal class ThumbBitmapCallback(private val holder: AudioPlayerActivity.QueueAdapter.QHolder,
                                  private val thumbUrl: String,
                                  ) : (Bitmap?) -> Unit {

    override operator fun invoke(bmp: Bitmap?) {
        // A failed load yields null and leaves the current image untouched.
        if (bmp == null) return
        // The tag check drops a bitmap that arrives after the thumb was retagged for another URL,
        // as when list rows are reused.
        if (holder.thumb.tag == thumbUrl) holder.thumb.setImageBitmap(bmp)
    }
}
