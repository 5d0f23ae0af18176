/*
 * Callable that deletes the reading history row whose text_id equals textId through the DAO and
 * returns Unit, so the delete can run wherever a Callable is expected.
 */
package dao;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Mode 2: deletes the entry of textId.
 */
public final class ReadingHistoryIdCallable implements Callable<Unit> {
    public final ReadingHistoryDao dao;
    public final int mode;
    public final String textId;

    public ReadingHistoryIdCallable(ReadingHistoryDao dao, int mode, String textId) {
        this.dao = dao;
        this.mode = mode;
        this.textId = textId;
    }

    @Override
    public final Unit call() {
        dao.deleteByTextId(textId);
        return Unit.INSTANCE;
    }
}
