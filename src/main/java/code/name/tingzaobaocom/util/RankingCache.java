package code.name.tingzaobaocom.util;

import android.content.Context;

import code.name.tingzaobaocom.model.OnlineArticle;

import com.google.gson.Gson;
import com.google.gson.internal.Primitives;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

/**
 * Caches ranking previews per date in SharedPreferences, one JSON entry per date with its save
 * time. Reads use two age limits: fresh and stale.
 */
public abstract class RankingCache {
    private static final String PREF_FILE = "ranking_preview_cache";
    private static final String KEY_PREFIX = "ranking_v3_";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. Older entries are no longer fresh but are kept.
     */
    private static final long FRESH_DURATION_MS = 30 * 60 * 1000L;          // 30 min
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. Older entries are deleted when getCachedArticles
     * reads them.
     */
    private static final long STALE_DURATION_MS = 7 * 24 * 60 * 60 * 1000L; // 7 days

    public static final Gson gson = new Gson();

    /**
     * Returns metadata previews only while the cache is still fresh.
     */
    public static List getFreshArticles(Context context, String date) {
        RankingCache$StoredPreviews storedPreviews = readStoredPreviews(context, date);
        if (storedPreviews == null) {
            return EmptyList.INSTANCE;
        }

        // Only ages strictly greater than the limit count as expired. The entry stays stored, so
        // getCachedArticles can still return it.
        if (System.currentTimeMillis() - storedPreviews.getTimestamp() > FRESH_DURATION_MS) {
            return EmptyList.INSTANCE;
        }
        return storedPreviews.getArticles();
    }

    /**
     * Returns cached metadata previews, including stale entries, without performing any network fetch.
     */
    public static List getCachedArticles(Context context, String date) {
        RankingCache$StoredPreviews storedPreviews = readStoredPreviews(context, date);
        if (storedPreviews == null) {
            return EmptyList.INSTANCE;
        }

        // Past the stale limit the entry is removed, so later reads for this date find nothing.
        if (System.currentTimeMillis() - storedPreviews.getTimestamp() > STALE_DURATION_MS) {
            context.getApplicationContext()
                    .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_PREFIX.concat(date))
                    .apply();
            return EmptyList.INSTANCE;
        }
        return storedPreviews.getArticles();
    }

    /**
     * Stores metadata-only previews.
     */
    public static void saveArticles(Context context, String date, List<OnlineArticle> articles) {
        // An empty list never overwrites an existing entry, so the previous previews and their
        // timestamp remain.
        if (articles.isEmpty()) return;
        ArrayList<RankingCache$CachedArticle> cached = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(articles, 10));
        for (OnlineArticle article : articles) {
            cached.add(new RankingCache$CachedArticle(
                    article.getId(),
                    article.getTitle(),
                    article.getUrl(),
                    article.getContent(),
                    article.getPreviewContent()));
        }

        // Both age checks measure from this save time. Saving again for the same date replaces the
        // entry and resets its age.
        RankingCache$CacheEntry entry = new RankingCache$CacheEntry(cached, System.currentTimeMillis());
        context.getApplicationContext()
                .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PREFIX.concat(date), gson.toJson(entry, RankingCache$CacheEntry.class))
                .apply();
    }

    /**
     * Returns null when nothing is stored for the date or the stored JSON can't be read or cast.
     */
    public static RankingCache$StoredPreviews readStoredPreviews(Context context, String date) {
        String key = KEY_PREFIX.concat(date);
        String json = context.getApplicationContext()
                .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getString(key, null);
        if (json == null) {
            return null;
        }

        try {
            Object parsed = gson.fromJson(json, RankingCache$CacheEntry.class);
            // cast through the registered replacement type, if there is one
            Class<?> castType = (Class<?>) Primitives.wrap(RankingCache$CacheEntry.class);
            RankingCache$CacheEntry entry = (RankingCache$CacheEntry)
                    (castType != null ? castType : RankingCache$CacheEntry.class).cast(parsed);
            return new RankingCache$StoredPreviews(entry.getTimestamp(), toArticles(entry));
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
     * Only the five stored fields come from the cache. Every other constructor argument is a fixed
     * value.
     */
    public static ArrayList<OnlineArticle> toArticles(RankingCache$CacheEntry entry) {
        Iterable<RankingCache$CachedArticle> cachedArticles = entry.getArticles();
        ArrayList<OnlineArticle> articles = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cachedArticles, 10));
        for (RankingCache$CachedArticle cached : cachedArticles) {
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
}
