/*
 * Returns an article's body text, title and comma-joined image URLs as a Triple, served from the
 * three per-URL caches when all of them hold the URL. On a miss it downloads the page, picks a
 * text root through a fallback chain and gathers block texts, each indented by six spaces. Up to
 * five image sources are kept. Any exception yields three empty strings and caches nothing.
 */
package code.name.tingzaobaocom.network

import android.util.Log
import code.name.tingzaobaocom.util.HttpUtil
import java.io.IOException

internal suspend fun OnlineNewsService.loadArticleDetails(url: String): Triple<String, String, String> {
    val cachedContent = contentCache[url]
    val cachedTitle = titleCache[url]
    val cachedImages = imageCache[url]

    // All three entries must be present; a URL held in only some caches is fetched again and all
    // three entries are rewritten.
    if (cachedContent != null && cachedTitle != null && cachedImages != null) {
        return Triple(cachedContent, cachedTitle, cachedImages)
    }

    return try {
        val doc = HttpUtil.connect(url).apply {
            prepare()
            timeout(10000)
        }.fetchDocument()

        // 移除警示div（如果有）
        doc.select("div.warning").remove()

        val titleElements = doc.select("h1.article-title")
        val title = titleElements.firstOrNull()?.text()?.trim() ?: "无法获取标题"
        // "#article-body" is used first; if it matches nothing, common article containers are
        // tried, and only when those also match nothing is the whole body used.
        val contentElements = doc.select("#article-body").let { primary ->
            if (primary.isEmpty()) {
                doc.select("article, .article-content, .content, .post-content, .entry-content").let { fallback ->
                    if (fallback.isEmpty()) doc.select("body") else fallback
                }
            } else {
                primary
            }
        }

        val contentBuilder = StringBuilder()
        val blockQuery = "p, h1, h2, h3, h4, h5, h6, div, span, li"
        val blocks = contentElements.select(blockQuery)
        // Each text is added once: a block inside another block below the roots is read with it,
        // and a root is read itself only when it holds no block.
        blocks.filter { element ->
            if (element in contentElements) element.select(blockQuery).size == 1
            else element.parents().none { it in blocks && it !in contentElements }
        }.forEach { element ->
            val text = element.text().trim()
            if (text.isNotEmpty()) contentBuilder.append("      ").append(text).append("\n")
        }

        // The trim strips the first block's leading indent and the last newline, so the prefix
        // puts one indent back; an empty builder gives six spaces alone.
        val content = "      ${contentBuilder.toString().trim()}"
        // Images come only from "#article-body" even when the text came from a fallback root. With
        // eight img tags, the first five are taken and any without src are dropped, so at most
        // five remain.
        val imgElements = doc.select("#article-body img")
        val images = imgElements.take(5).mapNotNull { img ->
            img.attr("src").takeIf { it.isNotEmpty() }
        }.joinToString(",")

        // A page that gave no text is kept out of the caches.
        if (contentBuilder.isNotBlank()) {
            contentCache[url] = content
            titleCache[url] = title
            imageCache[url] = images
        }

        return Triple(content, title, images)
    } catch (e: IOException) {
        Log.e("OnlineNewsService", "抓取文章详情失败: ${e.message}")
        e.printStackTrace()
        Triple("", "", "")
    } catch (e: Exception) {
        Log.e("OnlineNewsService", "解析文章详情失败: ${e.message}")
        e.printStackTrace()
        Triple("", "", "")
    }
}
