/*
 * Carries the List<CachedArticle> type to Gson, which needs it to parse lists.
 */
package code.name.tingzaobaocom.util

import com.google.gson.reflect.TypeToken

class CachedHotArticlesType : TypeToken<List<CachedArticle>>()
