package com.briterex.atdown

import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView

/** Applies the loaded cover to the mini player if the same track is still
 * playing. */
class MiniCoverCallback(private val uri: Uri, private val iv: ImageView) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        // The track may have changed while the cover loaded. Then the current image stays.
        if (bmp != null && MusicService.currentUri() == uri) {
            // Remove any tint and padding so the bitmap fills the view with its own colors.
            iv.clearColorFilter()
            iv.setPadding(0, 0, 0, 0)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.setImageBitmap(bmp)
        }
    }
}
