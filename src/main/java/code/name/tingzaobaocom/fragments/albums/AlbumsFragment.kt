/*
 * Shows news articles in tabs, one tab per entry of ArticleRepository.categories, with the list in
 * a single RecyclerView. Selecting a tab stores its position in loadToken and calls
 * loadCategoryNews. That method shows whatever the cache holds and launches a network fetch only
 * when the first cache lookup returns null. A fetch result is drawn only if its tab is still the
 * one in loadToken. Each tab's scroll position is saved on pause and restored after that tab is
 * drawn. The binding exists only between onViewCreated and onDestroyView.
 */
package code.name.tingzaobaocom.fragments.albums

import activities.ToolbarActivity
import adapters.NewsAdapter
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.fragments.base.AbsMainActivityFragment
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.network.ArticleRepository
import code.name.tingzaobaocom.util.ArticleCache
import code.name.tingzaobaocom.util.ToolbarMenuTint
import com.google.android.material.tabs.TabLayout
import databinding.AlbumsBinding
import category.NewsCategory
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class AlbumsFragment : AbsMainActivityFragment(R.layout.fragment_article) {

  private var binding: AlbumsBinding? = null
  private lateinit var newsAdapter: NewsAdapter
  /**
   * Position of the tab whose articles should be on screen. A finished fetch compares its own
   * index against this value, so a late result for a tab the user has left is dropped.
   */
  private var loadToken = 0
  private var loadJob: Job? = null
  private val repository = ArticleRepository()
  /**
   * Saved list scroll states keyed by tab position. Entries are written only in onPause and read
   * back in showArticles.
   */
  private val scrollStates = mutableMapOf<Int, Parcelable?>()

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding = AlbumsBinding.bind(view)
    mainActivity.setSupportActionBar(binding!!.appBar.toolbar)
    mainActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
    binding!!.appBar.toolbar.setNavigationOnClickListener {
      requireActivity().onBackPressedDispatcher.onBackPressed()
    }
    binding!!.appBar.setTitle(getString(R.string.news))

    ArticleRepository.categories.forEach { category ->
      binding!!.tabLayout.addTab(
        binding!!.tabLayout.newTabIconAndText(navIcon(category.key), category.name),
        binding!!.tabLayout.tabCount == 0
      )
    }
    binding!!.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabSelected(tab: TabLayout.Tab) {
        loadToken = tab.position
        loadCategoryNews(tab.position)
      }

      override fun onTabUnselected(tab: TabLayout.Tab) {}

      override fun onTabReselected(tab: TabLayout.Tab) {}
    })

    newsAdapter = NewsAdapter(requireActivity(), ArrayList(), R.layout.item_list)
    binding!!.recycler.run {
      adapter = newsAdapter
      layoutManager = LinearLayoutManager(requireContext())
      itemAnimator = null
    }
    loadCategoryNews(0)
  }

  override fun onPause() {
    super.onPause()
    // Stores the scroll state under the current tab, so returning to it restores the position.
    scrollStates[loadToken] = binding!!.recycler.layoutManager?.onSaveInstanceState()
  }

  override fun onDestroyView() {
    // Cancels the fetch before the binding is cleared, so the coroutine does not reach view code
    // afterwards. The binding != null checks inside it cover a result that arrives during
    // teardown.
    loadJob?.cancel()
    loadJob = null
    super.onDestroyView()
    binding = null
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.menu_main, menu)
    // The shared main menu has a grid size action that this screen does not offer.
    menu.removeItem(R.id.action_grid_size)
    ToolbarMenuTint.tint(
      binding!!.appBar.toolbar,
      menu,
      ToolbarActivity.getToolbarColor(binding!!.appBar.toolbar)
    )
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean =
    when (item.itemId) {
      R.id.action_settings -> {
        findNavController().navigate(
          R.id.settings,
          null,
          navOptions
        )
        true
      }
      else -> false
    }

  private fun loadCategoryNews(index: Int) {
    // An index outside the category list returns without changing the view.
    val category = ArticleRepository.categories.getOrNull(index) ?: return
    // At most one fetch runs at a time, and switching tabs abandons the previous one.
    loadJob?.cancel()
    val cached = ArticleCache.load(category.key, false)
    // Show older cached articles while fresh ones are loading
    val articles = cached ?: ArticleCache.load(category.key, true)
    if (articles != null) {
      showArticles(index, category, articles)
    } else {
      binding!!.placeholder.visibility = View.VISIBLE
      binding!!.recycler.visibility = View.GONE
      binding!!.emptyContainer.visibility = View.GONE
    }
    // The network is used only when the first lookup missed. For example, if it returned 10
    // articles, those are shown and no request is made.
    if (cached == null) {
      loadJob = viewLifecycleOwner.lifecycleScope.launch {
        try {
          val fresh = repository.loadNews(category)
          ArticleCache.save(category.key, fresh)
          if (isAdded && binding != null && loadToken == index) {
            showArticles(index, category, fresh)
          }
        } catch (error: CancellationException) {
          // Cancellation is rethrown so that a cancelled fetch ends quietly instead of showing a
          // connection error.
          throw error
        } catch (error: Exception) {
          Log.w(TAG, "Failed to load album news category ${category.name}", error)
          if (isAdded && binding != null && loadToken == index) {
            // With nothing shown yet, the whole list area becomes the error view. With older
            // articles on screen, those stay and only a toast reports the failure.
            if (articles == null) {
              binding!!.placeholder.visibility = View.GONE
              binding!!.recycler.visibility = View.GONE
              binding!!.emptyContainer.visibility = View.VISIBLE
              binding!!.emptyText.text = getString(R.string.cast_connection_error)
            } else {
              Toast.makeText(requireContext(), R.string.cast_connection_error, Toast.LENGTH_SHORT).show()
            }
          }
        }
      }
    }
  }

  private fun showArticles(index: Int, category: NewsCategory, items: List<OnlineArticle>) {
    // Each article is rebuilt with albumName set to the tab's category name and artistName set to
    // its content. The other fields are copied unchanged.
    val categoryItems = items.map {
      OnlineArticle(
        it.id,
        it.title,
        it.data,
        it.content,
        it.previewContent,
        it.url,
        duration = it.duration,
        trackNumber = it.trackNumber,
        year = it.year,
        dateModified = it.dateModified,
        albumId = it.albumId,
        albumName = category.name,
        artistId = it.artistId,
        artistName = it.content,
        composer = it.composer,
        albumArtist = it.albumArtist
      )
    }
    newsAdapter.setItems(categoryItems)
    binding!!.placeholder.visibility = View.GONE
    binding!!.recycler.visibility = if (categoryItems.isEmpty()) View.GONE else View.VISIBLE
    binding!!.emptyContainer.visibility = if (categoryItems.isEmpty()) View.VISIBLE else View.GONE
    if (categoryItems.isEmpty()) {
      binding!!.emptyText.text = getString(R.string.empty_playlist)
    }
    // The restore is posted so that it runs after the RecyclerView has laid out the new items.
    // Restoring earlier would apply to the old list.
    scrollStates[index]?.let { recyclerState ->
      binding!!.recycler.post { binding!!.recycler.layoutManager?.onRestoreInstanceState(recyclerState) }
    }
  }

  /**
   * Maps a category key to its tab icon. Any key not listed gets the fallback icon.
   */
  private fun navIcon(key: String) = when (key) {
    "jiaodian" -> R.drawable.ic_home_white_24dp
    "guoji" -> R.drawable.ic_language_white_24dp
    "gangao" -> R.drawable.ic_location_on_white_24dp
    "taihai" -> R.drawable.ic_person_white_24dp
    "renwu" -> R.drawable.ic_people_white_24dp
    "pinglun" -> R.drawable.ic_mic_white_24dp
    else -> R.drawable.ic_music_note_white_24dp
  }

  private fun TabLayout.newTabIconAndText(@DrawableRes icon: Int, title: String): TabLayout.Tab {
    val tab = newTab().setText(title)
    // A non-positive resource id leaves the tab as text only.
    if (icon > 0) {
      tab.setIcon(icon)
    }
    return tab
  }

  private companion object {
    const val TAG = "AlbumsFragment"
  }
}
