/*
 * Shows a list of rankings as tabs and fills an ArtistAdapter with the artists of the selected
 * ranking. It also offers menu options for column count and item layout, which are saved in
 * ArticleCache shared preferences. On view creation the rankings are loaded from
 * RankingRepository, one tab is built per ranking, and the ranking at selectedTab is shown.
 * Changing the item layout replaces the adapter and shows the same ranking again. The fields
 * rankings and selectedTab are shared by setupTabs, showRanking and the menu handler.
 */
package code.name.tingzaobaocom.fragments.artists

import listeners.AdapterCallback
import listeners.TabSelectedListener
import runnables.PostRunnable
import callbacks.ArtistClickListener
import callbacks.ShowTabsRunnable
import code.name.tingzaobaocom.network.AlbumNewsService
import ranking.RankingItem
import ranking.RankingRepository

import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager

import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.adapter.artist.ArtistAdapter
import code.name.tingzaobaocom.fragments.GridStyle
import code.name.tingzaobaocom.fragments.base.AbsRecyclerViewCustomGridSizeFragment
import code.name.tingzaobaocom.util.ArticleCache

import com.google.android.material.tabs.TabLayout

class ArtistsFragment : AbsRecyclerViewCustomGridSizeFragment<ArtistAdapter, LinearLayoutManager>() {
    /**
     * Read only once, in onViewCreated, to fill rankings.
     */
    val rankingRepository = RankingRepository()
    /**
     * Index into rankings. It starts at 0, so the first ranking is shown unless something changes
     * this value. An index outside the list makes showRanking show the no_artists message instead
     * of data.
     */
    var selectedTab: Int = 0
    /**
     * Stays empty until onViewCreated runs. While empty, setupTabs hides the tab bar and
     * showRanking shows the empty state with a retry button.
     */
    var rankings: List<RankingItem> = emptyList()

    override fun createLayoutManager(): LinearLayoutManager = LinearLayoutManager(requireActivity())

    /**
     * The adapter always starts with no data, and showRanking fills it afterwards. Clicking a
     * ranking opens genre detail with blank category fields and a category_tid of 0, so only the
     * ranking_* keys carry data. Clicking an article opens article detail tagged with
     * "RankingFragment" as its source. The last two callbacks post runnables to the view, so they
     * run on a later main-thread pass, and they do nothing once the view is gone.
     */
    override fun createAdapter(): ArtistAdapter {
        return ArtistAdapter(emptyList(), lifecycleScope, { ranking ->
            findNavController().navigate(R.id.action_artists_to_genredetail,
                bundleOf(
                    Pair("category_name", ""),
                    Pair("category_tid", 0),
                    Pair("category_pinyin", ""),
                    Pair("ranking_name", ranking.name),
                    Pair("ranking_url", ranking.url),
                    Pair("ranking_selector", ranking.selector)
                ),
                null, null
            )
        }, { article, _ ->
            findNavController().navigate(R.id.action_artists_to_articledetail,
                bundleOf(
                    Pair("extra_article_url", article.url),
                    Pair("extra_article_title", article.title),
                    Pair("extra_source_fragment", "RankingFragment")
                ),
                null, null
            )
        }, { showTabs ->
            getView()?.post(ShowTabsRunnable(this, showTabs))
        }, {
            getView()?.post(PostRunnable(1, this))
        })
    }

    override fun getEmptyMessageRes(): Int = R.string.no_artists

    /**
     * Falls back to the integer resource when "artist_grid_size" has never been saved. This throws
     * if App.instance is null.
     */
    override fun getGridSizePortrait(): Int = ArticleCache.sharedPreferences
        .getInt("artist_grid_size", App.instance!!.resources.getInteger(R.integer.default_grid_columns_artist_grid))

    override fun getGridSizeLandscape(): Int = ArticleCache.sharedPreferences
        .getInt("artist_grid_size_land", App.instance!!.resources.getInteger(R.integer.default_grid_columns_artist_grid_land))

    override fun getItemLayoutRes(): Int = R.layout.item_artist_grid

    override fun getTitleRes(): Int = R.string.ranking_title

    override fun isGridSizeEnabled(): Boolean = false

    /**
     * Checks the submenu entry that matches gridSize; a size outside 1 to 8 leaves no entry
     * checked. It then hides entries above the column limit from resources. For example, a limit
     * of 4 hides the entries for 5 to 8 columns, and the 1 and 2 column entries are never hidden
     * here.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val gridSizeItem = menu.findItem(R.id.action_grid_size)
        if (App.instance!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridSizeItem.setTitle(R.string.action_grid_size_land)
        }
        val subMenu = gridSizeItem.subMenu!!
        when (gridSize) {
            1 -> subMenu.findItem(R.id.action_one_column_gallery).isChecked = true
            2 -> subMenu.findItem(R.id.action_two_columns_gallery).isChecked = true
            3 -> subMenu.findItem(R.id.action_three_columns_gallery).isChecked = true
            4 -> subMenu.findItem(R.id.action_four_columns_gallery).isChecked = true
            5 -> subMenu.findItem(R.id.action_five_columns_gallery).isChecked = true
            6 -> subMenu.findItem(R.id.action_six_columns_gallery).isChecked = true
            7 -> subMenu.findItem(R.id.action_seven_columns_gallery).isChecked = true
            8 -> subMenu.findItem(R.id.action_eight_columns).isChecked = true
        }
        val numColumn = if (isLandscape()) resources.getInteger(R.integer.default_list_columns_land) else resources.getInteger(R.integer.default_list_columns)
        if (numColumn < 8) subMenu.findItem(R.id.action_eight_columns).isVisible = false
        if (numColumn < 7) subMenu.findItem(R.id.action_seven_columns_gallery).isVisible = false
        if (numColumn < 6) subMenu.findItem(R.id.action_six_columns_gallery).isVisible = false
        if (numColumn < 5) subMenu.findItem(R.id.action_five_columns_gallery).isVisible = false
        if (numColumn < 4) subMenu.findItem(R.id.action_four_columns_gallery).isVisible = false
        if (numColumn < 3) subMenu.findItem(R.id.action_three_columns_gallery).isVisible = false

        // A layout not listed below leaves no style entry checked.
        val gridStyleMenu = menu.findItem(R.id.action_grid_style).subMenu!!
        when (gridStyleLayoutRes) {
            R.layout.item_list -> gridStyleMenu.findItem(R.id.action_list).isChecked = true
            R.layout.item_list_banner -> gridStyleMenu.findItem(R.id.action_list_banner).isChecked = true
            R.layout.item_grid -> gridStyleMenu.findItem(R.id.action_grid_normal).isChecked = true
            R.layout.item_grid_color -> gridStyleMenu.findItem(R.id.action_grid_color).isChecked = true
            R.layout.item_grid_card -> gridStyleMenu.findItem(R.id.action_grid_card).isChecked = true
            R.layout.item_grid_without_text -> gridStyleMenu.findItem(R.id.action_grid_no_text).isChecked = true
        }
    }

    /**
     * Grid size items are handled first, and 0 marks "not a size item". For style items, the else
     * branch returns the current style's layout, so an unrelated item or a re-pick of the current
     * style fails the inequality test and falls through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val newGridSize = when (item.itemId) {
            R.id.action_one_column_gallery -> 1
            R.id.action_two_columns_gallery -> 2
            R.id.action_three_columns_gallery -> 3
            R.id.action_four_columns_gallery -> 4
            R.id.action_five_columns_gallery -> 5
            R.id.action_six_columns_gallery -> 6
            R.id.action_seven_columns_gallery -> 7
            R.id.action_eight_columns -> 8
            else -> 0
        }
        if (newGridSize > 0) {
            item.isChecked = true
            setGridSize(newGridSize)
            return true
        }

        val newStyleLayout = when (item.itemId) {
            R.id.action_grid_card -> R.layout.item_grid_card
            R.id.action_grid_color -> R.layout.item_grid_color
            R.id.action_grid_normal -> R.layout.item_grid
            R.id.action_grid_no_text -> R.layout.item_grid_without_text
            R.id.action_list -> R.layout.item_list
            R.id.action_list_banner -> R.layout.item_list_banner
            else -> ArticleCache.currentGridStyle().layoutResId
        }

        if (newStyleLayout != ArticleCache.currentGridStyle().layoutResId) {
            item.isChecked = true
            val sharedPref = ArticleCache.sharedPreferences
            // The style is matched by its layout id, so every layout in the when above needs a
            // GridStyle with that layoutResId.
            val gridStyle = GridStyle.values().first { style -> style.layoutResId == newStyleLayout }

            val editor = sharedPref.edit()
            editor.putInt("artist_grid_style_home", gridStyle.id)
            editor.apply()

            // Recreate the adapter so the new item layout is used
            adapter = createAdapter()
            // The callback set in onViewCreated belonged to the old adapter, so it must be set
            // again here.
            adapter?.setCallback(AdapterCallback(this, 2))

            // The layout manager is set up before the adapter is attached to the RecyclerView.
            setupLayoutManager()
            recyclerView.adapter = adapter
            // The new adapter starts empty: it is filled with the selected ranking again.
            showRanking(selectedTab)
            return true
        }
        super.onOptionsItemSelected(item)
        return false
    }

    override fun onPreparePage() {

    }

    override fun onReadyToDisplay() {

    }

    /**
     * Uses the same key that getGridSizeLandscape reads back, so both names must stay the same.
     */
    override fun saveGridSizeLandscape(size: Int) {
        val editor = ArticleCache.sharedPreferences.edit()
        editor.putInt("artist_grid_size_land", size)
        editor.apply()
    }

    /**
     * Uses the key read by getGridSizePortrait.
     */
    override fun saveGridSizePortrait(size: Int) {
        val editor = ArticleCache.sharedPreferences.edit()
        editor.putInt("artist_grid_size", size)
        editor.apply()
    }

    /**
     * The flag only controls the progress view. The list is always made visible, and the empty
     * view and retry button are always hidden.
     */
    fun setLoading(loading: Boolean) {
        val rootView = view ?: return
        val progress = rootView.findViewById<View>(R.id.progress)
        val empty = rootView.findViewById<View>(android.R.id.empty)

        progress.visibility = if (loading) View.VISIBLE else View.GONE
        recyclerView.visibility = View.VISIBLE
        empty.visibility = View.GONE
        val retryButton = rootView.findViewById<View>(R.id.btn_retry)
        retryButton.visibility = View.GONE
    }

    /**
     * Shows the no_search_results text together with the retry button. The click listener for that
     * button is attached in onViewCreated.
     */
    fun showEmptyState() {
        val rootView = view ?: return
        val progress = rootView.findViewById<View>(R.id.progress)
        val empty = rootView.findViewById<View>(android.R.id.empty)
        val emptyMessage = rootView.findViewById<TextView>(R.id.empty_message)
        val retryButton = rootView.findViewById<View>(R.id.btn_retry)

        progress.visibility = View.GONE
        recyclerView.visibility = View.GONE
        empty.visibility = View.VISIBLE
        emptyMessage.text = getString(R.string.no_search_results)
        retryButton.visibility = View.VISIBLE
    }

    /**
     * Existing tabs are removed first, so a second call does not duplicate them. The listener is
     * added only after the initial selection, so that selection does not reach it.
     */
    fun setupTabs(view: View) {
        val tabLayout = view.findViewById<TabLayout>(R.id.tabs)
        if (rankings.isEmpty()) {
            tabLayout.visibility = View.GONE
            return
        }

        tabLayout.removeAllTabs()
        tabLayout.visibility = View.VISIBLE

        rankings.forEach { rankingItem ->
            val tab = tabLayout.newTab()
            tab.setText(rankingItem.name)
            val iconRes = rankingItem.iconRes
            // A tab gets an icon only when iconRes is above 0, so 0 means the tab has no icon.
            if (iconRes > 0) {
                // Set the tab icon and refresh the tab views
                tab.setIcon(ContextCompat.getDrawable(tabLayout.context, iconRes))
            }
            // Only the first tab added is marked selected. With three rankings, tab 0 is selected
            // and tabs 1 and 2 are not.
            tabLayout.addTab(tab, tabLayout.tabCount == 0)
        }

        // When selectedTab is out of range, getTabAt returns null and tab 0 stays selected.
        val initialSelectedTab = tabLayout.getTabAt(selectedTab)
        if (initialSelectedTab != null) {
            tabLayout.selectTab(initialSelectedTab, true)
        }
        tabLayout.addOnTabSelectedListener(TabSelectedListener(1, this))
    }

    /**
     * This handles three cases: no rankings, an index out of range, and a valid index. Only a
     * valid index changes the adapter's data.
     */
    fun showRanking(index: Int) {
        if (rankings.isEmpty()) {
            showEmptyState()
            return
        }

        // For example, with 3 rankings an index of 3 shows no_artists without a retry button and
        // leaves the old data in the adapter. A null view returns early without any change.
        val ranking = if (index in rankings.indices) rankings[index] else {
            val message = getString(R.string.no_artists)
            val rootView = view ?: return
            val progress = rootView.findViewById<View>(R.id.progress)
            val empty = rootView.findViewById<View>(android.R.id.empty)
            val emptyMessage = rootView.findViewById<TextView>(R.id.empty_message)
            progress.visibility = View.GONE
            recyclerView.visibility = View.GONE
            empty.visibility = View.VISIBLE
            emptyMessage.text = message
            return
        }

        setLoading(true)
        val artistAdapter = adapter
        if (artistAdapter != null) {
            // This call runs synchronously on the calling thread, before the list is touched.
            val originalArtistRanking = AlbumNewsService.getRankingArtists(ranking)
            // The adapter's own list is cleared and refilled in place rather than replaced, and
            // refresh is then asked to redraw it.
            artistAdapter.dataSet.clear()
            artistAdapter.dataSet.addAll(originalArtistRanking)
            artistAdapter.refresh()
        }
        // Each newly shown ranking starts at the top of the list.
        recyclerView.scrollToPosition(0)
    }
    
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The adapter from createAdapter gets its callback here. A replaced adapter gets it again
        // in onOptionsItemSelected.
        adapter?.setCallback(AdapterCallback(this, 2))
        // With no item animator, the full refresh in showRanking redraws the rows without change
        // animations.
        recyclerView.itemAnimator = null
        view.findViewById<View>(R.id.btn_retry).setOnClickListener(ArtistClickListener(this, 0, view))
        // Rankings must be loaded before setupTabs and showRanking, because both read this list.
        rankings = rankingRepository.getRankings()
        setupTabs(view)
        showRanking(selectedTab)
    }
}
