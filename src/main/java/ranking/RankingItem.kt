package ranking

/**
 * One ranking: its tab name, the page url and CSS selector of its list, the title its previews are
 * cached under, and the categories (comma-separated ids and names) its previews are loaded from.
 */
data class RankingItem(
    val name: String,
    val url: String,
    val selector: String,
    val title: String,
    val categoryId: String,
    val categoryName: String,
    val iconRes: Int = 0
)
