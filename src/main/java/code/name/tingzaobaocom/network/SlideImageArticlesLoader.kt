/*
 * Loads up to seven carousel articles from the home page under the category "轮播新闻" and saves any
 * non-empty result as the slide cache. The cached list, or an empty one, is returned when there is
 * no domain, the scrape yields nothing or an exception occurs.
 */
package code.name.tingzaobaocom.network

import android.util.Log
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.util.ArticleCache
import code.name.tingzaobaocom.util.HttpUtil
import java.io.IOException

internal suspend fun OnlineNewsService.loadSlideImageArticles(): List<OnlineArticle> {
    // This cache read sits outside the try, so any exception it throws reaches the caller rather
    // than becoming an empty list.
    val cachedArticles = ArticleCache.cachedSlideArticles()

    val domain = getContentDomain() ?: return cachedArticles ?: emptyList()

    return try {
        val doc = HttpUtil.connect(domain).apply {
            prepare()
            timeout(10000)
        }.fetchDocument()
        val articles = mutableListOf<OnlineArticle>()

        val newsItems = doc.select(".carousel-inner.h100")
        parseArticles(
            items = newsItems,
            articles = articles,
            category = "轮播新闻",
            maxArticles = 7
        )

        if (articles.isNotEmpty()) {
            ArticleCache.saveSlideArticles(articles)
            articles
        } else {
            Log.w("OnlineNewsService", "网络返回空轮播文章，使用缓存数据")
            cachedArticles ?: emptyList()
        }

    } catch (e: IOException) {
        Log.e("OnlineNewsService", "网络错误: ${e.message}")
        e.printStackTrace()
        cachedArticles ?: emptyList()
    } catch (e: Exception) {
        Log.e("OnlineNewsService", "解析错误: ${e.message}")
        e.printStackTrace()
        cachedArticles ?: emptyList()
    }
}
