/*
 * Names the images table's columns, with toString giving each SQL name.
 */
package com.lo2.storage.model;

public enum ImageColumn {
	IMAGE_URI("image_uri"),
	THUMBNAIL_URI("thumbnail_uri"),
	TIMESTAMP("timestamp");

	private final String columnName;

	private ImageColumn(final String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String toString() {
		return columnName;
	}
}
