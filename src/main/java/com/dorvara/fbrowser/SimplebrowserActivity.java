/*
 * Runs a one-activity web browser whose FlashWebView windows live in the static views list, and
 * WindowControl swaps the current one into a container that sits beside the address bar, action
 * bar, fetch bar and progress bar. A scan for a page's media URL starts in one of two ways: page
 * JavaScript hands its HTML to MyJavaScriptInterface (then V8Launcher and V8FetchTask), or the
 * page is downloaded again (LegacyFetchTask, SourceDownloadTask). Both paths end in domainSwitch,
 * startFetch2 and the link parsers. A found URL fills the fetch bar, whose buttons play it or
 * start DownloadFileTask. The static fields baseDomain, currentUrl and isFetching are shared by
 * navigation and scanning, so loadUrl and the back and forward methods keep them current.
 */
package com.dorvara.fbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import android.os.Build;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.view.Display;
import android.webkit.CookieManager;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.zip.GZIPInputStream;
import android.content.res.AssetManager;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.widget.ZoomButtonsController;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Scanner;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.JavascriptInterface;
import android.webkit.WebStorage;
import java.io.BufferedInputStream;
import java.net.URLConnection;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import java.io.FileWriter;
import android.graphics.BitmapFactory;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import com.google.android.gms.ads.AdSize;

/**
 * Main browser screen: it holds the address bar, the FlashWebViews reached through WindowControl,
 * the menus and the download prompts.
 */
public class SimplebrowserActivity extends Activity
{
	public static final String HTTP = "http";
	/**
	 * Keyed by createDownloadId, which hashes only the last path segment of the URL, so two URLs
	 * ending in the same file name share one entry. DownloadFileTask adds an entry in its
	 * constructor, updates it while data arrives and removes it in onPostExecute. onCreate
	 * replaces the map, so a recreated activity starts with no tracked downloads.
	 */
	public static HashMap<Integer, DownloadItem> downloadThreads;
	private static final String TYPE_3GP = ".3gp";
	private static final String TYPE_AVI = ".avi";
	private static final String TYPE_FLV = ".flv";
	private static final String TYPE_M4V = ".m4v";
	private static final String TYPE_MOV = ".mov";
	private static final String TYPE_MP3 = ".mp3";
	private static final String TYPE_MP4 = ".mp4";
	private static final String TYPE_MPG = ".mpg";
	private static final String TYPE_PHP = ".php";
	private static final String TYPE_SMIL = ".smil";
	private static final String TYPE_WMV = ".wmv";
	private static final String TYPE_XML = ".xml";
	/**
	 * Assigned at the start of onCreate and read everywhere afterwards, including static helpers
	 * and inner classes, so nothing that reads preferences may run before onCreate has set it.
	 */
	static SharedPreferences prefs;

	private static final String marketUri = "market:";
	/**
	 * A one-character String holding the double-quote mark. It exists because
	 * StringBuilder.indexOf takes a String, not a char, and it is used that way by scanUrl,
	 * extractLink and scanLinks.
	 */
	private static final String quote = String.valueOf('"');	
	private static final String singleQuote = "'";
    /**
     * V8FetchTask walks this array in order and collects every link that carries each entry, so
     * all .mp4 links are collected before any .flv ones. Unlike findMediaExtensionOnPage, this
     * list also holds .asf and .mp3.
     */
    private static final String[] mediaTypes = new String[]{".mp4", ".flv", ".avi", ".asf", ".3gp", ".m4v", ".wmv",
            ".mpg", ".mov", ".mp3"};
	/**
	 * Holds the last vertical scroll offset that a FlashWebView reported through onScrollChanged.
	 * Zero means the page is at the top.
	 */
	private static int scrollPosition = 1;
	/**
	 * Shared by all calls. getHTML5 resolves relative links against currentUrl, and startFetch2
	 * passes the hash of baseDomain to domainSwitch.
	 */
	private static String baseDomain,currentUrl;

	/**
	 * The media address the fetch bar acts on. showFetchWindow, showFetchWindowFromDownload and
	 * updateFetchBar set it, and the play and save buttons read it when tapped.
	 */
	private static String sourceUrl;
	/**
	 * True while the user is typing in the address bar. The search box touch and key listeners set
	 * it, and hideBar and the Enter key clear it. While it is true, page progress does not hide
	 * the bar, the search button clears the text instead of reloading, and a single back press
	 * walks history instead of hiding the bar.
	 */
	public static boolean isInputMode = false;
	/**
	 * Works as a cancel flag. The scan checks it between steps and returns null as soon as it is
	 * false.
	 */
	private static boolean isFetching = false;
	/**
	 * Gates appTimer: when false, start and stop record and print nothing.
	 */
	private static boolean debug = true;
	/**
	 * Set in onCreate from ViewConfiguration: the distance is four times the scaled touch slop and
	 * the velocity is the scaled minimum fling velocity, so both follow the device's screen
	 * density.
	 */
	public static int SWIPE_MIN_DISTANCE;
	public static int SWIPE_THRESHOLD_VELOCITY;


	/**
	 * The FrameLayout that WebView hands to ChromeClient.onShowCustomView for fullscreen video.
	 * Its focused child is checked for a VideoView from which to read the playing URL.
	 */
	public static FrameLayout customView;
	public VideoView videoView;
	/**
	 * The context of the root RelativeLayout, which was built with this activity, so it is the
	 * activity itself. It is used to inflate the bars and to construct every FlashWebView.
	 */
	Context WindowContext;

    static WindowControl windows; // reference to tabs class
	/**
	 * Root view passed to setContentView. It holds the container, the address bar, the progress
	 * bar, the action bar, the fetch bar and, during a scan, the waiting spinner.
	 */
	RelativeLayout Parent;
	/**
	 * Vertical layout in which switching windows means replacing the child at index 1. Views that
	 * are not shown stay alive in views and are swapped back in by setCurrentView.
	 */
	LinearLayout container;
	LinearLayout topParent;
	View addressBar;
	View fetchBar;
	View actionBar;
	View subMenuView;
	/**
	 * Addresses passed to loadUrl, kept in insertion order without duplicates. onDestroy
	 * serializes the list to autocomplete.dat, and loadAutoComplete reads it back into the
	 * dropdown adapter.
	 */
	public static ArrayList<String> autoCompleteHistory;
	/**
	 * Every open window in creation order. viewIndex is a position in this list, while
	 * WindowActivity results and getWindowsBundle identify windows by view id.
	 */
	public static ArrayList<FlashWebView> views;
	/**
	 * Target of the data-less message from showFetchWindow, which makes UIHandler show the fetch
	 * bar.
	 */
	UIHandler uiHandler;
	EditText searchbox;
	ImageView searchbutton;
	ProgressBar progressBar;
	DownloadListener downloadListener;
	FlashAutoComplete autoComplete;

	WebSettings wSettings;
	WebIconDatabase iconDb;
	private String hitTestUrl;
	private int searchHistory;
	/**
	 * Spinner inflated on first use by the JavaScript fetch path and shown by fetchVideo and
	 * HTML5DisplayTask. SourceDownloadTask, LegacyFetchTask and V8FetchTask declare their own
	 * field with this name and use that one instead.
	 */
	View waiting;
	/**
	 * Callback kept from onShowCustomView so that onBackPressed and onHideCustomView can end the
	 * fullscreen view later. onDestroy drops it.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * The value -1 means no view has been selected yet.
     */
    private int viewIndex = -1;
	/**
	 * Reset to 0 by onPageStarted. onProgressChanged moves it to 1 once progress passes 40,
	 * building the view's layer a single time, and to 2 past 60.
	 */
	private int refreshState = 0;
	/**
	 * Index of the window that was current when "open in new window" was chosen. -1 means none,
	 * and onBackPressed switches back to it when the new window has no back history.
	 */
	private int windowHistory = -1;
	private int viewStyle = 1;
    // state of the fullscreen overlay
    private boolean isHTML5 = false;
	/**
	 * True from onPageStarted until onPageFinished, or until progress passes 96. It chooses the
	 * search button's icon and action, and UIHandler starts no HTML5DisplayTask while it is set.
	 */
	private boolean pageLoading = false;
	/**
	 * While true, the windows, files and quick-launch screens do not open and the address bar
	 * suggestions are replaced by a blank adapter. Both menus toggle it.
	 */
	private boolean guestMode = false;
	/**
	 * Chooses the fetch path. True injects JavaScript so the page's HTML reaches
	 * MyJavaScriptInterface. False downloads the page again in LegacyFetchTask or
	 * SourceDownloadTask. onCreate sets it from the legacyFetch preference, and
	 * ChromeClient.onJsAlert updates it after the engine test.
	 */
	private boolean isV8 = true;
	private boolean detectingV8 = false; // set while the engine test of loadDetectV8 awaits its alert
	private boolean showOverflow = false;
	private boolean lockActionBar = false; // Lock the action bar so it can not
											// dissappear
	private long doubleClickTimer = 0;

	/**
	 * Built once by toggleSubMenu. Later calls only show or hide this same dialog.
	 */
	AlertDialog subMenu = null;
	OnClickListener subMenuListener;

	AdView adView;
	private InterstitialAd interstitial;

	double PIC_WIDTH;
	/**
	 * An infinite alpha fade from 1 to 0 and back over one second, built at the end of onCreate.
	 * showDownloadIndicator starts it on the files button and hideDownloadIndicator clears it.
	 */
	Animation DownloadIndicator;

	/**
	 * Shared by both buttons of showExitWindow. Yes finishes the activity, which leads to
	 * onDestroy and the process exit there. No does nothing beyond the dialog closing itself.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{

			switch (which)
			{
			case DialogInterface.BUTTON_POSITIVE:
				// Yes button clicked

				SimplebrowserActivity.this.finish();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				// No button clicked
				break;
			}
		}
	};
	boolean videoAction = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come first, because the download path, the fetch mode, fullscreen and every setup
		// call below read preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		// The cache folder is always "/.cache" under the download folder. With no saved
		// downloadDir, the Flash-Downloads folder on external storage is assumed; this fallback is
		// not written to preferences here, since checkFirstRun stores it on the first run.
		String downloadPath = prefs.getString("downloadDir", null);
		
		if (downloadPath == null){
			downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads";
			FileActivity.cacheDir = downloadPath + "/.cache";
		}else{
			FileActivity.cacheDir = downloadPath + "/.cache";
		}
	
		// Only an explicit legacyFetch of true switches to the download-the-page path. A missing
		// key leaves isV8 at its initial true.
		if (prefs.contains("legacyFetch") && prefs.getBoolean("legacyFetch", false) == true)
		{
			isV8 = false;
		}
		
		// Fullscreen defaults to on, so the status bar is hidden unless the preference is turned
		// off. newWindow applies the same flag again each time.
		if (prefs.getBoolean("fullscreen", true))
		{
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// Failure to set the volume stream or to open the favicon database is logged and startup
		// continues; favicons then come only from ChromeClient.onReceivedIcon.
		try
		{
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			this.iconDb = WebIconDatabase.getInstance();
			this.iconDb.open(this.getDir("icons", MODE_PRIVATE).getPath());
		}
		catch (Exception e)
		{
			BrowserApplication.Log(e);
		}
		final ViewConfiguration vc = ViewConfiguration.get(this);
		SWIPE_MIN_DISTANCE = vc.getScaledTouchSlop()*4;
		SWIPE_THRESHOLD_VELOCITY = vc.getScaledMinimumFlingVelocity();
		
		// These static collections are replaced on every onCreate, so a recreated activity starts
		// with no windows, no suggestions in memory and no tracked downloads until
		// loadAutoComplete fills the history again.
		autoCompleteHistory = new ArrayList<String>();
		uiHandler = new UIHandler(this);
		downloadThreads = new HashMap<Integer,DownloadItem>();
	
		views = new ArrayList<FlashWebView>();
		topParent = new LinearLayout(this);
		Parent = new RelativeLayout(this);
		WindowContext = Parent.getContext();
		// WindowControl only stores the context here. Windows are built later by newWindow, after
		// setupScreen has created the container, address bar and progress bar that newWindow
		// places.
		windows = new WindowControl(this);
		// The order matters. The fetch and action bars must exist before newWindow adds them to
		// Parent, setupScreen finds searchbox and searchbutton, and loadAutoComplete and
		// setupListeners then use the address bar and those views.
		setupFetchBar();
		setupActionBar();
		setupScreen(this);
		loadAutoComplete(this);
		setupListeners(this);
		checkFirstRun(this);
		// The interstitial starts loading now. AdDelayTask shows it 30 seconds later, and only if
		// loading has finished by then.
		interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    
	    // Create ad request.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    
	    // Begin loading your interstitial.
	    interstitial.loadAd(adRequest);
		// The password screen is launched before the first window loads. A cancelled result for
		// request 3 finishes this activity in onActivityResult.
		checkForPassword();
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// The first window is created and made current, then it loads the homePage preference,
		// which defaults to the Bing front page.
		windows.newWindow();
		windows.loadUrl(prefs.getString("homePage", "http://www.bing.com"));
		DownloadIndicator = new AlphaAnimation(1.0f, 0.0f);
    	DownloadIndicator.setDuration(1000);
    	DownloadIndicator.setInterpolator(new LinearInterpolator());
    	DownloadIndicator.setRepeatCount(Animation.INFINITE);
    	DownloadIndicator.setRepeatMode(Animation.REVERSE);
    	// The Timer's thread fires once after 30 000 ms. displayInterstitial moves the show call
    	// back to the UI thread.
    	Timer timer = new Timer();
    	TimerTask adDelay = new AdDelayTask();
    	timer.schedule(adDelay, 30000);
    	// The splash screen is started last, on top of the browser that is already built and
    	// loading.
    	startActivity(new Intent(this, SplashActivity.class));
		}
	/**
	 * Can be called from the Timer thread because the loaded check and the show call are both
	 * posted to the UI thread with runOnUiThread.
	 */
	public void displayInterstitial(){
		runOnUiThread(new Runnable()
		{
			public void run()
			{ 
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			}
		});
	}

    /**
     * Timer task that shows the interstitial ad
     */
    class AdDelayTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, not the UI thread, which is why it goes through
         * displayInterstitial.
         */
        public void run() {
            displayInterstitial();
        }
    }


	/**
	 * Used as a toggle rather than a menu. Each menu key press first hides the fetch bar and then
	 * slides the action bar in or out, and returning false keeps the options menu from opening. A
	 * bar that is INVISIBLE matches neither case and is left as it is.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (fetchBar.getVisibility() == View.VISIBLE)
			fetchBar.setVisibility(View.GONE);
		switch (actionBar.getVisibility())
		{
		case View.VISIBLE:
			final Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
			actionBar.startAnimation(slideDown);
			actionBar.setVisibility(View.GONE);
			break;
		case View.GONE:
			final Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
			actionBar.startAnimation(slideUp);
			actionBar.setVisibility(View.VISIBLE);
			break;
		}
		return false;
	}

	/**
	 * Inflates the bottom action bar and wires its buttons. Fetch starts a scan on a tap and
	 * switches the scan method on a long press, search cycles the address bar contents, forward
	 * moves forward in history, and windows, files and bookmarks open other screens unless guest
	 * mode is on.
	 */
	private void setupActionBar(){
		actionBar = ((LayoutInflater) WindowContext.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fetchbar_actionstyle_black, null);
		final ImageView fetch = (ImageView) actionBar.findViewById(R.id.imageView1);
		final ImageView windowsbtn = (ImageView) actionBar.findViewById(R.id.imageView2);
		final ImageView filesbtn = (ImageView) actionBar.findViewById(R.id.imageView4);
		final ImageView bookmarks = (ImageView) actionBar.findViewById(R.id.imageView5);
		final ImageView search = (ImageView) actionBar.findViewById(R.id.imageView6);
		final ImageView forward = (ImageView) actionBar.findViewById(R.id.imageView3);
		final ImageView menu = (ImageView) actionBar.findViewById(R.id.imageView7);
		// The bar is clickable with an empty listener, so taps on its background are consumed by
		// the bar and do not reach the page beneath it.
		actionBar.setClickable(true);
		actionBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				
			}
		});
		menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showOverflow = true;
				toggleSubMenu(SimplebrowserActivity.this);
			}

		});
		fetch.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				// Long press flips the fetch method. Switching to the JavaScript path also
				// registers HTMLOUT on the current view and reloads it, so the page loads again
				// with the interface present.
				if (isV8)
				{
					isV8 = false;
				}
				else
				{
					isV8 = true;
					((FlashWebView) windows.getCurrentView()).addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
					((FlashWebView) windows.getCurrentView()).reload();
				}
				Toast.makeText(SimplebrowserActivity.this, "Changed Fetch Method", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		fetch.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view  )
			{
				// Cleared so that a result found by this scan goes through uiHandler in
				// showFetchWindow rather than the direct path used for fullscreen HTML5 video.
				isHTML5 = false;
				if (isV8)
				{
					// The JavaScript path needs scripts enabled, because the scan itself is
					// injected JavaScript; without it only an alert is shown and no scan starts.
					if (prefs.getBoolean("enableJS", false) == false)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{

							}
						});
						AlertDialog.Builder builder = new AlertDialog.Builder(windows.getCurrentView().getContext());
						builder.setMessage("Javascript must be enabled to scan for the video source.");
						builder.create();
						builder.show();
					}
					else
					{
						// A second tap during a scan offers to cancel it. Yes only clears
						// isFetching, which the scanning loops poll between steps before returning
						// null. Otherwise the injected script below makes the page call
						// HTMLOUT.showHTML, which leads to V8Launcher and V8FetchTask.
						if (isFetching)
						{
							AlertDialog.Builder adb = new AlertDialog.Builder(SimplebrowserActivity.this);
							adb.setMessage("Scanning in progress.\n\nCancel Scan?");
							adb.setPositiveButton("Yes", new AlertDialog.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Clearing the flag is the whole cancel. A network request
									// that is already running still finishes, and the scan stops
									// at its next check.
									isFetching = false;
									dialog.dismiss();
									Toast.makeText(SimplebrowserActivity.this, "Canceling....", Toast.LENGTH_SHORT).show();
								}

							});
							adb.setNegativeButton("No", new AlertDialog.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}

							});
							adb.create();
							adb.show();
							return;
						}

						// Assume everything is okay
						if (waiting == null)
						{
							// The spinner is inflated once and kept in the activity field, so
							// repeated scans reuse the same view.
							LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
							waiting = inflater.inflate(R.layout.spinner_view, null);

						}
						((FlashWebView) windows.getCurrentView()).loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
					}
				}
				else
				{
					
					
					// On the legacy path a running scan cannot be cancelled from here; a tap only
					// shows a toast until the task clears isFetching.
					if (isFetching)
					{
						Toast.makeText(windows.getCurrentView().getContext(), "Working. Please Wait...", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// LegacyFetchTask downloads the current window's URL again on its own
						// connection, without the WebView's cookies or the page's script changes.
						new LegacyFetchTask(((FlashWebView) windows.getCurrentView()).getUrl()).execute();
					}

				}
			}
		});

		windowsbtn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// WindowActivity receives the titles, URLs, favicons and current view id from
				// getWindowsBundle, and its result comes back as request 4.
				if (guestMode == false)
				{
					windowsbtn.setImageResource(R.drawable.ic_menu_copy);
					Bundle extras = windows.getWindowsBundle();
					Intent windowsIntent = new Intent(SimplebrowserActivity.this, WindowActivity.class);
					windowsIntent.putExtras(extras);
					startActivityForResult(windowsIntent, 4);
				}
			}
		});
		
		filesbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (guestMode == false)
				{
					// The files screen opens without a result code, so nothing comes back to
					// onActivityResult from it.
					startActivity(new Intent(SimplebrowserActivity.this, FileActivity.class));
				}
			}
		});
		
		bookmarks.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				// Long press saves a thumbnail and the URL of the current page through
				// addToQuickLaunch, and the toast appears even if saving failed and was only
				// logged.
				addToQuickLaunch();
				Toast.makeText(SimplebrowserActivity.this, "Added To Quick Launch", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		bookmarks.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (guestMode == false)
				{
					// Quick launch returns a chosen address as the loadUrl extra on request 2.
					startActivityForResult(new Intent(SimplebrowserActivity.this, QuickLaunchActivity.class), 2);
				}
			}
		});
		search.setOnLongClickListener(new OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				// Long press always ends with an empty, focused box and a forced keyboard, whether
				// or not the bar was already showing.
				if (addressBar.getVisibility() == View.GONE)
				{
					showBar();
					searchbox.requestFocus();

					searchbox.setSelection(0);
				}
				else
				{
					searchbox.requestFocus();
					searchbox.setSelection(0);
				}
				searchbox.setSelected(true);

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
				searchbox.setCursorVisible(true);
				searchbox.performClick();
				searchbox.setText("");

				// Resetting the cycle to 0 makes the next tap on search show the current URL.
				searchHistory = 0;
				return true;
			}
		});

		search.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Same three-step cycle as onSearchRequested. If the bar is hidden, the tap only
				// shows it with all text selected and sets the state to 2.
				if (addressBar.getVisibility() == View.GONE)
				{
					showBar();
					searchbox.setSelection(0, searchbox.getText().length());

					if (searchbox.getText() != null)
					{
						searchHistory = 2;
					}
				}
				else if (addressBar.getVisibility() == View.VISIBLE)
				{
					switch (searchHistory)
					{

						case 0:
							// getUrl is read twice, and a null result leaves the box empty and
							// skips placing the cursor.
							searchbox.setText(windows.getUrl());

							if (windows.getUrl() != null)
							{
								searchbox.setSelection(windows.getUrl().length());
							}
							searchHistory = 2;
							break;
						case 1:
							searchbox.setText("");
							searchHistory = 0;
							break;
						case 2:
							searchbox.setText("http://www.");
							searchbox.setSelection(11);

							searchHistory = 1;
							break;
					}
				}
			}
		});

		// Does nothing when the current window has no forward history; goForward itself updates
		// the address bar and baseDomain.
		forward.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (windows.canGoForward())
				{
					windows.goForward();
				}

			}
		});
	}

	/**
	 * Inflates the bar shown when a media URL is found. Play hands sourceUrl to a video player,
	 * and save downloads it with DownloadFileTask and then hides the bar.
	 */
	private void setupFetchBar()
	{
		fetchBar = ((LayoutInflater) WindowContext.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fetchbar_layout_black, null);
		ImageView playButton = (ImageView) fetchBar.findViewById(R.id.imageView3);
		ImageView saveButton = (ImageView) fetchBar.findViewById(R.id.imageView4);

		playButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// With a default player stored, the intent names its package and class directly.
				// Both are stored by onActivityResult for request 5, and a missing or removed
				// player is only logged.
				if (prefs.getString("defaultPlayer", null) != null)
				{
					try
					{

						Intent intent = new Intent();
						intent.setComponent(new ComponentName(prefs.getString("defaultPackage", null), prefs.getString("defaultPlayer", null)));

						// The MIME type is built from the text after the last dot, lowercased. For
						// example, ".../clip.MP4" gives "video/mp4".
						String ext = sourceUrl.substring(sourceUrl.lastIndexOf(".") + 1).toLowerCase();

						intent.setDataAndType(Uri.parse(sourceUrl), "video/" + ext);
						startActivity(intent);
					}
					catch (Exception e)
					{
						BrowserApplication.Log(e);
					}

				}
				else
				{
					Intent intent = new Intent();
					// With no stored player, the system chooses any activity that handles
					// ACTION_VIEW for this type. When none exists, startActivity throws and the
					// toast asks the user to install a player.
					intent.setAction(android.content.Intent.ACTION_VIEW);
					String ext = sourceUrl.substring(sourceUrl.lastIndexOf(".") + 1).toLowerCase();

					intent.setDataAndType(Uri.parse(sourceUrl), "video/" + ext);
					try
					{
						startActivity(intent);
					}
					catch (Exception e)
					{
						BrowserApplication.Log(e);
						Toast.makeText(getWindow().getContext(), "Compatible Video Player Not Found. Download One.", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		saveButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// URLs containing "ytimg" or "youtube" are refused with a toast before any
					// download starts.
					if (sourceUrl.contains("ytimg") || sourceUrl.contains("youtube"))
					{
						Toast.makeText(windows.getCurrentView().getContext(), "Youtube Download Not Supported", Toast.LENGTH_LONG).show();
					}
					else
					{
						// The download task is created and started first. The bar then gets a fade
						// that waits 700 ms and runs for one second, and the bar is set to GONE
						// right away.
						new DownloadFileTask(sourceUrl).execute();
						Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
						fadeOut.setInterpolator(new AccelerateInterpolator());
						fadeOut.setStartOffset(700);
						fadeOut.setDuration(1000);
						fetchBar.startAnimation(fadeOut);
						fetchBar.setVisibility(View.GONE);
						// The action bar comes back only when it is locked. Otherwise the bottom
						// area stays empty until the menu key or a scroll brings it back.
						if (lockActionBar)
						{
							actionBar.setVisibility(View.VISIBLE);
						}
					}

				}
				catch (Exception e)
				{
					BrowserApplication.Log(e);
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Frees memory in every window, not just the current one, and then tells the user with a long
	 * toast.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		windows.freeMemory();
		
		Toast.makeText(this, "Memory Is Getting Low", Toast.LENGTH_LONG).show();
	}

    /**
     * JavaScript calls showHTML on a WebView background thread. AsyncTask.execute must be called
     * from the UI thread, so the work is posted there through runOnUiThread.
     */
    class MyJavaScriptInterface {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showHTML(String html) {
            try {
                // On Android the default charset is UTF-8, so this round trip produces a string
                // equal to html.
                runOnUiThread(new V8Launcher(new String(html.getBytes("UTF-8"))));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A message carrying "url" starts HTML5DisplayTask, unless a page is still loading. Any other
     * message shows the fetch bar.
     */
    class UIHandler extends Handler {
        Context c;

        public UIHandler(Context context) {
            c = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.getData().containsKey("url")) {
                Looper.getMainLooper();
                if (!pageLoading) {
                    new HTML5DisplayTask(msg.getData().getString("url")).execute();
                }
            } else {
                showFetchBar();
            }
        }
    }

	/**
	 * Progress record for one download, stored in downloadThreads under its ID. DownloadFileTask
	 * fills cSize, tSize and fileName, and FileActivity's handler is messaged whenever the record
	 * changes.
	 */
	class DownloadItem {
		DownloadStatus status;
		int cSize;
		int tSize;
		String fileName;
		int ID;

		public DownloadItem(int UNIQUE_ID, String filename, int totalSize, int Status) {
			// New items start in progress, which checkForActiveDownload counts as active.
			status = new DownloadStatus(DownloadStatus.STATUS_INPROGRESS, totalSize);
			ID = UNIQUE_ID;
			fileName = filename;
			tSize = totalSize;
		}

		/**
		 * Reads the size kept in the DownloadStatus, which gets the total passed to the
		 * constructor.
		 */
		public int getTotalSize() {
			return status.tSize;
		}

		public int getCurrentProgress() {
			return cSize;
		}

		public void setCurrentProgress(int progress) {
			cSize = progress;
		}

		/**
		 * Returns one of the DownloadStatus STATUS_ codes. The background download loop and
		 * onProgressUpdate both poll it to detect a cancel.
		 */
		public int getStatus() {
			return status.currentMode;
		}

		public void setStatus(int MODE) {
			status.currentMode = MODE;
		}

	}

	AnimationListener aListener = new AnimationListener()
	{
		@Override
		public void onAnimationEnd(Animation animation)
		{

		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationStart(Animation animation)
		{

		}

	};

    /**
     * This loads the "url" string from the message into the window control. Messages without it
     * are ignored.
     */
    class HrefHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String src = msg.getData().getString("url");
            if (src != null) {
                windows.loadUrl(src);
            }
        }
    }

	@Override
	protected void onDestroy()
	{
		// The history is saved before killWebView because killWebView ends the process with
		// System.exit, so nothing after it in this method runs, including super.onDestroy.
		saveHistory();
		killWebView();
		mCustomViewCallback = null;
		
		super.onDestroy();
	}

	/**
	 * Clears Parent, then removes child views from each window and destroys it before ending the
	 * process. Every FlashWebView in views is destroyed, including windows not currently shown.
	 */
	private void killWebView() 
	{
		Parent.removeAllViews();
		for(int i = 0; i < views.size(); i++)
		{
			FlashWebView view = views.get(i);
			view.removeAllViews();
			view.destroy();
		}
	
		System.exit(0);
	}

	/**Loads autocomplete suggestions for the address bar*/
	private void loadAutoComplete(Context context) 
	{
		// Suggestions are on unless the autoCompleteOn preference is set to false.
		boolean enabled = prefs.getBoolean("autoCompleteOn", true);
		if(enabled)
		{
			autoComplete = (FlashAutoComplete) addressBar.findViewById(R.id.editText1);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
			autoCompleteHistory = loadHistory();
			// loadHistory returns null for a missing or unreadable file. The list then starts
			// empty and no adapter is set.
			if(autoCompleteHistory != null)
			{
				for(int i = 0; i < autoCompleteHistory.size(); i++)
				{
					if(autoCompleteHistory.get(i) != null)
						adapter.add(autoCompleteHistory.get(i));
				}
			
				autoComplete.setAdapter(adapter);
			}
			else
			{
				autoCompleteHistory = new ArrayList<String>();
			}
		
		
			autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			    {
					// searchbox and autoComplete are both found as R.id.editText1, so this reads
					// the text the dropdown filled in. The page loads 500 ms after the click.
					Handler handler = new Handler();
					
					Runnable goLink = new Runnable()
					{
						public void run()
						{
							windows.loadUrl(searchbox.getText().toString());
						}
					};
					handler.postDelayed(goLink, 500);
					
			    }
			});

			// The dropdown is as wide as the screen and 280 pixels tall, so long lists scroll
			// inside it.
			autoComplete.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			autoComplete.setDropDownHeight(280);
		}
	}

	private void disableAutoComplete(Context context) 
	{
		autoComplete = (FlashAutoComplete) addressBar.findViewById(R.id.editText1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
		// An adapter holding a single empty entry replaces the real suggestions, while the history
		// list itself stays in memory.
		adapter.add("");
		autoComplete.setAdapter(adapter);
	}

	/**Saves newly visited urls to the autocomplete history*/
	private void addHistory(String url)
	{
		 if(url != null && autoCompleteHistory != null)
		 {
			 if(!autoCompleteHistory.contains(url))
				 autoCompleteHistory.add(url);	
		 }
	}

	/**Serializes the autocomplete history and writes it to disk*/
	private void saveHistory()
	{
		try
		{
			FileOutputStream saveFile = new FileOutputStream(getApplicationContext().getFilesDir().getAbsolutePath() + "/" + "autocomplete.dat");
			ObjectOutputStream save = new ObjectOutputStream(saveFile);
			// If autocomplete was never enabled, the list may still be null. Writing null makes
			// loadHistory return null next time, which loadAutoComplete treats as an empty
			// history.
			save.writeObject(autoCompleteHistory);
			save.close();
		}
		catch(Exception e)
		{
			BrowserApplication.Log(e);
			e.printStackTrace();
		}
	}

	/**Loads autocomplete entries from disk*/
	private ArrayList<String> loadHistory()
	{
		ArrayList<String> history = new ArrayList<String>();
		
		try
		{
			// checkFirstRun creates this file empty, and an ObjectInputStream on an empty file
			// throws, so the first start also reaches the catch below.
			FileInputStream saveFile = new FileInputStream(getApplicationContext().getFilesDir().getAbsolutePath() + "/" + "autocomplete.dat");
			ObjectInputStream save = new ObjectInputStream(saveFile);
			history = (ArrayList<String>) save.readObject();
			save.close();
			return history;
		}
		catch(Exception e)
		{
			BrowserApplication.Log(e);
			// Any failure, including the file not existing on first run, yields null rather than
			// an empty list.
			return null;
		}
	}

	/**If password protection is enabled via settings, opens the password window*/
	private void checkForPassword()
	{
		boolean isPasswordRequired = prefs.getBoolean("passwordRequired", false);
		if(isPasswordRequired)
		{
			String pass = prefs.getString("appPass", null);
			// The password screen opens only when protection is on and a stored password has at
			// least two characters. Its result comes back as request 3.
			if(pass != null && pass.length() > 1)
			{
				Intent passIntent = new Intent(this, PasswordActivity.class);
				startActivityForResult(passIntent, 3);
			}
		}
	}

	/**Handles listeners for the address bar and search box*/
	private void setupListeners(Context context)
	{
		searchbox.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{	
				isInputMode = true;
				
				searchbox.requestFocus();
				searchbox.setCursorVisible(true);

				// The button's icon switches to the clear image as soon as the user touches the
				// box, and showBar switches it back when the bar is shown again.
				searchbutton.setImageDrawable(getResources().getDrawable(R.drawable.holox));
				searchbutton.forceLayout();
				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});
		
		searchbox.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				isInputMode = true;
				
				if(keyCode == KeyEvent.KEYCODE_ENTER)
				{
					// Enter hides the keyboard on both key down and key up, but the query starts
					// only on key down, so each press runs it once.
					keyboardOpen(false);
					if(event.getAction() == KeyEvent.ACTION_DOWN)
						startQuery(searchbox.getText().toString());
					isInputMode = false;
				}
				// Returning false leaves the key to the EditText, so normal typing continues.
				return false;
			}
		});
	
		searchbutton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{ 
				// The one button stops a load in progress, reloads when not typing, and clears the
				// box while typing.
				if(pageLoading)
				{
					windows.stopLoading();
					pageLoading = false;
				}
				else
				{
					if(!isInputMode)
					{
						windows.refresh();
					}
					else
					{
						searchbox.setText("");
						searchbox.requestFocus();
					}
				}
			}
		
		});
	}

	/**Creates the progress bar, address bar and container, and sets up the download listener*/
	private void setupScreen(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A horizontal bar 4 pixels tall. newWindow places it just below the address bar through a
		// BELOW rule.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
		// The address bar is inflated here but added to Parent only by the first newWindow call.
		addressBar = inflater.inflate(R.layout.address_bar_black, null);
		addressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addressBar.setHorizontalFadingEdgeEnabled(true);
		addressBar.setFadingEdgeLength(5);
		addressBar.setClickable(true);
		// searchbox and the autocomplete view are the same widget, found by the same id.
		searchbox = (EditText) addressBar.findViewById(R.id.editText1);
		searchbutton = (ImageView) addressBar.findViewById(R.id.button1);
		searchbutton.setMinimumWidth(44);
		searchbutton.setMaxWidth(44);
		Parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container = new LinearLayout(WindowContext);
		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		
		// Created once here and attached to every FlashWebView by newWindow and detectV8, so all
		// windows share one download policy.
		downloadListener = new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				// Video and audio types go to the fetch window, .apk files ask first, and anything
				// else downloads straight away.
				if(mimeType.contains("video/") || mimeType.contains("audio"))
					showFetchWindowFromDownload(mimeType, url, contentLength);
				else
				{
					// The .apk check uses the end of the URL, not the MIME type, so a package
					// served from a URL with a query string downloads without asking.
					if(url.endsWith(".apk"))
						showDownloadAlert(SimplebrowserActivity.this, url);
					else
						new DownloadFileTask(url).execute();
				}
			}
	
		};
	}

	/**Creates an alert to warn user when a site is trying to send them to the app market*/
	private void showMarketAlert(Context context, final String url)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("This website is attempting to redirect you to the Google Play store.\n\nContinue?");
		builder.setPositiveButton(R.string.yes_menu_item, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				new DownloadFileTask(url).execute();
			}
		});
		builder.setNegativeButton(R.string.no_menu_item, new DialogInterface.OnClickListener()
		 {
			 public void onClick(DialogInterface dialog, int which) 
			 {
				 dialog.dismiss();
			 }
		});
		builder.show();
	}

	/**Creates an alert to warn user when a site is trying to download a file to their device*/
	private void showDownloadAlert(Context context, final String url)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("An android app (.apk) is attempting to download to your device.\n\nContinue?");
		builder.setPositiveButton(R.string.yes_menu_item, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				new DownloadFileTask(url).execute();
			}
		});
		builder.setNegativeButton(R.string.no_menu_item, new DialogInterface.OnClickListener()
		 {
			 public void onClick(DialogInterface dialog, int which) 
			 {
				 dialog.dismiss();
			 }
		});
		builder.show();
	}

	/**Handle long click events***/
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		boolean hasMenu = false;
		
		switch(windows.getHitTestResult().getType())
		{
			case WebView.HitTestResult.IMAGE_TYPE:
				inflater.inflate(R.menu.browser_context_menu_image, menu);
				hasMenu = true;
				break;
			case WebView.HitTestResult.SRC_ANCHOR_TYPE:
				inflater.inflate(R.menu.browser_context_menu_anchor, menu);
				hasMenu = true;
				break;
			case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
				inflater.inflate(R.menu.browser_context_menu_image_anchor, menu);
				hasMenu = true;
				break;
			default:
				break;
		}
		
		// Kept in a field because onContextItemSelected runs later and acts on this address.
		hitTestUrl = windows.getHitTestResult().getExtra();
		
		if(!hasMenu)
		{
			v.isClickable();
		}
	}


	public void showFetchBar()
	{
		// The fetch bar takes the place of the action bar, and onBackPressed shows the action bar
		// again only when lockActionBar is set.
		if(actionBar.getVisibility() == View.VISIBLE)
			actionBar.setVisibility(View.GONE);
		
		fetchBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.open_context_menu:
				// Opens the pressed link in the current window, replacing the page that is shown.
				windows.loadUrl(hitTestUrl);
				break;
				
			case R.id.open_window_context_menu:
				// onBackPressed returns to windowHistory when the current window has no back
				// history.
				windowHistory = viewIndex;
				// For an image inside a link, the hit-test extra is the image address. The link
				// address is requested through a message instead, and HrefHandler loads it from
				// the "url" entry.
				if(windows.getHitTestResult().getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
				{
					Message msg = new Message();
					msg.setTarget(new HrefHandler());
					windows.requestHandler(msg);
					windows.newWindow();
				}
				else
				{
					windows.newWindow();
					windows.loadUrl(hitTestUrl);
				}
				break;
				
			case R.id.copy_url_context_menu:
			{
				// android.content.ClipboardManager and ClipData exist only from Honeycomb (API 11)
				// on, so older devices use the text-only android.text clipboard.
				if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )
				{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
					android.content.ClipData clip = android.content.ClipData.newPlainText("url",hitTestUrl);
					clipboard.setPrimaryClip(clip);
				}
				else
				{
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
					clipboard.setText(hitTestUrl);
				}

				Toast.makeText(this.getApplicationContext(),"Text copied to clipboard",Toast.LENGTH_SHORT).show();
				break;
			}	
				
			case R.id.save_url_context_menu:
				trySave(hitTestUrl);
				break;
				
			case R.id.save_image_context_menu:
				saveImage(hitTestUrl);
				break;
				
			case R.id.view_image_context_menu:
			{
				// The image viewer reads the address from the "sourceUrl" extra.
				Intent viewIntent = new Intent(this, ImageViewer.class);
				viewIntent.putExtra("sourceUrl", hitTestUrl);
				startActivity(viewIntent);
				break;
			}	
			default:
				break;
		}
		
		return true;
		
	}

	/**
	 * Both this method and saveImage hand the address to DownloadFileTask, where fixFileName and
	 * the download folder preference decide the saved name and path.
	 */
	private void trySave(String hitTestUrl) 
	{
		new DownloadFileTask(hitTestUrl).execute();
	}

	private void saveImage(String hitTestUrl) 
	{
		new DownloadFileTask(hitTestUrl).execute();
	}


	/**Options Menu Creation*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.new_main_menu, menu);
		return true;
	}

	/**
	 * Handles the options menu items. Request codes 1, 2 and 4 used here match the branches in
	 * onActivityResult, and a window or quick-launch screen is not opened while guest mode is on.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		switch(item.getItemId())
		{
			case R.id.add_launch_menu_item:
				addToQuickLaunch();
				break;
				
			case R.id.quicklaunch_menu_item:
				if(!guestMode)
				{
					Intent popupIntent = new Intent(this, QuickLaunchActivity.class);
					startActivityForResult(popupIntent, 2);
				}
				break;
				
			case R.id.windows_menu_item:
				if(!guestMode)
				{
					Bundle extras = windows.getWindowsBundle();
					Intent windowsIntent = new Intent(this, WindowActivity.class);
					windowsIntent.putExtras(extras);
					startActivityForResult(windowsIntent, 4);
				}
				break;
				
			case R.id.fetch_menu_item:
				isHTML5 = false;
				if(isV8)
				{
					if(prefs.getBoolean("enableJS", false))
					{
						if(waiting == null)
						{
							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							waiting = inflater.inflate(R.layout.spinner_view, null);
						}
						
						FlashWebView currWebView = (FlashWebView) windows.getCurrentView();
						// This needs a JavaScript interface registered as HTMLOUT on this view.
						// The contents of the page's html element are sent back wrapped in a head
						// tag.
						currWebView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
					}
					else
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(windows.getCurrentView().getContext());
						alert.setMessage("Javascript must be enabled to scan for the video source.");
						AlertDialog alertDialog = alert.create();
						alertDialog.show();
					}
				}
				else
				{ 
					// The non-JavaScript path here uses SourceDownloadTask, which downloads the
					// current window's URL through views.get(viewIndex) and calls fetchVideo from
					// onPostExecute.
					SourceDownloadTask task = new SourceDownloadTask();
					task.execute();
				}
				break;
				
			case R.id.forward_menu_item:
				if(windows.canGoForward())
					windows.goForward();
				break;

			case R.id.refresh_launch_menu_item:
				windows.refresh();
				break;

			case R.id.files_menu_item:
				if(!guestMode)
				{
					Intent fileIntent = new Intent(this, FileActivity.class);
					startActivity(fileIntent);
				}
				break;
				
			case R.id.setplayer_menu_item:
				chooseDefaultPlayer();
				break;
			
			case R.id.guest_launch_menu_item:
				
				// Turning guest mode off reloads suggestions from disk. Turning it on blanks them
				// and opens a fresh window, and while it is on the quick launch, windows and file
				// screens do not open.
				if(guestMode)
				{
					guestMode = false;
					loadAutoComplete(WindowContext);
					showAlert(this, "Guest Mode", "Disabled");
				}
				else
				{
					guestMode = true;
					disableAutoComplete(WindowContext);
					windows.newWindow();
					showAlert(this, "Guest Mode", "Enabled");
				}
				break;
				
			case R.id.feedback_menu_item:
				try
				{
					Intent send = new Intent(Intent.ACTION_SEND);
					send.setType("message/rfc822");
					send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@browser-feedback.example"});
					send.putExtra(Intent.EXTRA_SUBJECT, "Flash Browser");
					// The error log, if it exists on external storage, is attached to the email as
					// a stream.
					File errorlog = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/tmp/error.log");
					if(errorlog.exists())
						send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(errorlog));
					startActivity(Intent.createChooser(send, "Send Email..."));
				}
				catch(Exception e)
				{
					BrowserApplication.Log(e);
					Toast.makeText(this, "Email Client Not Found", Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.help_menu_item:
				Intent helpIntent = new Intent(this, FirstRun.class);
				startActivity(helpIntent);
				break;
				
			case R.id.setup_menu_item:
				Intent setupIntent = new Intent(this, SettingsActivity.class);
				// The settings screen returns as request 1 with an isChanged flag.
				startActivityForResult(setupIntent, 1);
				break;
				
			default:
				break;
		}

		return true;
	}

	/**
	 * Dispatches on the request code: 1 is settings, 2 is a quick-launch address, 3 is the
	 * password screen, 4 is the window picker and 5 is the default player pick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 3 is the password screen, and a cancelled result closes the browser. Since
		// RESULT_CANCELED is not RESULT_OK, no branch below runs for it.
		if((resultCode == RESULT_CANCELED) && (requestCode == 3))
			finish();
		
		if(resultCode == RESULT_OK)
		{
			if(requestCode == 1)
			{
				// Settings are reapplied and the page reloaded only when the settings screen
				// reports a change.
				boolean isChanged = data.getBooleanExtra("isChanged", false);
				
				if(isChanged)
				{
					// loadSettings is applied to the current view only; other windows keep the
					// settings they were built with until they are recreated.
					loadSettings((FlashWebView) windows.getCurrentView());
					windows.refresh();
				}
			}
			if(requestCode == 5)
			{
				// Request 5 returns the chosen player as the intent's component, and its class and
				// package names are stored in prefs.
				String result = data.getComponent().getClassName();
				String packageName = data.getComponent().getPackageName();
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("defaultPlayer", result);
				editor.putString("defaultPackage", packageName);
				editor.commit();

			}
			else
			{
				if(requestCode == 4)
				{
					int launchIndex = data.getIntExtra("launchIndex", -1);					
					boolean newWindow = data.getBooleanExtra("newWindow", false);
					// With no windows open, a new one is made whatever the result asked for.
					if(views.size() == 0)
						newWindow = true;

					try
					{
						if(newWindow)
						{
							windows.newWindow();
						}
						else
						{
							// A launchIndex of -1 with newWindow false leaves the current window
							// unchanged.
							if(launchIndex > -1)
							{
								boolean success = false;

								for(int i = 0; i < views.size(); i++)
								{
									int id = views.get(i).getId();
									// launchIndex is matched against each view's id, not its
									// position in views. If several match, the last one stays
									// current.
									if(id == launchIndex)
									{
										windows.setCurrentView(i);
										success = true;
									}	
								}

								// An id with no match falls back to the first window, or to a new
								// one when none exist.
								if(!success)
								{
									if(views.size() < 1)
										windows.newWindow();
									else
										windows.setCurrentView(0);
								}
							}
						}
					}
					catch(Exception e)
					{
						BrowserApplication.Log(e);
					}
				}
				
				if(requestCode == 3)
				{

				}
				else
				{
					if(requestCode == 2)
					{
						// Quick launch returns the chosen address as the loadUrl extra. A null
						// extra leaves everything as it was.
						String url = data.getStringExtra("loadUrl");
						if(url != null)
						{
							// The bar is shown so the chosen address is visible, and loadUrl sets
							// the text again anyway.
							if(addressBar.getVisibility() == View.GONE)
							{
								searchbox.setText(url);
								addressBar.setVisibility(View.VISIBLE);
							}
		
							try
							{
								searchbox.setText(url);
								windows.loadUrl(url);
							}
							catch(Exception e)
							{
								BrowserApplication.Log(e);
							}
						}
					}
				}
			}
		}
	}

	/**Handles back key events*/
	@Override
	public void onBackPressed() 
	{
		long clicktime = System.currentTimeMillis();
		
		// Two presses less than 800 ms apart take this branch. The timer is reset only in the
		// slower branch, so with presses at 0, 500 and 700 ms, both later presses count as fast.
		if((clicktime - doubleClickTimer) < 800)
		{
			if(windows.canGoBack())
			{
				if(fetchBar.getVisibility() == View.VISIBLE)
					fetchBar.setVisibility(View.GONE);
				
				if(lockActionBar)
					actionBar.setVisibility(View.VISIBLE);
				
				// During a quick double press the fetch bar is closed first, so the page change is
				// not hidden behind it.
				windows.goBack(3);
			}
		}
		else
		{
			doubleClickTimer = clicktime;
			
			if(fetchBar.getVisibility() == View.VISIBLE)
			{
				fetchBar.setVisibility(View.GONE);
				
				if(lockActionBar)
					actionBar.setVisibility(View.VISIBLE);

				// Closing the fetch bar also ends the WebChromeClient custom view if a callback
				// for one is held.
				if(mCustomViewCallback != null)
				{
					try
					{
						mCustomViewCallback.onCustomViewHidden();
					}
					catch(Exception e){BrowserApplication.Log(e);}

				}
			}
			else
			{
				// A focused search box is closed first, before any navigation happens.
				if(searchbox.isFocused())
				{
					hideBar();
				}
				else
				{
					// A single press goes back in the page, then to windowHistory, then to the
					// exit dialog. This happens only while loading, typing or with the address bar
					// hidden; otherwise the press just hides the bar.
					if(pageLoading || isInputMode || (addressBar.getVisibility() != View.VISIBLE))
					{
						if(windows.canGoBack())
						{
							windows.goBack(0);
						}
						else if(windowHistory > -1)
						{
							windows.setCurrentView(windowHistory);
						}
						else
						{
							showExitWindow();
						}
					}
					else
					{
						hideBar();
					}
				}
				
			}
		}
	}

	/**
	 * Long search clears the box, showing the bar first if it is hidden. Long back opens the exit
	 * dialog. Every other key goes to the default handling, whose result is returned.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) 
	{
		boolean success = true;
	
		if(keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			if(addressBar.getVisibility() == View.VISIBLE)
			{
				searchbox.setText("");	
			}
			else
			{
				showBar();
				searchbox.setText("");
			}
		}
		else
		{
			if(keyCode == KeyEvent.KEYCODE_BACK)
				showExitWindow();
			else
				success = super.onKeyLongPress(keyCode, event);
		}
		
		return success;
	}

	@Override
	public boolean onSearchRequested()
	{
		
		if(addressBar.getVisibility() == View.GONE)
		{
			showBar();
			
			searchbox.setSelection(0, searchbox.getText().length());
			
			if(searchbox.getText() != null)
				searchHistory = 2;

		}
		else if(addressBar.getVisibility() == View.VISIBLE)
		{
			//Each search request cycles what the address bar shows
			switch(searchHistory)
			{
				case 0:
					searchbox.setText(windows.getUrl());
					if(windows.getUrl() != null)
						searchbox.setSelection(windows.getUrl().length());
					searchHistory = 2;
					break;
				case 1:
					searchbox.setText("");
					searchHistory = 0;
					break;
				case 2:
					searchbox.setText("http://www.");
					searchbox.setSelection(11);
					searchHistory = 1;
					break;
			}
		}
		
		return true;
	}


	/**
	 * Applies preferences to one view's WebSettings and also updates activity-wide state:
	 * lockActionBar, and the global CookieManager when cookies are off. newWindow and detectV8
	 * call it for each new view, and onActivityResult calls it for the current view after settings
	 * change.
	 */
	private void loadSettings(FlashWebView view) {		
		wSettings = view.getSettings();
		wSettings.setJavaScriptEnabled(prefs.getBoolean("enableJS", true));
		wSettings.setLoadsImagesAutomatically(prefs.getBoolean("enableImages", true));
  		wSettings.setSavePassword(prefs.getBoolean("savePasswords", false));
  		wSettings.setBuiltInZoomControls(true);
  		wSettings.setSupportZoom(true);
  		wSettings.setJavaScriptCanOpenWindowsAutomatically(false);
  		wSettings.setSupportMultipleWindows(true);
  		wSettings.setLoadWithOverviewMode(true);
  		wSettings.setUseWideViewPort(true);
  		// LOAD_NO_CACHE makes every load go to the network instead of using cached copies.
  		wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
  		wSettings.setDomStorageEnabled(true);
  		wSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
  		
  		view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
 
 		// renderMode is stored as a string. 1, 2 and 3 select low, normal and high priority, any
 		// other number leaves the priority unchanged, and a non-numeric value throws
 		// NumberFormatException.
 		int renderMode = Integer.valueOf(prefs.getString("renderMode", "2")); 		
 		switch (renderMode) {
 			case 1: 				
 				wSettings.setRenderPriority(WebSettings.RenderPriority.LOW);
 				break;
 			case 2: 				
 				wSettings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
 				break;
 			case 3: 				
 				wSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
 				break;
 		}
  		
 		boolean plugins = prefs.getBoolean("enablePlugins", true);
 		if (plugins == true) {
 			wSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
 		} else {
 			wSettings.setPluginState(WebSettings.PluginState.OFF);
 		}

 		// HTMLOUT is registered only on the JavaScript fetch path, since only that path injects
 		// the script that calls showHTML.
 		if (isV8) {
 			view.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
 		}
 		
 		if (prefs.getBoolean("enableGeolocation", false)) {
 			wSettings.setGeolocationEnabled(true);
 		} else {
 			wSettings.setGeolocationEnabled(false);
 		}
 				
 		if (prefs.getBoolean("lockActionBar", false)) {
 			lockActionBar = true;
 		} else {
 			lockActionBar = false;
 		}
 			 		
		if (prefs.getBoolean("saveFormData", true)) {			
			wSettings.setSaveFormData(true);
		} else {
			wSettings.setSaveFormData(false);
		}
		
 		// Only the off case is applied here, on the process-wide CookieManager, so it affects
 		// every window.
 		if (!prefs.getBoolean("enableCookies", true)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(false);
		}
 			 			
 		// With mobileUserAgent off, a fixed desktop string is used. Otherwise the http.agent
 		// system property is used when it is set, and the WebView's own default stays when it is
 		// null.
 		if (prefs.getBoolean("mobileUserAgent", true) == false) {
 			String userAgent = "Mozilla/5.0WindowsNT5.1rv12.0Gecko/20100101Firefox/12.0";
 			wSettings.setUserAgentString(userAgent);
 		} else {
 			String ua = System.getProperty("http.agent");
 			if (ua != null) {
 				wSettings.setUserAgentString(ua);
 			}
 		}
 	}


	/**
	 * Screen width as a percentage of PIC_WIDTH. For example, a 720-pixel-wide display and
	 * PIC_WIDTH 360 give 200.
	 */
	private int getScale(){
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	    int width = display.getWidth();
	    Double val = new Double(width)/PIC_WIDTH;
	    return Double.valueOf(val * 100d).intValue();
	}


 	/**
 	 * Reads VideoView's private mUri field through reflection. Returns null when the field is
 	 * missing, inaccessible or unset, and logs any exception.
 	 */
 	private String getViewUrl(VideoView view) {
        try {
            Field mUriField = VideoView.class.getDeclaredField("mUri");
            mUriField.setAccessible(true);
            Uri mUri = (Uri)mUriField.get(view);
            if (mUri != null) {
                return mUri.toString();
            }
        } catch (Exception e) {  
        	BrowserApplication.Log(e);	
        }
		return null;   
	}


 	/**
 	 * Sets sourceUrl, fills the bar's type and size through getDetails, then shows the bar. Scans
 	 * go through uiHandler, and fullscreen HTML5 video sets the bars directly. getDetails makes a
 	 * network request on the calling thread.
 	 */
 	public void showFetchWindow(String url) {
  		sourceUrl = url;
  		getDetails();  	
     
 		if (!isHTML5) {
 			// A message with no data makes UIHandler call showFetchBar. It is posted to the
 			// handler's looper instead of changing views right here.
 			Message msg = new Message();
			msg.setTarget(uiHandler);
			msg.sendToTarget();
 		}
 		else {
 			if (actionBar.getVisibility() == View.VISIBLE) {
 				actionBar.setVisibility(View.GONE);
 			}
 				
 			fetchBar.setVisibility(View.VISIBLE);
 		}  
	}


 	/**
 	 * Used when the WebView reports a media download. The type comes from the MIME subtype and the
 	 * size from the reported length, so no extra request is made. For example, "video/mp4" with 1
 	 * 500 000 shows "MP4" and "1.5 MB".
 	 */
 	private void showFetchWindowFromDownload(String mimeType, String url, long size) {
 		TextView extText = (TextView)fetchBar.findViewById(R.id.textView1);
 		TextView fileSizeText = (TextView)fetchBar.findViewById(R.id.textView2);
 		extText.setText(mimeType.substring(mimeType.lastIndexOf("/") + 1).toUpperCase());
 		fileSizeText.setText(SimplebrowserActivity.prettyFileSize(size, true));
 		String fileName = new File(url).getName();
 		if (actionBar.getVisibility() == View.VISIBLE) {
			actionBar.setVisibility(View.GONE);
		}
 		fetchBar.setVisibility(View.VISIBLE);
 		
 		sourceUrl = url;
 	}


 	/**
 	 * Saves a 240x320 JPEG of the current page and a .dat file holding its URL in
 	 * FileActivity.cacheDir. Both are named after baseDomain without its last dot part, so
 	 * "example.com" gives "example.jpg" and "example.dat".
 	 */
 	private void addToQuickLaunch() {		
		Picture picture = windows.capturePicture();
		// freeMemory runs only after the Picture has been captured. The picture is then drawn at
		// its own scale onto the small bitmap, so only its top-left part is kept.
		windows.freeMemory();
		Bitmap thumbnail = Bitmap.createBitmap(240,320,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(thumbnail);
		picture.draw(canvas);
			        
		String filename = baseDomain.substring(0, baseDomain.lastIndexOf("."));
		filename = filename + ".jpg";
		FileOutputStream fos;		
		
		try {
			fos = new FileOutputStream(FileActivity.cacheDir + File.separator + filename); 	        
	        if (fos != null) {
	        	thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, fos);
	        	fos.close();
	        } 
	        
	        // The second file holds only the URL's bytes in the default charset, with no newline,
	        // so a reader can use the whole file as the address.
	        fos = new FileOutputStream(FileActivity.cacheDir + File.separator + baseDomain.substring(0, baseDomain.lastIndexOf(".")) + ".dat");
	
	        if (fos != null) {
	        	fos.write(windows.getUrl().getBytes());
	        	fos.close();
	        }      
		} 
		catch (Exception e) {
			BrowserApplication.Log(e);			
		}
 	}

    private void showExitWindow() {		
		new AlertDialog.Builder(this)
        .setMessage("Exit?")
        .setPositiveButton("Yes", dialogClickListener)
        .setNegativeButton("No", dialogClickListener)
        .show();
	}

    public static String getBaseDomain(String url) { 
    try {
		
		String host = getHost(url);

		int startIndex = 0;
		int nextIndex = host.indexOf('.');
		int lastIndex = host.lastIndexOf('.');
		// Each pass moves startIndex just past the next dot until the following dot is the last
		// one, so startIndex ends at the start of the second-to-last label.
		while (nextIndex < lastIndex) {
			startIndex = nextIndex + 1;
			nextIndex = host.indexOf('.', startIndex);
		}
		if (startIndex > 0) {
			host = host.substring(startIndex);
		}
		return host;
    	} catch (Exception e) {
    		BrowserApplication.Log(e);
    		// Any exception returns the input URL unchanged, which domainSwitch then hashes as if
    		// it were a domain.
    		return url;
    	} 
    }

    public static String getHost(String url) {
        // scheme:[//[userinfo@]host[:port]][/]path[?query][#fragment]
        if (url == null || url.length() == 0) {
            return "";
        }
         
        int doubleslash = url.indexOf("//");
        if (doubleslash == -1) {
            doubleslash = 0;
        } else { 
        	doubleslash += 2;
        }
        int end = url.indexOf('/', doubleslash);
        end = end >= 0 ? end : url.length();
         
        String tempHost = url.substring(doubleslash, end);
         
        if (tempHost.startsWith("www.")) {
        	tempHost = tempHost.substring(tempHost.indexOf(".") + 1);
        }
         
        return tempHost;
     }  


	/**
	 * The first call stores 8% of the display height in boxHeight. For example, a 1280-pixel
	 * display gives 102. Later calls reuse the stored value without measuring again.
	 */
	private void setupSearchBox() {
		if (prefs.getInt("boxHeight", 0) == 0) {
			 try {
				 Display display = getWindowManager().getDefaultDisplay(); 
				 int height = display.getHeight();
				 int boxHeight = (int) (height * .08);
				 SharedPreferences.Editor edit = prefs.edit();
				 edit.putInt("boxHeight", boxHeight);
				 edit.commit();
				 searchbox.setHeight(boxHeight); 
		    } catch (Exception e) {
		    	BrowserApplication.Log(e);		    	
			} 										
		} else {
			searchbox.setHeight(prefs.getInt("boxHeight", 10));
		}
	}


	/**
	 * Runs while firstRun is true. It turns JavaScript on, offers the guide and, when external
	 * storage is mounted, creates the folders and stores the defaults. firstRun is cleared only
	 * inside the storage branch, so without storage the guide prompt appears again on the next
	 * start.
	 */
	private void checkFirstRun(Context context) {
		if (prefs.getBoolean("firstRun", true)) {
			//this is first run so set defaultprefs
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("enableJS", true);
			edit.commit();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Show Getting Started Guide?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(SimplebrowserActivity.this, FirstRun.class));
				}
			});
			
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create();
	    	builder.show();
			
			// A missing or read-only external store skips folder creation and the default
			// preferences, leaving lockActionBar and the download path unset.
			if (storageAvailable()) {
				try {
					//create file for address autocomplete				
					File autocomplete = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/autocomplete.dat");
					autocomplete.createNewFile();											
				
					File downloadFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads");
					File cacheFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads/.cache");
					// A .nomedia file tells media scanners not to index the download folder, so
					// saved videos stay out of the gallery.
					File nomedia = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads", ".nomedia");
					downloadFolder.mkdirs();
					cacheFolder.mkdirs();
					nomedia.createNewFile();
					// default settings saved into shared prefs
					boolean hardwareKeyboard = true;
					if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
        				hardwareKeyboard = false;
        			}	
					 
					edit = prefs.edit();
					edit.putBoolean("hardwareKeyboard", hardwareKeyboard);
					edit.putBoolean("firstRun", false);
					// Provider "2" is Bing mobile search in startSearch. The folder and
					// downloadDir both point at Flash-Downloads, which onCreate then uses for the
					// cache.
					edit.putString("defaultSearchProvider", "2");	
					edit.putString("colorTheme", "2");
					edit.putBoolean("lockActionBar", true);
					edit.putBoolean("enableGeolocation", false);
					edit.putString("defaultFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads");
					edit.putString("downloadDir", Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads");  
					edit.commit();
					lockActionBar = true;
				}
				catch(Exception e) {
					BrowserApplication.Log(e);
				}
			} 
		}		
	}


	/**
	 * True only for MEDIA_MOUNTED, which means external storage is both present and writable. Any
	 * exception reading the state gives false.
	 */
	private boolean storageAvailable() {
		String state;
		try {
			state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return true;
			}												
		} 
		catch(Exception e) {
			BrowserApplication.Log(e);			
		}		
		
		return false;
	}


    /**
     * false hides the cursor and the soft keyboard, and true shows both. The keyboard is tied to
     * searchbox's window token.
     */
    private void keyboardOpen(boolean open) {
    		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (!open) {
				searchbox.setCursorVisible(false);
				imm.hideSoftInputFromWindow(searchbox.getWindowToken(), 0);
			}
			else {
				searchbox.setCursorVisible(true);
				imm.showSoftInput(searchbox, InputMethodManager.SHOW_IMPLICIT, null);
			}
	}	


	protected void startQuery(String query) {
		// A query starting with ':' also shows the hashCode of the rest in an alert, then carries
		// on as an ordinary query.
		if (query.startsWith(":")) {
			showAlert(this, " ", String.valueOf(query.substring(1).hashCode()));
		}
		if (isUrl(query)) {
			windows.loadUrl(query);
		} else if (query.startsWith("m.")) {
			windows.loadUrl("http://" + query);
		} else if (query.contains(".")) {
			if (query.startsWith("www.")) {
				windows.loadUrl("http://" + query);
			} else if (!query.trim().contains(" ")) {
				windows.loadUrl("http://www." + query);
			} else {
				startSearch(query);
			}
		} else {
			startSearch(query);
		}
	}

	public void showAlert(Context context, String title, String message) {
	    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	    alertDialog.setTitle(title);
	    alertDialog.setMessage(message);
	    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });
	    alertDialog.show();
	}

	/**
	 * Spaces become '+' after trimming, with no other encoding, so " red car " gives "red+car".
	 * Providers 1, 2 and 3 load Google, Bing mobile and DuckDuckGo, and any other value loads
	 * nothing.
	 */
	private void startSearch(String search) {
		search = search.trim().replace(" ", "+");
		if (!prefs.contains("defaultSearchProvider")) {
			SharedPreferences.Editor edit = prefs.edit();
			//first run just set default to google incase it doesnt set the shared prefs
			edit.putString("defaultSearchProvider", "1");
			edit.commit();
		}
		// The stored provider must be numeric text; anything else throws NumberFormatException
		// from Integer.valueOf.
		switch (Integer.valueOf(prefs.getString("defaultSearchProvider", "2"))) {
				case 1: 
					windows.loadUrl("http://www.google.com/search?q=" + search);
					return;
				case 2:
					windows.loadUrl("http://m.bing.com/search?q=" + search);
					return;
				case 3:
					windows.loadUrl("https://duckduckgo.com/?q=" + search);
					return;
		}		
	}

	private boolean isUrl(String query) {
		//basic check: starts with http:// and contains a dot
		boolean result = false;
		if ((query.startsWith("http://") || query.startsWith("https://")) && query.contains(".")) {
			result = true;	
		} else if (!query.startsWith("http://") && (query.trim().contains(" "))) {
			
		}
		return result;
	}


    private void showBar() {
    	//refresh=normal holox=loading    	
    	if (pageLoading) {
    		searchbutton.setImageDrawable(getResources().getDrawable(R.drawable.holox));
    	} else {
    		searchbutton.setImageDrawable(getResources().getDrawable(R.drawable.refreshselector));
    	}

		addressBar.setVisibility(View.VISIBLE);
		Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		addressBar.startAnimation(fadeIn);		   	
    }

   /**
    * Only a visible bar is faded out. Hiding also ends input mode, so later progress events may
    * hide the bar again.
    */
   private void hideBar() {    	
    	if (addressBar.getVisibility() != View.GONE) {
    		isInputMode = false;
			Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			addressBar.startAnimation(fadeOut);			
			addressBar.setVisibility(View.GONE);
		}
    }

    /**
     * True when one of seven video extensions appears anywhere in the text, not only at its end.
     * .m4v and .mp3 do not count here.
     */
    private boolean findExtension(String fileUrl) {
    	if (fileUrl.lastIndexOf(".") > -1) {	 		
			boolean isVideo = (fileUrl.contains(".flv") || 
					 fileUrl.contains(".mp4") ||
					 fileUrl.contains(".3gp") ||
					 fileUrl.contains(".wmv") ||
					 fileUrl.contains(".mpg") ||
					 fileUrl.contains(".avi") ||
					 fileUrl.contains(".mov"));
			
			if (isVideo) {					
				return true;
			}					
		}
    	
		return false;
    }


    /**
     * Returns the first known extension found in the URL. Otherwise it asks the server and turns
     * the Content-Type subtype into an extension: "video/x-flv" gives ".flv" and "video/mp4" gives
     * ".mp4", while "application/octet-stream" gives a subtype longer than four characters and so
     * null.
     */
    private String findAnyExtension(String fileUrl) {
    	if (containsVideoExtension(fileUrl)) {   		
			if (fileUrl.contains(".flv")) {
				return ".flv";
			} else if (fileUrl.contains(".mp4")) {
				return ".mp4";
			} else if (fileUrl.contains(".3gp")) {
				return ".3gp";
			} else if (fileUrl.contains(".wmv")) {
				return ".wmv";
			} else if (fileUrl.contains(".mpg")) {
				return ".mpg";
			} else if (fileUrl.contains(".avi")) {
				return ".avi";
			}  else if (fileUrl.contains(".mov")) {
				return ".mov";
			}  else if (fileUrl.contains(".mp3")) {
				return ".mp3";
			}
		}
    	
    	// A URL that passes containsVideoExtension only through ".m4v" matches none of the
    	// branches above, so it also reaches this network check.
    	HttpURLConnection c = null;
    	String extension = null;
    	try {
    		URL url = new URL(fileUrl);
        	c = (HttpURLConnection) url.openConnection();
        	c.setInstanceFollowRedirects(true);
        	c.setConnectTimeout(5000); 
        	c.setReadTimeout(10000); 
        	c.setRequestMethod("GET"); 
        	// getInputStream sends the GET request so the response headers can be read; the body
        	// is never read.
        	c.getInputStream();
        	//parse type string
        	extension = c.getContentType();
        	extension = extension.substring(extension.lastIndexOf("/") + 1);
        	if (extension.toLowerCase().contains("x-flv")) {
        		extension = "flv";
        	}
    	} catch (Exception e) {
    		BrowserApplication.Log(e);
    		e.printStackTrace();
    	} finally { 
    		try {
    			c.disconnect();
    		} catch (Exception e) {
    			BrowserApplication.Log(e);
    		}
    	}
    	//checks extension is good
    	if (extension != null && extension.length() < 5) {
    		//builds string format
    		StringBuilder fileTypeBuilder = new StringBuilder();
    		fileTypeBuilder.append(".");
    		fileTypeBuilder.append(extension);
    		extension = fileTypeBuilder.toString();
    	} else { 
    		extension = null;
    	}
    	return extension;
	}

    private void showLoading() {
    	
    	
    	
    }

    private void hideLoading() {
    	
    	
    	
    }

    /**
     * For HTML5 pages, returns the double-quoted poster value after the first "<video". Otherwise
     * it takes the first "http" after flashvars, addParam or addVariable, ends it at the character
     * that came before it, and keeps it only if it was percent-encoded and names a .jpg or .png.
     */
    private String getVideoPoster(String html) {
    	String posterUrl = null;
    	if (html == null) {
    		return posterUrl;
    	}
    	
    	if (isHTML5) {
    		int start = html.indexOf("<video");	
    		if (start > -1) {
    			start = html.indexOf("poster=", start);
    			if (start == -1) return posterUrl;
    			start = html.indexOf("\"", start) + 1;
    			int end = html.indexOf("\"", start);
    			posterUrl = html.substring(start, end);
    		}
    	} else {
    		// flashvars is tried first, then addParam, then addVariable, and only the first
    		// keyword found is searched.
    		int start = html.indexOf("flashvars");	
    		if (start == -1) {
    			start = html.indexOf("addParam");
    			if (start == -1) {
    				start = html.indexOf("addVariable");
    			}
    		}
    		
    		if (start > -1) {
	    		//search thru string
	    		start = html.indexOf("http", start);
	    		if (start == -1) return posterUrl;
	    		// The character just before "http", often a quote, is used as the closing
	    		// delimiter for the link.
	    		int delim = html.charAt(start - 1);
	    		if (delim != 32) { //not space
	    			int end = html.indexOf(delim, start);
	    			String result = html.substring(start, end);   			
	    			if (result.contains("%2") || result.contains("%3")) { 
	    				result = URLDecoder.decode(result);
	    				if (result.contains(".jpg") || result.contains(".png")) {
	    					posterUrl = result;
	    				}
	    			} 	
	    		}
    		}
    	}
    	return posterUrl;
    }


    /**
     * Compresses to PNG. The quality of 100 has no effect on PNG, which is lossless. Returns null
     * if compressing fails.
     */
    private byte[] bitmapToByteArray(Bitmap bm) {
    	try {
    		ByteArrayOutputStream b = new ByteArrayOutputStream();
        	bm.compress(Bitmap.CompressFormat.PNG, 100, b);
        	byte[] bytes = b.toByteArray();
        	b.close();	
        	return bytes;
    	} catch (Exception e) {
    		BrowserApplication.Log(e);		
    	}
    	
    	return null;
    }

    /**
     * Runs the scan on the given HTML on whatever thread calls it; SourceDownloadTask calls it
     * from onPostExecute and FetchRunnable from its run. It shows the spinner on the JavaScript
     * path, then the fetch bar or a "NOT FOUND" toast.
     */
    private boolean fetchVideo(String html) {
    	boolean fetchResult = false;
    	if (html == null) {
    		Toast.makeText(windows.getCurrentView().getContext(), "ERROR PROCESSING VIDEO", Toast.LENGTH_LONG).show();
    	} else {
    		// The spinner is added only on the JavaScript path. Each branch below removes it again
    		// when the scan ends.
    		if (isV8 && waiting != null) {
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);	
				layout.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				Parent.addView(waiting, layout);
			}	
    		
    		// currentUrl is refreshed from the current window so getHTML5 resolves relative links
    		// against it. viewIndex must point at a real entry here.
    		currentUrl = views.get(viewIndex).getUrl();
    		isFetching = true;    	
    		// domainSwitch is tried first. On a miss, startFetch2 calls it again before the
    		// generic scans, with the same result, so the second call adds only time.
    		String result = domainSwitch(baseDomain.hashCode(), html);
    		if (result != null) {   				
				isFetching = false;
				try {
					showFetchWindow(result);
					Parent.removeView(waiting);
				} catch (Exception e) {
					BrowserApplication.Log(e);
					Parent.removeView(waiting);
				}
				fetchResult = true;
    		} else { 
				currentUrl = views.get(viewIndex).getUrl();
				result = startFetch2(html);
				if (result != null) {
					isFetching = false;
					showFetchWindow(result); 
					if (isV8) {
						Parent.removeView(waiting);
					}
					fetchResult = true;
				} else {
					isFetching = false;
					if (isV8) {
						Parent.removeView(waiting);
					}
					Toast.makeText(windows.getCurrentView().getContext(), "NOT FOUND", Toast.LENGTH_SHORT).show();
				}
    		}
    	}  		
    	return fetchResult;
    }


    /**
     * Picks a site-specific extractor from SpecialDomains by the hashCode of baseDomain and
     * returns its result. Returns null when the hash matches no case or the extractor finds
     * nothing.
     */
    private static String domainSwitch(int domainHash, String html) { 
    	String result = null;
    	switch (domainHash) {
    		case 63665197:
    			result = SpecialDomains.pornhub(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case 1807696995:
    			result = SpecialDomains.xvideos(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case -1582476807:
    			result = SpecialDomains.spankwire(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case 508927357:
    			result = SpecialDomains.xhamster(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case 1072789513:
    			result = SpecialDomains.xnxx(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case -78033866:
    			result = SpecialDomains.youtube(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case -36303950: 		
    			result = SpecialDomains.hardsextube(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    	}
		return null;
    }

	/**
	 * Takes the src of the first video element and makes it absolute against currentUrl. Returns
	 * null when there is no complete video element, and also on any exception, including a null
	 * currentUrl.
	 */
	static String getHTML5(StringBuilder inputbuffer){
		if(inputbuffer==null) return null;
		try{
			StringBuilder buffer = new StringBuilder();
			// A lowercased copy is used only for finding tag offsets; the URL is cut from the
			// original text so its case is kept.
			buffer.append(inputbuffer.toString().toLowerCase());
			int start = -1,end = -1;
			start = buffer.indexOf("<video");
			if(start == -1) start = buffer.indexOf("< video");
			if(start == -1) return null;
			if(start > -1) end = buffer.indexOf("</video");
			if(end == -1) return null;
			String pageUrl = currentUrl.substring(0, currentUrl.lastIndexOf("/"));
			if(pageUrl.length() < currentUrl.length() - 2 && currentUrl.indexOf(".") == currentUrl.lastIndexOf(".")) pageUrl = currentUrl;
			// Slices the original text so the src keeps its case, but the offsets come from the
			// lowercased copy.
			String videoUrl = inputbuffer.substring(start, end);
			start = videoUrl.indexOf("src=");
			// The value is the first double-quoted text after "src=".
			start = videoUrl.indexOf('"', start) + 1;
			end = videoUrl.indexOf('"',start);
			if(start>-1 && end > -1){	
				String url = videoUrl.substring(start,end);
				if(url.startsWith("../")){
					// More than one "../" counts the parts, and each one removes one path segment
					// from pageUrl.
					if(url.indexOf("../")<url.lastIndexOf("../")){
						// count the "../" parts and remember where the last one starts
						start = 0;
						int counter = 0;
						while(start>-1){
							start = url.indexOf("../", start);
							if(start>-1){
								end = start;
								counter++;
								start += 3;
							}
						}
						// end holds the start of the last "../", so this keeps only the path after
						// it.
						url = url.substring(end+3);
						// each "../" takes one folder off the page's folder
						for(int b = pageUrl.length()-1;b>0;b--){
							if(pageUrl.charAt(b) == '/') counter--;
							if(counter == 0) return pageUrl.substring(0, b) + "/" + url;
						}
					}else{
						if(pageUrl.endsWith("/")) pageUrl = pageUrl.substring(0, pageUrl.lastIndexOf("/"));
						pageUrl = pageUrl.substring(0, pageUrl.lastIndexOf("/"));
						return pageUrl + "/" + url;
					}
				}
				// Absolute links are returned only after a request confirms a video content type.
				if(url.startsWith("http:") || url.startsWith("https:")) return isVideoUrl(url) ? url : null;
				// A bare file name is joined to the page folder with one slash, whether or not
				// pageUrl already ends in '/'.
				if(!url.contains("/")){
					if(pageUrl.endsWith("/")) return pageUrl + url;
					return pageUrl + "/" + url;
				}	
				else{
					if(url.startsWith("/")){
						if(pageUrl.endsWith("/")) {
							pageUrl = pageUrl.substring(0, pageUrl.length()-1);
							return pageUrl + url;
						}
						return pageUrl + "/" + url;
					}
					if(url.contains("/")){
						if(pageUrl.endsWith("/")) return pageUrl + url;
						return pageUrl + "/" + url;
					}
				}
			}
		}catch(Exception e){BrowserApplication.Log(e); e.printStackTrace();}
		return null;
	}

	/**
	 * The order matters: domainSwitch first, then the HTML5 tag, then links with media extensions,
	 * then flashvars, addParam and addVariable. The first non-null result wins.
	 */
	private static String startFetch2(String html){
		if(html == null) return null;
		File html_file = new File(Environment.getExternalStorageDirectory(),"test.html");
		String newurl = null;
		// A non-null result here also ends the fetch by clearing isFetching.
		newurl = domainSwitch(baseDomain.hashCode(),html);
		if(newurl != null){
			isFetching = false;
			return newurl;
		}
		StringBuilder buffer = new StringBuilder(html.length());
		ArrayList<String> urlArray = new ArrayList<String>();
		String ext = null;
		buffer.append(html);
		// The extension found here only decides whether the link scan below runs at all.
		ext = findMediaExtensionOnPage(buffer);
		newurl = getHTML5(buffer);
		if(newurl != null){
			return newurl;
		}
		if(!isFetching) return null;
		if(ext != null){
			ArrayList<String> urlList = new ArrayList<String>();
			urlList = getLinksFromStringBuilder(buffer);
			if(!isFetching) return null;
			if(urlList != null && urlList.size()>0){
				for(int ii = 0;ii < urlList.size();ii++){
					if(containsVideoExtension(urlList.get(ii))){
						if(!isFetching) return null;
						// "%2" marks a percent-encoded link, such as "%2F" for "/", so the link is
						// decoded before it is tested.
						if(urlList.get(ii).contains("%2")){
							urlArray.add(URLDecoder.decode(urlList.get(ii)));
						}else urlArray.add(urlList.get(ii));
					}
				}
				for(int cc = 0;cc < urlArray.size(); cc++){
					if(!isFetching) return null;
					// A link with two "http" parts, such as a player URL carrying a video URL as a
					// parameter, is split at the last "http" and both halves are tried.
					if(urlArray.get(cc).indexOf("http") != urlArray.get(cc).lastIndexOf("http")){
						String url = "";
						url = urlArray.get(cc).substring(0, urlArray.get(cc).lastIndexOf("http"));
						if(containsVideoExtension(url)){
							if(isVideoUrl(url)){
								return url;
							}
							// A query, .php or .xml link is treated as a playlist or config file.
							// It is fetched and then searched for a media link.
							if(url.contains("?") || url.contains(".php") || url.contains(".xml")){
								url = extractUrlFromXML(url);
								if(url != null) return url;
							} 
						}
						url = urlArray.get(cc).substring(urlArray.get(cc).lastIndexOf("http"));
						if(containsVideoExtension(url)){
							if(isVideoUrl(url)){
								return url;
							}
							if(url.contains("?") || url.contains(".php") || url.contains(".xml")){
								url = extractUrlFromXML(url);
								if(url != null) return url;
							}
						}
					}
					// If neither half was taken, the whole link is tried as a video, and then as a
					// playlist when it has a query, .php or .xml.
					if(isVideoUrl(urlArray.get(cc))) return urlArray.get(cc);
					else{
						String url = urlArray.get(cc);
						if(url.contains("?") || url.contains(".php") || url.contains(".xml")){
							url = extractUrlFromXML(urlArray.get(cc));
							if(url != null) return url;
						}
					}
				}
			}
		}
		if(!isFetching) return null;
		String flash = "";
		// flashvars is tried before addParam, and addParam before addVariable. Each is tried only
		// if the keyword occurs in the page.
		if(buffer.indexOf("flashvars") > -1){
			flash = getFlashVarVideo(buffer);
			if(flash != null) return flash;
		}
		boolean flashFound = false;
		if(!isFetching) return null;
		if(buffer.indexOf("addParam") > -1){
			flash = returnJSParam(buffer, "addParam");
			if(flash != null) return flash;
		}
		if(!isFetching) return null;
		if(!flashFound){
			if(buffer.indexOf("addVariable") > -1){
				flash = returnJSParam(buffer, "addVariable");
				if(flash != null) return flash;
			}
		}
		
		return null;
	}
	/**
	 * Returns the first extension found, checked in this fixed order, as its four characters such
	 * as ".mp4". Unlike containsVideoExtension, this list has no ".mp3".
	 */
	private static String findMediaExtensionOnPage(StringBuilder html){
		int s = -1;
		s = html.indexOf(".flv");
		if(s<0){
			s = html.indexOf(".mp4");
			if(s<0) {
				s = html.indexOf(".m4v");
				if(s<0) {
					s = html.indexOf(".3gp");
					if(s<0){
						s = html.indexOf(".wmv");
						if(s<0){
							s = html.indexOf(".mpg");
							if(s<0){
								s = html.indexOf(".avi");
								if(s<0){
									s = html.indexOf(".mov");
								}
							}
						}
					}
				}
			}
		}
		if(s != -1){
			return html.substring(s, s+4);
		}else return null;
	}
	/**
	 * Returns null when the text has no "http" at all. Otherwise it returns every link whose end
	 * can be found from the character that comes before it.
	 */
	private static ArrayList<String> getLinksFromStringBuilder(StringBuilder buffer){
		int pointer = -1;
		ArrayList<String> output = new ArrayList<String>();
		pointer = buffer.indexOf("http");
		if(pointer >= 0){
			do{
			try{
				// Each exception, such as charAt running past the end or substring getting -1 as
				// its end, is logged, and the scan moves on by one character.
				pointer = buffer.indexOf("http",pointer);
				if(pointer < 0) break;
				char delim = 0;
				System.out.println("POINTER:"+pointer);
				// the character before the link decides how it ends
				switch(buffer.charAt(pointer-1)){
				case '=':
					System.out.println("DELIM:EQUALS:FOUND");
					
					if(buffer.charAt(pointer+4)=='%'){
						// url-encoded link: look for its closing character
						delimloop:
						for(int x = 1;;x++){
							switch(buffer.charAt(pointer+4+x)){
							case '"':
								delim = '"';
								break delimloop;
							case '&':
								delim = '&';
								break delimloop;
							case '\'':
								delim = '\'';
								break delimloop;
							}
						}
					}
					// Otherwise the closing delimiter is the first quote found after "http",
					// single or double.
					if(delim == 0)
					colonloop:
					for(int x = 0;;x++){
						System.out.println("DELIM:EQUALS:LOOP:"+x);
						if(buffer.charAt(pointer+x+1) == '\'' || buffer.charAt(pointer+x+1) == '"'){
							delim = buffer.charAt(pointer+x+1);
							break colonloop;
						}
					}
					System.out.println("DELIM:SPACE:DELIMFOUND:"+String.valueOf(delim));
					break;
				case '\'':
					delim = '\'';
					break;
				case '"':
					delim = '"';
					break;
				// For a space, the delimiter is the last character before the run of spaces, so in
				// "= 'http..." it is the quote.
				case ' ':
					System.out.println("DELIM:SPACE FOUND");				
					spaceloop:
					for(int x = 1;;x++){
						System.out.println("DELIM:SPACE:LOOP:"+x);
						if(buffer.charAt(pointer-x) != ' '){
							delim = buffer.charAt(pointer-x);
							System.out.println("DELIM:SPACE:LOOP:DELIMFOUND:"+String.valueOf(delim));
							break spaceloop;
						}
					}
					break;
				}
				// A character before "http" that none of the cases covers skips this occurrence.
				if(delim == 0) { 
					pointer++;
				}else{
					// Only "http:" or "http%…" is taken here, so "https:" links, which have 's' at
					// this spot, are skipped.
					if(buffer.charAt(pointer+4) == ':' || buffer.charAt(pointer+4) == '%'){
						System.out.println("VALIDLINK:ADDED:POINTER:"+pointer);
						// The link runs up to the next delimiter character, and scanning resumes
						// from there.
						output.add(buffer.substring(pointer,buffer.indexOf(String.valueOf(delim), pointer+1)));
						pointer = buffer.indexOf(String.valueOf(delim), pointer+1);
						System.out.println("VALIDLINK:NEWPOINTER:VALUE:"+pointer);
					}else pointer++;
				}
			}catch(Exception e){BrowserApplication.Log(e); pointer++;}	
			}while(buffer.indexOf("http",pointer) > -1);
			System.out.println("LOOP FINISHED");
			return output;
		}else return null;
	}
	/**
	 * Same extensions as findMediaExtensionOnPage plus .mp3, searched anywhere in the string. It
	 * is used to filter links in startFetch2, extractUrlFromXML and getFlashVarVideo.
	 */
	private static boolean containsVideoExtension(String url){
		int start = -1;
		start = url.indexOf(".flv");
		if(start < 0){
			start = url.indexOf(".mp4");
			if(start<0) {
				start = url.indexOf(".3gp");
				if(start<0) {
					start = url.indexOf(".m4v");
					if(start<0) {
						start = url.indexOf(".wmv");
						if(start<0) {
							start = url.indexOf(".mpg");
							if(start<0) {
								start = url.indexOf(".avi");
								if(start<0) {
									start = url.indexOf(".mov");
									if(start<0) {
										start = url.indexOf(".mp3");
									}
								}
							}
						}
					}
				}
			}
		}
		// An extension at index 0 does not count.
		if(start>0) return true;
		else return false;
	}
	/**
	 * Downloads the page with a desktop user agent and returns the double-quoted link around the
	 * first media extension when isVideoUrl accepts it. Any network error returns null.
	 */
	public String scanUrl(String page){
    	int pointer = -1;
    	page = page.replace("\\", "");
    	URL url;
    	try {
			url = new URL(page);
			   HttpURLConnection connection = null;
			   StringBuilder mText = null;
			   BufferedReader br;
			   try {
				   connection = (HttpURLConnection) url.openConnection();
				   connection.setRequestProperty("Accept","text/html,application/xhtml+xml");
				   connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
				   connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:12.0) Gecko/20100101 Firefox/12.0");
				   connection.setRequestMethod("GET");
				   connection.setConnectTimeout(10000);
				   connection.setInstanceFollowRedirects(true);
				   connection.connect();
				   String contenttype = connection.getContentType();
				   InputStream mInputStream = connection.getInputStream();
				   mText =  new StringBuilder();
				   // A gzip Content-Encoding is decoded by wrapping the connection's stream. Other
				   // encodings are read as they are.
				   if ("gzip".equals(connection.getContentEncoding())) {
					   mInputStream = new GZIPInputStream(connection.getInputStream());
				   }
				   String line="";
				   br= new BufferedReader(new InputStreamReader(mInputStream));
				    // Lines are joined without line breaks, so matches can span what were separate
				    // lines.
				    while((line=br.readLine())!=null)
				       {
				           mText.append(line);
				       }
				    br.close();
				    connection.disconnect();
			   }catch(Exception e){
				   e.printStackTrace();
				 }
			    // If the request failed, mText is null or empty and the method returns null.
			    if(mText != null && mText.length() > 0){
			    	// Only the first occurrence of the first extension found is tried; further
			    	// links on the page are not.
			    	String ext = findMediaExtensionOnPage(mText);
			    	if(ext != null){
			    		pointer = mText.indexOf(ext);
			    		if(pointer>-1){
			    			// The candidate is the double-quoted text around the first occurrence
			    			// of the media extension.
			    			pointer = previousIndexOf('"',mText,pointer)+1;
			    			int t = mText.indexOf(quote, pointer);
			    			if (t == -1) return null;
			    			String s = mText.substring(pointer, t);
			    			if(isVideoUrl(s)) return s;
			    			else return null;
			    		}
			    	}
			    }
		} catch (MalformedURLException e1) {BrowserApplication.Log(e1); return null;}
			return null;
	}

	/**
	 * Returns true only when the content type contains "video". Text types, other types, a missing
	 * type and any exception all give false. Reading the type makes a request.
	 */
	public static boolean isVideoUrl(String urlString){
		URL url;
		HttpURLConnection huc = null;
	     String cType;
	    try {
			url = new URL(urlString);
			 huc = (HttpURLConnection) url.openConnection();
			 cType = huc.getContentType();
			 huc.disconnect();
			 if(cType == null) return false;
			 if(cType.contains("text")){
				 try{
					 huc.disconnect();
				 }catch(Exception e){e.printStackTrace();}
				 return false;
			 }
			 if(cType.contains("video")){
				 try{
					 huc.disconnect();
				 }catch(Exception e){BrowserApplication.Log(e);}
				 return true;
			 }
		} catch (Exception e) {
			BrowserApplication.Log(e);
			try{huc.disconnect();}catch(Exception f){}
			return false;
		}
	    return false;
	}
	/**
	 * Fetches documentUrl and returns the first link in it that has a video extension. It does not follow
	 * those links any further.
	 */
	private static String extractUrlFromXML(String documentUrl){
		// Checked first so a cancelled scan makes no further request.
		if(!isFetching) return null;
		URL url;
		HttpURLConnection huc = null;
		BufferedReader reader = null;
		ArrayList<String> links = new ArrayList<String>();
	try {
		url = new URL(documentUrl);
		System.out.println("GETXML:URLPASSED:"+documentUrl);
		huc = (HttpURLConnection) url.openConnection();
		System.out.println("GETXML:CONNECTION_OPENED");
		huc.setRequestProperty("Accept","text/html,application/xhtml+xml");
		huc.setRequestProperty("Accept-Encoding", "gzip, deflate");
		huc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:12.0) Gecko/20100101 Firefox/12.0");
		huc.setConnectTimeout(10000);
		   huc.setInstanceFollowRedirects(true);
		huc.connect();
		System.out.println("GETXML:CONNECTED:"+documentUrl);
		InputStream dis = huc.getInputStream();
		StringBuilder mText = new StringBuilder();
		  if ("gzip".equals(huc.getContentEncoding())) {
			   dis = new GZIPInputStream(huc.getInputStream());
		   }
		reader = new BufferedReader(new InputStreamReader(dis));
		String line="";
	    while((line=reader.readLine())!=null)
	       {
	           mText.append(line);
	       }
	    System.out.println("GETXML:FINISHED READING:");
		reader.close();
		System.out.println("GETXML:READER_CLOSED:");
		huc.disconnect();
		System.out.println("GETXML:STREAM_DISCONNECTED:");
		// When the document has no "http" at all, getLinksFromXMLString returns null, the size
		// call throws, and the catch below returns null.
		links = getLinksFromXMLString(mText);
		for(int c = 0;c<links.size();c++){
			if(containsVideoExtension(links.get(c))){
				System.out.println("GETXML:FOUNDVIDEOURL:");
				return links.get(c);
			}
		}
		System.out.println("GETXML:URL_NOT_FOUND:");
		return null;
	} catch (Exception e) {
		BrowserApplication.Log(e);
		try{
			System.out.println("GETXML:ERROR:"+e.getMessage());
			huc.disconnect();
			reader.close();
			}catch(Exception f){BrowserApplication.Log(f);}
	}
	return null;
}
	/**
	 * Delimiters are chosen for XML: quotes, '>' (the link ends at '<', as element text) and ':'
	 * (the link ends at ';').
	 */
	private static ArrayList<String> getLinksFromXMLString(StringBuilder buffer){
		int pointer = -1;
		ArrayList<String> output = new ArrayList<String>();
		pointer = buffer.indexOf("http");
		if(pointer >= 0){
			do{
			try{
				pointer = buffer.indexOf("http",pointer);
				if(pointer < 0) break;
				char delim = 0;
				System.out.println("XMLPOINTER:"+pointer);
				switch(buffer.charAt(pointer-1)){
				case '"':
					delim = '"';
					break;
				case '\'':
					delim = '\'';
					break;
				case ':':
					delim = ';';
					break;
				case '>':
					delim = '<';
					break;
				
				}
				if(delim == 0) { 
					pointer++;
				}else{	
					// Only "http:" or an encoded "http%" qualifies, so "https:" links are skipped
					// here too.
					if(buffer.charAt(pointer+4) == ':' || buffer.charAt(pointer+4) == '%'){
						System.out.println("VALIDXML_LINK:ADDED:POINTER:"+pointer);
						output.add(buffer.substring(pointer,buffer.indexOf(String.valueOf(delim), pointer+1)));
						pointer = buffer.indexOf(String.valueOf(delim), pointer+1);
						System.out.println("VALIDXML_LINK:NEWPOINTER:VALUE:"+pointer);
					}else pointer++;
				} 
			}catch(Exception e){
				BrowserApplication.Log(e);
				System.out.println(e.getMessage());
				pointer++;
			}	
			}while(buffer.indexOf("http",pointer) > -1);
			System.out.println("XML:LOOP FINISHED");
			return output;
		}else return null;
	}
	/**
	 * Reads the value after the first "flashvars" and returns a video URL taken from it. Each
	 * candidate is tried with isVideoUrl and then through extractUrlFromXML, and null means
	 * nothing was found or the scan was cancelled.
	 */
	private static String getFlashVarVideo(StringBuilder buffer){
		boolean foundsomething = false,encoded = false;
		int start;
		char delim = 0;
		int counter = 0;
		start = buffer.indexOf("flashvars");
		// 9 is the length of "flashvars".
		start = start + 9;
		// skip spaces after "flashvars"
		if(buffer.charAt(start)==' ')
		do{
			counter++;
			if(buffer.charAt(start+counter)!=' '){
				foundsomething = true;
			}
		}while(!foundsomething);
		start = start + counter;
		foundsomething = false;
		counter = 0;
		// After '=' and any spaces, a '"' marks an encoded parameter list and a '{' becomes the
		// delimiter. A quote directly after "flashvars" is used as the delimiter itself.
		switch(buffer.charAt(start)){
		case '=':
			do{
				counter++;
				if(buffer.charAt(start+counter)!=' '){
					foundsomething = true;
				}
			}while(!foundsomething);
			start = start + counter;
			// A double-quoted value is read as an &-separated parameter list. Any other delimiter
			// takes the text between the delimiter that closes the first part and the next one.
			if(buffer.charAt(start) == '"'){
				encoded = true;
				delim = buffer.charAt(start);
			}
			if(buffer.charAt(start) == '{'){
				delim = buffer.charAt(start);
			}
			break;
		case '\'':
			delim = '\'';
			break;
		case '"':
			delim = '"';
			break;
		
		}
		
		if(!isFetching) return null;
		String str;
		if(delim != 0){
			if(!encoded){
				int end = buffer.indexOf(String.valueOf(delim), start+1);
				str = buffer.substring(end+1, buffer.indexOf(String.valueOf(delim), end+1));
				String url;
				if(str == null) return null;
				url = str;
				if(url.indexOf("http") > -1){
					if(isVideoUrl(url)) return url;
					else if(url.indexOf(".php") > -1 || url.indexOf(".xml") > -1 || url.contains(".")){
						url = extractUrlFromXML(url);
						if(url != null) return url;
					}
					
				}
			}else{
				String value = buffer.substring(start+1, buffer.indexOf("\"", start+1));
				String[] paramlist;
				// Decodes only when the value holds "%2x" or "%3x" escapes, such as "%2F" or
				// "%3A".
				if(value.indexOf("%2") > -1 || value.indexOf("%3") > -1){
					value = java.net.URLDecoder.decode(value);
				}
				paramlist = value.split("&");
				if(paramlist != null){
					for(int ct = 0;ct < paramlist.length;ct++){
						if(containsVideoExtension(paramlist[ct]) && paramlist[ct] != null) {
							// a name=value entry gives its value, e.g. "file=http://..."
							if(paramlist[ct].indexOf("http") > 0) paramlist[ct] = paramlist[ct].substring(paramlist[ct].indexOf("http"));
							if(isVideoUrl(paramlist[ct])) return paramlist[ct];
							else{
								value = extractUrlFromXML(paramlist[ct]);
								if(value != null) return value;
							}
						}
					}
				}
			}
		}
		return null;
	}

    /**
     * A single static start and name are shared by all callers, so a nested start() replaces the
     * outer timing. Nothing is recorded unless debug is true.
     */
    public static class appTimer {
        private static String name = null;

        static long start = 0;
        static long elapsed = 0;

        public static void start(String methodName) {
            if (debug) {
                start = System.currentTimeMillis();
                name = methodName;
            }
        }

        public static void stop() {
            if (debug) {
                elapsed = System.currentTimeMillis() - start;
                start = 0;
                System.out.println("Timer: " + name + " completed in " + String.valueOf(elapsed) + " milliseconds.");
            }
        }

    }

	/**
	 * Finds a video URL passed as a call argument after tag. Returns null for null html, when no
	 * match passes isVideoUrl, or when no occurrence remains. The first occurrence of tag must be
	 * followed by '(' or '{', or the scan below runs past the end and throws.
	 */
	private static String returnJSParam(StringBuilder html, String tag) {
		if (html != null) {
			String closingBracket = null;

			int counter = -1;
			int start = html.indexOf(tag) + tag.length();
			boolean done = false;
			boolean bracketFound = false;
			// Scans forward from the first occurrence to the first '(' or '{'. That character
			// picks the closing delimiter used for every later occurrence.
			do {
				counter = counter + 1;
				char c = html.charAt(start + counter);
				switch (c) {
				case '(':
					bracketFound = true;
					closingBracket = ")";
					start += counter;
					break;
				case '{':
					bracketFound = true;
					closingBracket = "}";
					start += counter;
					break;

				default:
					break;
				}
			} while (!bracketFound);
			// A negative fromIndex is searched as 0, so the first pass starts at the beginning.
			start = -1;
			do {
				start = html.indexOf(tag, start);
				if (start < 0) {
					return null;
				}
				// Skips one character after tag, assumed to be the opening bracket. Example: for
				// tag "load" and "load('x', '/v.php?id=1')", this gives "'x', '/v.php?id=1'".
				String rawBuffer = html.substring(start + tag.length() + 1, html.indexOf(closingBracket, start));
				if (rawBuffer.contains(".xml") || rawBuffer.contains(".php") || rawBuffer.contains("?")) {
					// Keeps the text after the first comma with single quotes removed and trimmed,
					// so "'x', '/v.php?id=1'" gives "/v.php?id=1".
					rawBuffer = rawBuffer.substring(rawBuffer.indexOf(",") + 1);
					rawBuffer = rawBuffer.replace("'", "").trim();
					String result;
					if (rawBuffer.startsWith("/")) {
						result = extractUrlFromXML("http://www." + baseDomain + rawBuffer);
						if (result != null) {
							if (isVideoUrl(result)) {
								return result;
							}
						}
					} else if (rawBuffer.startsWith("http")) {
						result = extractUrlFromXML(rawBuffer);
						if (result != null) {
							if (isVideoUrl(result)) {
								return result;
							}
						}
					}
					// Move on to the next occurrence of the tag
					start = html.indexOf(tag, start + 1);
				} else {
					start = html.indexOf(tag, start + 1);
				}
				// Ends the loop once no further occurrence of tag exists.
				if (start < 0) {
					done = true;
				}
			} while (!done);
		}
		return null;
	}

	/**
	 * Copies src into dst in 1 KB chunks, replacing any earlier content of dst, and then closes
	 * both streams.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	private String readFile(String filepath) {
		String s = null;
		try {
			// The \A delimiter makes the whole file a single token. Returns null if the file is
			// missing.
			s = new Scanner(new File(filepath)).useDelimiter("\\A").next();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}

	/**
	 * Copies every top-level asset into FileActivity.cacheDir under its own name. Each asset is
	 * copied in full through copyFile.
	 */
	private void copyAssets() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		String destination = new File(FileActivity.cacheDir).getAbsolutePath() + "/";
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			BrowserApplication.Log(e);
		}
		// A failed asset is logged and skipped, so the remaining assets are still copied.
		for (String filename : files) {
			try {
				InputStream in = assetManager.open(filename);
				OutputStream out = new FileOutputStream(destination + filename);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (Exception e) {
				BrowserApplication.Log(e);
			}
		}
	}

	/**
	 * Leaves both streams open; the caller closes them. It stops when read returns -1.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Every character that is not a letter or digit becomes '_'. An empty name throws on the first
	 * charAt, which is logged, and an empty string is returned.
	 */
	private String fixIllegalChars(String filename) {
		int index = 0;

		StringBuilder sb = new StringBuilder(filename.length());
		do {
			try {
				if (Character.isLetterOrDigit(filename.charAt(index)))
					sb.append(filename.charAt(index));
				else
					sb.append("_");
			} catch (Exception e) {
				BrowserApplication.Log(e);
			}
			index++;
		} while (index <= filename.length() - 1);
		return sb.toString();
	}

	/**
	 * Blocks on the network; its callers run it on the UI thread, which the app's target SDK
	 * allows. Reads sourceUrl as set by updateFetchBar.
	 */
	public void getDetails() {
		if (sourceUrl != null) {
			int fileSize = -1;
			String contentType = null;
			// Get content-type to supply text for button
			HttpURLConnection conn = null;
			try {

				URL url = new URL(sourceUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");

				// getInputStream makes the GET request so the length and type headers are
				// available. The body is never read.
				conn.getInputStream();
				fileSize = conn.getContentLength();

				contentType = conn.getContentType();
				conn.getResponseCode();
			} catch (IOException e) {
				BrowserApplication.Log(e);
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			// An unknown length (-1) is shown as "0 B".
			if (fileSize == -1)
				fileSize = 0;

			// default to question mark
			if (contentType == null)
				contentType = "?";

			// Change text in extension/size
			TextView extText = (TextView) fetchBar.findViewById(R.id.textView1);
			TextView fileSizeText = (TextView) fetchBar.findViewById(R.id.textView2);
			// Shows the subtype in upper case, e.g. "video/mp4" becomes "MP4".
			extText.setText(contentType.substring(contentType.lastIndexOf("/") + 1).toUpperCase());
			fileSizeText.setText(prettyFileSize(fileSize, true));
		}
	}

	/**
	 * exp is the power of unit that fits. Example: 1,500,000 with si gives exp 2, "1.5 MB"; 1536
	 * without si gives "1.5 KiB". Values below unit, including negatives, print as plain bytes.
	 */
	public static String prettyFileSize(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		else {
			int exp = (int) (Math.log(bytes) / Math.log(unit));
			// exp 1 picks "k" (or "K" plus "i" for binary units), exp 2 picks "M", and so on up to
			// "E".
			String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (si ? "" : "i");
			return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
		}
	}

	private void chooseDefaultPlayer() {
		Intent mainIntent = new Intent(Intent.ACTION_VIEW, null);
		mainIntent.setType("video/*");
		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_TITLE, "Default Media Player");
		pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
		// Request code 5 identifies this pick in onActivityResult.
		startActivityForResult(pickIntent, 5);
	}

	/**
	 * Returns true only when a class named smaliHook can be loaded.
	 */
	protected boolean isAntiLVL() {
		boolean result = false;
		try {
			Class.forName("smaliHook");
			result = true;
		} catch (Exception e) {
			BrowserApplication.Log(e);
		}
		return result;
	}

	/**
	 * True while a debugger is attached to this process.
	 */
	private boolean isAttached() {
		return Debug.isDebuggerConnected();
	}

	/**
	 * True for builds whose fingerprint starts with "generic" or whose model or product is
	 * "google_sdk".
	 */
	protected boolean isEmulator() {
		try {
			return Build.FINGERPRINT.startsWith("generic") || "google_sdk".equals(Build.MODEL)
					|| "google_sdk".equals(Build.PRODUCT);
		} catch (Exception e) {
			BrowserApplication.Log(e);
		}
		return false;
	}

	/**
	 * The result comes back as a JavaScript alert, not as a return value.
	 */
	private void loadDetectV8() {
		String V8Test = "var st = escape(navigator.javaEnabled.toString());" +
				"if(st === 'function%20javaEnabled%28%29%20%7B%20%5Bnative%20code%5D%20%7D') {" +
				"alert('V8 detected');" +
				"} else {" +
				"alert('JSC detected');" +
				"}";

		try {
			FlashWebView currentWeb = (FlashWebView) windows.getCurrentView();
			// While detectingV8 is set, ChromeClient.onJsAlert takes the two result alerts, stores
			// legacyFetch and clears the flag.
			detectingV8 = true;
			currentWeb.loadUrl("javascript:" + V8Test);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String scanSwitch(int type, String html) {
		return null;
	}

	/**
	 * Uses whichever quote character appears last before index, then reads up to the next matching
	 * quote. Example: in href='a.mp4', this returns a.mp4.
	 */
	private static String extractLink(int index, String html) {
		boolean isSingleQuote = false;
		int openQuote = html.lastIndexOf(quote, index);
		int lastSingleQuote = html.lastIndexOf(singleQuote, index);
		if (lastSingleQuote > openQuote) {
			openQuote = lastSingleQuote;
			isSingleQuote = true;
		}
		if (isSingleQuote) return html.substring(openQuote + 1, html.indexOf(singleQuote, openQuote + 1));
		else return html.substring(openQuote + 1, html.indexOf(quote, openQuote + 1));
	}

	/**
	 * Tries links with known extensions, resolving each against a "baseUrl" value from the page
	 * when there is one, otherwise against currentUrl. A hit is returned when isVideoUrl accepts
	 * it directly or after extractUrlFromXML. Timing is recorded with appTimer.
	 */
	private String scanLinks(StringBuilder sb) {
		appTimer.start("scanLinks()");
		String baseurl = null;
		int end = -1;
		int start;
		// Check for baseURL
		if (sb.indexOf("baseUrl") > -1) {
			start = sb.indexOf("baseUrl");
			start = sb.indexOf(quote, start) + 1;
			if (start > -1) {
				end = sb.indexOf(quote, start);
				baseurl = sb.substring(start, end);
				if (baseurl.startsWith("http:")) {
				} else {
					if (baseurl.contains(".com") || baseurl.contains(".net") || baseurl.startsWith("www.")) {
						if (baseurl.startsWith("//")) {
							baseurl = "http:" + baseurl;
						} else {
							baseurl = "http://" + baseurl;
						}
					} else {
						baseurl = null;
					}
				}
			}
		}
		String ext = null;
		// Extensions are tried in this order and the first hit is returned, so an .mp4 link wins
		// over an .flv one in the same page.
		for (int i = 0; i < 8; i++) {
			switch (i) {
			case 0:
				ext = ".mp4";
				break;
			case 1:
				ext = ".flv";
				break;
			case 2:
				ext = ".3gp";
				break;
			case 3:
				ext = ".m4v";
				break;
			case 4:
				ext = ".mpg";
				break;
			case 5:
				ext = ".avi";
				break;
			case 6:
				ext = ".mov";
				break;
			case 7:
				ext = ".wmv";
				break;
			default:
				break;
			}

			boolean hasMore = true;
			start = 0;
			char quo = '"';
			while (hasMore) {
				start = sb.indexOf(ext, start);
				if (start > -1) {
					// A link is taken as the text between the double quote before the extension
					// and the next double quote.
					start = previousIndexOf(quo, sb, start);
					if (start > -1) {
						start++;
						end = sb.indexOf(quote, start);
						if (end == -1) break;
						String htmlvideo;
						// Each candidate is tried first as a direct video URL, then as a document
						// to extract one from.
						if (baseurl != null) {
							htmlvideo = resolveUrl(baseurl, sb.substring(start, end));
							if (isVideoUrl(htmlvideo)) {
								return htmlvideo;
							} else {
								htmlvideo = extractUrlFromXML(htmlvideo);
								if (htmlvideo != null) {
									if (isVideoUrl(htmlvideo)) {
										return htmlvideo;
									}
								}
							}
						} else {
							htmlvideo = resolveUrl(sb.substring(start, end));
							if (isVideoUrl(htmlvideo)) {
								return htmlvideo;
							} else {
								htmlvideo = extractUrlFromXML(htmlvideo);
								if (htmlvideo != null) {
									if (isVideoUrl(htmlvideo)) {
										return htmlvideo;
									}
								}
							}
						}
					}
				} else {
					hasMore = false;
				}

				// The next search starts at the closing quote, so each link is tried once before
				// moving on.
				if (start > -1) {
					if (end > -1) {
						start = end;
					} else {
						hasMore = false;
					}
				}
			}
		}
		appTimer.stop();
		return null;
	}

	/**
	 * Searches backwards and includes startIndex itself; returns -1 when delim is not found.
	 */
	static int previousIndexOf(char delim, StringBuilder sb, int startIndex) {
		int i = startIndex;
		for (; i > -1; i--) {
			if (sb.charAt(i) == delim) {
				return i;
			}
		}
		return -1;
	}

	private String resolveUrl(String baseurl, String inputurl) {
		String result = null;
		if (inputurl.startsWith("http://")) {
			result = inputurl;
		} else {
			if (inputurl.startsWith("//")) {
				result = "http:" + inputurl;
			} else {
				try {
					URL baseUrl = new URL(baseurl);
					URL relativeUrl = new URL(baseUrl, inputurl);
					result = relativeUrl.toExternalForm();
				} catch (Exception e) {
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * Same rules as above, but relative paths resolve against currentUrl. A null input returns
	 * null.
	 */
	private String resolveUrl(String inputurl) {
		String result;
		if (inputurl == null) {
			result = null;
		} else {
			if (inputurl.startsWith("http://")) {
				result = inputurl;
			} else {
				if (inputurl.startsWith("//")) {
					result = "http:" + inputurl;
				} else {
					try {
						URL baseUrl = new URL(currentUrl);
						URL relativeUrl = new URL(baseUrl, inputurl);
						result = relativeUrl.toExternalForm();
					} catch (Exception e) {
						result = null;
					}
				}
			}
		}
		return result;
	}

	private static String getBaseUrl() {
		String url = ((FlashWebView) windows.getCurrentView()).getUrl();
		int start = url.indexOf("//") + 2;
		if (url.indexOf("/", start) != -1) {
			start = url.indexOf("/", start);
			url = url.substring(0, start);
		}
		return url;
	}

	/**
	 * Returns the body as one string with line breaks removed, or null on any failure. The timeout
	 * covers connecting only.
	 */
	private String urlToString(String urlpath) {
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(urlpath);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:12.0) Gecko/20100101 Firefox/12.0");
			connection.setConnectTimeout(10000);
			connection.setInstanceFollowRedirects(true);
			connection.connect();

			InputStream inputStream;
			inputStream = connection.getInputStream();
			StringBuilder builder = new StringBuilder();

			// Handle gzip
			if ("gzip".equals(connection.getContentEncoding())) {
				inputStream = new GZIPInputStream(connection.getInputStream());
			}
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;

			// Process String
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

			reader.close();
			connection.disconnect();

			return builder.toString();
		} catch (Exception e) {
			BrowserApplication.Log(e);
			try {
				System.out.println("GETXML:ERROR:" + e.getMessage());
				connection.disconnect();
				reader.close();
			} catch (Exception f) {
				BrowserApplication.Log(f);
			}
			return null;
		}
	}

	/**
	 * Fills the fetch bar from values a scan task already measured, so no request is made here,
	 * and then shows the bar in place of the action bar.
	 */
	public void updateFetchBar(String videoUrl, String fileSize, String fileType) {

		TextView extText = (TextView) fetchBar.findViewById(R.id.textView1);
		TextView fileSizeText = (TextView) fetchBar.findViewById(R.id.textView2);
		extText.setText(fileType.toUpperCase());
		fileSizeText.setText(fileSize);
		// Stored for a later getDetails call.
		sourceUrl = videoUrl;

		showFetchBar();
	}

	public void showNotFound() {
		Toast.makeText(windows.getCurrentView().getContext(), "NOT FOUND", Toast.LENGTH_LONG).show();
	}

	/**
	 * Stops the download arrow when no tracked download is still in progress, or when none are
	 * tracked at all.
	 */
	private void checkForActiveDownload() {
		if (downloadThreads.size() >= 1) {
			boolean hasActives = false;
			for (Map.Entry<Integer, DownloadItem> item : downloadThreads.entrySet()) {
				if (item.getValue().getStatus() == DownloadStatus.STATUS_INPROGRESS) {
					hasActives = true;
				}
				if (item.getValue().getStatus() == DownloadStatus.STATUS_FAIL) {
					downloadThreads.remove(item);
				}
			}
			if (!hasActives) hideDownloadIndicator();
		} else {
			// No downloads. Stop animation
			hideDownloadIndicator();
		}
	}

	/**
	 * Tries name1.ext through name99.ext and returns the first free one. If all are taken, the
	 * original file is returned. The name must contain a dot.
	 */
	private File incrementFileName(File file) {
		// For example, "clip.mp4" with "clip1.mp4" already present gives "clip2.mp4".
		String filename = file.getName();
		String baseDir = file.getParent();
		String baseFilename = filename.substring(0, filename.lastIndexOf("."));
		String ext = filename.substring(filename.lastIndexOf("."));
		for (int counter = 1; counter < 100; counter++) {
			if (!new File(baseDir, baseFilename + counter + ext).exists()) {
				file = new File(baseDir, baseFilename + counter + ext);
				return file;
			}
		}
		return file;
	}

	/**
	 * Names without a dot are returned unchanged. Otherwise the base name is cut at the first dot
	 * and capped at 30 characters.
	 */
	public String fixFileName(String filename, String fullUrl) {
		if (filename.contains(".")) {
			String ext = filename.substring(filename.lastIndexOf("."));
			// The length includes the dot, so ".mp4" is kept and ".mp4?x=1" triggers the fallback.
			if (ext.length() > 5) {
				ext = findAnyExtension(fullUrl);
				if (ext == null) {
					if (filename.indexOf(".") != filename.lastIndexOf(".")) {
						ext = filename.substring(filename.indexOf("."), filename.indexOf(".") + 3);
					}
				}
				if (ext == null) ext = "";
			}
			// The base name ends at the first dot, so "clip.mp4" gives "clip", which the extension
			// is then added back to.
			filename = filename.substring(0, filename.indexOf("."));
			if (filename.length() > 30) {
				filename = filename.substring(0, 30);
			}

			// Default download folder check
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(SimplebrowserActivity.this);
			String testPath = null;
			if (settings.getString("defaultFolder", null) != null) {
				File f = new File(settings.getString("defaultFolder", null) + "/" + filename + ext);
				if (f.exists()) testPath = f.getAbsolutePath();
			}
			// If the name already exists in the default folder, the base name's hashCode is
			// appended. Example: "my clip.mp4" becomes "my_clip<hash>.mp4".
			if (testPath != null) {
				String hash = String.valueOf(filename.hashCode());
				filename = fixIllegalChars(filename) + hash + ext;
			} else {
				filename = fixIllegalChars(filename) + ext;
			}
		}
		return filename;
	}

	/**
	 * Derived only from the last path segment of url, so two URLs ending in the same file name
	 * share an ID. A negative hash loses its sign: -123 becomes 123.
	 */
	private int createDownloadId(String url) {
		int UNIQUE_ID = new File(url).getName().hashCode();
		if (String.valueOf(UNIQUE_ID).startsWith("-")) {
			String fixhash = String.valueOf(UNIQUE_ID).substring(1);
			UNIQUE_ID = Integer.valueOf(fixhash);
		}
		return UNIQUE_ID;
	}

	/**
	 * Swaps WebView's private zoom controller through reflection. Where the field does not exist,
	 * the exception is logged and nothing changes.
	 */
	public void setZoomControlGone(View view) {
		Class classType;
		try {
			classType = WebView.class;
			Field field = classType.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
				field.set(view, mZoomButtonsController);
			} catch (IllegalArgumentException e) {
				BrowserApplication.Log(e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				BrowserApplication.Log(e);
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			BrowserApplication.Log(e);
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			BrowserApplication.Log(e);
			e.printStackTrace();
		}
	}

	/**
	 * Same reflection swap as setZoomControlGone, but the replacement controller's controls get
	 * zero size and it is set invisible. newWindow uses it only below Honeycomb, where
	 * setDisplayZoomControls is not available.
	 */
	public void hideZoomControls(View view) {
		try {
			Class webViewClass = Class.forName("android.webkit.WebView");
			Field field = webViewClass.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setLayoutParams(new FrameLayout.LayoutParams(0, 0));
			mZoomButtonsController.setVisible(false);
			try {
				field.set(view, mZoomButtonsController);
			} catch (Exception e) {
				BrowserApplication.Log(e);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			BrowserApplication.Log(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Treats a diagonal of at least 6 inches as a tablet. Example: 1080x1920 at 400 dpi is about
	 * 5.5 inches, so false.
	 */
	public boolean isTablet() {
		boolean result = false;
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			if (size >= 6) result = true;
		} catch (Exception e) {
			BrowserApplication.Log(e);
		}
		return result;
	}

	/**
	 * The arrow is the files button, imageView4 in the action bar. DownloadFileTask starts it in
	 * onPreExecute.
	 */
	public void showDownloadIndicator() {
		ImageView arrow = (ImageView) actionBar.findViewById(R.id.imageView4);
		arrow.startAnimation(DownloadIndicator);
	}

	public void hideDownloadIndicator() {
		ImageView arrow = (ImageView) actionBar.findViewById(R.id.imageView4);
		arrow.setAnimation(null);
	}

    /**
     * WebView's ChromeClient. Handles video custom views, JavaScript
     * <b>alert</b> and <b>confirm</b> dialogs and page load progress.
     */
    class ChromeClient extends WebChromeClient
    {

        public void onRequestFocus(WebView view)
        {
            super.onRequestFocus(view);
        }


        public Bitmap getDefaultVideoPoster()
        {
            return super.getDefaultVideoPoster();
        }

        /**
         * Show a loading view while the video loads
         */

        public View getVideoLoadingProgressView()
        {
            // The returned view is shown by WebView while a video buffers. It is inflated fresh
            // for each call.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.video_loading_view, null);
        }

        /**
         * Store the received favicon on the view.
         */

        public void onReceivedIcon(WebView view, Bitmap icon)
        {
            super.onReceivedIcon(view, icon);
            // Every view that gets this client is a FlashWebView, so the cast holds. The icon is
            // stored so getWindowsBundle can send it to WindowActivity.
            FlashWebView v = (FlashWebView) view;
            v.setFavicon(icon);
        }

        /**
         * During detection, the two result messages are consumed. "V8 detected" stores legacyFetch
         * false and registers HTMLOUT, while "JSC detected" stores true. Both load the Bing mobile
         * page and cancel the alert, and returning true tells WebView the alert was handled.
         */
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
        {
            boolean value = true;
            if (!detectingV8 || (!"V8 detected".equals(message) && !"JSC detected".equals(message)))
            {
                value = super.onJsAlert(view, url, message, result);
            }
            else if ("V8 detected".equals(message))
            {
                detectingV8 = false;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("legacyFetch", false);
                editor.commit();
                isV8 = true;
                view.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
                windows.loadUrl("http://m.bing.com/");

                result.cancel(); // cancel prompt
            }
            else
            {
                // fall back to legacy fetching
                detectingV8 = false;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("legacyFetch", true);
                editor.commit();
                isV8 = false;
                windows.loadUrl("http://m.bing.com/");
                result.cancel();
            }
            return value;
        }

        /**
         * Confirm dialogs carrying the detection messages are cancelled. Others are cancelled
         * while blockJSPopup is on, and otherwise shown the normal way.
         */
        public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result)
        {
            if ("V8 detected".equals(message) || "JSC detected".equals(message))
            {
                result.cancel(); // hide prompt
            }
            else
            {
                boolean blockJSPopup = prefs.getBoolean("blockJSPopup", false);
                if (blockJSPopup)
                {
                    result.cancel();
                }
                else
                {
                    return super.onJsConfirm(view, url, message, result);
                }

            }

            return true;
        }


        /**
         * progress runs from 0 to 100. Between 90 and 96 the bar keeps its current visibility, and
         * above 96 it is hidden and the load counts as done even before onPageFinished.
         */
        public void onProgressChanged(WebView view, int progress)
        {
            progressBar.setProgress(progress);
            if (pageLoading == false && addressBar.getVisibility() == View.VISIBLE && !isInputMode)
            {
                hideBar();
            }
            if (refreshState == 0 && progress > 40)
            {
                refreshState = 1;
                // The layer is built once per load, above API 11 only, when refreshState first
                // passes 40.
                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB) view.buildLayer();
            }
            if (refreshState == 1 && progress > 60)
            {
                refreshState = 2;

            }

            if (progress < 90)
            {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            if (progress > 96)
            {
                progressBar.setVisibility(View.GONE);
                pageLoading = false;
                if (addressBar.getVisibility() == View.VISIBLE && !isInputMode)
                {
                    hideBar();
                }
            }

        }

        /**
         * Enter fullscreen mode; grabs the HTML5 video view to offer a fetch
         * of its url where possible
         */

        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // Tries to read the playing video's URL so it can be offered on the fetch bar. The
            // approach differs by API level, and isHTML5 makes showFetchWindow show the bar
            // directly.
            Toast.makeText(windows.getCurrentView().getContext(), "customview called", Toast.LENGTH_LONG).show();
            customView = (FrameLayout) view;

            int currentAPI = Build.VERSION.SDK_INT;
            // API 7 and 8: the focused VideoView's URL is read, playback is stopped and the
            // fullscreen view is closed at once through the callback.
            if ((currentAPI == Build.VERSION_CODES.ECLAIR_MR1 || currentAPI == Build.VERSION_CODES.FROYO) && view instanceof FrameLayout) { // attempt to grab the video view, experimental
                isHTML5 = true;
                if (customView.getFocusedChild() instanceof VideoView)
                {
                    videoView = (VideoView) customView.getFocusedChild();
                    String currentURL = getViewUrl(videoView);
                    videoView.stopPlayback();
                    if (currentURL != null)
                    {
                        showFetchWindow(currentURL);
                    }
                    callback.onCustomViewHidden();
                    return;
                }
            }
            else if ((currentAPI == Build.VERSION_CODES.GINGERBREAD || currentAPI == Build.VERSION_CODES.GINGERBREAD_MR1) && view instanceof FrameLayout)
            {
                // API 9 and 10: the URL is offered, playback stops, and the callback is kept so
                // onBackPressed can close the view later.
                isHTML5 = true;
                if (customView.getFocusedChild() instanceof VideoView)
                {
                    videoView = (VideoView) customView.getFocusedChild();
                    String currentURL = getViewUrl(videoView);
                    if (currentURL != null)
                    {
                        showFetchWindow(currentURL);

                        try
                        {
                            videoView.stopPlayback();
                            mCustomViewCallback = callback;
                            return;
                        } catch (Exception e)
                        {
                            BrowserApplication.Log(e);
                        }
                        return;
                    }
                }
            }
            else if ((currentAPI >= Build.VERSION_CODES.HONEYCOMB) && view instanceof FrameLayout)
            {   // use reflection here to get the video out
                // Honeycomb and later: reflection looks for mUri on the superclass of the child's
                // enclosing class, and the callback is stored once that lookup succeeds.
                isHTML5 = true;
                try
                {

                    Class<?> innerClass = customView.getChildAt(0).getClass().getEnclosingClass();
                    Class<?> primary = innerClass.getSuperclass();
                    Field f = primary.getDeclaredField("mUri");

                    f.setAccessible(true);

                    f.get(primary);

                    mCustomViewCallback = callback;

                }
                catch (Exception e)
                {
                    try
                    {
                        BrowserApplication.Log(e);
                        e.printStackTrace();
                    }
                    catch (Exception f)
                    {
                        BrowserApplication.Log(f);
                        f.printStackTrace();
                    }

                }
            }

        }

        @Override
        public void onHideCustomView()
        {
            super.onHideCustomView();
            // Passes the hide on to the stored callback, if one was kept by onShowCustomView.
            if (mCustomViewCallback != null)
            {
                mCustomViewCallback.onCustomViewHidden();
            }
        }

        /**
         * Grants twice the space that was asked for. For example, 5 MB needed gives a 10 MB quota.
         */
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }



    }

    /**
     * Downloads one URL into the download folder on a background thread. Progress is recorded in
     * downloadThreads under createDownloadId(url), and FileActivity.downloadHandler is messaged
     * about it. Cancelling works by polling: once the item's status becomes STATUS_CANCEL, the
     * read loop notices at its next check and stops.
     */
    class DownloadFileTask extends AsyncTask {
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if (SimplebrowserActivity.this != null)
            {
                try
                {
                    // The item is read from the map each time, so a status change made through
                    // another reference to the same item is seen.
                    DownloadItem item = downloadThreads.get(downloadID);
                    if (item.getStatus() == DownloadStatus.STATUS_CANCEL || item.getStatus() == DownloadStatus.STATUS_FAIL)
                    {
                        this.cancel(true);
                        checkForActiveDownload();
                    }
                    else
                    {
                        // Progress reaches FileActivity only while its handler exists. An empty
                        // message is the signal to refresh.
                        if (FileActivity.downloadHandler != null)
                        {
                            item.cSize = currentSize;
                            downloadThreads.put(downloadID, item);
                            FileActivity.downloadHandler.sendMessage(new Message());
                        }
                    }
                }
                catch (Exception e)
                {
                    BrowserApplication.Log(e);
                }


            }

        }
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            if (SimplebrowserActivity.this != null)
            {
                try
                {
                    Message msg = new Message();
                    msg.arg1 = downloadID;
                    FileActivity.downloadHandler.sendMessage(msg);

                    try
                    {
                        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(SimplebrowserActivity.this);
                        boolean keepBrokenFiles = defaultPrefs.getBoolean("keepBrokenFiles", true);
                        if (!keepBrokenFiles) // delete the partial file unless it should be kept
                        {
                            new File(thisDownload.fileName).delete();
                        }
                    } catch (Exception d)
                    {BrowserApplication.Log(d);

                    }
                }
                catch (Exception e)
                {
                    try {
                        downloadThreads.remove(Integer.valueOf(downloadID));
                    } catch (Exception f) {
                        BrowserApplication.Log(f);
                    }
                }

            }
        }


        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            try
            {
                hideDownloadIndicator();
                downloadThreads.remove(Integer.valueOf(downloadID)); // finished: a new download of the same name may start
                Message msg = new Message();
                msg.arg1 = downloadID;

                FileActivity.downloadHandler.sendMessage(msg);
            }
            catch (Exception e)
            {
                BrowserApplication.Log(e);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showDownloadIndicator();
        }
        /**
         * currentSize is written on the background thread as bytes arrive and read in
         * onProgressUpdate on the UI thread.
         */
        int totalSize, downloadID, currentSize, status;
        String downloadUrl, savePath;
        DownloadItem thisDownload;
        /**
         * Registers the item in the constructor, before execute is called, so the entry exists
         * before the background work starts. A URL whose ID is already tracked does not get a new
         * item.
         */
        public DownloadFileTask(String url)
        {
            downloadID = createDownloadId(url);
            downloadUrl = url;
            if (SimplebrowserActivity.this != null && !downloadThreads.containsKey(downloadID))
            {
                thisDownload = new DownloadItem(downloadID, downloadUrl, 0, DownloadStatus.STATUS_INPROGRESS); // size not yet known
                downloadThreads.put(downloadID, thisDownload); // notifies the download manager
            }

        }
        /**
         * Used only to read Content-Length. The data itself comes from a second request made
         * through url.openStream.
         */
        URLConnection ucon;

        @Override
        protected Object doInBackground(Object... params)
        {
            try
            {
                URL url;
                InputStream is = null;
                OutputStream output = null;
                byte[] data = new byte[1024];
                long total;
                total = 0;
                int count;
                url = new URL(downloadUrl);
                String downloadPath = null, filename;
                try
                {
                    PreferenceManager.getDefaultSharedPreferences(SimplebrowserActivity.this);
                    // The saved name comes from the last path segment, cleaned by fixFileName,
                    // which may call the server to learn the extension.
                    filename = new File(downloadUrl).getName();
                    filename = fixFileName(filename, downloadUrl);
                    // defaultFolder wins over FileActivity.downloadDir when it is set.
                    if (prefs.getString("defaultFolder", null) != null)
                    {
                        downloadPath = prefs.getString("defaultFolder", null) + "/" + filename;

                    }
                    else
                    {
                        downloadPath = FileActivity.downloadDir + "/" + filename;
                    }

                } catch (Exception e)
                {
                    BrowserApplication.Log(e);
                    try
                    {
                        // If naming fails, the raw last segment is saved under Flash-Downloads on
                        // external storage.
                        downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads/";
                        downloadPath += new File(downloadUrl).getName();
                    } catch (Exception f)
                    {BrowserApplication.Log(f);
                        thisDownload.setStatus(DownloadStatus.STATUS_CANCEL);
                        this.cancel(true); // stop and clear on fail

                    }
                }
                File file = new File(downloadPath);
                // An existing file gets a numbered name, such as clip1.mp4, and after 99 tries the
                // original path is used.
                if (file.exists())
                {
                    file = incrementFileName(file);

                }
                // The first connection is used only for its headers. The download reopens the URL,
                // so the server sees two requests.
                ucon = url.openConnection();
                ucon.connect();


                // -1 when the server sends no length. It is stored as it is.
                totalSize = ucon.getContentLength();
                thisDownload.tSize = totalSize;
                thisDownload.fileName = file.getPath(); // update download item info before progress updates start

                if (SimplebrowserActivity.this != null)
                {
                    downloadThreads.put(downloadID, thisDownload);
                }
                int counter = 0;
                is = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(file);
                while ((count = is.read(data)) != -1) {
                    total += count;
                    currentSize = (int)total;
                    counter +=1;
                    // Every 301 reads of up to 1 KB, about 300 KB, the task checks for a cancel
                    // and then publishes progress.
                    if (counter > 300)
                    { // checks to see if cancelled
                        if (downloadThreads != null && downloadThreads.containsKey(downloadID))
                        {
                            DownloadItem item = downloadThreads.get(downloadID); // check to see if status was canceled

                            if (item.getStatus() == DownloadStatus.STATUS_CANCEL)
                            {
                                output.flush();
                                output.close();
                                is.close();
                                this.cancel(true); // sends cancel message to the UI
                                return null;
                            }

                        }
                        this.publishProgress();
                        counter = 0;
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                is.close();
                // Marked finished before onPostExecute removes the entry from the map.
                thisDownload.setStatus(DownloadStatus.STATUS_FINISHED);

            }
            catch (Exception e)
            {
                BrowserApplication.Log(e);
                try {
                    // A failure marks the item failed and cancels the task, so onCancelled runs
                    // instead of onPostExecute.
                    thisDownload.setStatus(DownloadStatus.STATUS_FAIL);
                    this.cancel(true);
                } catch (Exception f) {
                    BrowserApplication.Log(e);
                }
                e.printStackTrace();
            }
            return null;
        }

    }


    /**
     * Status codes 1 to 4 mean in progress, finished, failed and cancelled. DownloadItem reads
     * currentMode and tSize directly, which Java allows because both classes are nested in the
     * same outer class.
     */
    class DownloadStatus
    {
        private int currentMode;
        private int currentSize;
        private int tSize;
        public static final int STATUS_INPROGRESS = 1;
        public static final int STATUS_FINISHED = 2;
        public static final int STATUS_FAIL = 3;
        public static final int STATUS_CANCEL = 4;
        public DownloadStatus(int MODE, int totalSize)
        {

            currentMode = MODE;
            tSize = totalSize;
        }

        public void setStatus(int MODE)
        {
            currentMode = MODE;
        }

        public int getStatus()
        {
            return currentMode;
        }

        public void setCurrentProgress(int byteSize)
        {
            currentSize = byteSize;
        }

        public int getCurrentProgress()
        {
            return currentSize;
        }

        public int getTotalSize()
        {
            return tSize;
        }
    }

    /**
     * Runs fetchVideo on whichever thread runs it. fetchVideo changes views and shows toasts, so
     * it is meant for the UI thread.
     */
    public class FetchRunnable implements Runnable
    {
        private String data;
        public FetchRunnable(String data)
        {
            this.data = data;
        }

        public void run()
        {
            fetchVideo(data);
        }
    }

    /**
     * Show or hide the popup with the extra browser menu options, creating it on first use
     *
     * @param context
     */
    private void toggleSubMenu(final Context context)
    {
        if (subMenu != null)
        {

            if (subMenu.isShowing())
            {
                subMenu.hide();
            }
            else
            {
                subMenu.show();

            }
            return;
        }

        subMenuListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    // Each case dismisses the dialog first and then acts. The rows' ids are the
                    // only thing the switch uses.
                    case R.id.linearLayout4:
                        subMenu.dismiss();
                        startActivity(new Intent(SimplebrowserActivity.this, FirstRun.class)); // reviews the initial set of features
                        break;
                    case R.id.linearLayout3: // email developer

                        subMenu.dismiss();

                        try
                        {
                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Flash Browser");
                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/tmp/error.log");
                            if (file.exists()) {
                                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
                            }
                            startActivity(Intent.createChooser(emailIntent, "Send Email..."));
                        } catch (Exception e)
                        {
                            BrowserApplication.Log(e);
                            Toast.makeText(SimplebrowserActivity.this, "Email Client Not Found", Toast.LENGTH_LONG).show();
                        }
                        break;

                    case R.id.linearLayout2: // choose default player
                        subMenu.dismiss();
                        chooseDefaultPlayer();
                        break;

                    case R.id.linearLayout5:
                        subMenu.dismiss();
                        startActivityForResult(new Intent(SimplebrowserActivity.this, SettingsActivity.class), 1); // View settings
                        break;

                    case R.id.linearLayout1:
                        subMenu.dismiss();
                        // Same guest-mode toggle as the options menu: turning it off reloads
                        // suggestions from disk, and turning it on blanks them and opens a fresh
                        // window.
                        if (guestMode)
                        {
                            guestMode = false;
                            loadAutoComplete(WindowContext); // load autoComplete
                            showAlert(SimplebrowserActivity.this, "Guest Mode", "Disabled");

                        }
                        else
                        {
                            guestMode = true;
                            disableAutoComplete(WindowContext); // disable and remove autocomplete

                            windows.newWindow();
                            showAlert(SimplebrowserActivity.this, "Guest Mode", "Enabled");
                        }
                        break;

                }
            }
        };
        LayoutInflater inflater = getLayoutInflater();
        subMenuView = inflater.inflate(R.layout.menu_more_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(subMenuView);
        LinearLayout linear1 = (LinearLayout) subMenuView.findViewById(R.id.linearLayout1), linear2 = (LinearLayout) subMenuView.findViewById(R.id.linearLayout2), linear3 = (LinearLayout) subMenuView.findViewById(R.id.linearLayout3), linear4 = (LinearLayout) subMenuView.findViewById(R.id.linearLayout4), linear5 = (LinearLayout) subMenuView
                .findViewById(R.id.linearLayout5);
        linear1.setOnClickListener(subMenuListener);
        linear2.setOnClickListener(subMenuListener);
        linear3.setOnClickListener(subMenuListener);
        linear4.setOnClickListener(subMenuListener);
        linear5.setOnClickListener(subMenuListener);
        subMenu = builder.create();
        // The title feature must be requested before the dialog is first shown, which happens at
        // the end of this method.
        subMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams wmlp = subMenu.getWindow().getAttributes();
        // The dialog sits bottom-right, lifted by a vertical margin of 10% of the screen height.
        wmlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        wmlp.verticalMargin = new Float(.10);
        subMenu.setOnKeyListener(new DialogInterface.OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
            {
                   subMenu.dismiss();
            }

                // Returning false lets every key, including menu after the dismiss, carry on to
                // the dialog's normal handling.
                return false;
            }
        });
        subMenu.show();

    }

    /**
     * All download notifications share NOTIFICATION_ID 1, so a newer one replaces an older one.
     * createNotification must run first, since the other methods use the manager and notification
     * it creates.
     */
    class FileNotificationHelper {
        private CharSequence mContentTitle;
        private Context mContext;
        private PendingIntent mContentIntent;
        private NotificationManager mNotificationManager;
        private Notification mNotification;
        private int NOTIFICATION_ID = 1;

        public FileNotificationHelper(Context context) {
            mContext = context;
        }

        public void createNotification() {

            String ns = Context.NOTIFICATION_SERVICE;
            mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

            int icon = android.R.drawable.stat_sys_download;
            // File.getName keeps the text after the last '/'. For example, "a/b/clip.mp4" gives
            // "clip.mp4". hitTestUrl is read at the moment the notification is created.
            CharSequence tickerText = "Downloading " + new File(hitTestUrl).getName();
            long when = System.currentTimeMillis();

            mNotification = new Notification(icon, tickerText, when);

            mContentTitle = new File(hitTestUrl).getName();
            CharSequence contentText = "0% complete";
            Intent notificationIntent = new Intent();
            mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

            mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
            // An ongoing notification cannot be swiped away, so it stays until completed() cancels
            // it.
            mNotification.flags = Notification.FLAG_ONGOING_EVENT;

            // notify with the fixed id replaces any notification already shown under it.
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }

        public void progressUpdate(int percentageComplete) {
            // For example, 42 gives "42% complete".
            CharSequence contentText = new StringBuilder(String.valueOf(percentageComplete)).append(
                    "% complete").toString();
            mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);

        }

        public void completed() {
            // Removes the notification, ongoing flag included. progressUpdate after this would
            // post it again.
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * The WebView used for every window. It wires this activity's ViewClient and ChromeClient,
     * stores the favicon ChromeClient delivers, and hides or shows the bars as the page scrolls.
     */
    class FlashWebView extends WebView {
        Bitmap thisFavicon;

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }

        public FlashWebView(Context context) {
            super(context);
            setWebViewClient(new ViewClient());
            setWebChromeClient(new ChromeClient());
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);

            // Unless lockActionBar is set, any scroll hides the action bar view before the
            // top-of-page check.
            if (!lockActionBar) {
                actionBar.setVisibility(View.GONE);
            }

            scrollPosition = t;
            // A vertical offset of 0 means the page is at the top, which shows the bar. Any other
            // offset hides it.
            switch (t) {
                case 0: {
                    showBar();
                    break;
                }
                default: {
                    hideBar();
                    break;
                }
            }
        }

        /**
         * Called by ChromeClient.onReceivedIcon each time the page reports an icon, replacing the
         * earlier one.
         */
        public void setFavicon(Bitmap bm) {
            thisFavicon = bm;
        }

        /**
         * This returns only the bitmap given to setFavicon, not the favicon the WebView loaded
         * itself. It is null until setFavicon is called.
         */
        @Override
        public Bitmap getFavicon() {
            return thisFavicon;
        }

        @Override
        public void setDownloadListener(DownloadListener listener) {
            super.setDownloadListener(listener);
        }
    }

    /**
     * This is a plain list in insertion order that allows duplicates.
     */
    class UrlCollection {
        ArrayList<UrlItem> collection;

        public UrlCollection() {
            collection = new ArrayList<UrlItem>();
        }

        public int size() {
            return collection.size();
        }

        public UrlItem get(int i) {
            return collection.get(i);
        }

        public void add(UrlItem item) {
            collection.add(item);
        }

        public void clear() {
            collection.clear();
        }
    }

    class UrlItem {

        public UrlItem(String title, String url) {
            this.title = title;
            this.url = url;
            // The time is fixed when the item is created and never updated.
            this.time = System.currentTimeMillis();
        }

        long time;
        String title;
        String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * This task fetches the current view's URL off the UI thread and hands the joined HTML to
     * fetchVideo. On an IOException html stays null and fetchVideo is skipped.
     */
    class SourceDownloadTask extends AsyncTask {
        String html = null;
        View waiting;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (waiting == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                waiting = inflater.inflate(R.layout.spinner_view, null);
            }
            RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Any non-zero value enables a boolean rule such as CENTER_IN_PARENT.
            waitingParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            Parent.addView(waiting, waitingParams);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Parent.removeView(waiting);
            if (html != null) {
                fetchVideo(html);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            HttpURLConnection urlConnection = null;
            StringBuilder text = new StringBuilder();
            try {
                // This line reads views and viewIndex from the background thread, so viewIndex
                // must already point at a valid entry. The initial -1 would fail here.
                URL url = new URL(views.get(viewIndex).getUrl());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                InputStream in = urlConnection.getInputStream();

                urlConnection.getContentLength();

                urlConnection.getContentType();

                urlConnection.getResponseCode();

                BufferedReader buf = new BufferedReader(new InputStreamReader(in));

                // load all lines while not at EOF
                String line;
                while ((line = buf.readLine()) != null) {
                    // readLine drops line terminators, so html is the whole page joined into a
                    // single line. Link and pattern searches can then match across the original
                    // line breaks.
                    text.append(line);
                }
                buf.close();
                html = text.toString();
            } catch (IOException e) {
                BrowserApplication.Log(e);
                e.printStackTrace();
            } finally {
                try {
                    // urlConnection is still null if new URL or openConnection threw. The
                    // surrounding catch absorbs the exception that disconnect then raises.
                    urlConnection.disconnect();
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
            return null;
        }
    }

    /**
     * This task downloads pageUrl itself, then tries startFetch2 before domainSwitch. Every exit
     * from doInBackground clears isFetching.
     */
    class LegacyFetchTask extends AsyncTask {
        View waiting;
        String html = null;
        String prettySize = null;
        String contentType = null;
        String videoUrl = null;
        boolean timeout = false;

        String pageUrl;

        public LegacyFetchTask(String url) {
            pageUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (waiting == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                waiting = inflater.inflate(R.layout.spinner_view, null);
            }
            RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            waitingParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            Parent.addView(waiting, waitingParams);

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                Parent.removeView(waiting);
                isFetching = false;
            } catch (Exception e) {
                BrowserApplication.Log(e);
            }

            if (videoUrl != null) {
                try {
                    updateFetchBar(videoUrl, prettySize, contentType);
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            } else {
                try {
                    if (timeout) {
                        Toast.makeText(windows.getCurrentView().getContext(), "SERVER TIME OUT",
                                Toast.LENGTH_LONG).show();
                    } else {
                        showNotFound();
                    }
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            isFetching = true;
            HttpURLConnection urlConnection = null;
            StringBuilder text = new StringBuilder();
            try {
                URL url = new URL(pageUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                // Connect wait is capped at 5 s and each read at 10 s. Exceeding either raises
                // SocketTimeoutException, which is an IOException.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("GET");
                InputStream in = urlConnection.getInputStream();

                BufferedReader buf = new BufferedReader(new InputStreamReader(in));

                // load all lines while not at EOF
                String line;
                while ((line = buf.readLine()) != null) {
                    text.append(line);
                }
                buf.close();
                html = text.toString();
            } catch (IOException e) {
                BrowserApplication.Log(e);
                // Any IOException sets timeout, not only a socket timeout. Refused connections and
                // HTTP error responses also end in the "SERVER TIME OUT" toast.
                timeout = true;
                e.printStackTrace();
                isFetching = false;
                return null;
            } finally {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }

            // startFetch2 is tried before domainSwitch, even though it runs domainSwitch on the
            // same HTML itself first.
            String result = startFetch2(html);
            if (result != null) {
                isFetching = false;
                videoUrl = result;
                // getVideoSpec runs here on the background thread and fills prettySize and
                // contentType for onPostExecute.
                getVideoSpec();
                return null;
            }

            // baseDomain must be set before this task runs, because its hashCode selects the
            // site-specific extraction in domainSwitch.
            String domainUrl = domainSwitch(baseDomain.hashCode(), html);
            if (domainUrl != null) {
                isFetching = false;
                videoUrl = domainUrl;
                getVideoSpec();
                return null;
            }


            isFetching = false;

            return null;
        }

        /**
         * Makes one GET to read the length and type of videoUrl. On failure prettySize and
         * contentType stay null and updateFetchBar gets them as they are.
         */
        void getVideoSpec() {
            // just get length and filetype of videoUrl
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(videoUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("GET");
                // The stream is opened only to obtain the response headers. The body is never
                // read.
                urlConnection.getInputStream();

                // getContentLength returns -1 when the server sends no usable length, and that
                // value goes to prettyFileSize unchanged.
                int fileSize = urlConnection.getContentLength();
                contentType = urlConnection.getContentType();
                if (contentType == null) contentType = "?";
                // Only the subtype after the last '/' is kept. For example, "video/mp4" becomes
                // "mp4".
                contentType = contentType.substring(contentType.lastIndexOf("/") + 1);

                prettySize = SimplebrowserActivity.prettyFileSize(fileSize, true);

            } catch (IOException e) {
                BrowserApplication.Log(e);
                e.printStackTrace();
            } finally {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
        }
    }

    /**
     * This task works on HTML already captured from the WebView instead of downloading the page.
     * It tries domainSwitch first, then links ending in a known media extension, then startFetch2.
     * timeout is never set here, so a miss always ends in showNotFound.
     */
    class V8FetchTask extends AsyncTask {
        String html = null;
        String prettySize = null;
        String contentType = null;
        String pageUrl;
        String videoUrl = null;
        View waiting;
        boolean timeout = false;

        public V8FetchTask(String body) {
            html = body;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                Parent.removeView(waiting);
                isFetching = false;
            } catch (Exception e) {
                BrowserApplication.Log(e);
            }

            if (videoUrl != null) {
                try {
                    updateFetchBar(videoUrl, prettySize, contentType);
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            } else {
                try {
                    if (timeout) {
                        Toast.makeText(windows.getCurrentView().getContext(), "SERVER TIME OUT",
                                Toast.LENGTH_LONG).show();
                    } else {
                        showNotFound();
                    }
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (waiting == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                waiting = inflater.inflate(R.layout.spinner_view, null);
            }
            RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            waitingParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            Parent.addView(waiting, waitingParams);
        }

        @Override
        protected Object doInBackground(Object... params) {
            isFetching = true;

            String domainUrl = domainSwitch(baseDomain.hashCode(), html);
            if (domainUrl != null) {
                // A URL from domainSwitch is used directly only if it is a video. Otherwise it is
                // treated as an XML document that may name the video URL.
                if (isVideoUrl(domainUrl)) {
                    isFetching = false;
                    videoUrl = domainUrl;
                    getVideoSpec();
                    return null;
                } else {
                    domainUrl = extractUrlFromXML(domainUrl);
                    if (domainUrl != null) {
                        isFetching = false;
                        videoUrl = domainUrl;
                        getVideoSpec();
                        return null;
                    }
                }
            }

            ArrayList<String> pageLinks = new ArrayList<String>();
            int start = -1;

            // The HTML is copied into a StringBuilder so the scan can use indexOf with a start
            // offset.
            StringBuilder sb = new StringBuilder(html.length());
            sb.append(html);

            // collect every link that ends in a known media extension
            for (int i = 0; i < mediaTypes.length; i++) {
                // start is -1 again after each extension is finished, so the search for the next
                // extension begins at 0.
                do {
                    start = sb.indexOf(mediaTypes[i], start);

                    if (start > -1) {
                        String testUrl = extractLink(start, html);

                        if (testUrl != null) {
                            pageLinks.add(testUrl);
                        }
                        // Step one past the match so the next indexOf finds the following
                        // occurrence instead of the same one. A link containing an extension twice
                        // can therefore be added twice.
                        start++;
                    }
                } while (start > -1);
            }

            String testUrl;
            // Links are tried in the order of mediaTypes, so every ".mp4" link is tried before any
            // ".mp3" link. The first link that is a video, or that yields a URL from its XML,
            // wins.
            for (int i = 0; i < pageLinks.size(); i++) {
                testUrl = pageLinks.get(i);
                testUrl = resolveUrl(testUrl);
                if (isVideoUrl(testUrl)) {
                    isFetching = false;
                    videoUrl = testUrl;
                    getVideoSpec();
                    return null;
                } else {
                    testUrl = extractUrlFromXML(testUrl);
                    if (testUrl != null) {
                        isFetching = false;
                        videoUrl = testUrl;
                        getVideoSpec();
                        return null;
                    }
                }
            }

            // The last resort is the full startFetch2 scan. Its result goes to getVideoSpec
            // without another isVideoUrl check.
            String result = startFetch2(html);
            if (result != null) {
                videoUrl = result;
                getVideoSpec();
            }

            return null;
        }

        /**
         * Same header request as LegacyFetchTask's getVideoSpec, timed with appTimer.
         */
        void getVideoSpec() {
            // just get length and filetype of videoUrl
            appTimer.start("getVideoSpec()");
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(videoUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.getInputStream();

                int fileSize = urlConnection.getContentLength();
                contentType = urlConnection.getContentType();
                if (contentType == null) contentType = "?";
                contentType = contentType.substring(contentType.lastIndexOf("/") + 1);

                prettySize = SimplebrowserActivity.prettyFileSize(fileSize, true);

            } catch (IOException e) {
                BrowserApplication.Log(e);
                e.printStackTrace();
            } finally {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
            appTimer.stop();
        }
    }

    /**
     * Created by showHTML and posted to the UI thread, so V8FetchTask is built and executed there.
     * It first saves the HTML to test.html.
     */
    class V8Launcher implements Runnable {

        String html;

        public V8Launcher(String body) {
            html = body;
        }


        @Override
        public void run() {
            try {
                // Each call overwrites the same test.html in the app's files directory. A write
                // failure is only printed, and the fetch still starts.
                File output = new File(getFilesDir(), "test.html");
                FileWriter fw = new FileWriter(output);
                try {
                    fw.write(html);
                } finally {
                    fw.close();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            new V8FetchTask(html).execute();
        }

    }

    /**
     * Measures the size and type of a known video URL off the UI thread, then fills the fetch bar.
     * UIHandler starts it when its message carries "url".
     */
    class HTML5DisplayTask extends AsyncTask {
        String videoUrl = null;
        String prettySize = null;
        String contentType = null;

        public HTML5DisplayTask(String url) {
            videoUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Looper.getMainLooper();
            if (waiting == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                waiting = inflater.inflate(R.layout.spinner_view, null);
            }
            // The spinner is a single shared activity field, so another task may already have
            // added it. Adding a view that already has a parent throws IllegalStateException, so
            // it is only added when it is not yet a child.
            if (Parent.indexOfChild(waiting) < 0) {
                RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                waitingParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                Parent.addView(waiting, waitingParams);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            Looper.getMainLooper();
            try {
                Parent.removeView(waiting);
            } catch (Exception e) {
                BrowserApplication.Log(e);
            }
            if (videoUrl != null) {
                // Both values are set only when getVideoSpec completed without an exception.
                // Otherwise the user sees "Unknown Error".
                if (prettySize != null && contentType != null) {
                    try {
                        updateFetchBar(videoUrl, prettySize, contentType);
                    } catch (Exception e) {
                        BrowserApplication.Log(e);
                    }
                } else {
                    Toast.makeText(windows.getCurrentView().getContext(), "Unknown Error",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Only measures the URL. The URL itself was found before this task started.
            getVideoSpec();
            return null;
        }

        /**
         * Same header request as the scan tasks, but the result decides whether onPostExecute
         * shows the bar or "Unknown Error".
         */
        void getVideoSpec() {
            // just get length and filetype of videoUrl
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(videoUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("GET");

                urlConnection.getInputStream();

                int fileSize = urlConnection.getContentLength();
                contentType = urlConnection.getContentType();
                if (contentType == null) contentType = "?";
                contentType = contentType.substring(contentType.lastIndexOf("/") + 1);

                prettySize = SimplebrowserActivity.prettyFileSize(fileSize, true);

            } catch (IOException e) {
                BrowserApplication.Log(e);
                e.printStackTrace();
            } finally {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
        }
    }
	public final static class stringSearch {

	    /**
	     * Searches the whole array, the same as textStart 0 and textEnd text.length.
	     */
	    public static int quickSearch(byte[] text, byte[] pattern) {
	        return quickSearch(text, 0, text.length, pattern);
	    }

	    /**
	     * Searches only text[textStart, textEnd). An empty pattern matches at once and returns
	     * textStart.
	     */
	    public static int quickSearch(byte[] text, int textStart, int textEnd, byte[] pattern) {
	        // The skip table is rebuilt on every call: 256 entries, then one pass over the
	        // pattern.
	        int skip [] = processBytes(pattern);
	        int ptnlen = pattern.length;
	        // Sunday quick search. The step reads the byte just past the current window, so the
	        // check below must stop the loop before that read would reach textEnd. Returns the
	        // first match offset, or -1 if there is none.
	        for (int i = textStart; i + ptnlen <= textEnd; i+=skip[index(text[i + ptnlen])]) {
	            int p = 0;
	            while(p < ptnlen && pattern[p] == text[i + p]) {
	                p++;
	            }
	            if (p == ptnlen) {
	                return i;
	            }
	            // Without this break, a window ending exactly at textEnd would read text[textEnd]
	            // for its next step.
	            if ( i + ptnlen >=textEnd) {
	                break;
	            }
	        }
	        return -1;
	    }

	    /**
	     * A byte not in the pattern skips ptnlen + 1. Otherwise the skip is ptnlen - i for its
	     * last position i. Example: for pattern "ab", 'a' skips 2, 'b' skips 1 and any other byte
	     * skips 3.
	     */
	    private static int[] processBytes(byte[] pattern) {
	        int skip[] = new int[256];
	        int ptnlen = pattern.length;
	        for (int i = 0; i < 256; i++) {
	            skip[i] = ptnlen +1;
	        }
	        for (int i = 0; i < ptnlen; i++) {
	            skip[index(pattern[i])] = ptnlen -i;
	        }
	        return skip;
	    }

	    // maps a signed byte to an unsigned table index
	    private static int index(byte idx) {
	        int i = idx;
	        if(i < 0) {
	            // Example: byte -1 becomes index 255.
	            i += 256;
	        }
	        return i;
	    }
	}

	/**
	 * Tracks page loading for the bars, and sends every link the user follows through
	 * windows.loadUrl so the address bar, baseDomain and history stay in step.
	 */
	class ViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The bar is hidden only when a load started here, the bar is visible and the user is
			// not typing.
			if (pageLoading && addressBar.getVisibility() == View.VISIBLE && isInputMode == false) {
				hideBar();
			}
			// currentUrl becomes the finished page's URL, which getHTML5 and the one-argument
			// resolveUrl use as their base.
			currentUrl = url;
			pageLoading=false;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Every start shows the address bar with the stop icon and resets the progress layer
			// state.
			pageLoading=true;
			refreshState = 0;
			showBar();
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Always returns true, so the WebView never follows a link itself. Asset URLs are
			// dropped, market: links only raise the alert, and all others go through
			// windows.loadUrl so the address bar and history stay in step.
			if (!url.startsWith("file:///android_asset")) {

				if (url.startsWith("market:")) {
					showMarketAlert(SimplebrowserActivity.this, url);
				} else {
					baseDomain = getBaseDomain(url);
					windows.loadUrl(url);
				}
			}
			return true;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}


		@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
		
				// Asset requests get an empty text/plain body. market: requests also raise the
				// alert and get the same empty body.
				if (url.startsWith("file:///android_asset")) {
					// answer asset requests with an empty response
					return new WebResourceResponse("text/plain", "UTF-8", null);
					
				} else if (url.startsWith("market:")) {
					showMarketAlert(SimplebrowserActivity.this, url);
					return new WebResourceResponse("text/plain", "UTF-8", null);
				}
				else {
					return super.shouldInterceptRequest(view, url);
				}
			}
	
	}
	/**
	 * Control Class
	 */
	class WindowControl {
		private float downX, upX;
		private float downY, upY;
		private long startTouch;
		private final static int MIN_DISTANCE = 180;
		  
		Context context;
		/**
		 * Manages the windows. It creates FlashWebViews, swaps them into container child 1, and
		 * passes navigation to the current one. viewIndex and the view in the container are kept
		 * pointing at the same window.
		 */
		public WindowControl(Context context) {this.context = context;}
		
		/**
		 * In the layout built by newWindow, child 0 is the ad banner and child 1 is the web view.
		 */
		public View getCurrentView() {
			return container.getChildAt(1);
		}
		public void removeView(View view) {
		}
		/**
		 * Replaces container child 1 with the chosen view and shows its URL. index is a position
		 * in views, not a view id.
		 */
		public void setCurrentView(int index) {
			container.removeViewAt(1);
			container.addView(views.get(index),1);
			searchbox.setText(views.get(index).getUrl());
			viewIndex=index;
		}
		/**
		 * Both currentIndex and currentId return the list position; neither returns a view id.
		 */
		public int currentIndex() {
			return viewIndex;
		}
		public int currentId() {
			return viewIndex;
		}
		public int size() {
			return views.size();
		}
		public void closeWindow(int i) {
		}
		public void showWindow(int i) {
		}
		public boolean hasEmptyWindows() {
			// Reports free room while fewer than three windows exist.
			if (size() < 3) {
				return true;
			}
			return false;
		}
		/**
		 * Builds a new window and makes it current. The first call also assembles the whole
		 * screen: ad banner and view in the container, then the address bar, progress bar, action
		 * bar and fetch bar in Parent.
		 */
		@SuppressWarnings({ "deprecation", "unused" })
		public void newWindow() {
			final FlashWebView view = new FlashWebView(WindowContext);
			// The mode is stored as a string, so a non-numeric value throws NumberFormatException.
			// A negative value is reset to "0". Any mode other than 1 or 2 keeps the default layer
			// type.
			int mode = Integer.valueOf(prefs.getString("loadingMode","0"));
			if (mode < 0) {
		        final SharedPreferences.Editor edit = prefs.edit();
		        edit.putString("loadingMode", "0");
		        edit.commit();
		        mode = 0;
			}
			switch (mode) {
				case 1: {
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    		}
					break;
				}
				case 2: {
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		    		}
					break;
				}
			}
			
			// screenOn keeps the display awake while this window is shown. It is applied per
			// window.
			boolean screenOn = prefs.getBoolean("screenOn", false);
	        if (screenOn) {
	            view.setKeepScreenOn(true);
	        }

			// Settings are applied before the view is added, so the first load already uses them.
			loadSettings(view);
			
			// Every window shares the listener built in setupScreen.
			view.setDownloadListener(downloadListener);
			
			// The id is used as the favicon map key and as "currentView" in getWindowsBundle.
			view.setId(view.hashCode());     // don't forget this!!
			views.add(view); //add to list
			// The new window becomes the current one.
			viewIndex = views.size()-1;
			
			view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				view.getSettings().setSupportZoom(true);
				view.getSettings().setBuiltInZoomControls(true);
				view.getSettings().setDisplayZoomControls(false);
			} else {
				hideZoomControls(view);
			}
			// Later windows only replace child 1, and the earlier view stays in views.
			if (views.size() > 1) {
				container.removeView(container.getChildAt(1));
				container.addView(view,1);
			} else {
				// A container that already has children, as after removeRequestedViews cleared
				// views, also just swaps child 1 without adding the bars again.
				if (container.getChildCount() > 0) {
					container.removeView(container.getChildAt(1));
					container.addView(view, 1);
				} else {
					actionBar.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
					
					
		    		// container for the contextual menu and the webview
					container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT));
					container.setOrientation(LinearLayout.VERTICAL);

		            boolean disableActionBar = prefs.getBoolean("disableActionBar", false);
		            if (disableActionBar) {
		            	actionBar.setVisibility(View.GONE);
					}
					// The banner is created once, at child 0, and stays in place while windows
					// change beside it.
					adView = new AdView(SimplebrowserActivity.this);
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					AdRequest.Builder builder = new AdRequest.Builder();
					adView.loadAd(builder.build());

					container.addView(adView,0);
					container.addView(view,1);
					
					// An id is needed so the progress bar's BELOW rule can point at the address
					// bar.
					addressBar.setId(1001);
					
					// The container is added before the bars, so the bars are drawn over the page.
					Parent.addView(container);

					RelativeLayout.LayoutParams addressbarParams =
					    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					addressbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

					RelativeLayout.LayoutParams menuParams =
					    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);    
					menuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
						  
					RelativeLayout.LayoutParams progressParam =
					    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 4);    
					progressParam.addRule(RelativeLayout.BELOW, addressBar.getId());
					
			    	fetchBar.setVisibility(View.GONE);
			    	
				    Parent.addView(addressBar,addressbarParams);
				    Parent.addView(progressBar,progressParam);
				    // actionBar and fetchBar share the same bottom rule. fetchBar starts hidden
				    // above, so only one shows.
				    Parent.addView(actionBar,menuParams);
				    Parent.addView(fetchBar,menuParams);
				}
			}
			
		    // Registering makes long presses on this window call onCreateContextMenu.
		    registerForContextMenu(view);

		    final FlashAutoComplete atv = (FlashAutoComplete) addressBar.findViewById(R.id.editText1);
			atv.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.bg_addressbar));
			
		    // The fullscreen flag is applied again for every window, matching onCreate.
		    boolean enabled = prefs.getBoolean("fullscreen", true);
        	if (enabled) {
        		SimplebrowserActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	}
		    // This is called again for every new window, not only the first.
		    setContentView(Parent);	    
		}
		
		/**
		 * WebView fills the message with the focused link's "url" and sends it to its target,
		 * where HrefHandler loads it.
		 */
		public void requestHandler(Message msg) {
			((FlashWebView) getCurrentView()).requestFocusNodeHref(msg);
		}
		
		private void setupWindow(FlashWebView view, int index) {
		}
		/**
		 * Builds a window like newWindow but with no ad banner and no layer mode, placing the view
		 * at child 0 and then running the engine test through loadDetectV8.
		 */
		@SuppressWarnings("deprecation")
		public void detectV8() {
			final FlashWebView view = new FlashWebView(WindowContext);
			loadSettings(view);
			
			view.setDownloadListener(downloadListener);
			hideZoomControls(view);
			
			view.setId(view.hashCode());     // don't forget this!!
			views.add(view); //add to list
			viewIndex = views.size()-1;
			
			view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			
			// Here the web view sits at child 0, and no ad banner is added.
			if (views.size() > 1) {
				container.removeView(container.getChildAt(0));
				container.addView(view,0);
			} else {
				actionBar.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				
				
	    		// container for the contextual menu and the webview
				container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT));
				container.setOrientation(LinearLayout.VERTICAL);
				container.addView(view,0);
				
				addressBar.setId(1001);
				
				Parent.addView(container);

				RelativeLayout.LayoutParams addressbarParams =
				    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				addressbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

				RelativeLayout.LayoutParams menuParams =
				    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);    
				menuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					  
				RelativeLayout.LayoutParams progressParam =
				    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 4);    
				progressParam.addRule(RelativeLayout.BELOW, addressBar.getId());
				
				fetchBar.setVisibility(View.GONE);
				
			    Parent.addView(addressBar,addressbarParams);
			    Parent.addView(progressBar,progressParam);
			    Parent.addView(actionBar,menuParams);
			    Parent.addView(fetchBar,menuParams);
			}
		    registerForContextMenu(view);

		    final FlashAutoComplete atv = (FlashAutoComplete) addressBar.findViewById(R.id.editText1);
			atv.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.bg_addressbar));
			
		    Boolean enabled = prefs.getBoolean("fullscreen", true);
        	if (enabled) {
        		SimplebrowserActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	}
		    setContentView(Parent);
		    
			loadDetectV8();
		}
		
		public String getUrl() {
			return ((FlashWebView) getCurrentView()).getUrl();
		}
		
		public void loadUrl(String url) {
			// A null URL is ignored. An exception from the load, for example when viewIndex is
			// still -1, is logged and not thrown.
			if (url != null) {
				currentUrl=url;
				searchbox.setText(url);
				Parent.requestFocus();
				searchbox.setVisibility(View.VISIBLE);
				keyboardOpen(false);
				// baseDomain is updated before the load, since the scan picks its site extractor
				// from it.
				baseDomain = getBaseDomain(url);
				
				// Every address loaded, including searches, goes into the suggestion history.
				addHistory(url);
	
				try { 
					views.get(viewIndex).loadUrl(url);
					// Parent's first child is the container, which is redrawn after the load
					// starts.
					Parent.getChildAt(0).invalidate();
				}
				catch(Exception e) {
					BrowserApplication.Log(e);
					e.printStackTrace();
				}
			}
		}
		/**
		 * Stops the current window only; background windows keep loading.
		 */
		public void stopLoading() {
				((FlashWebView) windows.getCurrentView()).stopLoading();
		}
		/**
		 * Reload errors, such as a missing current view, are logged and not thrown.
		 */
		public void refresh() {
			try {
				((FlashWebView) windows.getCurrentView()).reload();
			}
			catch(Exception e) {
				BrowserApplication.Log(e);
				e.printStackTrace();
			}
		}
		/**
		 * Returns false whenever the current view cannot be read.
		 */
		public boolean canGoForward() {
			try {
				return views.get(viewIndex).canGoForward();
			}
			catch(Exception e) {
				BrowserApplication.Log(e);
			}
			return false;
		}
		/**
		 * Returns false whenever the current view cannot be read, such as while viewIndex is still
		 * -1.
		 */
		public boolean canGoBack() {
			try {
				return views.get(viewIndex).canGoBack();
			}
			catch(Exception e) {
				BrowserApplication.Log(e);
			}
			return false;
		}

		public void goForward() {
			WebBackForwardList mWebBackForwardList = ((FlashWebView) getCurrentView()).copyBackForwardList();
			// The target URL is read before navigating, so the address bar shows the destination
			// at once.
			String url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() + 1).getUrl();
			searchbox.setText(url);
			baseDomain = getBaseDomain(url);

			((FlashWebView) getCurrentView()).goForward();
		}
		/**
		 * goBack(0) is the usual single step, and onBackPressed passes 3 on a quick double press.
		 */
		public void goBack(int index) {
			WebBackForwardList mWebBackForwardList = ((FlashWebView) getCurrentView()).copyBackForwardList();
			String url;
			// index 0 means one step back. A nonzero index only chooses which entry's URL is
			// shown, falling back to the previous entry if that lookup throws. The view itself
			// always goes back one step.
			if (index!=0) {
				try {
					url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - index).getUrl();
				}
				catch(Exception e) {
					BrowserApplication.Log(e);
					int sIndex = mWebBackForwardList.getCurrentIndex();
					sIndex = sIndex - 1;
					url = mWebBackForwardList.getItemAtIndex(sIndex).getUrl();
				}
			}
			else {
				url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
			}
			searchbox.setText(url);
			baseDomain = getBaseDomain(url);

			((FlashWebView) getCurrentView()).goBack();
		}
		/**
		 * Records the current window's content as a Picture for addToQuickLaunch.
		 */
		public Picture capturePicture() {
			return ((FlashWebView) getCurrentView()).capturePicture();
		}
		/**
		 * Frees memory in every window, shown or not.
		 */
		public void freeMemory() {
			for (int i=0;i<views.size();i++) {

				views.get(i).freeMemory();
			}
		}

		/**
		 * Builds the extras for WindowActivity: titles and URLs by list position, one favicon map
		 * by view id, and the current view's id. Request 4 later returns launchIndex as a view id.
		 */
		public Bundle getWindowsBundle() {
			Bundle p = new Bundle();
			
			// titles and urls follow the order of views. A null URL becomes "" and a null title
			// becomes "About:Blank".
			String[] arrTitles = new String[views.size()];
			String[] arrUrls = new String[views.size()];
			HashMap<Integer, byte[]> map=new HashMap<Integer, byte[]>(); 
			ArrayList<HashMap<Integer, byte[]>> favicons = new ArrayList<HashMap<Integer, byte[]>>();
			
			for (int i=0;i<views.size();i++) {
				byte[] faviconBytes = null;
				String title = views.get(i).getTitle();
				String url = views.get(i).getUrl();
				
				Bitmap bm = views.get(i).getFavicon(); 
				if (bm == null) {
					// A window without a favicon gets the app icon, so every id has an entry.
					bm=BitmapFactory.decodeResource(getResources(), R.drawable.icon96x96);
				}
				if (url == null) {
					url = "";
				}
				if (title == null) {
					title = "About:Blank";
				}

				faviconBytes = bitmapToByteArray(bm); // favicon as bytes so it can be passed in the bundle
				map.put(views.get(i).getId(), faviconBytes);
				arrTitles[i] = title;
				arrUrls[i] = url;
			}
			
			// All favicons go into a single map, wrapped in a one-element list.
			favicons.add(map);
			p.putSerializable("favicons", favicons);
			// The current window is stored by view id, not by list position.
			p.putInt("currentView", ((FlashWebView) windows.getCurrentView()).getId());
			p.putStringArray("titles", arrTitles);
			p.putStringArray("urls", arrUrls);
			return p;
		}
		/**
		 * Applies to the current view only.
		 */
		public void setClickable(Boolean bool) {
			getCurrentView().setClickable(bool);
		}
		/**
		 * Removes windows by list position, as returned from WindowActivity. The current window is
		 * handled last so that its replacement becomes current.
		 */
		public void removeRequestedViews(String positions) {
			
			// Expects comma-separated list positions in ascending order. Literal "null" text is stripped first, so
			// "null2" becomes 2. Any other non-numeric entry throws NumberFormatException.
			String[] index = positions.split(",");
			int pos;
			boolean viewIsGone = false;
			int oldView=-1;
			// Asking to remove as many entries as there are windows replaces them all with one
			// fresh window.
			if (index.length >= views.size()) {
				views.clear();
				windows.newWindow();
			}
			// From the last position down, so that a removal moves no position still to come.
			for (int i=index.length-1;i>=0;i--) {
				if (index[i]!=null) {
					if (index[i].contains("null")) {
						String s = index[i];
						s = s.replaceAll("null","");
						pos = Integer.valueOf(s);
					} else {
						pos = Integer.valueOf(index[i]);
					}
					if (pos == viewIndex) {
						oldView = viewIndex;
						viewIsGone = true;
					}
					// The current window is removed last; a window before it moves it down a place.
					else {
						try{views.remove(pos); if (pos < viewIndex) viewIndex--;}
						catch(Exception e) {BrowserApplication.Log(e);e.printStackTrace();}
					}
				}
			}
			
			// When the current window was requested, it is removed together with a call to
			// newWindow, which makes the new window current.
			if (viewIsGone) {
				oldView = viewIndex;
				if (views.size() > 0) {
					views.remove(oldView);
					windows.newWindow();
				} else {
					windows.newWindow();
					views.remove(oldView);
				}
			}
		}
		/**
		 * Reads what was last long-pressed in the current window; onCreateContextMenu and
		 * onContextItemSelected both use it.
		 */
		public WebView.HitTestResult getHitTestResult() {
			return ((FlashWebView) getCurrentView()).getHitTestResult();
		}
	}
}
