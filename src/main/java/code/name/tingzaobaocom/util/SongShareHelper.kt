/*
 * Builds a plain-text send intent with the title as subject and, as text, the title and the song's
 * data on one line each.
 */
package code.name.tingzaobaocom.util

import android.content.Context
import android.content.Intent
import code.name.tingzaobaocom.model.Song

/**
 * Intents that share a song: its title and its link.
 */
object SongShareHelper {
    @JvmStatic
    fun getSongShareIntent(context: Context, song: Song): Intent =
        Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, song.title)
            .putExtra(Intent.EXTRA_TEXT, "${song.title}\n${song.data}")
}
