package code.name.tingzaobaocom.network

import code.name.tingzaobaocom.service.MusicService
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The client waits up to 30s to connect or write and 60s to read.
 */
class TTSApiService(service: MusicService) {
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * The tts_cache folder under the service cache dir is created on construction.
     */
    private val cacheDir = File(service.cacheDir, "tts_cache").apply { if (!exists()) mkdirs() }
    private val settings = AppConfig.getInstance(service)

    suspend fun getAudioStream(text: String): Any? = withContext(Dispatchers.IO) {
        if (text.isBlank()) return@withContext null
        null
    }
}
