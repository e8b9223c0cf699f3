/*
 * Checks, under Robolectric, that the calendar table the helper creates keeps one row per id: a
 * second insert with the same ID replaces the first row instead of adding a second one.
 */
package com.lo2.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lo2.storage.model.CalendarColumn;
import com.lo2.storage.model.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void createsTheCalendarTableThatReplacesOnDuplicateIds() {
		DatabaseHelper helper = DatabaseHelper.getInstance();
		SQLiteDatabase db = helper.getWritableDatabase();
		for (String summary : new String[] { "first", "second" }) {
			ContentValues values = new ContentValues();
			values.put(CalendarColumn.ID.toString(), "e1");
			values.put(CalendarColumn.SUMMARY.toString(), summary);
			// insertOrThrow fails on a constraint conflict that the table does not resolve itself.
			// So the second insert for "e1" getting through, with one row holding "second" left at
			// the end, shows the table's own rule replaces duplicates.
			db.insertOrThrow(Table.CALENDAR.toString(), null, values);
		}
		Cursor cursor = db.query(Table.CALENDAR.toString(), null, null, null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("second", cursor.getString(cursor.getColumnIndexOrThrow(CalendarColumn.SUMMARY.toString())));
		cursor.close();
		helper.release(db);
	}
}
