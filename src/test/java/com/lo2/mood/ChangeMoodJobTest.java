/*
 * Follows a picked mood end to end. A signed-in couple waits for its subscription, and the
 * carousel entry R.id.newMood opens ChangeMoodActivity; picking SLEEPY is then checked in every
 * place it lands: the definition panel, the Twyxt preferences, a MOOD row in the local chat
 * thread, the last message on the messaging channel, the last recorded push and the backend
 * settings. Three seconds of looper time later, the screen finishes with RESULT_OK.
 */
package com.lo2.mood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lo2.TestCouple;
import com.lo2.database.ChatDatabase;
import com.lo2.message.Message2;
import com.lo2.message.MessageType;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;

import java.time.Duration;

import localserver.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeMoodJobTest {

	@Test
	public void aPickedMoodIsPublishedPushedSavedAndShownUntilTheScreenCloses() throws Exception {
		TestCouple couple = TestCouple.create(true);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		couple.awaitSubscribed();
		ChangeMoodActivity screen = Robolectric.buildActivity(ChangeMoodActivity.class,
				TestCouple.carousel(home, R.id.newMood, ChangeMoodActivity.class)).setup().get();

		ListView moods = (ListView) screen.findViewById(R.id.moodlist);
		// MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so both sizes being above zero
		// means the list was given explicit pixel sizes.
		assertTrue(moods.getLayoutParams().width > 0 && moods.getLayoutParams().height > 0);
		// The position is looked up in the activity's static mood list, so the click hits SLEEPY
		// in whatever order that list holds.
		moods.performItemClick(null, ChangeMoodActivity.moods.indexOf(Mood.SLEEPY), 0);
		// The result appears only after idling, so up to 100 rounds wait for the definition panel
		// to become visible.
		for (int i = 0; i < 100 && screen.findViewById(R.id.moodDefContent).getVisibility() != View.VISIBLE; i++) {
			TestCouple.idle();
		}

		// The saved and sent value is the mood's id string, while the title shows its display
		// string.
		String sleepy = screen.getString(R.string.mood_sleepy_id);
		assertEquals(screen.getString(R.string.mood_sleepy), ((TextView) screen.findViewById(R.id.moodDefTitle)).getText().toString());
		assertEquals(sleepy, screen.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).getString("currentMood", null));
		boolean stored = false;
		// Any MOOD row among the 20 most recent counts, so other messages in the thread do not
		// matter.
		for (Message2 message : ChatDatabase.newInstance(screen).getRecentThread(20)) {
			stored |= message.getType() == MessageType.MOOD;
		}
		assertTrue(stored);
		// Only the newest channel entry and the newest recorded push are checked, so earlier
		// traffic is ignored.
		JSONArray published = couple.history(couple.channel("messagingChannel"));
		assertEquals(sleepy, published.getJSONObject(published.length() - 1).getJSONObject("lo2").getString("mood"));
		JSONArray pushes = BackendServer.recorded("push");
		JSONObject push = pushes.getJSONObject(pushes.length() - 1);
		assertEquals(couple.user.uuid(), push.getString("from"));
		assertEquals("mood", push.getJSONObject("message").getJSONObject("pn_gcm").getJSONObject("data").getString("activityType"));
		JSONObject details = TestCouple.post("/user/details", "email", couple.user.email, "access_token", couple.user.token);
		// The backend's user settings arrive as a JSON string, parsed again here to read
		// currentMood.
		assertEquals(sleepy, new JSONObject(details.getJSONObject("data").getJSONObject("settings").getJSONObject("user")
				.getString("settings")).getString("currentMood"));

		// The screen closes itself after a delay; three seconds of main-looper time let it finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
