package com.lo2.e.message;

/**
 * The subtype of a SystemMessage, read through getSystemType. getType stays SYSTEM.
 */
public enum SystemMessageType {
    SYSTEM_TYPE_REGISTER,
    SYSTEM_TYPE_PARTNERED,
    SYSTEM_TYPE_UNTWYXT
}
