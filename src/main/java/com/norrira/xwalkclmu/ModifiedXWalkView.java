/*
 * Connects the page's file inputs to the system file chooser. init installs a chrome client that
 * keeps the page's callback and starts the chooser through MainActivity. The chosen result then
 * reaches onActivityResult, which answers that callback once and forgets it, so init must run
 * before the page shows a file input.
 */
package com.norrira.xwalkclmu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The player's WebView. It serves the page's file inputs with the system's file chooser.
 */
public class ModifiedXWalkView extends WebView {
    /**
     * The request code the chooser is started with, and the only one onActivityResult acts on.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 456;

    private MainActivity mainActivity = null;
    /**
     * The page's pending callback; it is null while no chooser is open, and then onActivityResult
     * returns at once.
     */
    private ValueCallback<Uri[]> filePathCallback = null;

    public ModifiedXWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(MainActivity activity) {
        mainActivity = activity;
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                filePathCallback = callback;
                try {
                    // Started from the activity rather than the view, so the result comes back
                    // through the activity.
                    mainActivity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    // No app can pick: the callback is dropped, and returning false tells WebView
                    // that no chooser was shown.
                    filePathCallback = null;
                    return false;
                }
                return true;
            }
        });
    }

    // The picked file goes to the waiting callback; a cancelled pick hands it null. This reads the
    // result as FileChooserParams.parseResult does, which needs the system's WebView provider.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results with no callback waiting, are left alone.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        Uri[] picked = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            picked = new Uri[] {data.getData()};
        }
        filePathCallback.onReceiveValue(picked);
        // Cleared so each callback is answered only once; a later result with the same code is
        // ignored.
        filePathCallback = null;
    }
}
