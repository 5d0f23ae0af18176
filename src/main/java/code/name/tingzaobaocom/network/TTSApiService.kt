/*
 * Turns text into a WAV file by calling the text-to-speech endpoint configured as tts_url, and
 * caches every result in a tts_cache folder under the service's cache directory. getAudioStream
 * returns a File when the audio is cached or freshly downloaded. It returns null for blank text, a
 * missing URL, a failed request or a failed rename.
 */
package code.name.tingzaobaocom.network

import code.name.tingzaobaocom.service.MusicService
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class TTSApiService(service: MusicService) {
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * The folder is created once, when the service is constructed, and its files persist across
     * calls.
     */
    private val cacheDir = File(service.cacheDir, "tts_cache").apply { if (!exists()) mkdirs() }
    private val settings = AppConfig.getInstance(service)

    suspend fun getAudioStream(text: String): Any? = withContext(Dispatchers.IO) {
        if (text.isBlank()) return@withContext null
        // The audio is kept under the MD5 of the text, so a repeat is answered without a request.
        val name = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        val file = File(cacheDir, "$name.wav")
        if (file.exists()) return@withContext file
        // The URL is checked only after the cache lookup, so cached audio is still returned when
        // no URL is configured.
        val ttsUrl = settings.getString("tts_url")?.ifBlank { null } ?: return@withContext null
        try {
            // The text is URL-encoded into a single query parameter.
            val request = Request.Builder().url("$ttsUrl?text=${URLEncoder.encode(text, "UTF-8")}").get().build()
            httpClient.newCall(request).execute().use { response ->
                val body = response.body
                if (response.isSuccessful && body != null) {
                    // Written to a temporary file first, so a broken download never counts as cached.
                    val tmp = File(cacheDir, "$name.tmp")
                    tmp.outputStream().use { body.byteStream().copyTo(it) }
                    // When the rename fails, execution falls through to null and the temporary
                    // file stays in the folder.
                    if (tmp.renameTo(file)) return@withContext file
                }
            }
        } catch (e: Exception) {
        }
        // Reached on a non-2xx response, a missing body, a failed rename or any caught exception.
        null
    }
}
