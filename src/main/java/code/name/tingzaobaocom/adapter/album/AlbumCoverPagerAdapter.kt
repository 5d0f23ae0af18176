/*
 * Feeds the now-playing pager one cover fragment per song. getItem creates a fresh fragment
 * carrying its song in its arguments, so the pager can rebuild pages after they are destroyed or
 * restored. Each cover fragment shows its song's title and hands clicks on its image to
 * AlbumCoverClickListener, which can call the two suspend functions to show article text or a
 * lyrics dialog on the main thread.
 */
package code.name.tingzaobaocom.adapter.album

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.model.Song
import code.name.tingzaobaocom.network.OnlineNewsService
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The now-playing pager: one cover page per song of the queue.
 */
class AlbumCoverPagerAdapter(fm: FragmentManager, private val songs: List<Song>) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = songs.size

    /**
     * The song goes in the arguments, not a field, so it survives the fragment being recreated by
     * the state adapter.
     */
    override fun getItem(position: Int): Fragment = AlbumCoverFragment().apply {
        arguments = Bundle().apply { putSerializable(EXTRA_SONG, songs[position]) }
    }

    /**
     * A placeholder cover with the song's title; a click on it opens the article's text.
     */
    class AlbumCoverFragment : Fragment(R.layout.fragment_album_cover) {
        /**
         * Read on first use; the fragment must have been created through getItem for the arguments
         * to hold a Song.
         */
        val song: Song by lazy { requireArguments().getSerializable(EXTRA_SONG) as Song }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            view.findViewById<TextView>(R.id.cover_title).text = song.title
            view.findViewById<ImageView>(R.id.player_image).setOnClickListener(AlbumCoverClickListener(this))
        }

        // Fetches the article's text, then shows it with the title in a dialog.
        suspend fun showArticleContentDialog(repo: OnlineNewsService, item: OnlineArticle) {
            // A reply that is not a JSONObject, or one without "content", gives an empty string,
            // which the dialog below replaces with article_content_empty.
            val content = (repo.fetchArticleDetails(item.url) as? JSONObject)?.optString("content").orEmpty()
            // The fetch may run on any dispatcher; the dialog is built on Main.
            withContext(Dispatchers.Main) {
                MaterialAlertDialogBuilder(requireContext()).setTitle(item.title)
                    .setMessage(content.ifBlank { getString(R.string.article_content_empty) })
                    .setPositiveButton(android.R.string.ok, null).show()
            }
        }

        /**
         * Always shows no_lyrics under the song's title.
         */
        suspend fun showLyricsDialog() {
            withContext(Dispatchers.Main) {
                MaterialAlertDialogBuilder(requireContext()).setTitle(song.title)
                    .setMessage(R.string.no_lyrics)
                    .setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    companion object {
        const val EXTRA_SONG = "extra_song"
    }
}
