package code.name.tingzaobaocom.fragments.artists

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import code.name.tingzaobaocom.adapter.artist.RankingCategoryAdapter
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.network.ArticleRepository
import code.name.tingzaobaocom.network.DomainManager
import code.name.tingzaobaocom.util.RankingCache
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ranking.RankingItem
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** RankingCache's age and corrupt-entry rules, the 热门排行榜 merge and the load/retry rules. */
@RunWith(RobolectricTestRunner::class)
class RankingPreviewsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("ranking_preview_cache", Context.MODE_PRIVATE)
    private val requests = CopyOnWriteArrayList<String>()
    private val failing = mutableSetOf<String>()
    private lateinit var server: HttpServer

    @Before
    fun startSite() {
        // A category list page per tid: two links, titled "<tid>-a" and "<tid>-b"; failing tids answer 404.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/plus/list.php") { ex ->
            val tid = Regex("tid=(\\d+)").find(ex.requestURI.query)!!.groupValues[1]
            requests.add(tid)
            val body = if (tid in failing) "" else "<div class=\"row reset-row-margin\">" + listOf("a", "b").joinToString("") {
                "<a href=\"/a/202612/16$tid$it.html\"><div class=\"f18 m-eps\">$tid-$it</div><div class=\"text-tip-color pdt10\">2026-12-16</div></a>"
            } + "</div>"
            val bytes = "<html><body>$body</body></html>".toByteArray()
            ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(if (tid in failing) 404 else 200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        DomainManager.prefs.edit().putString("content_domain", "http://127.0.0.1:${server.address.port}").commit()
    }

    @After
    fun stopSite() = server.stop(0)

    private fun entry(ageMs: Long, title: String = "t") =
        "{\"articles\":[{\"id\":1,\"title\":\"$title\",\"url\":\"u\",\"date\":\"2026/12/16\",\"category\":\"中国  | 2026/12/16\"}]," +
            "\"timestamp\":${System.currentTimeMillis() - ageMs}}"

    @Test
    fun cacheFreshStaleAndCorruptRules() {
        RankingCache.saveArticles(ctx, "k", listOf(OnlineArticle(id = 7, title = "x", url = "u1", content = "d", previewContent = "c")))
        val fresh = RankingCache.getFreshArticles(ctx, "k").single() as OnlineArticle
        assertEquals(listOf("x", "u1", "d", "c", "u1"), listOf(fresh.title, fresh.url, fresh.content, fresh.previewContent, fresh.displayUrl))
        // An empty list keeps the entry.
        RankingCache.saveArticles(ctx, "k", emptyList())
        assertEquals(1, RankingCache.getFreshArticles(ctx, "k").size)
        // Older than 30 minutes: not fresh, still cached and kept.
        prefs.edit().putString("ranking_v3_k", entry(31 * 60 * 1000L)).commit()
        assertTrue(RankingCache.getFreshArticles(ctx, "k").isEmpty())
        assertEquals("t", (RankingCache.getCachedArticles(ctx, "k").single() as OnlineArticle).title)
        assertTrue(prefs.contains("ranking_v3_k"))
        // Older than 7 days: nothing, and the entry is removed.
        prefs.edit().putString("ranking_v3_k", entry(8 * 24 * 3600 * 1000L)).commit()
        assertTrue(RankingCache.getCachedArticles(ctx, "k").isEmpty())
        assertTrue(!prefs.contains("ranking_v3_k"))
        // Unreadable JSON: nothing, and the entry is removed.
        for (bad in listOf("{oops", "{\"timestamp\":1}")) {
            prefs.edit().putString("ranking_v3_k", bad).commit()
            assertTrue(RankingCache.getCachedArticles(ctx, "k").isEmpty())
            assertTrue(!prefs.contains("ranking_v3_k"))
        }
    }

    private class Row(title: String, previews: List<OnlineArticle>) {
        val loading = MutableLiveData(true)
        var empties = 0
        val list = LinearLayout(RuntimeEnvironment.getApplication())
        val holder = RankingCategoryAdapter(ArticleRepository(), loading) { empties++ }.RankingViewHolder().also {
            it.articleList = list
            it.activeTitle = title
            it.bindArticles(previews, RankingItem("", "", "", title, "", ""))
        }
        fun titles() = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun hotRankingMergesCategoriesByPosition() = runBlocking {
        // Ids and names pair by position; the unpaired id 3 is never requested.
        val item = RankingItem("热门排行榜", "", "", "热门排行榜", "1, 2,3", "中国,人物")
        val row = Row(item.title, emptyList())
        var clicked: OnlineArticle? = null
        row.holder.onArticleClick = { article, _ -> clicked = article }
        row.holder.loadPreviewArticles(item, ctx, emptyList())
        assertEquals(listOf("1-a", "1-b", "2-a", "2-b"), row.titles())
        assertEquals(setOf("1", "2"), requests.toSet())
        assertEquals(false, row.loading.value)
        val cached = RankingCache.getFreshArticles(ctx, "热门排行榜").map { (it as OnlineArticle).previewContent }
        assertEquals(listOf("中国  | 2026-12-16", "中国  | 2026-12-16", "人物  | 2026-12-16", "人物  | 2026-12-16"), cached)
        row.list.getChildAt(2).performClick()
        assertEquals("2-a", clicked?.title)
    }

    @Test
    fun failuresAreNotRetriedAndKeepPreviews() = runBlocking {
        // One failing category fails the whole merge: no partial list, no second attempt.
        failing.add("2")
        val hot = RankingItem("热门排行榜", "", "", "热门排行榜", "1,2", "中国,人物")
        val bare = Row(hot.title, emptyList())
        bare.holder.loadPreviewArticles(hot, ctx, emptyList())
        assertEquals(1, bare.empties)
        assertEquals(false, bare.loading.value)
        assertEquals(1, requests.count { it == "2" })
        assertTrue(RankingCache.getCachedArticles(ctx, hot.title).isEmpty())
        // With previews on screen a failure leaves them and raises no empty state.
        val one = RankingItem("人物排行榜", "", "", "人物排行榜", "2", "人物")
        val previews = listOf(OnlineArticle(id = 1, title = "old", url = "u"))
        val shown = Row(one.title, previews)
        shown.holder.loadPreviewArticles(one, ctx, previews)
        assertEquals(0, shown.empties)
        assertEquals(listOf("old"), shown.titles())
        // A result for a ranking the row no longer shows is cached but not bound.
        failing.clear()
        shown.holder.activeTitle = "other"
        shown.loading.value = true
        shown.holder.loadPreviewArticles(one, ctx, previews)
        assertEquals(listOf("old"), shown.titles())
        assertEquals(true, shown.loading.value)
        assertEquals(2, RankingCache.getFreshArticles(ctx, one.title).size)
    }
}
