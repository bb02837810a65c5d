/*
 * Sends JSON POST requests for a screen-sharing room's share, heartbeat and leave actions to one
 * of two fixed origins, authenticated with a bearer token. The constructor checks origin, room id
 * and token before any call is made. post runs the blocking call on the IO dispatcher, turns a
 * non-2xx status into Rejected, reads at most 32 KB of body and parses it as JSON. A heartbeat
 * reply carrying a token replaces the stored one, which later requests then send.
 */
package com.evtazo.android

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Ekran paylaşımı için `/media/native/{share,heartbeat,leave}` uçlarının istemcisi.
 */
class ScreenApi(
    val origin: String,
    val roomId: String,
    var token: String
) {
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and surfaces as Rejected.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(6, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    init {
        require(origin in setOf("https://voiceapp.example", "https://www.voiceapp.example"))
        // For example, the id must be "OB-" followed by exactly 16 uppercase letters or digits.
        require(roomId.matches(Regex("OB-[A-Z0-9]{16}")))
        require(token.length in 32..8192)
    }

    class Rejected(val status: Int) : Exception("Yayın izni sona erdi.")

    /** heartbeat yanıtında token dönerse saklanır. */
    suspend fun post(action: String, body: JSONObject = JSONObject()): JSONObject =
        withContext(Dispatchers.IO) {
            /**
             * The action is checked here because it goes straight into the URL path.
             */
            require(action in setOf("heartbeat", "share", "leave"))
            val request = Request.Builder()
                .url("$origin/v1/meydan/rooms/$roomId/media/native/$action")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw Rejected(response.code)
                val input = response.body?.byteStream()
                    ?: error("Yanıt alınamadı.")
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                var total = 0
                // Yanıt en fazla 32 KB okunur.
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    total += read
                    // Eight full 4096-byte reads reach exactly 32,768 and pass, but a ninth
                    // reaches 36,864 and fails with IllegalStateException.
                    check(total <= 32_768)
                    buffer.write(chunk, 0, read)
                }
                // JSONObject throws JSONException if the body is not a JSON object.
                val json = JSONObject(String(buffer.toByteArray(), Charsets.UTF_8))
                // heartbeat yanıtındaki yeni token saklanır.
                if (action == "heartbeat" && json.has("token")) {
                    token = json.getString("token")
                }
                json
            }
        }
}
