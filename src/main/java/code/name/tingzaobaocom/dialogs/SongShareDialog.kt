/*
 * Offers three ways to share the song passed under "extra_song" and hands the picked index to
 * DialogClickListener.
 */
package code.name.tingzaobaocom.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.model.Song
import code.name.tingzaobaocom.util.DialogClickListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Shares the song of "extra_song": as a link, as plain text, or on the story screen.
 */
class SongShareDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The safe cast gives null when the extra is missing; then text is null too.
        val song = requireArguments().getSerializable("extra_song") as Song?
        val text = song?.let { getString(R.string.share_plain_text, it.title, it.artistName) }
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.share)
            .setItems(arrayOf(getString(R.string.share_song), getString(R.string.share_as_text), getString(R.string.share_to_story)),
                DialogClickListener(this, song, text))
            .create()
    }
}
