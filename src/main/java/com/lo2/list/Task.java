/*
 * Serializable to-do item holding a title, uri, owning list id, timestamp and status. It is built
 * either from values or from a server JSON object. toggleStatus flips a task between NEEDS_ACTION
 * and COMPLETED and leaves CANCELLED as it is. The natural order comes from compareForSorting, so
 * Collections.sort puts open tasks first, then newer before older, then orders by title.
 */
package com.lo2.list;

import java.io.Serializable;

import org.json.JSONObject;

import com.lo2.helpers.DateHelper;

public class Task implements Serializable, Comparable {
    /**
     * Larger values sort earlier within the same status group.
     */
    private long timestamp;
    private String title;
    private String uri;
    private String listId;
    /**
     * Every constructor sets a non-null status.
     */
    private TaskStatus status;

    public Task(String title, String uri, long timestamp) {
        this.title = title;
        this.uri = uri;
        this.timestamp = timestamp;
        status = TaskStatus.NEEDS_ACTION;
    }

    public Task(String title, String uri) {
        this.title = title;
        this.uri = uri;
        this.timestamp = DateHelper.getServerTime();
        status = TaskStatus.NEEDS_ACTION;
    }

    /**
     * Missing fields become empty strings. Any status other than NEEDS-ACTION or COMPLETED,
     * including a missing one, becomes CANCELLED. timestamp stays 0 and listId stays null, so
     * these tasks sort after any positively stamped task with the same open state.
     */
    public Task(JSONObject todoTask) {
        title = todoTask.has("summary") ? todoTask.optString("summary") : "";
        uri = todoTask.has("uri") ? todoTask.optString("uri") : "";

        String statusString = todoTask.has("status") ? todoTask.optString("status") : "";

        if ("NEEDS-ACTION".equals(statusString))
            status = TaskStatus.NEEDS_ACTION;
        else if ("COMPLETED".equals(statusString))
            status = TaskStatus.COMPLETED;
        else status = TaskStatus.CANCELLED;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public TaskStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Falls back to the title for tasks built locally with a null uri.
        return uri != null ? uri : title;
    }

    /**
     * A CANCELLED task is left unchanged.
     */
    public void toggleStatus() {
        if (status == TaskStatus.NEEDS_ACTION) {
            status = TaskStatus.COMPLETED;
        } else if (status == TaskStatus.COMPLETED) {
            status = TaskStatus.NEEDS_ACTION;
        }
    }

    /**
     * A negative result puts this task first. Example: two open tasks stamped 200 and 100 give -1
     * for the 200 one. A NEEDS_ACTION task sorts before any other task. If either title is null,
     * equal timestamps give 0.
     */
    public int compareForSorting(Task t2)
    {
        boolean open = this.getStatus() == TaskStatus.NEEDS_ACTION;
        if (open != (t2.getStatus() == TaskStatus.NEEDS_ACTION))
        {
            return open ? -1 : 1;
        }
        else if (this.timestamp > t2.timestamp)
        {
            return -1;
        }
        else if (this.timestamp < t2.timestamp)
        {
            return 1;
        }
        else
        {
            // String.compareTo is case-sensitive, so "Zebra" sorts before "apple" when timestamps
            // tie.
            return this.title != null && t2.getTitle() != null ? this.title.compareTo(t2.getTitle()) : 0;
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Raw Comparable, so a non-Task argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object arg0) {
        return compareForSorting((Task) arg0);
    }
}
