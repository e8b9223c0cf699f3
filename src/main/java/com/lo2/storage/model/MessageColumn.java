/*
 * Names the messages table's columns; toString gives each SQL name, and DatabaseHelper's create
 * statement uses all fifteen.
 */
package com.lo2.storage.model;

public enum MessageColumn {
	/**
	 * Maps to _id, not id, so the SQL name differs from a plain lower-casing of the constant.
	 */
	ID("_id"),
	THREAD_ID("thread_id"),
	CONTENT("content"),
	EVENT_URI("event_uri"),
	JID_FROM("jid_from"),
	JID_TO("jid_to"),
	IS_NEW("is_new"),
	IS_PARENT("is_parent"),
	TIMESTAMP("timestamp"),
	TYPE("type"),
	STATUS("status"),
	IS_FAVORITE("is_favorite"),
	RESOURCE("resource"),
	SEED("seed"),
	CLIENT_VERSION("client_version");

	private final String columnName;

	private MessageColumn(final String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String toString() {
		return columnName;
	}
}
