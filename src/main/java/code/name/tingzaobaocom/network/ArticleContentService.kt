/*
 * Holds per-service caches of article content, titles, images and parsed pages; concurrent maps
 * let fetches on different threads fill them at the same time.
 */
package code.name.tingzaobaocom.network

import java.util.concurrent.ConcurrentHashMap
import org.jsoup.nodes.Document

/**
 * Article pages by URL; fetchArticleDetails fills the four caches.
 */
class ArticleContentService {
    internal val contentCache = ConcurrentHashMap<String, String>()
    internal val titleCache = ConcurrentHashMap<String, String>()
    internal val imageCache = ConcurrentHashMap<String, String>()
    internal val documentCache = ConcurrentHashMap<String, Document>()
}
