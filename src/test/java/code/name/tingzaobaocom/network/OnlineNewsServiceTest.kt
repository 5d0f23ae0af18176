/*
 * Drives OnlineNewsService and ArticleContentService against the TestServer with small
 * hand-written HTML pages, and checks what each parser takes from them: titles, URLs resolved
 * against the content domain, image URLs, preview text and paragraph content. It also checks the
 * fallbacks. With no content domain the loaders make no request and give either nothing or the
 * lists cached through ArticleCache and PreferenceUtil. After server.pages is cleared, several
 * loaders return what an earlier call cached. The paths in server.requests pin down the URLs and
 * query encodings the service builds.
 */
package code.name.tingzaobaocom.network

import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.util.ArticleCache
import code.name.tingzaobaocom.util.PreferenceUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OnlineNewsServiceTest : ServerTest() {
    /**
     * Lazy, so the service is built inside the test, after ServerTest has stored the content
     * domain.
     */
    private val service by lazy { OnlineNewsService() }
    private val u get() = server.url
    private fun titles(list: List<OnlineArticle>) = list.map { it.title }
    /**
     * The date that lies back days before today, as yyyy/MM/dd, the form the day-page paths use.
     */
    private fun day(back: Int) = SimpleDateFormat("yyyy/MM/dd", Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -back) }.time)

    @Test fun noContentDomainGivesEmptyOrCached() = runBlocking {
        // Clearing these prefs drops the content_domain that ServerTest stored, so the service has
        // no domain to call.
        DomainManager.prefs.edit().clear().commit()
        val cached = listOf(OnlineArticle(title = "缓存", url = "u"))
        ArticleCache.saveHotArticles(cached); ArticleCache.saveSlideArticles(cached); PreferenceUtil.cacheBreakingArticles(cached)
        for (list in listOf(service.fetchArticleList(0), service.slideImgArticleList(), service.loadMoreNews(1),
                service.searchArticles("x"), service.loadMoreNewsPage(2), service.searchArticleResults("x"))) assertEquals(0, list.size)
        assertEquals("{}", service.fetchArticleDetails("/a.html").toString())
        // These three loaders give the cached lists instead of nothing.
        for (list in listOf(service.fetchBreakingNews(3), service.loadArticleList(20), service.loadSlideImageArticles())) assertEquals(listOf("缓存"), titles(list))
        assertEquals(0, server.requests.size)
    }

    @Test fun dayPagesGiveArticlesOrPlaceholder() = runBlocking {
        server["/h5/${day(0)}/node_html.htm"] = "<p>"
        // A day page without the expected block gives one placeholder article rather than an empty
        // list.
        assertEquals(listOf("暂无新闻"), titles(service.fetchArticleList(0)))
        server["/h5/${day(0)}/node_html.htm"] = """<div id="main_pdfnav01_content"><a href="/a/202401/15001.html">要闻一</a></div>"""
        // The href is resolved against the server URL, and the date in the preview comes from the
        // link path: /a/202401/15001.html gives 2024/01/15.
        assertEquals("$u/a/202401/15001.html 要闻  | 2024/01/15", service.fetchArticleList(0).single().let { "${it.url} ${it.previewContent}" })
        server["/h5/${day(1)}/node_html.htm"] = """<div class="jinb_img_box"><a href="/a/202401/15001.html"><h6>图</h6></a><img class="mag small-img" src="s.jpg"></div>
            <div class="carousel-item"><p class="carousel-caption"><span class="m-eps">图</span></p><img class="carousel-img" src="big.jpg"></div>"""
        // The image URL stays as the raw src and is not resolved against the domain.
        assertEquals("big.jpg 轮播新闻 | 2024/01/15", service.slideImgArticleList().single().let { "${it.imgUrl} ${it.content}" })
    }

    @Test fun moreNewsSearchAndDetails() = runBlocking {
        server["/h5_bak/node/node_moreh.htm"] = """<div class="lay2 relative"><a class="lay-title" title="#港澳#新闻" href="./../a.html"></a>
            <img class="lay-img" src="./i.jpg"><div class="lay-summary"><p>摘要</p></div></div>"""
        val more = service.loadMoreNews(1).single()
        // The title attribute #港澳#新闻 splits into the tag 港澳, which ends the preview, and the title
        // 新闻, while ./../a.html resolves to $u/a.html.
        assertEquals(listOf("新闻", "$u/a.html", "$u/i.jpg", "更多新闻  摘要 | 港澳"), listOf(more.title, more.url, more.imgUrl, more.previewContent))
        assertEquals(0, service.loadMoreNews(2).size)
        server["/h5_bak/node/query_node_moreh.htm"] = """<a class="lay2 relative" href="/s.html"><b class="f18 m-eps">结果</b><i class="text-tip-color pdt10">01-15</i></a>"""
        assertEquals("结果 $u/s.html 01-15", service.searchArticles("a b").single().let { "${it.title} ${it.url} ${it.content}" })
        // The space in the query is sent as a plus sign.
        assertTrue("/h5_bak/node/query_node_moreh.htm?query=a+b" in server.requests)
        server["/a/b.html"] = """<div id="ozoom"><div class="txt">导语 正文</div><div class="txt"> 第一段 </div><div class="txt"></div><div class="txt">第二段</div></div>"""
        // The first .txt div is left out, the others are trimmed, the empty one is dropped, and
        // the paragraphs are joined by a blank line.
        assertEquals("第一段\n\n第二段", (service.fetchArticleDetails("./../a/b.html") as JSONObject).getString("content"))
    }

    @Test fun breakingNewsIsCachedAndFallsBack() = runBlocking {
        server["/"] = """<div class="pdb10 real-article relative"><a class="eps" title="快讯" href="/k.html"></a><div class="f12 mgt5 text-track">内容</div></div>"""
        assertEquals(listOf("快讯"), titles(service.fetchBreakingNews(2)))
        // A second argument of 0 gives no articles.
        assertEquals(0, service.fetchBreakingNewsArticles(u, 0).size)
        server.pages.clear()
        // With no pages left, the article cached by the earlier call still comes back.
        assertEquals(listOf("$u/k.html"), service.fetchBreakingNews(2).map { it.url })
    }

    @Test fun homePageLoadersFallBackToCache() = runBlocking {
        server["/"] = """<div class="summary-list-wrapper line-lg after-line"><a href="/h/202401/15001.html">热一</a></div>
            <div class="carousel-inner h100"><div class="carousel-item"><a href="/s.html"><img class="carousel-img" src="/b.jpg">
            <div class="carousel-caption"><p class="m-eps">轮一</p></div></a></div></div>"""
        // Hot-list links come first, then carousel items.
        assertEquals(listOf("热一", "轮一"), titles(service.loadArticleList(2)))
        assertEquals("$u/b.jpg", service.loadSlideImageArticles().single().imgUrl)
        server.pages.clear()
        assertEquals(listOf("热一", "轮一"), titles(service.loadArticleList(2)))
        assertEquals(listOf("轮一"), titles(service.loadSlideImageArticles()))
    }

    @Test fun jsoupLoadersReadTheirPages() = runBlocking {
        server["/plus/list.php"] = """<title>要闻 | 站</title><a class="col-lg-4 col-12 list-block no-gutters row" href="/m/1.html">
            <b class="f18 m-eps">更</b><i class="text-tip-color pdt10">01-15</i></a>"""
        assertEquals("要闻  | 01-15", service.loadMoreNewsPage(2).single().previewContent)
        assertEquals(0, service.loadMoreNewsPage(5).size)
        server["/plus/search.php"] = """<div id="more-container"><a class="col-12 list-block flex" href="/r.html"><b class="f18 m-eps">中国</b></a></div>"""
        assertEquals("$u/r.html", service.searchArticleResults("中国").single().url)
        // loadMoreNewsPage(2) asked for PageNo=1 and loadMoreNewsPage(5) sent no request at all,
        // and the search word is percent-encoded as two bytes per character rather than as UTF-8.
        assertEquals(listOf("/plus/list.php?tid=1&PageNo=1", "/plus/search.php?kwtype=0&mid=0&q=%D6%D0%B9%FA"), server.requests)
        server["/d.html"] = """<h1 class="article-title">题</h1><div id="article-body"><p>正文</p><p>二<span>段</span></p><img src="i.jpg"></div>"""
        val details = service.loadArticleDetails("$u/d.html")
        // The Triple holds text, title and image; each paragraph is indented six spaces and nested
        // span text is kept.
        assertEquals(listOf("      正文\n      二段", "题", "i.jpg"), details.toList())
        server.pages.clear()
        // The second call is answered from the cache.
        assertEquals(details, service.loadArticleDetails("$u/d.html"))
        assertEquals(Triple("", "", ""), service.loadArticleDetails("$u/none.html"))
        server["/e.html"] = "<p></p>"
        repeat(2) { service.loadArticleDetails("$u/e.html") }
        // An empty result is not cached, so each call fetches the page again.
        assertEquals(2, server.requests.count { it == "/e.html" })
    }

    @Test fun articleContentServiceCachesOrGivesEmptyPage() {
        server["/d.html"] = """<h1 class="article-title">题</h1><div id="article-body">正文<img src="i.jpg"></div>"""
        val content = ArticleContentService()
        assertEquals("正文 题", content.fetchArticleDetails("$u/d.html").let { "${it.first} ${it.second}" })
        // Nothing listens on port 1, so the fetch fails and gives the failure title with an empty
        // document.
        val failed = content.fetchArticleDetails("http://127.0.0.1:1/x")
        assertEquals("获取失败", failed.second)
        assertEquals("", failed.third.body().text())
    }
}
