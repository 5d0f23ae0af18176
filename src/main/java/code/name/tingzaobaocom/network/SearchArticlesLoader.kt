/*
 * Searches the site for a keyword and returns at most ten matching articles. A blank keyword, a
 * missing domain or any exception gives an empty list. The keyword is GB2312-encoded into the
 * query. Results are read with a strict link selector first and a broader one only when that finds
 * nothing.
 */
package code.name.tingzaobaocom.network

import android.util.Log
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.util.HttpUtil
import java.io.IOException
import java.net.URLEncoder

internal suspend fun OnlineNewsService.searchArticleResults(keyword: String): List<OnlineArticle> {
    if (keyword.isBlank()) {
        Log.w("OnlineNewsService", "搜索关键词为空")
        return emptyList()
    }

    return try {
        // This return leaves the whole function at once, before any request.
        val domain = getContentDomain() ?: return emptyList()
        Log.d("OnlineNewsService", "获取到的内容域名: $domain")

        // URLEncoder turns each character into its GB2312 bytes as percent escapes and spaces into
        // '+'. An unsupported charset throws an IOException subclass, so it would be logged as a
        // network error.
        val encodedKeyword = URLEncoder.encode(keyword, "GB2312")
        val searchUrl = "$domain/plus/search.php?kwtype=0&mid=0&q=$encodedKeyword"

        Log.d("OnlineNewsService", "搜索关键词: $keyword")
        Log.d("OnlineNewsService", "编码后关键词: $encodedKeyword")
        Log.d("OnlineNewsService", "完整搜索URL: $searchUrl")

        val doc = HttpUtil.connect(searchUrl).apply {
            prepare()
            timeout(10000)
        }.fetchDocument()
        Log.d("OnlineNewsService", "搜索页面获取成功，开始解析")

        val articles = mutableListOf<OnlineArticle>()

        val searchItems = doc.select("#more-container a[href*='.html'].col-12.list-block.flex")
        Log.d("OnlineNewsService", "找到搜索结果元素数量: ${searchItems.size}")

        // The fallback drops the class requirement, so any .html link in #more-container counts.
        // If both selectors find nothing, articles stays empty.
        if (searchItems.isEmpty()) {
            val alternativeItems = doc.select("#more-container a[href*='.html']")
            Log.d("OnlineNewsService", "尝试备用选择器，找到元素数量: ${alternativeItems.size}")
            if (alternativeItems.isNotEmpty()) {
                parseSearchResults(alternativeItems, articles, keyword)
            }
        } else {
            parseSearchResults(searchItems, articles, keyword)
        }

        Log.d("OnlineNewsService", "搜索完成，获取到文章: ${articles.size}")

        // With 15 parsed results, the first 10 in page order are returned.
        if (articles.size > 10) {
            Log.d(
                "OnlineNewsService",
                "限制搜索结果为10条"
            )
            articles.take(10)
        } else {
            articles
        }

    } catch (e: IOException) {
        Log.e("OnlineNewsService", "搜索网络错误: ${e.message}")
        e.printStackTrace()
        emptyList()
    } catch (e: Exception) {
        Log.e("OnlineNewsService", "搜索解析错误: ${e.message}")
        e.printStackTrace()
        emptyList()
    }
}
