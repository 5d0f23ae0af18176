package code.name.tingzaobaocom.util;

/**
 * The five fields of an article that RankingCache stores.
 */
public final class RankingCache$CachedArticle {
    private final long id;
    private final String title;
    private final String url;
    private final String date;
    private final String category;

    public RankingCache$CachedArticle(long id, String title, String url, String date, String category) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.date = date;
        this.category = category;
    }

    public long getId() { return id; }

    public String getTitle() { return title; }

    public String getUrl() { return url; }

    public String getDate() { return date; }

    public String getCategory() { return category; }
}
