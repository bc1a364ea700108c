package com.briterex.atdown

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Cliente pequeño de YouTube: sugerencias, búsqueda, relacionados y las direcciones del audio y
 * de las miniaturas. Trabaja fuera del hilo principal y entrega en él; un fallo da una lista vacía.
 * La dirección base sale del ajuste [PREF_BASE] en las preferencias "atomdown".
 */
object YtClient {
    const val PREF_BASE = "yt_base_url"
    const val DEFAULT_BASE = "https://www.youtube.com"

    /** The application context remembered by [init]; the service reads its preferences too. */
    internal var app: Context? = null
        private set
    private val main = Handler(Looper.getMainLooper())

    /** Remembers the application context, whose preferences hold the base address. */
    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    private fun base(): String =
        app?.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            ?.getString(PREF_BASE, null)?.trimEnd('/') ?: DEFAULT_BASE

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Runs [work] on a background thread and hands its result, or [empty] on failure, to [cb] on the main thread. */
    internal fun <T> async(empty: T, cb: (T) -> Unit, work: () -> T) {
        Thread {
            val r = try { work() } catch (e: Exception) { empty }
            main.post { cb(r) }
        }.start()
    }

    /** Fetches [url] and reads its body with [read]. */
    internal fun <T> fetch(url: String, read: (InputStream) -> T): T {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 8000
        try {
            return c.inputStream.use(read)
        } finally {
            c.disconnect()
        }
    }

    private fun get(url: String): String = fetch(url) { it.bufferedReader().readText() }

    private fun tracks(json: String): List<MusicService.TrackItem> {
        val arr = JSONArray(json)
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            val id = o.getString("id")
            MusicService.TrackItem(Uri.parse("$DEFAULT_BASE/watch?v=$id"), o.optString("title", "Canción"),
                o.optString("artist", "").ifBlank { null }, thumbUrl(id), null)
        }
    }

    fun search(q: String, cb: (List<MusicService.TrackItem>) -> Unit) =
        async(emptyList(), cb) { tracks(get("${base()}/api/search?q=${enc(q)}")) }

    fun related(id: String, cb: (List<MusicService.TrackItem>) -> Unit) =
        async(emptyList(), cb) { tracks(get("${base()}/api/related?id=${enc(id)}")) }

    /** The answer is `[query, [suggestion, …]]`. */
    fun suggestions(q: String, cb: (List<String>) -> Unit) =
        async(emptyList(), cb) {
            val arr = JSONArray(get("${base()}/complete/search?client=firefox&ds=yt&q=${enc(q)}")).getJSONArray(1)
            List(arr.length()) { arr.getString(it) }
        }

    fun streamUrl(id: String): String = "${base()}/api/stream?id=${enc(id)}"

    fun thumbUrl(id: String): String = "${base()}/vi/$id/hqdefault.jpg"

    /** The video id of a watch address, or null. */
    fun idOf(uri: Uri): String? = uri.getQueryParameter("v")
}

/** Sugerencias de búsqueda mientras se escribe. */
object YtSuggestions {
    fun fetch(q: String, cb: (List<String>) -> Unit) = YtClient.suggestions(q, cb)
}
