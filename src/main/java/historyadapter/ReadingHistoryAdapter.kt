/*
 * Article list adapter for reading history. Row text joins artistName and albumName with a middle
 * dot. The remove menu item is handled here; every other item goes to ArticleAdapter.
 */
package historyadapter

import adapter.ArticleAdapter
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.fragments.readinghistory.ReadingHistoryDetailsFragment
import code.name.tingzaobaocom.model.Song
import kotlinx.coroutines.launch

/**
 * Reading history rows: the source name and the time read (held in albumName); the menu's remove
 * deletes the entry (text_id is the song's data).
 */
class ReadingHistoryAdapter(
    private val fragment: ReadingHistoryDetailsFragment,
    activity: FragmentActivity,
    dataSet: List<Song>
) : ArticleAdapter(activity, dataSet) {

    override fun getSongText(song: Song) = "${song.artistName} · ${song.albumName}"

    override fun onMenuItemClick(item: MenuItem, song: Song, position: Int): Boolean {
        if (item.itemId == R.id.action_remove) {
            // The removal runs in the fragment's lifecycleScope, so it is cancelled if the
            // fragment is destroyed first.
            fragment.lifecycleScope.launch { fragment.onSongMenuItemClick(song.data) }
            return true
        }
        return super.onMenuItemClick(item, song, position)
    }
}
