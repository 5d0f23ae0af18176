/*
 * Declares the Room queries for playlists and their songs: create a playlist, find one by name,
 * list all, add songs and read a playlist's songs by name. PlaylistAdder combines them as
 * find-or-create followed by a batch insert of songs.
 */
package code.name.tingzaobaocom.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Playlists and their songs. Call off the main thread.
 */
@Dao
public interface PlaylistDao {
    /**
     * Returns the generated playlistId of the new row.
     */
    @Insert
    long insertPlaylist(PlaylistEntity playlist);

    /**
     * Returns null when no playlist has that name.
     */
    @Query("SELECT * FROM playlists WHERE playlistName = :name LIMIT 1")
    PlaylistEntity playlist(String name);

    /**
     * Ordered by generated id, which is creation order.
     */
    @Query("SELECT * FROM playlists ORDER BY playlistId")
    List<PlaylistEntity> playlists();

    // A song already in the playlist is skipped.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertSongs(List<PlaylistSongEntity> songs);

    /**
     * Ordered by songKey, so songs come back in the order they were added.
     */
    @Query("SELECT playlist_songs.* FROM playlist_songs JOIN playlists ON playlists.playlistId = playlist_songs.playlistId"
            + " WHERE playlists.playlistName = :name ORDER BY songKey")
    List<PlaylistSongEntity> songsOf(String name);
}
