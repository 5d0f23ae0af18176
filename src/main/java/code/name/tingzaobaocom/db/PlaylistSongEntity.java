/*
 * Maps one row of playlist_songs: a copy of a song's id, title, data and artist name under a
 * playlist. The foreign key ties each row to its playlist and the unique index stops the same data
 * appearing twice in one playlist.
 */
package code.name.tingzaobaocom.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One song of a playlist, kept with what its row shows and where it is read from (data).
 * A song is stored once per playlist.
 */
@Entity(tableName = "playlist_songs",
        indices = {@Index(value = {"playlistId", "data"}, unique = true)},
        foreignKeys = @ForeignKey(entity = PlaylistEntity.class, parentColumns = "playlistId",
                childColumns = "playlistId", onDelete = ForeignKey.CASCADE))
public class PlaylistSongEntity {
    // Passing 0 lets Room generate a key; keys grow with each insert, which songsOf uses for
    // order.
    @PrimaryKey(autoGenerate = true)
    public long songKey;
    // Must match an existing playlist; deleting that playlist deletes this row with it.
    public long playlistId;
    public long songId;
    @NonNull
    public String title;
    // Forms the per-playlist unique key together with playlistId.
    @NonNull
    public String data;
    @NonNull
    public String artistName;

    public PlaylistSongEntity(long songKey, long playlistId, long songId, @NonNull String title,
                              @NonNull String data, @NonNull String artistName) {
        this.songKey = songKey;
        this.playlistId = playlistId;
        this.songId = songId;
        this.title = title;
        this.data = data;
        this.artistName = artistName;
    }
}
