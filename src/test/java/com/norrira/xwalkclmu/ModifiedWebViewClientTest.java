/*
 * Robolectric tests of the web view client that MainActivity installs. They check which URLs stay
 * in the view and which open in another app, how a missing app is reported, and which loaded
 * resources trigger permission requests.
 */
package com.norrira.xwalkclmu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifiedWebViewClientTest {
    private MainActivity activity;
    private WebView view;
    private WebViewClient client;

    @Before
    public void setUp() {
        // Granted first, so that the only permission request a test sees is the one it causes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.setupActivity(MainActivity.class);
        view = activity.findViewById(R.id.modifiedxwalkview);
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * Asserts that the client took the URL and started a VIEW activity, and returns that intent's
     * data for comparison.
     */
    private String openedOutside(String url) {
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    @Test
    public void ownPagesStayAndOtherLinksOpenOutside() {
        // The bundled page stays in the view even when it carries a query.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/index.html?x=1"));
        // A host containing cliggo in any letter case stays in the view.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.CLiGGO.example/charts"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals("https://example.org/x", openedOutside("https://example.org/x"));
        // cliggo only in the query does not count, so this link opens outside.
        assertEquals("https://example.org/?q=cliggo", openedOutside("https://example.org/?q=cliggo"));
        // The share: prefix is stripped and the rest is opened.
        assertEquals("https://vta.tunebox.example/a/x1", openedOutside("share:https://vta.tunebox.example/a/x1"));
        assertEquals("https://play.google.com/store/apps/details?id=cliggo",
                openedOutside("https://play.google.com/store/apps/details?id=cliggo"));
    }

    @Test
    public void linkThatNoAppTakesIsSaid() {
        // checkActivities makes startActivity throw when no app resolves the intent, as happens
        // here with market:.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The URL is still consumed, and the failure is shown as a toast.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));

        assertEquals("No matching app found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appCreatorPagesAskForCameraAndStorageButNotItsIntroPages() {
        // The costs page under app_creator asks for nothing.
        client.onLoadResource(view, "https://cliggo.example/app_creator/costs");
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Other app_creator pages ask for the camera and storage writes together.
        client.onLoadResource(view, "https://cliggo.example/app_creator/edit");
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
