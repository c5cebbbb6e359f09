/*
 * Hosts one web view that loads the bundled index.html and connects that page to native volume,
 * play state and notification handling. Deep-link data from the launching intent goes into the
 * start URL as startup_parameters, and later intents are passed into the page through
 * navigateExternalParameters. The page reports track title, subtitle, icon URL and play state
 * through the AndroidJSInterface object. Those values are stored in the current* fields and, when
 * musicService is set, trigger a new notification. Commands flow the other way by loading
 * javascript: URLs that call the page's remotePlayer functions, and the static activityInstance
 * lets other classes reach the running activity.
 */
package com.norrira.xwalkclmu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.norrira.xwalkclmu.Data.Song;
import com.norrira.xwalkclmu.Service.MusicControls;
import com.norrira.xwalkclmu.Service.MusicService;

import org.json.JSONObject;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class MainActivity extends Activity {
	
	private ModifiedXWalkView xwalkView;
	protected Boolean currentPlaying = false;
	
	/**
	 * Set by setInstance near the end of onCreate and never cleared here, so getInstance returns
	 * null until the first onCreate has reached that call.
	 */
	public static MainActivity activityInstance;
	public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
	
	String notificationTitleDefault = "CLiGGO MUSIC";
	String notificationSubTitleDefault = "Create Your Playlist ...";
	
	String notificationTitle = notificationTitleDefault;
	String notificationSubTitle = notificationSubTitleDefault;
	Bitmap notificationBitmap = null;
	URL notificationSmallIconUrl =  null;
	
	/**
	 * These four fields are written by the bridge methods below; an empty string from the page is
	 * stored as null rather than the default text, so readers must handle null.
	 */
	public String currentTrackTitle = notificationTitleDefault;
	public String currentSubTitle = notificationSubTitleDefault;
	public URL currentNotificationBitmapURL =  null;
	public Bitmap currentNotificationBitmap =  null;
	 
	 
	/**
	 * Every use in this class checks for null first; while it is null, track and play updates only
	 * change the fields.
	 */
	public MusicService musicService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Starts the storage permission flow without waiting for it; a denial arrives later in
		// onRequestPermissionsResult and only shows a toast.
		checkPermissionREAD_EXTERNAL_STORAGE(this);
		
		String sParameters = "";
		if(getIntent().getData()!=null){
			Uri data = getIntent().getData();   
			if (data != null) {
				// Scheme and query are dropped: a link whose host is playlist and whose path is
				// /42 gives "playlist/42".
				sParameters = data.getHost()+ data.getPath();
			}
		}
		
		setContentView(R.layout.activity_main);
		
		xwalkView = findViewById(R.id.modifiedxwalkview);

		xwalkView.init(this);
		// Cookies are accepted so the page's login session persists; third-party cookies need the
		// separate call that exists only from Lollipop on.
		CookieSyncManager.createInstance(this); 
	    CookieSyncManager.getInstance().startSync(); 
	    CookieManager.getInstance().setAcceptCookie(true);
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)   
	    	CookieManager.getInstance().setAcceptThirdPartyCookies(xwalkView, true);   
	    
	    WebSettings webSettings = this.xwalkView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setSupportZoom(false);
	    webSettings.setDomStorageEnabled(true);
	    this.xwalkView.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41 Safari/537.36 CLiGGO_MUSIC/1.6.0  AndroMo");
	    
	    
	    // The bridge is registered before loadUrl, so the page can call AndroidJSInterface from
	    // its first script.
	    JavaScriptInterface JSInterface = new JavaScriptInterface(this);
	    xwalkView.addJavascriptInterface(JSInterface, "AndroidJSInterface");

	    xwalkView.setWebViewClient(new ModifiedWebViewClient(this));
	    // Lets media start without a tap, so play commands sent from native controls take effect.
	    xwalkView.getSettings().setMediaPlaybackRequiresUserGesture(false);
	    
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	        xwalkView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
	    }
	    
	    String startUrl = "file:///android_asset/index.html";
	    if(!sParameters.isEmpty())
	    	startUrl += "?startup_parameters="+Uri.encode(sParameters, "/");
	    
	    xwalkView.loadUrl(startUrl , null);
	    
	    setInstance();
	    
	    // A failure to start the service is swallowed so the page still runs; musicService stays
	    // null in that case.
	    try{
	    	startService(new  Intent(getApplicationContext(), MusicService.class));
	    } catch(Exception e){}
	    

	    MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
	}
	
	private void setInstance(){
		activityInstance = this;
	}	

    public static MainActivity getInstance(){
        return activityInstance;
    }

	public static void updateUI(Song theSong, Context context, boolean seek) {
		
		
	}
	
	/**
	 * Returns true when the permission is held or the device is below API 23, and false when a
	 * request or rationale dialog was started instead; the user's answer comes later.
	 */
	public boolean checkPermissionREAD_EXTERNAL_STORAGE(final Context context){
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if(currentAPIVersion>=android.os.Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,Manifest.permission.READ_EXTERNAL_STORAGE)){
                    showDialog("External storage", context, Manifest.permission.READ_EXTERNAL_STORAGE);

                }else{
                    ActivityCompat.requestPermissions((Activity) context,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                return false;
            }else{
                return true;
            }

        }else{
            return true;
        }
    }

    /**
     * The Yes button re-requests with the same request code, so the answer reaches the same case
     * in onRequestPermissionsResult; dismissing the cancelable dialog requests nothing.
     */
    public void showDialog(final String msg, final Context context, final String permission) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Permission necessary");
        alertBuilder.setMessage(msg + " permission is necessary");
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions((Activity) context, new String[] {permission}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // Only the first result is checked because only one permission is ever requested
                // under this code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "Access denied, unable to load last session data (login, playlists, etc.).", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }	
	
	@Override
	protected void onNewIntent (Intent intent){
		super.onNewIntent (intent);
		
		Uri data = intent.getData();
		
		if (data != null) {
			String sParameters = data.getHost()+ data.getPath();
			sendNavigationParameters(sParameters);
		}
	}
	
	private void sendNavigationParameters(String sParameters){
		// Quote the parameters as a JS string literal so link data cannot break out of the call
		String JAVASCRIPT = "navigateExternalParameters(" + JSONObject.quote(sParameters) + ");";
        xwalkView.evaluateJavascript(JAVASCRIPT, null);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // Timers are resumed rather than paused, so the page's scripts keep running while the
	    // activity is hidden; onStop does the same.
	    xwalkView.resumeTimers();
	}
	
	@Override
	public void onStop() {
	    super.onStop(); 
	    xwalkView.resumeTimers();
	}
	 
	@Override
	protected void onDestroy() {
		if (xwalkView != null) {
		   xwalkView.destroy();
		}
		
		if (musicService != null)
			musicService.onDestroy();
		
		super.onDestroy();
	}   
	
	@Override
	public void onBackPressed() {
	
		// Back walks the web view's history first; only at its start does it ask before leaving.
		if(xwalkView.canGoBack()){
			xwalkView.goBack();
		} else {
			
			new AlertDialog.Builder(this).setMessage("Do you really want to quit CLiGGO MUSIC?")
										 .setPositiveButton("Yes", new DialogInterface.OnClickListener()
										 {
										     public void onClick(DialogInterface dialog, int which) {
										                 if (which == DialogInterface.BUTTON_POSITIVE) {
										                	 // Calls the base handling through
										                	 // superOnBackPressed, not this override, which would
										                	 // show the dialog again.
										                	 superOnBackPressed();
										                 }
										     }
									     })
									     .setNegativeButton("No", new DialogInterface.OnClickListener()
									     {
		
										     public void onClick(DialogInterface dialog, int which) {
										   	  
											 }
									     })
									     .show();
		}
	}
	
	public void superOnBackPressed(){
		super.onBackPressed();
	}
	
	public void setPlayingStatus(boolean bPlaying){
		currentPlaying = bPlaying;
	}
	
	public boolean getPlayingStatus(){
		return currentPlaying;
	}
	
	/**
	 * A javascript: URL runs in the current page; any exception is swallowed so a native control
	 * can never crash the app.
	 */
	public void javascriptPlayerPlay(){
		try {
			xwalkView.loadUrl("javascript:remotePlayerPlay()", null);
		} catch(Exception e){
			return;
		}
	}
	
	public void javascriptPlayerPause(){
		try {
			xwalkView.loadUrl("javascript:remotePlayerPause()", null);
		} catch(Exception e){
			return;
		}
	}
	
	public void javascriptPlayerPrevious(){
		try {
			xwalkView.loadUrl("javascript:remotePlayerPrevious()", null);
		} catch(Exception e){
			return;
		}
	}
	
	public void javascriptPlayerNext(){
		try {
			xwalkView.loadUrl("javascript:remotePlayerNext()", null);
		} catch(Exception e){
			return;
		}
	}
	
	public void javascriptUpdateDownloadMusicFile(String sTrackId){
		try {
			// Form encoding turns a quote into %27 and a space into +, so the id cannot end the
			// quoted string early; the page receives the encoded form.
			String downloadStatusUrl =  "javascript:updateDownloadMusicFileTrackId('"+URLEncoder.encode(sTrackId,"UTF-8")+"')";
			xwalkView.loadUrl(downloadStatusUrl, null);
		} catch(Exception e){
			return;
		}
	}
	
	public void setSystemMusicVolume(float volume){
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// The fraction scales the stream maximum and is truncated: 0.5 with a maximum of 15 gives
		// (int) 7.5 = 7. Flags 0 means no system volume panel is shown.
		int nVolume = (int) (volume * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		am.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, 0);  
	}
	
	public Bitmap getDefaultNotificationIcon(){
		return ((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
	}
	
	/**
	 * The download runs on its own thread, but join blocks the caller until it ends. With
	 * useBiggerImages, the rewritten URL is tried first, and the original is retried when that
	 * yields no bitmap or the wait is interrupted. For a null URL, both attempts fail inside run
	 * and the result is null.
	 */
	public Bitmap getBitmapFromURL(URL largeIconURL, boolean useBiggerImages) {

		NotificationIcon notificationIcon;
		
		try {
			if(useBiggerImages == true){
				URL biggerImageURL = getURLForBiggerImages(largeIconURL); 
				notificationIcon = new NotificationIcon(biggerImageURL);
			}
			else{
				notificationIcon =  new NotificationIcon(largeIconURL);
			}
			
			Thread imageThread = new Thread(notificationIcon);
			imageThread.start();			
			imageThread.join();
			
			if(notificationIcon.getBitmap() == null && useBiggerImages == true)
				return getBitmapFromURL(largeIconURL, false);
			return notificationIcon.getBitmap();
		} catch (InterruptedException e) {
			if(useBiggerImages == true)
				return getBitmapFromURL(largeIconURL, false);
			else
				return null;
		}
		
	}
	
	public class NotificationIcon implements Runnable{

		/**
		 * The fields are volatile, although join already makes the result visible to the waiting
		 * thread.
		 */
		private volatile Bitmap largeIcon;
		private volatile URL imageUrl;
		
		public NotificationIcon(URL largeIconURL) {
			imageUrl = largeIconURL; 
		}
		
		@Override
		public void run() {
			try {

				// Any failure, including a null URL, leaves largeIcon null, and decodeStream also
				// returns null for data that is not an image.
				InputStream in = imageUrl.openConnection().getInputStream();
	            largeIcon = BitmapFactory.decodeStream(in);
	            in.close();
			} catch (Exception e) {
				largeIcon = null;
			}			
		}
		
		public Bitmap getBitmap(){
			try {
				return largeIcon;
			} catch (Exception e) {
				return null;
			}			
		}
		
	}
	
	private URL getURLForBiggerImages(URL smallImageURL) {
		
		if (smallImageURL == null)
			return null;
		
		try {
			// The path segment 55x55 becomes 200x200 and /34s/ becomes /300x300/; a URL containing
			// neither gives an equal URL, so the larger attempt repeats the same download.
			URL biggerImageURL = new URL(smallImageURL.toString().replaceAll("55x55", "200x200").replaceAll("/34s/", "/300x300/"));
			return biggerImageURL;
		} catch (MalformedURLException e) {
			return null;
		}			
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are also forwarded to the web view so requests it started, such as choosers, get
		// their answers.
		xwalkView.onActivityResult(requestCode, resultCode, data);
	}	
	
	public class JavaScriptInterface implements JavascriptInterface {

	    private MainActivity activity;
	    public JavaScriptInterface(MainActivity c) {
	        activity = c;
	    }

	    @JavascriptInterface
	    public void setNewTrackInfo(String title, String subtitle, String largeIconUrl){
	        
	    	URL smallIconURL= null;
	    	
	    	if(!largeIconUrl.equals("")){
		    	try {
					smallIconURL = new URL(largeIconUrl);
				} catch (MalformedURLException e) {
					smallIconURL =  null;
				}	
	    	}
	    	
	    	String sTitle = (title.equals(""))? null: title;
	    	String sSubTitle = (subtitle.equals(""))? null: subtitle;
	    	
	    	currentTrackTitle = sTitle;
	    	currentSubTitle = sSubTitle;
	    	currentNotificationBitmapURL = smallIconURL;
	    	
	    	if(musicService != null)
		    	musicService.newNotification();	    	
	    }
	    
	    @JavascriptInterface
	    public void resetTitleInfo(){
	    	// Clears only the cached bitmap; the title, subtitle and icon URL are kept.
	    	currentNotificationBitmap = null;
	    }
	    
	    @JavascriptInterface
	    public void setStatusPlay(boolean play){
	    	
	    	if(play == true){
	    		activity.setPlayingStatus(true);
	    		MusicControls.playControl(getApplicationContext());
	    	}
	    	else{
	    		activity.setPlayingStatus(false);
	    		MusicControls.pauseControl(getApplicationContext());
	    	}
	    	
	    	if(musicService != null)
	    		musicService.newNotification();
	    }
	    
	    @JavascriptInterface
	    public void setVolume(float volume){
	    	activity.setSystemMusicVolume(volume);
	    }

	    @Override
	    public Class<? extends Annotation> annotationType() {
	        return null;
	    }
	}
}
