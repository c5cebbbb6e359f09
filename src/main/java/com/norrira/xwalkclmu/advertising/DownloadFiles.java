/*
 * Downloads one track, described by a URL-encoded JSON string, into a per-artist folder under the
 * public Music directory using the system DownloadManager. run() parses artist, title and file and
 * builds the destination. It confirms the destination stays inside the artist folder, then calls
 * doInBackground(), which enqueues the request and polls its status on the same thread until it
 * ends. Results reach the UI thread as Toasts, or, for a download that comes out empty, the
 * original JSON is handed back to the activity. The update flag only suppresses the start Toast.
 */
package com.norrira.xwalkclmu.advertising;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.norrira.xwalkclmu.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DownloadFiles implements Runnable {
    /**
     * Kept still URL-encoded, so the exact input can be handed back to the activity when a
     * download comes out empty.
     */
    String sDownloadJSON = null;
    MainActivity mainActivity = null;
    /**
     * When true, only the "Download started." Toast is skipped; the success and failure Toasts
     * appear either way.
     */
    boolean bIsDownloadUpdate = false;

    public DownloadFiles(String json, MainActivity activity, boolean isDownloadUpdate) {
        sDownloadJSON = json;
        mainActivity = activity;
        bIsDownloadUpdate = isDownloadUpdate;
    }

    @Override
    public void run() {
        try {
            // The string is URL-decoded as UTF-8 before parsing. If any of the keys artist, title,
            // file or exclusion is missing, getString throws, and the catch below handles it.
            JSONObject playListJson = new JSONObject(URLDecoder.decode(sDownloadJSON, "UTF-8"));
            String artist = playListJson.getString("artist");
            String title = playListJson.getString("title");
            String file = playListJson.getString("file");
            String bonus = playListJson.getString("exclusion");
            File storageDir = getPublicArtistStorageDir(artist);
            // Example: artist "A", title "B" and file "x1" give the name "A-B___x1.m4a" inside the
            // folder for A.
            String prefix = artist + "-" + title + "___" + file;
            String fileSuffix = ".m4a";
            String musicPathAndName = prefix + fileSuffix;
            // An empty file field means nothing to fetch, so run() ends without a download,
            // although the artist folder has already been created.
            if (file.length() > 0) {
                Uri src = Uri.parse("https://vta.tunebox.example/a/" + file);
                Uri dest = Uri.parse("file://" + storageDir.toString() + "/" + musicPathAndName);
                String destPath = dest.getPath();
                // Title and file go into the name unchecked, so the canonical path is compared
                // with the artist folder. A name that resolves outside that folder, such as one
                // containing "../", is refused before anything is enqueued.
                if (destPath == null || !isInsideDir(storageDir, new File(destPath))) {
                    Log.e("Download", "Invalid download destination: \"" + musicPathAndName + "\"");
                    return;
                }
                String downloadTitle = title + " - " + artist;
                // Blocks this worker thread until the download ends; run() ignores the Boolean
                // result.
                doInBackground(src, dest, downloadTitle);
            }
        } catch (Throwable t) {
            // Any Throwable lands here, including the invalid-artist exception from
            // getPublicArtistStorageDir, and each one is logged with the malformed-JSON message.
            Log.e("Download", "Could not parse malformed JSON: \"" + sDownloadJSON + "\"");
        }
        return;
    }

    public File getPublicArtistStorageDir(String artistName) {
        /**
         *checks if directory, named after the artist's name, exists and creates it if not
         */
        File parent = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "TUNEBOX MUSIC");
        // The artist name is used as a path segment, so a name like ".." could point outside the
        // parent folder. The check below throws in that case instead of creating the folder.
        File file = new File(parent, artistName);
        if (!isInsideDir(parent, file)) {
            throw new IllegalArgumentException("Invalid artist name: " + artistName);
        }
        // mkdirs() returns false both when the folder already exists and when creation fails.
        // Either way the log line is written and the folder is returned.
        if (!file.mkdirs()) {
            Log.e("Download", "Directory not created (maybe already existent) - Artist Name: " + artistName);
        }
        return file;
    }

    /**
     * Returns true on success and false on failure or exception. The calling thread blocks until
     * the download reaches SUCCESSFUL or FAILED, or is removed.
     */
    protected Boolean doInBackground(Uri source, Uri destination, String title) {

        try {
            // The activity serves only as a Context for fetching the system service and, later,
            // for the Toasts and the runOnUiThread calls.
            DownloadManager downloadManager = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(source);
            request.addRequestHeader("User-Agent", "TUNEBOX_MUSIC");
            request.setTitle(title);
            request.setDescription("Downloading");
            // The system notification stays visible during the download and after it completes,
            // while the entry is hidden from the system Downloads list.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(false);
            request.setDestinationUri(destination);
            // enqueue() returns at once with the id that the query below filters on.
            long downloadId = downloadManager.enqueue(request);

            if (!bIsDownloadUpdate) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mainActivity, "Download started.", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            boolean downloading = true;

            DownloadManager.Query query = new DownloadManager.Query();
            // only watch the download enqueued above
            query.setFilterById(downloadId);
            // The status filter lists all five states, so it excludes nothing; only the id filter
            // narrows the result.
            query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);

            // PENDING, RUNNING and PAUSED keep the loop polling; SUCCESSFUL and FAILED return, and
            // so does a download that was removed from the system's list.
            while (downloading) {

                // A fresh cursor is queried on every pass, with no delay between passes, and each
                // branch closes it before returning or looping.
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    Log.i("FLAG", "Downloading");
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    cursor.close();
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        Log.i("FLAG", "done");
                        downloading = false;
                        // getFileSize() counts whole kilobytes, so a 900-byte file gives 0 and
                        // takes the empty path: the file is deleted and the JSON goes back to the
                        // activity.
                        if (getFileSize(destination) > 0) {
                            mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(mainActivity, "Successfully downloaded to your local music library.", Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            File deletedFile = new File(destination.getPath());
                            deletedFile.delete();
                            mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mainActivity.javascriptUpdateDownloadMusicFile(sDownloadJSON);
                                }
                            });
                        }
                        // True covers both the normal case and the empty-file case, because the
                        // system reported success in each.
                        return true;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        Log.i("FLAG", "Fail");
                        downloading = false;
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mainActivity, "Download failed.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return false;
                    }
                } else {
                    // No row means the id is no longer in the system's list, so polling stops with
                    // false.
                    cursor.close();
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception, from the system service or the query alike, returns false without a
            // Toast.
            return false;
        }
        return false;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Appending the separator keeps a sibling
     * such as "/music/AB" from matching the base "/music/A". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File child) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return child.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Example: 5,000 bytes / 1024 gives 4. A missing file has length 0 and so also gives 0.
     */
    private int getFileSize(Uri dest) {
        String filePath = dest.getPath();
        return (int) (new File(filePath).length() / 1024);
    }

    /**
     * Parses the argument, not the field, and returns true only when exclusion holds a non-empty
     * string. A missing key or a parse failure returns false, but the log line prints the field.
     */
    public boolean isDownloadUpdate(String sDownloadJSON) {
        // returns true if this download is just an update
        try {
            JSONObject playListJson = new JSONObject(URLDecoder.decode(sDownloadJSON, "UTF-8"));
            String bonus = playListJson.getString("exclusion");
            if (bonus.length() > 0) {
                return true;
            }
        } catch (Throwable t) {
            Log.e("Download", "Could not parse malformed JSON: \"" + this.sDownloadJSON + "\"");
        }
        return false;
    }
}
