/*
 * Shows the newest reading history entries as a searchable list of articles, with swipe-to-remove
 * rows and a toolbar action that clears the whole history. A Room LiveData query feeds the history
 * rows. The observer maps each row to an OnlineArticle and stores the result in articles. Text
 * typed in the search box goes through searchQuery to filterArticles, which narrows articles and
 * hands the result to the adapter. Swipes and confirmed clears start Room write transactions. The
 * LiveData query then re-runs, so the list and counts refresh without extra calls.
 */
package code.name.tingzaobaocom.fragments.readinghistory

import android.os.Bundle
import android.text.Editable
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery

import adapter.ArticleAdapter

import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.db.RetroDatabase
import code.name.tingzaobaocom.fragments.base.AbsMainActivityFragment
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.util.ItemSwipeCallback
import code.name.tingzaobaocom.util.ItemSwipeDelegate

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import dao.ReadingHistoryEntity
import dao.ReadingHistoryIdCallable
import dao.ReadingHistoryQueryCallable

import databinding.FragmentReadingHistoryDetailBinding

import historyadapter.ReadingHistoryAdapter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

import tasks.DatabaseTask

class ReadingHistoryDetailsFragment: AbsMainActivityFragment(R.layout.fragment_reading_history_detail), ItemSwipeDelegate {
    private var binding: FragmentReadingHistoryDetailBinding? = null
    private lateinit var adapter: ArticleAdapter
    private val database by inject<RetroDatabase>()
    /**
     * Has no replay or buffer, so emit suspends until the collector started in onViewCreated takes
     * the value. A value emitted while nothing collects is dropped.
     */
    private val searchQuery = MutableSharedFlow<CharSequence?>()
    /**
     * Holds the full mapped result of the last query. Filtering always starts from this list, so
     * clearing the search restores every row without another database read.
     */
    var articles: List<OnlineArticle> = emptyList()

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_reading_history_details, menu)
        menu.findItem(R.id.action_clear).isVisible = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentReadingHistoryDetailBinding.bind(view)
        // The toolbar must be the support action bar before onCreateOptionsMenu can put the clear
        // action into it.
        mainActivity.setSupportActionBar(binding!!.toolbar)
        binding!!.toolbar.setNavigationOnClickListener {
            mainActivity.onSupportNavigateUp()
        }
        binding!!.toolbar.title = null
        binding!!.collapsingToolbarLayout.title = getString(R.string.recent_articles)
        binding!!.titleText.text = getString(R.string.recent_articles)
        binding!!.progressIndicator.hide()
        // Starts empty; rows arrive only through swapDataSet once the observer or filterArticles
        // runs.
        adapter = ReadingHistoryAdapter(
            this,
            requireActivity(),
            ArrayList()
        )

        binding!!.recyclerView.setAdapter(adapter)
        binding!!.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding!!.recyclerView.setHasFixedSize(true)
        // This fragment is the ItemSwipeDelegate, so the movement flags and swipe handling defined
        // below apply to the list.
        ItemTouchHelper(ItemSwipeCallback(this)).attachToRecyclerView(binding!!.recyclerView)

        binding!!.searchView.doAfterTextChanged { text ->
            lifecycleScope.launch {
                onSearchTextChanged(text)
            }
        }
        binding!!.clearText.setOnClickListener {
            lifecycleScope.launch {
                clearSearch()
            }
        }

        // conflate lets a slow collector skip to the latest query instead of filtering every
        // intermediate keystroke.
        viewLifecycleOwner.lifecycleScope.launch {
            searchQuery.conflate().collect { query ->
                filterArticles(query)
            }
        }

        // Latest 300 reading history entries, newest first
        val dao = database.readingHistoryDao()
        val query = RoomSQLiteQuery.acquire("SELECT * FROM ReadingHistoryEntity ORDER BY time_read DESC LIMIT ?", 1)
        query.bindLong(1, 300)
        // The tracker re-runs the callable whenever ReadingHistoryEntity is invalidated, for
        // example after a swipe or a clear commits. Each emission rebuilds articles.
        dao.database.invalidationTracker.createLiveData(
            arrayOf("ReadingHistoryEntity"),
            false,
            ReadingHistoryQueryCallable(dao, query, 0)
        ).observe(viewLifecycleOwner) { recentArticles: List<ReadingHistoryEntity> ->
            binding!!.countText.text = getString(R.string.num_related, recentArticles.size)
            // The id is derived from the hash of text_id, and text_id also fills the data slot.
            // onSwiped later reads that data slot to identify the row to remove.
            articles = recentArticles.map { item ->
                val sourceName = item.source_name.ifEmpty { getString(R.string.default_source_name) }
                // A time_read of 0 formats as the epoch start in the device's time zone, since the
                // value is treated as epoch milliseconds.
                val timeRead = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(item.time_read))
                OnlineArticle(
                    item.text_id.hashCode().toLong(),
                    item.articleTitle,
                    item.text_id,
                    item.source_name,
                    getString(R.string.recent_articles),
                    item.text_id,
                    duration = 0L,
                    trackNumber = 0,
                    year = 0,
                    dateModified = item.time_read,
                    albumId = -1L,
                    artistName = sourceName,
                    artistId = -1L,
                    albumName = timeRead,
                    composer = null,
                    albumArtist = null,
                )
            }
            // Re-applies the current search text, so a refresh from the database keeps the user's
            // filter.
            if (recentArticles.isNotEmpty()) {
                filterArticles(binding!!.searchView.text)
            } else {
                // This branch shows the history-is-empty message. filterArticles instead shows
                // no_results_found when a non-empty history has no matches.
                adapter.swapDataSet(arrayListOf())
                binding!!.empty.visibility =  View.VISIBLE
                binding!!.emptyText.text = getString(R.string.empty_recent_reading_history)
            }
        }
    }

    /**
     * A null or blank query returns every article. Otherwise the query is matched
     * case-insensitively against the title or artistName. For example, "news" keeps a row titled
     * "Morning News" and a row whose source name contains "NEWS".
     */
    private fun filterArticles(query: CharSequence?) {
        val filtered = if (query.isNullOrBlank()) {
            articles
        } else {
            articles.filter {
                it.title.contains(query, ignoreCase = true) ||
                        it.artistName.contains(query, ignoreCase = true)
            }
        }
        // The adapter receives a new mutable copy, so changes it makes never touch articles.
        adapter.swapDataSet(filtered.toMutableList())

        // Update empty state visibility
        binding?.let { bnd ->
            if (adapter.dataSet.size == 0) {
                bnd.empty.visibility = View.VISIBLE
                bnd.emptyText.text = getString(R.string.no_results_found)
            } else {
                bnd.empty.visibility =  View.GONE
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_clear -> {
                // The confirmation dialog appears only when the unfiltered history has rows. The
                // item is still reported as handled when it does not.
                if (articles.isNotEmpty()) {
                    MaterialAlertDialogBuilder(requireContext(), 0)
                        .setTitle(R.string.clear_reading_history_title)
                        .setMessage(R.string.clear_reading_history_confirm)
                        .setPositiveButton(R.string.action_clear) { _, _ ->
                            viewLifecycleOwner.lifecycleScope.launch {
                                clearReadingHistory()
                            }
                        }
                        .setNegativeButton(R.string.action_cancel, null)
                        .show()
                }
                return true
            }
        }
        return false
    }

    private suspend fun clearReadingHistory() {
        val dao = database.readingHistoryDao()
        // Runs the task in a Room write transaction on Room's executor. The observer above picks
        // up the change through invalidation.
        CoroutinesRoom.execute(dao.database, true, DatabaseTask(3, dao))
    }

    /**
     * Emitting first means filtering can finish before the clear button's visibility updates.
     */
    private suspend fun onSearchTextChanged(text: Editable?) {
        searchQuery.emit(text)
        binding!!.clearText.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private suspend fun clearSearch() {
        // Emitting null resets the filter to every article even before the cleared text triggers
        // doAfterTextChanged.
        searchQuery.emit(null)
        binding!!.searchView.setText(null)
        binding!!.clearText.visibility =  View.GONE
    }

    internal suspend fun onSongMenuItemClick(textId: String) {
        val dao = database.readingHistoryDao()
        // Passes the row's text_id to the callable inside a write transaction. The same path
        // serves the row menu and swipes.
        CoroutinesRoom.execute(dao.database, true, ReadingHistoryIdCallable(dao, 2, textId))
    }

    // Rows swipe away left or right and are removed like the row menu's remove; no dragging.
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
        ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.START or ItemTouchHelper.END)

    /**
     * Returning false means dragged rows are never reordered.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // bindingAdapterPosition indexes the adapter's current, possibly filtered, data set, not
        // articles.
        val textId = adapter.dataSet[viewHolder.bindingAdapterPosition].data
        lifecycleScope.launch { onSongMenuItemClick(textId) }
    }
}
