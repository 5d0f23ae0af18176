/*
 * Passes url and count straight to fetchBreakingNewsAttempt and returns its list unchanged.
 */
package code.name.tingzaobaocom.network

import code.name.tingzaobaocom.model.OnlineArticle

internal suspend fun OnlineNewsService.fetchBreakingNewsArticles(
    url: String,
    count: Int
): List<OnlineArticle> = fetchBreakingNewsAttempt(url, count)
