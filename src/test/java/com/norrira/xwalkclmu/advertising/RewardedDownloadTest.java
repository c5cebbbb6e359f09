/*
 * Robolectric tests of track downloads, both started from the page through mfd: links, with or
 * without a rewarded ad, and run directly through DownloadFiles. DownloadManager's shadow records
 * each enqueued request, and the tests then set its status or write its destination file. The
 * download's watch runs on its own thread and reports through toasts and page calls on the main
 * looper, so the tests poll for these. RewardedAd.setAdsFill is static state, which is why
 * tearDown resets it.
 */
package com.norrira.xwalkclmu.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.webkit.WebView;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.norrira.xwalkclmu.MainActivity;
import com.norrira.xwalkclmu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RewardedDownloadTest {
    private MainActivity activity;
    private WebView view;
    private ShadowDownloadManager downloads;

    private void start(boolean adsFill) {
        // Storage is granted so that no permission request gets in the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RewardedAd.setAdsFill(adsFill);
        activity = Robolectric.setupActivity(MainActivity.class);
        view = activity.findViewById(R.id.modifiedxwalkview);
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @After
    public void tearDown() {
        RewardedAd.setAdsFill(false);
    }

    /**
     * Builds the JSON for one track and URL-encodes it in the form the mfd: link carries.
     */
    private static String track(String artist, String title, String exclusion) throws Exception {
        return URLEncoder.encode("{\"artist\":\"" + artist + "\",\"title\":\"" + title
                + "\",\"file\":\"x1\",\"exclusion\":\"" + exclusion + "\"}", "UTF-8");
    }

    private void click(String json) {
        // The client must consume mfd: links instead of loading them.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mfd:" + json));
    }

    /**
     * Polls every 10 ms for up to 5 s, idling the main looper each time so that posted toasts and
     * page calls run; it fails with "timed out" otherwise.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Waits until exactly count requests exist and returns the newest; counts add up over the
     * whole test.
     */
    private DownloadManager.Request enqueued(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return downloads.getRequestCount() == count;
            }
        });
        return downloads.getRequest(count - 1);
    }

    private void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Acts as a finished download: writes that many zero bytes to the request's destination, marks
     * the request successful and returns the file.
     */
    private static File finish(DownloadManager.Request request, int bytes) throws Exception {
        File file = new File(shadowOf(request).getDestination().getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return file;
    }

    @Test
    public void withNoAdTheDownloadStartsAtOnceAndEndsInTheLibrary() throws Exception {
        start(false);
        click(track("Ana Lima", "Morning Road", ""));

        DownloadManager.Request request = enqueued(1);
        // The request URL ends in the track's file value, x1.
        assertEquals("https://vta.tunebox.example/a/x1", shadowOf(request).getUri().toString());
        // The file is saved in the artist's folder and named artist-title___file.m4a.
        assertTrue(shadowOf(request).getDestination().getPath()
                .endsWith("/Music/TUNEBOX MUSIC/Ana Lima/Ana Lima-Morning Road___x1.m4a"));
        // The download's title is "title - artist".
        assertEquals("Morning Road - Ana Lima", shadowOf(request).getTitle().toString());
        waitForToast("Download started.");

        // 1024 bytes are kept as a complete file.
        assertTrue(finish(request, 1024).exists());
        waitForToast("Successfully downloaded to your local music library.");
    }

    @Test
    public void filledAdPausesThePlayerDownloadsOnRewardAndResumesOnClose() throws Exception {
        start(true);
        click(track("Ana Lima", "Morning Road", ""));
        // The last call is pause: the ad paused the player, and since it was not playing nothing
        // resumed it.
        assertEquals("javascript:remotePlayerPause()", shadowOf(view).getLastLoadedUrl());
        // A failed status ends the watch with the failure toast.
        shadowOf(enqueued(1)).setStatus(DownloadManager.STATUS_FAILED);
        waitForToast("Download failed.");

        activity.setPlayingStatus(true);
        click(track("Ana Lima", "Slow River", ""));
        // The player was playing before this click, so the last call is play, which resumes it
        // after the ad.
        assertEquals("javascript:remotePlayerPlay()", shadowOf(view).getLastLoadedUrl());
        shadowOf(enqueued(2)).setStatus(DownloadManager.STATUS_FAILED);
        waitForToast("Download failed.");
    }

    @Test
    public void updateSkipsTheAdAndAnEmptyFileIsDeletedAndToldToThePage() throws Exception {
        start(true);
        // An exclusion of 1 skips the ad.
        String json = track("Ana Lima", "Morning Road", "1");
        click(json);

        // Here 1023 bytes count as empty: the file is deleted and the page is told through
        // updateDownloadMusicFileTrackId.
        File file = finish(enqueued(1), 1023);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(view).getLastLoadedUrl().startsWith("javascript:updateDownloadMusicFileTrackId");
            }
        });
        // The page receives the link's already encoded JSON, encoded a second time and placed
        // inside quotes.
        assertEquals("javascript:updateDownloadMusicFileTrackId('" + URLEncoder.encode(json, "UTF-8") + "')",
                shadowOf(view).getLastLoadedUrl());
        assertFalse(file.exists());
        // This path shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void downloadRemovedFromTheSystemEndsItsWatch() throws Exception {
        start(false);
        Thread download = new Thread(new DownloadFiles(track("Ana Lima", "Morning Road", "1"), activity, true));
        download.start();
        enqueued(1);
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(0);
        download.join(5000);
        assertFalse(download.isAlive());
    }

    @Test
    public void nothingIsEnqueuedOutsideTheArtistFolderOrForMalformedJson() throws Exception {
        start(false);
        // An artist of ../x, a title of /../../t and text that is not JSON must each end without
        // enqueuing anything; join limits each wait to 5 s.
        for (String json : new String[] {track("../x", "t", ""), track("a", "/../../t", ""), "%7Bnot+json"}) {
            Thread download = new Thread(new DownloadFiles(json, activity, false));
            download.start();
            download.join(5000);
            assertFalse(download.isAlive());
        }
        assertEquals(0, downloads.getRequestCount());
    }
}
