/*
 * Callable that hands the held RoomSQLiteQuery to the DAO's raw query method and returns the
 * mapped ReadingHistoryEntity rows. The DAO, the query and its bindings are all fixed at
 * construction.
 */
package dao;

import androidx.room.RoomSQLiteQuery;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Mode 0: the rows of the query. The query is not released, so it can run again on each change.
 */
public final class ReadingHistoryQueryCallable implements Callable<List<ReadingHistoryEntity>> {
    public final ReadingHistoryDao dao;
    public final int mode;
    public final RoomSQLiteQuery query;

    public ReadingHistoryQueryCallable(ReadingHistoryDao dao, RoomSQLiteQuery query, int mode) {
        this.dao = dao;
        this.query = query;
        this.mode = mode;
    }

    @Override
    public final List<ReadingHistoryEntity> call() {
        return dao.query(query);
    }
}
