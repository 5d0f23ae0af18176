package code.name.tingzaobaocom.util

// The article fields kept in the caches.
data class CachedArticle(
    val id: Long,
    val title: String,
    val url: String,
    val content: String,
    val previewContent: String,
    val displayUrl: String,
    val imgUrl: String?
)
