package com.briterex.atdown

import android.graphics.Bitmap
import android.widget.ImageView

/** Shows the loaded thumbnail in an Up Next row. */
class ThumbLoadCallback(private val thumb: ImageView) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        // A null bitmap leaves whatever image the row already shows.
        if (bmp != null) thumb.setImageBitmap(bmp)
    }
}
