/*
 * Downloads news list pages over HTTP and turns their links into OnlineArticle objects, either for
 * a category or from a ranking block. The public suspend functions switch to the IO dispatcher and
 * own the retries: category loading tries each configured base URL in turn, and ranking loading
 * tries the same URL twice. Every request goes through executeNewsRequest, which reads the whole
 * body and hands the bytes to parseNewsHtml to pick a charset before jsoup parses them. Each
 * article's date comes from the page, then from the link URL, then from today's date.
 */
package code.name.tingzaobaocom.network

import kotlinx.coroutines.Dispatchers

import okhttp3.OkHttpClient
import okhttp3.Request

import category.NewsCategory

import code.name.tingzaobaocom.model.OnlineArticle

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Calendar

import org.jsoup.select.Elements

import org.jsoup.helper.DataUtil

/**
 * Fetches news articles from online sources
 */
class AlbumNewsService {

    /**
     * Shared config object; supplies the retry delay for ranking loads and the ordered base URLs
     * for category loads.
     */
    private val apiConfig = NewsApiConfig

    /**
     * One client is reused for every request made by this instance.
     */
    private val client = OkHttpClient.Builder().build()
    
    /**
     * The second argument of each NewsCategory is the id sent as tid in the category list URL.
     */
    companion object {
        // 网站分类配置
        val categories = listOf(
            NewsCategory("中国", 1, "jiaodian"),
            NewsCategory("人物", 2, "renwu"),
            NewsCategory("台海", 3, "taihai"),
            NewsCategory("观点", 4, "pinglun"),
            NewsCategory("港澳", 8, "gangao"),
            NewsCategory("国际", 6, "guoji")
        )
        
        // Finds a charset declared in a meta tag, ignoring case and across line breaks, with
        // attributes allowed before it. For example, content="text/html; charset=gb2312" captures
        // gb2312, because the capture stops at a quote, slash, semicolon, space or >.
        private val charsetRegex = Regex("(?is)<meta\\b[^>]*\\bcharset\\s*=\\s*[\"']?\\s*([^\\s\"'/>;]+)")

        // The rows the rankings screen lists for one ranking: the ranking itself.
        @JvmStatic
        fun getRankingArtists(ranking: ranking.RankingItem): List<ranking.RankingItem> = listOf(ranking)
    }

    /**
     * Makes two attempts. Only IOException is caught, so any other exception ends the call at
     * once.
     */
    suspend fun fetchRankingArticles(
        baseUrl: String,
        path: String
    ): List<OnlineArticle> = withContext(Dispatchers.IO) {
        var lastException: IOException? = null
        repeat(2) { attempt ->
            try {
                return@withContext fetchRankingArticlesCancellable(baseUrl, path, 15)
            } catch (e: IOException) {
                lastException = e
                // Waits only between the two attempts, not after the last one.
                if (attempt == 0) {
                    delay(apiConfig.retryDelayMs.toLong())
                }
            }
        }
        // After two failures this rethrows the second attempt's exception.
        throw lastException ?: IOException("Failed to load ranking articles from $baseUrl")
    }

    /**
     * Returns the result from the first base URL that yields articles. If every base URL fails,
     * the last IOException is rethrown. An empty URL list gives the generic message.
     */
    suspend fun fetchCategoryArticles(
        category: NewsCategory
    ): List<OnlineArticle> = withContext(Dispatchers.IO) {
        var lastException: IOException? = null
        apiConfig.allBaseUrls().forEach { baseUrl ->
            try {
                return@withContext fetchCategoryArticlesAttempt(
                    baseUrl = baseUrl,
                    category = category,
                    limit = 15,
                    categoryIdForLogging = category.id.toLong()
                )
            } catch (e: IOException) {
                lastException = e
            }
        }
        throw lastException ?: IOException("Failed to load ${category.name}")
    }

    private suspend fun fetchCategoryArticlesAttempt(
        baseUrl: String,
        category: NewsCategory,
        limit: Int,
        categoryIdForLogging: Long
    ): List<OnlineArticle> {
        // The limit is counted across both pages. With a limit of 15, a first page that yields 15
        // ends the loop before page 2 is requested. A first page that yields 10 means page 2 is
        // parsed with a remaining capacity of 5.
        val allArticles = mutableListOf<OnlineArticle>()
        // At most two pages. An empty page ends the paging once articles were gathered; a base URL
        // whose pages gave nothing throws.
        for (pageNo in 1..2) {
            if (allArticles.size >= limit) break
            val listUrl = "$baseUrl/plus/list.php?tid=${category.id}&TotalResult=75&PageNo=$pageNo"
            val requestBuilder = Request.Builder()
            requestBuilder.url(listUrl)
            requestBuilder.header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
            )
            requestBuilder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            requestBuilder.method("GET", null)
            val doc = executeNewsRequest(requestBuilder.build(), categoryIdForLogging, listUrl)

            // An HTTP failure from executeNewsRequest, or this throw on an empty first page,
            // propagates to fetchCategoryArticles, which then moves on to the next base URL.
            val articles = doc.select(".row.reset-row-margin").parseRowArticles(
                categoryName = category.name,
                remainingCapacity = limit - allArticles.size
            )
            if (articles.isEmpty()) {
                if (allArticles.isNotEmpty()) break
                throw IOException("No articles were parsed from category page $pageNo")
            }
            allArticles.addAll(articles)
        }
        // De-duplication by URL runs only at the end, so the result can be shorter than the limit
        // if both pages listed the same link.
        return allArticles.distinctBy { it.url }
    }

    private fun Elements.parseRowArticles(
        categoryName: String,
        remainingCapacity: Int
    ): List<OnlineArticle> {
        return select("a").parseArticleLinks(
            categoryName = categoryName,
            remainingCapacity = remainingCapacity
        )
    }

    private fun List<org.jsoup.nodes.Element>.parseArticleLinks(
        categoryName: String,
        remainingCapacity: Int
    ): List<OnlineArticle> {
        val articles = mutableListOf<OnlineArticle>()
        // Capacity limits how many links are examined, not how many are accepted. A link without a
        // title or href still uses up one place.
        for (index in 0 until minOf(remainingCapacity, size)) {
            val link = this[index]
            val title = link.select(".f18.m-eps").text().trim()
            val href = link.attr("href")
            // takeIf turns a missing date element into null so the fallbacks apply.
            // Elements.text() would otherwise return an empty string. A present but blank element
            // still yields an empty date.
            val date = link.select(".text-tip-color.pdt10")
                .takeIf { it.isNotEmpty() }
                ?.text()
                ?.trim()
                ?: datePath(href)
                ?: todayPath()

            if (title.isNotEmpty() && href.isNotEmpty()) {
                // The id is the 32-bit String hash widened to Long. It stays stable for the same
                // category, position and link, and the same href at different positions gets
                // different ids.
                val articleId = ("category_${categoryName}_${index}_$href").hashCode().toLong()
                articles.add(
                    OnlineArticle(
                        id = articleId,
                        title = title,
                        url = href,
                        content = date,
                        previewContent = "$categoryName  | $date",
                        displayUrl = href,
                        duration = 0L
                    )
                )
            }
        }
        return articles
    }

    /**
     * Downloads the page and parses it as HTML
     */
    private suspend fun executeNewsRequest(
        request: Request,
        categoryIdForLogging: Long?,
        requestUrl: String
    ): org.jsoup.nodes.Document = coroutineScope {
        // execute() blocks; callers reach it from the IO dispatcher. use closes the response even
        // when one of the throws below fires.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Any non-2xx status becomes an IOException, which is the exception type the retry
                // loops catch.
                throw IOException("Unexpected HTTP ${response.code} for $requestUrl")
            }
            val body = response.body ?: throw IOException("Empty response body for $requestUrl")
            body.bytes().parseNewsHtml(body.contentType()?.charset()?.name(), requestUrl)
        }
    }

    private fun ByteArray.parseNewsHtml(
        headerCharset: String?,
        responseUrl: String
    ): org.jsoup.nodes.Document {
        // Checks for one of the three byte order marks. The three-byte one is checked only when at
        // least three bytes exist.
        val hasByteOrderMark = size >= 2 && (
            (this[0] == 0xEF.toByte() && size >= 3 && this[1] == 0xBB.toByte() && this[2] == 0xBF.toByte()) ||
                (this[0] == 0xFE.toByte() && this[1] == 0xFF.toByte()) ||
                (this[0] == 0xFF.toByte() && this[1] == 0xFE.toByte())
            )
        // ISO-8859-1 maps each byte to exactly one char, so ASCII markup stays readable for the
        // regex whatever the real encoding is.
        val htmlPrefix = String(this, StandardCharsets.ISO_8859_1)
        val metaCharset = charsetRegex.find(htmlPrefix)
            ?.groupValues
            ?.get(1)
        // With a byte order mark the parser detects the encoding itself
        val charset: Charset? = if (hasByteOrderMark) {
            null
        } else {
            // A meta charset wins if Java recognises its name. An unknown name is dropped rather
            // than thrown.
            sequenceOf(metaCharset)
                .filter { !it.isNullOrBlank() }
                .mapNotNull { runCatching { Charset.forName(it!!) }.getOrNull() }
                .firstOrNull()
                ?: run {
                    // A strict decoder fails on any malformed or unmappable byte sequence, so this
                    // is true only for a body that is entirely valid UTF-8.
                    val decodesAsUtf8 = runCatching {
                        Charsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(this))
                    }.isSuccess
                    if (decodesAsUtf8) {
                        // The Content-Type charset passed by executeNewsRequest. If it is blank or
                        // unknown, the charset is null and the parser chooses.
                        sequenceOf(headerCharset)
                            .filter { !it.isNullOrBlank() }
                            .mapNotNull { runCatching { Charset.forName(it!!) }.getOrNull() }
                            .firstOrNull()
                    } else {
                        // A body with no usable meta charset that is not valid UTF-8 is read as
                        // GBK. The header charset is ignored in this case, even when it says
                        // UTF-8.
                        Charset.forName("GBK")
                    }
                }
        }
        return ByteArrayInputStream(this).use { inputStream ->
            DataUtil.load(inputStream, charset?.name(), responseUrl, org.jsoup.parser.Parser.htmlParser())
        }
    }
    
    /**
     * Extract date from URL pattern like .../202401/01123.html
     */
    private fun datePath(url: String): String? {
        // For ".../202401/01123.html", the groups are 2024, 01 and 01. The remaining digits 123
        // only have to be present. The result is "2024/01/01".
        val regex = Regex(".*/([0-9]{4})([0-9]{2})/([0-9]{2})[0-9]+\\.html")
        val match = regex.find(url)
        return if (match != null) {
            val year = match.groupValues[1]
            val month = match.groupValues[2]
            val day = match.groupValues[3]
            "$year/$month/$day"
        } else {
            null
        }
    }
    
    /**
     * Get today's date path
     */
    private fun todayPath(): String {
        // Uses the device's default time zone. Calendar months start at 0, hence the +1 below.
        val calendar = Calendar.getInstance()
        return String.format(
            "%04d/%02d/%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Fetches baseUrl itself. path is a CSS selector for the ranking block, and its links become
     * articles, taking titles from the link text.
     */
    suspend fun fetchRankingArticlesCancellable(
        baseUrl: String,
        path: String,
        limit: Int
    ): List<OnlineArticle> {
        val requestBuilder = Request.Builder()
        requestBuilder.url(baseUrl)
        requestBuilder.header(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
        )
        requestBuilder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
        requestBuilder.method("GET", null)
        val doc = executeNewsRequest(requestBuilder.build(), null, baseUrl)
        val articles = ArrayList<OnlineArticle>()

        val rankingLinks = doc.select(path).select("a")
        // As in category parsing, the limit counts links examined, including ones skipped for
        // lacking a title or href.
        for (i in 0 until minOf(limit, rankingLinks.size)) {
            val link = rankingLinks[i]
            val title = link.text().trim()
            val href = link.attr("href")
            val date = datePath(href) ?: todayPath()
            
            if (title.isNotEmpty() && href.isNotEmpty()) {
                // The prefix and position keep these ids apart from category ids built for the
                // same href.
                val articleId = ("ranking_${i}_$href").hashCode().toLong()
                articles.add(
                    OnlineArticle(
                        id = articleId,
                        title = title,
                        url = href,
                        content = date,
                        previewContent = "排行榜  | $date",
                        displayUrl = href,
                        duration = 0L
                    )
                )
            }
        }
        
        // Throwing here on an empty result lets fetchRankingArticles treat a page with no parsable
        // links as a failed attempt and retry.
        if (articles.isEmpty()) {
            throw IOException("No ranking articles were parsed from $baseUrl")
        }
        return articles
    }
}
