/*
 * Keeps article lists in the article_cache preferences as Gson JSON, each with its save time
 * beside it. Category lists go under "news_<key>" and are read back through load, which checks
 * their age. The hot, slide and other lists are read with no age check.
 */
package code.name.tingzaobaocom.util

import android.content.Context
import android.content.SharedPreferences
import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.fragments.GridStyle
import code.name.tingzaobaocom.model.OnlineArticle
import com.google.gson.Gson
import mapper.toCachedArticle
import mapper.toOnlineArticle

/**
 * Article lists saved as JSON of CachedArticle under a key, with the save time under "<key>_time".
 */
object ArticleCache {
    private const val FRESH_MS = 10 * 60 * 1000L
    private const val STALE_MS = 24 * 60 * 60 * 1000L
    private val gson = Gson()

    val sharedPreferences: SharedPreferences
        get() = App.instance!!.getSharedPreferences("article_cache", Context.MODE_PRIVATE)

    // A category's list saved within 10 minutes, or with stale within 24 hours; else null.
    fun load(key: String, stale: Boolean): List<OnlineArticle>? {
        // A list never saved has time 0, so its age is huge and load returns null even with stale.
        // Example: for a list saved 15 minutes ago, load returns null without stale and the list
        // with it.
        val age = System.currentTimeMillis() - sharedPreferences.getLong("news_${key}_time", 0)
        return if (age <= (if (stale) STALE_MS else FRESH_MS)) read("news_$key") else null
    }

    fun save(key: String, list: List<OnlineArticle>) = write("news_$key", list)

    fun currentGridStyle(): GridStyle {
        val pref = sharedPreferences.getInt("artist_grid_style_home", 0)
        // An unknown stored id falls back to the first style.
        return GridStyle.values().firstOrNull { it.id == pref } ?: GridStyle.values()[0]
    }

    fun saveHotArticles(list: List<OnlineArticle>) = write("hot_articles_cache", list)

    fun cachedSlideArticles(): List<OnlineArticle>? = read("slide_articles_cache")

    fun saveSlideArticles(list: List<OnlineArticle>) = write("slide_articles_cache", list)

    // Null when nothing is saved or the JSON can't be read.
    internal fun read(key: String): List<OnlineArticle>? = runCatching {
        // This return leaves read itself, since the runCatching block is inline.
        val json = sharedPreferences.getString(key, null) ?: return null
        gson.fromJson<List<CachedArticle>>(json, CachedHotArticlesType().type)?.map { it.toOnlineArticle() }
    }.getOrNull()

    /**
     * The list and its time are set in one edit, and apply writes them in the background.
     */
    internal fun write(key: String, list: List<OnlineArticle>) = sharedPreferences.edit()
        .putString(key, gson.toJson(list.map { it.toCachedArticle() }))
        .putLong("${key}_time", System.currentTimeMillis())
        .apply()
}
