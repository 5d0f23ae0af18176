/*
 * Wraps a jsoup connection. Set the options and optionally call prepare and timeout, then
 * fetchDocument applies the options and runs a GET; the options are read only in fetchDocument.
 */
package code.name.tingzaobaocom.util

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Page downloads through jsoup.
 */
object HttpUtil {
    @JvmStatic
    fun connect(url: String) = Connection(url)

    class Connection(url: String) {
        private val connection = Jsoup.connect(url)
        val options = Options()

        class Options {
            var ignoreContentType = false
            var ignoreHttpErrors = false
            var followRedirects = true
        }

        // Asks as a desktop browser.
        fun prepare() {
            connection.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
        }

        fun timeout(ms: Int) {
            connection.timeout(ms)
        }

        // Throws on failure; with ignoreHttpErrors off, a non-success status throws too.
        fun fetchDocument(): Document = connection
            .ignoreContentType(options.ignoreContentType)
            .ignoreHttpErrors(options.ignoreHttpErrors)
            .followRedirects(options.followRedirects)
            .get()
    }
}
