/*
 * Maps one row of the playlists table, whose unique index on playlistName means a name names at
 * most one playlist.
 */
package code.name.tingzaobaocom.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A saved playlist. Names are unique.
 */
@Entity(tableName = "playlists", indices = {@Index(value = "playlistName", unique = true)})
public class PlaylistEntity {
    // Passing 0 lets Room generate the id on insert.
    @PrimaryKey(autoGenerate = true)
    public long playlistId;
    // A second insert with the same name breaks the unique index and fails under @Insert's default
    // abort strategy.
    @NonNull
    public String playlistName;

    public PlaylistEntity(long playlistId, @NonNull String playlistName) {
        this.playlistId = playlistId;
        this.playlistName = playlistName;
    }
}
