/*
 * Stores the breaking news list through ArticleCache under a fixed key, and reads it back with no
 * age check.
 */
package code.name.tingzaobaocom.util

import code.name.tingzaobaocom.model.OnlineArticle

// The last breaking news list that loaded.
object PreferenceUtil {
    fun getCachedBreakingArticles(): List<OnlineArticle>? = ArticleCache.read("breaking_articles_cache")

    fun cacheBreakingArticles(list: List<OnlineArticle>) = ArticleCache.write("breaking_articles_cache", list)
}
