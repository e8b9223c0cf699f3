/*
 * Names the threads table's columns; toString gives the SQL name, which can differ from the
 * constant.
 */
package com.lo2.storage.model;

public enum ThreadColumn {
	ID("_id"),
	MESSAGE_COUNT("message_count"),
	FIRST_MESSAGE("first_message_id"),
	FIRST_MESSAGE_TIMESTAMP("first_message_timestamp"),
	LATEST_MESSAGE("latest_message_id"),
	LAST_UPDATED_TIMESTAMP("last_update_timestamp"),
	IMAGE_COUNT("image_count"),
	LATEST_IMAGE("latest_image_uri"),
	LATEST_IMAGE_THUMBNAIL("latest_image_thumbnail_uri"),
	LAST_UPLOADED_IMAGE_TIMESTAMP("last_uploaded_image_timestamp"),
	/**
	 * The SQL name is has_unread, so queries must use toString rather than name() or a spelled-out
	 * column name.
	 */
	UNREAD_COUNT("has_unread");

	private final String columnName;

	private ThreadColumn(final String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String toString() {
		return columnName;
	}
}
