/*
 * Shows YouTube search results for the "yt_query" extra. onCreate builds a scrolling column with a
 * heading and a status line, then YtClient.search fetches off the main thread. Its callback, back
 * on the main thread, either reports no results or hides the status and adds one row per song.
 */
package com.briterex.atdown

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Resultados de YouTube para "yt_query"; tocar uno reproduce la lista desde él y abre el reproductor. */
class YoutubeSearchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtil.applyMainTheme(this)
        YtClient.init(this)
        val pal = Neon.palette(this)
        // A missing extra becomes an empty query, so the heading shows empty quotes and the search
        // still runs.
        val q = intent.getStringExtra("yt_query")?.trim().orEmpty()
        val d = { v: Int -> Neon.dp(this, v) }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d(16), d(20), d(16), d(24))
        }
        col.addView(TextView(this).apply {
            text = "Resultados para «$q»"
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(pal.textPrimary)
            setPadding(0, 0, 0, d(10))
        })
        val status = TextView(this).apply {
            text = "Buscando…"
            textSize = 14f
            setTextColor(pal.textSecondary)
        }
        col.addView(status)
        setContentView(ScrollView(this).apply {
            background = Neon.screenBackground(this@YoutubeSearchActivity)
            isFillViewport = true
            addView(col)
        })
        ThemeUtil.applySystemBars(this, false)

        // The callback can land after the screen has closed, so it checks isDestroyed before
        // touching any view.
        YtClient.search(q) { results ->
            if (isDestroyed) return@search
            if (results.isEmpty()) {
                status.text = "No se encontraron resultados"
                return@search
            }
            status.visibility = View.GONE
            // k is the row's position in results, so a tap replaces the queue with the whole
            // result list and starts at that song, leaving the later results queued for next.
            results.forEachIndexed { k, item ->
                col.addView(MainActivity.trackRow(this, pal, item, true).apply {
                    setOnClickListener {
                        MusicService.playList(this@YoutubeSearchActivity, results, k)
                        startActivity(Intent(this@YoutubeSearchActivity, AudioPlayerActivity::class.java))
                        ScreenAnim.forward(this@YoutubeSearchActivity)
                    }
                })
            }
        }
    }
}
