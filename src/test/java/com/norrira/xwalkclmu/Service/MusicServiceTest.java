/*
 * Robolectric tests of MusicService's notification, driven through the page's JavaScript interface
 * the way the page drives it. Track info and play status set on the interface should show up in
 * the notification's text, icon, actions and foreground state. setUp builds the activity before
 * creating the service, so the service's onCreate finds the activity and registers itself in it.
 */
package com.norrira.xwalkclmu.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.norrira.xwalkclmu.MainActivity;
import com.norrira.xwalkclmu.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    /**
     * Holds the cover file; the folder is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private MainActivity.JavaScriptInterface page;
    private ServiceController<MusicService> controller;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        page = (MainActivity.JavaScriptInterface) shadowOf(
                (android.webkit.WebView) activity.findViewById(R.id.modifiedxwalkview))
                .getJavascriptInterface("AndroidJSInterface");
        controller = Robolectric.buildService(MusicService.class).create();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification shown() {
        // The notification posted under the service's id, or null if none is posted.
        return shadowOf(notifications).getNotification(MusicService.NOTIFICATION_ID);
    }

    @Test
    public void playingTrackIsInTheForegroundWithItsInfoAndAPauseAction() throws Exception {
        // Writes a real 7 by 5 PNG; its file: URL lets the cover load without a network, and its
        // width identifies it.
        File cover = folder.newFile("cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        page.resetTitleInfo();
        // Track info is set before play, so the notification built on play carries this title,
        // text and cover.
        page.setNewTrackInfo("Paper Boats", "The Lanterns", cover.toURI().toURL().toString());
        page.setStatusPlay(true);

        ShadowService service = shadowOf(controller.get());
        Notification notification = service.getLastForegroundNotification();
        assertEquals("Paper Boats", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The Lanterns", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap icon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(activity)).getBitmap();
        // A width of 7 shows that the cover was loaded rather than the default icon.
        assertEquals(7, icon.getWidth());
        // actions[1] is the toggle slot between Previous and Next.
        assertEquals("Pause", notification.actions[1].title.toString());
        assertFalse(service.isForegroundStopped());
    }

    @Test
    public void pausedPlayerHasAPlayActionOutOfTheForeground() {
        page.setStatusPlay(true);
        // Pausing after play must take the service out of the foreground and repost the
        // notification with Play.
        page.setStatusPlay(false);

        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals("Play", shown().actions[1].title.toString());
    }

    @Test
    public void closeActionLeavesNoNotification() throws Exception {
        page.setStatusPlay(true);

        // actions[3] is Close; sending its PendingIntent delivers the delete action, and idling
        // the looper lets the broadcast run.
        shown().actions[3].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(MusicService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so the test destroys the service itself to run
        // onDestroy.
        controller.destroy();

        assertNull(shown());
        assertNull(activity.musicService);
    }
}
