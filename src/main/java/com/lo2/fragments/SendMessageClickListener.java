/*
 * Send button handler. It checks that no refresh is running and the network is available, and
 * rejects an empty send. It then either queues the text for MessageSendHandler or starts
 * processing the attached camera photo.
 */
package com.lo2.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lo2.messenger.R;

class SendMessageClickListener implements View.OnClickListener {
    final MessengerFragment fragment;

    SendMessageClickListener(MessengerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.appContext.isRefreshing()) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.freeze_warning), Toast.LENGTH_SHORT).show();
        } else if (!fragment.isNetworkAvailable()) {
            fragment.showToast(fragment.getString(R.string.error_connection));
        } else {
            String text = fragment.replyField.getText().toString();
            Uri photoUri = fragment.appContext.getCameraUri();

            if (text.trim().equals("") && photoUri == null) {
                Toast.makeText(fragment.getActivity(), "Type in a message or attach a photo before sending.", Toast.LENGTH_SHORT).show();
                return;
            }

            // While a photo is already processing, or when none is attached, only the text is
            // queued; the bundle has no withPhoto key, so it is sent as plain text.
            if (fragment.photoProcessing || photoUri == null) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("message", text);
                message.setData(bundle);
                fragment.uiHandler.sendMessage(message);
            } else {
                // For a new photo, the field and button are reset first, and processSelectedPhoto
                // receives the text to send along with the photo.
                fragment.replyField.setText("");
                fragment.sendButton.setEnabled(false);
                fragment.sendButton.setOnClickListener(null);
                Log.i("File URI: ", photoUri.toString());
                fragment.processSelectedPhoto(photoUri, text);
            }
        }
    }
}
