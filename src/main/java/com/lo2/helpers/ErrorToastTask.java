/*
 * Runnable that shows a short generic error toast, adding a hint to check the phone's clock when
 * the message is exactly the request-time-skew error text.
 */
package com.lo2.helpers;

import android.content.Context;
import android.widget.Toast;

import com.lo2.messenger.R;

final class ErrorToastTask implements Runnable {
    final Context context;
    final String message;

    ErrorToastTask(Context c, String m) {
        context = c;
        message = m;
    }

    @Override
    public void run() {
        String genericMessage = context.getString(R.string.error_generic);

        // Only an exact, case-sensitive match adds the hint; a null message gets the plain text.
        if(message != null && message.equals("The difference between the request time and the current time is too large.")) {
            genericMessage += " Maybe check that your phone's time is correct.";
        }

        Toast.makeText(context, genericMessage, Toast.LENGTH_SHORT).show();
    }
}
