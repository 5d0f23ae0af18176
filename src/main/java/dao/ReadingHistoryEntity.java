/*
 * Room row of the reading history table, with every column set through the constructor. text_id is
 * the primary key, so the DAO's REPLACE insert overwrites the title, source and time of an article
 * read before.
 */
package dao;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One read article: text_id is its url, time_read the epoch milliseconds of the last read.
 */
@Entity(tableName = "ReadingHistoryEntity")
public class ReadingHistoryEntity {
    @PrimaryKey
    @NonNull
    public String text_id;
    @NonNull
    public String articleTitle;
    @NonNull
    public String source_name;
    public long time_read;

    public ReadingHistoryEntity(@NonNull String text_id, @NonNull String articleTitle, @NonNull String source_name, long time_read) {
        this.text_id = text_id;
        this.articleTitle = articleTitle;
        this.source_name = source_name;
        this.time_read = time_read;
    }
}
