/*
 * Copies the seven shared fields between the cached and online article models. Any other
 * OnlineArticle field takes its default one way and is dropped the other way.
 */
package mapper

import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.util.CachedArticle

fun CachedArticle.toOnlineArticle(): OnlineArticle =
    OnlineArticle(id = id, title = title, url = url, content = content, previewContent = previewContent, displayUrl = displayUrl, imgUrl = imgUrl)

fun OnlineArticle.toCachedArticle(): CachedArticle =
    CachedArticle(id, title, url, content, previewContent, displayUrl, imgUrl)
