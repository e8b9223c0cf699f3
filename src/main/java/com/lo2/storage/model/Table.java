/*
 * Names the four SQLite tables; toString gives the name used in the create and drop statements.
 */
package com.lo2.storage.model;

public enum Table {
	CALENDAR("calendar"),
	IMAGES("images"),
	MESSAGES("messages"),
	THREADS("threads");

	private final String tableName;

	private Table(final String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String toString() {
		return tableName;
	}
}
