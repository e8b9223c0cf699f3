/*
 * Opens, creates and upgrades the app's one SQLite database, whose four tables are built from the
 * column enums. There is one instance per process: init must be called exactly once and before
 * getInstance, and each of them throws IllegalStateException if that order is broken. Callers get
 * a database from getReadableDatabase or getWritableDatabase, each of which increments a shared
 * count, and return it with release, which closes it once the count is back at zero. Raising
 * VERSION makes onUpgrade drop and rebuild every table, discarding stored data.
 */
package com.lo2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.api.client.util.Preconditions;
import com.lo2.storage.model.CalendarColumn;
import com.lo2.storage.model.ImageColumn;
import com.lo2.storage.model.MessageColumn;
import com.lo2.storage.model.Table;
import com.lo2.storage.model.ThreadColumn;

public class DatabaseHelper extends SQLiteOpenHelper {

	// Number of database handles handed out and not yet released
	private int openCount = 0;

	private static final String TAG = DatabaseHelper.class.getSimpleName();
	private static Context appContext;
	private static DatabaseHelper instance = null;

	/**
	 * Each enum's toString supplies the SQL column name, so, for example,
	 * ThreadColumn.UNREAD_COUNT becomes the column has_unread.
	 */
	private static final String CREATE_THREADS_TABLE = "CREATE TABLE " + Table.THREADS + "(" + ThreadColumn.ID + " TEXT PRIMARY KEY, " + ThreadColumn.MESSAGE_COUNT + " INTEGER, "
			+ ThreadColumn.FIRST_MESSAGE + " TEXT, " + ThreadColumn.FIRST_MESSAGE_TIMESTAMP + " INTEGER, " + ThreadColumn.LATEST_MESSAGE + " TEXT, "
			+ ThreadColumn.LAST_UPDATED_TIMESTAMP + " INTEGER, " + ThreadColumn.IMAGE_COUNT + " INTEGER, " + ThreadColumn.LATEST_IMAGE + " TEXT, "
			+ ThreadColumn.LATEST_IMAGE_THUMBNAIL + " TEXT, " + ThreadColumn.LAST_UPLOADED_IMAGE_TIMESTAMP + " INTEGER, " + ThreadColumn.UNREAD_COUNT + " INTEGER)";

	private static final String CREATE_MESSAGES_TABLE = "CREATE TABLE " + Table.MESSAGES + " (" + MessageColumn.ID + " TEXT PRIMARY KEY, " + MessageColumn.THREAD_ID + " TEXT, "
			+ MessageColumn.CONTENT + " TEXT, " + MessageColumn.EVENT_URI + " TEXT, " + MessageColumn.JID_FROM + " TEXT, " + MessageColumn.JID_TO + " TEXT, " + MessageColumn.IS_NEW + " INTEGER, "
			+ MessageColumn.IS_PARENT + " INTEGER, " + MessageColumn.IS_FAVORITE + " INTEGER, " + MessageColumn.TIMESTAMP + " INTEGER, " + MessageColumn.TYPE + " TEXT, " + MessageColumn.RESOURCE
			+ " TEXT, " + MessageColumn.SEED + " INTEGER, " + MessageColumn.CLIENT_VERSION + " TEXT, " + MessageColumn.STATUS + " TEXT)";

	private static final String CREATE_IMAGES_TABLE = "CREATE TABLE " + Table.IMAGES + " (" + ImageColumn.IMAGE_URI + " TEXT PRIMARY KEY, " + ImageColumn.THUMBNAIL_URI + " TEXT, "
			+ ImageColumn.TIMESTAMP + " INTEGER)";

	/**
	 * ON CONFLICT REPLACE on the id means inserting an existing calendar id replaces the old row
	 * instead of failing.
	 */
	private static final String CREATE_CALENDAR_TABLE = "CREATE TABLE " + Table.CALENDAR + " (" + CalendarColumn.ID.toString() + " TEXT PRIMARY KEY ON CONFLICT REPLACE, " + CalendarColumn.URI
			+ " TEXT, " + CalendarColumn.STATUS + " TEXT, " + CalendarColumn.PARTICIPANT + " TEXT, " + CalendarColumn.ORGANIZER + " TEXT, " + CalendarColumn.TYPE + " TEXT, " + CalendarColumn.SUMMARY
			+ " TEXT, " + CalendarColumn.DESCRIPTION + " TEXT, " + CalendarColumn.THREAD_ID + " TEXT, " + CalendarColumn.DATE_CREATED + " INTEGER, " + CalendarColumn.START_DATE + " INTEGER, "
			+ CalendarColumn.END_DATE + " INTEGER, " + CalendarColumn.REAL_START_DATE + " INTEGER, " + CalendarColumn.LOCATION + " TEXT, " + CalendarColumn.RECURRENCE + " TEXT, "
			+ CalendarColumn.RECURRENCE_COUNT + " INTEGER, " + CalendarColumn.IS_LAST_SPANNING_DAY + " INTEGER, " + CalendarColumn.ALARM + " INTEGER, " + CalendarColumn.TRIGGER + " TEXT)";

	/**
	 * Raising this on an existing install runs onUpgrade, which wipes all four tables.
	 */
	private static final int VERSION = 10;
	private static final String DATABASE_NAME = "LifeOfTwo";

	public static DatabaseHelper getInstance() {
		Preconditions.checkState(instance != null, "Attempted to retrieve an instance of " + TAG + " before 'init()' was called.");
		return instance;
	}

	/**
	 * Keeps the context statically for the life of the process; the application's onCreate calls
	 * this with itself.
	 */
	public static DatabaseHelper init(final Context appContext) {
		Preconditions.checkState(instance == null, TAG + ".init() was called after the instance was already initialised.");
		instance = new DatabaseHelper(appContext);
		DatabaseHelper.appContext = appContext;
		return instance;
	}

	private DatabaseHelper(final Context appContext) {
		super(appContext, DATABASE_NAME, null, VERSION);
	}

	/**
	 * SQLiteOpenHelper hands every caller the same cached database object, so the close waits for
	 * the last outstanding handle. For example, two getWritableDatabase calls followed by two
	 * releases go 2 to 1 (left open) and then 1 to 0 (closed). A release with the count already at
	 * zero still closes.
	 */
	public synchronized void release(final SQLiteDatabase db) {
		if (openCount > 0) {
			openCount--;
		}
		if (openCount == 0) {
			db.close();
		}
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		// synchronized together with release, so counting up and counting down cannot interleave.
		openCount++;
		return super.getReadableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		openCount++;
		return super.getWritableDatabase();
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database file is first created.
		db.execSQL(CREATE_MESSAGES_TABLE);
		db.execSQL(CREATE_THREADS_TABLE);
		db.execSQL(CREATE_IMAGES_TABLE);
		db.execSQL(CREATE_CALENDAR_TABLE);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are ignored: every upgrade drops all four tables and recreates
		// them through onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + Table.CALENDAR);
		db.execSQL("DROP TABLE IF EXISTS " + Table.MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + Table.IMAGES);
		db.execSQL("DROP TABLE IF EXISTS " + Table.THREADS);
		onCreate(db);
	}

}
