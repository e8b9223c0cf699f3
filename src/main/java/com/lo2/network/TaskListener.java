package com.lo2.network;

import com.lo2.list.TaskList;

/**
 * An interface for callbacks for todo events.
 */
public interface TaskListener {
   /**
    * @param list The list on which this callback was called.
    */
   void onSuccess(TaskList list, ListAction action);
   /**
    * TaskRequest calls this only for ADD_LIST and EDIT_LIST.
    */
   void onFailure(TaskList list, ListAction action);
}
