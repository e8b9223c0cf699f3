package com.lo2.urgentmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.lo2.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BombActivityTest {

    @Test
    public void boomWithNoRecipientShowsItsMessageAndSendsNothing() {
        // No "type" extra: send mode; no saved address and no confirmed partner.
        BombActivity activity = Robolectric.buildActivity(BombActivity.class).setup().get();

        activity.messageField.setText("Call me now");
        assertEquals("129", ((TextView) activity.findViewById(R.id.bombMessageCount)).getText().toString());

        activity.findViewById(R.id.boomButton).performClick();
        assertEquals("Please enter at least one e-mail address.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.progressDialog);
    }
}
