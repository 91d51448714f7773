/*
 * Runs the AppMessagesManager singleton against a MessagesServer holding the CAMPAIGNS set. It is
 * driven only through a plain Activity's lifecycle and the static onEvent, disableMessages and
 * enableMessages calls. Time is moved with ShadowSystemClock, and queued work is flushed by idling
 * the manager's handler looper and then the main looper. The tests cover session counting by the
 * configured timeout, the campaign request and what it shows, the rate flow, holding messages
 * while disabled, and a server that does not answer.
 */
package com.brivirel.appmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.brivirel.notepad.free.R;

import java.time.Duration;

import messagesserver.MessagesServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The messages client as NotepadApplication starts it, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AppMessagesManagerTest {

    private MessagesServer server;
    private AppMessagesManager manager;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        server = new MessagesServer(MessagesServer.CAMPAIGNS);
        // Each test that talks to the server sets the URL on this shared instance's config before
        // starting the activity, since the fetch happens on the new session.
        manager = AppMessagesManager.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity start() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * The shadow clock moves only between pause and resume, so the manager sees a gap of exactly
     * pauseMillis.
     */
    private void pauseAndResume(long pauseMillis) {
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofMillis(pauseMillis));
        controller.resume();
        idle();
    }

    /**
     * The handler's looper runs the manager's queued work first; the main looper then runs what
     * that work posted back.
     */
    private void idle() {
        shadowOf(manager.getHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CampainHolder shown(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppMessagesActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra("CampainHolder");
    }

    @Test
    public void onlyAPauseLongerThanTheSessionTimeoutStartsANewSession() {
        start();
        // A gap equal to sessionTimeout keeps app runs at 1, and one millisecond more makes it 2,
        // so the timeout is exclusive.
        pauseAndResume(manager.getConfig().sessionTimeout);
        assertEquals(1, manager.getAppRuns(false).intValue());
        pauseAndResume(manager.getConfig().sessionTimeout + 1);
        assertEquals(2, manager.getAppRuns(false).intValue());
    }

    @Test
    public void aNewSessionFetchesTheCampaignsForThisAppAndVersion() throws Exception {
        manager.getConfig().serverUrl = server.url();
        Activity activity = start();
        JSONObject request = server.requests.get(0);
        assertEquals("getCampaigns", request.getString("method"));
        assertEquals("1.0", request.getString("applicationVersion"));
        assertEquals(2, manager.getActiveCampaigns().length());
        // Showing waits for an event: the first one shows the campaign with the asserted title.
        AppMessagesManager.onEvent();
        idle();
        assertEquals("Thanks for using the notepad", shown(activity).title);
    }

    @Test
    public void ratingMarksTheVersionRatedSoTheRateCampaignIsNotShownAgain() {
        manager.getConfig().serverUrl = server.url();
        Activity activity = start();
        AppMessagesManager.onEvent();
        idle();
        shown(activity);
        // A second event starts the rate campaign, whose intent is taken unchecked and used to
        // build the message activity so its action button can be clicked.
        AppMessagesManager.onEvent();
        idle();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        AppMessagesActivity messages = Robolectric.buildActivity(AppMessagesActivity.class, rate).setup().get();
        assertEquals("Rate now", ((android.widget.Button) messages.findViewById(R.id.app_message_action)).getText());
        messages.findViewById(R.id.app_message_action).performClick();
        idle();
        assertTrue(manager.isRated() && messages.isFinishing());
        assertEquals("market://details?id=com.brivirel.notepad.free",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // With the event counter put back to 1, the null asserted below is down to the version
        // being marked rated.
        manager.setEventRuns(1);
        AppMessagesManager.onEvent();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDisabledMessageWaitsUntilMessagesAreEnabled() throws Exception {
        manager.getConfig().serverUrl = server.url();
        Activity activity = start();
        AppMessagesManager.disableMessages();
        AppMessagesManager.onEvent();
        idle();
        // A 1 ms pause keeps the same session, so the disable still holds when checked.
        pauseAndResume(1); // back within the session: still disabled
        Thread.sleep(500);
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppMessagesManager.enableMessages();
        // Polls with real sleeps until an activity start can be peeked or the uptime deadline
        // passes; peek leaves the intent for shown() to take.
        long end = SystemClock.uptimeMillis() + 5000;
        while (shadowOf(activity).peekNextStartedActivity() == null && SystemClock.uptimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, shown(activity).id);
    }

    @Test
    public void aServerThatIsDownLeavesNothingToShow() {
        manager.getConfig().serverUrl = server.url();
        // Stopped before the activity starts, so the session's fetch gets no answer: the run still
        // counts and no campaign becomes active.
        server.stop();
        Activity activity = start();
        assertEquals(1, manager.getAppRuns(false).intValue());
        assertEquals(0, manager.getActiveCampaigns().length());
        AppMessagesManager.onEvent();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
