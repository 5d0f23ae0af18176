package code.name.tingzaobaocom.util;

import code.name.tingzaobaocom.model.OnlineArticle;

import java.util.List;

/**
 * A read cache entry: its save time and its articles.
 */
public final class RankingCache$StoredPreviews {
    private final long timestamp;
    private final List<OnlineArticle> articles;

    public RankingCache$StoredPreviews(long timestamp, List<OnlineArticle> articles) {
        this.timestamp = timestamp;
        this.articles = articles;
    }

    public long getTimestamp() { return timestamp; }

    public List<OnlineArticle> getArticles() { return articles; }
}
