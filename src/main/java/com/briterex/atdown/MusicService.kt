package com.briterex.atdown

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.net.Uri
import android.os.IBinder
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reproductor en segundo plano: una cola de canciones, un solo MediaPlayer y el ecualizador.
 * El estado y las llamadas viven en el companion, como los usan las pantallas.
 */
class MusicService : Service() {

    data class TrackItem(
        val uri: Uri,
        val title: String,
        val artist: String?,
        val thumbUrl: String?,
        val artUrl: String?,
    )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    companion object {
        private const val KEY_EQ_PRESETS = "eq_presets_json"

        private val queue = ArrayList<TrackItem>()
        private var index = -1
        private var player: MediaPlayer? = null
        private var prepared = false
        private var extending = false

        private var eq: Equalizer? = null
        private var bass: BassBoost? = null
        private var virt: Virtualizer? = null
        private var bassLevel = 0
        private var virtLevel = 0
        private var activeDevice = -1
        private var activeUser: String? = null

        /** An online item plays from its web address; anything else is local. */
        internal fun isOnline(item: TrackItem) = item.uri.scheme?.startsWith("http") == true

        /** One player for every song, so its audio session and the effects on it stay. */
        private fun ensurePlayer(): MediaPlayer = player ?: MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            setOnPreparedListener { mp ->
                prepared = true
                mp.start()
                noteStarted()
            }
            setOnCompletionListener { next() }
            player = this
        }

        private fun noteStarted() {
            val ctx = YtClient.app ?: return
            val item = currentItem() ?: return
            if (FavoritesStore.notePlay(ctx, item, isOnline(item))) {
                Toast.makeText(ctx, "«${item.title}» se unió a tus favoritos", Toast.LENGTH_SHORT).show()
            }
        }

        private fun playAt(i: Int) {
            if (i !in queue.indices) return
            index = i
            val item = queue[i]
            val mp = ensurePlayer()
            prepared = false
            mp.reset()
            try {
                val id = YtClient.idOf(item.uri)
                mp.setDataSource(if (id != null) YtClient.streamUrl(id) else item.uri.toString())
                mp.prepareAsync()
            } catch (e: Exception) {
                mp.reset()
            }
        }

        /** Plays [items] from [index], replacing the queue, and starts the service. */
        fun playList(ctx: Context, items: List<TrackItem>, index: Int) {
            YtClient.init(ctx)
            if (items != queue) {
                queue.clear()
                queue.addAll(items)
            }
            ctx.startService(Intent(ctx, MusicService::class.java))
            playAt(index)
        }

        fun togglePlay() {
            val mp = player
            when {
                mp == null || !prepared -> playAt(index)
                mp.isPlaying -> mp.pause()
                else -> mp.start()
            }
        }

        fun next() = playAt(index + 1)

        /** The song before; on the first one, it starts again. */
        fun previous() = playAt((index - 1).coerceAtLeast(0))

        fun isPlaying(): Boolean = prepared && player?.isPlaying == true
        fun currentTitle(): String = currentItem()?.title ?: ""
        fun currentUri(): Uri? = currentItem()?.uri
        fun currentItem(): TrackItem? = queue.getOrNull(index)
        fun position(): Int = if (prepared) player?.currentPosition ?: 0 else 0
        fun duration(): Int = if (prepared) player?.duration ?: 0 else 0
        fun seekTo(ms: Int) { if (prepared) player?.seekTo(ms) }
        fun queueSnapshot(): List<TrackItem> = queue.toList()
        fun queueIndexNow(): Int = index
        fun audioSessionId(): Int = ensurePlayer().audioSessionId

        /**
         * Appends the songs related to the last queued one that are not queued yet, then tells
         * [cb] how many, on the main thread. A call while one is under way does nothing.
         */
        fun extendQueue(cb: (Int) -> Unit) {
            if (extending) return
            val id = queue.lastOrNull()?.let { YtClient.idOf(it.uri) } ?: return
            extending = true
            YtClient.related(id) { found ->
                val queued = queue.mapTo(HashSet()) { it.uri }
                val fresh = found.filter { queued.add(it.uri) }
                queue.addAll(fresh)
                extending = false
                cb(fresh.size)
            }
        }

        // ── Ecualizador ──────

        /** The effects on the player's session, made once; null where the device has none. */
        private fun effects(): Equalizer? {
            if (eq == null) try {
                val session = audioSessionId()
                eq = Equalizer(0, session).apply { enabled = true }
                bass = BassBoost(0, session).apply { setStrength(bassLevel.toShort()); enabled = true }
                virt = Virtualizer(0, session).apply { setStrength(virtLevel.toShort()); enabled = true }
            } catch (e: Exception) {
            }
            return eq
        }

        private fun presets(): JSONObject = try {
            JSONObject(YtClient.app?.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
                ?.getString(KEY_EQ_PRESETS, null) ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }

        fun eqBandCount(): Int = effects()?.numberOfBands?.toInt() ?: 0

        /** Min and max band level, in millibels. */
        fun eqLevelRange(): Pair<Int, Int> =
            effects()?.bandLevelRange?.let { it[0].toInt() to it[1].toInt() } ?: (0 to 0)

        fun eqBandLevel(band: Int): Int = effects()?.getBandLevel(band.toShort())?.toInt() ?: 0

        /** Bass boost strength, 0..1000. */
        fun eqBass(): Int = bassLevel

        /** Virtualizer strength, 0..1000. */
        fun eqVirt(): Int = virtLevel

        fun eqDevicePresets(): List<String> =
            effects()?.let { e -> List(e.numberOfPresets.toInt()) { e.getPresetName(it.toShort()) } } ?: emptyList()

        fun eqUserPresets(): List<String> = presets().keys().asSequence().toList()

        /** The active device preset, or -1. */
        fun eqActiveDevice(): Int = activeDevice

        /** The active saved preset, or null. */
        fun eqActiveUser(): String? = activeUser

        fun eqApplyDevicePreset(i: Int) {
            effects()?.usePreset(i.toShort()) ?: return
            activeDevice = i
            activeUser = null
        }

        fun eqApplyUserPreset(name: String) {
            val p = presets().optJSONObject(name) ?: return
            val levels = p.optJSONArray("levels") ?: JSONArray()
            for (b in 0 until minOf(levels.length(), eqBandCount())) {
                eq?.setBandLevel(b.toShort(), levels.getInt(b).toShort())
            }
            eqSetBass(p.optInt("bass", 0))
            eqSetVirt(p.optInt("virt", 0))
            activeDevice = -1
            activeUser = name
        }

        /** Saves the band levels, bass and virtualizer under [name], replacing a preset of that name. */
        fun eqSaveUserPreset(name: String) {
            val prefs = YtClient.app?.getSharedPreferences("atomdown", Context.MODE_PRIVATE) ?: return
            val levels = JSONArray()
            for (b in 0 until eqBandCount()) levels.put(eqBandLevel(b))
            val all = presets().put(name, JSONObject().put("levels", levels).put("bass", bassLevel).put("virt", virtLevel))
            prefs.edit().putString(KEY_EQ_PRESETS, all.toString()).apply()
        }

        /** A band set by hand leaves any preset: the mode becomes custom. */
        fun eqSetBandLevel(band: Int, level: Int) {
            effects()?.setBandLevel(band.toShort(), level.toShort())
            activeDevice = -1
            activeUser = null
        }

        fun eqSetBass(level: Int) {
            bassLevel = level
            effects()
            bass?.setStrength(level.toShort())
        }

        fun eqSetVirt(level: Int) {
            virtLevel = level
            effects()
            virt?.setStrength(level.toShort())
        }
    }
}
