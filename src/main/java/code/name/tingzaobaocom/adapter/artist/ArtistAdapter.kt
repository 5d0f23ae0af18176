/*
 * Shows each ranking as a row holding the ranking's item view and, below it, a list of its preview
 * article titles. onBindViewHolder fills the item view, binds cached previews at once, then
 * launches a load of fresh previews in the given scope through a RankingViewHolder from one shared
 * RankingCategoryAdapter. All rows share one loading LiveData, which the adapter sets true on each
 * bind and which the registered AdapterCallback observes. refresh redraws everything and reports
 * through onShowTabs whether the tab bar should show.
 */
package code.name.tingzaobaocom.adapter.artist

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.network.ArticleRepository
import code.name.tingzaobaocom.util.ArticleCache
import code.name.tingzaobaocom.util.RankingCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import listeners.AdapterCallback
import ranking.RankingItem

/**
 * Rows of rankings in the current grid style's item layout, each followed by its preview article
 * titles: cached previews at once, then the loaded ones.
 */
class ArtistAdapter(
    dataSet: List<RankingItem>,
    private val scope: CoroutineScope,
    private val onRankingClick: (RankingItem) -> Unit,
    private val onArticleClick: (OnlineArticle, Int) -> Unit,
    private val onShowTabs: (Boolean) -> Unit,
    onEmpty: () -> Unit
) : RecyclerView.Adapter<ArtistAdapter.ViewHolder>() {
    /**
     * A private copy, so callers change the rows through this list and then call refresh.
     */
    val dataSet: MutableList<RankingItem> = dataSet.toMutableList()
    /**
     * Shared by every row; the RankingCategoryAdapter gets the same instance.
     */
    private val loading = MutableLiveData<Boolean>()
    /**
     * One shared instance; each row gets its own RankingViewHolder from it.
     */
    private val rankingAdapter = RankingCategoryAdapter(ArticleRepository(), loading, onEmpty)
    /**
     * Read once, so a grid style change shows only in a new adapter.
     */
    private val layoutRes = ArticleCache.currentGridStyle().layoutResId
    private var callback: AdapterCallback? = null

    // The callback follows the loading state; a new one replaces the previous.
    fun setCallback(callback: AdapterCallback) {
        // observeForever is not tied to a lifecycle, so the old callback must be removed or it
        // would keep getting updates.
        this.callback?.let { loading.removeObserver(it) }
        this.callback = callback
        loading.observeForever(callback)
    }

    /**
     * Tabs show only while there is at least one ranking; an empty list hides them.
     */
    fun refresh() {
        notifyDataSetChanged()
        onShowTabs(dataSet.isNotEmpty())
    }

    override fun getItemCount(): Int = dataSet.size

    /**
     * The row is built in code: the grid style's item view on top, an empty vertical list for
     * article titles below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val row = LinearLayout(parent.context)
        row.orientation = LinearLayout.VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // attachToRoot is false so the inflated view can be added explicitly as the first child.
        row.addView(LayoutInflater.from(parent.context).inflate(layoutRes, row, false))
        val articles = LinearLayout(parent.context)
        articles.orientation = LinearLayout.VERTICAL
        row.addView(articles)
        return ViewHolder(row, articles)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataSet[position]
        val context = holder.itemView.context
        holder.title?.text = item.name
        holder.text?.text = item.categoryName
        // The image is set only for a positive resource id.
        if (item.iconRes > 0) holder.image?.setImageResource(item.iconRes)
        holder.itemView.setOnClickListener { onRankingClick(item) }
        holder.ranking.activeTitle = item.title
        // Fresh previews, else stale ones, stay shown while the new ones load.
        val previews = RankingCache.getFreshArticles(context, item.title)
            .ifEmpty { RankingCache.getCachedArticles(context, item.title) }
        holder.ranking.bindArticles(previews, item)
        // A recycled holder's earlier load is cancelled so it cannot write another ranking's
        // articles into this row.
        holder.job?.cancel()
        // Set before the load starts so the callback sees loading for every bind.
        loading.value = true
        // The previews shown now are passed along with the item to the load.
        holder.job = scope.launch { holder.ranking.loadPreviewArticles(item, context, previews) }
    }

    inner class ViewHolder(itemView: LinearLayout, articles: LinearLayout) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable because a grid style's layout may lack the view, in which case findViewById
         * returns null and binding skips it.
         */
        val title: TextView? = itemView.findViewById(R.id.title)
        val text: TextView? = itemView.findViewById(R.id.text)
        val image: ImageView? = itemView.findViewById(R.id.image)
        /**
         * Each holder takes a RankingViewHolder from the shared adapter and points it at this
         * row's article list and click handler.
         */
        val ranking = rankingAdapter.RankingViewHolder().also {
            it.articleList = articles
            it.onArticleClick = onArticleClick
        }
        /**
         * The preview load currently writing into this row, cancelled on rebind.
         */
        var job: Job? = null
    }
}
