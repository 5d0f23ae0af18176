/*
 * Loads an article page by URL and returns its text, title and parsed document, keeping them per
 * URL in caches shared on the service. When the content, title and document are all cached, they
 * are returned without a request. Otherwise the page is fetched, noise elements are stripped, and
 * content is read through a chain of fallback selectors. Any exception yields a placeholder triple
 * instead of being thrown.
 */
package code.name.tingzaobaocom.network

import android.util.Log
import code.name.tingzaobaocom.util.HttpUtil
import java.io.StringReader
import org.jsoup.nodes.Document
import org.jsoup.parser.Parser

internal fun ArticleContentService.fetchArticleDetails(articleUrl: String): Triple<String, String, Document> {
    val cachedContent = contentCache[articleUrl]
    val cachedTitle = titleCache[articleUrl]
    val cachedDoc = documentCache[articleUrl]
    // The image cache is not checked here, so a hit needs only the three values the Triple
    // returns.
    if (cachedContent != null && cachedTitle != null && cachedDoc != null) {
        return Triple(cachedContent, cachedTitle, cachedDoc)
    }
    return try {
        val conn = HttpUtil.connect(articleUrl)
        conn.prepare()
        conn.timeout(15000)
        conn.options.apply {
            this.ignoreContentType = true
            this.ignoreHttpErrors = true
            this.followRedirects = true
        }
        val doc = conn.fetchDocument()
        // Removing warnings, scripts, styles and ad blocks before extraction keeps their text out
        // of the content built below, and the document cached later is already stripped.
        doc.select("div.warning").remove()
        doc.select("script").remove()
        doc.select("style").remove()
        doc.select(".advertisement").remove()
        doc.select(".ad").remove()

        // 获取标题
        val title = doc.select("h1.article-title").firstOrNull()?.text()?.trim() ?: "无法获取标题"

        // 获取内容 - 尝试多个可能的选择器
        var textContent = "无法获取文章内容"
        // Fallback order: #article-body, then the generic article containers if it matched
        // nothing, then body, so the guard below fails only when even body matches nothing.
        val contentRoot = doc.select("#article-body").takeIf { !it.isEmpty() } ?:
                         doc.select("article, .article-content, .content, .post-content, .entry-content").takeIf { !it.isEmpty() } ?:
                         doc.select("body")

        if (!contentRoot.isEmpty()) {
            val sb = StringBuilder()
            // Several matches, e.g. two .content blocks, become their texts separated by a single
            // newline.
            contentRoot.forEach { e ->
                if (sb.isNotEmpty()) sb.append("\n")
                sb.append(e.text())
            }
            textContent = sb.toString()
        }

        // 获取图片URL
        val imgElements = doc.select("#article-body img, article img, .article-content img, .content img")
        val imgList = mutableListOf<String>()
        // Only the first five matched images are examined and empty src values are dropped, so
        // seven matches with the second src empty give four URLs joined by commas.
        for (i in 0 until minOf(5, imgElements.size)) {
            val src = imgElements[i].attr("src")
            if (src.isNotEmpty()) imgList.add(src)
        }
        val imgStr = imgList.joinToString(",")

        if (textContent.isNotEmpty()) {
            contentCache[articleUrl] = textContent
            titleCache[articleUrl] = title
            imageCache[articleUrl] = imgStr
            documentCache[articleUrl] = doc
        }

        Log.d("ArticleContentService", "成功获取文章内容: $title")
        Triple(textContent, title, doc)
    } catch (e: Exception) {
        Log.e("ArticleContentService", "获取文章详情失败: ${e.message}", e)
        // 失败时返回一个空文档
        val parser = Parser.htmlParser()
        // An empty parsed document stands in so callers still receive a usable Document on
        // failure.
        val emptyDoc = parser.parseInput(StringReader("<html><body></body></html>"), "")
        Triple("获取文章内容失败: ${e.message}", "获取失败", emptyDoc)
    }
}
