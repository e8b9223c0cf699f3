/*
 * Keeps per-thread summary figures in public mutable fields and converts them into an Android
 * ContentValues row. Each ThreadColumn constant used becomes one entry, keyed by that constant's
 * string form.
 */
package com.lo2.message;

import android.content.ContentValues;

import com.lo2.storage.model.ThreadColumn;

public class ThreadSummary {
    public final String threadId;
    public int messageCount;
    public String firstMessage;
    public Long firstMessageTimestamp;
    public String latestMessage;
    public Long lastUpdatedTimestamp;
    public int imageCount;
    public String latestImage;
    public String latestImageThumbnail;
    public Long lastUploadedImageTimestamp;
    public int unreadCount;

    /**
     * Only threadId is fixed; counts start at 0 and every text and timestamp field starts null
     * until a caller fills it in.
     */
    public ThreadSummary(String threadId){
        this.threadId = threadId;
        messageCount = 0;
        firstMessage = null;
        firstMessageTimestamp = null;
        latestMessage = null;
        lastUpdatedTimestamp = null;
        imageCount = 0;
        latestImage = null;
        latestImageThumbnail = null;
        lastUploadedImageTimestamp = null;
        unreadCount = 0;
    }

    public ContentValues toContentValues(){
        // Null fields are still put, as null values, so a row from a fresh summary carries
        // explicit nulls for its text and timestamp columns.
        ContentValues values = new ContentValues();

        values.put(ThreadColumn.ID.toString(), threadId);
        values.put(ThreadColumn.MESSAGE_COUNT.toString(), messageCount);
        values.put(ThreadColumn.FIRST_MESSAGE.toString(), firstMessage);
        values.put(ThreadColumn.FIRST_MESSAGE_TIMESTAMP.toString(), firstMessageTimestamp);
        values.put(ThreadColumn.LATEST_MESSAGE.toString(), latestMessage);
        values.put(ThreadColumn.LAST_UPDATED_TIMESTAMP.toString(), lastUpdatedTimestamp);
        values.put(ThreadColumn.IMAGE_COUNT.toString(), imageCount);
        values.put(ThreadColumn.LATEST_IMAGE.toString(), latestImage);
        values.put(ThreadColumn.LATEST_IMAGE_THUMBNAIL.toString(), latestImageThumbnail);
        values.put(ThreadColumn.LAST_UPLOADED_IMAGE_TIMESTAMP.toString(), lastUploadedImageTimestamp);
        values.put(ThreadColumn.UNREAD_COUNT.toString(), unreadCount);

        return values;
    }
}
