/*
 * Loads one further list page for pages 2 to 4, tags its items with a category read from the page
 * title and drops repeated URLs. A missing domain, a page outside that range, or any exception
 * gives an empty list.
 */
package code.name.tingzaobaocom.network

import android.util.Log
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.util.HttpUtil
import java.io.IOException

internal suspend fun OnlineNewsService.loadMoreNewsPage(page: Int): List<OnlineArticle> {
    return try {
        val domain = getContentDomain() ?: return emptyList()

        // Page numbers map onto site list pages: page 3 fetches tid=1 PageNo=2, and page 4 starts
        // tid=2 at PageNo=1. Pages 1 and 5 onward return before any request.
        val url = when (page) {
            2 -> "$domain/plus/list.php?tid=1&PageNo=1"
            3 -> "$domain/plus/list.php?tid=1&PageNo=2"
            4 -> "$domain/plus/list.php?tid=2&PageNo=1"
            else -> return emptyList()
        }

        Log.d("OnlineNewsService", "加载第${page}页新闻: $url")

        val doc = HttpUtil.connect(url).apply {
            prepare()
            timeout(10000)
        }.fetchDocument()

        val articles = mutableListOf<OnlineArticle>()

        val pageTitle = doc.title()

        // 提取分类
        val category = extractCategory(pageTitle)

        val newsItems = doc.select("a[href*='.html'].col-lg-4.col-12.list-block.no-gutters.row")
        parseMoreNews(newsItems, articles, category)

        // 去重处理
        val uniqueArticles = articles.distinctBy { it.url }
        // The count logged and returned is taken after de-duplication; distinctBy keeps the first
        // article seen for each URL.
        Log.d("OnlineNewsService", "第${page}页加载完成，获取到新闻: ${uniqueArticles.size}")

        return uniqueArticles

    } catch (e: IOException) {
        Log.e("OnlineNewsService", "加载第${page}页网络错误: ${e.message}")
        e.printStackTrace()
        emptyList()
    } catch (e: Exception) {
        Log.e("OnlineNewsService", "加载第${page}页解析错误: ${e.message}")
        e.printStackTrace()
        emptyList()
    }
}
