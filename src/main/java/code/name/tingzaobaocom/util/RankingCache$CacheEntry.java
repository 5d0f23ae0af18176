package code.name.tingzaobaocom.util;

import java.util.List;

/**
 * One date's stored previews with their save time, as RankingCache writes them to JSON.
 */
public final class RankingCache$CacheEntry {
    private final List<RankingCache$CachedArticle> articles;
    private final long timestamp;

    public RankingCache$CacheEntry(List<RankingCache$CachedArticle> articles, long timestamp) {
        this.articles = articles;
        this.timestamp = timestamp;
    }

    public List<RankingCache$CachedArticle> getArticles() { return articles; }

    public long getTimestamp() { return timestamp; }
}
