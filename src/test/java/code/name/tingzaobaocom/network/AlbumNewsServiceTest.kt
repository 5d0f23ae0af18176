/*
 * Checks the page parsing in ArticleRepository and AlbumNewsService against ServerTest's server,
 * which serves the given bytes by path. The tests cover charset choice, ranking and list parsing,
 * the end of paging, and the failures for an empty first page or a missing content domain.
 */
package code.name.tingzaobaocom.network

import category.NewsCategory
import java.io.IOException
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AlbumNewsServiceTest : ServerTest() {
    /**
     * The second value is the tid sent as the list page's query, as the page-2 path below shows.
     */
    private val china = NewsCategory("中国", 1, "jiaodian")
    /**
     * One list row; the number in its href becomes the date shown in previewContent.
     */
    private fun row(title: String) =
        """<div class="row reset-row-margin"><a href="/a/202401/15001.html"><div class="f18 m-eps">$title</div></a></div>"""

    // The server says utf-8 every time: the meta name wins, then UTF-8 when the bytes are UTF-8, else GBK.
    @Test fun charsetIsMetaThenUtf8ThenGbk() = runBlocking {
        // Three encodings: Latin-1 with a meta tag, UTF-8 without one, and GBK without one. Each
        // must come back as the same readable title.
        for ((bytes, title) in listOf(
            ("<meta charset=\"iso-8859-1\">" + row("café")).toByteArray(Charsets.ISO_8859_1) to "café",
            row("标题").toByteArray() to "标题",
            row("标题").toByteArray(Charset.forName("GBK")) to "标题"
        )) {
            server.pages["/plus/list.php"] = bytes
            val list = ArticleRepository().loadNews(china)
            // previewContent is the category name, two spaces, a bar and the date taken from the
            // href.
            assertEquals(listOf(title to "中国  | 2024/01/15"), list.map { it.title to it.previewContent })
        }
    }

    @Test fun rankingsAndPreviewsReadTheirPages() = runBlocking {
        server["/paihang.html"] = """<div id="rank-hot"><a href="/a/202401/15001.html">热</a><a href="/b.html">二</a></div>"""
        // Every link under the selector is listed, including one whose href carries no date.
        val ranking = AlbumNewsService().fetchRankingArticles("${server.url}/paihang.html", "#rank-hot")
        assertEquals(listOf("热", "二"), ranking.map { it.title })
        assertEquals("排行榜  | 2024/01/15", ranking[0].previewContent)
        server["/plus/list.php"] = row("一") + row("二").replace("15001", "15002")
        // With two rows served, only the first one comes back for these arguments.
        assertEquals(listOf("一"), ArticleRepository().fetchArticles("1", "中国", 1).map { it.title })
    }

    @Test fun emptySecondPageEndsPagingAndEmptyFirstPageFails() = runBlocking {
        server["/plus/list.php"] = row("一")
        // An exact path with its query overrides the base path for page 2; "<p>" has no rows, so
        // paging stops and page 1 is kept.
        server["/plus/list.php?tid=1&TotalResult=75&PageNo=2"] = "<p>"
        assertEquals(listOf("一"), ArticleRepository().loadNews(china).map { it.title })
        server["/plus/list.php"] = "<p>"
        // An empty first page is an IOException rather than an empty list.
        assertThrows(IOException::class.java) { runBlocking { ArticleRepository().loadNews(china) } }
        Unit
    }

    @Test(expected = IOException::class) fun noContentDomainFails(): Unit = runBlocking {
        // Clearing DomainManager's preferences removes the content domain that loadNews needs.
        DomainManager.prefs.edit().clear().commit()
        ArticleRepository().loadNews(china)
        Unit
    }
}
