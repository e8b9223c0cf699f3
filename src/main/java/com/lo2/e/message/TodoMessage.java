package com.lo2.e.message;

import com.lo2.list.TaskList;
import com.lo2.message.Message2;
import com.lo2.message.MessageType;
import com.lo2.network.ListAction;

public class TodoMessage extends Message2 {

    private TaskList list;
    private ListAction editType;
    private TodoAction action;

    /** Use for any edit type except EDIT_LIST and EDIT_TASK.
     *
     * @param list the list the message refers to
     * @param editType any edit type except EDIT_LIST or EDIT_TASK
     * @param baseMessage the base message
     */
    public TodoMessage(TaskList list, ListAction editType, Message2 baseMessage){
        super(baseMessage);
        this.list = list;
        this.editType = editType;
        // validate edit type
        if (editType == ListAction.EDIT_LIST || editType == ListAction.EDIT_TASK){
            throw new IllegalArgumentException("Use constructor TodoMessage(type, editType, baseMessage) for " +
                    "EDIT_LIST or EDIT_TASK");
        }
    }

    /** Use for EDIT_LIST and EDIT_TASK.
     *
     * @param list the list the message refers to
     * @param editType one of EDIT_LIST, EDIT_TASK
     * @param action the action to apply
     * @param baseMessage the base message
     */
    public TodoMessage(TaskList list, ListAction editType, TodoAction action, Message2 baseMessage){
        super(baseMessage);
        this.list = list;

        // A null editType fails this check and throws.
        if (editType != ListAction.EDIT_LIST && editType != ListAction.EDIT_TASK) {
            throw new IllegalArgumentException("type must be either EDIT_LIST or EDIT_TASK");
        }
        this.editType = editType;
        this.action = action;
    }

    @Override
    public MessageType getType() {
        return MessageType.TODO;
    }

    public TaskList getList() {
        return list;
    }

}
