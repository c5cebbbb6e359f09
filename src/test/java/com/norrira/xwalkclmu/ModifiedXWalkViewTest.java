/*
 * Robolectric test of the file chooser round trip: the page's callback is stored, the chooser
 * intent goes out for a result, and that result, fed back through MainActivity, reaches the
 * callback. It runs twice, to show that a picked file arrives as a one-element array, a cancel
 * arrives as null, and the callback is armed again after each answer.
 */
package com.norrira.xwalkclmu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModifiedXWalkViewTest {

    @Test
    public void fileChooserHandsThePickedFileOrNothingToThePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ModifiedXWalkView view = activity.findViewById(R.id.modifiedxwalkview);
        // Collects each value the callback receives, so the test can count the calls and see the
        // nulls.
        final List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                received.add(value);
            }
        };
        // Only createIntent matters here, since the view builds the chooser from it.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // True means an activity was started, so the callback will be answered.
        assertTrue(chrome.onShowFileChooser(view, callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());

        Uri picked = Uri.parse("content://media/picked/1");
        // Sending the result through the activity, with the request code the view used, also
        // checks that MainActivity forwards it to the view.
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received.get(0));

        // The first answer cleared the callback, so this second round must arm it again.
        chrome.onShowFileChooser(view, callback, params);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel with no data still answers the callback, with null, so the page's input is not
        // left waiting.
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }
}
