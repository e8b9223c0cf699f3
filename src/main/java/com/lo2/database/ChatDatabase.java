/*
 * Persists chat messages, thread summaries, image references and calendar events in SQLite tables
 * taken from a shared DatabaseHelper, and reads them back as domain objects. Every message is
 * filed under the single thread id "ALL_THREAD". insertMessage writes the message row, any photo
 * reference and a recomputed thread summary inside one transaction, so the three commit or roll
 * back together. The row readers readMessage, readThread and readCalendarEvents with extract
 * mirror the column mappings of the value builders messageValues and calendarEventValues. Public
 * methods acquire a database from the helper and hand it back through release, directly or via
 * closeResources, in a finally block; as an AlarmSource the class also reports which stored
 * calendar alarms fire next.
 */
package com.lo2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lo2.calendar.CalendarEvent;
import com.lo2.calendar.CalendarEventBuilder;
import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.ProfileSide;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.calendar.alarm.Alarm;
import com.lo2.calendar.alarm.AlarmSet;
import com.lo2.calendar.alarm.AlarmSource;
import com.lo2.e.message.MessageFactory;
import com.lo2.message.Message2;
import com.lo2.message.MessageBuilder;
import com.lo2.message.MessageCalendar;
import com.lo2.message.MessageCalendarBuilder;
import com.lo2.message.MessageKey;
import com.lo2.message.MessageStatus;
import com.lo2.message.MessageThread;
import com.lo2.message.MessageThreadBuilder;
import com.lo2.message.MessageType;
import com.lo2.message.ThreadSummary;
import com.lo2.storage.model.CalendarColumn;
import com.lo2.storage.model.ImageColumn;
import com.lo2.storage.model.MessageColumn;
import com.lo2.storage.model.Table;
import com.lo2.storage.model.ThreadColumn;
import com.lo2.messenger.R;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatDatabase implements AlarmSource {

	private static final String TAG = ChatDatabase.class.getSimpleName();

	/**
	 * Pulls the photo reference out of a chat message's JSON content. It expects an object under
	 * "lo2", and only when that object has a "photo" entry does it build a key from the "full" and
	 * "thumbnail" strings plus the message timestamp. Returns null when there is no photo, when a
	 * field is missing or when the content is not JSON; the error is logged rather than thrown, so
	 * a bad payload never blocks storing the message itself. Non-chat messages fail the argument
	 * check.
	 */
	private static MessageKey extractPhoto(Message2 message) {
		Preconditions.checkNotNull(message);
		Preconditions.checkArgument(message.getType() == MessageType.CHAT);

		MessageKey key = null;
		try {
			JSONObject lo2 = new JSONObject(message.getContent())
					.getJSONObject("lo2");
			if (lo2.has("photo")) {
				JSONObject photo = lo2.getJSONObject("photo");
				key = MessageKey.of(photo.getString("full"),
						photo.getString("thumbnail"), message.getTimestamp());
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to extract image.", e);
		}

		return key;
	}

	/**
	 * Builds a Message2 from the cursor's current row, or returns null when the cursor is before
	 * the first or after the last row; that is how callers who call moveToNext on an empty result
	 * get null. With a non-null prefix every column is looked up as prefix + "_" + column name, so
	 * the same reader works on a query whose message columns carry a prefix, and with null the
	 * plain names are used. getColumnIndexOrThrow makes a missing column throw
	 * IllegalArgumentException instead of reading a wrong index.
	 */
	private static Message2 readMessage(Cursor cursor, String prefix, Context context) {
		Preconditions.checkNotNull(cursor);

		Message2 message = null;
		if (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {

			// Generate the appropriate column name for the prefix, if it exists
			String content = prefix == null ? MessageColumn.CONTENT.toString()
					: prefix + "_" + MessageColumn.CONTENT;
			String id = prefix == null ? MessageColumn.ID.toString() : prefix
					+ "_" + MessageColumn.ID;

			String is_new = prefix == null ? MessageColumn.IS_NEW.toString()
					: prefix + "_" + MessageColumn.IS_NEW;
			String is_parent = prefix == null ? MessageColumn.IS_PARENT
					.toString() : prefix + "_" + MessageColumn.IS_PARENT;

			String jidFrom = prefix == null ? MessageColumn.JID_FROM.toString()
					: prefix + "_" + MessageColumn.JID_FROM;
			String jidTo = prefix == null ? MessageColumn.JID_TO.toString()
					: prefix + "_" + MessageColumn.JID_TO;

			String status = prefix == null ? MessageColumn.STATUS.toString()
					: prefix + "_" + MessageColumn.STATUS;

			String threadId = prefix == null ? MessageColumn.THREAD_ID
					.toString() : prefix + "_" + MessageColumn.THREAD_ID;
			String timestamp = prefix == null ? MessageColumn.TIMESTAMP
					.toString() : prefix + "_" + MessageColumn.TIMESTAMP;
			String type = prefix == null ? MessageColumn.TYPE.toString()
					: prefix + "_" + MessageColumn.TYPE;
			String is_favorite = prefix == null ? MessageColumn.IS_FAVORITE
					.toString() : prefix + "_" + MessageColumn.IS_FAVORITE;

			String resource = prefix == null ? MessageColumn.RESOURCE
					.toString() : prefix + "_" + MessageColumn.RESOURCE;
			String seed = prefix == null ? MessageColumn.SEED
					.toString() : prefix + "_" + MessageColumn.SEED;
			String clientVersion = prefix == null ? MessageColumn.CLIENT_VERSION
					.toString() : prefix + "_" + MessageColumn.CLIENT_VERSION;

			// Columns map back exactly as messageValues wrote them: IS_NEW to inbound, IS_PARENT
			// to hidden, RESOURCE to uuid, SEED to attachment count, CLIENT_VERSION to attachment
			// URL, and IS_FAVORITE below to read. Changing one side requires the same change on
			// the other.
			MessageBuilder mb = new MessageBuilder();
			mb.withMessageId(cursor.getString(cursor.getColumnIndexOrThrow(id)));
			mb.withThreadId(cursor.getString(cursor
					.getColumnIndexOrThrow(threadId)));
			mb.withContent(cursor.getString(cursor.getColumnIndexOrThrow(content)));
			mb.withInbound(cursor.getInt(cursor.getColumnIndexOrThrow(is_new)) == 1);
			mb.withHidden(cursor.getInt(cursor.getColumnIndexOrThrow(is_parent)) == 1);
			mb.withSenderJid(cursor.getString(cursor
					.getColumnIndexOrThrow(jidFrom)));
			mb.withRecipientJid(cursor.getString(cursor.getColumnIndexOrThrow(jidTo)));
			// Status and type are stored as text and parsed with valueOf, which throws
			// IllegalArgumentException for a string that is not a constant name of the enum.
			mb.withStatus(MessageStatus.valueOf(cursor.getString(cursor
					.getColumnIndexOrThrow(status))));
			mb.withType(MessageType.valueOf(cursor.getString(cursor
					.getColumnIndexOrThrow(type))));

			long ts = cursor.getLong(cursor.getColumnIndexOrThrow(timestamp));
			mb.withTimestamp(ts);

			String resourceString = cursor.getString(cursor.getColumnIndexOrThrow(resource));
			mb.withUuid(resourceString);
			int seedInt = cursor.getInt(cursor.getColumnIndexOrThrow(seed));
			mb.withAttachmentCount(seedInt);
			String clientVersionString = cursor.getString(cursor.getColumnIndexOrThrow(clientVersion));
			mb.withAttachmentUrl(clientVersionString);

			// The stored timestamp and read flag are applied to the object the factory returns, so
			// both come from this row whatever the factory produced.
			message = MessageFactory.create(mb.build(), context);
			message.setTimestamp(ts);
			// this value starts in the database as an INTEGER 1 = TRUE,
			// 0 = FALSE
			message.setRead(cursor.getInt(cursor
					.getColumnIndexOrThrow(is_favorite)) == 1);
		}

		return message;
	}

	/**
	 * Copies every summary column of the cursor's current row into a ThreadSummary; the caller
	 * must already have positioned the cursor on a row. Timestamps are boxed with Long.valueOf,
	 * which never yields null, so the null checks in updateThread never hold for a summary that
	 * came from the table.
	 */
	private static ThreadSummary readThread(Cursor c) {
		ThreadSummary thread = new ThreadSummary(c.getString(c
				.getColumnIndexOrThrow(ThreadColumn.ID.toString())));
		Integer mc = c.getInt(c.getColumnIndexOrThrow(ThreadColumn.MESSAGE_COUNT
				.toString()));
		thread.messageCount = mc.intValue();

		thread.firstMessage = c.getString(c
				.getColumnIndexOrThrow(ThreadColumn.FIRST_MESSAGE
						.toString()));
		thread.firstMessageTimestamp = Long.valueOf(c.getLong(c
				.getColumnIndexOrThrow(ThreadColumn.FIRST_MESSAGE_TIMESTAMP
						.toString())));

		thread.latestMessage = c.getString(c
				.getColumnIndexOrThrow(ThreadColumn.LATEST_MESSAGE
						.toString()));
		thread.lastUpdatedTimestamp = Long.valueOf(c.getLong(c
				.getColumnIndexOrThrow(ThreadColumn.LAST_UPDATED_TIMESTAMP
						.toString())));

		thread.imageCount = c.getInt(c.getColumnIndexOrThrow(ThreadColumn.IMAGE_COUNT
				.toString()));
		thread.latestImage = c.getString(c
				.getColumnIndexOrThrow(ThreadColumn.LATEST_IMAGE
						.toString()));
		thread.latestImageThumbnail = c.getString(c
				.getColumnIndexOrThrow(ThreadColumn.LATEST_IMAGE_THUMBNAIL
						.toString()));
		thread.lastUploadedImageTimestamp = Long.valueOf(c.getLong(c
				.getColumnIndexOrThrow(ThreadColumn.LAST_UPLOADED_IMAGE_TIMESTAMP
						.toString())));

		thread.unreadCount = c.getInt(c
				.getColumnIndexOrThrow(ThreadColumn.UNREAD_COUNT.toString()));

		return thread;
	}

	/**
	 * Insert a {@link Message2} to the database
	 * 
	 * @param message
	 *            {@link Message2} to insert, cannot be null
	 * @param db
	 *            {@link SQLiteDatabase} to insert to, must be open and must not
	 *            be read-only
	 */
	private static final boolean insertMessage(Message2 message,
			SQLiteDatabase db, Context context) {
		// Writes the message row, an optional image row and the updated thread summary in one
		// transaction. The photo key is extracted before the transaction starts. When the key is
		// null no image row is written and imageResult stays 0, which keeps the success test from
		// failing. insertWithOnConflict returns -1 on failure, and any -1 leaves
		// setTransactionSuccessful uncalled, so endTransaction rolls back all three writes.
		// CONFLICT_REPLACE makes a row that conflicts with an existing one replace it instead of
		// failing.
		Preconditions.checkNotNull(message);
		Preconditions.checkNotNull(db);
		Preconditions.checkArgument(db.isOpen());
		Preconditions.checkArgument(!db.isReadOnly());

		MessageKey imageKey = null;
		if (message.getType() == MessageType.CHAT) {
			imageKey = extractPhoto(message);
		}

		boolean success = false;

		db.beginTransaction();
		try {

		ContentValues messageValues = messageValues(message, context);
		long messageResult = db.insertWithOnConflict(
				Table.MESSAGES.toString(), null, messageValues,
				SQLiteDatabase.CONFLICT_REPLACE);

		long imageResult = 0;
		if (imageKey != null) {
			ContentValues imageValues = imageValues(imageKey);
			imageResult = db.insertWithOnConflict(
					Table.IMAGES.toString(), null, imageValues,
					SQLiteDatabase.CONFLICT_REPLACE);
		}

		// Must run after the message insert: updateThread counts the thread's messages and needs
		// the new row visible within this transaction.
		long threadResult = updateThread(message, imageKey, db);

		success = messageResult != -1 && imageResult != -1
				&& threadResult != -1;

		if (success) {
			db.setTransactionSuccessful();
		}

		} finally {
			db.endTransaction();
		}

		return success;
	}

	/**
	 * The constructor is private, so this is the way to obtain an instance; each call creates a
	 * new object.
	 */
	public static final ChatDatabase newInstance(Context context) {
		return new ChatDatabase(context);
	}

	/**
	 * Converts a calendar event into column values for the calendar table. Optional fields that
	 * are null are put explicitly as SQL NULL, and dates are stored as epoch milliseconds via
	 * getTime. Enum-like fields are stored as their toString text, which extract parses back with
	 * valueOf.
	 */
	private static ContentValues calendarEventValues(CalendarEvent event, Context context) {
		ContentValues values = new ContentValues();
		values.put(CalendarColumn.ID.toString(), event.getId());
		values.put(CalendarColumn.DESCRIPTION.toString(), event.getDescription());
		values.put(CalendarColumn.IS_LAST_SPANNING_DAY.toString(),
				event.isAllDay());
		values.put(CalendarColumn.LOCATION.toString(), event.getLocation());
		values.put(CalendarColumn.RECURRENCE_COUNT.toString(),
				event.getRecurrenceCount());
		values.put(CalendarColumn.SUMMARY.toString(), event.getSummary());
		values.put(CalendarColumn.THREAD_ID.toString(), event.getThreadId());
		values.put(CalendarColumn.TRIGGER.toString(), event.getTrigger());
		values.put(CalendarColumn.URI.toString(), event.getUri());

        // The alarm time is derived from the event using the reminder option ids in the app
        // resources. A result of -1, or an event whose participant is PARTNER, leaves ALARM out of
        // the values entirely. The row is written with CONFLICT_REPLACE, which deletes the old row
        // before inserting. A replaced event without an ALARM value therefore gets the column's
        // default rather than keeping its earlier alarm time.
        long alarm =
            event.alarmTime(context.getResources().getStringArray(R.array.calendar_reminder_options_id));
        if (alarm != -1 && event.getParticipant() != EventOwner.PARTNER) {
            values.put(CalendarColumn.ALARM.toString(), alarm);
        }

		if (event.getDateCreated() != null) {
			values.put(CalendarColumn.DATE_CREATED.toString(), event
					.getDateCreated().getTime());
		} else {
			values.put(CalendarColumn.DATE_CREATED.toString(), (Long) null);
		}

		if (event.getDateEnd() != null) {
			values.put(CalendarColumn.END_DATE.toString(), event.getDateEnd()
					.getTime());
		} else {
			values.put(CalendarColumn.END_DATE.toString(), (Long) null);
		}

		if (event.getOrganizer() != null) {
			values.put(CalendarColumn.ORGANIZER.toString(), event.getOrganizer()
					.toString());
		} else {
			values.put(CalendarColumn.ORGANIZER.toString(), (String) null);
		}

		if (event.getParticipant() != null) {
			values.put(CalendarColumn.PARTICIPANT.toString(), event
					.getParticipant().toString());
		} else {
			values.put(CalendarColumn.PARTICIPANT.toString(),
					(String) null);
		}

		if (event.getRealStart() != null) {
			values.put(CalendarColumn.REAL_START_DATE.toString(), event
					.getRealStart().getTime());
		} else {
			values.put(CalendarColumn.REAL_START_DATE.toString(),
					(Long) null);
		}

		if (event.getRecurrence() != null) {
			values.put(CalendarColumn.RECURRENCE.toString(), event.getRecurrence()
					.toString());
		} else {
			values.put(CalendarColumn.RECURRENCE.toString(), (Long) null);
		}

		if (event.getDateStart() != null) {
			values.put(CalendarColumn.START_DATE.toString(), event.getDateStart()
					.getTime());
		} else {
			values.put(CalendarColumn.START_DATE.toString(), (Long) null);
		}

		if (event.getStatus() != null) {
			values.put(CalendarColumn.STATUS.toString(), event.getStatus()
					.toString());
		} else {
			values.put(CalendarColumn.STATUS.toString(), (String) null);
		}

		if (event.getType() != null) {
			values.put(CalendarColumn.TYPE.toString(), event.getType()
					.toString());
		} else {
			values.put(CalendarColumn.TYPE.toString(), (String) null);
		}

		return values;
	}

	/**
	 * Maps a photo key to an image row. The value from getAccountId goes to IMAGE_URI, the value
	 * from getThreadId goes to THUMBNAIL_URI, and the timestamp is kept; updateThread reads the
	 * same two accessors for the latest image and its thumbnail.
	 */
	private static ContentValues imageValues(MessageKey key) {
		ContentValues values = new ContentValues();
		values.put(ImageColumn.IMAGE_URI.toString(), key.getAccountId());
		values.put(ImageColumn.THUMBNAIL_URI.toString(), key.getThreadId());
		values.put(ImageColumn.TIMESTAMP.toString(), key.getTimestamp());
		return values;
	}

	/**
	 * Get a {@link ContentValues} object suitable for inserting to
	 * {@link Table#MESSAGES} for the given {@link Message2}
	 */
	private static ContentValues messageValues(Message2 message, Context context) {
		// Every message is stored under the thread id "ALL_THREAD" whatever its own thread id, and
		// that is the id countThreadMessages and updateThread query. Booleans are put as Java
		// booleans and read back by readMessage as integers equal to 1. For calendar messages the
		// event URI is copied from lo2.calendar.uri in the JSON content into EVENT_URI. If any
		// step of that path is missing or the content is not JSON, the exception is ignored and
		// NULL is stored. Other message types leave EVENT_URI out.
		ContentValues values = new ContentValues();
		values.put(MessageColumn.ID.toString(), message.getMessageId());
		values.put(MessageColumn.CONTENT.toString(), message.getContent());
		values.put(MessageColumn.IS_NEW.toString(), message.isInbound());
		values.put(MessageColumn.IS_PARENT.toString(),
				message.isHidden());
		values.put(MessageColumn.JID_FROM.toString(),
				message.getSenderJid());
		values.put(MessageColumn.JID_TO.toString(), message.getRecipientJid());
		values.put(MessageColumn.STATUS.toString(), message.getStatus()
				.toString());
		values.put(MessageColumn.THREAD_ID.toString(), "ALL_THREAD");
		values.put(MessageColumn.TIMESTAMP.toString(), message.getTimestamp());
		values.put(MessageColumn.TYPE.toString(), message.getType()
				.toString());
		values.put(MessageColumn.IS_FAVORITE.toString(), message.isRead());

		values.put(MessageColumn.RESOURCE.toString(), message.getUuid());
		values.put(MessageColumn.SEED.toString(), message.getAttachmentCount());
		values.put(MessageColumn.CLIENT_VERSION.toString(), message.getAttachmentUrl());

        if (message.getType() == MessageType.CALENDAR) {
            String eventUri = null;
            try {
                eventUri = new JSONObject(message.getContent()).getJSONObject("lo2").getJSONObject("calendar").getString("uri");
            } catch (JSONException ignore) {}
            values.put(MessageColumn.EVENT_URI.toString(), eventUri);
        }

		return values;
	}

	/**
	 * Count the messages for a given thread
	 * 
	 * @param db
	 *            {@link SQLiteDatabase} to query, must be open
	 * @param threadId
	 *            thread id to search for
	 * @return number of messages found for the given thread
	 */
	private static int countThreadMessages(SQLiteDatabase db, String threadId) {

		// Counts one thread's messages with a grouped count query, and DatabaseUtils.dumpCursor
		// writes the result rows to the log. The state check requires exactly one result row. With
		// no messages for the thread the query returns no group and the check throws
		// IllegalStateException, so a row must be inserted first. updateThread meets this because
		// insertMessage has just inserted a row under the same id.
		String[] columns = { "count(" + MessageColumn.ID + ")" };

		String whereClause = MessageColumn.THREAD_ID + " == ?";
		String[] whereArgs = { threadId };
		String groupBy = MessageColumn.THREAD_ID.toString();

		Cursor c = db.query(Table.MESSAGES.toString(), columns,
				whereClause, whereArgs, groupBy, null, null);

		DatabaseUtils.dumpCursor(c);

		// Exactly one group is expected for the thread
		Preconditions.checkState(c.moveToNext() && c.isLast());

		int count = c.getInt(0);

		c.close();
		return count;
	}

	/**
	 * Find a message given it's uid
	 * 
	 * @param db
	 *            to search, cannot be null, must be open
	 * @param uid
	 *            to find
	 * @return {@link Message2} with the given uid
	 */
	private static Message2 findMessage(SQLiteDatabase db, Context context, String uid) {
		// Looks up a message by id through a parameterized query and reads the first row if there
		// is one; readMessage returns null when moveToNext found no row. It works on a handle the
		// caller already holds, as in updateMessageStatus's write transaction, and neither
		// acquires nor releases a database itself.
		Preconditions.checkNotNull(db);
		Preconditions.checkArgument(db.isOpen());
		Preconditions.checkNotNull(uid);

		Message2 message = null;
		Cursor c = null;
		try {
			String where = String.format("%s=?", MessageColumn.ID);
			String[] args = { uid };
			c = db.query(Table.MESSAGES.toString(), null, where, args, null, null, null);
			c.moveToNext();
			message = readMessage(c, null, context);

		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return message;
	}

	/**
	 * Find a ThreadSummary with the given id
	 * 
	 * @param threadId
	 *            to search for, cannot be null
	 * @param db
	 *            {@link SQLiteDatabase} to query, must be open
	 * @return {@link ThreadSummary} with the given threadId or null if none
	 *         exist
	 */
	private static final ThreadSummary findThread(String threadId,
			SQLiteDatabase db) {

		// Returns the summary row for a thread id, or null when none exists. When more than one
		// row matches, it throws IllegalStateException carrying a dump of the rows, so each id
		// must identify one summary. The id is embedded in the where clause between single quotes
		// instead of being passed as an argument.
		Preconditions.checkNotNull(db);
		Preconditions.checkArgument(db.isOpen());
		Preconditions.checkNotNull(threadId);

		ThreadSummary thread = null;

		Cursor c = null;

		try {
			String where = ThreadColumn.ID + "=="
					+ "'" + threadId + "'";
			c = db.query(Table.THREADS.toString(), null, where, null,
					null, null, null);

			switch (c.getCount()) {
			case 0:
				break;
			case 1:
				Preconditions.checkState(c.moveToNext() && c.isLast());
				thread = readThread(c);
				break;
			default:
				StringBuilder b = new StringBuilder(
						"The database contains two threads with the id: "
								+ threadId);
				DatabaseUtils.dumpCursor(c, b);
				throw new IllegalStateException(b.toString());
			}

		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return thread;
	}

	// TODO - remove hack for full thread!
	private static long updateThread(Message2 message, MessageKey imageKey,
			SQLiteDatabase db) {
		// Recomputes the summary of the single "ALL_THREAD" thread after a message insert and
		// writes it back with CONFLICT_REPLACE, returning the insert's row id or -1. The message
		// count is recounted from the table rather than incremented, so replacing the same message
		// repeatedly does not inflate it.
		Preconditions.checkNotNull(message);
		Preconditions.checkNotNull(db);
		Preconditions.checkArgument(db.isOpen());
		Preconditions.checkArgument(!db.isReadOnly());
		final String threadId = "ALL_THREAD";
		Preconditions.checkNotNull(threadId);

		// If the thread doesn't exist we create it
		ThreadSummary thread = findThread(threadId, db);
		if (thread == null) {
			thread = new ThreadSummary(threadId);
		}

		// Recount the thread's messages
		thread.messageCount = countThreadMessages(db, threadId);

		// Update the first message in the thread
		if (message.getType() != MessageType.CALENDAR) {
    		// Outside calendar messages the first message is the one with the smallest timestamp:
    		// against a stored first timestamp of 100, a message at 50 takes over and one at 150
    		// does not.
    		if (thread.firstMessageTimestamp == null || thread.firstMessageTimestamp > message.getTimestamp()) {
    			thread.firstMessage = message.getMessageId();
    			thread.firstMessageTimestamp = message.getTimestamp();
    		}
        } else {
    		// Calendar messages use the opposite comparison and replace the first message when
    		// their timestamp is larger: against a stored 100, a calendar message at 150 takes
    		// over and one at 50 does not.
    		if (thread.firstMessageTimestamp == null || thread.firstMessageTimestamp < message.getTimestamp()) {
    			thread.firstMessage = message.getMessageId();
    			thread.firstMessageTimestamp = message.getTimestamp();
    		}
        }

		// Update the last message in the thread
		if (thread.lastUpdatedTimestamp == null || message.getTimestamp() > thread.lastUpdatedTimestamp) {
			// Reached only for a strictly newer timestamp, so a message reinserted with the same
			// timestamp, or a second message with an equal one, does not replace the current
			// latest message.
			thread.latestMessage = message.getMessageId();
			thread.lastUpdatedTimestamp = message.getTimestamp();
		}

		// If needed, update the last uploaded photo
		if (imageKey != null
				&& (thread.lastUploadedImageTimestamp == null || imageKey.getTimestamp() > thread.lastUploadedImageTimestamp)) {
			// The image count rises only when the photo is newer than the last recorded one. A
			// photo with an older or equal timestamp updates neither the count nor the latest
			// image, so reinserting the same chat message does not count its photo twice.
			thread.latestImage = imageKey.getAccountId();
			thread.latestImageThumbnail = imageKey.getThreadId();
			thread.lastUploadedImageTimestamp = imageKey.getTimestamp();
			thread.imageCount += 1;
		}

		// With CONFLICT_REPLACE the same call creates the summary the first time and overwrites it
		// whenever the row conflicts with an existing one.
		ContentValues values = thread.toContentValues();
		long result = db.insertWithOnConflict(
				Table.THREADS.toString(), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);

		return result;

	}

	/**
	 * Used for the reminder resources in calendarEventValues and passed to MessageFactory when
	 * rows are turned into messages.
	 */
	private final Context context;
	/**
	 * Source of the database handles; methods take a handle from it per call and hand it back
	 * through release.
	 */
	private final DatabaseHelper dbHelper;

	/**
	 * Create a new LO2 Database controller
	 * 
	 * @param context
	 *            Any "context" will do
	 */
	private ChatDatabase(Context context) {
		// Only stores the context and the helper from DatabaseHelper.getInstance; no database is
		// opened until a method acquires one.
		this.context = context;
		this.dbHelper = DatabaseHelper.getInstance();
	}

	/**
	 * Writes or replaces one calendar event in a transaction and returns whether the insert
	 * produced a row id other than -1. The values, including the alarm time, are computed before
	 * the transaction starts. The handle is released in the finally block whether or not the
	 * insert succeeded.
	 */
	public boolean addCalendarEvent(CalendarEvent event) {
		Preconditions.checkNotNull(event);

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		boolean success = false;

		final ContentValues values = calendarEventValues(event, context);

		try {
			db.beginTransaction();

			long r = db.insertWithOnConflict(
					Table.CALENDAR.toString(), null, values,
					SQLiteDatabase.CONFLICT_REPLACE);

			success = r != -1;

			if (success) {
				db.setTransactionSuccessful();
			}

		} finally {
			db.endTransaction();
			dbHelper.release(db);
		}
		Log.i("Add Calendar Event", event.toString());
		return success;
	}

	/**
	 * Add an Message2 to the LO2 database
	 * 
	 * @param message
	 *            to add, cannot be null
	 * @return true if the Message2 was added, false if it was not
	 */
	public boolean addMessage(Message2 message) {

		// Overwrites the thread id on the caller's own message object with "ALL_THREAD" before
		// storing, so the caller sees the change. The writes and their transaction happen in
		// insertMessage; this method only acquires the writable database around that call and
		// releases it.
		Preconditions.checkNotNull(message);
		Preconditions.checkNotNull(message.getMessageId());

		message.setThreadId("ALL_THREAD");

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		boolean success;
		try {
			success = insertMessage(message, db, context);
		} finally {
			dbHelper.release(db);
		}

		return success;
	}

	/**
	 * Closes the cursor and returns the database to the helper. Either argument may be null, as
	 * happens when acquisition or the query threw before assignment, and the handle is released
	 * only while it is still open.
	 */
	private void closeResources(SQLiteDatabase db, Cursor c) {

		if (c != null && !c.isClosed()) {
			c.close();
		}

		if (db != null && db.isOpen()) {
			dbHelper.release(db);
		}

	}

	/**
	 * Delete all calendar information in the database
	 */
	public void clearCalendar() {

		// Removes every calendar row in one statement without an explicit transaction.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM " + Table.CALENDAR.toString());

		dbHelper.release(db);

	}

	/**
	 * Delete all information in the database
	 */
	public void clearAll() {

		// Empties the four tables as four separate statements with no enclosing transaction, so a
		// failure partway leaves the earlier tables already emptied.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.execSQL("DELETE FROM " + Table.MESSAGES.toString());
		db.execSQL("DELETE FROM " + Table.THREADS.toString());
		db.execSQL("DELETE FROM " + Table.IMAGES.toString());
		db.execSQL("DELETE FROM " + Table.CALENDAR.toString());

		dbHelper.release(db);

	}

	/**
	 * Delete a calendar event with the given uri
	 */
	public boolean deleteCalendarEvent(String uri) {

        // Deletes calendar rows whose URI matches, using a bound argument. delete returns the
        // number of rows removed, so when no row matches the result is 0 and the call still
        // reports success.
        Preconditions.checkNotNull(uri);
        Preconditions.checkArgument(uri.length() > 0);

        int result;
		boolean success = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			String whereClause = CalendarColumn.URI + "==?";
			String[] arguments = {uri};
			result = db.delete(Table.CALENDAR.toString(), whereClause, arguments);
			
			success = result != -1;
			if (success) {
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
			dbHelper.release(db);
		}

		return success;
	}

	/**
	 * Delete messages from the database so that the database will only contain
	 * the most recent <param>limit</param> messages When there is only one
	 * thread, this limit is applied to the entire database, not just that one
	 * thread
	 * 
	 * @param limit
	 *            how many messages to limit the database to, must not be
	 *            negative
	 * @return true if trimming the messages was successful, and false otherwise
	 */
	public boolean trimMessages(int limit) {

		// Keeps only the newest limit messages across the whole table by deleting rows older than
		// the smallest timestamp among the newest limit rows. Example: timestamps 10, 20, 30, 40,
		// 50 with limit 3 give the newest three 50, 40 and 30, a cutoff of 30, and 10 and 20 are
		// deleted. All rows sharing the cutoff timestamp survive, so more than limit rows can
		// remain. With limit 0 the inner select is empty, MIN yields NULL, the comparison is never
		// true and nothing is deleted. Thread summaries are not recomputed here.
		Preconditions.checkNotNull(limit);
		Preconditions.checkArgument(limit >= 0);

		boolean success = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			db.beginTransaction();

			String trimQuery = "DELETE FROM "
					+ Table.MESSAGES.toString() + " WHERE "
					+ MessageColumn.TIMESTAMP.toString() + " < ( SELECT MIN("
					+ MessageColumn.TIMESTAMP.toString() + ") FROM ( SELECT "
					+ MessageColumn.TIMESTAMP.toString() + " FROM "
					+ Table.MESSAGES.toString() + " ORDER BY "
					+ MessageColumn.TIMESTAMP.toString() + " DESC LIMIT 0, "
					+ limit + "))";
			db.execSQL(trimQuery);
		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		} finally {

			if (success) {
				db.setTransactionSuccessful();
			}

			db.endTransaction();
			dbHelper.release(db);
		}

		return success;
	}

	/**
	 * Reads every row from the cursor's current position onward into events, and the caller keeps
	 * ownership of the cursor and closes it. Column indices are resolved once before the loop and
	 * one builder is reused for all rows. extract sets each field it handles on every row,
	 * including explicit nulls, so no value carries over from the previous event.
	 */
	private Collection<CalendarEvent> readCalendarEvents(Cursor cursor) {

        Collection<CalendarEvent> events = Lists.newArrayList();

        int dateCreated = cursor.getColumnIndexOrThrow(CalendarColumn.DATE_CREATED
				.toString());
		int description = cursor.getColumnIndexOrThrow(CalendarColumn.DESCRIPTION
				.toString());
		int endDate = cursor
				.getColumnIndexOrThrow(CalendarColumn.END_DATE.toString());
		int isLastSpanningDay = cursor
				.getColumnIndexOrThrow(CalendarColumn.IS_LAST_SPANNING_DAY
						.toString());
		int location = cursor
				.getColumnIndexOrThrow(CalendarColumn.LOCATION.toString());
		int organizer = cursor
				.getColumnIndexOrThrow(CalendarColumn.ORGANIZER.toString());
		int participant = cursor
				.getColumnIndexOrThrow(CalendarColumn.PARTICIPANT.toString());
		int realStartDate = cursor
				.getColumnIndexOrThrow(CalendarColumn.REAL_START_DATE
						.toString());
		int recurrence = cursor
				.getColumnIndexOrThrow(CalendarColumn.RECURRENCE.toString());
		int recurrenceCount = cursor
				.getColumnIndexOrThrow(CalendarColumn.RECURRENCE_COUNT
						.toString());
		int startDate = cursor
				.getColumnIndexOrThrow(CalendarColumn.START_DATE.toString());
		int status = cursor
				.getColumnIndexOrThrow(CalendarColumn.STATUS.toString());
		int summary = cursor
				.getColumnIndexOrThrow(CalendarColumn.SUMMARY.toString());
		int threadId = cursor
				.getColumnIndexOrThrow(CalendarColumn.THREAD_ID.toString());
		int trigger = cursor
				.getColumnIndexOrThrow(CalendarColumn.TRIGGER.toString());
		int type = cursor.getColumnIndexOrThrow(CalendarColumn.TYPE.toString());
		int uri = cursor.getColumnIndexOrThrow(CalendarColumn.URI.toString());

        CalendarEventBuilder builder = new CalendarEventBuilder();
		while (cursor.moveToNext()) {

			extract(builder, cursor, uri, startDate, summary, dateCreated, description,
                    endDate, isLastSpanningDay, location, organizer,
                    participant, realStartDate, recurrence, recurrenceCount, 
                    status, threadId, trigger, type);

			CalendarEvent event = builder.build();
	        Log.i("Found Event", event.toString());

			events.add(event);

		}

        return events;

    }

	/**
	 * Copies the current row into the builder. URI, start date, summary, all-day flag and thread
	 * id are read without null checks. Every other column is tested with isNull, so SQL NULL
	 * becomes an explicit null, or 0 for the recurrence count, instead of a value converted by the
	 * cursor. Enum columns are parsed with valueOf from the text calendarEventValues stored and
	 * throw IllegalArgumentException on an unknown name.
	 */
	private void extract(CalendarEventBuilder builder, Cursor cursor, int uri, int startDate, 
			int summary, int dateCreated, int description, int endDate, int isLastSpanningDay, 
			int location, int organizer, int participant, int realStartDate, int recurrence, 
			int recurrenceCount, int status, int threadId, int trigger, int type) {
		
		builder.withUri(cursor.getString(uri));
		builder.withDateStart(new Date(cursor.getLong(startDate)));
		builder.withSummary(cursor.getString(summary));

		if (!cursor.isNull(dateCreated)) {
			builder.withDateCreated(new Date(cursor
					.getLong(dateCreated)));
		} else {
			builder.withDateCreated((Date) null);
		}

		if (!cursor.isNull(endDate)) {
			builder.withDateEnd(new Date(cursor
					.getLong(endDate)));
		} else {
			builder.withDateEnd((Date) null);
		}

		if (!cursor.isNull(description)) {
			builder.withDescription(cursor.getString(description));
		} else {
			builder.withDescription((String) null);
		}

		builder.withAllDay(cursor
				.getInt(isLastSpanningDay) == 1);

		if (!cursor.isNull(location)) {
			builder.withLocation(cursor.getString(location));
		} else {
			builder.withLocation((String) null);
		}

		if (!cursor.isNull(organizer)) {
			builder.withOrganizer(ProfileSide.valueOf(cursor
					.getString(organizer)));
		} else {
			builder.withOrganizer((ProfileSide) null);
		}

		if (!cursor.isNull(participant)) {
			builder.withParticipant(EventOwner.valueOf(cursor
					.getString(participant)));
		} else {
			builder.withParticipant((EventOwner) null);
		}

		if (!cursor.isNull(realStartDate)) {
			builder.withRealStart(new Date(cursor
					.getLong(realStartDate)));
		} else {
			builder.withRealStart((Date) null);
		}

		if (!cursor.isNull(recurrence)) {
			builder.withRecurrence(RepeatFrequency.valueOf(cursor
					.getString(recurrence)));
		} else {
			builder.withRecurrence((RepeatFrequency) null);
		}

		if (!cursor.isNull(recurrenceCount)) {
			builder.withRecurrenceCount(cursor.getInt(recurrenceCount));
		} else {
			builder.withRecurrenceCount(0);
		}

		if (!cursor.isNull(status)) {
			builder.withStatus(InvitationStatus.valueOf(cursor
					.getString(status)));
		} else {
			builder.withStatus((InvitationStatus) null);
		}

		builder.withThreadId(cursor.getString(threadId));

		if (!cursor.isNull(trigger)) {
			builder.withTrigger(cursor.getString(trigger));
		} else {
			builder.withTrigger(null);
		}

		if (!cursor.isNull(type)) {
			builder.withType(ICalComponentType.valueOf(cursor
					.getString(type)));
		} else {
			builder.withType((ICalComponentType) null);
		}
    }

    /**
     * Returns the events whose start date falls in the given range, ordered by start ascending.
     * Either bound may be null to leave that side open, and with both null every event is
     * returned. The bounds are formatted into the selection with %d, so start 1000 and end 2000
     * give "<start column> BETWEEN 1000 AND 2000", which includes both ends. The cursor and
     * database are released through closeResources even when the query throws.
     */
    public MessageCalendar getCalendarEvents(Long startDate, Long endDate) {

        Cursor cursor = null;
        MessageCalendarBuilder calendarBuilder = MessageCalendar.newBuilder();

        String selection = null;
        
        if (startDate != null && endDate != null) {
            selection = String.format("%s BETWEEN %d AND %d", CalendarColumn.START_DATE, startDate, endDate);
        } else if(startDate == null && endDate != null) {
            selection = String.format("%s <= %d", CalendarColumn.START_DATE, endDate);
        } else if (startDate != null && endDate == null) {
            selection = String.format("%s >= %d", CalendarColumn.START_DATE, startDate);
        }
        
        String orderBy = CalendarColumn.START_DATE + " ASC";

        SQLiteDatabase db = null;
        try {

            db = dbHelper.getReadableDatabase();

            cursor = db.query(Table.CALENDAR.toString(), null, selection, null, null, null, orderBy);

            calendarBuilder.addMessages(readCalendarEvents(cursor));

        } finally {
            closeResources(db, cursor);
        }

        return calendarBuilder.build();

    }

    /**
     * Returns the events whose ID column matches any of the given strings. With no arguments it
     * returns an empty list without opening the database. Each value is quoted with
     * DatabaseUtils.sqlEscapeString, which wraps it in single quotes and doubles embedded quotes,
     * and the values are comma-joined into an IN list: a and b'c become IN ('a','b''c'). The query
     * has no ordering, so results need not follow the argument order.
     */
    public Collection<CalendarEvent> getCalendarEventsById(String... uris) {

        SQLiteDatabase db = null;
        final Collection<CalendarEvent> events = Lists.newArrayList();

        if (uris != null && uris.length > 0) {

            Cursor cursor = null;

            try {

                // Quote each id as an SQL string literal
                final String[] quotedUris = new String[uris.length];
                for (int index = 0; index < uris.length; index++) {
                    quotedUris[index] = DatabaseUtils.sqlEscapeString(uris[index]);
                }
                final String quotedJoinedUris = com.google.common.base.Joiner.on(",").join(quotedUris);
                final String selection = String.format("%s IN (%s)", CalendarColumn.ID, quotedJoinedUris);

                // Get the current database
                db = dbHelper.getReadableDatabase();
                cursor = db.query(Table.CALENDAR.toString(), null, selection, null, null, null, null);
                events.addAll(readCalendarEvents(cursor));

            } finally {
                closeResources(db, cursor);
            }

        }

        return events;

    }

	/**
	 * Get an Message2 given it's id
	 * 
	 * @param id
	 *            To search for, cannot be null
	 * @return A {@link Message2}, or null if it doesn't exist in the database
	 */
	public Message2 getMessageById(String id) {

		// Returns the message with the given id, or null when none exists. A duplicate id is
		// logged as a warning and then fails the isLast state check with IllegalStateException, so
		// duplicates surface as an error instead of an arbitrary pick.
		Cursor messageCursor = null;

		Preconditions.checkNotNull(id);

		SQLiteDatabase db = null;
		Message2 message = null;
		// This query will return all matching messages, so there should only be
		// one!
		String selection = String.format("%s=?", MessageColumn.ID);
		String[] selectionArgs = { id };

		try {

			db = dbHelper.getReadableDatabase();
			messageCursor = db.query(Table.MESSAGES.toString(), null,
					selection, selectionArgs, null, null, null);

			if (messageCursor.moveToNext()) {

				if (messageCursor.getCount() > 1) {

					Log.w(TAG,
							String.format(
									"getLo2MessageById(%s) retrieved %d message(s)",
									id, messageCursor.getCount()));

				}

				Preconditions.checkState(messageCursor.isLast());
				message = readMessage(messageCursor, null, context);

			}

		} finally {
			closeResources(db, messageCursor);
		}

		return message;
	}

	/**
	 * Loads messages newest first by timestamp into a single "ALL_THREAD" thread, reading at most
	 * limit rows; a limit of 0 passes no LIMIT and loads every message. Returns null when no
	 * message was read, so callers must handle an empty table.
	 */
	public MessageThread getRecentThread(final int limit) {

		Preconditions.checkArgument(limit >= 0);

		SQLiteDatabase db = null;
		Cursor c = null;
		MessageThreadBuilder thb = null;

		try {

			// Get the current database
			db = dbHelper.getReadableDatabase();

			String threadId = "ALL_THREAD";
			thb = new MessageThreadBuilder(threadId);

			// Build a query based on the input; a limit of 0 will get ALL the
			// messages
			String extra = limit == 0 ? null : Integer.toString(limit);
			c = db.query(Table.MESSAGES.toString(), null, null, null,
					null, null, MessageColumn.TIMESTAMP + " DESC", extra);

			// Read in the messages
			while (c.moveToNext()) {
				Message2 msg = readMessage(c, null, context);
				thb.addMessage(msg);
			}
		} finally {
			closeResources(db, c);
			if (thb == null) {
				Log.w(TAG, "Failed to create thread");
				thb = new MessageThreadBuilder("ALL_THREAD");
			}
		}

		MessageThread mt = thb.getMessageCount() <= 0 ? null : thb.build();
		return mt;

	}

	/**
	 * Finds the earliest group of alarms strictly after date. Rows are ordered by ALARM ascending
	 * and each time is truncated to the minute. Every alarm in the first minute is collected, and
	 * the loop stops at the first later minute. Example: alarms at 10:00:05, 10:00:40 and 10:01:00
	 * give a set starting at 10:00:00 that holds the first two. Returns null when no alarm lies
	 * after date, and each Alarm keeps its untruncated time and the event id.
	 */
	@Override
	public AlarmSet alarmsAt(long date) {

        Set<Alarm> alarms = Sets.newHashSet();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();

            String[] columns = new String[] { CalendarColumn.ID.toString(), CalendarColumn.ALARM.toString() };
            String selection = String.format("%s>'%d'", CalendarColumn.ALARM, date);
            String orderBy = CalendarColumn.ALARM.toString();

            cursor = db.query(Table.CALENDAR.toString(), columns, selection, null, null, null, orderBy, null);

            Calendar cal = Calendar.getInstance();

            Long startTime = null;
            while (cursor.moveToNext()) {

                String id = cursor.getString(0);
                long time = cursor.getLong(1);

                cal.setTimeInMillis(time);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                if (startTime == null) {
                    startTime = cal.getTimeInMillis();
                } else if (startTime < cal.getTimeInMillis()) {
                    break;
                }

                Alarm nextAlarm = new Alarm(time, id);
                alarms.add(nextAlarm);

            }

            // The finally block still runs after this return, so the cursor and handle are
            // released before the set is handed back.
            return alarms.size() > 0 ? AlarmSet.of(startTime, alarms) : null;

        } finally {

            closeResources(db, cursor);

        }

    }

	/**
	 * Update the status of the Message2 with id 'id' to status 'status'
	 * 
	 * @return True if the Message2 was updated, false if there was an error or
	 *         no update occurred
	 */
	public boolean updateMessageStatus(String id, MessageStatus status) {

		// Returns false without writing when the message is missing, already READ, or already has
		// the requested status, so READ is never replaced and repeating an update does nothing.
		// That check reads through getMessageById, which takes and releases its own handle before
		// the write transaction begins.
		Log.v("status", "updateLo2MessageStatus: " + id + " to " + status);

		Preconditions.checkNotNull(id);
		Preconditions.checkNotNull(status);

		Message2 msg = getMessageById(id);
		if (msg == null) {
			return false;
		} else if (msg.getStatus() == MessageStatus.READ) {
			return false;
		} else if (msg.getStatus() == status) {
			return false;
		}

		SQLiteDatabase db = null;

		boolean success = false;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues();

			values.put(MessageColumn.STATUS.toString(),
					status.toString());

			String whereClause = String.format("%s=?", MessageColumn.ID);
			String[] whereArgs = { id };

			// If we're "READ", we need to change all the other statuses for the
			// same thread
			switch (status) {
			case READ: {
				// Setting READ widens the update from the single id to every message in the same
				// thread whose status is SENT or DELIVERED, and the target itself changes only if
				// it has one of those statuses. messageValues stores every message under
				// "ALL_THREAD", so this covers every such message in the table. The message is
				// re-read inside the transaction for its thread id; if it is gone, the
				// RuntimeException ends the transaction without committing.
				Message2 msg2 = findMessage(db, context, id);

				if (msg2 == null) {
					throw new RuntimeException();
				}

				whereClause = String.format(
						"%s=? AND (%s=? OR %s=?)", MessageColumn.THREAD_ID, MessageColumn.STATUS,
						MessageColumn.STATUS);
				whereArgs = new String[] { msg2.getThreadId(),
						MessageStatus.SENT.toString(),
						MessageStatus.DELIVERED.toString() };

			}
				break;

			default:
				break;
			}

			// updateWithOnConflict returns the number of rows changed, so zero matched rows still
			// counts as success and only an exception leaves the transaction unmarked.
			if (db.updateWithOnConflict(Table.MESSAGES.toString(),
					values, whereClause, whereArgs,
					SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
				db.setTransactionSuccessful();
				success = true;
			}

			Log.d("TAG", "replace " + success);

		} finally {

			// The transaction is ended only when a handle was obtained; if getWritableDatabase
			// threw, db is still null and there is nothing to end or release.
			if (db != null && db.isOpen()) {
				db.endTransaction();
				dbHelper.release(db);
			}
		}
		return success;
	}

	/**
	 * Make all messages "SENDING" into "UNSENT"
	 * 
	 * @return True if the replacement was successful, false otherwise
	 */
	public boolean resetSendingMessages() {
		// Changes every message whose status is SENDING to UNSENT in one update inside a
		// transaction. A true result means the update ran, including when no message matched.
		boolean success = false;

		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues();

			values.put(MessageColumn.STATUS.toString(),
					MessageStatus.UNSENT.toString());

			String whereClause = String.format("%s=?", MessageColumn.STATUS);
			String[] whereArgs = { MessageStatus.SENDING.toString() };

			if (db.updateWithOnConflict(Table.MESSAGES.toString(),
					values, whereClause, whereArgs,
					SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
				db.setTransactionSuccessful();
				success = true;
			}

			Log.d("TAG", "replace " + success);

		} finally {

			if (db != null && db.isOpen()) {
				db.endTransaction();
				dbHelper.release(db);
			}
		}
		return success;
	}

}
