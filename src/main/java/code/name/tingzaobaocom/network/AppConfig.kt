/*
 * Singleton reader of the domain config values that DomainManager keeps; a key never saved reads
 * as null.
 */
package code.name.tingzaobaocom.network

import android.content.Context

/**
 * Reads the domain config DomainManager saved (tts_url, service_domain, content_domain).
 */
class AppConfig private constructor() {

    fun getString(key: String): String? = DomainManager.prefs.getString(key, null)

    companion object {
        @JvmStatic
        val instance: AppConfig? = AppConfig()

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): AppConfig = instance!!
    }
}
