/*
 * Names the request kinds that a TaskRequest builds and handles.
 */
package com.lo2.network;

public enum ListAction {
   ADD_LIST,
   ADD_TASK,
   EDIT_LIST,
   DELETE_LIST,
   EDIT_TASK,
   GET_LISTS,
   GET_TASKS,
   GET_LISTS_OLD,
}
