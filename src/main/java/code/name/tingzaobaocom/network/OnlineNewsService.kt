/*
 * Scrapes a news site whose base address is the content_domain config value and turns its HTML
 * into OnlineArticle lists or a JSON detail object. Each public suspend method first calls
 * getContentDomain and returns an empty result when that is null. It then builds a URL under the
 * domain, fetches it with the shared OkHttp client off the main thread, parses it with Jsoup and
 * maps fixed CSS selectors to article fields. Most methods catch every exception into a log line,
 * so callers get whatever was collected before the failure. Breaking news retries with growing
 * timeouts through a cancellable asynchronous call and falls back to articles cached through
 * PreferenceUtil.
 */
package code.name.tingzaobaocom.network

import android.util.Log
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.util.PreferenceUtil
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.select.Elements

/**
 * Holds no per-request state apart from the maps below, so one instance can serve several
 * coroutines at once.
 */
class OnlineNewsService {

    internal val contentCache = ConcurrentHashMap<String, String>()
    internal val titleCache = ConcurrentHashMap<String, String>()
    private val articleCache = ConcurrentHashMap<String, List<OnlineArticle>>()
    /**
     * Article URL to hashtag list, read by processHashtagsInTitle before it parses a title.
     */
    private val tagCache = ConcurrentHashMap<String, List<String>>()
    internal val imageCache = ConcurrentHashMap<String, String>()
    /**
     * May be null; getContentDomain treats a null config the same as a missing domain.
     */
    private val config: AppConfig? = AppConfig.instance
    /**
     * One client with default settings serves every request here; only breaking news adds its own
     * time limit, through coroutine timeouts.
     */
    private val httpClient = OkHttpClient.Builder().build()

    /**
     * daysAgo counts back from the device's current day, so 0 loads today's index page and 1 loads
     * yesterday's.
     */
    suspend fun fetchArticleList(daysAgo: Int): List<OnlineArticle> = withContext(Dispatchers.IO) {
        val articles = mutableListOf<OnlineArticle>()
        // Without a domain no URL can be built, so the empty list is returned without any request.
        val domain = getContentDomain() ?: return@withContext articles

        try {
            val calendar = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_MONTH, -daysAgo)
            }

            val year = calendar.get(Calendar.YEAR)
            // Calendar months are zero-based, so 1 is added; month index 2 becomes "03" after zero
            // padding.
            val month = String.format("%02d", calendar.get(Calendar.MONTH) + 1)
            val day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))

            // Gives an index page path of the form domain/h5/year/month/day/node_html.htm.
            val url = "$domain/h5/$year/$month/$day/node_html.htm"

            // 设置User-Agent模拟浏览器
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                .get()
                .build()

            // 执行网络请求
            withContext(Dispatchers.IO) {
                // Blocking execute is allowed because the block runs on the IO dispatcher; use
                // closes the response even if parsing throws.
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val html = response.body?.string() ?: ""
                        // The page URL is passed as the base URI so absUrl can resolve relative
                        // links; without a base, absUrl returns an empty string and every item
                        // would fail the isNotEmpty checks.
                        val doc = Jsoup.parse(html, url)

                        // 解析轮播新闻
                        parseArticles(doc.select("#swiper-imgs-content0"), articles, "轮播新闻", 8)

                        // 解析要闻
                        parseArticles(doc.select("#main_pdfnav01_content"), articles, "要闻", 15)

                        // 解析更多新闻
                        parseMoreNews(doc.select(".news"), articles, "更多新闻")

                        // 处理空结果
                        if (articles.isEmpty()) {
                            // The id 0 placeholder is added only for a successful response with
                            // nothing parsed; a failed HTTP status leaves the list empty.
                            articles.add(
                                OnlineArticle(
                                    id = 0L,
                                    title = "暂无新闻",
                                    url = url,
                                    content = "今日暂无新闻内容",
                                    previewContent = "今日暂无新闻内容",
                                    displayUrl = url
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception is only logged, so articles parsed before it are still returned.
            Log.e("OnlineNewsService", "加载新闻列表失败: ${e.message}")
        }

        return@withContext articles
    }

    // 从 "分类  | 日期" 格式的文本中提取分类名称
    internal fun extractCategory(content: String): String {
        // Takes everything before the first '|' and trims it, so "要闻  | x" yields "要闻". Text that
        // starts with '|', or is empty, does not match, and the default label is returned.
        return Regex("^([^|]+)").find(content)?.groupValues?.get(1)?.trim() ?: "更多新闻"
    }

    // Trims every line whatever its indent level and drops the blank ones, one paragraph a line.
    private fun formatIgnoringLevel(text: String): String =
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")

    /**
     * The category string chooses the parsing mode: only the exact carousel label reads slide
     * items with images, and every other label reads plain anchors. Found articles are appended to
     * the caller's list, and at most maxArticles items are inspected.
     */
    internal fun parseArticles(items: Elements, articles: MutableList<OnlineArticle>, category: String, maxArticles: Int) {
        if (category == "轮播新闻") {
            val slideItems = items.select(".carousel-item")
            // The cap counts inspected slides, not added articles, so slides that are skipped
            // still use up places.
            for (i in 0 until minOf(maxArticles, slideItems.size)) {
                val item = slideItems[i]
                val linkElements = item.select("a")
                val imgElements = item.select("img.carousel-img")
                val captionElements = item.select(".carousel-caption .m-eps")

                // A slide needs a link, a carousel image and a caption; if any is missing the
                // slide is skipped.
                if (linkElements.isNotEmpty() && imgElements.isNotEmpty() && captionElements.isNotEmpty()) {
                    val caption = captionElements[0]
                    val title = caption.text().trim()
                    // Both URLs are resolved against the document's base URI, so they are absolute
                    // when the page was parsed with its own URL.
                    val link = linkElements[0].absUrl("href")
                    val imgSrc = imgElements[0].absUrl("src")
                    // The article URL's date segment is preferred; when it has none, today's date
                    // is used instead.
                    val date = extractDatePath(link) ?: getTodayDatePath()

                    if (title.isNotEmpty() && link.isNotEmpty() && imgSrc.isNotEmpty()) {
                        // The index and URL are hashed into a Long id, so the same slide at the
                        // same position gets the same id on every load.
                        val uniqueId = "slide_${i}_$link".hashCode().toLong()
                        // content holds the date and previewContent holds "category  | date", the
                        // form extractCategory reads back.
                        articles.add(
                            OnlineArticle(
                                id = uniqueId,
                                title = title,
                                url = link,
                                content = date,
                                previewContent = "$category  | $date",
                                displayUrl = link,
                                imgUrl = imgSrc
                            )
                        )
                    }
                }
            }
        } else {
            // Every anchor in the selected container counts, up to maxArticles of them.
            val links = items.select("a")
            for (i in 0 until minOf(maxArticles, links.size)) {
                val link = links[i]
                val title = link.text().trim()
                val url = link.absUrl("href")
                val date = extractDatePath(url) ?: getTodayDatePath()

                if (title.isNotEmpty() && url.isNotEmpty()) {
                    val uniqueId = "article_${i}_$url".hashCode().toLong()
                    articles.add(
                        OnlineArticle(
                            id = uniqueId,
                            title = title,
                            url = url,
                            content = date,
                            previewContent = "$category  | $date",
                            displayUrl = url
                        )
                    )
                }
            }
        }
    }

    /**
     * Each matched element is itself the link, because href is read from the element and not from
     * a child anchor. At most 15 elements are inspected.
     */
    internal fun parseMoreNews(elements: Elements, articles: MutableList<OnlineArticle>, category: String) {
        for (i in 0 until minOf(15, elements.size)) {
            val elem = elements[i]
            val titleElements = elem.select(".f18.m-eps")
            val dateElements = elem.select(".text-tip-color.pdt10")

            if (titleElements.isNotEmpty() && dateElements.isNotEmpty()) {
                val title = titleElements[0].text().trim()
                val link = elem.absUrl("href")
                // The date is kept exactly as the page prints it, not converted to the
                // year/month/day form.
                val date = dateElements[0].text().trim()

                if (title.isNotEmpty() && link.isNotEmpty()) {
                    val uniqueId = "more_${i}_$link".hashCode().toLong()
                    articles.add(
                        OnlineArticle(
                            id = uniqueId,
                            title = title,
                            url = link,
                            content = date,
                            previewContent = "$category  | $date",
                            displayUrl = link
                        )
                    )
                }
            }
        }
    }

    /**
     * Always reads yesterday's index page and returns up to 8 image articles. Each small thumbnail
     * is paired by position with a link in the same box.
     */
    suspend fun slideImgArticleList(): List<OnlineArticle> = withContext(Dispatchers.IO) {
        val articles = mutableListOf<OnlineArticle>()
        val domain = getContentDomain() ?: return@withContext articles

        try {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_MONTH, -1)

            val year = calendar.get(Calendar.YEAR)
            val month = String.format("%02d", calendar.get(Calendar.MONTH) + 1)
            val day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))

            val indexUrl = "$domain/h5/$year/$month/$day/node_html.htm"

            val request = Request.Builder()
                .url(indexUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                .get()
                .build()

            withContext(Dispatchers.IO) {
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val html = response.body?.string() ?: ""
                        // No base URI is given here, so the src and href values below stay as
                        // written in the page and may be relative.
                        val doc = Jsoup.parse(html)

                        // 1. 从首页jinb_img_box区域获取较小的展示图
                        // .small-img选择器匹配类名为"mag small-img"的元素
                        val smallImgElements = doc.select(".jinb_img_box .mag.small-img")

                        // 2. 从轮播区域获取较大的展示图
                        // 创建一个映射来存储文章标题到大图的映射关系
                        val largeImgMap = mutableMapOf<String, String>()
                        // Large carousel images are keyed by caption text; when two slides share a
                        // caption, the later one wins.
                        val carouselItems = doc.select(".carousel-item")

                        for (item in carouselItems) {
                            val title = item.select(".carousel-caption .m-eps").text().trim()
                            val largeImgUrl = item.select("img.carousel-img").attr("src")
                            if (title.isNotEmpty() && largeImgUrl.isNotEmpty()) {
                                largeImgMap[title] = largeImgUrl
                            }
                        }

                        // 3. 为每个文章链接匹配标题和相应的大图
                        val links = doc.select(".jinb_img_box a")

                        // Thumbnails and links are matched by index, so a box with more thumbnails
                        // than links skips the extra thumbnails.
                        for (i in 0 until minOf(8, smallImgElements.size)) {
                            if (i >= links.size) continue

                            val link = links[i]
                            val title = link.select("h6").text().trim()
                            val articleUrl = link.attr("href")

                            // 优先从轮播获取大图，如果没有找到则使用小图
                            val largeImgUrl = largeImgMap[title] ?: smallImgElements[i].attr("src")

                            // 获取文章日期，如果URL中无法提取则使用当前日期
                            val date = extractDatePath(articleUrl) ?: run {
                                val currentDate = Calendar.getInstance()
                                String.format("%04d/%02d/%02d",
                                    currentDate.get(Calendar.YEAR),
                                    currentDate.get(Calendar.MONTH) + 1,
                                    currentDate.get(Calendar.DAY_OF_MONTH))
                            }

                            // 创建唯一ID
                            val uniqueId = "slide_${i}_$articleUrl".hashCode().toLong()

                            // 添加到结果列表
                            articles.add(
                                OnlineArticle(
                                    id = uniqueId,
                                    title = title,
                                    url = articleUrl,
                                    imgUrl = largeImgUrl,
                                    content = "轮播新闻 | $date",
                                    previewContent = "轮播新闻 | $date",
                                    displayUrl = articleUrl
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are logged and any articles already added are returned.
            Log.e("OnlineNewsService", "加载轮播新闻失败: ${e.message}")
        }

        return@withContext articles
    }


    // 从URL中提取日期路径
    private fun extractDatePath(url: String): String? {
        // Matches a path whose second-to-last segment is six digits (year and month), followed by
        // a segment that starts with two day digits, then at least one more digit, then .html. The
        // groups are joined as year/month/day; any other URL gives null.
        val pattern = Regex(""".*/([0-9]{4})([0-9]{2})/([0-9]{2})[0-9]+\.html""")
        val matchResult = pattern.find(url)

        return if (matchResult != null) {
            "${matchResult.groupValues[1]}/${matchResult.groupValues[2]}/${matchResult.groupValues[3]}"
        } else {
            null
        }
    }

    // 获取今天的日期路径
    private fun getTodayDatePath(): String {
        // Uses the device's local calendar, in the same zero-padded year/month/day form that
        // extractDatePath produces.
        val calendar = Calendar.getInstance()
        return String.format("%04d/%02d/%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH))
    }
    /**
     * The result is always a JSONObject: it is empty when the domain is missing, the request fails
     * or parsing throws, and otherwise it holds content, image_urls and columns.
     */
    suspend fun fetchArticleDetails(articleUrl: String): Any? = withContext(Dispatchers.IO) {
        val json = JSONObject()
        val domain = getContentDomain() ?: return@withContext json

        try {
            // A path starting with "./../" loses its first four characters, so "./../a/b.html"
            // becomes "/a/b.html" and is then appended to the domain. A path without a leading
            // slash gets one added first.
            val fullUrl = if (articleUrl.startsWith("http")) {
                articleUrl
            } else {
                var processedUrl = articleUrl
                if (articleUrl.startsWith("./../")) {
                    processedUrl = articleUrl.substring(4)
                }
                "$domain${if (processedUrl.startsWith("/")) processedUrl else "/$processedUrl"}"
            }

            val request = Request.Builder()
                .url(fullUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                .get()
                .build()

            withContext(Dispatchers.IO) {
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val html = response.body?.string() ?: ""
                        val doc = Jsoup.parse(html)
                        // All body text and columns are looked up inside the #ozoom container; if
                        // the page has no such element, content ends up empty.
                        val contentDiv = doc.select("#ozoom")

                        val imgUrls = JSONArray()

                        // 提取所有主要区域的文本内容
                        val columnsArray = JSONArray()

                        // 1. 提取传统分栏内容
                        contentDiv.select(".l .b-block.ja_article3").forEach { traditional ->
                            val columnJson = JSONObject().apply {
                                // The column title is the h1 text, and the column body is the text
                                // of every left-side table cell, one cell per line.
                                put("title", traditional.select(".left-side h1").text())
                                put("text", traditional.select(".left-side td").joinToString("\n") { it.text() })

                                // 提取传统布局中的图片
                                val images = JSONArray()
                                // Each image becomes one object holding its src, the title
                                // attributes, two nearby headings and the text around it.
                                traditional.select(".left-side img").forEach { img ->
                                    var src = img.attr("src").trim()

                                    // 详细图片数据
                                    val imgJson = JSONObject().apply {
                                        put("url", src)

                                        // 提取alt/title属性
                                        put("title", img.attr("alt").ifBlank {
                                            // The title falls back from alt to title to
                                            // data-title, and is an empty string when all three
                                            // are blank.
                                            img.attr("title").ifBlank { img.attr("data-title") }
                                        })

                                        // 提取全局上下文（向上三级查找图集标题）
                                        val globalTitle = img.parents().take(3)
                                            .mapNotNull { it.select(".article_fig").firstOrNull()?.text() }
                                            .firstOrNull()
                                        put("global_title", globalTitle ?: "")

                                        // 提取局部区域标题（同一区域的标题）
                                        val localTitle = img.parents().find { it.tagName() == "td" }
                                        ?.select("h1, h2")?.firstOrNull()?.text()
                                        put("local_title", localTitle ?: "")

                                        // 提取区域内所有有效文本
                                        val textContent = localTitle
                                            ?.let { img.parents().find { it.tagName() == "td" } }
                                            ?.select("*:not(img)")
                                            ?.joinToString("\n") { element ->
                                                when (element.tagName()) {
                                                    "p" -> element.wholeText().trim()
                                                    "br" -> "\n"
                                                    else -> element.text()
                                                }
                                            } ?: ""
                                        put("text_content", textContent)
                                    }



                                    images.put(imgJson)
                                }
                                put("images", images)
                            }
                            columnsArray.put(columnJson)
                        }

                        // The text of each matching section is put on its own line, in document
                        // order.
                        val textContent = StringBuilder()
                        contentDiv.select(".media_div, .images_div, .fzbzfd, .txt").forEach { section ->
                            textContent.appendLine(section.text().trim())
                        }
                        // Only the text after the last "正文" marker is kept, or all of it when the
                        // marker is absent. Lines are trimmed, blank lines are dropped, and each
                        // remaining line break is doubled; for example " A\n\n B " becomes
                        // "A\n\nB".
                        val content = formatIgnoringLevel(textContent.split("正文").last().toString()).replace("\n","\n\n")
                        json.put("content", content)
                        json.put("image_urls", imgUrls)
                        json.put("columns", columnsArray) // 结构化内容字段
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("OnlineNewsService", "获取文章详情失败: ${e.message}")
        }

        return@withContext json
    }
    /**
     * The cache is read before any request, so the stored articles are ready as a fallback. A
     * missing domain returns them straight away.
     */
    suspend fun fetchBreakingNews(articleCount: Int): List<OnlineArticle> {
        val cachedArticles = PreferenceUtil.getCachedBreakingArticles().orEmpty()
        val domain = getContentDomain() ?: return cachedArticles

        // Each attempt gets a longer limit, 3000, 5000 and then 7000 ms, so the whole method can
        // wait up to 15 seconds before falling back.
        repeat(3) { attempt ->
            val timeout = when (attempt) {
                0 -> 3000L
                1 -> 5000L
                else -> 7000L
            }
            // Breaking news is scraped from the domain root itself.
            val pageUrl = domain
            val networkArticles = try {
                // On timeout this yields null, and the cancelled attempt triggers the cancellation
                // handler registered in executeBreakingNewsRequest.
                withTimeoutOrNull(timeout) {
                    fetchBreakingNewsAttempt(pageUrl, articleCount)
                }
            } catch (e: CancellationException) {
                // Cancellation of the calling coroutine is rethrown so it is not mistaken for a
                // failed attempt and retried.
                throw e
            } catch (e: Exception) {
                Log.w("OnlineNewsService", "即时新闻请求第 ${attempt + 1}/3 次失败", e)
                null
            }

            // An empty list is treated like a failure, so the next attempt runs and the cache is
            // not overwritten with nothing.
            if (!networkArticles.isNullOrEmpty()) {
                PreferenceUtil.cacheBreakingArticles(networkArticles)
                Log.d("OnlineNewsService", "即时新闻加载成功，获取到 ${networkArticles.size} 条")
                return networkArticles
            }
            Log.w("OnlineNewsService", "即时新闻请求第 ${attempt + 1}/3 次未在 ${timeout}ms 内返回有效文章")
        }

        if (cachedArticles.isNotEmpty()) {
            Log.w("OnlineNewsService", "即时新闻网络加载失败，展示缓存的 ${cachedArticles.size} 条文章")
        }
        // The result may be an empty list when both the network and the cache have nothing.
        return cachedArticles
    }

    /**
     * Does not switch dispatcher, because the request is enqueued asynchronously and not run
     * blocking. Any network, HTTP-status or parsing failure is thrown to the caller.
     */
    internal suspend fun fetchBreakingNewsAttempt(
        pageUrl: String,
        articleCount: Int
    ): List<OnlineArticle> {
        val request = Request.Builder()
            .url(pageUrl)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
            )
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .get()
            .build()

        val doc = executeBreakingNewsRequest(request, pageUrl)
        val articles = mutableListOf<OnlineArticle>()

        val newsItems = doc.select(".pdb10.real-article.relative")
        // Only the first articleCount items on the page are inspected.
        val itemsToProcess = minOf(articleCount, newsItems.size)

        for (i in 0 until itemsToProcess) {
            val item = newsItems[i]
            val titleLink = item.select("a.eps").first()
            val contentDiv = item.select(".f12.mgt5.text-track").first()

            if (titleLink != null && contentDiv != null) {
                // The title comes from the link's title attribute, not from its visible text.
                val title = titleLink.attr("title").trim()
                val articleUrl = titleLink.absUrl("href")
                val content = contentDiv.text().trim()

                // 检查标题和URL是否为空
                if (title.isNotEmpty() && articleUrl.isNotEmpty()) {
                    // The index and URL are hashed into a Long id, as in the other lists.
                    val uniqueId = "breaking_${i}_$articleUrl".hashCode().toLong()

                    articles.add(
                        OnlineArticle(
                            id = uniqueId,
                            title = title,
                            url = articleUrl,
                            content = content,
                            previewContent = content,
                            displayUrl = articleUrl
                        )
                    )
                }
            }
        }

        // Later duplicates of a URL are dropped, so the list can be shorter than articleCount.
        return articles.distinctBy { it.url }
    }

    // 异步执行请求，协程取消时同时取消网络调用
    private suspend fun executeBreakingNewsRequest(request: Request, pageUrl: String): Document =
        suspendCancellableCoroutine { continuation ->
            val call = httpClient.newCall(request)
            // The handler is registered before the call is enqueued, so a cancellation at any
            // later point reaches it with this call.
            continuation.invokeOnCancellation(BreakingNewsCancelHandler(call))
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Network-level failures resume the coroutine with the IOException.
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val html = response.use {
                            // A non-2xx status throws from require, and the catch below turns that
                            // into resumeWithException; use closes the response before either
                            // resume.
                            require(it.isSuccessful) { "即时新闻请求失败，HTTP ${it.code}" }
                            it.body?.string().orEmpty()
                        }
                        // The page URL is the base URI, so absUrl in fetchBreakingNewsAttempt
                        // yields absolute links.
                        continuation.resume(Jsoup.parse(html, pageUrl))
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                    }
                }
            })
        }

    /**
     * 获取内容域名
     */
    internal fun getContentDomain(): String? {
        // A null config, a null value and a blank value all lead to the error log and null; any
        // other value is returned as it is.
        return config?.getString("content_domain")?.ifBlank { null }
            ?: run {
                Log.e("OnlineNewsService", "内容域名不存在，终止在线新闻加载")
                null
            }
    }

    /**
     * page is 1-based, with 12 items per page, sliced from a single list page that is downloaded
     * in full on every call. Page 1 covers items 0 to 11 and page 3 covers 24 to 35. A page below
     * 1 makes the start index negative; the list access then throws and the catch returns an empty
     * list.
     */
    suspend fun loadMoreNews(page: Int): List<OnlineArticle> = withContext(Dispatchers.IO) {
        val articles = mutableListOf<OnlineArticle>()
        val domain = getContentDomain() ?: return@withContext articles

        try {
            val morePageUrl = "$domain/h5_bak/node/node_moreh.htm"
            val request = Request.Builder()
                .url(morePageUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .get()
                .build()

            // The coroutine is already on the IO dispatcher here, so the blocking execute runs off
            // the main thread.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val html = response.body?.string() ?: ""
                    val doc = Jsoup.parse(html)

                    val newsItems = doc.select(".lay2.relative")
                    val itemsPerPage = 12
                    val startIndex = (page - 1) * itemsPerPage
                    // A page past the end gives an end index at or below the start, so the loop
                    // does not run and the list is empty.
                    val endIndex = minOf(startIndex + itemsPerPage, newsItems.size)

                    for (i in startIndex until endIndex) {
                        if (i >= newsItems.size) break

                        val item = newsItems[i]
                        val titleLink = item.select("a.lay-title").first()
                        val imgElement = item.select("img.lay-img").first()
                        val summaryElement = item.select(".lay-summary p").first()

                        // An item needs a title link, an image and a summary paragraph; if any is
                        // missing the item is skipped.
                        if (titleLink != null && imgElement != null && summaryElement != null) {
                            var title = titleLink.attr("title").trim()
                            val articleUrl = titleLink.attr("href")
                            var imgUrl = imgElement.attr("src")
                            val summary = summaryElement.text().trim()

                            // 处理标题中的hashtag
                            val processedTitle = processHashtagsInTitle(title, articleUrl)
                            title = processedTitle.first
                            val tags = processedTitle.second

                            // 处理URL和域名
                            val fullUrl = if (articleUrl.startsWith("http")) {
                                articleUrl
                            } else {
                                "$domain/${articleUrl.removePrefix("./../")}"
                            }

                            if (imgUrl.isNotEmpty() && !imgUrl.startsWith("http")) {
                                // One leading dot is removed, so "./img/x.jpg" becomes domain +
                                // "/img/x.jpg"; an href without the dot is appended to the domain
                                // as it is.
                                imgUrl = "$domain${imgUrl.removePrefix(".")}"
                            }

                            // 构造内容预览
                            val tagText = if (tags.isNotEmpty()) "| ${tags.joinToString(" | ")}" else ""
                            // Line breaks are removed from the summary in the preview only;
                            // content keeps the summary as parsed.
                            val processedContent = "更多新闻  ${summary.replace("\n", "")} $tagText"

                            // 生成唯一ID
                            val uniqueId = "more_${i}_$fullUrl".hashCode().toLong()

                            articles.add(
                                OnlineArticle(
                                    id = uniqueId,
                                    title = title,
                                    url = fullUrl,
                                    content = summary,
                                    previewContent = processedContent,
                                    imgUrl = imgUrl,
                                    displayUrl = fullUrl
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("OnlineNewsService", "加载更多新闻失败: ${e.message}")
        }

        return@withContext articles
    }

    // 处理标题中的hashtag
    private fun processHashtagsInTitle(title: String, url: String): Pair<String, List<String>> {
        // 检查缓存中是否已有处理结果
        tagCache[url]?.let { cachedTags ->
            return Pair(title, cachedTags)
        }

        // The lazy pattern pairs each # with the next one, so "#A#text#B#" gives tags ["A", "B"]
        // and the title "text". A single leftover # stays in the title.
        val tags = mutableListOf<String>()
        // 使用正则表达式匹配 "#xxx#" 格式的内容
        val regex = "#(.*?)#".toRegex()

        // 提取所有hashtag内容并收集到tags列表中
        val matches = regex.findAll(title)
        matches.forEach { matchResult ->
            tags.add(matchResult.groupValues[1])
        }

        // 返回清理后的标题和收集的标签
        val cleanTitle = title.replace(regex, "")
        return Pair(cleanTitle, tags)
    }
    /**
     * Results come from one search page, parsed with its own URL as the base; a failure is logged
     * and returns whatever was parsed.
     */
    suspend fun searchArticles(searchTerm: String): List<OnlineArticle> = withContext(Dispatchers.IO) {
        val results = mutableListOf<OnlineArticle>()
        val domain = getContentDomain() ?: return@withContext results

        try {

            // The term is form-encoded, so spaces become '+' and non-ASCII characters become UTF-8
            // percent escapes.
            val encodedSearchTerm = java.net.URLEncoder.encode(searchTerm, "UTF-8")

            val searchUrl = "$domain/h5_bak/node/query_node_moreh.htm?query=$encodedSearchTerm"

            val request = Request.Builder()
                .url(searchUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .get()
                .build()

            withContext(Dispatchers.IO) {
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val html = response.body?.string() ?: ""

                        val doc = Jsoup.parse(html, searchUrl)

                        val searchResults = doc.select(".lay2.relative")

                        parseSearchResults(searchResults, results, searchTerm)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("OnlineNewsService", "搜索新闻失败: ${e.message}")
        }

        return@withContext results
    }
    /**
     * Appends one article for each result element that has a title and a non-empty URL. A missing
     * domain stops parsing before any element, leaving results unchanged.
     */
    internal fun parseSearchResults(
        resultElements: org.jsoup.select.Elements,
        results: MutableList<OnlineArticle>,
        searchTerm: String
    ) {

        val domain = getContentDomain() ?: return
        Log.d("OnlineNewsService", "开始解析搜索结果，元素数量: ${resultElements.size}")

        var index = 0
        // The try is per element, so one bad item is logged and skipped while the rest are still
        // parsed.
        for (item in resultElements) {
            try {
                val titleElements = item.select(".f18.m-eps")
                val dateElements = item.select(".text-tip-color.pdt10")
                val imgElements = item.select(".summary-pic img")

                if (titleElements.isNotEmpty()) {
                    val title = titleElements[0].text().trim()
                    Log.d("OnlineNewsService", "  标题: $title")

                    // Each result element is itself the link, so href is read from it directly.
                    var articleUrl = item.attr("href")
                    Log.d("OnlineNewsService", "  原始URL: $articleUrl")

                    // 补充完整URL
                    if (!articleUrl.startsWith("http")) {
                        // The domain and href are joined without adding a separator, so an href
                        // without a leading slash runs straight onto the domain.
                        articleUrl = domain + articleUrl
                        Log.d("OnlineNewsService", "  补充后URL: $articleUrl")
                    }

                    // 获取日期文本
                    val date = if (dateElements.isNotEmpty()) {
                        dateElements[0].text().trim()
                    } else {
                        ""
                    }
                    Log.d("OnlineNewsService", "  元信息: $date")

                    // 获取图片URL
                    var imgUrl = imgElements.first()?.absUrl("src") ?: ""
                    if (imgUrl.isNotEmpty() && !imgUrl.startsWith("http")) {
                        imgUrl = domain + imgUrl
                    }
                    Log.d("OnlineNewsService", "  图片URL: $imgUrl")

                    // 生成唯一ID
                    val uniqueId = "search_${searchTerm}_${index}_$articleUrl".hashCode().toLong()

                    // 添加到结果列表
                    if (title.isNotEmpty() && articleUrl.isNotEmpty()) {
                        results.add(OnlineArticle(
                            id = uniqueId,
                            title = title,
                            url = articleUrl,
                            content = date,
                            previewContent = date,
                            displayUrl = articleUrl,
                            imgUrl = imgUrl
                        ))
                        Log.d("OnlineNewsService", "  成功添加文章")
                    } else {
                        Log.w("OnlineNewsService", "  跳过：标题或URL为空")
                    }
                } else {
                    Log.w("OnlineNewsService", "  跳过：未找到标题元素")
                }
            } catch (e: Exception) {
                Log.e("OnlineNewsService", "解析搜索结果项失败: ${e.message}")
                e.printStackTrace()
            }
            // The index goes up for skipped and failed elements too, so it follows the element's
            // position on the page.
            index++
        }

        Log.d("OnlineNewsService", "解析完成，共添加 ${results.size} 篇文章")
    }
}
