package com.lo2.network;

import com.lo2.e.message.TodoAction;
import com.lo2.list.Task;

/**
 * TaskRequest calls these on the UI thread. After a server edit, onTaskUpdated receives the uri
 * from the response, not the one sent.
 */
public interface Listener {
   /**
    * Callback for when a task was added, either locally or on the server.
    * @param task newly added todo task.
    */
   void onTaskUpdated(Task task);

   /**
    * Callback for when a new task failed.
    * @param summary summary of the task that could not be added.
    */
   void onTaskDeleted(String summary);

   /**
    * @param uri The uri of the task that was updated.
    * @param todoAction The action that was updated.
    */
   void onTaskActionSuccess(String uri, TodoAction todoAction);

   /**
    * @param uri The uri of the task that was updated.
    * @param action Action that failed
    */
   void onTaskActionFailed(String uri, TodoAction action);
}
