/*
 * Keeps one list of article previews per date in SharedPreferences as Gson JSON, stored under
 * KEY_PREFIX plus the date and stamped with its save time. saveArticles writes an entry, and
 * readStoredPreviews parses one and deletes it if it cannot be read. getFreshArticles returns
 * entries up to 30 minutes old. getCachedArticles returns entries up to 7 days old and deletes
 * anything older. Every read path returns an empty list, not null, when nothing usable exists.
 */
package code.name.tingzaobaocom.util;

import android.content.Context;

import code.name.tingzaobaocom.model.OnlineArticle;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class RankingCache {
    private static final String PREF_FILE = "ranking_preview_cache";
    private static final String KEY_PREFIX = "ranking_v3_";
    /**
     * Both windows are measured from the timestamp written by saveArticles.
     */
    private static final long FRESH_DURATION_MS = 30 * 60 * 1000L;          // 30 min
    private static final long STALE_DURATION_MS = 7 * 24 * 60 * 60 * 1000L; // 7 days

    public static final Gson gson = new Gson();

    /**
     * Returns metadata previews only while the cache is still fresh.
     */
    public static List<OnlineArticle> getFreshArticles(Context context, String date) {
        StoredPreviews storedPreviews = readStoredPreviews(context, date);
        if (storedPreviews == null) {
            return Collections.emptyList();
        }

        if (System.currentTimeMillis() - storedPreviews.getTimestamp() > FRESH_DURATION_MS) {
            return Collections.emptyList();
        }
        return storedPreviews.getArticles();
    }

    /**
     * Returns cached metadata previews, including stale entries, without performing any network fetch.
     */
    public static List<OnlineArticle> getCachedArticles(Context context, String date) {
        StoredPreviews storedPreviews = readStoredPreviews(context, date);
        if (storedPreviews == null) {
            return Collections.emptyList();
        }

        if (System.currentTimeMillis() - storedPreviews.getTimestamp() > STALE_DURATION_MS) {
            context.getApplicationContext()
                    .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_PREFIX.concat(date))
                    .apply();
            return Collections.emptyList();
        }
        return storedPreviews.getArticles();
    }

    /**
     * Stores metadata-only previews.
     */
    public static void saveArticles(Context context, String date, List<OnlineArticle> articles) {
        // An empty list writes nothing, so any earlier entry for that date stays in place.
        if (articles.isEmpty()) return;
        // Each article is reduced to five values in a CachedArticle before serialization.
        ArrayList<CachedArticle> cached = new ArrayList<>(articles.size());
        for (OnlineArticle article : articles) {
            cached.add(new CachedArticle(
                    article.getId(),
                    article.getTitle(),
                    article.getUrl(),
                    article.getContent(),
                    article.getPreviewContent()));
        }

        // The save time taken here is the base for both age checks.
        CacheEntry entry = new CacheEntry(cached, System.currentTimeMillis());
        context.getApplicationContext()
                .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PREFIX.concat(date), gson.toJson(entry, CacheEntry.class))
                .apply();
    }

    /**
     * Returns null when the key is absent or the JSON cannot be turned into articles; in the
     * second case the key is removed so later reads don't fail on it again.
     */
    public static StoredPreviews readStoredPreviews(Context context, String date) {
        String key = KEY_PREFIX.concat(date);
        String json = context.getApplicationContext()
                .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getString(key, null);
        if (json == null) {
            return null;
        }

        try {
            CacheEntry entry = gson.fromJson(json, CacheEntry.class);
            // Errors from Gson and from toArticles both reach the catch, so JSON without an
            // articles list is deleted as well.
            return new StoredPreviews(entry.getTimestamp(), toArticles(entry));
        } catch (Exception e) {
            context.getApplicationContext()
                    .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                    .edit()
                    .remove(key)
                    .apply();
            return null;
        }
    }

    /**
     * Rebuilds OnlineArticle objects from only the stored values; the remaining constructor
     * arguments are null, zero or an empty string.
     */
    public static ArrayList<OnlineArticle> toArticles(CacheEntry entry) {
        List<CachedArticle> cachedArticles = entry.getArticles();
        ArrayList<OnlineArticle> articles = new ArrayList<>(cachedArticles.size());
        for (CachedArticle cached : cachedArticles) {
            articles.add(new OnlineArticle(
                    cached.getId(),
                    cached.getTitle(),
                    cached.getUrl(),
                    cached.getDate(),
                    cached.getCategory(),
                    cached.getUrl(),
                    null,
                    0L,
                    0,
                    0,
                    0L,
                    0L,
                    null,
                    0L,
                    "",
                    null,
                    null));
        }
        return articles;
    }

    /**
     * The five fields of an article that RankingCache stores.
     */
    public static final class CachedArticle {
        /**
         * Gson maps these field names to JSON keys, so renaming one makes existing entries read
         * back with null or 0 for that field.
         */
        private final long id;
        private final String title;
        private final String url;
        private final String date;
        private final String category;

        public CachedArticle(long id, String title, String url, String date, String category) {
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

    /**
     * One date's stored previews with their save time, as RankingCache writes them to JSON.
     */
    public static final class CacheEntry {
        /**
         * Serialized as one JSON object; the timestamp is in epoch milliseconds from
         * System.currentTimeMillis.
         */
        private final List<CachedArticle> articles;
        private final long timestamp;

        public CacheEntry(List<CachedArticle> articles, long timestamp) {
            this.articles = articles;
            this.timestamp = timestamp;
        }

        public List<CachedArticle> getArticles() { return articles; }

        public long getTimestamp() { return timestamp; }
    }

    /**
     * A read cache entry: its save time and its articles.
     */
    public static final class StoredPreviews {
        /**
         * Holds the articles already converted by toArticles, with the timestamp the freshness
         * checks read.
         */
        private final long timestamp;
        private final List<OnlineArticle> articles;

        public StoredPreviews(long timestamp, List<OnlineArticle> articles) {
            this.timestamp = timestamp;
            this.articles = articles;
        }

        public long getTimestamp() { return timestamp; }

        public List<OnlineArticle> getArticles() { return articles; }
    }
}
