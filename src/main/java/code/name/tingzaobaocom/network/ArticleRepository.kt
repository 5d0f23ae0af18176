/*
 * Loads article lists through one AlbumNewsService: either a category's full list, once the domain
 * config is ready, or a short preview list. fetchArticles parses categoryId with toInt, so the id
 * must be numeric.
 */
package code.name.tingzaobaocom.network

import category.NewsCategory
import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.model.OnlineArticle

class ArticleRepository {
    private val service = AlbumNewsService()

    companion object {
        // The same list AlbumNewsService exposes, shared by every repository.
        val categories: List<NewsCategory> = AlbumNewsService.categories
    }

    // Waits for the domain config loaded at start; throws when every base URL fails.
    suspend fun loadNews(category: NewsCategory): List<OnlineArticle> {
        App.instance!!.domainJob.join()
        return service.fetchCategoryArticles(category)
    }

    // The first count articles of one category, for the ranking previews.
    suspend fun fetchArticles(categoryId: String, categoryName: String, count: Int): List<OnlineArticle> =
        service.fetchCategoryArticles(NewsCategory(categoryName, categoryId.toInt(), "")).take(count)
}
