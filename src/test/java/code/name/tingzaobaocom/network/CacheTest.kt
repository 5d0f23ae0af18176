/*
 * Checks ArticleCache's age rules by rewriting the saved time for key "k" under "news_k_time", and
 * the fallback used when a stored grid style has no matching value.
 */
package code.name.tingzaobaocom.network

import code.name.tingzaobaocom.fragments.GridStyle
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.util.ArticleCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CacheTest : ServerTest() {
    /**
     * Sets the entry's saved time to ms before now.
     */
    private fun age(ms: Long) = ArticleCache.sharedPreferences.edit().putLong("news_k_time", System.currentTimeMillis() - ms).commit()

    @Test fun categoryCacheIsFreshThenStaleThenGone() {
        // The flag allows a stale entry: false returns only fresh entries, and true also accepts
        // stale ones up to a longer limit.
        assertNull(ArticleCache.load("k", true))
        ArticleCache.save("k", listOf(OnlineArticle(id = 1, title = "t", url = "u", imgUrl = "i")))
        assertEquals("t i", ArticleCache.load("k", false)!!.single().let { "${it.title} ${it.imgUrl}" })
        // At 11 minutes the fresh read is null, while the stale read still returns the article.
        age(11 * 60_000L)
        assertNull(ArticleCache.load("k", false))
        assertEquals(1, ArticleCache.load("k", true)!!.size)
        // At 25 hours even the stale read returns null.
        age(25 * 3_600_000L)
        assertNull(ArticleCache.load("k", true))
        // Unreadable JSON with a current time also reads as null.
        ArticleCache.sharedPreferences.edit().putString("news_k", "{").commit()
        age(0)
        assertNull(ArticleCache.load("k", false))
    }

    @Test fun unknownGridStyleFallsBackToFirst() {
        // An out-of-range index maps to the first GridStyle.
        ArticleCache.sharedPreferences.edit().putInt("artist_grid_style_home", -99).commit()
        assertEquals(GridStyle.values()[0], ArticleCache.currentGridStyle())
    }
}
