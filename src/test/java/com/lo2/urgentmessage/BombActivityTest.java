/*
 * Tests the urgent-message screen both sending and receiving. With no recipient it refuses to
 * send. For a signed-in couple, it sends to the partner's address, and the test checks the
 * backend's recorded mail and push, the messaging channel history, and the local chat database.
 * When receiving, a message published as the partner opens the screen with its text and a started
 * sound; the got-it button publishes a reply on the notification channel. A partner reply of the
 * same kind opens the screen showing the read receipt. Sounds is registered on ShadowMediaPlayer
 * before the couple starts, so every player created afterwards can be inspected.
 */
package com.lo2.urgentmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.widget.TextView;

import com.lo2.TestCouple;
import com.lo2.base.AppConfig;
import com.lo2.database.ChatDatabase;
import com.lo2.helpers.AddressResolver;
import com.lo2.helpers.MessageCodec;
import com.lo2.message.Message2;
import com.lo2.message.MessageType;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BombActivityTest {

    /** Lets Robolectric's MediaPlayer play the placeholder sounds and keeps the players made. */
    static class Sounds implements ShadowMediaPlayer.MediaInfoProvider, ShadowMediaPlayer.CreateListener {
        /**
         * Players in creation order; the last one belongs to the most recently opened screen.
         */
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

        @Override
        public ShadowMediaPlayer.MediaInfo get(DataSource source) {
            // An empty MediaInfo for every data source, so ShadowMediaPlayer has info for whatever
            // sound the screen prepares and can start it.
            return new ShadowMediaPlayer.MediaInfo();
        }

        @Override
        public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
            players.add(shadow);
        }
    }

    @Test
    public void boomWithNoRecipientShowsItsMessageAndSendsNothing() {
        // No "type" extra: send mode; no saved address and no confirmed partner.
        BombActivity activity = Robolectric.buildActivity(BombActivity.class).setup().get();

        activity.messageField.setText("Call me now");
        // With the 11 characters of "Call me now" typed, the counter reads 129.
        assertEquals("129", ((TextView) activity.findViewById(R.id.bombMessageCount)).getText().toString());

        activity.findViewById(R.id.boomButton).performClick();
        // With no recipient, the click ends at the toast; progressDialog stays null, showing no
        // send was started.
        assertEquals("Please enter at least one e-mail address.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.progressDialog);
    }

    @Test
    public void anUrgentMessageGoesToThePartnersEmailAndIsPublishedPushedAndStored() throws Exception {
        TestCouple couple = TestCouple.create(true);
        HomeActivity home = (HomeActivity) couple.startSignedIn();
        couple.awaitSubscribed();
        BombActivity bomb = Robolectric.buildActivity(BombActivity.class,
                TestCouple.carousel(home, R.id.newUrgent, BombActivity.class)).setup().get();

        // With a confirmed partner, the recipient field is filled with the partner's address.
        assertEquals(couple.partner.email, ((TextView) bomb.findViewById(R.id.bombOptionValue)).getText().toString());
        bomb.messageField.setText("Call me now");
        assertEquals("129", ((TextView) bomb.findViewById(R.id.bombMessageCount)).getText().toString());
        bomb.findViewById(R.id.boomButton).performClick();
        // Sending is asynchronous; the sent overlay becoming visible marks its end, polled for up
        // to 100 idle rounds.
        for (int i = 0; i < 100 && bomb.findViewById(R.id.bomb_overlay_sent).isShown() == false; i++) {
            TestCouple.idle();
        }

        JSONArray mails = BackendServer.recorded("bomb");
        // recorded lists every bomb request the backend received in order, so the last one is this
        // send.
        JSONObject mail = mails.getJSONObject(mails.length() - 1);
        assertEquals("Call me now", mail.getString("message"));
        assertEquals(new JSONArray().put(couple.partner.email).toString(), mail.getJSONArray("recipients").toString());
        JSONArray published = couple.history(couple.channel("messagingChannel"));
        assertEquals("bomb", published.getJSONObject(published.length() - 1).getString("type"));
        JSONArray pushes = BackendServer.recorded("push");
        assertEquals("bomb", pushes.getJSONObject(pushes.length() - 1).getJSONObject("message")
                .getJSONObject("pn_gcm").getJSONObject("data").getString("activityType"));
        boolean stored = false;
        // Scans the 20 most recent stored messages for at least one of type BOMB.
        for (Message2 message : ChatDatabase.newInstance(bomb).getRecentThread(20)) {
            stored |= message.getType() == MessageType.BOMB;
        }
        assertTrue(stored);
    }

    @Test
    public void thePartnersUrgentMessageRingsAndGotItSendsTheReceiptThatTheSenderSees() throws Exception {
        Sounds sounds = new Sounds();
        ShadowMediaPlayer.setMediaInfoProvider(sounds);
        ShadowMediaPlayer.setCreateListener(sounds);
        TestCouple couple = TestCouple.create(true);
        HomeActivity home = (HomeActivity) couple.startSignedIn();
        couple.awaitSubscribed();

        String text = "Pick up the kids";
        // The text is encrypted only when AppConfig.debugEnabled, and the screen is expected to
        // show the plain text either way.
        couple.publishAsPartner(couple.channel("messagingChannel"), MessageCodec.buildBombMessage(
                AppConfig.debugEnabled ? AddressResolver.encryptValue(home, text) : text, null,
                Arrays.asList(couple.user.email), false, false, couple.partner.uuid()));
        BombActivity received = Robolectric.buildActivity(BombActivity.class,
                TestCouple.waitForStart(home, BombActivity.class, 100)).setup().get();
        assertEquals(text, ((TextView) received.findViewById(R.id.bombText)).getText().toString());
        // The newest player is expected to be started, meaning the incoming message rings.
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.players.get(sounds.players.size() - 1).getState());
        received.findViewById(R.id.gotItButton).performClick();
        assertTrue(received.isFinishing());
        String reply = null;
        // The reply is published asynchronously; each round idles, rescans the whole notification
        // history and takes lo2.reply from any entry typed bomb.
        for (int i = 0; i < 100 && reply == null; i++) {
            TestCouple.idle();
            JSONArray notifications = couple.history(couple.channel("notificationChannel"));
            for (int n = 0; n < notifications.length(); n++) {
                if ("bomb".equals(notifications.getJSONObject(n).optString("type"))) {
                    reply = notifications.getJSONObject(n).getJSONObject("lo2").getString("reply");
                }
            }
        }
        assertEquals("got it", reply);

        // the partner's device, having read this user's urgent message, sends the same receipt
        couple.publishAsPartner(couple.channel("notificationChannel"),
                MessageCodec.buildBombReplyMessage("got it", couple.partner.uuid()));
        BombActivity receipt = Robolectric.buildActivity(BombActivity.class,
                TestCouple.waitForStart(home, BombActivity.class, 100)).setup().get();
        assertTrue(receipt.findViewById(R.id.bomb_partner_read).isShown());
        assertTrue(((TextView) receipt.findViewById(R.id.bomb_partner_read)).getText().toString()
                .endsWith(receipt.getString(R.string.urgent_message_read)));
    }
}
