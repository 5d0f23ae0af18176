/*
 * Downloads the domain configuration JSON from the configured base URL and stores the first TTS,
 * service and content URLs in shared preferences together with a timestamp. It returns true only
 * when the HTTP status is successful and the JSON success flag is true. A non-successful status, a
 * false flag or any exception gives false. The stored cache_time is what initializeDomains
 * compares against when it decides whether to call this again.
 */
package code.name.tingzaobaocom.network

import android.util.Log
import androidx.core.content.edit
import org.json.JSONObject
import okhttp3.Request

/**
 * 从API获取域名配置
 */
internal fun DomainManager.fetchDomainConfig(): Boolean {
    return try {
        Log.d("DomainManager", "开始获取域名配置: $configUrl")

        val builder = Request.Builder()
        builder.url("$configUrl/api/cdnurl.php")
        builder.method("GET", null)
        val request = builder.build()

        // execute() blocks the calling thread, which is why initializeDomains runs this on the IO
        // dispatcher.
        val response = client.newCall(request).execute()

        if (response.isSuccessful) {
            // The body is read fully into a string before the response is closed.
            val responseBody = response.body!!.string()
            response.close()

            val json = JSONObject(responseBody)
            // getBoolean, getJSONObject and getJSONArray throw JSONException when a key is
            // missing, and the outer catch turns that into false.
            if (json.getBoolean("success")) {
                val data = json.getJSONObject("data")

                // 提取域名配置
                var ttsUrl: String? = null
                var serviceDomain: String? = null
                var contentDomain: String? = null

                // 获取TTS URL
                val urls = data.getJSONArray("urls")
                // Only the first entry of each array is used; an empty array leaves the value
                // null, and the previously stored preference is kept.
                if (urls.length() > 0) {
                    ttsUrl = urls.getJSONObject(0).getString("url")
                }

                // 获取服务域名
                val serviceDomains = data.getJSONArray("service_domains")
                if (serviceDomains.length() > 0) {
                    serviceDomain = serviceDomains.getJSONObject(0).getString("url")
                }

                // 获取内容域名
                val contentDomains = data.getJSONArray("content_domains")
                if (contentDomains.length() > 0) {
                    contentDomain = contentDomains.getJSONObject(0).getString("url")
                }

                // 保存配置到缓存
                prefs.edit {
                    ttsUrl?.let { putString("tts_url", it) }
                    serviceDomain?.let { putString("service_domain", it) }
                    contentDomain?.let { putString("content_domain", it) }

                    // The timestamp is written even when all three arrays were empty, so the cache
                    // counts as fresh for the next twelve hours.
                    putLong("cache_time", System.currentTimeMillis())
                }

                Log.d("DomainManager", "域名配置获取成功 - TTS: $ttsUrl, Service: $serviceDomain, Content: $contentDomain")
                return true
            }
        } else {
            Log.e("DomainManager", "域名配置请求失败: ${response.code} ${response.message}")
            response.close()
        }
        false
    } catch (e: Exception) {
        Log.e("DomainManager", "获取域名配置失败: ${e.message}")
        false
    }
}
