/*
 * Describes a pending task for a document, identified by docId and a numeric type. A new task
 * starts with id and time 0 and receives both through setIdAndTime; a task read from a cursor
 * arrives with them filled in.
 */
package org.velnerix.book;

import android.database.Cursor;

public class DocTask {
    public static final DocTask[] EMPTY = {};
    public final long docId;
    public final int type;

    private long taskId;
    private long time;

    public DocTask(long docId, int type) {
        // Only types 1 and 2 are accepted here; the cursor constructor does no such check.
        if (type < 1 || type > 2) {
            throw new IllegalStateException();
        }

        this.taskId = 0;
        this.docId = docId;
        this.type = type;
        this.time = 0;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setIdAndTime(long taskId, long time) {
        this.taskId = taskId;
        this.time = time;
    }

    @Override
    public String toString() {
        return "DocTask{" +
                "id=" + taskId +
                ", docId=" + docId +
                ", type=" + type +
                ", time=" + time +
                '}';
    }

    public DocTask(Cursor cursor) {
        taskId = cursor.getLong(cursor.getColumnIndex("task_id"));
        docId = cursor.getLong(cursor.getColumnIndex("doc_id"));
        type = cursor.getInt(cursor.getColumnIndex("task_type"));
        time = cursor.getInt(cursor.getColumnIndex("task_time"));
    }
}
