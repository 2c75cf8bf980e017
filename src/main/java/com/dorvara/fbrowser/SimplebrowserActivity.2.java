package com.dorvara.fbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Main browser screen: it holds the address bar, the FlashWebViews reached through WindowControl,
 * the menus and the download prompts.
 */
public class SimplebrowserActivity extends Activity
{
	public static ArrayList<FlashWebView> views;
	static WindowControl windows;
	static SharedPreferences prefs;
	public static ArrayList<String> autoCompleteHistory;
	public static boolean isInputMode = false;
	
	private String hitTestUrl;
	private int viewIndex = -1;
	private int windowHistory = -1;
	private int searchHistory;
	private boolean isHTML5 = false;
	private boolean pageLoading = false;
	private boolean guestMode = false;
	private boolean isV8 = true;
	private boolean lockActionBar = false;
	private long doubleClickTimer = 0;
	
	RelativeLayout Parent;
	Context WindowContext;
	View addressBar;
	View fetchBar;
	View waiting;
	View actionBar;
	EditText searchbox;
	FlashAutoComplete autoComplete;
	ImageView searchbutton;
	ProgressBar progressBar;
	LinearLayout container;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	DownloadListener downloadListener;
	
	/**Loads the url delivered in the message data into the current window*/
	class HrefHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String src = msg.getData().getString("url");
			if(src != null)
				windows.loadUrl(src);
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
				public void onItemClick(AdapterView<?> arg0, View view, int position, long id) 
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
		ArrayList<String> AutoCompleteHistory = new ArrayList<String>();
		
		try
		{
			FileInputStream saveFile = new FileInputStream(getApplicationContext().getFilesDir().getAbsolutePath() + "/" + "autocomplete.dat");
			ObjectInputStream save = new ObjectInputStream(saveFile);
			AutoCompleteHistory = (ArrayList<String>) save.readObject();
			save.close();
			return AutoCompleteHistory;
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
			public boolean onTouch(View arg0, MotionEvent arg1)
			{	
				isInputMode = true;
				
				searchbox.requestFocus();
				searchbox.setCursorVisible(true);

				searchbutton.setImageDrawable(getResources().getDrawable(R.drawable.holox));
				searchbutton.forceLayout();
				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});
		
		searchbox.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View arg0, int arg1, KeyEvent arg2)
			{
				isInputMode = true;
				
				if(arg1 == KeyEvent.KEYCODE_ENTER)
				{
					keyboardOpen(false);
					startQuery(searchbox.getText().toString());
					isInputMode = false;
				}
				// Returning false leaves the key to the EditText, so normal typing continues.
				return false;
			}
		});
	
		searchbutton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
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
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
		addressBar = inflater.inflate(R.layout.address_bar_black, null);
		addressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addressBar.setHorizontalFadingEdgeEnabled(true);
		addressBar.setFadingEdgeLength(5);
		addressBar.setClickable(true);
		searchbox = (EditText) addressBar.findViewById(R.id.editText1);
		searchbutton = (ImageView) addressBar.findViewById(R.id.button1);
		searchbutton.setMinimumWidth(44);
		searchbutton.setMaxWidth(44);
		Parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container = new LinearLayout(WindowContext);
		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		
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
				startActivityForResult(setupIntent, 1);
				break;
				
			default:
				break;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 3 is the password screen, and a cancelled result (0) closes the browser. Since 0
		// is not RESULT_OK, no branch below runs for it.
		if((resultCode == 0) && (requestCode == 3))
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
						String url = data.getStringExtra("loadUrl");
						if(url != null)
						{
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
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) 
	{
		boolean success = true;
	
		if(event.getAction() == KeyEvent.KEYCODE_SEARCH)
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
			if((event.getAction() == KeyEvent.KEYCODE_BACK) || (event.getAction() == KeyEvent.ACTION_DOWN))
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
	
}
