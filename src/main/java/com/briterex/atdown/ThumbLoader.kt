package com.briterex.atdown

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

/** Descarga y decodifica una imagen fuera del hilo principal; llama de vuelta en él, con null si falla. */
object ThumbLoader {
    private val main = Handler(Looper.getMainLooper())

    fun load(url: String?, cb: (Bitmap?) -> Unit) {
        if (url == null) { cb(null); return }
        Thread {
            val bmp = try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 8000
                c.readTimeout = 8000
                try { c.inputStream.use { BitmapFactory.decodeStream(it) } } finally { c.disconnect() }
            } catch (e: Exception) {
                null
            }
            main.post { cb(bmp) }
        }.start()
    }
}
