/*
 * Models one to-do list: its name, id, status, server counts and an in-memory list of Task
 * objects. A list is either built locally with a creation time or parsed from a server JSON
 * object, and callers then add tasks and adjust counts through the setters. allTasksDone and
 * countActiveTasks read the held tasks, while totalCount and completedCount are separate stored
 * numbers. After construction, only the setters and the markAll methods change those numbers.
 * Sorting uses compareByStatus, and equality goes by list id.
 */
package com.lo2.list;

import com.lo2.helpers.DateHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class TaskList implements Serializable, Comparable {
	public static final String TAG = TaskList.class.getSimpleName();

	private String listName;
	private String listId;
	/**
	 * Initialised here, so every constructor starts with an empty list except the copy
	 * constructor, which replaces it.
	 */
	private List<Task> tasks = new ArrayList<Task>();
	private TaskStatus status;
	
	private long lastUpdated;
	private long creationTime;
	private int totalCount;
	private int completedCount;
	private boolean selected;
	
	/**
	 * Shares the source's task list object rather than copying it, since getTasks returns the
	 * field itself; lastUpdated, the two counts and selected keep their defaults.
	 */
	public TaskList(TaskList listToCopy) {
		listName = listToCopy.getListName();
		listId = listToCopy.getListId();
		tasks = listToCopy.getTasks();
		status = listToCopy.getStatus();
		creationTime = listToCopy.getCreationTime();
	}

	/**
	 * Stamps creation with DateHelper.getServerTime and starts as NEEDS_ACTION.
	 */
	public TaskList(String listName, String listId) {
		this.listName = listName;
		this.listId = listId;
		creationTime = DateHelper.getServerTime();
		status = TaskStatus.NEEDS_ACTION;
	}
	
	public TaskList(String listName, String listId, long creationTime) {
		this.listName = listName;
		this.listId = listId;
		this.creationTime = creationTime;
		status = TaskStatus.NEEDS_ACTION;
	}

	/**
	 * Counts arrive as strings and go through Integer.parseInt, so a present but non-numeric value
	 * throws NumberFormatException; absent keys give 0 or an empty string. creationTime is not
	 * read and stays 0.
	 */
	public TaskList(JSONObject rawTaskList) {
		this.completedCount = Integer.parseInt(rawTaskList.has("task_completed") ? rawTaskList.optString("task_completed") : "0");
		this.totalCount = Integer.parseInt(rawTaskList.has("task_count") ? rawTaskList.optString("task_count") : "0");
		this.listName = rawTaskList.has("displayname") ? rawTaskList.optString("displayname") : "";
		this.listId = rawTaskList.has("category") ? rawTaskList.optString("category") : "";
		this.lastUpdated = rawTaskList.has("last_updated") ? rawTaskList.optLong("last_updated") : 0;
		
		String rawStatus = rawTaskList.has("status") ? rawTaskList.optString("status") : "";
		// Matching uses the wire strings from TaskStatus.toString: "NEEDS-ACTION" maps to
		// NEEDS_ACTION, while "NEEDS_ACTION" with an underscore falls through to CANCELLED.
		if (TaskStatus.NEEDS_ACTION.toString().equals(rawStatus)) {
			status = TaskStatus.NEEDS_ACTION;
		} else if (TaskStatus.COMPLETED.toString().equals(rawStatus)) {
			status = TaskStatus.COMPLETED;
		} else {
			//Any other or missing status is treated as CANCELLED
			status = TaskStatus.CANCELLED;
		}

	}

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getCompletedCount() {
		return completedCount;
	}

	public void setCompletedCount(int completedCount) {
		this.completedCount = completedCount;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}
	
	
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * Stamps the task with this list's id before inserting; position must lie between 0 and the
	 * task count or List.add throws.
	 */
	public void addTaskAt(int position, Task task) {
		task.setListId(listId);
		tasks.add(position, task);
	}

	public void addTask(Task task) {
		task.setListId(listId);
		tasks.add(task);
	}

	/**
	 * Unlike addTask and addTaskAt, this leaves each task's list id as it is.
	 */
	public void addAllTasks(List<Task> tasksToAdd) {
		tasks.addAll(tasksToAdd);
	}

	public void clearTasks() {
		tasks.clear();
	}

	public int getTaskCount() {
		return tasks.size(); 
	}

	/**
	 * Counts tasks of any status except CANCELLED, so NEEDS_ACTION and COMPLETED both count.
	 */
	public int countActiveTasks() {
		int count = 0;
		for (Task task : tasks) {
			if (task.getStatus() != TaskStatus.CANCELLED) {
				count++;
			}
		}
		return count;
	}

	public Task getTask(int index) {
		return tasks.get(index);
	}

	/**
	 * @return True if list isn't empty and all it's non cancelled tasks are done
	 */
	public boolean allTasksDone() {
		// Example: tasks [COMPLETED, CANCELLED] give one active task and no NEEDS_ACTION, so true;
		// [CANCELLED] alone gives zero active, so false.
		if (countActiveTasks() == 0) {
			return false;
		}
		
		for (Task task : tasks) {
			if (task.getStatus() == TaskStatus.NEEDS_ACTION) {
				return false;
			}
		}
		return true;
	}

	public void markAllCompleted() {
		for (Task task : tasks) {
			task.setStatus(TaskStatus.COMPLETED);
		}
		// completedCount takes the stored totalCount, not tasks.size().
		completedCount = totalCount;
	}

	public void markAllNeedsAction() {
		for (Task task : tasks) {
			task.setStatus(TaskStatus.NEEDS_ACTION);
		}
		completedCount = 0;
	}

	@Override
	public boolean equals(Object o) {
		// The ternary binds after &&: with a TaskList argument and a non-null own id, ids are
		// compared with equals; otherwise Object identity decides.
		return (o instanceof TaskList) && getListId() != null ? getListId().equals(((TaskList) o).getListId()) : super.equals(o);
	}

	public List<Task> getTasks() {
		return this.tasks;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public String getListId() {
		return listId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int compareTo(Object another) {
		// Casts without a check, so a non-TaskList argument throws ClassCastException.
		return compareByStatus((TaskList) another);
	}

	/**
	 * An unfinished NEEDS_ACTION list sorts before any other list. Otherwise the newer lastUpdated
	 * comes first, then names in order. Example: lastUpdated 20 sorts before 10.
	 */
	public int compareByStatus(TaskList another) {
		// An empty NEEDS_ACTION list counts as unfinished, since allTasksDone returns false for
		// it.
		boolean unfinished = getStatus() == TaskStatus.NEEDS_ACTION && !allTasksDone();
		boolean anotherUnfinished = another.getStatus() == TaskStatus.NEEDS_ACTION && !another.allTasksDone();
		if (unfinished != anotherUnfinished) {
			return unfinished ? -1 : 1;
		}
		
		// If either name is null, lists with equal lastUpdated compare as 0.
		return lastUpdated > another.lastUpdated ? -1 : lastUpdated < another.lastUpdated ? 1 : listName != null && another.getListName() != null ? listName.compareTo(another.getListName()) : 0;
		
	}
	
}
