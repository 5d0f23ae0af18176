/*
 * Declares the Room database holding reading history and playlists, and hands out one shared
 * instance per process.
 */
package code.name.tingzaobaocom.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.ReadingHistoryDao;
import dao.ReadingHistoryEntity;

/**
 * The app's database: reading history and playlists. One instance per process.
 */
@Database(entities = {ReadingHistoryEntity.class, PlaylistEntity.class, PlaylistSongEntity.class}, version = 1, exportSchema = false)
public abstract class RetroDatabase extends RoomDatabase {
    // volatile so a thread that sees a non-null value also sees the fully built database.
    private static volatile RetroDatabase instance;

    public abstract ReadingHistoryDao readingHistoryDao();

    public abstract PlaylistDao playlistDao();

    // The first call builds the database; later calls return it whatever context they pass.
    public static RetroDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (RetroDatabase.class) {
                if (instance == null) {
                    // The application context is used, so no activity is held by the database.
                    instance = Room.databaseBuilder(context.getApplicationContext(), RetroDatabase.class, "retro.db").build();
                }
            }
        }
        return instance;
    }
}
