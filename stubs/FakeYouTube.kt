// Stands in for the YouTube service: suggestions, search, related songs, thumbnails and audio streams.
package com.briterex.atdown.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

data class Song(val id: String, val title: String, val artist: String)

class FakeYouTube {
    private var server: HttpServer? = null

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        s.createContext("/") { ex -> ex.use { serve(it) } }
        s.start()
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() { server?.stop(0) }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        val args = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val q = args["q"].orEmpty()
        val song = CATALOG.find { it.id == (args["id"] ?: path.split('/').getOrNull(2)) }  // ?id= or /vi/<id>/
        when {
            path == "/complete/search" -> json(ex, JSONArray().put(q).put(JSONArray(
                CATALOG.flatMap { listOf(it.title, it.artist) }.filter { it.contains(q, true) }.distinct().take(8))))
            path == "/api/search" -> list(ex, CATALOG.filter { it.title.contains(q, true) || it.artist.contains(q, true) })
            song == null -> ex.sendResponseHeaders(404, -1)
            path == "/api/related" -> list(ex, (CATALOG - song).sortedBy { it.artist != song.artist })
            // The thumbnail is a flat single-colour PNG served under the .jpg name, where YouTube
            // serves a JPEG picture.
            path.endsWith("/hqdefault.jpg") -> send(ex, "image/png", ByteArrayOutputStream().also {
                val img = BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB)
                img.setRGB(0, 0, 120, 90, IntArray(10800) { java.awt.Color.HSBtoRGB(CATALOG.indexOf(song) / 12f, 0.6f, 0.9f) }, 0, 120)
                ImageIO.write(img, "png", it) }.toByteArray())
            path == "/api/stream" -> {
                // Each stream is one second of 8 kHz, 16-bit mono sine tone whose pitch comes from
                // the song id, not recorded music.
                val hz = 220 + abs(song.id.hashCode() % 660)
                val b = ByteBuffer.allocate(16044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(16036)
                    .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
                    .putShort(2).putShort(16).put("data".toByteArray()).putInt(16000)
                for (i in 0 until 8000) b.putShort((8000 * sin(2 * Math.PI * hz * i / 8000)).toInt().toShort())
                send(ex, "audio/wav", b.array())
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    private fun list(ex: HttpExchange, songs: List<Song>) = json(ex, JSONArray(songs.map {
        JSONObject().put("id", it.id).put("title", it.title).put("artist", it.artist) }))

    private fun json(ex: HttpExchange, a: JSONArray) = send(ex, "application/json", a.toString().toByteArray())

    private fun send(ex: HttpExchange, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
    }

    companion object {
        val CATALOG: List<Song> = mapOf(
            "Luna Callejera" to "Noche de Cobre|Calle del Viento Sur|Faro sin Mar",
            "Los Girasoles de Nadie" to "Girasol Dormido|Tango de la Tetera|Bicicleta de Humo",
            "Marisol Brava" to "Corazón de Tiza|Marea de Limones",
            "Dos Faroles" to "Farol de Medianoche|Lluvia de Papel Picado",
            "Trío Arena" to "Barrio Azul Cobalto|Pañuelo de Arena",
        ).flatMap { (a, ts) -> ts.split('|').map { a to it } }.mapIndexed { i, (a, t) -> Song("atdSong%04d".format(i + 1), t, a) }
    }
}
