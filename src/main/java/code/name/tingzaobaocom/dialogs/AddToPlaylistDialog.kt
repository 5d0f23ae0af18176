/*
 * Offers the saved playlists and a new one as choices for adding songs. onCreateDialog reads the
 * songs from "extra_songs", loads playlist names through PlaylistAdder, and hands the picked index
 * with the songs and item list to DialogClickListener.
 */
package code.name.tingzaobaocom.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.fragments.PlaylistAdder
import code.name.tingzaobaocom.model.Song
import code.name.tingzaobaocom.util.DialogClickListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.inject

/**
 * Lists "New playlist" first, then the saved playlists; a pick adds the songs of "extra_songs".
 */
class AddToPlaylistDialog : DialogFragment() {
    @JvmField
    val playlistAdderLazy: Lazy<PlaylistAdder> = inject()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("UNCHECKED_CAST")
        val songs = requireArguments().getSerializable("extra_songs") as List<Song>
        // Blocks the calling thread until the names are read, with the query itself run on IO.
        val names = runBlocking(Dispatchers.IO) { playlistAdderLazy.value.playlistNames() }
        // Index 0 stands for "New playlist", so the names line up with the dialog's items.
        val playlistItems = arrayListOf(getString(R.string.new_playlist)).apply { addAll(names) }
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.add_to_playlist)
            .setItems(playlistItems.toTypedArray(), DialogClickListener(this, songs, playlistItems, 1))
            .create()
    }
}
