package com.lo2.messenger;

import android.content.Intent;
import android.view.View;

import com.lo2.base.LifeOfTwo;
import com.lo2.e.message.ChatMessage;
import com.lo2.message.Message2;
import com.lo2.photos.ImageDetailActivity;

/**
 * Opens the photo of a chat message full screen. The message is handed over as the current chat,
 * which ImageDetailActivity reads for the favourite toggle.
 */
class PhotoMessageClickListener implements View.OnClickListener {

    final MessengerAdapter owner;
    final Message2 message;

    PhotoMessageClickListener(MessengerAdapter owner, Message2 message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        ChatMessage photoMessage = (ChatMessage) message;
        ((LifeOfTwo) owner.activity.getApplicationContext()).setCurrentChat(photoMessage);
        owner.activity.startActivity(new Intent(owner.activity, ImageDetailActivity.class)
                .putExtra("url", new String[] {photoMessage.getSenderId()})
                .putExtra("extra_pos", 0)
                .putExtra("extra_is_from_msgr", true));
    }
}
