/*
 * Builds ranking tabs from the content domain and the known categories: one combined entry, then
 * one per category. All entries share one page url and differ only by CSS selector, such as
 * #rank-3 for id 3.
 */
package ranking

import code.name.tingzaobaocom.network.AlbumNewsService
import code.name.tingzaobaocom.network.AppConfig

/**
 * The rankings of the content domain's ranking page: 热门排行榜 over all categories, then one per
 * category. Empty while no content domain is loaded.
 */
class RankingRepository {
    fun getRankings(): List<RankingItem> {
        // A missing config, a missing key or a blank value each yields no rankings.
        val domain = AppConfig.instance?.getString("content_domain")?.ifBlank { null } ?: return emptyList()
        val url = "$domain/paihang.html"
        val categories = AlbumNewsService.categories
        return listOf(
            RankingItem("热门排行榜", url, "#rank-hot", "热门排行榜",
                categories.joinToString(",") { it.id.toString() }, categories.joinToString(",") { it.name })
        ) + categories.map {
            RankingItem("${it.name}排行榜", url, "#rank-${it.id}", "${it.name}排行榜", it.id.toString(), it.name)
        }
    }
}
