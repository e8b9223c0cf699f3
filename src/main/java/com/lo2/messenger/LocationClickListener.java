/*
 * Opens LocationDetailsActivity when a location message is tapped. The coordinates given to the
 * constructor, along with several of the message's fields and its sender, go into the intent as
 * extras.
 */
package com.lo2.messenger;

import android.content.Intent;
import android.view.View;

import com.lo2.location.LocationDetailsActivity;
import com.lo2.e.message.LocationMessage;

class LocationClickListener implements View.OnClickListener {

    final LocationMessage message;
    final Double latitude;
    final Double longitude;
    final MessengerAdapter owner;

    LocationClickListener(MessengerAdapter owner, Double latitude, Double longitude, LocationMessage message) {
        this.owner = owner;
        this.latitude = latitude;
        this.longitude = longitude;
        this.message = message;
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent(owner.activity, LocationDetailsActivity.class);

        // The coordinates are boxed Doubles, so Java picks the Serializable overload of putExtra.
        // A null coordinate is stored as null rather than failing here.
        intent.putExtra("extra_latitude", latitude);
        intent.putExtra("extra_longitude", longitude);
        intent.putExtra("extra_name", message.getAddress());
        intent.putExtra("extra_address", message.getTitle());
        intent.putExtra("extra_phone", message.getVenue());
        intent.putExtra("extra_website", message.getUrl());
        intent.putExtra("extra_sender_id", message.getSenderJid());

        // Started from the owning adapter's activity, which also served as the intent's context.
        owner.activity.startActivity(intent);
    }
}
