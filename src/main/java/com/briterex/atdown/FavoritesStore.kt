/*
 * Keeps a favorites list, per-song play counts, a set of auto-added keys and a play history, each
 * stored as a JSON string in one private SharedPreferences file. Each call reads and parses the
 * stored string again, edits that copy and writes the whole string back, so nothing is cached in
 * memory. notePlay drives each playback: it records history first, then counts plays and, at
 * AUTO_THRESHOLD, adds an automatic favorite and marks its key as done. Stored JSON that fails to
 * parse reads as empty. All four stores are keyed by keyOf.
 */
package com.briterex.atdown

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Biblioteca de favoritos (también se añaden solos tras varias reproducciones).
 * Persistencia en SharedPreferences como un JSONArray, sin base de datos.
 */
object FavoritesStore {

    private const val PREFS = "atomdown"
    private const val KEY_FAVS = "favorites_json"
    private const val KEY_COUNTS = "fav_play_counts"
    private const val KEY_AUTO_DONE = "fav_auto_done"
    private const val KEY_HISTORY = "play_history_json"

    /** Reproducciones necesarias para auto-añadir. */
    const val AUTO_THRESHOLD = 4

    /**
     * add keeps keys unique in the list; save and all map the fields to the short JSON names k, t,
     * a, u, on, th and au.
     */
    data class Fav(
        val key: String,      // id estable (yt:<videoId> o local:<uri>)
        val title: String,
        val artist: String?,
        val uri: String,
        val online: Boolean,
        val thumb: String?,
        val auto: Boolean,    // se añadió solo tras reproducirla varias veces
    )

    /** Clave estable e independiente del query de búsqueda. */
    fun keyOf(uri: Uri, online: Boolean): String =
        if (online) "yt:" + (youtubeId(uri.toString()) ?: uri.toString()) else "local:$uri"

    private fun youtubeId(page: String): String? {
        val marker = when {
            page.contains("v=") -> "v="
            page.contains("youtu.be/") -> "youtu.be/"
            page.contains("/shorts/") -> "/shorts/"
            else -> return null
        }
        val i = page.indexOf(marker) + marker.length
        // Returns null when the marker is the last thing in the string.
        if (i < marker.length || i >= page.length) return null
        val id = page.substring(i).takeWhile { it.isLetterOrDigit() || it == '-' || it == '_' }
        // An id outside 6..20 characters gives null, and keyOf then uses the whole URI string.
        return id.takeIf { it.length in 6..20 }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun all(ctx: Context): List<Fav> {
        // A missing key returns an empty list without parsing.
        val raw = prefs(ctx).getString(KEY_FAVS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            List(arr.length()) { i ->
                arr.getJSONObject(i).let {
                    // Blank artist and thumb become null, which undoes save writing "" for null.
                    Fav(
                        key = it.getString("k"),
                        title = it.optString("t", "Canción"),
                        artist = it.optString("a", "").ifBlank { null },
                        uri = it.getString("u"),
                        online = it.optBoolean("on", false),
                        thumb = it.optString("th", "").ifBlank { null },
                        auto = it.optBoolean("au", false),
                    )
                }
            }
        } catch (e: Exception) {
            // One bad element empties the whole result; a later add or remove then saves a list
            // built from this empty one.
            emptyList()
        }
    }

    private fun save(ctx: Context, favs: List<Fav>) {
        val arr = JSONArray()
        favs.forEach { f ->
            arr.put(JSONObject().apply {
                put("k", f.key); put("t", f.title); put("a", f.artist ?: "")
                put("u", f.uri); put("on", f.online); put("th", f.thumb ?: "")
                put("au", f.auto)
            })
        }
        // apply() updates the in-memory prefs at once and writes to disk in the background, so the
        // next all() sees the change.
        prefs(ctx).edit().putString(KEY_FAVS, arr.toString()).apply()
    }

    /**
     * Parses the whole stored list on every call.
     */
    fun isFav(ctx: Context, key: String) = all(ctx).any { it.key == key }

    fun add(ctx: Context, fav: Fav) {
        val cur = all(ctx)
        if (cur.any { it.key == fav.key }) return
        // New favorites go first, so the list is newest-first.
        save(ctx, listOf(fav) + cur)
    }

    fun remove(ctx: Context, key: String) {
        // Removing leaves the play count and the auto-done mark, so the song is not auto-added
        // again.
        save(ctx, all(ctx).filterNot { it.key == key })
    }

    /**
     * Registra la canción reproducida y, al llegar a AUTO_THRESHOLD
     * reproducciones, la AÑADE SOLA a favoritos. Devuelve true cuando se
     * auto-añadió.
     */
    fun notePlay(
        ctx: Context,
        item: MusicService.TrackItem,
        online: Boolean,
    ): Boolean {
        // Runs before any early return, so every play reaches the history, favorites included.
        recordHeard(ctx, item, online)
        val key = keyOf(item.uri, online)
        // Favorites and keys already auto-added are not counted.
        if (isFav(ctx, key)) return false
        val done = readAutoDone(ctx)
        if (key in done) return false
        val counts = readCounts(ctx)
        // E.g. a stored count of 3 becomes 4, which reaches AUTO_THRESHOLD, and the song is added;
        // from 2 it becomes 3 and the method returns false.
        val cnt = counts.optInt(key, 0) + 1
        counts.put(key, cnt)
        // Tope de tamaño para que las prefs no crezcan sin límite.
        if (counts.length() > 300) {
            val keys = counts.keys()
            while (counts.length() > 300 && keys.hasNext()) counts.remove(keys.next())
        }
        // Saved before the threshold check, so counts below it persist between plays.
        prefs(ctx).edit().putString(KEY_COUNTS, counts.toString()).apply()
        if (cnt < AUTO_THRESHOLD) return false
        // add returns without saving if the key is already present.
        add(
            ctx,
            Fav(
                key = key,
                title = item.title,
                artist = item.artist,
                uri = item.uri.toString(),
                online = online,
                thumb = item.artUrl ?: item.thumbUrl,
                auto = true,
            ),
        )
        // The done set has no size limit.
        done.add(key)
        val arr = JSONArray(); done.forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_AUTO_DONE, arr.toString()).apply()
        return true
    }

    // ── Canciones más escuchadas ──────

    data class Heard(
        val title: String,
        val artist: String?,
        val uri: String,
        val thumb: String?,
        val plays: Int,
    )

    /** Suma una escucha al historial de canciones. */
    private fun recordHeard(ctx: Context, item: MusicService.TrackItem, online: Boolean) {
        /**
         * The outer catch swallows every error, so a history failure never interrupts notePlay.
         */
        try {
            val key = keyOf(item.uri, online)
            val arr = try {
                JSONArray(prefs(ctx).getString(KEY_HISTORY, "[]"))
            } catch (e: Exception) {
                JSONArray()
            }
            // Linear search by key.
            var found = -1
            for (i in 0 until arr.length()) {
                if (arr.getJSONObject(i).optString("k") == key) { found = i; break }
            }
            val now = System.currentTimeMillis()
            // An existing entry gets its count, timestamp, title and thumb refreshed; artist, uri
            // and online keep their first values.
            if (found >= 0) {
                val e = arr.getJSONObject(found)
                e.put("n", e.optInt("n", 0) + 1)
                e.put("ts", now)
                e.put("t", item.title)
                e.put("th", item.artUrl ?: item.thumbUrl ?: "")
            } else {
                arr.put(JSONObject().apply {
                    put("k", key)
                    put("t", item.title)
                    put("a", item.artist ?: "")
                    put("u", item.uri.toString())
                    put("on", online)
                    put("th", item.artUrl ?: item.thumbUrl ?: "")
                    put("n", 1)
                    put("ts", now)
                })
            }
            // Conserva solo las más reproducidas (tope para no crecer sin límite).
            val sorted = List(arr.length()) { arr.getJSONObject(it) }
                .sortedWith(
                    compareByDescending<JSONObject> { it.optInt("n", 0) }
                        .thenByDescending { it.optLong("ts", 0L) },
                )
                .take(100)
            // Entries are ordered by plays, then by newest ts, and cut to 100; e.g. with 100
            // entries all at n≥2, a new song at n=1 is dropped at once.
            val out = JSONArray(); sorted.forEach { out.put(it) }
            prefs(ctx).edit().putString(KEY_HISTORY, out.toString()).apply()
        } catch (e: Exception) {
        }
    }

    /** Top de canciones más escuchadas (solo online). */
    fun topHeard(ctx: Context, limit: Int): List<Heard> {
        // A missing history returns an empty list.
        val raw = prefs(ctx).getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            // Local entries are excluded before sorting and limiting, using the same order as
            // recordHeard.
            val list = List(arr.length()) { arr.getJSONObject(it) }
                .filter { it.optBoolean("on", false) }
                .sortedWith(
                    compareByDescending<JSONObject> { it.optInt("n", 0) }
                        .thenByDescending { it.optLong("ts", 0L) },
                )
                .take(limit)
            // Blank-uri entries are filtered after take(limit), so the result can be shorter than
            // limit.
            list.map {
                Heard(
                    title = it.optString("t", "Canción"),
                    artist = it.optString("a", "").ifBlank { null },
                    uri = it.optString("u", ""),
                    thumb = it.optString("th", "").ifBlank { null },
                    plays = it.optInt("n", 0),
                )
            }.filter { it.uri.isNotBlank() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Missing or unparsable counts give a fresh empty object.
     */
    private fun readCounts(ctx: Context): JSONObject {
        val raw = prefs(ctx).getString(KEY_COUNTS, null) ?: return JSONObject()
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /**
     * Missing or unparsable data gives an empty mutable set, which notePlay adds to and writes
     * back.
     */
    private fun readAutoDone(ctx: Context): MutableSet<String> {
        val raw = prefs(ctx).getString(KEY_AUTO_DONE, null) ?: return mutableSetOf()
        return try {
            val arr = JSONArray(raw)
            List(arr.length()) { arr.getString(it) }.toMutableSet()
        } catch (e: Exception) {
            mutableSetOf()
        }
    }
}
