/*
 * Fetches a ranking's preview articles and shows them as tappable titles in one row. A holder
 * loads the articles on the IO dispatcher, retrying empty results, and saves them to RankingCache.
 * It binds them only if its activeTitle still names that ranking, so late results for a reused row
 * are cached but not shown. The shared loading flag is cleared for the active ranking on success
 * or failure, and onEmpty fires when a failed load leaves the row with no previews.
 */
package code.name.tingzaobaocom.adapter.artist

import android.content.Context
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.network.ArticleRepository
import code.name.tingzaobaocom.util.RankingCache
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import ranking.RankingItem
import java.io.IOException

class RankingCategoryAdapter(
    private val repository: ArticleRepository,
    private val loading: MutableLiveData<Boolean>,
    private val onEmpty: () -> Unit
) {

    inner class RankingViewHolder {

        /**
         * Set by the caller before loading; it is compared with the requested title so stale
         * results are dropped.
         */
        var activeTitle: String? = null
        // The row's container for the preview titles, and what tapping one does.
        var articleList: LinearLayout? = null
        var onArticleClick: (OnlineArticle, Int) -> Unit = { _, _ -> }

        private suspend fun fetchRankingArticles(item: RankingItem): List<OnlineArticle> = withContext(Dispatchers.IO) {
            // For this title both fields are comma-separated lists, which are fetched together and
            // merged.
            if (item.title == "热门排行榜") {
                val ids = item.categoryId.split(",")
                val names = item.categoryName.split(",")
                // zip stops at the shorter list: ids "1,2,3" with names "a,b" give two requests.
                val pairs = ids.zip(names).map { (idRaw, nameRaw) -> idRaw.trim() to nameRaw.trim() }
                if (pairs.isEmpty()) throw IOException("热门排行榜没有可用的请求配置")

                // The requests run concurrently; if one throws, the rest are cancelled and the
                // error propagates, and the merged results keep the pairs' order.
                val results = coroutineScope {
                    pairs.map { (id, name) ->
                        async { repository.fetchArticles(id, name, 20) }
                    }.awaitAll()
                }
                results.flatten()
            } else {
                repository.fetchArticles(item.categoryId, item.categoryName, 20)
            }
        }

        private suspend fun fetchRankingArticlesWithRetry(item: RankingItem): List<OnlineArticle> {
            val retryCount = 2
            var attempt = 0
            var lastResult: List<OnlineArticle> = emptyList()
            // A retryCount of 2 with <= allows three attempts; thrown errors are not retried but
            // propagate to loadPreviewArticles.
            while (attempt <= retryCount) {
                lastResult = withContext(Dispatchers.IO) {
                    fetchRankingArticles(item)
                }
                if (lastResult.isNotEmpty()) {
                    return lastResult
                }
                attempt++
            }
            return lastResult
        }

        suspend fun loadPreviewArticles(item: RankingItem, context: Context, previewArticles: List<OnlineArticle>) {
            val title = item.title
            try {
                val articles = fetchRankingArticlesWithRetry(item)
                // The list is cached even when it is empty or when the row now shows another
                // ranking.
                RankingCache.saveArticles(context, title, articles)
                if (activeTitle == title) {
                    bindArticles(articles, item)
                    // LiveData.value may only be set on the main thread, so this method must be
                    // called from there.
                    loading.value = false
                }
            } catch (cancel: CancellationException) {
                // Rethrown so that cancellation stops the coroutine instead of being logged as a
                // load failure.
                throw cancel
            } catch (error: Exception) {
                Log.e("RankingCategoryAdapter", "排行榜加载失败: $title", error)
                if (activeTitle == title) {
                    loading.value = false
                    if (previewArticles.isEmpty()) {
                        onEmpty()
                    }
                }
            }
        }

        fun bindArticles(list: List<OnlineArticle>, item: RankingItem) {
            // One tappable title per article, in list order.
            val container = articleList ?: return
            // Cleared first so that rebinding replaces the titles rather than appending to them.
            container.removeAllViews()
            list.forEachIndexed { index, article ->
                val view = TextView(container.context)
                view.text = article.title
                view.setPadding(32, 12, 32, 12)
                view.setOnClickListener { onArticleClick(article, index) }
                container.addView(view)
            }
        }
    }
}
