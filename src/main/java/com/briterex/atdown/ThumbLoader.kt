package com.briterex.atdown

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Descarga y decodifica una imagen fuera del hilo principal; llama de vuelta en él, con null si falla. */
object ThumbLoader {
    fun load(url: String?, cb: (Bitmap?) -> Unit) {
        if (url == null) cb(null)
        else YtClient.async(null, cb) { YtClient.fetch(url) { BitmapFactory.decodeStream(it) } }
    }
}
