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

public class SimplebrowserActivity extends Activity
{
	public static final String HTTP = "http";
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
	static SharedPreferences prefs;
	
	private static final String marketUri = "market:";
	private static final String quote = String.valueOf('"');	
	private static final String singleQuote = String.valueOf("'");
	private static final String[] mediaTypes = {".mp4", ".flv", ".avi", ".asf", ".3gp", ".m4v", ".wmv", ".mpg", ".mov", ".mp3"};
	private static int scrollPosition = 1;

	private static String baseDomain;
	private static String currentUrl;

	private static String sourceUrl;
	public static boolean isInputMode = false;
	
	private static boolean isFetching = false;
	private static boolean debug = true;
	public static int SWIPE_MIN_DISTANCE;
	public static int SWIPE_THRESHOLD_VELOCITY;
	
	
	public static FrameLayout customView;
	public VideoView videoView;
	Context WindowContext;
	static WindowControl windows;
	RelativeLayout Parent;
	LinearLayout container;
	LinearLayout topParent;
	View addressBar;
	View fetchBar;
	View actionBar;
	View subMenuView;
	public static ArrayList<String> autoCompleteHistory;
	public static ArrayList<FlashWebView> views;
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
	View waiting;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	
	private int viewIndex = -1;
	private int refreshState = 0;
	private int windowHistory = -1;
	private int viewStyle = 1;


	private boolean isHTML5 = false;
	private boolean pageLoading = false;
	private boolean guestMode = false;
	private boolean isV8 = true;
	private boolean showOverflow = false;
	private boolean lockActionBar = false; // Lock the action bar so it can not
											// dissappear
	private long doubleClickTimer = 0;

	AlertDialog subMenu = null;
	OnClickListener subMenuListener;
	
	AdView adView;
	private InterstitialAd interstitial;
	
	double PIC_WIDTH;
	Animation DownloadIndicator;
	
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

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		String downloadPath = prefs.getString("downloadDir", null);
		
		if (downloadPath == null){
			downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads";
			FileActivity.cacheDir = downloadPath + "/.cache";
		}else{
			FileActivity.cacheDir = downloadPath + "/.cache";
		}
	
		if (prefs.contains("legacyFetch") && prefs.getBoolean("legacyFetch", false) == true)
		{
			isV8 = false;
		}
		
		if (prefs.getBoolean("fullscreen", true))
		{
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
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
		
		autoCompleteHistory = new ArrayList<String>();
		uiHandler = new UIHandler(this);
		downloadThreads = new HashMap<Integer,DownloadItem>();
	
		views = new ArrayList<FlashWebView>();
		topParent = new LinearLayout(this);
		Parent = new RelativeLayout(this);
		WindowContext = Parent.getContext();
		windows = new WindowControl(this);
		setupFetchBar();
		setupActionBar();
		setupScreen(this);
		loadAutoComplete(this);
		setupListeners(this);
		checkFirstRun(this);
		interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    
	    // Create ad request.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    
	    // Begin loading your interstitial.
	    interstitial.loadAd(adRequest);
		checkForPassword();
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		windows.newWindow();
		windows.loadUrl(prefs.getString("homePage", "http://www.bing.com"));
		DownloadIndicator = new AlphaAnimation(1.0f, 0.0f);
    	DownloadIndicator.setDuration(1000);
    	DownloadIndicator.setInterpolator(new LinearInterpolator());
    	DownloadIndicator.setRepeatCount(Animation.INFINITE);
    	DownloadIndicator.setRepeatMode(Animation.REVERSE);
    	Timer timer = new Timer();
    	TimerTask adDelay = new AdDelayTask();
    	timer.schedule(adDelay, 30000);
		}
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
	
	class AdDelayTask extends TimerTask {
		 public void run() {
			 displayInterstitial();
		 }
	}
	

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
	
	private void setupActionBar(){
		actionBar = ((LayoutInflater) WindowContext.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fetchbar_actionstyle_black, null);
		final ImageView fetch = (ImageView) actionBar.findViewById(R.id.imageView1);
		final ImageView windowsbtn = (ImageView) actionBar.findViewById(R.id.imageView2);
		final ImageView filesbtn = (ImageView) actionBar.findViewById(R.id.imageView4);
		final ImageView bookmarks = (ImageView) actionBar.findViewById(R.id.imageView5);
		final ImageView search = (ImageView) actionBar.findViewById(R.id.imageView6);
		final ImageView forward = (ImageView) actionBar.findViewById(R.id.imageView3);
		final ImageView menu = (ImageView) actionBar.findViewById(R.id.imageView7);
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
				isHTML5 = false;
				if (isV8)
				{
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
						if (isFetching)
						{
							AlertDialog.Builder adb = new AlertDialog.Builder(SimplebrowserActivity.this);
							adb.setMessage("Scanning in progress.\n\nCancel Scan?");
							adb.setPositiveButton("Yes", new AlertDialog.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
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
						}

						// Assume everything is okay
						if (waiting == null)
						{
							LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
							waiting = inflater.inflate(R.layout.spinner_view, null);

						}
						((FlashWebView) windows.getCurrentView()).loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
					}
				}
				else
				{
					
					
					if (isFetching)
					{
						Toast.makeText(windows.getCurrentView().getContext(), "Working. Please Wait...", Toast.LENGTH_SHORT).show();
					}
					else
					{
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
					startActivity(new Intent(SimplebrowserActivity.this, FileActivity.class));
				}
			}
		});
		
		bookmarks.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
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
					startActivityForResult(new Intent(SimplebrowserActivity.this, QuickLaunchActivity.class), 2);
				}
			}
		});
		search.setOnLongClickListener(new OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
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

				searchHistory = 0;
				return true;
			}
		});

		search.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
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
				if (prefs.getString("defaultPlayer", null) != null)
				{
					try
					{

						Intent intent = new Intent();
						intent.setComponent(new ComponentName(prefs.getString("defaultPackage", null), prefs.getString("defaultPlayer", null)));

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
						Toast.makeText(getWindow().getContext(), "Compatible Video Player Not Found. Download One.", 1).show();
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
					if (sourceUrl.contains("ytimg") || sourceUrl.contains("youtube"))
					{
						Toast.makeText(windows.getCurrentView().getContext(), "Youtube Download Not Supported", 1).show();
					}
					else
					{
						new DownloadFileTask(sourceUrl).execute();
						Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
						fadeOut.setInterpolator(new AccelerateInterpolator());
						fadeOut.setStartOffset(700);
						fadeOut.setDuration(1000);
						fetchBar.startAnimation(fadeOut);
						fetchBar.setVisibility(View.GONE);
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

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		windows.freeMemory();
		
		Toast.makeText(this, "Memory Is Getting Low", 1).show();
	}

	class MyJavaScriptInterface
	{
		// Called from the page's JavaScript with the page HTML
		public void showHTML(String html)
		{
			try
			{
				runOnUiThread(new V8Launcher(new String(html.getBytes("UTF-8"))));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}

	class UIHandler extends Handler
	{
		Context c;

		public UIHandler(Context context)
		{
			this.c = context;

		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.getData().containsKey("url"))
			{
				Looper.getMainLooper();
				if (pageLoading == false)
				{
					new HTML5DisplayTask(msg.getData().getString("url")).execute();
				}
			}
			else
			{
				showFetchBar();
			}
			
		}
	}
	class DownloadItem{
		DownloadStatus status;
		int ID;
		String fileName;
		int tSize;
		int cSize;
		public DownloadItem(int UNIQUE_ID, String filename, int totalSize, int Status){
			status = new DownloadStatus(1, totalSize);
			ID = UNIQUE_ID;
			fileName = filename;
			tSize = totalSize;
		}
		public int getTotalSize(){
			return status.tSize;
		}
		public int getCurrentProgress(){
			return cSize;
		}
		public void setCurrentProgress(int progress){
			cSize = progress;
		}
		public int getStatus(){
			return status.currentMode;
		}
		public void setStatus(int MODE){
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

}
