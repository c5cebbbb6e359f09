/*
 * Decides which navigations the web view keeps. Both shouldOverrideUrlLoading overloads call
 * overrideUrlLoading. There, share: links and URLs outside the allowed places go to an ACTION_VIEW
 * intent, mfd: links pass their payload to RewardedVideoAdMediation, and only allowed pages load
 * in the view. onLoadResource separately asks for camera and storage permissions when an
 * app_creator resource other than the listed info pages loads.
 */
package com.norrira.xwalkclmu;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norrira.xwalkclmu.advertising.RewardedVideoAdMediation;

public class ModifiedWebViewClient extends WebViewClient {
	
    private MainActivity mainActivity = null;
    /**
     * Holds the last mfd payload; it is only written, never read, in this class.
     */
    private String m_sDownloadJSON = "";
    private RewardedVideoAdMediation adMediation = null;
    
    public ModifiedWebViewClient(MainActivity activity){
        this.mainActivity = activity;
        adMediation = new RewardedVideoAdMediation(mainActivity);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }
    
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

    }
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

    }    
    
    /**
     * Older API levels supply a string; the Lollipop overload below supplies a request. Returning
     * true stops the view from loading the URL.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return overrideUrlLoading(url);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return overrideUrlLoading(request.getUrl().toString());
    }

    // "share:" links and non-app URLs open externally, "mfd:" links start a rewarded video for the download
    private boolean overrideUrlLoading(String url) {
    	
    	boolean bGranted = isUrlAcceptable(url);
    	String mfdDownloadJSON = "";
    	
    	boolean mfdMode = false;
		if(url.startsWith("share:")){
			// The prefix is dropped so the intent opens the remaining URL.
			url = url.replaceFirst("share:", "");
			bGranted = false;
		}
		else if(url.startsWith("mfd:")){
			mfdDownloadJSON = url.replaceFirst("mfd:", "");
			mfdMode = true;
			bGranted = false;
		}
			
    	if(!bGranted && !mfdMode){
            try{
            	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			mainActivity.startActivity(i);
    		}catch (ActivityNotFoundException e) {
    	        Toast.makeText(mainActivity, "No matching app found!", Toast.LENGTH_LONG).show();
        	} catch (Exception e){
                Toast.makeText(mainActivity, "Unable to share link!", Toast.LENGTH_LONG).show();
            }
    	}
    	else if(mfdMode) {
    		m_sDownloadJSON = mfdDownloadJSON;
    		adMediation.showRewardedVideo(mfdDownloadJSON);
    	}
    		
    	
    	// share: and mfd: links, and any URL not accepted, return true, so the view never
    	// navigates to them.
    	return !bGranted;
    }
    
    @Override
    public void onLoadResource(WebView view, String url) { 
    	
		// A resource ending in app_creator/editor triggers the check, while one ending in
		// app_creator/costs does not; the word may occur anywhere in the URL.
		if(url.contains("app_creator") && !url.endsWith("app_creator") && !url.endsWith("app_creator/demo_apps") &&!url.endsWith("app_creator/how_it_works") &&!url.endsWith("app_creator/costs") ) {
    	    String[] PERMISSIONS = {
    	        android.Manifest.permission.CAMERA,
    	        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    	    };


    	    if(!hasPermissions(mainActivity, PERMISSIONS)){
    	        // Request code 1 is not handled by MainActivity, so its answer goes to the base
    	        // handler; while a permission is missing, every matching resource asks again.
    	        ActivityCompat.requestPermissions(mainActivity, PERMISSIONS, 1 );
    	    }
		}
		
		super.onLoadResource(view, url);
    }
    
    /**
     * Returns true when context or permissions is null or the list is empty, because there is
     * nothing to fail.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    
	private boolean isUrlAcceptable(String url) {

		url = url.toLowerCase();
		String[] prefixes = {"android_asset", "cliggo"};
		boolean isUrlAllowed = false;
		// A URL with no host gives ".null", so file URLs can only pass by the path test. The
		// leading dot lets a bare host match too: with prefix p, host p.com becomes .p.com, which
		// fits .*\.p\.[a-z]+, but p.co.uk does not, since [a-z]+ cannot contain a dot.
		String host = "." + Uri.parse(url).getHost();

		for (int i = 0; i < prefixes.length; i++) {

			// A page is allowed by where it is, not by a word anywhere in its URL: under
			// file:///android_asset/ or on a host of the cliggo domain.
			if (url.startsWith("file:///" + prefixes[i] + "/") || host.matches(".*\\." + prefixes[i] + "\\.[a-z]+")){
				// Even an allowed URL that contains this store host is sent out of the app.
				if (!url.contains("play.google.com")){
					isUrlAllowed = true;
				}
			}
		}
		return isUrlAllowed;
	}
}
