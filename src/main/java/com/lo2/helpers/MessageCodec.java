/*
 * Converts between app objects and the JSON strings exchanged between partners' devices. The
 * build* methods wrap a per-kind "lo2" payload in an envelope that usually carries type, resource,
 * clientVersion, sendTime, sender, seed and coupleID. The parse* methods read that shape back into
 * message objects through MessageBuilder. Most parsers key a message as sender, "_" and sendTime
 * via makeConversationKey, and the receipt and photo-info code rebuild the same key to point back
 * at an earlier message. Envelope seeds come from nextSeed's static counter, and push payloads
 * draw on a static badge counter that resetBadgeCount rewinds. JSON failures mostly print the
 * exception and return null, while enum-lookup and number-parsing exceptions in most parsers reach
 * the caller.
 */
package com.lo2.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lo2.network.ListAction;
import com.lo2.base.AppConfig;
import com.lo2.base.LifeOfTwo;
import com.lo2.calendar.CalendarEvent;
import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.IcalDateFormatter;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.fragments.MessengerFragment;
import com.lo2.list.Task;
import com.lo2.list.TaskList;
import com.lo2.list.TaskStatus;
import com.lo2.location.PlaceInfo;
import com.lo2.messenger.emoticons.StickerInfo;
import com.lo2.messenger.emoticons.StickerPagerAdapter;
import com.lo2.message.Message2;
import com.lo2.message.MessageBuilder;
import com.lo2.message.MessageStatus;
import com.lo2.message.MessageType;
import com.lo2.message.StatusUpdate;
import com.lo2.e.message.BombMessage;
import com.lo2.e.message.CalendarMessage;
import com.lo2.e.message.ChatMessage;
import com.lo2.e.message.IceAction;
import com.lo2.e.message.IceMessage;
import com.lo2.e.message.KissKind;
import com.lo2.e.message.KissMessage;
import com.lo2.e.message.LocationMessage;
import com.lo2.e.message.MoodMessage;
import com.lo2.e.message.StickerMessage;
import com.lo2.e.message.SystemMessage;
import com.lo2.e.message.SystemMessageType;
import com.lo2.e.message.TodoAction;
import com.lo2.e.message.TodoMessage;
import com.lo2.e.message.calendar.AcceptedCalendarMessageBuilder;
import com.lo2.e.message.calendar.CancelledCalendarMessageBuilder;
import com.lo2.e.message.calendar.PendingCalendarMessageBuilder;
import com.lo2.e.message.calendar.ProtectedCalendarMessageBuilder;
import com.lo2.e.message.calendar.ResponseCalendarMessageBuilder;
import com.lo2.e.message.calendar.CalendarMessageWithStatusBuilder;
import com.lo2.identity.TwyxtPrefs;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every caller shares the seed and badge counters declared below.
 */
public class MessageCodec {
    /**
     * Log tag, used by buildChatMessage when it logs the send time it stamps.
     */
    private static final String TAG = MessageCodec.class.getSimpleName();

    /**
     * Start of the current seed burst, in wall-clock milliseconds. Only the reset branch of
     * nextSeed moves it, so the one-second window is measured from the first message of a burst,
     * not from the previous message. The initial 0 makes the first call reset.
     */
    private static long lastSeedTimeMillis = 0;
    /**
     * Seed handed to the most recent outbound message. nextSeed raises it within a burst and sets
     * it back to 1 when a new burst starts.
     */
    private static int seedCounter = 1;
    /**
     * Badge number for the next push payload. buildPushNotification reads it and then increments
     * it, so successive pushes carry 1, 2, 3 until resetBadgeCount sets it back to 1.
     */
    private static int badgeCount = 1;

    /**
     * Builds the JSON payload of a task list message. The task list information is stored in the
     * nested "lo2" object.
     *
     * @param sender
     * @param listAction
     * @param action
     * @param array
     * @param tasks
     */
    public static String buildTaskListMessage(final String sender,
                                              ListAction listAction,
                                              final TodoAction action,
                                              final TaskList array,
                                              final Task... tasks) {
        // Stays null and is returned as null if any JSONException interrupts the build.
        String todoMessage = null;
        try {
            final JSONObject lo2 = new JSONObject();

            // Every list action starts from the list's name and status. Some cases below overwrite
            // "status".
            lo2.put("displayName", array.getListName());
            lo2.put("status", array.getStatus().toString());

            // Names the lo2 key under which the task array is attached after the switch. Null
            // means no array is sent.
            String todoJsonList = null;

            // A null listAction throws NullPointerException here, which the JSONException handler
            // does not catch. A value with no case leaves only displayName and status in lo2.
            switch (listAction) {
                case ADD_LIST:
                    lo2.put("action", "TASKLIST_ADDED");
                    lo2.put("taskListCategory", array.getListId());
                    lo2.put("taskListDisplayName", array.getListName());
                    lo2.put("taskListLastUpdated",
                            DateHelper.toDisplayZone(array.getLastUpdated()));
                    break;

                case ADD_TASK:
                    lo2.put("taskListCategory", array.getListId());
                    lo2.put("action", "TASK_ADDED");
                    // parseTodoMessage maps the "added" array back to ADD_TASK and gives each task
                    // NEEDS_ACTION, whatever status is written here.
                    todoJsonList = "added";
                    break;

                case DELETE_LIST:
                    lo2.put("action", "TASKLIST_DELETED");
                    // Overwrites the list status written above, so a deleted list goes out as
                    // CANCELLED regardless of its stored status.
                    lo2.put("status", "CANCELLED"); // deleted
                    lo2.put("taskListCategory", array.getListId());
                    break;

                case EDIT_LIST:
                    lo2.put("action", "TASKLIST_UPDATED");
                    lo2.put("status", array.getStatus());
                    lo2.put("taskListCategory", array.getListId());
                    lo2.put("taskListDisplayName", array.getListName());
                    // falls through to the task handling below

                case EDIT_TASK:
                    // Both EDIT_LIST and EDIT_TASK arrive here. tasks must be non-null, because
                    // the loop below iterates it directly.
                    lo2.put("taskListCategory", array.getListId());

                    String taskUri = "";
                    TaskStatus oldStatus = null;
                    String title = "";
                    // Keeps only the last task's values. For tasks A then B, taskUri, oldStatus
                    // and title come from B. An empty vararg leaves "", null and "".
                    for (Task task : tasks) {
                        taskUri = task.getUri();
                        oldStatus = task.getStatus();
                        title = task.getTitle();
                    }

                    // action must be non-null on this path. Switching on a null enum throws
                    // NullPointerException, which escapes this method.
                    switch (action) {
                        case UNCANCEL:
                            // Sends the tasks under "updated" and leaves the action key as set
                            // earlier. parseTodoMessage reads "updated" as RENAME and takes each
                            // task's status from its own entry.
                            todoJsonList = "updated";
                            break;

                        case CANCEL:
                            lo2.put("action", "TASK_DELETED");
                            // Replaces "status" with the last task's current status. With no tasks
                            // this is null, which org.json's put treats as removing the key.
                            lo2.put("status", oldStatus); // deleted
                            todoJsonList = "cancelled";
                            break;

                        case COMPLETE:
                            lo2.put("action", "TASK_UPDATED");
                            lo2.put("taskListItemUri", taskUri);
                            // The "completed" array is read back as COMPLETE, with every parsed
                            // task set to COMPLETED.
                            todoJsonList = "completed";
                            break;

                        case UNCOMPLETE:
                            lo2.put("action", "TASK_UPDATED");
                            lo2.put("taskListItemUri", taskUri);
                            // No array key is chosen, so the message carries only the action and
                            // the last task's URI.
                            break;

                        case COMPLETED:
                            lo2.put("action", "TASKLIST_COMPLETED");
                            break;

                        case RENAME:
                            // Carries the new title and URI of the last task only. No task array
                            // is attached for a rename.
                            lo2.put("action", "task_is_renamed");
                            lo2.put("taskListItemDisplayName", title);
                            lo2.put("taskListItemUri", taskUri);
                            break;
                    }

                    break;
            }

            // The array is written only when a key was chosen and at least one task exists. Each
            // entry's status must be non-null, because toString() is called on it.
            if (todoJsonList != null && tasks != null && tasks.length > 0) {
                final JSONArray addedTasks = new JSONArray();

                for (Task task : tasks) {
                    final JSONObject todo = new JSONObject();

                    // parseTodoMessage reads summary and uri with getString, so a task whose title
                    // or URI is null (and so absent here) would make that parse fail.
                    todo.put("summary", task.getTitle());
                    todo.put("uri", task.getUri());
                    todo.put("status", task.getStatus().toString());

                    addedTasks.put(todo);
                }

                lo2.put(todoJsonList, addedTasks);
            }


            final JSONObject msg = new JSONObject();
            msg.put("type", "todo");
            msg.put("resource", getAppId());
            msg.put("clientVersion", getAppVersion());
            msg.put("sendTime", getSendTime());
            msg.put("sender", sender);
            // Consumes a seed even when the message is later dropped, because nextSeed changes
            // static state.
            msg.put("seed", nextSeed());
            msg.put("coupleID", MessengerFragment.coupleId);
            msg.put("lo2", lo2);

            todoMessage = msg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return todoMessage;
    }

    public static TodoMessage parseTodoMessage(final String json,
                                               final String threadId,
                                               final String sender,
                                               final String recipientJid) {
        TodoMessage todoMessage = null;

        try {
            final JSONObject rawMessage = new JSONObject(json);

            // Unlike most parsers, the message ID here is the sender's "resource" value, not a
            // sender_sendTime key.
            final String messageId = rawMessage.optString("resource");

            final JSONObject msg = rawMessage.getJSONObject("lo2");

            final String listTitle = msg.optString("displayName");
            // "status" is required. If it is missing, getString throws and the method returns
            // null.
            final TaskStatus status =
                    TaskStatus.fromValue(msg.getString("status"));

            final TaskList list = new TaskList(listTitle, threadId);
            list.setStatus(status);

            JSONArray array = null;

            TodoAction todoAction = null;
            // ADD_LIST is kept when the payload carries none of the four arrays. That produces an
            // empty list, which is hidden below.
            ListAction listAction = ListAction.ADD_LIST;
            TaskStatus taskStatus = null;

            // Arrays are tried in this order and the first one present wins. A payload holding
            // both "added" and "completed" is treated as ADD_TASK.
            if ((array = msg.optJSONArray("added")) != null) {
                todoAction = null;
                listAction = ListAction.ADD_TASK;
                taskStatus = TaskStatus.NEEDS_ACTION;
            } else if ((array = msg.optJSONArray("cancelled")) != null) {
                todoAction = TodoAction.CANCEL;
                listAction = ListAction.EDIT_TASK;
                taskStatus = TaskStatus.CANCELLED;
            } else if ((array = msg.optJSONArray("completed")) != null) {
                todoAction = TodoAction.COMPLETE;
                listAction = ListAction.EDIT_TASK;
                taskStatus = TaskStatus.COMPLETED;
            } else if ((array = msg.optJSONArray("updated")) != null) {
                todoAction = TodoAction.RENAME;
                listAction = ListAction.EDIT_TASK;
            }


            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject todo = array.getJSONObject(i);
                    String taskTitle = todo.getString("summary");
                    String taskUri = todo.getString("uri");

                    // Each task is inserted at index 0, so the list ends up in reverse payload
                    // order. Entries A, B, C come out as C, B, A.
                    Task mTask = new Task(taskTitle, taskUri);

                    if (taskStatus != null) {
                        mTask.setStatus(taskStatus);
                    } else {
                        mTask.setStatus(TaskStatus.fromValue(todo.getString("status")));
                    }

                    // Add at top of list
                    list.addTaskAt(0, mTask);
                }
            }

            // A missing sendTime falls back to "0", which selects the current time for the list's
            // creation time below.
            final String sendTimeString = rawMessage.optString("sendTime", "0");

            Date sendTime = null;

            // sendTime is the numeric time token that getSendTime writes (ms x 10000), the same
            // value the message timestamp below parses.
            if (!sendTimeString.equals("0")) {
                // Divides the token down to milliseconds. For example, "15000000000000000" becomes
                // 1,500,000,000,000 ms. A non-numeric value throws NumberFormatException, which
                // the JSONException handler does not catch.
                sendTime = new Date(Long.parseLong(sendTimeString) / 10000);
            } else {
                sendTime = new Date();
            }

            // The list's creation time is in milliseconds, while the message timestamp below keeps
            // the raw, undivided token.
            list.setCreationTime(sendTime.getTime());

            // The message is hidden when the list carries no tasks
            final boolean isHidden = list.getTaskCount() == 0;

            // Keeps the full raw JSON as content, so later code can re-read fields this parser
            // skips.
            final MessageBuilder messageBuilder = new MessageBuilder()
                    .withInbound(true)
                    .withMessageId(messageId)
                    .withTimestamp(Long.parseLong(sendTimeString))
                    .withType(MessageType.TODO)
                    .withHidden(isHidden)
                    .withThreadId(threadId)
                    .withSenderJid(sender)
                    .withRecipientJid(recipientJid)
                    .withContent(json);

            if (todoAction == null) {
                todoMessage = new TodoMessage(list, listAction, messageBuilder.build());
            } else {
                todoMessage =
                        new TodoMessage(list, listAction, todoAction, messageBuilder.build());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return todoMessage;
    }

    /**
     * Puts the caller's profile object in lo2 unchanged. Its fields are whatever the caller built.
     */
    public static String buildProfileMessage(final JSONObject userProfile, final String sender) {
        String profileMessage = null;

        try {
            final JSONObject msg = new JSONObject();
            msg.put("lo2", userProfile);

            msg.put("type", "profile");
            msg.put("resource", getAppId());
            msg.put("clientVersion", getAppVersion());
            msg.put("sendTime", getSendTime());
            msg.put("sender", sender);
            msg.put("seed", nextSeed());
            msg.put("coupleID", MessengerFragment.coupleId);

            profileMessage = msg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return profileMessage;
    }

    public static String buildBombMessage(final String text,
                                          final String smsRecipient,
                                          final List<String> emailRecipients,
                                          final boolean postToFacebook,
                                          final boolean postToTwitter,
                                          final String sender) {
        String bombMessage = null;

        try {
            // Describes where the urgent message should also go: one SMS recipient, a list of
            // emails and two social-post flags. parseBombMessage reads these back from "mediums".
            final JSONObject mediums = new JSONObject();
            mediums.put("sms", smsRecipient);
            mediums.put("emails", new JSONArray(emailRecipients));
            mediums.put("facebook", postToFacebook);
            mediums.put("twitter", postToTwitter);

            final JSONObject bomb = new JSONObject();
            bomb.put("mediums", mediums);
            // The text is stored exactly as passed in. parseBombMessage decrypts it on arrival
            // only when the envelope's isEncrypted flag reads true.
            bomb.put("message", text);

            final JSONObject msg = new JSONObject();
            msg.put("lo2", bomb);

            msg.put("type", "bomb");
            msg.put("resource", getAppId());
            msg.put("clientVersion", getAppVersion());
            msg.put("sendTime", getSendTime());
            msg.put("sender", sender);
            msg.put("seed", nextSeed());
            msg.put("coupleID", MessengerFragment.coupleId);
            // The flag written here comes from AppConfig.debugEnabled. parseBombMessage and
            // parseChatMessage accept either a true boolean or the number 1.
            msg.put("isEncrypted", AppConfig.debugEnabled);

            bombMessage = msg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bombMessage;

    }

    /**
     * A reply names the original bomb's resource under "reply". That non-empty value is what makes
     * parseMessageType classify it as BOMB_RECEIPT instead of BOMB.
     */
    public static String buildBombReplyMessage(final String originalResource,
                                               final String sender) {
        String bombReplyMessage = null;

        try {
            final JSONObject bomb = new JSONObject();
            bomb.put("reply", originalResource);

            final JSONObject msg = new JSONObject();
            msg.put("lo2", bomb);

            msg.put("type", "bomb");

            msg.put("resource", getAppId());
            msg.put("clientVersion", getAppVersion());
            msg.put("sendTime", getSendTime());
            msg.put("sender", sender);
            msg.put("seed", nextSeed());
            msg.put("coupleID", MessengerFragment.coupleId);

            bombReplyMessage = msg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bombReplyMessage;
    }

    /**
     * Builds a calendar message with the CANCEL type.
     *
     * @param calendarEvent
     * @param organizerEmail
     * @param sender
     * @return
     */
    public static String buildCalendarCancelMessage(final CalendarEvent calendarEvent,
                                                    final String organizerEmail,
                                                    final String sender) {
        // Delegates with the fixed action "CANCEL", the value parseCalendarMessage dispatches to
        // parseCancelEvent.
        return buildCalendarMessage(calendarEvent,
                organizerEmail,
                "CANCEL",
                sender);
    }

    /**
     * Builds the JSON payload of a calendar message. The event information is stored in the
     * nested "lo2" object.
     *
     * @param calendarEvent
     * @param organizerEmail
     * @param eventAction
     * @param sender
     * @return
     */
    public static String buildCalendarMessage(final CalendarEvent calendarEvent,
                                              final String organizerEmail,
                                              final String eventAction,
                                              final String sender) {

        // getRecurrence(), getStatus(), getType() and getParticipant() must be non-null, because
        // name() is called on each before the try block.
        final String uri = calendarEvent.getUri();
        final String summary = calendarEvent.getSummary();
        final String description = calendarEvent.getDescription();

        final Date dateStart = calendarEvent.getDateStart();
        // A null end date becomes a null value below, and org.json's put then drops the "end" key
        // entirely. That is why the event parsers treat a missing end as optional.
        final Date dateEnd = calendarEvent.getDateEnd(); // can be null

        final EventOwner participant = calendarEvent.getParticipant();

        final ICalComponentType eventType = calendarEvent.getType();
        final String location = calendarEvent.getLocation();
        final String repeatFrequency = calendarEvent.getRecurrence().name();
        final int sequence = calendarEvent.getRecurrenceCount();
        final String trigger = calendarEvent.getTrigger();

        final InvitationStatus status = calendarEvent.getStatus();

        String calendarMessage = null;

        try {
            final JSONObject cm = new JSONObject();
            //put all stuff from the Calendar event
            cm.put("status", status.name());
            cm.put("event-type", eventType.name());

            //put all calendar event attribute
            cm.put("uri", uri);
            cm.put("summary", summary);
            cm.put("description", description);
            // Dates are written as strings from IcalDateFormatter's default instance. The event
            // parsers read them back with the same instance's parseDate.
            cm.put("start",
                    IcalDateFormatter.getDefault().formatDate(dateStart));
            cm.put("end", dateEnd == null ? null : IcalDateFormatter.getDefault()
                    .formatDate(dateEnd));
            cm.put("organizer", organizerEmail);
            cm.put("participant", participant.name());
            cm.put("location", location);
            cm.put("freq", repeatFrequency);
            // "count" is written only when non-zero. On the receiving side optInt returns 0 for a
            // missing key, so both cases read as 0.
            if (sequence != 0) {
                cm.put("count", sequence);
            }
            cm.put("trigger", trigger);
            // The action such as "CANCEL" goes in lo2's "type". parseCalendarMessage dispatches on
            // that key, ignoring case.
            cm.put("type", eventAction);

            final JSONObject msg = new JSONObject();
            msg.put("type", "calendar");
            msg.put("resource", getAppId());
            msg.put("clientVersion", getAppVersion());
            msg.put("sendTime", getSendTime());

            //put calendar event
            msg.put("lo2", cm);

            msg.put("sender", sender);
            msg.put("seed", nextSeed());
            msg.put("coupleID", MessengerFragment.coupleId);

            calendarMessage = msg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return calendarMessage;
    }

    public static String buildIceMessage(final int duration, final String sender) {

        String iceMessage = null;

        try {
            final JSONObject ice = new JSONObject();

            // -1 thaws, -2 breaks the ice, any other value is a duration
            if (duration == -1) {
                // The value is the current wall-clock time as a string. parseIceMessage only
                // checks whether the key exists, not its content.
                ice.put("isThaw",
                        String.valueOf(System.currentTimeMillis()));
            } else if (duration == -2) {
                ice.put("isBreak",
                        String.valueOf(System.currentTimeMillis()));
            } else {
                // Any value other than -1 or -2, including 0 or other negatives, is sent as a
                // plain duration string.
                ice.put("duration", String.valueOf(duration));
            }

            final JSONObject msg = new JSONObject();
            msg.put("lo2", ice);

            msg.put("type", "ice");

            msg.put("resource", getAppId());
            msg.put("clientVersion", getAppVersion());
            msg.put("sendTime", getSendTime());
            msg.put("sender", sender);
            msg.put("seed", nextSeed());
            msg.put("coupleID", MessengerFragment.coupleId);

            iceMessage = msg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return iceMessage;
    }

    /**
     * Creates the JSON body of a text chat message
     *
     * @param textMessage The text body of the message
     * @return A String representing the JSON message payload
     */
    public static String buildTextChatMessage(final String textMessage, final String sender) {
        // With both photo URLs null, buildChatMessage sends a text-only chat.
        return buildChatMessage(textMessage, null, null, null, null, sender);
    }

    /**
     * Creates the JSON body of a chat message, with a photo when both photo URLs are given
     *
     * @param textMessage The text that accompanies the photo (can be null)
     * @param fullUrl     The URL of the full-size photo
     * @param thumbnailUrl     The URL of the thumbnail photo
     * @return A String representing the JSON message payload
     */
    public static String buildChatMessage(final String textMessage,
                                          final String fullUrl,
                                          final String thumbnailUrl,
                                          final String thumbnailSmallUrl,
                                          final String photoUuid,
                                          final String sender) {
        String chatMessage = null;

        // A photo needs both the full and the thumbnail URL. If only one is given, the message is
        // sent as plain text and the URLs are dropped.
        final boolean isPhotoMessage = fullUrl != null && thumbnailUrl != null;

        try {
            final JSONObject photo;

            if (isPhotoMessage) {
                photo = new JSONObject();
                photo.put("thumbnail", thumbnailUrl);
                photo.put("full", fullUrl);
                // The photo ID and small thumbnail may be null. org.json then leaves those keys
                // out, and the photo object still carries full and thumbnail.
                photo.put("photoID", photoUuid);
                photo.put("thumbnailSmall", thumbnailSmallUrl);
            } else {
                photo = null;
            }

            final JSONObject lo2 = new JSONObject();

            if (photo != null) {
                // The presence of "photo" is what parseMessageType uses to tell PHOTO from CHAT
                // for a "chat" message.
                lo2.put("photo", photo);
            }

            // A null text removes the "message" key. parseChatMessage then reads it back as the
            // empty string.
            lo2.put("message", textMessage);

            final JSONObject msg = new JSONObject();
            msg.put("lo2", lo2);

            msg.put("type", "chat");

            String sendTime = getSendTime();
            Log.d(TAG, "[Create msg] Got sendTime: " + sendTime);

            msg.put("sendTime", sendTime);

            msg.put("sender", sender);
            msg.put("seed", nextSeed());
            msg.put("coupleID", MessengerFragment.coupleId);
            msg.put("resource", getAppId());
            msg.put("clientVersion", getAppVersion());
            // Marks the payload with AppConfig.debugEnabled. parseChatMessage decrypts "message"
            // only when this flag reads true or 1.
            msg.put("isEncrypted", AppConfig.debugEnabled);

            chatMessage = msg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chatMessage;
    }

    public static String buildMoodMessage(final String mood, final String sender) {
        String moodMessage = null;

        try {
            final JSONObject moodObject = new JSONObject();
            // parseMoodMessage reads "mood" with getString, so a null mood (which drops the key)
            // makes the receiving parse return null.
            moodObject.put("mood", mood);

            final JSONObject msg = new JSONObject();
            msg.put("lo2", moodObject);

            msg.put("type", "mood");

            msg.put("resource", getAppId());
            msg.put("clientVersion", getAppVersion());
            msg.put("sendTime", getSendTime());
            msg.put("sender", sender);
            msg.put("seed", nextSeed());
            msg.put("coupleID", MessengerFragment.coupleId);

            moodMessage = msg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return moodMessage;
    }

    /**
     * Value sent as the envelope's "resource". Inbound parsers store the same field as the message
     * UUID.
     */
    private static String getAppId() {
        return LifeOfTwo.userAgent;
    }

    private static String getAppVersion() {
        return LifeOfTwo.versionName;
    }

    /**
     * Stamps every envelope's sendTime as a decimal string. The same string, combined with the
     * sender, later forms the conversation key on the receiving side.
     */
    public static String getSendTime() {
        return String.valueOf(DateHelper.getCorrectedTime());
    }

    /**
     * Returns the value of the message seed for a new message.
     *
     * @return The current message seed number for the upcoming message
     */
    private static int nextSeed() {
        // count number of messages
        final long currentTimeMillis = System.currentTimeMillis();
        // Measured from the start of the burst. Burst-start moves only on reset.
        final long millisSinceLastMessage = currentTimeMillis - lastSeedTimeMillis;

        // if message we are creating is at most 1 second after the previous one
        // AND the current message is past the last message,
        // increment counter; otherwise reset to 1
        if (millisSinceLastMessage <= 1000 && currentTimeMillis >= lastSeedTimeMillis) {
            seedCounter++;
        } else {
            seedCounter = 1;
            lastSeedTimeMillis = currentTimeMillis;
        }

        return seedCounter;
    }

    /**
     * Maps the envelope's "type" to a feed item kind. It returns null for malformed JSON, a
     * missing "type", or an unrecognised value, so callers must handle null.
     */
    public static FeedItemType parseMessageType(final String rawMessage) {
        FeedItemType messageType = null;

        try {
            final JSONObject json = new JSONObject(rawMessage);

            final String type = json.getString("type");

            if (type.equals("chat")) {
                JSONObject chatMessage = json.getJSONObject("lo2");
                JSONObject photo = chatMessage.optJSONObject("photo");
                // A chat payload with a "photo" object is reported as PHOTO, the same kind as a
                // top-level "photo" type.
                messageType = (photo != null) ? FeedItemType.PHOTO : FeedItemType.CHAT;
            } else if (type.equals("mood")) {
                messageType = FeedItemType.MOOD;
            } else if (type.equals("status")) {
                messageType = FeedItemType.STATUS;
            } else if (type.equals("photo")) {
                messageType = FeedItemType.PHOTO;
            } else if (type.equals("calendar")) {
                messageType = FeedItemType.CALENDAR;
            } else if (type.equals("bomb")) {
                final JSONObject bomb = json.getJSONObject("lo2");
                final String bombReply = bomb.optString("reply");
                // optString returns "" for a missing "reply", so only a bomb that names an
                // original resource counts as a receipt.
                messageType = bombReply.equals("") ? FeedItemType.BOMB : FeedItemType.BOMB_RECEIPT;
            } else if (type.equals("ice")) {
                messageType = FeedItemType.ICE;
            } else if (type.equals("profile")) {
                messageType = FeedItemType.PROFILE;
            } else if (type.equals("todo")) {
                messageType = FeedItemType.TODO;
            } else if (type.equals("system")) {
                messageType = FeedItemType.SYSTEM;
            } else if (type.equals("spank")) {
                messageType = FeedItemType.SPANK;
            } else if (type.equals("smooch")) {
                // "smooch" and "kiss" both map to KISS. parseKissMessage likewise folds SMOOCH
                // into KISS.
                messageType = FeedItemType.KISS;
            } else if (type.equals("kiss")) {
                messageType = FeedItemType.KISS;
            } else if (type.equals("favorite")) {
                messageType = FeedItemType.FAVORITE;
            } else if (type.equals("delete")) {
                messageType = FeedItemType.DELETE;
            } else if (type.equals("receipt")) {
                messageType = FeedItemType.RECEIPT;
            } else if (type.equals("presence")) {
                messageType = FeedItemType.PRESENCE;
            } else if (type.equals("partnering")) {
                messageType = FeedItemType.PARTNERING;
            } else if (type.equals("sticker")) {
                messageType = FeedItemType.STICKER;
            } else if (type.equals("admin")) {
                messageType = FeedItemType.ADMIN;
            } else if (type.equals("untwyxt")) {
                messageType = FeedItemType.UNTWYXT;
            } else if (type.equals("purchase")) {
                messageType = FeedItemType.PURCHASE;
            } else if (type.equals("location")) {
                messageType = FeedItemType.LOCATION;
            } else {
                // Thrown only to reach the catch below, which prints the exception and leaves
                // messageType null.
                throw new UnknownPayloadException(type);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnknownPayloadException e) {
            e.printStackTrace();
        }

        return messageType;
    }

    /**
     * Reads a bomb payload into a hidden BOMB message. A missing "lo2" or "mediums" object yields
     * null.
     */
    public static BombMessage parseBombMessage(final String rawMessage,
                                               final MessageStatus messageStatus,
                                               Context context) {
        BombMessage bombMessage = null;

        try {
            final JSONObject msg = new JSONObject(rawMessage);

            final JSONObject jsonBombMessage = msg.getJSONObject("lo2");

            final String sendTimeString = msg.optString("sendTime", "0");

            // Accepts either a true boolean or the number 1, so senders that encode the flag
            // either way are both decrypted.
            final boolean isEncrypted = msg.optBoolean("isEncrypted") || msg.optInt("isEncrypted") == 1;
            // Decrypt bomb message
            final String bombText = isEncrypted ?
                    AddressResolver.decryptValue(context, jsonBombMessage.optString("message")) :
                    jsonBombMessage.optString("message");

            final JSONObject mediums = jsonBombMessage.getJSONObject("mediums");

            // "emails" is optional. Without it the recipient list is empty rather than null.
            final JSONArray emailArray = mediums.optJSONArray("emails");

            final ArrayList<String> recipientEmails = new ArrayList<>();

            if (emailArray != null) {
                for (int i = 0; i < emailArray.length(); i++) {
                    final String emailAddress = emailArray.getString(i);
                    recipientEmails.add(emailAddress);
                }
            }

            final String bombPhone = mediums.optString("sms");

            final String sender = msg.optString("sender");

            // Key like "u1_15000000000000000". buildReceiptMessage and parsePhotoInfo rebuild the
            // same form to refer back to this message.
            final String messageId = makeConversationKey(sender, sendTimeString);

            final String uuid = msg.optString("resource");

            final MessageBuilder builder = new MessageBuilder()
                    .withInbound(true)
                    .withMessageId(messageId)
                    .withTimestamp(Long.parseLong(sendTimeString))
                    .withType(MessageType.BOMB)
                    .withHidden(true)
                    .withSenderJid(sender)
                    .withContent(rawMessage)
                    .withStatus(messageStatus)
                    .withUuid(uuid);

            bombMessage = new BombMessage(bombText,
                    mediums.optBoolean("facebook"),
                    mediums.optBoolean("twitter"),
                    bombPhone,
                    recipientEmails,
                    builder.build()
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bombMessage;
    }

    /**
     * Parses the calendar payload carried by the builder's content and dispatches it by its type.
     */
    public static CalendarMessage parseCalendarMessage(final MessageBuilder builder) {
        // The builder's content must already hold the raw JSON. Its "lo2" object must contain a
        // "calendar" object.
        try {
            final JSONObject lo2 = new JSONObject(builder.getContent()).getJSONObject("lo2");
            final JSONObject calendarEventAsJSON = lo2.getJSONObject("calendar");

            final String uuid = lo2.optString("resource");
            final String sendTimeString = lo2.optString("sendTime", "0");

            // Mutates the caller's builder, setting the ID to lo2's "resource" and the timestamp
            // to lo2's "sendTime" (default 0), before building the shared Message2.
            builder.withMessageId(uuid).withTimestamp(Long.parseLong(sendTimeString));
            final Message2 message = builder.build();

            final String type = lo2.getString("type");

            // Type names match case-insensitively, so "invite" and "INVITE" both reach
            // parseInviteEvent.
            if (type.equalsIgnoreCase("PERSONAL")) {
                return parsePersonalEvent(calendarEventAsJSON, message);
            }
            if (type.equalsIgnoreCase("INVITE")) {
                return parseInviteEvent(calendarEventAsJSON, message);
            }
            if (type.equalsIgnoreCase("RESPONSE")) {
                return parseResponseEvent(calendarEventAsJSON, message);
            }
            if (type.equalsIgnoreCase("UPDATE")) {
                return parseUpdateEvent(calendarEventAsJSON, message);
            }
            if (type.equalsIgnoreCase("CANCEL")) {
                return parseCancelEvent(calendarEventAsJSON, message);
            }
            // Any type not handled above throws UnsupportedOperationException, which none of the
            // catch blocks below handles, so it reaches the caller.
            if (!type.equalsIgnoreCase("RESUME")) {
                throw new UnsupportedOperationException();
            }
            return parseResumeEvent(calendarEventAsJSON, message);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Logs the raw content before rethrowing, so a NullPointerException from a sub-parser
            // (for example a missing participant on an invite) still reaches the caller.
            Log.e("OUR PAIN", builder.getContent());
            throw e;
        }

        // Reached only after a JSONException or ParseException, so malformed or unparseable events
        // give null.
        return null;
    }

    private static CalendarMessage parseCancelEvent(JSONObject calendarEventAsJSON,
                                                    Message2 message) throws ParseException {
        // optString with a null fallback returns null when the key is absent, so a missing start
        // reaches parseDate as null.
        final String startStr = calendarEventAsJSON.optString("start", null);
        final String endStr = calendarEventAsJSON.optString("end", null);

        final CancelledCalendarMessageBuilder builder = new CancelledCalendarMessageBuilder(message);
        // "event-id" fills the URL and "uri" fills the UID. A missing key becomes "" with
        // optString.
        builder.setUrl(calendarEventAsJSON.optString("event-id"));
        builder.setUid(calendarEventAsJSON.optString("uri"));
        builder.setSummary(calendarEventAsJSON.optString("summary"));
        builder.setDescription(calendarEventAsJSON.optString("description"));
        builder.setStart(IcalDateFormatter.getDefault().parseDate(startStr));
        // Skips an end that is missing or blank. For example, "  " is trimmed to "" and left
        // unset.
        if (endStr != null && !endStr.trim().equals("")) {
            builder.setEnd(IcalDateFormatter.getDefault().parseDate(endStr));
        }

        final String eventTypeValue = calendarEventAsJSON.optString("event-type");

        if (!eventTypeValue.equals("")) {
            // ICalComponentType.valueOf throws IllegalArgumentException for an unknown name. That
            // exception is not caught here or in parseCalendarMessage.
            builder.setRepeat(ICalComponentType.valueOf(eventTypeValue));
        }

        builder.setOrganizer(calendarEventAsJSON.optString("organizer"));

        final String participantValue = calendarEventAsJSON.optString("participant");

        if (!participantValue.equals("")) {
            // An unknown participant name throws IllegalArgumentException out to the caller. An
            // absent one leaves the owner unset.
            builder.setOwner(EventOwner.valueOf(participantValue));
        }

        builder.setLocation(calendarEventAsJSON.optString("location", null));

        try {
            RepeatFrequency.valueOf(calendarEventAsJSON.optString("freq"));
        } catch (IllegalArgumentException e) {
        }
        // The recurrence is always cleared
        builder.setRecurrence((RepeatFrequency) null);
        // optInt gives 0 when "count" is absent, matching buildCalendarMessage, which omits a zero
        // count.
        builder.setSequence(calendarEventAsJSON.optInt("count"));
        // The alarm "trigger" string is stored as the event's notes.
        builder.setNotes(calendarEventAsJSON.optString("trigger"));

        return builder.build();
    }

    /**
     * Reads a chat or photo payload into a ChatMessage. When the JSON is malformed or lacks "lo2",
     * it returns null.
     */
    public static ChatMessage parseChatMessage(Context context, final String rawMessage,
                                               final MessageStatus messageStatus) {
        ChatMessage chatMessage = null;

        try {
            final JSONObject msg = new JSONObject(rawMessage);

            // A missing sender becomes "unknown user", which also becomes the first half of the
            // conversation key.
            final String sender = msg.optString("sender", "unknown user");

            final JSONObject jsonChatMessage = msg.getJSONObject("lo2");

            // Text chat message decryption
            final long decryptStartTime = System.currentTimeMillis();
            // Same true-or-1 test as parseBombMessage. Decryption is skipped for plain payloads.
            final boolean isEncrypted = msg.optBoolean("isEncrypted") || msg.optInt("isEncrypted") == 1;
            final String chatText = isEncrypted ?
                    AddressResolver.decryptValue(context, jsonChatMessage.optString("message")) :
                    jsonChatMessage.optString("message");
            // Only the duration of the decryption step is logged, under the "benchmark" tag.
            final long decryptTime = System.currentTimeMillis() - decryptStartTime;
            Log.v("benchmark", "decrypt: " + decryptTime + " ms");

            String photoFullUrl = null;
            String photoThumbnailUrl = null;

            // Without a "photo" object both URLs stay null. With one, each missing URL is null,
            // because of the null fallback.
            if (jsonChatMessage.has("photo")) {
                final JSONObject photoJson = jsonChatMessage.getJSONObject("photo");

                photoFullUrl = photoJson.optString("full", null);
                photoThumbnailUrl = photoJson.optString("thumbnail", null);
            }

            final String sendTimeString = msg.optString("sendTime", "0");

            final String messageId = makeConversationKey(sender, sendTimeString);

            final String uuid = msg.optString("resource");

            // Only the string form "1" counts as a favourite. optString also turns a numeric 1
            // into "1", so both encodings work.
            final boolean isFavorite = msg.optString("is_favorite").equals("1");

            MessageStatus loadedStatus;

            try {
                // A missing "view_status" gives "", and valueOf("") throws. The catch then falls
                // back to the status the caller supplied.
                loadedStatus = MessageStatus.valueOf(msg.optString("view_status"));
            } catch (Exception e) {
                loadedStatus = messageStatus;
            }

            int seed = 1;
            try {
                // A string seed "3" parses to 3. A numeric 3.0 reads as "3.0", fails parseInt and
                // falls back to optInt, giving 3. A missing seed gives "" and so optInt's default
                // of 1.
                seed = !msg.optString("seed").equals("") ?
                        Integer.parseInt(msg.optString("seed")) :
                        msg.optInt("seed", 1);
            } catch (NumberFormatException e) {
                seed = msg.optInt("seed", 1);
                e.printStackTrace();
            }

            final String clientVersion = msg.optString("clientVersion");

            // The seed goes into the attachment count and the sender's client version into the
            // attachment URL. buildReceiptMessage reads both back from those fields to echo them.
            // The favourite flag sets read, and encryption sets flagged.
            final MessageBuilder builder = new MessageBuilder()
                    .withInbound(true)
                    .withMessageId(messageId)
                    .withTimestamp(Long.parseLong(sendTimeString))
                    .withType(MessageType.CHAT)
                    .withThreadId("ALL_THREAD")
                    .withSenderJid(sender)
                    .withContent(rawMessage)
                    .withStatus(loadedStatus)
                    .withUuid(uuid)
                    .withRead(isFavorite)
                    .withAttachmentCount(seed)
                    .withAttachmentUrl(clientVersion)
                    .withFlagged(isEncrypted);

            chatMessage = new ChatMessage(context, builder.build(), chatText, photoFullUrl, photoThumbnailUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chatMessage;
    }

    /**
     * Delegates with a null task list, which buildPushNotification does not read.
     */
    public static String buildPushNotificationSimple(final MessageType messageType,
                                                     final String messageText,
                                                     final String senderUuid,
                                                     final Context context) {
        return buildPushNotification(messageType, messageText, null, senderUuid, context);
    }

    /**
     * Makes the next push payload carry badge 1 again.
     */
    public static void resetBadgeCount() {
        badgeCount = 1;
    }

    /**
     * Produces one JSON holding two push variants, "pn_gcm" with a "data" object and "pn_apns"
     * with an "aps" object. Both share the activity type and a localisation key chosen by message
     * type.
     */
    public static String buildPushNotification(final MessageType messageType,
                                               final String messageText,
                                               final TaskList list,
                                               final String senderUuid,
                                               final Context context) {
        final JSONObject json = new JSONObject();

        final JSONObject aps = new JSONObject();
        final JSONObject pnGcm = new JSONObject();
        final JSONObject pnApns = new JSONObject();

        try {
            final JSONObject dataGcm = new JSONObject();
            final JSONObject alert = new JSONObject();
            final JSONArray locArgs = new JSONArray();

            String pushText;
            // The user preference decides whether the real text may appear in the alert. Otherwise
            // a generic phrase is used.
            if (TwyxtPrefs.shouldPushAsText(context)) {
                pushText = messageText;
            } else {
                pushText = "New message";
            }

            // An empty text also falls back to "New message". pushText is used only by the CHAT
            // case below.
            if ("".equals(pushText)) {
                pushText = "New message";
            }

            pnGcm.put("data", dataGcm);

            dataGcm.put("activityType", messageType.name().toLowerCase());
            dataGcm.put("alert", messageText);

            // The sender UUID is the single localisation argument of the alert.
            locArgs.put(senderUuid);

            alert.put("loc-args", locArgs);

            // Reads the static counter and then increments it, so consecutive pushes get 1, 2, and
            // so on until resetBadgeCount.
            aps.put("badge", badgeCount++);
            aps.put("activityType", messageType.name().toLowerCase());
            aps.put("sound", "push.caf");

            switch (messageType) {
                case CHAT:
                    // With text pushes on, only the APNs alert gets pushText and the GCM data gets
                    // no loc-key. With them off, both get "New message".
                    if (TwyxtPrefs.shouldPushAsText(context)) {
                        alert.put("loc-key", pushText);
                    } else {
                        alert.put("loc-key", "New message");
                        dataGcm.put("loc-key", "New message");
                    }

                    break;

                case MOOD:
                    alert.put("loc-key", "Mood updated");
                    dataGcm.put("loc-key", "Mood updated");
                    break;

                case STICKER:
                    alert.put("loc-key", "New sticker");
                    dataGcm.put("loc-key", "New sticker");
                    break;

                case CALENDAR:
                    alert.put("loc-key", "New calendar update");
                    dataGcm.put("loc-key", "New calendar update");
                    break;

                case TODO:
                    alert.put("loc-key", "New list update");
                    dataGcm.put("loc-key", "New list update");
                    break;

                case BOMB:
                    alert.put("loc-key", "You got an urgent message");
                    dataGcm.put("loc-key", "You got an urgent message");
                    // Bomb pushes replace the default sound set above.
                    aps.put("sound", "receiveRedphone.caf");
                    break;

                case SPANK:
                    alert.put("loc-key", "You got spanked");
                    dataGcm.put("loc-key", "You got spanked");
                    break;

                case LOCATION:
                    alert.put("loc-key", "You received a location");
                    dataGcm.put("loc-key", "You received a location");
                    break;

                // Any message type without its own case gets this generic phrase in both variants.
                default:
                    alert.put("loc-key", "Someone is Twyxting");
                    dataGcm.put("loc-key", "Someone is Twyxting");
                    break;
            }

            aps.put("alert", alert);

            json.put("pn_gcm", pnGcm);

            pnApns.put("aps", aps);
            json.put("pn_apns", pnApns);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returned even after a JSONException, in which case it holds whatever keys were added
        // before the failure.
        return json.toString();
    }

    /**
     * Like parseCancelEvent, but uses a builder that also accepts an invitation status.
     */
    private static CalendarMessage parseUpdateEvent(JSONObject calendarEventAsJSON,
                                                    Message2 message) throws ParseException {
        final String startStr = calendarEventAsJSON.optString("start", null);
        final String endStr = calendarEventAsJSON.optString("end", null);

        final CalendarMessageWithStatusBuilder builder = new CalendarMessageWithStatusBuilder(message);
        builder.setUrl(calendarEventAsJSON.optString("event-id"));
        builder.setUid(calendarEventAsJSON.optString("uri"));
        builder.setSummary(calendarEventAsJSON.optString("summary"));
        builder.setDescription(calendarEventAsJSON.optString("description"));
        builder.setStart(IcalDateFormatter.getDefault().parseDate(startStr));
        if (endStr != null && !endStr.trim().equals("")) {
            builder.setEnd(IcalDateFormatter.getDefault().parseDate(endStr));
        }

        final String eventTypeValue =
                calendarEventAsJSON.optString("event-type");

        if (!eventTypeValue.equals("")) {
            builder.setRepeat(
                    ICalComponentType.valueOf(eventTypeValue));
        }

        builder.setOrganizer(calendarEventAsJSON.optString("organizer"));

        final String participantValue =
                calendarEventAsJSON.optString("participant");

        if (!participantValue.equals("")) {

            builder.setOwner(EventOwner.valueOf(participantValue));
        }

        final String statusValue =
                calendarEventAsJSON.optString("status");

        // The status is optional. An unknown name makes InvitationStatus.valueOf throw
        // IllegalArgumentException to the caller.
        if (!statusValue.equals("")) {
            builder.setStatus(InvitationStatus.valueOf(statusValue));
        }

        builder.setLocation(calendarEventAsJSON.optString("location", null));

        try {
            RepeatFrequency
                    .valueOf(calendarEventAsJSON.optString("freq"));
        } catch (IllegalArgumentException e) {
        }
        // The recurrence is always cleared
        builder.setRecurrence((RepeatFrequency) null);
        builder.setSequence(calendarEventAsJSON.optInt("count"));
        builder.setNotes(calendarEventAsJSON.optString("trigger"));

        return builder.build();
    }

    /**
     * Rebuilds an ice action from key presence alone. A malformed payload or one without "lo2"
     * gives null.
     */
    public static IceMessage parseIceMessage(final String rawMessage) {
        IceMessage iceMessage = null;

        try {
            final JSONObject msg = new JSONObject(rawMessage);

            final JSONObject iceObject = msg.getJSONObject("lo2");

            IceAction iceAction;

            // "isThaw" is checked first, so a payload with both keys counts as THAW. Neither key
            // means a plain ICE duration.
            if (iceObject.has("isThaw")) {
                iceAction = IceAction.THAW;
            } else if (iceObject.has("isBreak")) {
                iceAction = IceAction.BREAK;
            } else {
                iceAction = IceAction.ICE;
            }

            final String sendTimeString = msg.optString("sendTime", "0");

            final String sender = msg.optString("sender");

            final String messageId = makeConversationKey(sender, sendTimeString);

            final MessageBuilder builder = new MessageBuilder()
                    .withInbound(true)
                    .withMessageId(messageId)
                    .withTimestamp(Long.parseLong(sendTimeString))
                    .withType(MessageType.ICE)
                    .withHidden(iceAction == IceAction.ICE)
                    .withSenderJid(sender)
                    .withContent(rawMessage);

            iceMessage = new IceMessage(iceAction, builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return iceMessage;
    }

    /**
     * Builds a pending invitation. Unlike the personal parser, it requires the participant to be
     * US or PARTNER.
     */
    private static CalendarMessage parseInviteEvent(JSONObject rawMessageAsJSON,
                                                    Message2 message) throws ParseException, JSONException {
        final String startStr =
                rawMessageAsJSON.optString("start", null);
        final String endStr =
                rawMessageAsJSON.optString("end", null);
        // With a null fallback, a missing participant reaches equalsIgnoreCase below as null and
        // throws NullPointerException. parseCalendarMessage logs that and rethrows it.
        final String participant =
                rawMessageAsJSON.optString("participant", null);

        final PendingCalendarMessageBuilder builder = new PendingCalendarMessageBuilder(message);
        builder.setUrl(rawMessageAsJSON.optString("event-id"));
        builder.setUid(rawMessageAsJSON.optString("uri"));
        builder.setSummary(rawMessageAsJSON.optString("summary"));
        builder.setDescription(
                rawMessageAsJSON.optString("description"));
        builder.setStart(IcalDateFormatter.getDefault().parseDate(startStr));
        //There may not be an end time.
        if (endStr != null && !endStr.trim().equals("")) {
            builder.setEnd(IcalDateFormatter.getDefault().parseDate(endStr));
        }
        String eventTypeValue =
                rawMessageAsJSON.optString("event-type");

        if (!eventTypeValue.equals("")) {
            builder.setRepeat(
                    ICalComponentType.valueOf(eventTypeValue));
        }
        builder.setOrganizer(rawMessageAsJSON.optString("organizer"));
        // Matched case-insensitively. Any other value throws JSONException, which
        // parseCalendarMessage turns into a null result.
        if (participant.equalsIgnoreCase("US")) {
            builder.setOwnerToUs();
        } else if (participant.equalsIgnoreCase("PARTNER")) {
            builder.setOwnerToPartner();
        } else {
            throw new JSONException("Invalid value for 'participants' field");
        }

        builder.setLocation(rawMessageAsJSON.optString("location", null));
        try {
            RepeatFrequency
                    .valueOf(rawMessageAsJSON.optString("freq"));
        } catch (IllegalArgumentException e) {
            //There wasn't one, disregard this exception.
        }
        // The recurrence is always cleared
        builder.setRecurrence((RepeatFrequency) null);
        builder.setSequence(rawMessageAsJSON.optInt("count"));
        builder.setNotes(rawMessageAsJSON.optString("trigger"));

        return builder.build();
    }

    /**
     * Parse the mood message and create a mood message to be used in the feed
     *
     * @param rawMessage    The message to be parsed
     * @param messageStatus The status of the message
     * @param context       The context
     * @return The mood message
     */
    public static MoodMessage parseMoodMessage(final String rawMessage,
                                               final MessageStatus messageStatus,
                                               Context context) {
        // Builds a hidden MOOD message. "mood" is required, so its absence gives null.
        MoodMessage moodMessage = null;

        try {
            final JSONObject json = new JSONObject(rawMessage);
            final JSONObject moodObject = json.getJSONObject("lo2");
            final String mood = moodObject.getString("mood");

            // Set message id for internal database field
            final String sendTimeString = json.optString("sendTime", "0");
            final String sender = json.optString("sender");
            // Same sender_sendTime key as the other parsers, used for the internal database row.
            final String messageId = makeConversationKey(sender, sendTimeString);
            final String uuid = json.optString("resource");

            final MessageBuilder builder = new MessageBuilder()
                    .withInbound(true)
                    .withMessageId(messageId)
                    .withSenderJid(sender)
                    .withTimestamp(Long.parseLong(sendTimeString))
                    .withType(MessageType.MOOD)
                    .withHidden(true)
                    .withContent(rawMessage)
                    .withStatus(messageStatus)
                    .withUuid(uuid);

            moodMessage = new MoodMessage(mood, builder.build(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return moodMessage;
    }

    /**
     * Parses rawMessageAsJSON as the payload of a personal calendar event.
     */
    private static CalendarMessage parsePersonalEvent(JSONObject rawMessageAsJSON,
                                                      Message2 message) throws ParseException {

        // A personal event goes straight to an accepted builder. It reads no participant or
        // status.
        final String startStr = rawMessageAsJSON.optString("start", null);
        final String endStr = rawMessageAsJSON.optString("end", null);

        final AcceptedCalendarMessageBuilder builder = new AcceptedCalendarMessageBuilder(message);

        builder.setUrl(rawMessageAsJSON.optString("event-id"));
        builder.setUid(rawMessageAsJSON.optString("uri"));
        builder.setSummary(rawMessageAsJSON.optString("summary"));
        builder.setDescription(rawMessageAsJSON.optString("description"));
        builder.setStart(IcalDateFormatter.getDefault().parseDate(startStr));

        // Unlike the other event parsers, only a missing end is skipped here. An empty or blank
        // string still goes to parseDate.
        if (endStr != null) {
            builder.setEnd(IcalDateFormatter.getDefault().parseDate(endStr));
        }

        final String eventTypeValue =
                rawMessageAsJSON.optString("event-type");

        if (!eventTypeValue.equals("")) {
            builder.setRepeat(
                    ICalComponentType.valueOf(eventTypeValue));
        }

        builder.setOrganizer(rawMessageAsJSON.optString("organizer"));

        builder.setLocation(rawMessageAsJSON.optString("location", null));

        try {
            RepeatFrequency
                    .valueOf(rawMessageAsJSON.optString("freq"));
        } catch (IllegalArgumentException e) {
        }

        // The recurrence is always cleared
        builder.setRecurrence((RepeatFrequency) null);
        builder.setSequence(rawMessageAsJSON.optInt("count"));

        builder.setNotes(rawMessageAsJSON.optString("trigger"));

        return builder.build();
    }

    /**
     * Builds the reply to an invitation. Both participant and status must be valid, or
     * JSONException makes parseCalendarMessage return null.
     */
    private static CalendarMessage parseResponseEvent(JSONObject calendarEventAsJSON,
                                                      Message2 message) throws ParseException, JSONException {
        final String startStr = calendarEventAsJSON.optString("start", null);
        final String endStr = calendarEventAsJSON.optString("end", null);
        final String participant = calendarEventAsJSON.optString("participant", null);

        final ProtectedCalendarMessageBuilder builder = new ProtectedCalendarMessageBuilder(message);
        builder.setUrl(calendarEventAsJSON.optString("event-id"));
        builder.setUid(calendarEventAsJSON.optString("uri"));
        builder.setSummary(calendarEventAsJSON.optString("summary"));
        builder.setDescription(calendarEventAsJSON.optString("description"));
        builder.setStart(IcalDateFormatter.getDefault().parseDate(startStr));
        if (endStr != null && !endStr.trim().equals("")) {
            builder.setEnd(IcalDateFormatter.getDefault().parseDate(endStr));
        }

        final String eventTypeValue = calendarEventAsJSON.optString("event-type");

        if (!eventTypeValue.equals("")) {
            builder.setRepeat(ICalComponentType.valueOf(eventTypeValue));
        }

        builder.setOrganizer(calendarEventAsJSON.optString("organizer"));

        if (participant.equalsIgnoreCase("US")) {
            builder.setOwnerToUs();
        } else if (participant.equalsIgnoreCase("PARTNER")) {
            builder.setOwnerToPartner();
        } else {
            throw new JSONException("Invalid value for 'participants' field");
        }

        final String statusValue = calendarEventAsJSON.optString("status");

        // Compares exactly against the enum names, so "accepted" in lower case is rejected with
        // JSONException. parseResumeEvent accepts it.
        if (statusValue.equals(InvitationStatus.ACCEPTED.name())) {
            builder.markAccepted();
        } else if (statusValue.equals(InvitationStatus.REJECTED.name())) {
            builder.markRejected();
        } else {
            throw new JSONException("Invalid value for 'status' field: " + statusValue);
        }

        builder.setLocation(calendarEventAsJSON.optString("location", null));

        try {
            RepeatFrequency.valueOf(calendarEventAsJSON.optString("freq"));
        } catch (IllegalArgumentException e) {
        }
        // The recurrence is always cleared
        builder.setRecurrence((RepeatFrequency) null);
        builder.setSequence(calendarEventAsJSON.optInt("count"));
        builder.setNotes(calendarEventAsJSON.optString("trigger"));

        return builder.build();
    }

    /**
     * Builds a resumed event. Its status check is looser than parseResponseEvent's.
     */
    private static CalendarMessage parseResumeEvent(JSONObject calendarEventAsJSON,
                                                    Message2 message) throws ParseException {
        final String startStr = calendarEventAsJSON.optString("start", null);
        final String endStr = calendarEventAsJSON.optString("end", null);

        final ResponseCalendarMessageBuilder builder = new ResponseCalendarMessageBuilder(message);
        builder.setUrl(calendarEventAsJSON.optString("event-id"));
        builder.setUid(calendarEventAsJSON.optString("uri"));
        builder.setSummary(calendarEventAsJSON.optString("summary"));
        builder.setDescription(calendarEventAsJSON.optString("description"));

        final String eventTypeValue = calendarEventAsJSON.optString("event-type");

        if (!eventTypeValue.equals("")) {
            builder.setRepeat(ICalComponentType.valueOf(eventTypeValue));
        }

        builder.setStart(IcalDateFormatter.getDefault().parseDate(startStr));
        if (endStr != null && !endStr.trim().equals("")) {
            builder.setEnd(IcalDateFormatter.getDefault().parseDate(endStr));
        }

        builder.setOrganizer(calendarEventAsJSON.optString("organizer"));

        final String participantValue = calendarEventAsJSON.optString("participant");

        if (!participantValue.equals("")) {
            builder.setOwner(EventOwner.valueOf(participantValue));
        }

        final String statusValue = calendarEventAsJSON.optString("status");

        // Case-insensitive. Any other status, including a missing one, leaves the builder unmarked
        // instead of throwing.
        if (statusValue.equalsIgnoreCase("accepted")) {
            builder.markAccepted();
        } else if (statusValue.equalsIgnoreCase("rejected")) {
            builder.markRejected();
        }

        builder.setLocation(calendarEventAsJSON.optString("location", null));

        try {
            RepeatFrequency.valueOf(calendarEventAsJSON.optString("freq"));
        } catch (IllegalArgumentException e) {
        }
        // The recurrence is always cleared
        builder.setRecurrence((RepeatFrequency) null);
        builder.setSequence(calendarEventAsJSON.optInt("count"));
        builder.setNotes(calendarEventAsJSON.optString("trigger"));

        return builder.build();
    }

    /**
     * Unlike the other builders, there is no top-level "type". The metadata sits inside lo2 next
     * to a "system" object, and the caller supplies both the resource and the numeric sendTime.
     */
    public static String buildSystemMessage(final String messageText,
                                            final SystemMessageType systemMessageType,
                                            final String resource,
                                            final long sendTime,
                                            final String sender) {
        JSONObject systemMessage = null;

        try {
            JSONObject systemJsonObj = new JSONObject();
            systemJsonObj.put("type", systemMessageType.toString());
            systemJsonObj.put("message", messageText);

            JSONObject payload = new JSONObject();
            payload.put("system", systemJsonObj);
            payload.put("resource", resource);
            payload.put("clientVersion", getAppVersion());
            payload.put("sendTime", sendTime);
            payload.put("sender", sender);
            payload.put("seed", nextSeed());
            payload.put("coupleID", MessengerFragment.coupleId);

            systemMessage = new JSONObject();
            systemMessage.put("lo2", payload);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null directly on failure instead of a partly built string.
            return null;
        }

        return systemMessage.toString();
    }

    /**
     * Reads the layout written by buildSystemMessage, where the metadata lives inside "lo2".
     * Returns null when there is no "system" object.
     */
    public static SystemMessage parseSystemMessage(final String rawMessage,
                                                   final String senderJid,
                                                   final String inviterJid,
                                                   final String inviteeJid,
                                                   final MessageStatus messageStatus) {
        SystemMessage systemMessage = null;

        try {
            JSONObject msg = new JSONObject(rawMessage);
            JSONObject payload = msg.getJSONObject("lo2");

            JSONObject jsonObj = payload.optJSONObject("system");

            if (jsonObj != null) {
                String sender = payload.optString("sender");
                // Read from inside lo2, not the top level, matching where buildSystemMessage puts
                // it.
                final String sendTimeString = payload.optString("sendTime", "0");

                final String text = jsonObj.getString("message");
                // An unknown type name makes valueOf throw IllegalArgumentException, which escapes
                // this method.
                SystemMessageType systemMessageType = SystemMessageType.valueOf(jsonObj.getString("type"));
                // The ID is the type name, so every system message of one type shares the same
                // message ID.
                String messageId = systemMessageType.name();
                final String uuid = payload.optString("resource");

                // The thread comes from the senderJid argument. The recipient is the invitee.
                MessageBuilder builder = new MessageBuilder()
                        .withInbound(true)
                        .withMessageId(messageId)
                        .withTimestamp(Long.parseLong(sendTimeString))
                        .withType(MessageType.SYSTEM)
                        .withHidden(true)
                        .withThreadId(senderJid)
                        .withSenderJid(sender)
                        .withRecipientJid(inviteeJid)
                        .withContent(rawMessage)
                        .withStatus(messageStatus)
                        .withUuid(uuid);

                systemMessage = new SystemMessage(text, systemMessageType, builder.build());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return systemMessage;
    }

    public static String buildSpankMessage(final String sender) {
        String spankMessage = null;

        try {
            final JSONObject msg = new JSONObject();

            msg.put("type", "spank");
            msg.put("resource", getAppId());
            msg.put("clientVersion", getAppVersion());
            msg.put("sendTime", getSendTime());

            // A spank carries no payload fields, only an empty lo2 next to the usual envelope.
            msg.put("lo2", new JSONObject());

            msg.put("sender", sender);
            msg.put("seed", nextSeed());
            msg.put("coupleID", MessengerFragment.coupleId);

            spankMessage = msg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return spankMessage;
    }

    /**
     * Returns a bare hidden Message2, because a spank has no content beyond its envelope.
     */
    public static Message2 parseSpankMessage(final String rawMessage,
                                             final MessageStatus messageStatus) {
        Message2 message = null;

        try {
            final JSONObject msg = new JSONObject(rawMessage);

            final String sendTimeString = msg.optString("sendTime", "0");
            final String sender = msg.optString("sender");
            final String messageId = makeConversationKey(sender, sendTimeString);
            final String uuid = msg.optString("resource");

            final MessageBuilder builder = new MessageBuilder()
                    .withInbound(true)
                    .withMessageId(messageId)
                    .withTimestamp(Long.parseLong(sendTimeString))
                    .withType(MessageType.SPANK)
                    .withHidden(true)
                    .withSenderJid(sender)
                    .withContent(rawMessage)
                    .withStatus(messageStatus)
                    .withUuid(uuid);

            message = builder.build();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    /*
     * Construct the message for sending a Kiss or a Smooch to the receiver
     *
     * @param  kissMessage String containing the message to send along with the smooch or the Kiss
     * @return The constructed JSON Object as a String
     *
     */
    public static String buildKissMessage(final String kissMessage,
                                          final KissKind kissKind,
                                          final String sender) {
        String result = null;

        try {
            // create top level node
            JSONObject lo2Node = new JSONObject();

            // add message and type
            lo2Node.put("message", kissMessage);
            // parseKissMessage reads this back with KissKind.valueOf, so the written value must
            // match a constant name.
            lo2Node.put("type", kissKind.toString());

            // add nested lo2 nodes
            JSONObject json = new JSONObject();
            json.put("lo2", lo2Node);

            // add outer node type
            json.put("type", "kiss");
            json.put("resource", getAppId());
            json.put("clientVersion", getAppVersion());
            json.put("sender", sender);
            json.put("seed", nextSeed());
            json.put("coupleID", MessengerFragment.coupleId);
            json.put("sendTime", getSendTime());

            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static KissMessage parseKissMessage(final String rawMessage,
                                               final MessageStatus messageStatus) {
        KissMessage kissMessage = null;

        try {
            final JSONObject msg = new JSONObject(rawMessage);

            final String sender = msg.optString("sender");
            final String sendTimeString = msg.optString("sendTime", "0");
            final String messageId = makeConversationKey(sender, sendTimeString);

            final JSONObject jsonKissMessage = msg.getJSONObject("lo2");

            final String text = jsonKissMessage.optString("message");
            // An unknown kind throws IllegalArgumentException, which the JSONException handler
            // does not catch.
            KissKind kissKind = KissKind.valueOf(jsonKissMessage.getString("type"));

            // SMOOCH is folded into KISS, so a received message never reports SMOOCH.
            kissKind = kissKind == KissKind.SMOOCH ? KissKind.KISS : kissKind;

            final String uuid = msg.optString("resource");

            final MessageBuilder builder = new MessageBuilder()
                    .withInbound(true)
                    .withMessageId(messageId)
                    .withTimestamp(Long.parseLong(sendTimeString))
                    .withType(MessageType.KISS)
                    .withHidden(true)
                    .withSenderJid(sender)
                    .withContent(rawMessage)
                    .withStatus(messageStatus)
                    .withUuid(uuid);

            kissMessage = new KissMessage(text, kissKind, builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return kissMessage;
    }

    /*
     * Construct the message that marks or unmarks a message as favorite
     *
     * @return The constructed JSON Object as a String
     *
     */
    public static String buildFavoriteMessage(final String sender,
                                               final String favoriteSender,
                                               final long sendTime,
                                               final String uuid,
                                               final String clientVersion,
                                               final boolean isFavorite,
                                               final boolean isPhoto,
                                               final int seed) {
        // Two identities are nested. lo2 names the message being marked (its sender, send time,
        // resource, client version and seed), while the outer fields describe this favourite
        // message itself.
        String result = null;

        try {
            // create top level node
            JSONObject lo2Node = new JSONObject();

            // add favorite object and type
            lo2Node.put("type", isPhoto ? "photo" : "message");
            lo2Node.put("resource", uuid);
            lo2Node.put("clientVersion", clientVersion);
            lo2Node.put("sender", favoriteSender);
            lo2Node.put("sendTime", sendTime);
            // Written as 1 or 0. parsePhotoInfo treats only 1 as "keep on client".
            lo2Node.put("isFavorite", isFavorite ? 1 : 0);
            lo2Node.put("seed", seed);

            // add nested lo2 nodes
            JSONObject json = new JSONObject();
            json.put("lo2", lo2Node);

            // add outer node type
            json.put("resource", getAppId());
            json.put("clientVersion", getAppVersion());
            json.put("sender", sender);
            json.put("seed", nextSeed());
            json.put("coupleID", MessengerFragment.coupleId);
            json.put("sendTime", getSendTime());
            json.put("type", "favorite");

            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Retrieve photo info
     *
     * @param rawMessageAsJson the raw message as JSON.
     * @return A {@link PhotoInfo} object
     */
    public static PhotoInfo parsePhotoInfo(final String rawMessageAsJson) {
        // Rebuilds the key of the message a favourite refers to. Returns null if the JSON is
        // malformed or has no "lo2".
        PhotoInfo photoInfo = null;

        try {
            final JSONObject jsonPhoto =
                    com.google.common.base.Preconditions.checkNotNull(new JSONObject(rawMessageAsJson)).getJSONObject("lo2");

            photoInfo = new PhotoInfo();

            // Uses lo2's inner sender and sendTime, giving the same sender_sendTime key the
            // original message was stored under. Missing values give "_".
            photoInfo.messageId = makeConversationKey(jsonPhoto.optString("sender", ""),
                    jsonPhoto.optString("sendTime", ""));
            photoInfo.isPhoto = jsonPhoto.optString("type").equals("photo");
            photoInfo.keepOnClient = jsonPhoto.optInt("isFavorite") == 1;

        } catch (JSONException e) {
            e.printStackTrace();
            photoInfo = null;
        }

        return photoInfo;
    }

    /**
     * Carries the metadata inside lo2, next to the "delete" object, instead of at the top level.
     * It has no sender, seed or type.
     */
    public static String buildDeletePhotoMessage(final String messageId, final String photoId) {
        String message = null;

        try {
            final JSONObject object = new JSONObject();

            object.put("type", "photo");

            object.put("messageID", messageId);
            object.put("photoID", photoId);

            final JSONObject json = new JSONObject();
            json.put("delete", object);

            json.put("resource", getAppId());
            json.put("clientVersion", getAppVersion());
            json.put("sendTime", getSendTime());

            final JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("lo2", json);

            message = jsonMessage.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Build a message with a receipt which confirms the status of the received message
     *
     * @param status  {@link MessageStatus} message status
     * @param sender  The sender ID message
     * @param message The message being confirmed
     * @return Message with a receipt
     */
    public static String buildReceiptMessage(final MessageStatus status,
                                             final String sender,
                                             final Message2 message) {
        // lo2 echoes the confirmed message's sender, timestamp, UUID, seed and client version,
        // taking the last two from the attachment fields that parseChatMessage filled.
        String receiptMessage = null;

        try {
            final JSONObject json = new JSONObject();

            json.put("sender", message.getSenderJid());
            json.put("sendTime", message.getTimestamp());
            json.put("resource", message.getUuid());

            // The enum is stored as-is. parseReceiptMessage upper-cases the text before
            // MessageStatus.valueOf.
            json.put("deliveryStatus", status);

            json.put("seed", message.getAttachmentCount());
            json.put("clientVersion", message.getAttachmentUrl());

            final JSONObject nestedJson = new JSONObject();
            nestedJson.put("lo2", json);

            nestedJson.put("type", "receipt");

            nestedJson.put("resource", getAppId());
            nestedJson.put("clientVersion", getAppVersion());
            nestedJson.put("sendTime", getSendTime());
            nestedJson.put("sender", sender);
            nestedJson.put("seed", nextSeed());
            nestedJson.put("coupleID", MessengerFragment.coupleId);

            receiptMessage = nestedJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return receiptMessage;
    }

    /**
     * Turns a receipt into a status change for the message key it names. Returns null when
     * "deliveryStatus" is missing or empty.
     */
    public static StatusUpdate parseReceiptMessage(final String rawMessage) {
        StatusUpdate statusUpdate = null;

        try {
            final JSONObject jsonMessage = new JSONObject(rawMessage);

            final JSONObject message = jsonMessage.getJSONObject("lo2");

            final String sender = message.optString("sender");
            final String sendTime = message.optString("sendTime");

            // Recomputes the original message's key from the echoed sender and send time, for
            // example "u1_15000000000000000".
            final String messageId = makeConversationKey(sender, sendTime);

            final String status = message.optString("deliveryStatus");

            if (!status.equals("")) {
                // An unknown status name throws IllegalArgumentException, which the JSONException
                // handler does not catch.
                MessageStatus messageStatus = MessageStatus.valueOf(status.toUpperCase());
                statusUpdate = new StatusUpdate(messageId, messageStatus);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return statusUpdate;
    }

    /**
     * Joins with an underscore: "u1" and "123" give "u1_123". A null sender becomes "null_123"
     * through string concatenation.
     */
    public static String makeConversationKey(final String sender, final String sendTime) {
        return sender + "_" + sendTime;
    }

    public static String buildPresenceMessage(final PresenceEvent presenceEvent, final PresenceStatus status,
                                              final String sender, final String network, final int nextPing) {
        String presenceMessage = null;

        try {
            final JSONObject json = new JSONObject();

            // A null typing status makes org.json drop "typingStatus". parsePresenceMessage then
            // leaves its status unset.
            json.put("presenceStatus", presenceEvent);
            json.put("typingStatus", status);
            json.put("network", network);
            json.put("nextPing", nextPing);
            json.put("metadata", new JSONObject());

            final JSONObject nestedJson = new JSONObject();
            nestedJson.put("lo2", json);

            nestedJson.put("type", "presence");

            nestedJson.put("resource", getAppId());
            nestedJson.put("clientVersion", getAppVersion());
            nestedJson.put("sendTime", getSendTime());
            nestedJson.put("sender", sender);
            nestedJson.put("seed", nextSeed());
            nestedJson.put("coupleID", MessengerFragment.coupleId);

            presenceMessage = nestedJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return presenceMessage;
    }

    /**
     * Catches every exception, so a malformed payload or an unknown event or status name yields
     * null instead of throwing.
     */
    public static PresenceState parsePresenceMessage(final String rawMessage) {
        PresenceState presenceMessage = null;

        try {
            final JSONObject jsonPresence = new JSONObject(rawMessage);

            final JSONObject message = jsonPresence.getJSONObject("lo2");

            presenceMessage = new PresenceState();

            // The event is required. A missing key or unknown name falls to the catch and returns
            // null.
            presenceMessage.event = PresenceEvent.valueOf(message.getString("presenceStatus"));

            final String statusString = message.optString("typingStatus");

            if (!statusString.equals("")) {
                presenceMessage.status = PresenceStatus.valueOf(statusString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            presenceMessage = null;
        }

        return presenceMessage;
    }

    public static String buildPartneringMessage(final String partnerName, final String sender) {
        String pairMessage = null;

        try {
            final JSONObject json = new JSONObject();

            // parsePartneredSystem reads this "partner" value back as the recipient of the
            // resulting system message.
            json.put("partner", partnerName);
            json.put("type", "SYSTEM_TYPE_ACCEPT_PARTNER");

            final JSONObject nestedJson = new JSONObject();
            nestedJson.put("lo2", json);

            nestedJson.put("type", "partnering");

            nestedJson.put("resource", getAppId());
            nestedJson.put("clientVersion", getAppVersion());
            nestedJson.put("sendTime", getSendTime());
            nestedJson.put("sender", sender);
            nestedJson.put("seed", nextSeed());
            nestedJson.put("coupleID", MessengerFragment.coupleId);

            pairMessage = nestedJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pairMessage;
    }

    /**
     * Build a untwyxt message
     *
     * @param context - the context to get the needed info
     * @return the string of the json object payload
     */
    public static String buildUntwyxtMessage(Context context) {

        // Describes both sides of the ending partnership from stored preferences and the app
        // profile.
        String message = null;

        try {
            //build main lo2 node
            final JSONObject untwyxtNode = new JSONObject();

            //populate the gender of us and partner
            String usGender = ((LifeOfTwo) context.getApplicationContext()).getProfile().isMale()
                    ? "m" : "f";

            // Requires the application context to be LifeOfTwo. Another type throws
            // ClassCastException, which is not caught here.
            String parGender =
                    ((LifeOfTwo) context.getApplicationContext()).getProfile().isPartnerMale()
                            ? "m" : "f";

            //populate the value we fetch
            untwyxtNode.put("untwyxterUUID", TwyxtPrefs.getUserUuid(context));
            untwyxtNode.put("untwyxterDisplayName",
                    TwyxtPrefs.getUserDisplayName(context));
            untwyxtNode.put("untwyxterGender", usGender);
            untwyxtNode.put("untwyxteeUUID", TwyxtPrefs.getPartnerUuid(context));
            untwyxtNode.put("untwyxteeDisplayName",
                    TwyxtPrefs.getPartnerDisplayName(context));
            untwyxtNode.put("untwyxteeGender", parGender);

            //build message
            final JSONObject msg = new JSONObject();
            msg.put("lo2", untwyxtNode);

            msg.put("type", "untwyxt");

            msg.put("resource", getAppId());
            msg.put("clientVersion", getAppVersion());
            msg.put("sendTime", getSendTime());
            // The sender is taken from preferences, not passed in like the other builders' sender.
            msg.put("sender", TwyxtPrefs.getUserUuid(context));
            msg.put("seed", nextSeed());
            msg.put("coupleID", MessengerFragment.coupleId);

            message = msg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Turns a partnering payload into a SYSTEM_TYPE_PARTNERED message marked SENT. Unlike the
     * other parsers, it does not mark the message inbound.
     */
    public static SystemMessage parsePartneredSystem(final String rawMessage) {
        SystemMessage systemMessage = null;

        try {
            final JSONObject msg = new JSONObject(rawMessage);

            final String sender = msg.optString("sender");
            // optString gives "" for a missing sendTime. parseLong("") then throws
            // NumberFormatException, which escapes this method.
            final String sendTime = msg.optString("sendTime");

            final MessageType messageType = MessageType.SYSTEM;

            // A fixed ID, so every partnered message shares it.
            final String messageId = SystemMessageType.SYSTEM_TYPE_PARTNERED.name();

            final String resource = msg.optString("resource");

            final String recipient = msg.getJSONObject("lo2")
                    .getString("partner");

            final MessageBuilder builder = new MessageBuilder()
                    .withMessageId(messageId)
                    .withTimestamp(Long.parseLong(sendTime))
                    .withType(messageType)
                    .withSenderJid(sender)
                    .withRecipientJid(recipient)
                    .withContent(rawMessage)
                    .withStatus(MessageStatus.SENT)
                    .withUuid(resource);

            systemMessage = new SystemMessage("", SystemMessageType.SYSTEM_TYPE_PARTNERED, builder.build());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return systemMessage;
    }

    public static SystemMessage parseUntwyxtSystem(final String rawMessage) {
        SystemMessage systemMessage = null;

        try {
            final JSONObject msg = new JSONObject(rawMessage);

            final String sendTime = msg.optString("sendTime");

            final String resource = msg.optString("resource");

            final MessageType messageType = MessageType.SYSTEM;

            final String messageId = SystemMessageType.SYSTEM_TYPE_UNTWYXT.name();

            // Sender and recipient come from the untwyxter and untwyxtee UUIDs inside lo2 that
            // buildUntwyxtMessage wrote, not from the envelope's sender.
            final String sender = msg.getJSONObject("lo2")
                    .optString("untwyxterUUID");

            final String recipient = msg.getJSONObject("lo2")
                    .optString("untwyxteeUUID");

            final MessageBuilder builder = new MessageBuilder()
                    .withMessageId(messageId)
                    .withTimestamp(Long.parseLong(sendTime))
                    .withType(messageType)
                    .withSenderJid(sender)
                    .withRecipientJid(recipient)
                    .withContent(rawMessage)
                    .withStatus(MessageStatus.SENT)
                    .withUuid(resource);

            systemMessage = new SystemMessage("",
                    SystemMessageType.SYSTEM_TYPE_UNTWYXT, builder.build());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return systemMessage;
    }

    /**
     * Creates a JSON payload for the sticker message.
     *
     * @param curSticker   Sticker object
     * @param curSenderJID Current senders JID
     * @param resources    Object containing string names
     * @return String containing the JSON payload of data
     */
    public static String buildStickerMessage(final StickerInfo curSticker,
                                             final String curSenderJID,
                                             final Resources resources) {
        String result = null;

        try {
            // Create top level node
            JSONObject lo2Node = new JSONObject();

            // Add the name of the sticker and it's package location
            lo2Node.put("stickerName", resources.getString(curSticker.descriptionRes.intValue()));
            // The sticker is identified by the resolved text of its description resource plus its
            // package ID. parseStickerMessage compares resolved text the same way, so both devices
            // must resolve the same string.
            lo2Node.put("stickerPackageName", curSticker.packageId);

            // Add to main top level lo2 object
            JSONObject json = new JSONObject();

            json.put("lo2", lo2Node);

            // add outer node type
            json.put("type", "sticker");

            json.put("resource", getAppId());
            json.put("clientVersion", getAppVersion());
            json.put("sendTime", getSendTime());
            json.put("sender", curSenderJID);
            json.put("seed", nextSeed());
            json.put("coupleID", MessengerFragment.coupleId);

            // get string representation of JSON object
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String buildPurchaseMessage(final String productId,
                                              final String curSenderJID) {
        String result = null;

        try {
            // Create top level node
            JSONObject lo2Node = new JSONObject();

            // Add the product ID and its sticker package name
            lo2Node.put("productID", productId);
            // The package name is derived from the product ID. The purchase type is always sent as
            // "0".
            lo2Node.put("packageName", StickerPagerAdapter.getPackName(productId));
            lo2Node.put("purchaseType", "0");

            // Add to main top level lo2 object
            JSONObject json = new JSONObject();

            json.put("lo2", lo2Node);

            // add outer node type
            json.put("type", "purchase");

            json.put("resource", getAppId());
            json.put("clientVersion", getAppVersion());
            json.put("sendTime", getSendTime());
            json.put("sender", curSenderJID);
            json.put("seed", nextSeed());
            json.put("coupleID", MessengerFragment.coupleId);

            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Creates a JSON payload for the location message.
     *
     * @param context      the context
     * @param location     Location object
     * @param curSenderJID Current senders JID
     * @return String containing the JSON payload of data
     */
    public static String buildLocationMessage(final Context context, final PlaceInfo location,
                                                 final String curSenderJID) {
        String result = null;

        try {
            // Create nested lo2 node
            JSONObject lo2Node = new JSONObject();

            // Add the location fields
            lo2Node.put("fullAddress",
                    StringUtils.resolveLink(context, location.getAddress()));
            // Coordinates are sent as strings, each passed through the same
            // StringUtils.resolveLink call as the text fields.
            lo2Node.put("latitude",
                    StringUtils.resolveLink(context, String.valueOf(location.getLatitude())));
            lo2Node.put("longitude",
                    StringUtils.resolveLink(context, String.valueOf(location.getLongitude())));
            lo2Node.put("name",
                    StringUtils.resolveLink(context, location.getName()));
            lo2Node.put("phoneNumber",
                    StringUtils.resolveLink(context, location.getPhone()));
            lo2Node.put("streetAddress",
                    StringUtils.resolveLink(context, location.getStreetAddress()));
            lo2Node.put("website",
                    StringUtils.resolveLink(context, location.getWebsite()));

            // Add to main top level lo2 object
            JSONObject json = new JSONObject();

            json.put("lo2", lo2Node);

            // add outer node type
            json.put("type", "location");

            json.put("resource", getAppId());
            json.put("clientVersion", getAppVersion());
            json.put("sendTime", getSendTime());
            json.put("sender", curSenderJID);
            json.put("seed", nextSeed());
            json.put("coupleID", MessengerFragment.coupleId);

            // get string representation of JSON object
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Extracts product ID from payload.
     *
     * @param rawMessage Payload
     * @return String containing product ID
     */
    public static String parseProductId(final String rawMessage) {
        // Returns "" when "productID" is absent and null only when the JSON cannot be read or
        // lacks "lo2".
        String productId = null;

        try {
            // get top level node from message
            JSONObject msg = new JSONObject(rawMessage);

            // get the item object from the top level node
            JSONObject lo2Node = msg.getJSONObject("lo2");

            // get the product type
            String productType = lo2Node.optString("purchaseType");

            // get the product ID
            productId = lo2Node.optString("productID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return productId;
    }

    /**
     * Extracts purchase type from payload.
     *
     * @param rawMessage Payload
     * @return String containing the purchase type
     */
    public static String parsePurchaseType(final String rawMessage) {
        // Same contract as parseProductId: "" for a missing key, null for malformed JSON.
        String purchaseType = null;

        try {
            // get top level node from message
            JSONObject msg = new JSONObject(rawMessage);

            // get the item object from the top level node
            JSONObject lo2Node = msg.getJSONObject("lo2");

            // get the product type
            purchaseType = lo2Node.optString("purchaseType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return purchaseType;
    }

    /**
     * Parses the sticker message and constructs a StickerMessage object.
     *
     * @param rawMessage    Payload of the sticker message
     * @param messageStatus Status of the message, generally received
     * @return A StickerMessage object
     */
    public static StickerMessage parseStickerMessage(final String rawMessage,
                                                     final MessageStatus messageStatus,
                                                     final Map<String, StickerInfo[]> stickerMap,
                                                     final Resources resources) {
        // Finds the sticker by package and name. When no match exists it still returns a message,
        // holding an empty StickerInfo.
        StickerMessage stickerMessage = null;

        try {
            // get top level node from message
            JSONObject msg = new JSONObject(rawMessage);

            // get the item object from the top level node
            JSONObject lo2Node = msg.getJSONObject("lo2");

            // get the sticker package and sticker name
            String stickerPackageName = lo2Node.optString("stickerPackageName");
            String stickerName = lo2Node.optString("stickerName");

            // get the sticker group based on the package name
            StickerInfo[] curStickers = stickerMap.get(stickerPackageName);

            // Check to see which sticker has the same name as the one in the payload
            StickerInfo matchingSticker = new StickerInfo();

            // Check if sticker group is valid
            if (curStickers != null && !"".equals(stickerName)) {
                // Resolves each candidate's description resource and stops at the first whose text
                // equals the payload's name.
                for (StickerInfo stickerInfo : curStickers) {
                    String curStickerName = resources.getString(stickerInfo.descriptionRes.intValue());

                    // if a matching sticker name is found, assign it and break
                    if ((curStickerName.equals(stickerName))) {
                        matchingSticker = stickerInfo;
                        break;
                    }
                }
            }

            // get message index
            final String sendTimeString = msg.optString("sendTime", "0");

            // Set message id for internal database field
            final String sender = msg.optString("sender");
            final String messageId = makeConversationKey(sender, sendTimeString);
            final String uuid = msg.optString("resource");

            // Build sticker message
            final MessageBuilder builder = new MessageBuilder()
                    .withInbound(true)
                    .withMessageId(messageId)
                    .withSenderJid(sender)
                    .withTimestamp(Long.parseLong(sendTimeString))
                    .withType(MessageType.STICKER)
                    .withHidden(true)
                    .withContent(rawMessage)
                    .withStatus(messageStatus)
                    .withUuid(uuid);

            // create the data object
            stickerMessage = new StickerMessage(matchingSticker, builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stickerMessage;
    }

    public static LocationMessage parseLocationMessage(final String rawMessage,
                                                       final MessageStatus messageStatus,
                                                       Context context) {
        // Builds a hidden LOCATION message and fills its fields from the decrypted lo2 values.
        LocationMessage locationMessage = null;
        try {
            JSONObject msg = new JSONObject(rawMessage);

            // get the location object from JSON
            JSONObject locationJSON = msg.getJSONObject("lo2");

            // Also have sendTime value and messageId
            final String sendTimeString = msg.optString("sendTime", "0");

            // Set message id for internal database field
            final String sender = msg.optString("sender");

            final String messageId = makeConversationKey(sender, sendTimeString);

            final String uuid = msg.optString("resource");

            // Build message
            final MessageBuilder builder = new MessageBuilder()
                    .withInbound(true)
                    .withMessageId(messageId)
                    .withTimestamp(Long.parseLong(sendTimeString))
                    .withType(MessageType.LOCATION)
                    .withHidden(true)
                    .withSenderJid(sender)
                    .withContent(rawMessage)
                    .withStatus(messageStatus)
                    .withUuid(uuid);

            // Built before the fields are set, so a failure below still discards it through the
            // catch.
            locationMessage = new LocationMessage(builder.build());

            // assign values to message
            // The location fields arrive encrypted
                locationMessage.setTitle(AddressResolver.decryptValue(context, locationJSON.optString("fullAddress")));
                // Coordinates are decrypted and then parsed as doubles. A non-numeric result
                // throws NumberFormatException, which the JSONException handler does not catch.
                locationMessage.setLatitude(Double.parseDouble(AddressResolver.decryptValue(context, locationJSON.optString("latitude"))));
                locationMessage.setLongitude(Double.parseDouble(AddressResolver.decryptValue(context, locationJSON.optString("longitude"))));
                locationMessage.setAddress(AddressResolver.decryptValue(context, locationJSON.optString("name")));
                locationMessage.setVenue(AddressResolver.decryptValue(context, locationJSON.optString("phoneNumber")));
                locationMessage.setNotes(AddressResolver.decryptValue(context, locationJSON.optString("streetAddress")));
                locationMessage.setUrl(AddressResolver.decryptValue(context, locationJSON.optString("website")));
        } catch (JSONException e) {
            e.printStackTrace();
            // Clears any partly filled message, so JSON failures give null.
            locationMessage = null;
        }
        return locationMessage;
    }

    /**
     * Parse the rawMessage Json string and return an AdminCommand or null in case it is not a
     * proper admin message.
     *
     * @param rawMessage The message content
     * @return An {@link AdminCommand enum}
     */
    public static AdminCommand parseAdminType(final String rawMessage) {
        // Stays null, so an unknown adminType or malformed JSON returns null.
        AdminCommand type = null;

        try {
            final JSONObject json = new JSONObject(rawMessage);

            final JSONObject adminCommand = json.getJSONObject("lo2");
            final String adminType = adminCommand.getString("adminType");

            for (AdminCommand command : AdminCommand.values()) {
                // Returns the first AdminCommand whose command string exactly equals "adminType".
                if (command.command.equals(adminType)) {
                    return command;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return type;
    }
}
