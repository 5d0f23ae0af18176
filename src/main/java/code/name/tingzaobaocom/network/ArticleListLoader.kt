package code.name.tingzaobaocom.network

import android.util.Log
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.util.ArticleCache
import code.name.tingzaobaocom.util.CachedArticle
import code.name.tingzaobaocom.util.CachedHotArticlesType
import code.name.tingzaobaocom.util.HttpUtil
import mapper.toOnlineArticle
import com.google.gson.Gson
import java.io.IOException

internal suspend fun OnlineNewsService.loadArticleList(count: Int): List<OnlineArticle> {
    // Any failure reading or parsing the cached JSON becomes null, so a corrupt cache counts as no
    // cache.
    val cachedArticles = try {
        val prefs = ArticleCache.sharedPreferences
        val cachedJson = prefs.getString("hot_articles_cache", null)

        if (cachedJson != null) {
            val cachedItems = Gson().fromJson<List<CachedArticle>>(
                cachedJson,
                CachedHotArticlesType().type
            )
            cachedItems?.map { cachedArticle -> cachedArticle.toOnlineArticle() }
        } else null
    } catch (e: Exception) {
        null
    }

    // Without a content domain no request is made and the cached list, or an empty one, is
    // returned.
    val domain = getContentDomain() ?: return cachedArticles ?: emptyList()

    return try {
        val doc = HttpUtil.connect(domain).apply {
            prepare()
            timeout(10000)
        }.fetchDocument()
        val articles = mutableListOf<OnlineArticle>()

        val item1 = doc.select(".summary-list-wrapper.line-lg.after-line")
        parseArticles(
            items = item1,
            articles = articles,
            category = "热门焦点",
            maxArticles = 16
        )

        val item2 = doc.select(".carousel-inner.h100")
        // The carousel limit is whatever count leaves: with count 20 and 16 focus articles
        // gathered, up to 4 carousel articles may be added.
        parseArticles(
            items = item2,
            articles = articles,
            category = "热门新闻",
            maxArticles = count - articles.size
        )

        Log.d("OnlineNewsService", "抓取完成，获取到文章: ${articles.size}")

        // An empty scrape never overwrites saved data, and the older cached list is returned
        // instead.
        if (articles.isNotEmpty()) {
            ArticleCache.saveHotArticles(articles)
            articles
        } else {
            Log.w("OnlineNewsService", "网络返回空文章列表，使用缓存数据")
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
