package com.lo2.helpers;

import com.lo2.message.MessageType;
import com.lo2.e.message.TodoAction;
import com.lo2.network.ListAction;

class MessageSwitchMaps {
    /**
     * MessageType ordinals map from CHAT as 1 through LOCATION as 8; any other constant maps to 0.
     */
    static final int[] $SwitchMap$com$lo2$messages$MessageType = new int[MessageType.values().length];
    /**
     * This table is sized and indexed by ListAction; its five actions, ADD_LIST through EDIT_TASK,
     * map to 1 through 5.
     */
    static final int[] $SwitchMap$com$lo2$network$TodoListAction;
    static final int[] $SwitchMap$com$lo2$messages$todo$TaskAction;

    static {
        // A NoSuchFieldError for one constant leaves only that slot at 0, so the remaining entries
        // and tables still get filled.
        try {
            $SwitchMap$com$lo2$messages$MessageType[MessageType.CHAT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$MessageType[MessageType.MOOD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$MessageType[MessageType.STICKER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$MessageType[MessageType.CALENDAR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$MessageType[MessageType.TODO.ordinal()] = 5;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$MessageType[MessageType.BOMB.ordinal()] = 6;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$MessageType[MessageType.SPANK.ordinal()] = 7;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$MessageType[MessageType.LOCATION.ordinal()] = 8;
        } catch (NoSuchFieldError e) {

        }

        // This blank final array is created here, and that must stay ahead of the try blocks that
        // write into it.
        $SwitchMap$com$lo2$network$TodoListAction = new int[ListAction.values().length];

        try {
            $SwitchMap$com$lo2$network$TodoListAction[ListAction.ADD_LIST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$network$TodoListAction[ListAction.ADD_TASK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$network$TodoListAction[ListAction.DELETE_LIST.ordinal()] = 3;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$network$TodoListAction[ListAction.EDIT_LIST.ordinal()] = 4;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$network$TodoListAction[ListAction.EDIT_TASK.ordinal()] = 5;
        } catch (NoSuchFieldError e) {

        }

        // As with the ListAction table, the array must be allocated before its entries are set.
        $SwitchMap$com$lo2$messages$todo$TaskAction = new int[TodoAction.values().length];

        try {
            $SwitchMap$com$lo2$messages$todo$TaskAction[TodoAction.CANCEL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$todo$TaskAction[TodoAction.COMPLETE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$todo$TaskAction[TodoAction.COMPLETED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$todo$TaskAction[TodoAction.UNCOMPLETE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$todo$TaskAction[TodoAction.RENAME.ordinal()] = 5;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$messages$todo$TaskAction[TodoAction.UNCANCEL.ordinal()] = 6;
        } catch (NoSuchFieldError e) {

        }
    }
}
