package code.name.tingzaobaocom.network

import category.NewsCategory
import code.name.tingzaobaocom.model.OnlineArticle

class ArticleRepository {
    private val service = AlbumNewsService()

    companion object {
        val categories: List<NewsCategory> = AlbumNewsService.categories
    }

    // Throws when every base URL fails.
    suspend fun loadNews(category: NewsCategory): List<OnlineArticle> = service.fetchCategoryArticles(category)

    // The first count articles of one category, for the ranking previews.
    suspend fun fetchArticles(categoryId: String, categoryName: String, count: Int): List<OnlineArticle> =
        service.fetchCategoryArticles(NewsCategory(categoryName, categoryId.toInt(), "")).take(count)
}
