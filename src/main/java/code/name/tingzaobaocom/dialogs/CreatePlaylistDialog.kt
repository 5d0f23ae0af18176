/*
 * Asks for a playlist name and saves the songs of "extra_songs" under it. On the positive button
 * the trimmed name is checked, then addSongsToPlaylist either adds to the playlist of that name or
 * creates it, in the background.
 */
package code.name.tingzaobaocom.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.fragments.PlaylistAdder
import code.name.tingzaobaocom.model.Song
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.koin.android.ext.android.inject

/**
 * Asks for a name and creates that playlist with the songs of "extra_songs". An empty name is refused.
 */
class CreatePlaylistDialog : DialogFragment() {
    /**
     * Resolved from Koin on first use, inside the button handler.
     */
    private val playlistAdder by inject<PlaylistAdder>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("UNCHECKED_CAST")
        val songs = requireArguments().getSerializable("extra_songs") as List<Song>
        // No parent is given; the dialog sets the view's place when it shows it.
        val view = layoutInflater.inflate(R.layout.dialog_create_playlist, null)
        val nameField = view.findViewById<EditText>(R.id.playlistName)
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.new_playlist)
            .setView(view)
            .setPositiveButton(R.string.create) { _, _ ->
                val name = nameField.text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(requireContext(), R.string.playlist_name_empty, Toast.LENGTH_SHORT).show()
                } else {
                    // A name already in use adds to that playlist rather than making a second one.
                    playlistAdder.addSongsToPlaylist(requireContext(), name, songs)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
