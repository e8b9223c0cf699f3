package com.lo2.helpers;

/**
 * A remote command sent by the server in an "admin" payload. MessageCodec.parseAdminType matches
 * lo2.adminType against each constant's command string.
 */
public enum AdminCommand {
    LOGOUT("logout"),
    FORCE_UPDATE("force_update");

    public final String command;

    AdminCommand(String command) {
        this.command = command;
    }
}
