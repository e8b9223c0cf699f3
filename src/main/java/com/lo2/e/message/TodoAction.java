/*
 * Edit actions for to-do lists and tasks, each carrying a string label.
 */
package com.lo2.e.message;

public enum TodoAction {
    RENAME,
    COMPLETE,
    COMPLETED,
    NEEDS_ACTION("NEEDS-ACTION"),
    UNCOMPLETE,
    CANCEL,
    UNCANCEL;

    /**
     * Equals name() except for NEEDS_ACTION, whose label is "NEEDS-ACTION".
     */
    String label;

    TodoAction(){
        label = this.name();
    }

    TodoAction(String name){
        this.label = name;
    }
}
