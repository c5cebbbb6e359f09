/*
 * Robolectric tests of NotificationBroadcast, fed directly with media-button intents and with the
 * notification's action strings. They check the javascript: URL it loads into the player's view,
 * and the services and activities it stops or starts. Each test starts a fresh MainActivity with
 * storage granted, since the receiver reaches the player only through the activity's static
 * instance.
 */
package com.norrira.xwalkclmu.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.norrira.xwalkclmu.MainActivity;
import com.norrira.xwalkclmu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastTest {
    private Application app;
    private MainActivity activity;
    private ShadowWebView view;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.setupActivity(MainActivity.class);
        view = shadowOf((android.webkit.WebView) activity.findViewById(R.id.modifiedxwalkview));
    }

    /**
     * Builds a media-button intent that carries a KeyEvent, then returns the last URL loaded into
     * the view, so each check is one line.
     */
    private String press(int keyCode, int keyAction) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, keyCode));
        new NotificationBroadcast().onReceive(app, intent);
        return view.getLastLoadedUrl();
    }

    private void act(String action) {
        // Uses the same action prefix that MusicService puts on its notification actions.
        new NotificationBroadcast().onReceive(app, new Intent("com.ansoft.musetimusicplayer." + action));
    }

    @Test
    public void mediaKeysCallThePlayer() {
        // Play/pause follows the activity's playing status; nothing is playing yet, so it plays.
        assertEquals("javascript:remotePlayerPlay()", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN));
        activity.setPlayingStatus(true);
        // The headset hook acts as play/pause, and now that the player is playing it pauses.
        assertEquals("javascript:remotePlayerPause()", press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN));
        // MEDIA_PLAY plays even while the status is playing, and STOP pauses.
        assertEquals("javascript:remotePlayerPlay()", press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN));
        assertEquals("javascript:remotePlayerPause()", press(KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.ACTION_DOWN));
        assertEquals("javascript:remotePlayerNext()", press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN));
        assertEquals("javascript:remotePlayerPrevious()", press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN));
        // A key release does nothing, so the last URL is still the one from the previous press.
        assertEquals("javascript:remotePlayerPrevious()", press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_UP));
    }

    @Test
    public void notificationActionsCallThePlayer() {
        act("pause");
        assertEquals("javascript:remotePlayerPause()", view.getLastLoadedUrl());
        act("next");
        assertEquals("javascript:remotePlayerNext()", view.getLastLoadedUrl());
    }

    @Test
    public void withoutARunningActivityNothingHappens() {
        // With the static instance cleared, the receiver has no player to reach.
        MainActivity.activityInstance = null;

        press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
        act("delete");

        // Only the first page load remains, and no service was stopped.
        assertEquals("file:///android_asset/index.html", view.getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void deleteStopsTheServiceAndStartsTheActivityInANewTask() {
        act("delete");

        ShadowApplication shadowApp = shadowOf(app);
        assertEquals(MusicService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void showActivityBringsTheActivityToTheFront() {
        act("show_activity");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
