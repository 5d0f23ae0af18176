/*
 * Routes list-dialog clicks to one of three behaviours, chosen by the mode number; the owner,
 * extra and data fields hold different types in each mode. Mode 0 passes the click to
 * VersionCheckUtil with an activity, a message and a VersionData. Mode 1 serves the
 * add-to-playlist list, and any other mode serves the song-share list. onClick casts the fields
 * without checking them, so callers must pass objects that match the mode.
 */
package code.name.tingzaobaocom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import code.name.tingzaobaocom.activities.ShareInstagramStory;
import code.name.tingzaobaocom.dialogs.AddToPlaylistDialog;
import code.name.tingzaobaocom.dialogs.CreatePlaylistDialog;
import code.name.tingzaobaocom.dialogs.SongShareDialog;
import code.name.tingzaobaocom.model.Song;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object data;

    public final int mode;
    public final Object dialog;
    public final Object extra;

    /**
     * General constructor; the mode decides how onClick will cast owner, extra and data.
     */
    public DialogClickListener(Object dialog, Object extra, Object data, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.extra = extra;
        this.data = data;
    }

    /**
     * Fixes mode 2, which falls to the default branch, with the song as data and the share text as
     * extra.
     */
    public DialogClickListener(SongShareDialog songShareDialog, Song song, String str) {
        this.mode = 2;
        this.dialog = songShareDialog;
        this.data = song;
        this.extra = str;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        Object data = this.data;
        Object extra = this.extra;
        Object owner = this.dialog;
        // A field whose type does not match the mode throws ClassCastException at click time, not
        // at construction.
        switch (this.mode) {
            case 0:
                String message = (String) extra;
                VersionData versionData = (VersionData) data;
                VersionCheckUtil.Companion.onUpdateDialogClick((FragmentActivity) owner, message, versionData, dialog, i);
                break;
            case 1:
                AddToPlaylistDialog addToPlaylistDialog = (AddToPlaylistDialog) owner;
                List<Song> songs = (List) extra;
                ArrayList playlistItems = (ArrayList) data;
                // Item 0 is the create-playlist entry; any other index looks up the same index in
                // playlistItems, so index 3 adds the songs to playlistItems.get(3).
                if (i == 0) {
                    CreatePlaylistDialog playlistDialog = new CreatePlaylistDialog();
                    // The songs travel to the new dialog in its arguments under "extra_songs".
                    playlistDialog.setArguments(androidx.core.os.BundleKt.bundleOf(new Pair("extra_songs", songs)));
                    playlistDialog.show(addToPlaylistDialog.requireActivity().getSupportFragmentManager(), "Dialog");
                } else {
                    addToPlaylistDialog.playlistAdderLazy.getValue().addSongsToPlaylist(addToPlaylistDialog.requireContext(), (String) playlistItems.get(i), songs);
                }
                // Both branches end by closing the list dialog.
                dialog.dismiss();
                break;
            default:
                DialogFragment songShareDialog = (SongShareDialog) owner;
                String str = (String) extra;
                Song song = (Song) data;
                // Item 0 shares the song itself through the intent built by SongShareHelper.
                if (i == 0) {
                    Intent intent;
                    if (song != null) {
                        Context context = songShareDialog.requireContext();
                        intent = SongShareHelper.getSongShareIntent(context, song);
                    } else {
                        intent = null;
                    }
                    // Without a song there is nothing to share, so the click is ignored.
                    if (intent != null) songShareDialog.startActivity(Intent.createChooser(intent, null));
                } else {
                    // Item 1 sends the extra string as plain text through a chooser.
                    if (i == 1) {
                        Intent send = new Intent().setAction(Intent.ACTION_SEND);
                        send.putExtra(Intent.EXTRA_TEXT, str);
                        send.setType("text/plain");
                        songShareDialog.startActivity(Intent.createChooser(send, null));
                        break;
                    }
                    // Item 2 opens ShareInstagramStory with the song, and indexes past 2 do
                    // nothing.
                    if (i != 2) break;
                    if (song != null) {
                        Intent storyIntent = new Intent(songShareDialog.requireContext(), ShareInstagramStory.class).putExtra("extra_song", song);
                        songShareDialog.startActivity(storyIntent);
                    }
                }
                break;
        }
    }
}
