/*
 * Checks that DomainManager fetches /api/cdnurl.php when the cached config is 13 hours old but not
 * when it is 11 hours old, and that the fetch stores the tts, service and content domains. It also
 * checks that failed fetches change neither the stored content domain nor cache_time. Before each
 * test the config URL system property is pointed at the TestServer, and afterwards it is put back.
 */
package code.name.tingzaobaocom.network

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test

class DomainConfigTest : ServerTest() {
    private val hour = 3_600_000L

    private val key = "tingzaobao.config_url"
    /**
     * JUnit reads this when it builds the instance for each test, so it holds the value from
     * before pointConfigAtServer runs.
     */
    private val before: String? = System.getProperty(key)

    @Before fun pointConfigAtServer() { System.setProperty(key, server.url) }

    // Other tests set the property once per JVM, so its earlier value comes back.
    @After fun restoreConfigUrl() { if (before == null) System.clearProperty(key) else System.setProperty(key, before) }

    /**
     * Backdates cache_time by ms so the cache looks that old.
     */
    private fun setCacheAge(ms: Long) = DomainManager.prefs.edit().putLong("cache_time", System.currentTimeMillis() - ms).commit()

    @Test fun configIsFetchedOnlyPastTwelveHours() = runBlocking {
        server["/api/cdnurl.php"] = """{"success":true,"data":{"urls":[{"url":"T"}],"service_domains":[{"url":"S"}],"content_domains":[{"url":"C"}]}}"""
        setCacheAge(11 * hour)
        DomainManager.initializeDomains()
        assertEquals(server.url, AppConfig.getInstance(app).getString("content_domain"))
        setCacheAge(13 * hour)
        DomainManager.initializeDomains()
        assertEquals(listOf("T", "S", "C"), listOf("tts_url", "service_domain", "content_domain").map { AppConfig.instance!!.getString(it) })
        assertEquals(listOf("/api/cdnurl.php"), server.requests)
    }

    @Test fun failuresKeepTheOldConfig() {
        // A null body registers no page, so the server answers 404.
        for (body in listOf(null, """{"success":false}""", "not json")) {
            if (body != null) server["/api/cdnurl.php"] = body
            assertFalse(DomainManager.fetchDomainConfig())
        }
        assertEquals(server.url, AppConfig.getInstance(app).getString("content_domain"))
        assertEquals(0L, DomainManager.prefs.getLong("cache_time", 0))
    }
}
