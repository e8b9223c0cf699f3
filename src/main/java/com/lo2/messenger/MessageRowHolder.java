/*
 * Groups the child views of one messenger row, so that binding the row reaches them without
 * searching the view tree again.
 */
package com.lo2.messenger;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one messenger_row, looked up once in MessengerAdapter.bindRowViews.
 */
class MessageRowHolder {
    /**
     * One holder carries the photo, avatar, mood, status, system-message and untwyxt views side by
     * side.
     */
    ImageView messageImage, messageImageLoading, favoriteToggle, avatar, partnerAvatar, moodPic,
            moodCloudBg, messageStatus, messageStatus2, freezeBg, systemMsgAvatarMe,
            systemMsgAvatarPartner, twyxtIcon, favoriteMessageHeart, untwyxterAvatar;
    ProgressBar messageImageProgressBar;
    TextView messageTimestamp, messageText, moodText, messageStatusText, messageStatusText2,
            systemMsgText1, systemMsgText2, untwyxtMessage, untwyxtDate, locationSenderName;
    View messagePart, systemMsgPart, systemTapAvatar;
    LinearLayout partnershipAvatars, untwyxtCelebration;
}
