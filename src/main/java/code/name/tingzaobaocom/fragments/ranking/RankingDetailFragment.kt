/*
 * Lists the articles of a ranking or of a category and opens one on tap. A category_tid above 0
 * selects category mode, which fetches by name, id and pinyin. A missing tid reads as 0 and
 * selects ranking mode, which fetches from ranking_url with ranking_selector. Loading runs in the
 * view's lifecycle scope, and any failure except cancellation shows the empty message.
 */
package code.name.tingzaobaocom.fragments.ranking

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import category.NewsCategory
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.fragments.base.AbsMainActivityFragment
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.network.AlbumNewsService
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The articles of one ranking (ranking_url and ranking_selector), or of one category when
 * category_tid is above 0; tapping one opens its detail.
 */
class RankingDetailFragment : AbsMainActivityFragment(R.layout.fragment_ranking_detail) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // getInt yields 0 when the key is absent, which the tid > 0 checks treat as a ranking.
        val tid = args.getInt("category_tid")
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        mainActivity.setSupportActionBar(toolbar)
        toolbar.title = if (tid > 0) args.getString("category_name") else args.getString("ranking_name")
        val list = view.findViewById<ListView>(R.id.list)
        val progress = view.findViewById<View>(R.id.progress)
        val message = view.findViewById<TextView>(R.id.message)
        viewLifecycleOwner.lifecycleScope.launch {
            val articles: List<OnlineArticle> = try {
                if (tid > 0) {
                    AlbumNewsService().fetchCategoryArticles(
                        NewsCategory(args.getString("category_name").orEmpty(), tid, args.getString("category_pinyin").orEmpty())
                    )
                } else {
                    AlbumNewsService().fetchRankingArticles(args.getString("ranking_url").orEmpty(), args.getString("ranking_selector").orEmpty())
                }
            } catch (e: CancellationException) {
                // Rethrown so that leaving the screen cancels the load instead of showing an empty
                // list.
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            progress.visibility = View.GONE
            // Shown both for an empty result and for a failed load.
            message.visibility = if (articles.isEmpty()) View.VISIBLE else View.GONE
            list.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, articles.map { it.title })
            // The adapter holds the titles in the same order as articles, so the clicked position
            // indexes the article directly. The source "RankingFragment" makes
            // ArticleDetailFragment store the visit under the ranking title.
            list.setOnItemClickListener { _, _, position, _ ->
                val article = articles[position]
                findNavController().navigate(R.id.articleDetail, bundleOf(
                    "extra_article_url" to article.url,
                    "extra_article_title" to article.title,
                    "extra_source_fragment" to "RankingFragment"
                ), navOptions)
            }
        }
    }
}
