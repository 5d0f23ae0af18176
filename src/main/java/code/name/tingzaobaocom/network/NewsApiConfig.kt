/*
 * Retry timing and base URLs for news requests.
 */
package code.name.tingzaobaocom.network

import code.name.tingzaobaocom.App

/**
 * allBaseUrls holds at most one URL: a missing or blank content_domain gives an empty list.
 */
object NewsApiConfig {
    // Wait before a ranking page is tried again.
    val retryDelayMs: Int = 1000

    // The loaded content domain; empty until the domain config has one.
    fun allBaseUrls(): List<String> =
        listOfNotNull(AppConfig.getInstance(App.instance!!).getString("content_domain")?.ifBlank { null })
}
