/*
 * Robolectric tests that drive MainActivity through its lifecycle and check its effects on the web
 * view, the music service, permission requests and the music stream. Each test builds a fresh
 * activity. The view's shadow records loaded URLs, evaluated scripts and back navigations, and the
 * activity's shadow records started services and requested permissions.
 */
package com.norrira.xwalkclmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;

import com.norrira.xwalkclmu.Service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the shadow of the layout's web view, whose records the tests assert on.
     */
    static ShadowWebView webView(MainActivity activity) {
        return shadowOf((ModifiedXWalkView) activity.findViewById(R.id.modifiedxwalkview));
    }

    @Test
    public void startLoadsThePageAddsTheInterfaceAndStartsTheService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView view = webView(activity);

        // A start without a link loads the bundled page with no query.
        assertEquals("file:///android_asset/index.html", view.getLastLoadedUrl());
        assertTrue(view.getJavascriptInterface("AndroidJSInterface") instanceof MainActivity.JavaScriptInterface);
        // setupActivity runs onCreate through onResume, so the service must have been started by
        // then.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MusicService.class.getName(), service.getComponent().getClassName());
        // The static instance that the service and the receiver read must be the newest activity.
        assertEquals(activity, MainActivity.getInstance());
    }

    @Test
    public void launchTakesTheActivityThroughItsLifecycle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric does not run started services, so the test creates one itself, and its
        // onCreate must register into the activity just built.
        MusicService service = Robolectric.setupService(MusicService.class);
        assertEquals(service, controller.get().musicService);

        // Destroying the activity must also take down the service, leaving no notification and an
        // empty musicService field.
        controller.pause().stop().destroy();

        NotificationManager notifications =
                (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(controller.get().musicService);
    }

    @Test
    public void startByLinkPassesItsHostAndPathToThePage() {
        // Host a and path /b reach the page as a/b in startup_parameters, without the leading
        // slash.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("xwalkclmu://a/b"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();

        assertEquals("file:///android_asset/index.html?startup_parameters=a/b", webView(activity).getLastLoadedUrl());
    }

    @Test
    public void linkWhileRunningIsQuotedForThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // The link's path holds a quote and a script call, to check how a link that arrives at a
        // running activity is passed to the page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("xwalkclmu://host/x\");alert(\"1")));

        // The value arrives quoted as a single string argument: slashes become \/ and quotes
        // become \", so alert stays inside the string.
        assertEquals("navigateExternalParameters(\"host\\/x\\\");alert(\\\"1\");",
                webView(controller.get()).getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesBackInHistoryElseAsksToQuit() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView view = webView(activity);

        // While history exists, back steps back and no quit dialog appears.
        view.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, view.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        view.setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the activity; the looper is idled so any work the click posts
        // runs before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedForAndItsRefusalSaid() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Without the permission granted beforehand, starting the activity requests read access to
        // storage.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Answered as denied under the activity's own request code; the activity explains the
        // refusal in a toast.
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Access denied, unable to load last session data (login, playlists, etc.).",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedStoragePermissionIsNotAskedForAgain() {
        // Granting the permission before the start makes the activity skip the request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pageVolumeSetsTheMusicStream() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MainActivity.JavaScriptInterface page =
                (MainActivity.JavaScriptInterface) webView(activity).getJavascriptInterface("AndroidJSInterface");

        page.setVolume(0.5f);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The page's 0.5 scales the stream maximum; if the maximum were odd, say 15, the test
        // would expect the truncated half, 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
