/*
 * Callable that clears the whole reading history table through deleteAll and returns Unit. Its
 * constructor takes mode first, unlike the other callables.
 */
package tasks;

import dao.ReadingHistoryDao;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Mode 3: deletes every reading history entry.
 */
public final class DatabaseTask implements Callable<Unit> {
    public final ReadingHistoryDao dao;
    public final int mode;

    public DatabaseTask(int mode, ReadingHistoryDao dao) {
        this.mode = mode;
        this.dao = dao;
    }

    @Override
    public final Unit call() {
        dao.deleteAll();
        return Unit.INSTANCE;
    }
}
