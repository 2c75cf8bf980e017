/*
 * Lists the download folder with folders first and files after, and lets the user open, move,
 * rename, delete, unzip, thumbnail and name-encode files. onCreate resolves downloadDir and
 * cacheDir from preferences and fills the parallel viewItems and viewTypes lists. The inner
 * adapters read those lists, along with currentDir and topLevel, straight from the activity, and
 * openFolder, refresh and startMultiSelect rebuild the same lists, so each adapter position
 * indexes both. Each bound row takes its position as its view id, and onCreateContextMenu copies
 * that id into currentItem for onContextItemSelected. Download rows are driven from
 * SimplebrowserActivity.downloadThreads through the static downloadHandler.
 */
package com.dorvara.fbrowser;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import net.iharder.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NewFileActivity extends Activity {

	/**
	 * Folder whose contents are listed now; the menu actions, refresh, refreshThumbs and the title
	 * text in both adapters all read it.
	 */
	private String currentDir = "";
	/**
	 * Set by checkVersion in onCreate; when true, refreshThumbs skips video files and only makes
	 * image thumbnails.
	 */
	private boolean isLegacy = false;
	/**
	 * True while downloadDir itself is shown; onBackPressed then finishes the activity instead of
	 * opening the parent folder.
	 */
	private boolean topLevel = true;
	private static final String DIR_UP = "...";
	/**
	 * Position of the row whose context menu was opened last, copied from that row's view id; it
	 * indexes viewItems and viewTypes until the next refresh reorders them.
	 */
	private int currentItem;
	/**
	 * Progress dialog shared with UnzipThread, created in its onPreExecute and hidden in
	 * onPostExecute.
	 */
	ProgressDialog pd;
	private ListView listView;
	private String directoryName;
	private int currentIndex;
	/**
	 * Only cleared, by onBackPressed, which also switches the list back to no choice mode.
	 */
	private boolean multipleChoice = false;

	/**
	 * Static so other classes can read it; onCreate replaces it with the stored folder when that
	 * folder exists on disk.
	 */
	public static String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads";
	/**
	 * Folder for cached thumbnails; each is named after a file's base name with ".jpg", which both
	 * adapters look up.
	 */
	public static String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads/.cache";
	/**
	 * Assigned in onCreate, so it refers to the most recently created instance of this activity.
	 */
	public static Handler downloadHandler;
	LinearLayout container;
	/**
	 * viewItems holds absolute paths and viewTypes holds 0 for a folder or 1 for a file at the
	 * same index; the two must always be rebuilt together.
	 */
	ArrayList<String> viewItems;
	ArrayList<Integer> viewTypes;
	/**
	 * Reflected ThumbnailUtils.createVideoThumbnail(String, int), looked up lazily by initMethod
	 * the first time a video frame cannot be read directly.
	 */
	Method thumbnailUtils;
	/**
	 * Holds one inflated row per download; each row and its cancel icon carry the download's map
	 * key as their view id.
	 */
	LinearLayout downloadSlots;
	Context WindowContext;
	SharedPreferences prefs;
	/**
	 * Hides the action bar only on API levels above GINGERBREAD_MR1; any exception while hiding it
	 * is ignored.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			try {
				ActionBar mActionBar = getActionBar();
				mActionBar.hide();
			}
			catch(Exception e)
			{

			}
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// On first run the default download and cache folders are created and stored in
		// preferences, and the static fields keep their default values.
		if(!prefs.contains("downloadDir"))
		{
			File dl = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads");
			File cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads/.cache");
			if(!dl.exists())
			{
				dl.mkdirs();
			}
			if(!cache.exists())
			{
				cache.mkdirs();
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("downloadDir",Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads");
			editor.putString("cacheDir",Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads/.cache");
			editor.commit();
		}
		else
		{
			File dl = new File(prefs.getString("downloadDir", ""));
			// A stored download folder that no longer exists falls back to the default paths for
			// this session only; the preferences are not rewritten.
			if(!dl.exists())
			{
				downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads";
				cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads/.cache";
			}
			else
			{
				downloadDir = prefs.getString("downloadDir", "");
				// When no cacheDir is stored, a ".cache" subfolder of the stored download folder
				// is used.
				cacheDir = prefs.getString("cacheDir", downloadDir + "/.cache");
			}
		}
		// Fullscreen is the default when the preference has never been set.
		if(prefs.getBoolean("fullscreen", true)){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.file_layout);
		downloadSlots = (LinearLayout)findViewById(R.id.downloadslots);
		WindowContext = this;
		// Built on the main thread in onCreate, so its messages are handled there and may touch
		// the views.
		downloadHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Values above 1 are treated as a row id to remove; an arg1 of 1 or less,
				// including 0, asks for a general updateDownloads pass instead.
				if(msg.arg1 > 1)
				{
					downloadSlots.removeView(downloadSlots.findViewById(msg.arg1));
				}else
				{
					updateDownloads();
				}

			}
		};

		// Listing needs mounted external storage; otherwise only a toast is shown and no adapter
		// is set.
		if(storageAvailable()){
			currentDir = downloadDir;
			topLevel = true;
			ArrayList<String> folders = new ArrayList<String>();
			ArrayList<String> files = new ArrayList<String>();
			viewItems = new ArrayList<String>();
			viewTypes = new ArrayList<Integer>();
			// listFiles returns null for a missing or unreadable folder, and the loop guard then
			// yields an empty list.
			File[] allFiles = new File(currentDir).listFiles();
			for(int i=0;allFiles != null && i<allFiles.length;i++)
			{
				// Names starting with a dot are hidden, which keeps the default ".cache" thumbnail
				// folder out of the list.
				if(!allFiles[i].getName().startsWith("."))
				{
					if(allFiles[i].isFile())
					{
						files.add(allFiles[i].getAbsolutePath());
					}
					else
					{
						folders.add(allFiles[i].getAbsolutePath());
					}
				}
			}
			// Each group is sorted by full path with String's case-sensitive order, so "Zeta"
			// comes before "alpha"; folders are added first with type 0, then files with type 1.
			Collections.sort(folders);
			Collections.sort(files);
			for(int i=0;i<folders.size();i++)
			{
				viewItems.add(folders.get(i));
				viewTypes.add(0);
			}
			for(int i=0;i<files.size();i++)
			{
				viewItems.add(files.get(i));
				viewTypes.add(1);
			}

			listView = (ListView)findViewById(R.id.list);
			UserItemAdapter itemAdapter = new UserItemAdapter(this, R.layout.file_item, viewItems);
			listView.setAdapter(itemAdapter);
			if(allFiles != null)
			{
				// Fast scroll is enabled only above 50 entries, a count taken before hidden names
				// are dropped.
				if(allFiles.length > 50)
				{
					listView.setFastScrollEnabled(true);
				}

			}

			isLegacy = checkVersion();
		}
		else
		{
			Toast.makeText(this, "STORAGE UNAVAILABLE", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns false only for a root path such as "/", whose File has no parent; any other path
	 * returns true.
	 */
	private boolean canGoUp(String path)
	{
		File origin = new File(path);
		String parent = origin.getParent();
		if(parent == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * Resets to downloadDir and lists it exactly as onCreate does, but binds
	 * MultiSelectItemAdapter so each row shows a checkbox.
	 */
	private void startMultiSelect()
	{
		currentDir = downloadDir;
		topLevel = true;
		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		viewItems = new ArrayList<String>();
		viewTypes = new ArrayList<Integer>();
		File[] allFiles = new File(currentDir).listFiles();
		for(int i=0;allFiles != null && i<allFiles.length;i++)
		{
			if(!allFiles[i].getName().startsWith("."))
			{
				if(allFiles[i].isFile())
				{
					files.add(allFiles[i].getAbsolutePath());
				}
				else
				{
					folders.add(allFiles[i].getAbsolutePath());
				}
			}
		}
		Collections.sort(folders);
		Collections.sort(files);
		for(int i=0;i<folders.size();i++)
		{
			viewItems.add(folders.get(i));
			viewTypes.add(0);
		}
		for(int i=0;i<files.size();i++)
		{
			viewItems.add(files.get(i));
			viewTypes.add(1);
		}
		MultiSelectItemAdapter itemAdapter = new MultiSelectItemAdapter(this, R.layout.multi_list_item, viewItems);
		listView.setAdapter(itemAdapter);
		if(allFiles != null)
		{
			if(allFiles.length > 50)
			{
				listView.setFastScrollEnabled(true);
			}
		}
	}

	/**
	 * Builds the rows once when downloads exist and none are shown yet, otherwise refreshes their
	 * progress; nothing happens while the window is not active.
	 */
	public void updateDownloads()
	{
		if(getWindow().isActive())
		{
			if(SimplebrowserActivity.downloadThreads.size() > 0 && downloadSlots.getChildCount() < 1)
			{
				setupDownloadViews();
			}
			else
			{
				updateDownloadStats();
			}
		}
	}

	/**
	 * Inflates one row per downloadThreads entry with zero progress; updateDownloadStats later
	 * finds each row by its map key.
	 */
	public void setupDownloadViews()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Iterator<Map.Entry<Integer, SimplebrowserActivity.DownloadItem>> it = SimplebrowserActivity.downloadThreads.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<Integer, SimplebrowserActivity.DownloadItem> pairs = it.next();
			int id = pairs.getKey();
			SimplebrowserActivity.DownloadItem thisItem = pairs.getValue();
			View newView = inflater.inflate(R.layout.download_item_layout, null);
			ProgressBar bar = (ProgressBar)newView.findViewById(R.id.progressBar1);
			bar.setMax(100);
			bar.setProgress(0);
			ImageView cancel = (ImageView)newView.findViewById(R.id.imageView1);
			cancel.setId(id);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The icon's id is the download key; the row is looked up in downloadSlots
					// first, so a click on a row already removed does nothing.
					int viewId = v.getId();
					if(downloadSlots.findViewById(viewId) != null)
					{
						SimplebrowserActivity.DownloadItem item = SimplebrowserActivity.downloadThreads.get(viewId);
						if(item != null)
						{
							// This status asks the download thread to cancel
							item.setStatus(SimplebrowserActivity.DownloadStatus.STATUS_CANCEL);
							SimplebrowserActivity.downloadThreads.put(viewId, item);
							Toast.makeText(NewFileActivity.this, "Cancelling... Please Wait", Toast.LENGTH_LONG).show();
						}
						else
						{
							// With no map entry for this key the row no longer tracks a download,
							// so it is removed at once.
							downloadSlots.removeView(downloadSlots.findViewById(viewId));
						}
					}
				}
			});
			TextView fileNameTextView = (TextView)newView.findViewById(R.id.textView1);
			TextView filePercentTextView = (TextView)newView.findViewById(R.id.textView2);
			TextView fileCurrentTextView = (TextView)newView.findViewById(R.id.textView3);
			newView.setId(id);
			String filename = new File(thisItem.fileName).getName();
			// Names longer than 40 characters show only their last 20 characters, keeping the
			// extension visible; a 45-character name shows its characters 25 to 44.
			if(filename.length() > 40)
			{
				filename = filename.substring(filename.length() - 20);
			}
			fileNameTextView.setText(filename);
			fileCurrentTextView.setText("(0 Of " + thisItem.tSize + ")");
			filePercentTextView.setText("0%");
			downloadSlots.addView(newView);
		}
	}

	/**
	 * Mirrors each download's status onto its row. Any exception ends the pass silently, leaving
	 * later rows unchanged until the next call.
	 */
	public void updateDownloadStats()
	{
		try
		{
			Iterator<Map.Entry<Integer, SimplebrowserActivity.DownloadItem>> it = SimplebrowserActivity.downloadThreads.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<Integer, SimplebrowserActivity.DownloadItem> pairs = it.next();
				SimplebrowserActivity.DownloadItem thisItem = pairs.getValue();
				int id;
				// In progress updates the row. Finished, failed and cancelled drop both the row and
				// the map entry. Any other status leaves the row as it is.
				switch(thisItem.getStatus())
				{
				case SimplebrowserActivity.DownloadStatus.STATUS_INPROGRESS:
				{
					// For example, 2,500,000 of 10,000,000 bytes gives 25.
					int percent = updatePercentage(thisItem.cSize, thisItem.tSize);
					View thisView = downloadSlots.findViewById(thisItem.ID);
					TextView filePercentTextView = (TextView)thisView.findViewById(R.id.textView2);
					TextView fileCurrentTextView = (TextView)thisView.findViewById(R.id.textView3);
					ProgressBar bar = (ProgressBar)thisView.findViewById(R.id.progressBar1);
					filePercentTextView.setText(String.valueOf(percent) + "%");
					// With SI units, 2,500,000 bytes shows as "2.5 MB".
					fileCurrentTextView.setText("(" + prettyFileSize(thisItem.cSize, true) + " Of " + prettyFileSize(thisItem.tSize, true) + ")");
					bar.setProgress(percent);
					break;
				}
				case SimplebrowserActivity.DownloadStatus.STATUS_FINISHED:
				case SimplebrowserActivity.DownloadStatus.STATUS_FAIL:
					id = thisItem.ID;
					downloadSlots.removeView(downloadSlots.findViewById(id));
					SimplebrowserActivity.downloadThreads.remove(Integer.valueOf(id));
					break;
				case SimplebrowserActivity.DownloadStatus.STATUS_CANCEL:
					id = thisItem.ID;
					SimplebrowserActivity.downloadThreads.remove(Integer.valueOf(id));
					downloadSlots.removeView(downloadSlots.findViewById(id));
					break;
				default:
					break;
				}
			}
		}
		catch(Exception e){}
	}

	/**
	 * Widens both values to long before multiplying, so 100 times a byte count above about 21
	 * million does not overflow int. The division is integer, so 999 of 1000 gives 99, not 99.9.
	 */
	public int updatePercentage(int current, int total)
	{
		long cur = current;
		long tot = total;
		float result = 100L * cur / tot;
		return (int)result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Extraction goes into the folder that holds the archive.
	 */
	public void showUnzipWindow(String filepath){
		UnzipThread t = new UnzipThread(filepath);
		t.execute();
	}

	/**
	 * Returns the text from the last dot, cut before any '?' or '%'; for example "a.mp4?x=1" gives
	 * ".mp4". The url must contain a dot, since substring(-1) throws.
	 */
	private String fileExt(String url)
	{
		String ext = url.substring((url.lastIndexOf(".")));
		if (ext.indexOf("?")>-1)
		{
			ext = ext.substring(0,ext.indexOf("?"));
		}
		if (ext.indexOf("%")>-1)
		{
			ext = ext.substring(0,ext.indexOf("%"));
		}
		return ext;
	}

	/**
	 * Uses the hash of a lower-cased extension including its dot, as computed by the adapters, and
	 * returns null for any unlisted hash so the caller shows the unknown icon.
	 */
	private Bitmap getTypeIcon(int hashcode)
	{
		Bitmap bm = null;
		int type = -1;
		// The case labels are the same as in getMimeType, so a file's icon group and its MIME
		// group always agree.
		switch(hashcode){
		//Videos
		case 1422702:
		case 1467270:
		case 1467366:
		case 1471874:
		case 1476865:
		case 1478659:
		case 1478694:
		case 1478710:
		case 1488242:
		case 46127303:
			type = 1;
			break;
		//Images
		case 1468055:
		case 1472726:
		case 1475827:
		case 1481531:
		case 45750678:
		case 46041891:
		case 46127306:
			type = 2;
			break;
		//Documents
		case 1470026:
		case 1481220:
		case 1483638:
		case 1485698:
		case 1489193:
		case 45570926:
		case 45695193:
			type = 3;
			break;
		//Music
		case 47330:
		case 1422687:
		case 1466730:
		case 1466960:
		case 1478658:
		case 1487870:
		case 1488221:
		case 45475862:
			type = 4;
			break;
		case 1483061:
		case 1490995:
			type = 5;
			break;
		}
		// The drawable is decoded from resources on every call.
		switch(type){
		case 1:
			bm = BitmapFactory.decodeResource(getResources() , R.drawable.filetype_video);
			break;
		case 2:
			bm = BitmapFactory.decodeResource(getResources() , R.drawable.filetype_image);
			break;
		case 3:
			bm = BitmapFactory.decodeResource(getResources() , R.drawable.filetype_doctype);
			break;
		case 4:
			bm = BitmapFactory.decodeResource(getResources() , R.drawable.filetype_audio);
			break;
		//Archives
		case 5:
			bm = BitmapFactory.decodeResource(getResources() , R.drawable.filetype_zip);
			break;
		}
		return bm;
	}

	/**
	 * True only when the state is MEDIA_MOUNTED; a read-only mount or any exception gives false.
	 */
	private boolean storageAvailable()
	{
		try{
			String result = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(result))
			{
				return true;
			}
		}
		catch(Exception e){

		}
		return false;
	}

	/**
	 * Lists folderPath into the existing lists in place and sets a new adapter. topLevel needs an
	 * exact string match with downloadDir, and otherwise the title shows only the last path
	 * segment, so ".../Flash-Downloads/music" shows "Downloads/music".
	 */
	private void openFolder(String folderPath)
	{
		//Test If Top Level
		if(folderPath.equals(downloadDir))
		{
			topLevel = true;
		}
		else
		{
			topLevel = false;
			TextView title = (TextView) findViewById(R.id.textViewTitle);
			title.setText("Downloads/" + folderPath.substring(folderPath.lastIndexOf("/") + 1));
		}
		currentDir = folderPath;
		viewItems.clear();
		viewTypes.clear();
		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		File[] allFiles = new File(folderPath).listFiles();
		for(int i=0;allFiles != null && i<allFiles.length;i++)
		{
			if(!allFiles[i].getName().startsWith("."))
			{
				if(allFiles[i].isFile())
				{
					files.add(allFiles[i].getAbsolutePath());
				}
				else
				{
					folders.add(allFiles[i].getAbsolutePath());
				}
			}
		}
		Collections.sort(folders);
		Collections.sort(files);
		for(int i=0;i<folders.size();i++)
		{
			viewItems.add(folders.get(i));
			viewTypes.add(0);
		}
		for(int i=0;i<files.size();i++)
		{
			viewItems.add(files.get(i));
			viewTypes.add(1);
		}
		final ListView listView = (ListView)findViewById(R.id.list); 
		UserItemAdapter itemAdapter = new UserItemAdapter(this, R.layout.file_item, viewItems);
		listView.setAdapter(itemAdapter);
		listView.setFastScrollEnabled(true);
	}

	/**
	 * Moves one level up from currentDir until downloadDir is reached, then finishes.
	 * File.getParent returns a path without a trailing slash, so it can match downloadDir exactly
	 * in openFolder.
	 */
	@Override
	public void onBackPressed() {
		if(multipleChoice)
		{
			multipleChoice=false;
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
		if(!topLevel)
		{
			File origin = new File(currentDir);
			String parent = origin.getParent();
			openFolder(parent);
		}
		else
		{
			finish();
		}
	}

	/**
	 * While at top level, building the menu also resets currentDir to downloadDir, so encrypt and
	 * decrypt then act on that folder.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.file_menu, menu);
		if(topLevel)
		{
			currentDir = downloadDir;
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.new_folder_menu_item:
			// The new folder is made under the fixed default download path whatever folder is
			// shown, and mkdirs also makes any missing parents, so "a/b" creates both.
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.new_folder_dialog);
			dialog.setCanceledOnTouchOutside(true);
			final Button okButton = (Button)dialog.findViewById(R.id.button1);
			final EditText newText = (EditText)dialog.findViewById(R.id.editText1);
			newText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String entry = newText.getText().toString();
					if(entry.length() > 0)
					{
						if(entry != " ")
						{
							entry.trim();
							File newFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads/" + entry);
							try
							{
								newFolder.mkdirs();
								dialog.dismiss();
								refresh();
							}
							catch(Exception e)
							{
							}

						}
					}
				}
			});    		
			// Enter repeats the OK button's work directly and consumes the key; every other key
			// still reaches the field.
			newText.setOnKeyListener(new OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					boolean handled = false;
					if(keyCode == KeyEvent.KEYCODE_ENTER)
					{
						handled = true;
						String entry = newText.getText().toString();
						if(entry.length() > 0)
						{
							if(entry != " ")
							{
								entry.trim();
								File newFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads/" + entry);
								try
								{
									newFolder.mkdirs();
									dialog.dismiss();
									refresh();
								}
								catch(Exception e)
								{

								}

							}
						}

					}
					return handled;
				}           	
			});
			dialog.show();
			break;
		// Renames each plain file in currentDir to its encoded name, then rebuilds the list.
		case R.id.encrypt_menu_item:
			encodeAllFiles(currentDir);
			refresh();
			break;
		// Restores each "enc" file in currentDir to its decoded name, then rebuilds the list.
		case R.id.decrypt_menu_item:
			decodeAllFiles(currentDir);
			refresh();
			break;
		// Creates missing thumbnails for currentDir; the list is only rebuilt if some were
		// attempted.
		case R.id.file_refresh_menu_item:
			refreshThumbs();	
			break;
	
		}
		return true;
	}
	/**
	 * Re-lists currentDir into fresh lists and a new adapter, then redraws the rows. Positions can
	 * shift, so a currentItem taken earlier may now name a different row.
	 */
	private void refresh() {
		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		viewItems = new ArrayList<String>();
		viewTypes = new ArrayList<Integer>();
		File[] allFiles = new File(currentDir).listFiles();
		for(int i=0;allFiles != null && i<allFiles.length;i++)
		{
			if(!allFiles[i].getName().startsWith("."))
			{
				if(allFiles[i].isFile())
				{
					files.add(allFiles[i].getAbsolutePath());
				}
				else
				{
					folders.add(allFiles[i].getAbsolutePath());
				}
			}
		}
		Collections.sort(folders);
		Collections.sort(files);
		for(int i=0;i<folders.size();i++)
		{
			viewItems.add(folders.get(i));
			viewTypes.add(0);
		}
		for(int i=0;i<files.size();i++)
		{
			viewItems.add(files.get(i));
			viewTypes.add(1);
		}
		listView = (ListView)findViewById(R.id.list); 
		UserItemAdapter itemAdapter = new UserItemAdapter(this, R.layout.file_item, viewItems);
		listView.setAdapter(itemAdapter);
		listView.invalidateViews();
		listView.setFastScrollEnabled(true);
	}

	/**
	 * Move targets are recognised by title: "../" moves the selected file into downloadDir, and a
	 * top-level folder name moves it into that folder. Any other title is handled by the selected
	 * row's type.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		ArrayList<String> folderNames = getFolderNames();
		if(folderNames.contains(item.getTitle()) || item.getTitle() == "../")
		{
			File newFile;
			File original = new File(viewItems.get(currentItem));
			if(item.getTitle() == "../")
			{
				// For example, moving "/s/Flash-Downloads/music/a.mp3" with "../" gives
				// "/s/Flash-Downloads/a.mp3".
				newFile = new File(downloadDir + "/" + original.getName());
			}
			else
			{
				newFile = new File(downloadDir + "/" + item.getTitle() + "/" + original.getName());	
			}
			try
			{
				// renameTo reports failure through its boolean result rather than an exception,
				// and the list is refreshed in either case.
				original.renameTo(newFile);
				refresh();
			}catch(Exception e){}

		}
		else
		{
			// A title matched by neither case breaks out and still returns true; false is returned
			// only for a row type other than 0 or 1.
			switch(viewTypes.get(currentItem))
			{
			case 0://Folder
				if(item.getTitle() == "Delete")
				{
					deleteFolder(viewItems.get(currentItem));
					return true;
				}
				if(item.getTitle() == "Set As Default")
				{
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = settings.edit();
					// defaultFolder holds the folder's absolute path; both adapters compare it
					// with each row to choose the highlighted folder icon.
					editor.putString("defaultFolder",viewItems.get(currentItem));
					editor.commit();
					refresh();
					return true;
				}
				if(item.getTitle() == "Remove As Default")
				{
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = settings.edit();
					// Storing downloadDir means no listed subfolder matches the default any more.
					editor.putString("defaultFolder",downloadDir);
					editor.commit();
					refresh();
					return true;
				}
				// Other titles fall through to the file actions
			case 1://File
				if(item.getTitle() == "Unzip")
				{
					try{
						UnzipThread t = new UnzipThread(viewItems.get(currentItem));
						t.execute();
					}catch(Exception e){}
					return true;
				}
				if(item.getTitle() == "Open With ...")
				{
					openWith(viewItems.get(currentItem));
					return true;
				}
				if(item.getTitle() == "Delete")
				{
					try
					{
						File thisfile = new File(viewItems.get(currentItem));
						thisfile.delete();
						refresh();
					}catch(Exception e){}
					return true;
				}
				if(item.getTitle() == "Encrypt")
				{
					String filepath = viewItems.get(currentItem);
					File file = new File(filepath);
					// A name that already starts with "enc" is left as it is, so it is never
					// encoded twice.
					if(!file.getName().startsWith("enc"))
					{
						encodeFile(filepath);
						refresh();

					}
					return true;
				}
				if(item.getTitle() == "Decrypt")
				{
					String filepath = viewItems.get(currentItem);
					File file = new File(filepath);
					if(file.getName().startsWith("enc"))
					{
						decodeFile(filepath);
						refresh();
					}
					return true;
				}
				if(item.getTitle() == "Rename")
				{
					final Dialog dialog = new Dialog(this);
					dialog.setContentView(R.layout.rename_file_dialog);
					dialog.setCanceledOnTouchOutside(true);
					final Button okButton = (Button)dialog.findViewById(R.id.button1);
					final EditText newText = (EditText)dialog.findViewById(R.id.editText1);
					newText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					// Enter forwards to the OK button; returning false still lets the field handle
					// the key itself.
					newText.setOnKeyListener(new OnKeyListener(){
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if(keyCode == KeyEvent.KEYCODE_ENTER){
								okButton.performClick();
							}
							return false;
						}
					});
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) 
						{
							String entry = newText.getText().toString();
							if(entry.length() > 0)
							{
								if(entry != " ")
								{
									entry.trim();
									// The original extension is kept. For example, "clip.mp4"
									// renamed to "holiday" becomes "holiday.mp4". A name without a
									// dot adds nothing.
									String ext = new File(viewItems.get(currentItem)).getName();
									ext = ext.contains(".") ? ext.substring(ext.lastIndexOf(".")) : "";
									File original = new File(viewItems.get(currentItem));
									String originalPath = original.getAbsolutePath();
									// The folder part keeps its trailing slash, so the new name
									// and the kept extension join it directly.
									originalPath = originalPath.substring(0,originalPath.lastIndexOf("/")) + "/";
									File newFile = new File(originalPath + newText.getText().toString()+ext);
									try
									{
										original.renameTo(newFile);
									}catch(Exception e)
									{

									}
									dialog.dismiss();
									refresh();								
								}
							}
						}
					});
					dialog.show();
					return true;
				}
				break;	
			default:
				return false;
			}
		}

		return true;
	}

	/**
	 * The long-pressed row's id is its list position; it becomes currentItem and is used as the id
	 * of most menu items. Files get open, rename, delete, a Move submenu and encrypt or decrypt,
	 * plus Unzip for names ending ".zip"; folders get delete and set or remove default.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		currentItem = v.getId();
		if(viewTypes.get(currentItem) == 1)
		{
			menu.add(0, v.getId(), 0, "Open With ...");
			menu.add(0,v.getId(), 0, "Rename");
			menu.add(0, v.getId(), 0,"Delete");
			SubMenu sub = menu.addSubMenu(0,1,0, "Move");
			if(viewItems.get(currentItem).toLowerCase().endsWith(".zip"))
			{
				menu.add(0, v.getId(), 0, "Unzip");
			}
			// Submenu ids start at 10 for "../" and rise by one per folder, but
			// onContextItemSelected matches these items by title, not id.
			int itemidcounter = 10;
			ArrayList<String> folderNames = getFolderNames();
			sub.add(0, itemidcounter, 0, "../");
			for(int i=0;i<folderNames.size(); i++)
			{
				itemidcounter++;
				sub.add(0, itemidcounter, 0, folderNames.get(i));
			}
			// Decrypt is offered only for names that start with "enc" and hold no dot; Base64 text
			// has no dots, while most plain names do.
			String filename = new File(v.getTag().toString()).getName();
			if(!filename.contains(".") && filename.startsWith("enc"))
			{
				menu.add(0,v.getId(), 0, "Decrypt");
			}
			else
			{
				menu.add(0,v.getId(), 0, "Encrypt");
			}
		}
		else
		{
			// The current default folder gets Remove As Default in place of Set As Default.
			if(viewItems.get(currentItem).equals(prefs.getString("defaultFolder", null)) )
			{
				menu.add(0, v.getId(), 0, "Delete");	
				menu.add(0, v.getId(), 0, "Remove As Default");
			}
			else
			{
				menu.add(0, v.getId(), 0,"Delete");
				menu.add(0, v.getId(), 0, "Set As Default");	
			}
		}

	}

	/**
	 * Collects the names of visible top-level subfolders of downloadDir, which serve as Move
	 * targets and as titles onContextItemSelected checks.
	 */
	private ArrayList<String> getFolderNames(){
		ArrayList<String> result = new ArrayList<String>();
		File[] folders = new File(downloadDir).listFiles();
		for(int i=0;i<folders.length;i++)
		{
			if(folders[i].isDirectory())
			{
				if(!folders[i].getName().startsWith("."))
				{
					String fname = folders[i].getName();
					fname = fname.substring(fname.lastIndexOf("/") + 1);
					result.add(fname);
				}	
			}
		}
		return result;
	}

	/**
	 * Deletes each direct child with File.delete, which removes a directory only when it is empty,
	 * then deletes the folder itself; failures are ignored and the list is refreshed.
	 */
	private void deleteFolder(String folderpath)
	{
		try{
			File folderdir = new File(folderpath);
			File[] folderfiles = folderdir.listFiles();
			for(int i=0;i<folderfiles.length; i++)
			{
				try
				{
					folderfiles[i].delete();
				}catch(Exception e){}
			}
			folderdir.delete();
		}catch(Exception e){}
		refresh();
	}

	/**
	 * Reverses encodeFile by dropping the three-character "enc" prefix, Base64-decoding the rest
	 * and renaming the file in place; for example "encYS50eHQ=" becomes "a.txt". Bad input leaves
	 * the file unchanged.
	 */
	protected void decodeFile(String filepath) 
	{
		try
		{
			File original = new File(filepath);
			String decodedName = new String(Base64.decode(original.getName().substring(3)));
			String originalPath = original.getAbsolutePath();
			// Cutting at the last slash drops that slash, so it is added back before the new name.
			originalPath = originalPath.substring(0, originalPath.lastIndexOf("/"));
			if(!originalPath.endsWith("/"))
			{
				originalPath += "/";
			}
			File newFile = new File(originalPath + decodedName);
			original.renameTo(newFile);
		}catch(Exception e){}
	}

	/**
	 * Renames the file to "enc" plus the Base64 of its name's bytes in the platform charset, so
	 * "a.txt" becomes "encYS50eHQ="; only the name changes and the contents stay untouched.
	 */
	protected void encodeFile(String filepath) {
		try{
			File original = new File(filepath);
			String encodedName = "enc" + Base64.encodeBytes(original.getName().getBytes());
			String originalPath = original.getAbsolutePath();
			originalPath = originalPath.substring(0, originalPath.lastIndexOf("/"));
			if(!originalPath.endsWith("/"))
			{
				originalPath += "/";
			}
			File newFile = new File(originalPath + encodedName);
			original.renameTo(newFile);
		}catch(Exception e){}
	}

	/**
	 * Works only on files directly inside dirPath; subfolders are not entered.
	 */
	protected void encodeAllFiles(String dirPath)
	{
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		for(int i=0;files != null && i<files.length;i++)
		{
			// Names that already start with "enc" are skipped, as on the context menu.
			if(files[i].isFile() && !files[i].getName().startsWith("enc"))
			{
				encodeFile(files[i].getAbsolutePath());
			}
		}
	}

	/**
	 * Works only on files directly inside dirPath whose names start with "enc"; subfolders are not
	 * entered.
	 */
	protected void decodeAllFiles(String dirPath)
	{
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		for(int i=0;files != null && i<files.length;i++)
		{
			if(files[i].isFile() && files[i].getName().startsWith("enc"))
			{
				decodeFile(files[i].getAbsolutePath());
			}
		}
	}
	/**
	 * True only below API level FROYO (8).
	 */
	private boolean checkVersion()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			return true;
		}
		return false;
	}

	/**
	 * Tries MediaMetadataRetriever first, then ThumbnailUtils through reflection, and caches
	 * whichever bitmap it gets; if both give null, nothing is written.
	 */
	private void getVideoThumb(String filepath) {
		Bitmap bm = getVideoFrame(filepath);
		if(bm != null){
			saveBitmap(bm, filepath);
		}
		else{
			if(thumbnailUtils == null){
				initMethod();
			}
			bm = invokeMethod(filepath);
			if(bm != null)
			{
				saveBitmap(bm, filepath);
			}
		}
	}

	/**
	 * Looks up the static createVideoThumbnail(String, int) by name at run time and keeps it in
	 * thumbnailUtils; returns true only when it is found.
	 */
	private boolean initMethod()
	{
		try
		{
			Class[] partypes = new Class[2];
	   	 	partypes[0] = String.class;
	   	 	partypes[1] = int.class;
	   	 	Class thmclass = Class.forName("android.media.ThumbnailUtils");
	   	 	thumbnailUtils = thmclass.getMethod("createVideoThumbnail", partypes);
	   	 	if(thumbnailUtils != null)
	   	 	{
	   	 		return true;
	   	 	}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}  
		catch (NoSuchMethodException f)
		{
			f.printStackTrace();
		}
		return false;
	}

	/**
	 * Calls the static method with a null receiver; any failure, including a null thumbnailUtils,
	 * returns null.
	 */
	private Bitmap invokeMethod(String filepath)
	{
		Bitmap bm = null;
		try{
			Object[] arglist = new Object[2];
			arglist[0] = new String(filepath);
			arglist[1] = new Integer(1);
			Object result = thumbnailUtils.invoke(null, arglist);
			if(result != null)
			{
				bm = (Bitmap)result;
			}
		}
		catch(Exception e){}
		return bm;
	}

	/**
	 * Writes the bitmap under the default cache path as the base name plus ".jpg", the name the
	 * adapters look for, so "clip.mp4" becomes ".cache/clip.jpg".
	 */
	private void saveBitmap(Bitmap bm, String filepath)
	{
		String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads/.cache/";
		File original = new File(filepath);
		String ext = original.getName();
		String originalname = original.getName();
		ext = ext.substring(ext.lastIndexOf("."));
		originalname = originalname.substring(0, originalname.lastIndexOf("."));
		String newPath = cachePath + originalname +".jpg";
		try
		{
			FileOutputStream out = new FileOutputStream(newPath);
			  bm.compress(Bitmap.CompressFormat.PNG, 90, out);
			  out.close();
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * On API levels above GINGERBREAD, takes a representative frame with MediaMetadataRetriever;
	 * on older levels, or when the source cannot be read, returns null. The retriever is released
	 * in every case.
	 */
	@SuppressLint("NewApi")
	private Bitmap getVideoFrame(String uri){
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD){
			Bitmap bitmap = null;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever(); 
			try{
				retriever.setDataSource(uri);
				bitmap = retriever.getFrameAtTime();
			}
			catch(IllegalArgumentException ex){
				ex.printStackTrace();
			}
			catch (RuntimeException ex) {
				ex.printStackTrace();
			}
			finally
			{
				try{
					retriever.release();
				}
				catch(Exception ex)
				{

				}
			}
			return bitmap;	
		}
		return null;

	}

	/**
	 * Always shows a chooser; the type comes from getMimeType and is null for unlisted extensions.
	 */
	private void openWith(String url){
		try{
			Intent launchIntent = new Intent(Intent.ACTION_VIEW);
			launchIntent.setDataAndType(Uri.fromFile(new File(url)), getMimeType(url));
			startActivity(Intent.createChooser(launchIntent, "Open With"));   
		}catch(Exception e){}
	}

	/**
	 * For each file in currentDir without a cached thumbnail, makes one from a video or an image.
	 * Errors are caught per file, so one bad file does not stop the rest, and changes is set for
	 * every video tried even when no bitmap came out.
	 */
	private void refreshThumbs()
	{
		boolean changes = false;
		try
		{
			File[] files = new File(currentDir).listFiles();
			for(int i=0;i<files.length;i++)
			{
				try
				{
					if(files[i].isFile())
					{
						String filename = files[i].getName();
						// A name without a dot throws here, and the per-file catch skips that
						// file.
						filename = filename.substring(0, filename.lastIndexOf("."));
						File cacheFile = new File(cacheDir, filename + ".jpg");
						if(!cacheFile.exists())
						{
							String mimeType = getMimeType(files[i].getName());
							if(isLegacy == false && mimeType.contains("video/"))
							{
								getVideoThumb(files[i].getAbsolutePath());
								changes = true;
							}
							else if(mimeType.contains("image/"))
							{
								String baseName = files[i].getName();
								baseName = baseName.substring(0,baseName.lastIndexOf("."));
								Bitmap bm = getImageThumb(files[i].getAbsolutePath());
								if( bm != null)
								{
									try
									{
										// Image thumbnails are saved as JPEG at quality 85 under
										// the same base-name-plus-".jpg" rule.
										FileOutputStream out = new FileOutputStream(cacheDir + "/"+baseName+".jpg");
										bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
										out.close();	
									}
									catch(Exception e){}				
									changes = true;
								}
							}
						}
					}
				}
				catch(Exception e){}
			}
		}
		catch(Exception e){}
		if(changes)
		{
			refresh();
		}
	}

	/**
	 * First decodes only the bounds, where an unreadable image reports -1 and gives null. Then it
	 * decodes with inSampleSize set to the larger side divided by 96; a 4000x3000 photo gives 41,
	 * which BitmapFactory rounds down to 32, for about 125x94. Images under 96 pixels give 0,
	 * which is treated as 1.
	 */
	private Bitmap getImageThumb(String uri)
	{
		File image = new File(uri);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(),bounds);
		Bitmap bitmap = null; 
		if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
		{
			bitmap = null;
		}
		else
		{
			int maxDimension = bounds.outHeight > bounds.outWidth ? bounds.outHeight:bounds.outWidth;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = maxDimension / 96;
			bitmap = BitmapFactory.decodeFile(image.getPath(),opts);
			return bitmap;
		}
		return bitmap; 
	}

	/**
	 * convert the byte count to a human readable format
	 */
	 public static String prettyFileSize(long bytes, boolean si) {
	    // exp is the largest power of unit not above bytes: with SI units, 2,500,000 gives exp 2,
	    // prefix "M" and "2.5 MB", and with 1024, 1,536 gives exp 1 and "1.5 KiB".
	    int unit = si ? 1000 : 1024;
	    String s = null;
	    // Counts below one unit print raw, such as "999 B".
	    if (bytes < unit){
	    s = bytes + " B";
	    } else {
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) 
	     + (si ? "" : "i");
	    // String.format uses the default locale, so the decimal separator can be a comma on some
	    // devices.
	    s = String.format("%.1f %sB", (bytes / Math.pow(unit, exp)),pre);
	    }
	    return s;
	}

	/**
	 * Returns a MIME type from the lower-cased extension's hash and text. For example, "MP4" gives
	 * "video/mp4". Any type outside the five groups returns null, and so does a name
	 * with no dot, because substring(-1) throws and the catch returns s. Callers that call
	 * contains() on the result throw, and the shown callers catch that.
	 */
	private String getMimeType(String url)
	{
		String s=null;
		int type = -1;
		int hashcode;
		String ext;
		try{
			// The hash is taken after lower-casing, so the case of the extension does not matter.
			hashcode = url.substring(url.lastIndexOf(".")).toLowerCase().hashCode();
			// ext is the same extension without its dot; the video, image and audio groups append
			// it to their major type.
			ext = url.substring(url.lastIndexOf(".") + 1).toLowerCase();
		}
		catch(Exception e){
			return s;
		}
		switch(hashcode){
		//Videos
		case 1422702:
		case 1467270:
		case 1467366:
		case 1471874:
		case 1476865:
		case 1478659:
		case 1478694:
		case 1478710:
		case 1488242:
		case 46127303:
			type = 1;
			break;
		//Images
		case 1468055:
		case 1472726:
		case 1475827:
		case 1481531:
		case 45750678:
		case 46041891:
		case 46127306:
			type = 2;
			break;
		//Documents
		case 1470026:
		case 1481220:
		case 1483638:
		case 1485698:
		case 1489193:
		case 45570926:
		case 45695193:
			type = 3;
			break;
		//Audio
		case 47330:
		case 1422687:
		case 1466730:
		case 1466960:
		case 1478658:
		case 1487870:
		case 1488221:
		case 45475862:
			type = 4;
			break;
		case 1483061:
		case 1490995:
			type = 5;
			break;
		}
		switch(type){
		case 1:
			s= "video/" + ext;
			break;
		case 2:
			s= "image/" + ext;
			break;
		case 3:
			// All document extensions share this one fixed type.
			s= "application/doc";
			break;
		case 4:
			s= "audio/" + ext;
			break;
		//Archives
		case 5:
			// The whole lower-cased name is searched, so "a.rar.zip" is reported as RAR because
			// ".rar" is checked first.
			if(url.toLowerCase().contains(".rar"))
			{
				s = "application/x-rar-compressed";
			}
			else if(url.toLowerCase().contains(".zip"))
			{
				s= "application/zip";
			}
			break;
		}
		return s;
	}

/**
 * Extracts an archive into its own folder on a background thread while pd shows the current entry
 * and a percentage. onPreExecute derives savepath and shows the dialog, doInBackground streams
 * each entry, onProgressUpdate turns (name, bytes, size) into a percent, and onPostExecute hides
 * the dialog.
 */
class UnzipThread extends AsyncTask<Object, Object, Object>{

	String filepath;
	int currentProgress = 0;
	String savepath;

	public UnzipThread(String path){
		filepath = path;
	}
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		pd.hide();
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// savepath is the archive's folder without a trailing slash; "/s/a.zip" gives "/s", and
		// doInBackground appends the slash.
		savepath = filepath.substring(0, filepath.lastIndexOf("/"));
		pd = new ProgressDialog(NewFileActivity.this);
		pd.setMax(100);
		pd.setTitle("Unzipping...");
		pd.setProgress(0);
		pd.show();

	}
	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		String name;
		int progress;
		int maxSize;
		float current;
		name = (String)values[0];
		progress = (Integer)values[1];
		maxSize = (Integer)values[2];
		pd.setMessage(name);
		// For example, 2048 of 8192 bytes gives 25.
		current = (progress * 100f) / maxSize;
		pd.setProgress((int)current);
	}
	@Override
	protected Object doInBackground(Object... params) {
		try{
			FileInputStream fileInputStream = new FileInputStream(filepath);
			// Each read below returns -1 at the end of the current entry, not at the end of the
			// whole archive, so one loop copies exactly one entry.
			ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
			ZipEntry zipEntry = null;
			while( (zipEntry = zipInputStream.getNextEntry()) != null)
			{
				String zipEntryName = zipEntry.getName();
				if(savepath.endsWith("/") == false)
				{
					savepath += "/";
				}
				// Entry names use forward slashes and may hold subfolders, so "docs/a.txt" lands
				// at savepath plus "docs/a.txt".
				File file = new File(savepath + zipEntryName);
				// Skip entries whose path would end up outside the target folder
				if(!file.getCanonicalPath().startsWith(new File(savepath).getCanonicalPath() + File.separator))
				{
					continue;
				}
				// An existing file is deleted and written again, and only this branch reports
				// progress, as the bytes written so far of this entry. A new file's folder is made
				// first, since the archive may hold no directory entry for it.
				if(file.exists())
				{
					file.delete();
					byte[] buffer = new byte[4096];
					int count = -1;
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 4096);
					// getSize is the entry's uncompressed size, which is the denominator for the
					// percentage in onProgressUpdate.
					int totalsize = (int)zipEntry.getSize();
					currentProgress = 0;
					while( (count = zipInputStream.read(buffer, 0, 4096)) != -1 )
					{
						bufferedOutputStream.write(buffer, 0, count);
						currentProgress += count;
						publishProgress(zipEntryName, currentProgress, totalsize);
					}
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				}
				else
				{
					if(zipEntry.isDirectory())
					{
						file.mkdirs();
					}
					else
					{
						// The parent folders are made first, so files inside folders the archive
						// never lists as separate entries can still be written.
						file.getParentFile().mkdirs();
						byte[] buffer = new byte[4096];
						int count = -1;
						FileOutputStream fileOutputStream = new FileOutputStream(file);
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 4096);
						while( (count = zipInputStream.read(buffer, 0, 4096)) != -1 )
						{
							bufferedOutputStream.write(buffer, 0, count);
						}
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
					}
				}
			}
			zipInputStream.close();
		}catch(Exception e)
		{
			// Any failure stops extraction at the current entry; the entries already written stay
			// on disk.
			e.printStackTrace();
		}
		return null;
	}
}

/**
 * Renders one row per path, reading type, default folder, thumbnails and title state from the
 * enclosing activity. Each row keeps its position as its id and its path as its tag, and clicks,
 * onCreateContextMenu and Move depend on both.
 */
public class UserItemAdapter extends ArrayAdapter<String> {

	private ArrayList<String> records;

	public UserItemAdapter(Context context, int textViewResourceId, ArrayList<String> records) {
		super(context, textViewResourceId, records);
		this.records = records;
	}

	@Override
	public String getItem(int position)
	{
		return super.getItem(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The type comes from the activity's viewTypes rather than records, so the adapter assumes
		// both lists were built together.
		final int recordType = viewTypes.get(position);
		if(recordType > 0)
		{
			if (viewItems.get(position).startsWith("enc") == false) {
				if (viewItems.get(position).contains(".")) {
					String type = viewItems.get(position)
							.substring(viewItems.get(position).toLowerCase()
									.lastIndexOf("."));
					int hashcode = type.hashCode();

				}

			}
		}
		// Reuses convertView when the list recycles a row; the id, tag and click listener are set
		// again below for the new position.
		View v = convertView;
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.file_item, null);
		}		
		TextView fileInfo = (TextView)v.findViewById(R.id.textView2);
		if (recordType > -1)
		{	
			ImageView icon =  (ImageView)v.findViewById(R.id.imageView1);
			TextView title = (TextView) v.findViewById(R.id.textView1);
			// The activity's title view is updated on every bind, showing "Downloads/" at top
			// level or the current folder's last segment.
			TextView directory = (TextView) findViewById(R.id.textViewTitle);
			switch(recordType)
			{
			case 0: //Folder
				if (icon != null)
				{
					if(viewItems.get(position).equals(prefs.getString("defaultFolder", null)) )
					{
						icon.setImageResource(R.drawable.filetype_folder2);
					}
					else
					{
						icon.setImageResource(R.drawable.filetype_folder);
					}
					fileInfo.setText("Folder");
				}
				break;	
			case 1: //File
				if (icon != null)
				{
					String newName = new File(viewItems.get(position)).getName();
					// Encoded names and names without a dot get the generic cabinet icon with no
					// thumbnail lookup.
					if(newName.startsWith("enc") || newName.contains(".") == false)
					{
						icon.setImageResource(R.drawable.cabinet);
					}
					else
					{
						String ext = newName.substring(newName.lastIndexOf(".")).toLowerCase();
						// The cached thumbnail name is the file name up to its last dot, plus
						// ".jpg". For example, "clip.mp4" looks for "clip.jpg" in cacheDir.
						newName = newName.substring(0,newName.lastIndexOf("."))+".jpg";
						File iconfile = new File(cacheDir, newName);
						if(iconfile.exists())
						{
							Bitmap bmp = BitmapFactory.decodeFile(cacheDir + "/" +newName);
							icon.setImageBitmap(bmp);
						}
						else
						{
							// The table is keyed by String.hashCode of the lower-cased extension
							// including its dot.
							Bitmap bmIcon = getTypeIcon(ext.hashCode());
							if(bmIcon != null)
							{
								icon.setImageBitmap(bmIcon);
							}
							else
							{
								icon.setImageResource(R.drawable.filetype_unknown);
							}

						}
					}
				}
				break;
			}
			if(title != null)
				title.setText(new File(viewItems.get(position)).getName());
			if(fileInfo != null)
			{
				if(recordType != 0)
				{
					// Only files show a size; folders keep the "Folder" text set above.
					long filesize  = new File(viewItems.get(position)).length();
					fileInfo.setText(prettyFileSize(filesize, true));
				}
			}
			if(topLevel)
			{
				directory.setText("Downloads/");
			}
			else
				directory.setText("Downloads/" + currentDir.substring(currentDir.lastIndexOf("/")+1));
			v.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// v.getId() is the position set when the row was bound, so it indexes the
					// lists in use at that time.
					if(viewTypes.get(v.getId()) == 1)
					{
						try
						{
							String mimeType = getMimeType(viewItems.get(v.getId()));
							Intent viewIntent = new Intent(Intent.ACTION_VIEW);
							// Zip archives are extracted in place, images open in LocalImageViewer
							// with the path as sourceUrl, and anything else goes to a view intent
							// with the guessed type. A null type or no matching app ends in the
							// catch and its toast.
							if(mimeType.contains("application/zip"))
							{
								showUnzipWindow(viewItems.get(v.getId()));
							}
							else
							{
								if(mimeType.contains("image"))
								{
									Intent localImage = new Intent(NewFileActivity.this, LocalImageViewer.class);
									localImage.putExtra("sourceUrl", viewItems.get(v.getId()));
									try {
										startActivity(localImage);
									} catch (Exception e) {
									}
									
								}
								else
								{
									viewIntent.setDataAndType(Uri.fromFile(new File(viewItems.get(v.getId()))), mimeType);
									startActivity(viewIntent);
								}

							}
						}
						catch(Exception e)
						{
							Toast.makeText(NewFileActivity.this, "No handler for this type of file.", 4000).show();
						}
					}
					else
					{
						openFolder(viewItems.get(v.getId()));

					}

				}
			});

			// Registering each bound row sends its long press to onCreateContextMenu.
			registerForContextMenu(v);
			v.setTag(viewItems.get(position));

			// The id is set last; the click listener and onCreateContextMenu read it as the row's
			// position.
			v.setId(position);
		}
		return v;
	}
}

/**
 * Draws the same rows as UserItemAdapter on the multi_list_item layout, but without click handling
 * or context menu registration. Each row's checkbox takes the row position as its id.
 */
public class MultiSelectItemAdapter extends ArrayAdapter<String> {

	private ArrayList<String> records;

	public MultiSelectItemAdapter(Context context, int textViewResourceId, ArrayList<String> records) {
		super(context, textViewResourceId, records);
		this.records = records;
	}

	@Override
	public String getItem(int position)
	{
		return super.getItem(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int recordType = viewTypes.get(position);
		if(recordType > 0)
		{
			if (viewItems.get(position).startsWith("enc") == false) {
				if (viewItems.get(position).contains(".")) {
					String type = viewItems.get(position)
							.substring(viewItems.get(position).toLowerCase()
									.lastIndexOf("."));
					int hashcode = type.hashCode();

				}

			}
		}
		View v = convertView;
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.multi_list_item, null);
		}		
		TextView fileInfo = (TextView)v.findViewById(R.id.textView2);
		if (recordType > -1)
		{	
			ImageView icon =  (ImageView)v.findViewById(R.id.imageView1);
			TextView title = (TextView) v.findViewById(R.id.textView1);
			TextView directory = (TextView) findViewById(R.id.textViewTitle);
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
			switch(recordType)
			{
			case 0: //Folder
				if (icon != null)
				{
					if(viewItems.get(position).equals(prefs.getString("defaultFolder", null)) )
					{
						icon.setImageResource(R.drawable.filetype_folder2);
					}
					else
					{
						icon.setImageResource(R.drawable.filetype_folder);
					}
					fileInfo.setText("Folder");
				}
				break;	
			case 1: //File
				if (icon != null)
				{
					String newName = new File(viewItems.get(position)).getName();
					if(newName.startsWith("enc") || newName.contains(".") == false)
					{
						icon.setImageResource(R.drawable.cabinet);
					}
					else
					{
						String ext = newName.substring(newName.lastIndexOf(".")).toLowerCase();
						newName = newName.substring(0,newName.lastIndexOf("."))+".jpg";
						File iconfile = new File(cacheDir, newName);
						if(iconfile.exists())
						{
							Bitmap bmp = BitmapFactory.decodeFile(cacheDir + "/" +newName);
							icon.setImageBitmap(bmp);
						}
						else
						{
							Bitmap bmIcon = getTypeIcon(ext.hashCode());
							if(bmIcon != null)
							{
								icon.setImageBitmap(bmIcon);
							}
							else
							{
								icon.setImageResource(R.drawable.filetype_unknown);
							}

						}
					}
				}
				break;
			}
			if(title != null)
				title.setText(new File(viewItems.get(position)).getName());
			if(fileInfo != null)
			{
				if(recordType != 0)
				{
					long filesize  = new File(viewItems.get(position)).length();
					fileInfo.setText(prettyFileSize(filesize, true));
				}
			}
			if(topLevel)
			{
				directory.setText("Downloads/");
			}
			else
				directory.setText("Downloads/" + currentDir.substring(currentDir.lastIndexOf("/")+1));
			if(checkBox != null)
			{
				// The checkbox id equals the row position, the same value the row itself gets
				// below.
				checkBox.setId(position);
			}

			v.setTag(viewItems.get(position));

			v.setId(position);
		}
		return v;
	}



}

}
