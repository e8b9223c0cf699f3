/*
 * Turns a MessageThread into chat rows for a ListView, one row per message, drawn from a single
 * reusable messenger_row layout. The thread comes from ChatDatabase through reloadThread() or
 * starts empty, and addMessage() and clear() swap it for a new MessageThread. getView() inflates a
 * row or reuses a recycled one, caches its child views in a MessageRowHolder, and then shows or
 * hides parts of it by message type, sender and status. Drawing a partner's message while
 * HomeActivity is current also marks it READ in the store and broadcasts a READ receipt to
 * PubnubService, once per message id. Changes reach the screen only after refresh() posts a
 * RefreshConversationRunnable to the UI thread, or after notifyDataSetChanged().
 */
package com.lo2.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo2.base.LifeOfTwo;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.database.ChatDatabase;
import com.lo2.imagecache.CacheCleaner;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.WindowUtils;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.StringUtils;
import com.lo2.message.Message2;
import com.lo2.message.MessageStatus;
import com.lo2.message.MessageThread;
import com.lo2.message.MessageType;
import com.lo2.e.message.BombMessage;
import com.lo2.e.message.ChatMessage;
import com.lo2.e.message.IceAction;
import com.lo2.e.message.IceMessage;
import com.lo2.e.message.LocationMessage;
import com.lo2.e.message.MoodMessage;
import com.lo2.e.message.StickerMessage;
import com.lo2.e.message.SystemMessage;
import com.lo2.messenger.emoticons.StickerInfo;
import com.lo2.mood.Mood;
import com.lo2.profile.ProfileSettingsActivity;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MessengerAdapter extends BaseAdapter {
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mma");

    /**
     * Passed by refresh() to refreshOnUiThread() when no message is to be selected.
     */
    public static final Integer NO_ID = null;

    public static final Integer ZERO_ID = 0;

    static final String TAG = MessengerAdapter.class.getSimpleName();

    /**
     * List that shows these rows.
     */
    final ListView listView;
    /**
     * Supplies the inflater, resources, preferences and application object, and sends the receipt
     * broadcasts.
     */
    final Activity activity;
    /**
     * Messages being shown; getCount() and getMessage() read it directly, so it must never be
     * null. Each constructor, reloadThread() and clear() set it to a non-null thread.
     */
    MessageThread thread;
    /**
     * Source of reloadThread() and the target of status updates for read receipts.
     */
    ChatDatabase store;
    /**
     * 12dp in pixels: the top padding of every row, the bottom padding of the last row, and the
     * unit of the spank image padding.
     */
    private int bubblePadding;
    /**
     * 5dp in pixels, used as the left and right padding of each row.
     */
    private int smallPadding;
    /**
     * When false, photo rows get no favorite toggle listener and chat rows get no double-tap
     * gesture listener.
     */
    private boolean favoritesEnabled;

    // Set while a system row is drawn; its status views stay hidden
    private boolean hideStatusViews = false;

    // Ids of partner messages already marked READ by this adapter
    private final Set<Object> readReceiptIds = new HashSet<Object>();

    /**
     * Attached in bindRowViews() to the user's own avatar, and in system rows to the avatars and
     * partnershipAvatars.
     */
    private View.OnClickListener avatarClickListener =
            new ProfileSettingsClickListener(this);

    /**
     * Default click handler for rows, message bubbles and the partner avatar; getView() puts it
     * back on every row before any type-specific listener replaces it.
     */
    private View.OnClickListener messageClickListener =
            new KeyboardDismissClickListener(this);

    /**
     * Used by the main chat screen: it loads the stored recent thread at once and enables
     * favorites. The cast in applyDimension truncates, so at density 1.5 the 12dp becomes 18px and
     * the 5dp becomes 7px (7.5 cut down).
     */
    public MessengerAdapter(Activity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;

        LifeOfTwo application = (LifeOfTwo) activity.getApplicationContext();
        application.getPubNubClient();
        this.store = ChatDatabase.newInstance(this.activity);
        reloadThread();
        this.bubblePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
        this.smallPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics());
        this.favoritesEnabled = true;
    }

    /**
     * Keepsake screen variant: it starts with an empty thread named "none" rather than reading the
     * store, and turns favorites off.
     */
    public MessengerAdapter(KeepsakeActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
        this.store = ChatDatabase.newInstance(this.activity);
        this.bubblePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
        this.smallPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics());
        thread = MessageThread.create("none", null, null);
        this.favoritesEnabled = false;
    }

    /**
     * Messages-of-the-day variant: it starts from the same empty "none" thread but keeps favorites
     * on. The caller fills it through addMessage().
     */
    public MessengerAdapter(MessagesOfTheDayActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
        this.store = ChatDatabase.newInstance(this.activity);
        this.bubblePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
        this.smallPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics());
        thread = MessageThread.create("none", null, null);
        this.favoritesEnabled = true;
    }

    /**
     * Replaces the thread with store.getRecentThread(0). When the store returns null, an empty
     * "ALL_THREAD" thread is used, so getCount() still works. It does not notify the list itself.
     */
    public void reloadThread() {
        Log.v("statuss", "refreshThread");
        thread = store.getRecentThread(0);
        if (thread == null) {
            thread = MessageThread.create("ALL_THREAD", null, null);
        }
    }

    @Override
    public int getCount() {
        return thread.getMessageCount();
    }

    @Override
    public Object getItem(int pos) {
        return getMessage(pos);
    }

    public Message2 getMessage(int pos) {
        return thread.getMessage(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids are not stable when messages are added or the
        // thread is reloaded.
        return pos;
    }

    /**
     * Builds one row in fixed stages: reuse or inflate the row, reset what a recycled row may
     * carry over (layout rules, listeners, visibility), fill in the parts for the message type,
     * send a read receipt or pick a status icon, and apply the status-hiding flag last. Each
     * return of new View(activity) gives an untagged view, so the branch at the recycled-view
     * check must inflate again when such a view comes back.
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        MessengerAdapter inst = this;
        String statusText = "";
        MoodMessage moodMsg;
        int statusIcon = 0;

        final boolean isTextMessage;
        // A null message gets an empty placeholder view before any inflation is done.
        if (getMessage(pos) == null) {
            return new View(activity);
        }
        MessageType msgType = getMessage(pos).getType();
        // Only CHAT and BOMB messages use the text bubble; every other type goes through the
        // switch further down.
        switch (msgType) {
            case CHAT:
            case BOMB:
                isTextMessage = true;
                break;
            default:
                isTextMessage = false;
                break;
        }

        MessageRowHolder rowHolder;
        // View-holder pattern: findViewById runs once per inflated row, and the holder is kept in
        // the view's tag.
        if (view == null) {
            LayoutInflater inflter = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowHolder = new MessageRowHolder();
            view = inflter.inflate(R.layout.messenger_row, parent, false);
            bindRowViews(rowHolder, view);
            view.setTag(rowHolder);
        } else {
            rowHolder = (MessageRowHolder) view.getTag();
            // A recycled view with no tag is one of the empty placeholders returned earlier, so a
            // proper row is inflated in its place.
            if (rowHolder == null) {
                LayoutInflater inflter = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowHolder = new MessageRowHolder();
                view = inflter.inflate(R.layout.messenger_row, parent, false);
                bindRowViews(rowHolder, view);
                view.setTag(rowHolder);
            }
        }
        Message2 message = getMessage(pos);
        if (message == null) {
            return new View(activity);
        }
        MessageRowHolder holder = rowHolder;
        // The flag is a field shared by all rows, so it is cleared for each row. Otherwise a
        // system row would hide the status views of the next row drawn.
        hideStatusViews = false;

        if (pos == getCount() - 1) {
            Log.v("statuss", pos + ": " + message.getStatus());
        }

        view.setVisibility(View.VISIBLE);
        // Layout params are set again on every call, so a recycled row gets back full width.
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int paddingTop = bubblePadding;
        // Only the last row gets bottom padding. At density 2, a row at position 4 of 5 gets 24px
        // at top and bottom, while earlier rows get 24px at top and 0 at the bottom.
        int paddingBottom = (pos == getCount() - 1) ? bubblePadding : 0;

        view.setPadding(smallPadding, paddingTop, smallPadding, paddingBottom);
        final boolean isFromCurrentUser = message.isFromCurrentUser(activity);
        // lp belongs to the sender's avatar. RelativeLayout rules stay on recycled views, so each
        // branch below clears the opposing rules with addRule(verb, 0) before it adds its own.
        RelativeLayout.LayoutParams lp = isFromCurrentUser ? (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams() : (RelativeLayout.LayoutParams) holder.partnerAvatar.getLayoutParams();
        RelativeLayout.LayoutParams heartLp = (RelativeLayout.LayoutParams) holder.favoriteMessageHeart.getLayoutParams();
        // On the user's own messages the favorite heart sits left of the timestamp; on the
        // partner's it sits right of the status icon. The 0 removes the rule left over from the
        // other side.
        if (isFromCurrentUser) {
            heartLp.addRule(RelativeLayout.LEFT_OF, R.id.messageTimestamp);
            heartLp.addRule(RelativeLayout.RIGHT_OF, 0);
        } else {
            heartLp.addRule(RelativeLayout.RIGHT_OF, R.id.messageStatus);
            heartLp.addRule(RelativeLayout.LEFT_OF, 0);
        }

        // Text, ice, smooch, kiss and location rows centre the avatar vertically.
        if (isTextMessage || message.getType() == MessageType.ICE ||
                message.getType() == MessageType.SMOOCH ||
                message.getType() == MessageType.KISS ||
                message.getType() == MessageType.LOCATION) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);

            // Smooch and kiss rows show both avatars (see that case below), so the other avatar
            // gets the same centring.
            if (message.getType() == MessageType.SMOOCH || message.getType() == MessageType.KISS) {
                RelativeLayout.LayoutParams lp2 = isFromCurrentUser ?
                        (RelativeLayout.LayoutParams) holder.partnerAvatar.getLayoutParams() :
                        (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams();
                lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lp2.addRule(RelativeLayout.CENTER_VERTICAL);
                ImageView imageView = isFromCurrentUser ? holder.partnerAvatar : holder.avatar;
                imageView.setLayoutParams(lp2);
            }
        } else {
            // Spank rows pin the avatar to the top. Mood, sticker and system rows pin it to the
            // bottom.
            if (message.getType() == MessageType.SPANK) {
                lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }

        // Shared parts are reset to their default state before the type-specific code runs.
        holder.messagePart.setVisibility(View.VISIBLE);
        holder.systemMsgPart.setVisibility(View.GONE);
        holder.favoriteMessageHeart.setLayoutParams(heartLp);
        holder.locationSenderName.setVisibility(View.GONE);


        // Only the sender's avatar is shown. The smooch/kiss case later makes both visible.
        if (isFromCurrentUser) {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.partnerAvatar.setVisibility(View.GONE);
            holder.avatar.setLayoutParams(lp);
        } else {
            holder.partnerAvatar.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.GONE);
            holder.partnerAvatar.setLayoutParams(lp);
        }

        // Both avatars are loaded on every call, whichever one is visible.
        ProfileSettingsActivity.loadAvatar(activity, true, holder.avatar);
        ProfileSettingsActivity.loadAvatar(activity, false, holder.partnerAvatar);

        // The timestamp is always filled in; it is made visible only for text and mood rows, near
        // the end of this method.
        holder.messageTimestamp.setText(DateHelper.formatRelativeTime(message.getTimestamp(), activity));
        holder.messageText.setGravity(Gravity.TOP);
        // Touch and click listeners are reset here because a recycled row may still hold the
        // gesture, resend or favorite listener of the message it showed before.
        view.setOnTouchListener(null);
        view.setOnClickListener(messageClickListener);
        holder.favoriteMessageHeart.setVisibility(View.GONE);
        holder.messagePart.setOnTouchListener(null);
        holder.messagePart.setOnClickListener(messageClickListener);
        holder.messagePart.refreshDrawableState();

        if (isTextMessage) {
            Spannable text = null;
            String senderId = null;
            
            // Only CHAT supplies a sender id. BOMB text is wrapped in a SpannableString, so
            // senderId stays null and a bomb always renders as plain text.
            if(msgType == MessageType.CHAT) {
            	text = ((ChatMessage) message).getText();
            	senderId = ((ChatMessage) message).getSenderId();
            }
            else {
            	text = new SpannableString(((BombMessage) message).getText());
            }

            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(text);

            // A chat message with a non-null getSenderId() is drawn as a photo row, and that value
            // is the key passed to CacheCleaner.loadImage. With a blank caption the bubble is
            // INVISIBLE, not GONE, so it still takes up layout space.
            if (senderId != null) {
                if (text.toString().trim().equals("")) {
                    holder.messagePart.setVisibility(View.INVISIBLE);
                }
                holder.messageImage.setVisibility(View.VISIBLE);
                holder.messageImageLoading.setVisibility(View.VISIBLE);
                holder.messageImageProgressBar.setVisibility(View.VISIBLE);
                holder.favoriteToggle.setVisibility(View.VISIBLE);

                // The image is loaded at HomeActivity.screenWidth; this adapter and the progress
                // bar are handed to the loader as well.
                CacheCleaner.loadImage(holder.messageImage, senderId, android.R.color.transparent, HomeActivity.screenWidth, inst, holder.messageImageProgressBar);
                holder.messageImage.setOnClickListener(new PhotoMessageClickListener(this, message));
                holder.favoriteToggle.setImageResource(message.isRead() ? R.drawable.photo_favorite_on : R.drawable.photo_favorite_off);
                // With favorites disabled, no listener is attached in this branch.
                if (favoritesEnabled) {
                    holder.favoriteToggle.setOnClickListener(new FavoriteClickListener(this, senderId, (ChatMessage) message, holder.favoriteToggle));
                }
            } else {
                holder.messageImage.setVisibility(View.GONE);
                holder.messageImageLoading.setVisibility(View.GONE);
                holder.messageImageProgressBar.setVisibility(View.GONE);
                holder.favoriteToggle.setVisibility(View.GONE);

                // Plain chat messages that are READ or DELIVERED show the favorite heart. With
                // favorites on, a GestureTouchListener replaces the click listeners on both the
                // row and the bubble.
                if (msgType == MessageType.CHAT
                        && (message.getStatus() == MessageStatus.READ || message.getStatus() == MessageStatus.DELIVERED)) {
                    if (favoritesEnabled) {
                        GestureTouchListener listener = new GestureTouchListener(this, (ChatMessage) message, holder.favoriteMessageHeart);
                        view.setOnTouchListener(listener);
                        holder.messagePart.setOnTouchListener(listener);
                        holder.messagePart.setOnClickListener(null);
                    }
                    // The row's click listener is cleared here even when favorites are off.
                    view.setOnClickListener(null);
                    holder.favoriteMessageHeart.setVisibility(View.VISIBLE);
                    holder.favoriteMessageHeart.setImageResource(message.isRead() ? R.drawable.favorite_message_heart_on : R.drawable.favorite_message_heart_off);
                }
            }
            // CHAT messages use the normal bubbles and BOMB messages the urgent ones. The user's
            // own chat bubble gets a right padding twice the left: at density 2 that is 30px left
            // and 60px right, and the top and bottom keep their current values.
            if (msgType == MessageType.CHAT) {
                holder.messagePart.setBackgroundResource(isFromCurrentUser ? R.drawable.messenger_bubble_me : R.drawable.messenger_bubble_them);
                if (isFromCurrentUser) {
                    int paddingTop2 = holder.messagePart.getPaddingTop();
                    int paddingBottom2 = holder.messagePart.getPaddingBottom();

                    int paddingLeft = WindowUtils.dpToPx(activity, 15.0F);
                    int paddingRight = paddingLeft * 2;

                    holder.messagePart.setPadding(paddingLeft, paddingTop2, paddingRight, paddingBottom2);
                }
            } else {
                holder.messagePart.setBackgroundResource(isFromCurrentUser ? R.drawable.urgent_messenger_bubble_me : R.drawable.urgent_messenger_bubble_them);
            }
            // Mood, sticker and ice parts are hidden, since a recycled row may have shown them.
            holder.moodText.setVisibility(View.GONE);
            holder.moodPic.setVisibility(View.GONE);
            holder.moodCloudBg.setVisibility(View.GONE);
            holder.freezeBg.setVisibility(View.GONE);
        } else {
            switch (message.getType()) {
                // Mood rows reuse moodPic and moodText, set the picture to 50dp wide and centred,
                // drop the bubble background, and show a cloud drawn for the sender's side.
                case MOOD:
                    moodMsg = (MoodMessage) message;
                    Mood mood = moodMsg.getMood();
                    holder.moodText.setText(mood.titleRes);
                    holder.moodPic.setImageResource(mood.iconRes);
                    RelativeLayout.LayoutParams moodPicLp = (RelativeLayout.LayoutParams) holder.moodPic.getLayoutParams();
                    RelativeLayout.LayoutParams moodTextLp = (RelativeLayout.LayoutParams) holder.moodText.getLayoutParams();
                    moodPicLp.width = WindowUtils.dpToPx(activity, 50.0F);
                    moodPicLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    moodTextLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    holder.moodText.setVisibility(View.VISIBLE);
                    holder.moodPic.setVisibility(View.VISIBLE);
                    holder.freezeBg.setVisibility(View.GONE);
                    holder.messagePart.setBackgroundResource(0);
                    holder.moodCloudBg.setImageResource(isFromCurrentUser ? R.drawable.messenger_mood_cloud_me : R.drawable.messenger_mood_cloud_them);
                    holder.moodCloudBg.setVisibility(View.VISIBLE);
                    break;
                // Sticker rows reuse the mood views with an 80dp picture, and show neither bubble
                // nor cloud.
                case STICKER:
                    StickerMessage stickerMsg = (StickerMessage) message;
                    StickerInfo sticker = stickerMsg.getSticker();
                    holder.moodText.setText(sticker.nameRes);
                    holder.moodPic.setImageResource(sticker.imageRes);
                    RelativeLayout.LayoutParams stickerPicLp = (RelativeLayout.LayoutParams) holder.moodPic.getLayoutParams();
                    RelativeLayout.LayoutParams stickerTextLp = (RelativeLayout.LayoutParams) holder.moodText.getLayoutParams();
                    stickerPicLp.width = WindowUtils.dpToPx(activity, 80.0F);

                    holder.moodText.setVisibility(View.VISIBLE);
                    holder.moodPic.setVisibility(View.VISIBLE);
                    holder.freezeBg.setVisibility(View.GONE);
                    holder.messagePart.setBackgroundResource(0);
                    holder.moodCloudBg.setVisibility(View.GONE);
                    break;
                // Only the ICE action sets up the freeze image; for other actions no view is
                // changed in this case.
                case ICE:
                    IceMessage icemsg = (IceMessage) message;
                    if (icemsg.getAction() == IceAction.ICE) {
                        holder.moodText.setVisibility(View.GONE);
                        holder.moodPic.setVisibility(View.GONE);
                        holder.messagePart.setBackgroundResource(0);
                        holder.moodCloudBg.setVisibility(View.GONE);
                        holder.freezeBg.setVisibility(View.VISIBLE);
                        holder.freezeBg.setImageResource(isFromCurrentUser ? R.drawable.messenger_row_freeze_me : R.drawable.messenger_row_freeze_them);
                        holder.freezeBg.setPadding(0, 0, 0, 0);
                    }
                    break;
                // Smooch and kiss rows show a fixed kiss image in the cloud view, and make both
                // avatars visible, which overrides the single-avatar choice made above.
                case SMOOCH:
                case KISS:
                	holder.moodText.setVisibility(View.GONE);
                    holder.moodPic.setVisibility(View.GONE);
                    holder.messagePart.setBackgroundResource(0);
                    holder.moodCloudBg.setImageResource(R.drawable.kiss_activity);
                    holder.moodCloudBg.setVisibility(View.VISIBLE);
                    holder.freezeBg.setVisibility(View.GONE);
                	holder.avatar.setVisibility(View.VISIBLE);
                    holder.partnerAvatar.setVisibility(View.VISIBLE);
                    break;
                // System rows swap the message part for systemMsgPart and hide all avatars and
                // decoration.
                case SYSTEM:
                    holder.systemMsgPart.setVisibility(View.VISIBLE);
                    holder.messagePart.setVisibility(View.GONE);
                    holder.moodText.setVisibility(View.GONE);
                    holder.moodPic.setVisibility(View.GONE);
                    holder.moodCloudBg.setVisibility(View.GONE);
                    holder.freezeBg.setVisibility(View.GONE);
                    holder.partnerAvatar.setVisibility(View.GONE);
                    holder.avatar.setVisibility(View.GONE);

                    final LifeOfTwo app = (LifeOfTwo) activity.getApplicationContext();
                    final UserProfile userProfile = app.getProfile();
                    // This sets the flag checked at the end of getView, so status views are
                    // hidden on this row.
                    hideStatusViews = true;
                    String date = DateFormat.format(
                            activity.getString(R.string.profile_date_format),
                            DateHelper.fromDisplayZone(new Date(message.getTimestamp() / 10000))).toString();
                    holder.systemMsgText1.setVisibility(View.VISIBLE);
                    switch (((SystemMessage) message).getSystemType()) {
                        // The partnered header shows both names, partner first, read from the
                        // "Twyxt" preferences. With neither name stored it reads "Partner & Me".
                        case SYSTEM_TYPE_PARTNERED: {
                            holder.systemMsgText1.setPadding(0, 0, 0, 0);
                            holder.systemMsgText1.setText(activity.getString(R.string.system_twyxting_since) + " " + date);

                            SharedPreferences prefs = activity.getSharedPreferences(
                                    "Twyxt", Context.MODE_PRIVATE);
                            String userDispName = prefs.getString("userDisplayName", "Me");
                            String partnerDispName = prefs.getString("partnerDisplayName", "Partner");
                            
                            holder.systemMsgText2.setText(partnerDispName + " & " + userDispName);
                           
                            holder.systemMsgText2.setVisibility(View.VISIBLE);

                            ProfileSettingsActivity.loadAvatar(activity, true, holder.systemMsgAvatarMe);
                            ProfileSettingsActivity.loadAvatar(activity, false, holder.systemMsgAvatarPartner);
                            holder.untwyxtCelebration.setVisibility(View.GONE);
                            holder.systemMsgAvatarMe.setOnClickListener(avatarClickListener);
                            holder.systemMsgAvatarMe.setVisibility(View.VISIBLE);
                            holder.systemMsgAvatarPartner.setVisibility(View.VISIBLE);
                            holder.systemTapAvatar.setVisibility(View.VISIBLE);
                            holder.partnershipAvatars.setOnClickListener(avatarClickListener);
                            break;
                        }
                        // Untwyxt rows compare the sender jid with the stored user uuid to choose
                        // the wording and which avatar to load. An empty display name falls back
                        // to "your partner." or "Your partner". camera_icon is looked up by id
                        // here because the holder does not cache it.
                        case SYSTEM_TYPE_UNTWYXT: {
                            holder.untwyxtCelebration.setVisibility(View.VISIBLE);
                            holder.untwyxtDate.setText(date);
                            String myDeviceUuid = TwyxtPrefs.getUserUuid(activity);
                            String senderUuid = message.getSenderJid();
                            if (senderUuid.equals(myDeviceUuid)) {
                                holder.untwyxtMessage.setText("You are untwyxted with " +
                                        StringUtils.defaultIfEmpty(getDisplayName(message.getRecipientJid()), "your partner."));
                                ProfileSettingsActivity.loadAvatar(activity, true, holder.untwyxterAvatar);
                            } else {
                                holder.untwyxtMessage.setText(StringUtils.defaultIfEmpty(getDisplayName(senderUuid), "Your partner") + " has untwyxted with you.");
                                ProfileSettingsActivity.loadAvatar(activity, false, holder.untwyxterAvatar);
                            }
                            holder.systemMsgText1.setVisibility(View.GONE);
                            holder.systemMsgText2.setVisibility(View.GONE);
                            holder.systemMsgAvatarMe.setVisibility(View.GONE);
                            holder.systemMsgAvatarPartner.setVisibility(View.GONE);
                            holder.systemTapAvatar.setVisibility(View.GONE);
                            holder.systemMsgAvatarMe.setVisibility(View.GONE);
                            holder.systemMsgAvatarPartner.setVisibility(View.GONE);
                            holder.systemTapAvatar.setVisibility(View.GONE);
                            holder.messageStatus.setVisibility(View.GONE);
                            holder.twyxtIcon.setVisibility(View.GONE);
                            view.findViewById(R.id.camera_icon).setVisibility(View.GONE);
                            break;
                        }
                        // The welcome row is drawn only at position 0; anywhere else it becomes an
                        // empty untagged placeholder.
                        case SYSTEM_TYPE_REGISTER: {
                            if (pos != 0) {
                                return new View(activity);
                            }
                            // The profile stores seconds since epoch, so a stored "100" gives
                            // 100000 ms. A missing, empty or "null" value leaves 0 and an empty
                            // date string, while a non-numeric value makes Long.parseLong throw
                            // NumberFormatException.
                            long accountCreationDate = 0;
                            if (userProfile != null && userProfile.getDateCreated() != null &&
                                    !userProfile.getDateCreated().equals("") &&
                                    !userProfile.getDateCreated().equals("null")) {
                                // Date in the profile is in seconds since epoch, so multiply by 1000 to get millis since epoch
                                accountCreationDate = Long.parseLong(userProfile.getDateCreated()) * 1000L;
                            }
                            String dateString = accountCreationDate == 0 ? "" : DateFormat.format(
                                    activity.getString(R.string.profile_date_format),
                                    new Date(accountCreationDate)).toString();
                            ProfileSettingsActivity.loadAvatar(activity, true, holder.systemMsgAvatarMe);
                            holder.systemMsgText1.setPadding(0, bubblePadding, 0, 0);
                            holder.systemMsgText1.setText(activity.getString(R.string.system_welcome) + " " + dateString);
                            holder.systemMsgText2.setText(R.string.system_waiting_for_squeeze);
                            holder.systemMsgText2.setVisibility(View.VISIBLE);
                            holder.systemMsgAvatarMe.setVisibility(View.VISIBLE);
                            holder.untwyxtCelebration.setVisibility(View.GONE);
                            holder.systemMsgAvatarPartner.setVisibility(View.GONE);
                            holder.systemTapAvatar.setVisibility(View.VISIBLE);
                            holder.messageStatus.setVisibility(View.GONE);
                            holder.twyxtIcon.setVisibility(View.GONE);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                // Spank rows use a wider padding on the sender's side. With bubblePadding at 24px,
                // the user's own spank gets 192px left and 96px right; the partner's gets the
                // reverse.
                case SPANK:
                    holder.moodText.setVisibility(View.GONE);
                    holder.moodPic.setVisibility(View.GONE);
                    holder.messagePart.setBackgroundResource(0);
                    holder.moodCloudBg.setVisibility(View.GONE);
                    holder.freezeBg.setVisibility(View.VISIBLE);
                    holder.freezeBg.setImageResource(isFromCurrentUser ? R.drawable.spank_sent : R.drawable.spank_received);
                    int paddingLeft = bubblePadding * (isFromCurrentUser ? 8 : 4);
                    int paddingRight = bubblePadding * (isFromCurrentUser ? 4 : 8);
                    holder.freezeBg.setPadding(paddingLeft, 0, paddingRight, 0);
                    break;
                // Location rows hide the bubble but keep messageImage for a static map. The label
                // reads "You" when the sender jid matches the stored user uuid, and the partner's
                // display name otherwise.
                case LOCATION:
                	holder.messagePart.setVisibility(View.INVISIBLE);
                	holder.messageImage.setVisibility(View.VISIBLE);
                	holder.locationSenderName.setVisibility(View.VISIBLE);
                	String senderName = !message.getSenderJid().equals(TwyxtPrefs.getUserUuid(activity)) ?
                			TwyxtPrefs.getPartnerDisplayName(activity) : "You";
                    holder.locationSenderName.setText(senderName);
                    Double lat = ((LocationMessage) message).getLatitude();
                    Double lon = ((LocationMessage) message).getLongitude();
                    LocationMessage msg = (LocationMessage) message;
                    holder.messageImage.setOnClickListener(new LocationClickListener(inst, lat, lon, msg));
                    // The coordinates are concatenated as Double values, so a null latitude or
                    // longitude would appear as the text "null" in the request.
                    String mapURL ="http://maps.googleapis.com/maps/" +
                    		"api/staticmap?zoom=18&size=560x240&markers=size:mid|color:red|" +
                    		lat + "," + lon + "&sensor=false";
                    // Picasso loads the map image asynchronously into messageImage.
                    Picasso.with(activity).load(mapURL).into(holder.messageImage);
                    holder.moodText.setVisibility(View.GONE);
                    holder.moodPic.setVisibility(View.GONE);
                    holder.freezeBg.setVisibility(View.GONE);
                    holder.moodCloudBg.setVisibility(View.GONE);
                	break;
                // Unknown types are logged and replaced by an empty untagged view, so nothing
                // after this switch runs for them.
                default:
                    Log.e(TAG, "Not supported message type found inside thread." + message.getType());
                    return new View(activity);
            }
            // Non-text rows hide the text and photo parts. Location rows keep messageImage,
            // because their map is drawn there.
            holder.messageText.setVisibility(View.GONE);
            if(message.getType() != MessageType.LOCATION) {
            	holder.messageImage.setVisibility(View.GONE);
            }
            holder.messageImageLoading.setVisibility(View.GONE);
            holder.messageImageProgressBar.setVisibility(View.GONE);
            holder.favoriteToggle.setVisibility(View.GONE);
        }

        // The colour is reset to grey, since an UNSENT row may have turned it red.
        holder.messageStatusText.setTextColor(Color.GRAY);
        // Read receipts go out only for the partner's messages and only while HomeActivity is the
        // current activity. HashSet.add returns false for an id already seen, so each id is marked
        // and broadcast at most once per adapter, however often the row is redrawn on scroll. Only
        // the stored status changes here, by id.
        if (!isFromCurrentUser) {
            if (((LifeOfTwo) activity.getApplicationContext()).getCurrentActivity() instanceof HomeActivity) {
                if ((message.getStatus() == MessageStatus.DELIVERED || message.getStatus() == MessageStatus.SENT)
                        && readReceiptIds.add(message.getMessageId())) {
                    store.updateMessageStatus(message.getMessageId(), MessageStatus.READ);

                    // The receipt carries the "userUUID" preference, which is an empty string when
                    // unset.
                    SharedPreferences prefs = activity.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
                    String uuid = prefs.getString("userUUID", "");
                    String payload = MessageCodec.buildReceiptMessage(MessageStatus.READ, uuid, message);
                    // The receipt is not sent from here: it is broadcast to PubnubService with its
                    // JSON body, payload type and NOTIF_CHANNEL as the publish channel.
                    activity.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
                            .putExtra("jsonBody", payload)
                            .putExtra("payloadType", FeedItemType.RECEIPT.name())
                            .putExtra("publishChannel", PubnubChannel.NOTIF_CHANNEL.channelName));
                    Log.v(TAG, "Sending delivery receipt READ");
                }
            }
        } else {
            // For the user's own messages the status picks the icon and label. SENDING leaves the
            // icon at 0. UNSENT and UNPARTNERED both show the failed icon and turn a tap on the
            // bubble into a resend. READ and any other value fall to "seen".
            switch (message.getStatus()) {
                case SENT:
                case DELIVERED:
                    statusIcon = R.drawable.messenger_icon_sent;
                    statusText = activity.getString(R.string.message_sent);
                    break;
                case UNSENT:
                    statusIcon = R.drawable.messenger_icon_failed;
                    statusText = activity.getString(R.string.message_failed);
                    holder.messagePart.setOnClickListener(new ResendClickListener(inst, message));
                    holder.messageStatusText.setTextColor(Color.RED);
                    break;
                case SENDING:
                    statusText = activity.getString(R.string.message_sending);
                    break;
                case UNPARTNERED:
                    statusIcon = R.drawable.messenger_icon_failed;
                    statusText = activity.getString(R.string.message_unpartnered);
                    holder.messagePart.setOnClickListener(new ResendClickListener(inst, message));
                    break;
                default:
                    statusIcon = R.drawable.messenger_icon_seen;
                    statusText = activity.getString(R.string.message_seen);
                    break;
            }
        }
        // A statusIcon of 0 passed to setImageResource clears the image.
        holder.messageStatus.setImageResource(statusIcon);
        holder.messageStatusText.setText(statusText);

        // The inline status under the bubble shows only for failed messages of the user's own, and
        // only when the row is text or a sticker whose status is UNSENT or UNPARTNERED.
        boolean stickerRetry = (msgType == MessageType.STICKER && (message.getStatus() == MessageStatus.UNPARTNERED || message.getStatus() == MessageStatus.UNSENT));
        boolean showStatus = statusIcon == R.drawable.messenger_icon_failed && isFromCurrentUser && (isTextMessage || stickerRetry);
        holder.messageStatus.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        holder.messageStatusText.setVisibility(showStatus ? View.VISIBLE : View.GONE);

        // Only text and mood rows show the timestamp.
        holder.messageTimestamp.setVisibility(isTextMessage || msgType == MessageType.MOOD ? View.VISIBLE : View.GONE);

        // The last row, when it is the user's own and has not failed, shows its status again as a
        // footer. A SENDING message at the end shows the "sending" text with no image.
        if (isFromCurrentUser && pos == getCount() - 1 && statusIcon != R.drawable.messenger_icon_failed) {
            holder.messageStatus2.setVisibility(View.VISIBLE);
            holder.messageStatusText2.setVisibility(View.VISIBLE);

            if (statusIcon == 0) {
                holder.messageStatus2.setImageDrawable(null);
            } else {
                holder.messageStatus2.setImageResource(statusIcon);
            }

            holder.messageStatusText2.setText(statusText);
        } else {
            holder.messageStatus2.setVisibility(View.GONE);
            holder.messageStatusText2.setVisibility(View.GONE);
        }

        // A system row shows no status.
        if (hideStatusViews) {
            holder.messageStatus.setVisibility(View.GONE);
            holder.messageStatusText.setVisibility(View.GONE);
            holder.messageStatus2.setVisibility(View.GONE);
            holder.messageStatusText2.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Looks up the partner's first name for a jid from the application's profile.
     */
    private String getDisplayName(String senderUuid) {
        LifeOfTwo application = (LifeOfTwo) activity.getApplicationContext();
        UserProfile profile = application.getProfile();
        return profile.getPartnerFirstName(senderUuid);
    }

    /**
     * Runs once per inflated row. The avatar listeners are attached here and not in getView(), so
     * they stay on the view when it is recycled.
     */
    private void bindRowViews(MessageRowHolder rowHolder, View view) {
        rowHolder.messageImage = (ImageView) view.findViewById(R.id.messageImage);
        rowHolder.messageImageLoading = (ImageView) view.findViewById(R.id.messageImageLoading);
        rowHolder.messageImageProgressBar = (ProgressBar) view.findViewById(R.id.messageImageProgressBar);
        rowHolder.favoriteToggle = (ImageView) view.findViewById(R.id.favoriteToggle);

        rowHolder.messageTimestamp = (TextView) view.findViewById(R.id.messageTimestamp);
        rowHolder.avatar = (ImageView) view.findViewById(R.id.messageAvatar);
        rowHolder.partnerAvatar = (ImageView) view.findViewById(R.id.messageAvatarPartner);
        rowHolder.avatar.setOnClickListener(avatarClickListener);
        rowHolder.partnerAvatar.setOnClickListener(messageClickListener);
        rowHolder.messageText = (TextView) view.findViewById(R.id.messageText);
        rowHolder.moodText = (TextView) view.findViewById(R.id.moodText);
        rowHolder.moodPic = (ImageView) view.findViewById(R.id.moodPic);
        rowHolder.moodCloudBg = (ImageView) view.findViewById(R.id.moodCloudBg);
        rowHolder.messageStatus = (ImageView) view.findViewById(R.id.messageStatus);
        rowHolder.messageStatusText = (TextView) view.findViewById(R.id.messageStatusText);
        rowHolder.messageStatus2 = (ImageView) view.findViewById(R.id.messageStatus2);
        rowHolder.messageStatusText2 = (TextView) view.findViewById(R.id.messageStatusText2);
        rowHolder.messagePart = (View) view.findViewById(R.id.messagePart);
        rowHolder.freezeBg = (ImageView) view.findViewById(R.id.freezeBg);

        rowHolder.systemMsgPart = (View) view.findViewById(R.id.systemMsgPart);
        rowHolder.systemMsgText1 = (TextView) view.findViewById(R.id.systemMsgText1);
        rowHolder.systemMsgText2 = (TextView) view.findViewById(R.id.systemMsgText2);
        rowHolder.systemMsgAvatarMe = (ImageView) view.findViewById(R.id.systemMsgAvatarMe);
        rowHolder.systemMsgAvatarPartner = (ImageView) view.findViewById(R.id.systemMsgAvatarPartner);
        rowHolder.twyxtIcon = (ImageView) view.findViewById(R.id.system_msg_twyxt_icon);
        rowHolder.systemTapAvatar = (View) view.findViewById(R.id.systemTapAvatar);
        rowHolder.partnershipAvatars = (LinearLayout) view.findViewById(R.id.partnershipAvatars);
        rowHolder.favoriteMessageHeart = (ImageView) view.findViewById(R.id.favorite_message_heart);
        rowHolder.untwyxtCelebration = (LinearLayout) view.findViewById(R.id.untwyxt_celebration);
        rowHolder.untwyxterAvatar = (ImageView) view.findViewById(R.id.untwyxter_avatar);
        rowHolder.untwyxtMessage = (TextView) view.findViewById(R.id.untwyxt_message);
        rowHolder.untwyxtDate = (TextView) view.findViewById(R.id.untwyxt_date);
        rowHolder.locationSenderName = (TextView) view.findViewById(R.id.location_sender_name);
    }

    /**
     * Redraws with no message selected.
     */
    public void refresh() {
        refreshOnUiThread(NO_ID);
    }

    /**
     * Posts the refresh to the UI thread, so it may be called from any thread; nothing happens
     * when activity is null.
     */
    public void refreshOnUiThread(Integer selectedMessageId) {
        if (activity != null)
            activity.runOnUiThread(new RefreshConversationRunnable(this, selectedMessageId));
    }

    /**
     * Replaces the thread with the one withMessage returns, and ignores null. The list is not
     * notified, so refresh() must follow for the new row to appear.
     */
    public void addMessage(Message2 message) {
        if (message != null) {
            thread = thread.withMessage(message);
        }
    }

    /**
     * This runs only when the adapter is shown in KeepsakeActivity. It reloads and redraws the
     * object returned by the home activity's getMessageAdapter(), when both exist.
     */
    final void refreshHostList() {
        // The adapter on the home screen is reached through the application, and each step is
        // checked for null before it is used.
        if (activity instanceof KeepsakeActivity) {
            LifeOfTwo application = (LifeOfTwo) activity.getApplicationContext();
            if (application.getHomeActivity() != null) {
                if (application.getHomeActivity().getMessageAdapter() != null) {
                    application.getHomeActivity().getMessageAdapter().reloadThread();
                    application.getHomeActivity().getMessageAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Empties the list by installing a new "none" thread. Like addMessage(), it needs a refresh to
     * update the screen.
     */
    public void clear() {
        thread = MessageThread.create("none", null, null);
    }
}
