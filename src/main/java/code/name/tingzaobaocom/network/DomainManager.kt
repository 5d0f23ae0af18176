/*
 * Shares one OkHttp client and the domain_config preferences, and gives the config host, which a
 * System property can override. prefs is looked up anew on each access and needs App.instance to
 * be set first.
 */
package code.name.tingzaobaocom.network

import android.content.Context
import android.content.SharedPreferences
import code.name.tingzaobaocom.App
import okhttp3.OkHttpClient

/**
 * Loads and keeps the domain config (see initializeDomains and fetchDomainConfig).
 */
object DomainManager {
    val client = OkHttpClient.Builder().build()

    val prefs: SharedPreferences
        get() = App.instance!!.getSharedPreferences("domain_config", Context.MODE_PRIVATE)

    // The config host; the System property tingzaobao.config_url points runs at another one.
    val configUrl: String
        get() = System.getProperty("tingzaobao.config_url") ?: "https://www.config-host.example"
}
