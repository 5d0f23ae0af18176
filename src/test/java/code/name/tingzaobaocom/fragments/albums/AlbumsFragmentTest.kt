/*
 * Robolectric tests for the news list screen against one local HttpServer that serves both the
 * domain config and the category list pages. The server starts once per class and is set as the
 * app's config url. Companion state counts list requests, sets their status and can hold replies
 * behind a latch, and reset() restores it before each test. Caches are written straight into
 * ArticleCache with a back-dated time to choose between the fresh and stale paths, and every
 * screen built is destroyed after its test.
 */
package code.name.tingzaobaocom.fragments.albums

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.activities.MainActivity
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.network.DomainManager
import code.name.tingzaobaocom.util.ArticleCache
import code.name.tingzaobaocom.util.theme.ThemeMode
import code.name.tingzaobaocom.util.theme.applyThemeMode
import code.name.tingzaobaocom.util.theme.currentThemeMode
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The news screen against a local site: first category, cache ages and error paths. */
@RunWith(RobolectricTestRunner::class)
class AlbumsFragmentTest {
    companion object {
        /**
         * Counts only /plus/list.php requests, so a test can prove that a fresh cache caused no
         * fetch.
         */
        val listRequests = AtomicInteger()
        /**
         * Status of every reply except config, which is always 200, so the app still learns its
         * domains when lists fail.
         */
        @Volatile var listStatus = 200
        /**
         * A count of zero lets replies through at once. A count of one holds each non-config reply
         * up to 10 s, until the test counts it down.
         */
        @Volatile var gate = CountDownLatch(0)

        // Config API and category list pages (two rows per page, two pages) of one local site.
        @JvmStatic
        @BeforeClass
        fun startServer() {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val base = "http://127.0.0.1:${server.address.port}"
            server.createContext("/") { ex ->
                val q = ex.requestURI.query.orEmpty()
                val body = if (ex.requestURI.path == "/api/cdnurl.php") {
                    """{"success":true,"data":{"urls":[{"url":"$base/tts"}],"service_domains":[{"url":"$base"}],"content_domains":[{"url":"$base"}]}}"""
                } else {
                    if (ex.requestURI.path == "/plus/list.php") listRequests.incrementAndGet()
                    gate.await(10, TimeUnit.SECONDS)
                    // Titles read 网<tid>-<page>-<i>, dated 2024-01-0<i>. For example, tid 1, page
                    // 2, row 1 gives 网1-2-1, linked to /a/121.html.
                    val tid = Regex("tid=(\\d+)").find(q)!!.groupValues[1]
                    val page = Regex("PageNo=(\\d+)").find(q)!!.groupValues[1]
                    "<html><head><meta charset=\"utf-8\"></head><body><div class=\"row reset-row-margin\">" +
                        (1..2).joinToString("") { i ->
                            "<a href=\"$base/a/$tid$page$i.html\"><span class=\"f18 m-eps\">网$tid-$page-$i</span>" +
                                "<span class=\"text-tip-color pdt10\">2024-01-0$i</span></a>"
                        } + "</div></body></html>"
                }.toByteArray()
                val status = if (ex.requestURI.path == "/api/cdnurl.php") 200 else listStatus
                ex.sendResponseHeaders(status, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            // Without a pool the server's single dispatcher thread would block on the gate,
            // holding up the config reply as well.
            server.executor = Executors.newCachedThreadPool()
            server.start()
            System.setProperty("tingzaobao.config_url", base)
        }
    }

    @Before
    fun reset() {
        listRequests.set(0)
        listStatus = 200
        gate = CountDownLatch(0)
        // The app loads the domain config at its start; the screen's base URL comes from it.
        waitFor { DomainManager.prefs.getString("content_domain", null) != null }
    }

    /**
     * Polls for up to 10 s, idling the main looper every 20 ms. Past the deadline check() throws
     * IllegalStateException with "timed out".
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Saves the titles under jiaodian and back-dates news_jiaodian_time by ageMs. 60_000 reads as
     * a minute old and 2 * 60 * 60_000 as two hours old. cache(0) stores an empty list saved just
     * now.
     */
    private fun cache(ageMs: Long, vararg titles: String) {
        ArticleCache.save("jiaodian", titles.map { OnlineArticle(title = it, url = it, content = "2020-01-01") })
        ArticleCache.sharedPreferences.edit()
            .putLong("news_jiaodian_time", System.currentTimeMillis() - ageMs).commit()
    }

    // Screens are destroyed after each test: a night mode change would recreate any left alive.
    private val screens = mutableListOf<ActivityController<MainActivity>>()
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }
    private fun start() = launch().get()
    @After fun destroyScreens() = screens.forEach { it.pause().stop().destroy() }

    // The titles of the laid-out rows.
    private fun MainActivity.rows(): List<String> {
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        if (recycler.visibility != View.VISIBLE) return emptyList()
        // Measuring and laying out at 1080×4000 px makes the RecyclerView create its children
        // without a window attached.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    /**
     * Gives the empty-state text only while its container is visible, and null otherwise.
     */
    private fun MainActivity.emptyText(): String? =
        findViewById<TextView>(R.id.empty_text).text.toString()
            .takeIf { findViewById<View>(R.id.empty_container).visibility == View.VISIBLE }

    private fun str(id: Int) = App.instance!!.getString(id)

    /**
     * With no cache, category tid 1 loads both pages, two rows each, in page order. A row's text
     * view holds the date span.
     */
    @Test
    fun showsFirstCategoryFromSite() {
        val activity = start()
        waitFor { activity.rows().isNotEmpty() }
        assertEquals(listOf("网1-1-1", "网1-1-2", "网1-2-1", "网1-2-2"), activity.rows())
        assertEquals("2024-01-01", activity.findViewById<RecyclerView>(R.id.recycler).getChildAt(0)
            .findViewById<TextView>(R.id.text).text.toString())
    }

    @Test
    fun cacheAges() {
        // Fresh: shown with no request.
        cache(60_000, "旧闻")
        val fresh = start()
        // The sleep and idle give any fetch time to begin, so a count of zero means none was made.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("旧闻"), fresh.rows())
        assertEquals(0, listRequests.get())
        // Stale: shown at once, then replaced by the site's list.
        cache(2 * 60 * 60_000L, "旧闻")
        // The closed gate holds back the refresh, so the first read sees only the cached title.
        // Counting down lets the four site rows through.
        gate = CountDownLatch(1)
        val stale = start()
        assertEquals(listOf("旧闻"), stale.rows())
        gate.countDown()
        waitFor { stale.rows().size == 4 }
    }

    @Test
    fun errorPaths() {
        listStatus = 500
        // Nothing shown: the empty view with the connection error.
        val none = start()
        waitFor { none.emptyText() != null }
        assertEquals(str(R.string.cast_connection_error), none.emptyText())
        // Over a stale list: the list stays and a toast tells.
        cache(2 * 60 * 60_000L, "旧闻")
        val stale = start()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(str(R.string.cast_connection_error), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("旧闻"), stale.rows())
        // An empty list: the empty text.
        cache(0)
        // A fresh empty cache is shown with no request, so the 500 status never applies and the
        // text appears without waitFor.
        assertEquals(str(R.string.empty_playlist), start().emptyText())
    }

    /**
     * Opens settings from the menu and checks that it offers four theme choices. Picking a mode
     * recreates the screen with that window colour and stores the mode, and applyThemeMode applies
     * it again after the night mode is reset.
     */
    @Test
    fun settingsKeepsAndAppliesThemeMode() {
        cache(0)
        val screen = launch()
        shadowOf(screen.get()).clickMenuItem(R.id.action_settings)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, screen.get().findViewById<RadioGroup>(R.id.theme_modes).childCount)
        // The picked mode shows at once (the screen is recreated): only BLACK's window is black.
        fun pick(mode: ThemeMode): Int {
            // A mode's ordinal is used as the index of its button in the group.
            screen.get().findViewById<RadioGroup>(R.id.theme_modes).getChildAt(mode.ordinal).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return (screen.get().window.decorView.background as ColorDrawable).color
        }
        assertNotEquals(Color.BLACK, pick(ThemeMode.DARK))
        assertEquals(Color.BLACK, pick(ThemeMode.BLACK))
        assertEquals(ThemeMode.BLACK, currentThemeMode(screen.get()))
        // Choosing BLACK sets the app-wide night mode to YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // At the next start the kept mode is applied again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Follow-system is set first, so restoring YES proves applyThemeMode reads the stored
        // choice.
        applyThemeMode(screen.get())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Color.BLACK, (start().window.decorView.background as ColorDrawable).color)
        // Night mode is process-wide, so it is reset for the tests that follow.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
