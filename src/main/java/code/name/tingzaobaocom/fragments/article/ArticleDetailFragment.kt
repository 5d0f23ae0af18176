/*
 * Shows one article. It reads the URL, title and source from the arguments and shows the title at
 * once. In one background step it records the visit in the reading history and loads the article,
 * then hides the progress and shows the loaded title and text. A source of "RankingFragment" is
 * stored under the localised ranking title, any other source as given, and a missing one as an
 * empty string. The coroutine belongs to the view's lifecycle, so leaving the screen cancels it
 * before the views are touched.
 */
package code.name.tingzaobaocom.fragments.article

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.fragments.base.AbsMainActivityFragment
import code.name.tingzaobaocom.network.ArticleContentService
import code.name.tingzaobaocom.network.fetchArticleDetails
import com.google.android.material.appbar.MaterialToolbar
import dao.ReadingHistoryEntity
import code.name.tingzaobaocom.db.RetroDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One article's title and text (extra_article_url, extra_article_title); opening it records it in
 * the reading history.
 */
class ArticleDetailFragment : AbsMainActivityFragment(R.layout.fragment_article_detail) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        val url = args.getString("extra_article_url").orEmpty()
        val title = args.getString("extra_article_title").orEmpty()
        val source = args.getString("extra_source_fragment")
        val sourceName = if (source == "RankingFragment") getString(R.string.ranking_title) else source.orEmpty()
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        mainActivity.setSupportActionBar(toolbar)
        toolbar.title = title
        val titleView = view.findViewById<TextView>(R.id.article_title)
        val textView = view.findViewById<TextView>(R.id.article_text)
        val progress = view.findViewById<View>(R.id.progress)
        titleView.text = title
        val context = view.context.applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // The block returns a title-to-text pair; the loader's pair is swapped so that its
            // second part becomes the title and its first the text.
            val details = withContext(Dispatchers.IO) {
                // The history row is written before the fetch, so a visit is recorded even when
                // the article fails to load.
                RetroDatabase.getInstance(context).readingHistoryDao()
                    .insert(ReadingHistoryEntity(url, title, sourceName, System.currentTimeMillis()))
                // The loader answers a failure with its own title and text.
                runCatching { contentService.fetchArticleDetails(url) }
                    .map { it.second to it.first }
                    .getOrElse { context.getString(R.string.article_load_failed_title) to context.getString(R.string.article_load_failed, it.message) }
            }
            progress.visibility = View.GONE
            titleView.text = details.first
            textView.text = details.second
        }
    }

    companion object {
        // Shared so the service's caches outlive one screen.
        val contentService = ArticleContentService()
    }
}
