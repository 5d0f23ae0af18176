/*
 * Saves songs into named playlists in the background and confirms with a toast. addSongsToPlaylist
 * finds the playlist by name or creates it, then inserts all songs at once, duplicates skipped by
 * the DAO. playlistNames reads the names directly and must run off the main thread.
 */
package code.name.tingzaobaocom.fragments

import android.content.Context
import android.widget.Toast
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.db.PlaylistEntity
import code.name.tingzaobaocom.db.PlaylistSongEntity
import code.name.tingzaobaocom.db.RetroDatabase
import code.name.tingzaobaocom.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stores songs in named playlists (Room).
 */
class PlaylistAdder(private val db: RetroDatabase) {
    /**
     * Its own scope, so a save keeps running after the screen that started it is gone.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Saved playlist names, oldest first. Call off the main thread. */
    fun playlistNames(): List<String> = db.playlistDao().playlists().map { it.playlistName }

    /** Adds songs to the playlist called name, creating it when missing, then says so. */
    fun addSongsToPlaylist(context: Context, name: String, songs: List<Song>): Job {
        // The application context is kept so the running job holds no activity.
        val appContext = context.applicationContext
        return scope.launch {
            val dao = db.playlistDao()
            // An existing name reuses its id; a new name inserts a row and uses the returned id.
            val playlistId = dao.playlist(name)?.playlistId ?: dao.insertPlaylist(PlaylistEntity(0, name))
            // Keys of 0 are generated; a song whose data is already in the playlist is skipped.
            dao.insertSongs(songs.map { PlaylistSongEntity(0, playlistId, it.id, it.title, it.data, it.artistName) })
            withContext(Dispatchers.Main) {
                // The count shown is the number of songs passed in.
                Toast.makeText(appContext, appContext.getString(R.string.added_to_playlist, songs.size, name), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
