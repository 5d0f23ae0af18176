/*
 * Room access to the reading history table. Inserts replace any row with the same text_id, a raw
 * query returns rows for SQL the caller builds, and two deletes remove one entry or every entry.
 * The callables in this package run those calls as Callables.
 */
package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/**
 * Reading history table; keeps the database it belongs to for the callers' invalidation tracking
 * and coroutine runs.
 */
@Dao
public abstract class ReadingHistoryDao {
    private final RoomDatabase database;

    public ReadingHistoryDao(RoomDatabase database) {
        this.database = database;
    }

    public RoomDatabase getDatabase() {
        return database;
    }

    // Reading the same article again replaces its entry (text_id is the key).
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(ReadingHistoryEntity entity);

    /**
     * Room maps each result column onto the ReadingHistoryEntity field of the same name.
     */
    @RawQuery
    public abstract List<ReadingHistoryEntity> query(SupportSQLiteQuery query);

    @Query("DELETE FROM ReadingHistoryEntity WHERE text_id = :textId")
    public abstract void deleteByTextId(String textId);

    @Query("DELETE FROM ReadingHistoryEntity")
    public abstract void deleteAll();
}
