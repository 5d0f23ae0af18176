/*
 * Checks RankingCache's freshness rules and the preview loading done by the ranking row, all under
 * Robolectric. The cache test writes raw JSON straight into the cache's SharedPreferences entry,
 * which lets it set an entry's age or corrupt it. The network test serves category list pages from
 * a local HttpServer and points DomainManager's content_domain at it. It then calls the row
 * holder's loadPreviewArticles several times, and before each call it resets the loading flag and
 * the request log.
 */
package code.name.tingzaobaocom.fragments.artists

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.adapter.artist.RankingCategoryAdapter
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.network.ArticleRepository
import code.name.tingzaobaocom.network.DomainManager
import code.name.tingzaobaocom.util.RankingCache
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ranking.RankingItem
import java.net.InetSocketAddress

/** RankingCache's fresh/stale/corrupt rules, the 热门排行榜 merge and the no-retry-on-failure rule. */
@RunWith(RobolectricTestRunner::class)
class RankingPreviewsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun cacheRules() {
        // RankingCache keeps key "k" in this file under "ranking_v3_k", so writing that entry
        // directly sets what the cache reads back.
        val prefs = ctx.getSharedPreferences("ranking_preview_cache", Context.MODE_PRIVATE)
        fun put(json: String) = prefs.edit().putString("ranking_v3_k", json).commit()
        // Writes one article whose timestamp is ms in the past; aged(31 * 60_000L), for example,
        // makes the entry 31 minutes old.
        fun aged(ms: Long) = put("{\"articles\":[{\"id\":1,\"title\":\"t\",\"url\":\"u\",\"date\":\"d\",\"category\":\"c\"}],\"timestamp\":${System.currentTimeMillis() - ms}}")
        // Flattens each article to "title url content previewContent". getFreshArticles applies
        // the short age limit and getCachedArticles only the long one. The asserts show that the
        // stored "date" field comes back as content and "category" as previewContent.
        fun titles(fresh: Boolean) = (if (fresh) RankingCache.getFreshArticles(ctx, "k") else RankingCache.getCachedArticles(ctx, "k"))
            .map { it.run { "$title $url $content $previewContent" } }
        RankingCache.saveArticles(ctx, "k", listOf(OnlineArticle(title = "x", url = "u1", content = "d", previewContent = "c")))
        RankingCache.saveArticles(ctx, "k", emptyList()) // keeps the entry
        assertEquals(listOf("x u1 d c"), titles(true))
        aged(31 * 60_000L) // past 30 minutes: stale, still cached and kept
        assertEquals(listOf<String>() to listOf("t u d c"), titles(true) to titles(false))
        assertEquals(true, prefs.contains("ranking_v3_k"))
        // Each case overwrites the same key before it is read, so each one is checked on its own.
        for (bad in listOf({ aged(8 * 86_400_000L) }, { put("{oops") }, { put("{\"timestamp\":1}") })) {
            bad() // past 7 days, or unreadable: nothing, and the entry is removed
            assertEquals(listOf<String>() to false, titles(false) to prefs.contains("ranking_v3_k"))
        }
    }

    @Test
    fun hotMergeAndFailures() = runBlocking {
        // Category pages: links "<tid>-a", "<tid>-b"; tid 9 answers 404.
        val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/plus/list.php") { ex ->
            val tid = Regex("tid=(\\d+)").find(ex.requestURI.query)!!.groupValues[1].also { requests.add(it) }
            val bytes = listOf("a", "b").joinToString("", "<div class=\"row reset-row-margin\">", "</div>") {
                "<a href=\"/a/202612/16$tid$it.html\"><div class=\"f18 m-eps\">$tid-$it</div><div class=\"text-tip-color pdt10\">2026-12-16</div></a>"
            }.toByteArray()
            // The 404 still carries the same two links, so a failure here is decided by the status
            // alone and not by the page.
            ex.sendResponseHeaders(if (tid == "9") 404 else 200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        App.instance!!.domainJob.join() // so the app's own config load can't overwrite this domain
        DomainManager.prefs.edit().putString("content_domain", "http://127.0.0.1:${server.address.port}").commit()

        // Counts calls to the adapter's empty-state callback.
        var empties = 0
        val loading = MutableLiveData(true)
        val list = LinearLayout(ctx)
        var clicked: OnlineArticle? = null
        // The holder is built from the adapter instance, and its target list and click handler are
        // set directly on it.
        val row = RankingCategoryAdapter(ArticleRepository(), loading) { empties++ }.RankingViewHolder()
        row.articleList = list
        row.onArticleClick = { article, _ -> clicked = article }
        fun shown() = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        // activeTitle is always 热门排行榜, so passing another title imitates a result arriving for a
        // ranking that is no longer shown.
        suspend fun load(ids: String, names: String, previews: List<OnlineArticle> = emptyList(), title: String = "热门排行榜") {
            row.activeTitle = "热门排行榜"
            loading.value = true
            requests.clear()
            row.loadPreviewArticles(RankingItem("", "", "", title, ids, names), ctx, previews)
        }

        // Ids and names pair by position (the unpaired 3 is never asked for); the merge is cached.
        load("1, 2,3", "中国,人物")
        // " 2" is trimmed and paired with 人物. Each tid gives two rows, so the result is four rows
        // in id order, and loading ends false.
        assertEquals(listOf("1-a", "1-b", "2-a", "2-b") to false, shown() to loading.value)
        assertEquals(setOf("1", "2"), requests.toSet())
        // Row 2 of the merge is "2-a", and its previewContent is the paired name, two spaces, a
        // bar and the date text from the page.
        assertEquals("人物  | 2026-12-16", RankingCache.getFreshArticles(ctx, "热门排行榜")[2].previewContent)
        list.getChildAt(2).performClick()
        assertEquals("2-a", clicked?.title)

        // One failing category fails the merge once, without retry; the previews on screen stay.
        load("1,9", "中国,x", RankingCache.getFreshArticles(ctx, "热门排行榜"))
        // The four cached rows stay, no empty state is raised and tid 9 is requested exactly once.
        assertEquals(Triple(4, 0, 1), Triple(shown().size, empties, requests.count { it == "9" }))
        // Without previews the failure raises the empty state.
        load("9", "x", title = "x")
        assertEquals(0 to true, empties to loading.value) // another ranking's result: nothing changes
        load("9", "x")
        // Only a result for the shown ranking, with no previews to keep, counts as empty and
        // clears loading.
        assertEquals(1 to false, empties to loading.value)
        server.stop(0)
    }
}
