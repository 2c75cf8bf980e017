/*
 * Browses a download folder whose path is kept in shared preferences, and shows live progress rows
 * for the downloads held in SimplebrowserActivity.downloadThreads. Directory listings go into two
 * parallel lists: viewItems holds the paths and viewTypes holds 0 for a folder or 1 for a file.
 * UserItemAdapter draws the rows from these lists and gives each row its index as its view id,
 * which is how the click and context-menu handlers find the entry. Context and options menus move,
 * rename, delete, unzip and Base64-rename entries, then rebuild the listing. A static Handler lets
 * the download code ask this activity to add, update or drop progress rows, and thumbnails are
 * written to a hidden .cache folder that the adapter reads.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The current listing is defined by currentDir, viewItems and viewTypes together. Every path that
 * changes one of them rebuilds the other two and sets a new adapter.
 */
public class FileActivity extends Activity {
	LinearLayout container;
	/**
	 * Being static, the handler can be reached without a reference to the activity. It is replaced
	 * each time onCreate runs.
	 */
	public static Handler downloadHandler;
	/**
	 * Static so that other classes can read the download root. It is set from preferences in
	 * setupFileSystem.
	 */
	public static String downloadDir;
	public static String cacheDir = null;
	/**
	 * Shared with UnzipThread, which creates the dialog in onPreExecute and hides it in
	 * onPostExecute.
	 */
	ProgressDialog pd;
	SharedPreferences prefs;
	TextView fileSizeText;
	Context WindowContext;
	/**
	 * Absolute paths of the entries shown, folders first. viewTypes holds 0 for a folder and 1 for
	 * a file at the same index, so both lists must always have the same length.
	 */
	ArrayList<String> viewItems;
	ArrayList<Integer> viewTypes;
	LinearLayout downloadSlots;
	/**
	 * Filled only by initMethod. invokeMethod needs it to be set first.
	 */
	Method thumbnailUtils;
	private String directoryName;
	/**
	 * Index into viewItems of the row whose context menu is open. onCreateContextMenu sets it from
	 * the row's view id.
	 */
	private int currentItem;
	private String currentDir = "";
	/**
	 * True below FROYO. refreshThumbs then makes no video thumbnails.
	 */
	private boolean isLegacy = false;
	/**
	 * True while currentDir is the download root. Back then finishes the activity instead of going
	 * up a level.
	 */
	private boolean topLevel = true;
	private boolean multipleChoice = false;
	private ListView listView;
	private int currentIndex;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On platforms that have an action bar it is hidden. If the bar is missing, the call
		// throws inside the try and the error is ignored.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			try {
				ActionBar actionBar = getActionBar();
				actionBar.hide();
			} catch (Exception e) {}
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This must run before the listing below, because it is what sets currentDir. Without it,
		// the listing would read the empty path.
		setupFileSystem();
		// Fullscreen is the default when the preference has never been set.
		if (prefs.getBoolean("fullscreen", true)) {
			getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
					LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.file_layout);
		fileSizeText = (TextView) findViewById(R.id.textViewFileSize);
		downloadSlots = (LinearLayout) findViewById(R.id.downloadslots);
		WindowContext = this;
		downloadHandler = new Handler() {
			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// An arg1 above 1 is taken as a download id, and that download's row is removed. A
				// value of 0 or 1 makes the rows sync with the map instead.
				if (msg.arg1 > 1) {
					downloadSlots.removeView(downloadSlots
							.findViewById(msg.arg1));
				} else
					updateDownloads();
			}
		};
		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		viewItems = new ArrayList<String>();
		viewTypes = new ArrayList<Integer>();
		// Names starting with a dot are left out. A null listing, such as a missing folder, gives
		// an empty list.
		File[] allFiles = new File(currentDir).listFiles();
		for (int i = 0; allFiles != null && i < allFiles.length; i++) {
			if (!allFiles[i].getName().startsWith(".")) {
				if (allFiles[i].isFile()) {
					files.add(allFiles[i].getAbsolutePath());
				} else {
					folders.add(allFiles[i].getAbsolutePath());
				}
			}
		}
		// Sorting is plain String order on absolute paths, so it is case-sensitive. For example, a
		// folder named B sorts before one named a.
		java.util.Collections.sort(folders);
		java.util.Collections.sort(files);
		for (int i = 0; i < folders.size(); i++) {
			viewItems.add(folders.get(i));
			viewTypes.add(0);
		}
		for (int i = 0; i < files.size(); i++) {
			viewItems.add(files.get(i));
			viewTypes.add(1);
		}
		listView = (ListView) findViewById(R.id.list);
		UserItemAdapter adapter = new UserItemAdapter(this, R.layout.file_item,
				viewItems);
		listView.setAdapter(adapter);
		TextView dirTitle = (TextView) findViewById(R.id.textViewTitle);
		// The title shows the last path segment only. For example, a path ending in
		// /Flash-Downloads shows Flash-Downloads.
		dirTitle.setText(currentDir.substring(currentDir.lastIndexOf("/") + 1));
		if (allFiles != null) {
			// At startup, fast scroll is only turned on above 50 entries. openFolder and refresh
			// always turn it on.
			if (allFiles.length > 50) {
				listView.setFastScrollEnabled(true);
			}
		}
		isLegacy = checkVersion();
		updateStats(fileSizeText, downloadDir);
	}

	/**
	 * Counts only regular, non-hidden files directly in dirPath. Subfolders and their contents add
	 * nothing, and a missing folder gives 0 Files.
	 */
	static void updateStats(TextView textView, String dirPath) {
		File[] files = new File(dirPath).listFiles();
		long totalSize = 0;
		int totalFiles = 0;
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && !files[i].getName().startsWith(".")) {
				totalSize += files[i].length();
				totalFiles++;
			}
		}
		// Sizes use decimal units here. For example, three files totalling 1,500,000 bytes show as
		// "3 Files" and "1.5 MB", separated by a tab.
		textView.setText(totalFiles + " Files\t" + prettyFileSize(totalSize, true));
	}

	private void setupFileSystem() {
		// A missing downloadDir preference marks a first run. Only then are the default folders
		// created and both preference keys written.
		downloadDir = prefs.getString("downloadDir", null);
		if (downloadDir == null) {
			downloadDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/data/Flash-Downloads";
			new File(downloadDir).mkdirs();
			new File(downloadDir, ".cache").mkdir();
			SharedPreferences.Editor editor = prefs.edit();
			// defaultFolder starts as the download root too. The adapter and context menu compare
			// folder paths against it.
			editor.putString("defaultFolder", downloadDir);
			editor.putString("downloadDir", downloadDir);
			editor.commit();
		}
		// The cache folder is recreated whenever it is missing, because both thumbnail writing and
		// the adapter expect it to exist.
		cacheDir = new File(downloadDir, ".cache").getAbsolutePath();
		if (!new File(cacheDir).exists()) {
			new File(cacheDir).mkdir();
		}
		// A .nomedia file is created only when hideMedia is on. Turning the option off later does
		// not remove the file.
		if (prefs.getBoolean("hideMedia", false)) {
			if (!new File(downloadDir, ".nomedia").exists()) {
				try {
					new File(downloadDir, ".nomedia").createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Every call resets the view to the download root.
		currentDir = downloadDir;
		topLevel = true;
	}

	/**
	 * Runs from the handler. Nothing happens while the window is not active.
	 */
	public void updateDownloads() {
		if (getWindow().isActive() == true) {
			// Rows are built for downloads that have none yet, then the figures of all rows are
			// updated.
			if (SimplebrowserActivity.downloadThreads.size() > downloadSlots
					.getChildCount()) {
				setupDownloadViews();
			}
			updateDownloadStats();
		}
	}

	/**
	 * Adds one progress row per map entry that has no row yet. A row is matched by its view id,
	 * which is the download's map key.
	 */
	public void setupDownloadViews() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Iterator<Map.Entry<Integer, SimplebrowserActivity.DownloadItem>> it = SimplebrowserActivity.downloadThreads.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, SimplebrowserActivity.DownloadItem> pairs = it.next();
			int id = pairs.getKey();
			if (downloadSlots.findViewById(id) != null)
				continue;
			SimplebrowserActivity.DownloadItem thisItem = pairs.getValue();
			View newView = inflater.inflate(R.layout.download_item_layout,
					null);
			ProgressBar bar = (ProgressBar) newView
					.findViewById(R.id.progressBar1);
			bar.setMax(100);
			bar.setProgress(0);
			ImageView cancel = (ImageView) newView
					.findViewById(R.id.imageView1);
			// The cancel icon carries the same id as its row. The click handler reads it back to
			// find the download.
			cancel.setId(id);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int id = v.getId();
					if (downloadSlots.findViewById(id) != null) {
						SimplebrowserActivity.DownloadItem item = SimplebrowserActivity.downloadThreads
								.get(id);
						if (item != null) {
							// Cancelling only marks the item; updateDownloadStats later removes its
							// slot and map entry.
							item.setStatus(SimplebrowserActivity.DownloadStatus.STATUS_CANCEL);
							// The item is stored back under the same key, so the map holds the
							// status change.
							SimplebrowserActivity.downloadThreads.put(id, item);
							Toast.makeText(FileActivity.this,
									"Cancelling... Please Wait",
									Toast.LENGTH_LONG).show();
						} else {
							// The download is already gone from the map, so only the leftover row
							// is removed.
							downloadSlots.removeView(downloadSlots
									.findViewById(id));
						}
					}

				}
			});
			TextView fileNameTextView = (TextView) newView
					.findViewById(R.id.textView1);
			TextView filePercentTextView = (TextView) newView
					.findViewById(R.id.textView2);
			TextView fileCurrentTextView = (TextView) newView
					.findViewById(R.id.textView3);
			newView.setId(id);
			String filename = new File(thisItem.fileName).getName();
			// Long names are cut to their last 20 characters. For example, a 45-character name
			// shows only its final 20.
			if (filename.length() > 40) {
				filename = filename.substring(filename.length() - 20);
			}
			fileNameTextView.setText(filename);
			// The first text shows the raw byte count. updateDownloadStats later replaces it with
			// formatted sizes.
			fileCurrentTextView.setText("(0 Of " + thisItem.tSize + ")");
			filePercentTextView.setText("0%");
			downloadSlots.addView(newView);
		}
	}

	/**
	 * Walks the shared map and updates or removes rows by status. Any exception, such as a missing
	 * row for an in-progress item, silently ends the pass.
	 */
	public void updateDownloadStats() {
		try {
			Iterator<Map.Entry<Integer, SimplebrowserActivity.DownloadItem>> it = SimplebrowserActivity.downloadThreads.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, SimplebrowserActivity.DownloadItem> pairs = it.next();
				SimplebrowserActivity.DownloadItem thisItem = pairs.getValue();
				int id;
				// In progress refreshes the row's figures, while finished, failed and cancelled each
				// remove both the slot and the map entry. Other values leave the row unchanged.
				switch (thisItem.getStatus()) {
					case SimplebrowserActivity.DownloadStatus.STATUS_INPROGRESS :
						int percent = updatePercentage(thisItem.cSize,
								thisItem.tSize);
						View thisView = downloadSlots
								.findViewById(thisItem.ID);
						TextView filePercentTextView = (TextView) thisView
								.findViewById(R.id.textView2);
						TextView fileCurrentTextView = (TextView) thisView
								.findViewById(R.id.textView3);
						ProgressBar bar = (ProgressBar) thisView
								.findViewById(R.id.progressBar1);
						filePercentTextView.setText(String.valueOf(percent)
								+ "%");
						fileCurrentTextView.setText("("
								+ prettyFileSize(thisItem.cSize, true) + " Of "
								+ prettyFileSize(thisItem.tSize, true) + ")");
						bar.setProgress(percent);
						break;
					case SimplebrowserActivity.DownloadStatus.STATUS_FINISHED :
						id = thisItem.ID;
						downloadSlots.removeView(downloadSlots
								.findViewById(id));
						SimplebrowserActivity.downloadThreads.remove(id);
						break;
					case SimplebrowserActivity.DownloadStatus.STATUS_FAIL :
						id = thisItem.ID;
						downloadSlots.removeView(downloadSlots
								.findViewById(id));
						SimplebrowserActivity.downloadThreads.remove(id);
						break;
					case SimplebrowserActivity.DownloadStatus.STATUS_CANCEL :
						id = thisItem.ID;
						SimplebrowserActivity.downloadThreads.remove(id);
						downloadSlots.removeView(downloadSlots
								.findViewById(id));
						break;
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * The percentage is worked out in long arithmetic, so it truncates before the float
	 * conversion. For example, 512 of 2048 gives 25, and 2 of 3 gives 66.
	 */
	public int updatePercentage(int current, int total) {
		long cur = current;
		long tot = total;
		float result = (100 * cur) / (tot);
		return (int) result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Extracts the archive into the folder that holds it, showing a progress dialog while it runs.
	 */
	public void showUnzipWindow(String filepath) {
		new UnzipThread(filepath).execute();
	}

	/**
	 * Returns the text from the last dot, cut at the first ? or %. For example, clip.mp4?x=1 gives
	 * .mp4. A string with no dot makes substring throw.
	 */
	private String fileExt(String url) {
		String ext = url.substring((url.lastIndexOf(".")));
		if (ext.indexOf("?") > -1) {
			ext = ext.substring(0, ext.indexOf("?"));
		}
		if (ext.indexOf("%") > -1) {
			ext = ext.substring(0, ext.indexOf("%"));
		}
		return ext;
	}

	// hashcode is the hash of the file extension including its leading dot
	private Bitmap getTypeIcon(int hashcode) {
		Bitmap bm = null;
		// The case groups match those in getMimeType, so the icon and the opening type agree. A
		// new extension must be added to both. An unmatched hash returns null, and the adapter
		// then shows the unknown icon.
		switch (hashcode) {
			case 1422702 :
			case 1467270 :
			case 1467366 :
			case 1471874 :
			case 1476865 :
			case 1478659 :
			case 1478694 :
			case 1478710 :
			case 1488242 :
			case 46127303 :
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.filetype_video);
				break;

			case 1470026 :
			case 1481220 :
			case 1483638 :
			case 1485698 :
			case 1489193 :
			case 45570926 :
			case 45695193 :
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.filetype_doctype);
				break;

			case 1468055 :
			case 1472726 :
			case 1475827 :
			case 1481531 :
			case 45750678 :
			case 46041891 :
			case 46127306 :
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.filetype_image);
				break;

			case 47330 :
			case 1422687 :
			case 1466730 :
			case 1466960 :
			case 1478658 :
			case 1487870 :
			case 1488221 :
			case 45475862 :
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.filetype_audio);
				break;

			case 1483061 :
			case 1490995 :
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.filetype_zip);
				break;
		}
		return bm;
	}

	/**
	 * Only the MEDIA_MOUNTED state counts as available. A read-only mount or an exception gives
	 * false.
	 */
	private boolean storageAvailable() {
		boolean available = false;
		try {
			String result = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(result)) {
				available = true;
			}
		} catch (Exception e) {

		}
		return available;
	}

	private void openFolder(String folderPath) {
		// The top-level test is an exact string match against downloadDir. Only folders below the
		// root get their own title here.
		if (folderPath.equals(downloadDir)) {
			topLevel = true;
		} else {
			topLevel = false;
			TextView title = (TextView) findViewById(R.id.textViewTitle);
			title.setText(folderPath.substring(folderPath.lastIndexOf("/") + 1));
		}
		currentDir = folderPath;
		// The lists are cleared in place and refilled with the same ordering rules that onCreate
		// uses.
		viewItems.clear();
		viewTypes.clear();
		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		File[] allFiles = new File(folderPath).listFiles();
		for (int i = 0; allFiles != null && i < allFiles.length; i++) {
			if (!allFiles[i].getName().startsWith(".")) {
				if (allFiles[i].isFile()) {
					files.add(allFiles[i].getAbsolutePath());
				} else {
					folders.add(allFiles[i].getAbsolutePath());
				}
			}
		}
		java.util.Collections.sort(folders);
		java.util.Collections.sort(files);
		for (int i = 0; i < folders.size(); i++) {
			viewItems.add(folders.get(i));
			viewTypes.add(0);
		}
		for (int i = 0; i < files.size(); i++) {
			viewItems.add(files.get(i));
			viewTypes.add(1);
		}
		ListView listView = (ListView) findViewById(R.id.list);
		UserItemAdapter adapter = new UserItemAdapter(this, R.layout.file_item,
				viewItems);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);
		// The file count and size shown follow the folder being viewed.
		updateStats(fileSizeText, currentDir);
	}

	/**
	 * Back first leaves multiple-choice mode. Then it goes up one folder, or finishes the activity
	 * when at the root.
	 */
	public void onBackPressed() {
		if (multipleChoice) {
			multipleChoice = false;
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
		if (!topLevel) {
			// The parent path is opened. openFolder marks topLevel again once that path equals
			// downloadDir.
			String parent = new File(currentDir).getParent();
			openFolder(parent);
		} else
			finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_menu, menu);
		// At the root, currentDir is reset to downloadDir whenever the menu is created.
		if (topLevel) {
			currentDir = downloadDir;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.file_refresh_menu_item :
				refreshThumbs();
				break;
			case R.id.new_folder_menu_item :
				final Dialog dialog = new Dialog(
						FileActivity.this);
				dialog.setContentView(R.layout.new_folder_dialog);
				dialog.setCanceledOnTouchOutside(true);
				final Button okButton = (Button) dialog
						.findViewById(R.id.button1);
				final EditText newText = (EditText) dialog
						.findViewById(R.id.editText1);
				// Sets sentence capitalisation as the only input-type flag.
				newText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				// A key event on the button runs the same create step as a click.
				okButton.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						String entry = newText.getText().toString();
						// An empty entry or a single space is rejected. Anything else is trimmed
						// and created under currentDir.
						if ((entry.length() > 0) && (!entry.equals(" "))) {
							entry = entry.trim();
							File newFolder = new File(currentDir, entry);
							try {
								// mkdirs also creates intermediate folders if the name contains
								// slashes. A false result is not checked, so the dialog closes
								// either way.
								newFolder.mkdirs();
								dialog.dismiss();
								refresh();
							} catch (Exception e) {}
						}
						return false;
					}
				});
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String entry = newText.getText().toString();
						if ((entry.length() > 0) && (!entry.equals(" "))) {
							entry = entry.trim();
							File newFolder = new File(currentDir, entry);
							try {
								newFolder.mkdirs();
								dialog.dismiss();
								refresh();
							} catch (Exception e) {}
						}
					}
				});
				newText.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Enter submits the name.
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							String entry = newText.getText().toString();
							if ((entry.length() > 0) && (!entry.equals(" "))) {
								entry = entry.trim();
								File newFolder = new File(currentDir, entry);
								try {
									newFolder.mkdirs();
									dialog.dismiss();
									refresh();
								} catch (Exception e) {}
							}
							// Enter is consumed here so the field does not handle it further.
							return true;
						}
						return false;
					}
				});
				dialog.show();
				break;
			case R.id.encrypt_menu_item :
				// Renames every regular file in the current folder, then reloads the list.
				encodeAllFiles(currentDir);
				refresh();
				break;
			case R.id.decrypt_menu_item :
				decodeAllFiles(currentDir);
				refresh();
				break;
		}
		return true;
	}

	/**
	 * Rebuilds the listing for currentDir with new list objects. Unlike openFolder, it leaves the
	 * title and size figures unchanged.
	 */
	private void refresh() {
		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		viewItems = new ArrayList<String>();
		viewTypes = new ArrayList<Integer>();
		File[] allFiles = new File(currentDir).listFiles();
		for (int i = 0; allFiles != null && i < allFiles.length; i++) {
			if (!allFiles[i].getName().startsWith(".")) {
				if (allFiles[i].isFile()) {
					files.add(allFiles[i].getAbsolutePath());
				} else {
					folders.add(allFiles[i].getAbsolutePath());
				}
			}
		}
		java.util.Collections.sort(folders);
		java.util.Collections.sort(files);
		for (int i = 0; i < folders.size(); i++) {
			viewItems.add(folders.get(i));
			viewTypes.add(0);
		}
		for (int i = 0; i < files.size(); i++) {
			viewItems.add(files.get(i));
			viewTypes.add(1);
		}
		listView = (ListView) findViewById(R.id.list);
		UserItemAdapter adapter = new UserItemAdapter(this, R.layout.file_item,
				viewItems);
		listView.setAdapter(adapter);
		// Forces visible rows to redraw, so icons from new thumbnails show.
		listView.invalidateViews();
		listView.setFastScrollEnabled(true);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		ArrayList<String> folderNames = getFolderNames();
		// A title that matches a root-level folder name, or "../", is a Move submenu choice.
		if (folderNames.contains(item.getTitle()) || item.getTitle() == "../") {
			File original = new File(viewItems.get(currentItem));
			File newFile;
			// Move targets always sit under downloadDir, whatever folder is being viewed. For
			// example, "../" moves the file directly into downloadDir, and Music moves it into
			// downloadDir/Music.
			if (item.getTitle() == "../")
				newFile = new File(downloadDir + "/" + original.getName());
			else
				newFile = new File(downloadDir + "/" + item.getTitle() + "/"
						+ original.getName());
			try {
				// The boolean result of renameTo is ignored, and the list is reloaded either way.
				original.renameTo(newFile);
				refresh();
			} catch (Exception e) {}
			return true;

		} else {
			switch (viewTypes.get(currentItem)) {
				case 0 :
					if (item.getTitle() == "Delete") {
						deleteFolder(viewItems.get(currentItem));
						return true;
					} else if (item.getTitle() == "Set As Default") {
						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("defaultFolder",
								viewItems.get(currentItem));
						editor.commit();
						refresh();
						return true;
					} else if (item.getTitle() == "Remove As Default") {
						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = settings.edit();
						// Clearing the default stores the download root rather than removing the
						// key.
						editor.putString("defaultFolder", downloadDir);
						editor.commit();
						refresh();
						return true;
					}
					// any other title is handled like a file item
				case 1 :
					if (item.getTitle() == "Unzip") {
						try {
							new UnzipThread(viewItems.get(currentItem))
									.execute();
						} catch (Exception e) {}
					} else if (item.getTitle() == "Open With ...") {
						openWith(viewItems.get(currentItem));
					} else if (item.getTitle() == "Delete") {
						try {
							File thisfile = new File(viewItems
									.get(currentItem));
							thisfile.delete();
							refresh();
						} catch (Exception e) {}
					} else if (item.getTitle() == "Encrypt") {
						String filepath = viewItems.get(currentItem);
						// Names already starting with enc are left alone, so a file is not encoded
						// twice.
						if (new File(filepath).getName().startsWith("enc") == false) {
							encodeFile(filepath);
							refresh();
						}
					} else if (item.getTitle() == "Decrypt") {
						String filepath = viewItems.get(currentItem);
						// Only names with the enc prefix are decoded. The three-character prefix
						// is stripped in decodeFile.
						if (new File(filepath).getName().startsWith("enc") == true) {
							decodeFile(filepath);
							refresh();
						}
					} else if (item.getTitle() == "Rename") {
						final Dialog dialog = new Dialog(
								FileActivity.this);
						dialog.setContentView(R.layout.rename_file_dialog);
						dialog.setCanceledOnTouchOutside(true);
						final Button okButton = (Button) dialog
								.findViewById(R.id.button1);
						final EditText newText = (EditText) dialog
								.findViewById(R.id.editText1);
						newText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
						newText.setOnKeyListener(new View.OnKeyListener() {
							public boolean onKey(View v, int keyCode,
									KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_ENTER) {
									// Enter runs the OK button's handler so both paths share one
									// rename step.
									okButton.performClick();
								}
								return false;
							}
						});
						okButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								String entry = newText.getText().toString();
								if ((entry.length() > 0) && (!entry.equals(" "))) {
									entry = entry.trim();
									// The extension from the last dot of the old name is appended
									// to the typed name. For example, renaming clip.mp4 to holiday
									// gives holiday.mp4. A name without a dot adds nothing.
									String ext = new File(viewItems.get(currentItem)).getName();
									ext = ext.contains(".") ? ext.substring(ext
											.lastIndexOf(".")) : "";
									File original = new File(viewItems
											.get(currentItem));
									String originalPath = original
											.getAbsolutePath();
									originalPath = originalPath.substring(0,
											originalPath.lastIndexOf("/"))
											+ "/";
									File newFile = new File(originalPath
											+ newText.getText().toString()
											+ ext);
									try {
										original.renameTo(newFile);
									} catch (Exception e) {}
									dialog.dismiss();
									refresh();
								}
							}
						});
						dialog.show();
					}
					return true;

			}
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The row's view id is its position in viewItems, set in getView.
		currentItem = v.getId();
		if (viewTypes.get(currentItem) == 1) {
			menu.add(0, v.getId(), 0, "Open With ...");
			menu.add(0, v.getId(), 0, "Rename");
			menu.add(0, v.getId(), 0, "Delete");
			// Move entries use ids from 10 up: 10 for "../" and 11 onwards for each root-level
			// folder, in listing order.
			SubMenu sub = menu.addSubMenu(0, 1, 0, "Move");
			if (viewItems.get(currentItem).toLowerCase().endsWith(".zip")) {
				menu.add(0, v.getId(), 0, "Unzip");
			}
			int itemidcounter = 10;
			ArrayList<String> folderNames = getFolderNames();
			sub.add(0, itemidcounter, 0, "../");
			for (int i = 0; i < folderNames.size(); i++) {
				itemidcounter++;
				sub.add(0, itemidcounter, 0, folderNames.get(i));
			}
			// The row's tag holds its full path, set in getView.
			String filename = new File(v.getTag().toString()).getName();
			// Base64 output contains no dot, so a dotless name with the enc prefix is treated as
			// encoded. Any other name gets Encrypt.
			if (filename.contains(".") == false
					&& filename.startsWith("enc") == true) {
				menu.add(0, v.getId(), 0, "Decrypt");
			} else {
				menu.add(0, v.getId(), 0, "Encrypt");
			}
		} else {
			// The folder that is the current default is offered Remove As Default instead of Set
			// As Default.
			if (viewItems.get(currentItem).equals(
					prefs.getString("defaultFolder", null))) {
				menu.add(0, v.getId(), 0, "Delete");
				menu.add(0, v.getId(), 0, "Remove As Default");
			} else {
				menu.add(0, v.getId(), 0, "Delete");
				menu.add(0, v.getId(), 0, "Set As Default");
			}
		}
	}

	/**
	 * Lists non-hidden folder names directly under downloadDir only, in the order listFiles
	 * returns them. These become the Move targets.
	 */
	private ArrayList<String> getFolderNames() {
		ArrayList<String> result = new ArrayList<String>();
		File[] folders = new File(downloadDir).listFiles();
		for (int i = 0; i < folders.length; i++) {
			if (folders[i].isDirectory()
					&& !folders[i].getName().startsWith(".")) {
				String fname = folders[i].getName();
				fname = fname.substring(fname.lastIndexOf("/") + 1);
				result.add(fname);
			}
		}
		return result;
	}

	/**
	 * Deletes the folder's direct children, then the folder itself. File.delete removes only empty
	 * folders, so a non-empty subfolder stays, and then so does this folder.
	 */
	private void deleteFolder(String folderpath) {
		try {
			File folderdir = new File(folderpath);
			File[] folderfiles = folderdir.listFiles();
			for (int i = 0; i < folderfiles.length; i++) {
				try {
					folderfiles[i].delete();
				} catch (Exception e) {}

			}
			folderdir.delete();
		} catch (Exception e) {}
		refresh();
	}

	/**
	 * Reverses encodeFile. The text after the three-character enc prefix is Base64-decoded, turned
	 * into a string with the platform charset, and used as the new name in the same folder.
	 * Failures are ignored.
	 */
	protected void decodeFile(String filepath) {
		try {
			File original = new File(filepath);
			String decodedName = new String(Base64.decode(original.getName()
					.substring(3)));
			String originalPath = original.getAbsolutePath();
			originalPath = originalPath.substring(0,
					originalPath.lastIndexOf("/"));
			if (originalPath.endsWith("/") == false)
				originalPath = originalPath + "/";
			File newFile = new File(originalPath + decodedName);
			original.renameTo(newFile);
		} catch (Exception e) {}

	}

	protected void encodeFile(String filepath) {
		try {
			File original = new File(filepath);
			// The new name is enc followed by the Base64 of the name's bytes. For example, a.txt
			// becomes encYS50eHQ=.
			String encodedName = "enc"
					+ Base64.encodeBytes(original.getName().getBytes());
			String originalPath = original.getAbsolutePath();
			originalPath = originalPath.substring(0,
					originalPath.lastIndexOf("/"));
			if (originalPath.endsWith("/") == false)
				originalPath = originalPath + "/";
			File newFile = new File(originalPath + encodedName);
			original.renameTo(newFile);
		} catch (Exception e) {}
	}

	/**
	 * As on the context-menu path, names that already carry the "enc" prefix are skipped. Every
	 * other regular file directly in dirPath is renamed, hidden ones included.
	 */
	protected void encodeAllFiles(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && !files[i].getName().startsWith("enc")) {
				encodeFile(files[i].getAbsolutePath());
			}
		}
	}

	/**
	 * Unlike the context menu, which offers Decrypt only for dotless names, this decodes every
	 * regular file in dirPath whose name starts with enc.
	 */
	protected void decodeAllFiles(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().startsWith("enc")) {
				decodeFile(files[i].getAbsolutePath());
			}
		}
	}

	/**
	 * True only below FROYO.
	 */
	private boolean checkVersion() {
		boolean legacy = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			legacy = true;
		}
		return legacy;
	}

	@SuppressWarnings("unused")
	private void getVideoThumb(String filepath) {
		Bitmap bm = getVideoFrame(filepath);
		if (bm != null) {
			saveBitmap(bm, filepath);
		}

	}

	@SuppressWarnings("rawtypes")
	private boolean initMethod() {
		boolean success = false;
		try {
			Class[] partypes = new Class[2];
			partypes[0] = String.class;
			partypes[1] = int.class;
			thumbnailUtils = Class.forName("android.media.ThumbnailUtils")
					.getMethod("createVideoThumbnail", partypes);
			if (thumbnailUtils != null) {
				success = true;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
		return success;
	}

	@SuppressWarnings("unused")
	private Bitmap invokeMethod(String filepath) {
		Bitmap bm = null;
		try {
			Object[] arglist = new Object[2];
			arglist[0] = new String(filepath);
			arglist[1] = new Integer(1);
			Object result = thumbnailUtils.invoke(null, arglist);
			if (result != null) {
				bm = (Bitmap) result;
			}
		} catch (Exception e) {}

		return bm;
	}

	/**
	 * The cache name is the file name up to its last dot plus .jpg, which is the name the adapter
	 * looks up. The bitmap itself is compressed as PNG.
	 */
	private void saveBitmap(Bitmap bm, String filepath) {
		String cachePath = downloadDir + "/.cache";
		File original = new File(filepath);
		String originalname = original.getName();
		String ext = originalname
				.substring(originalname.lastIndexOf("."));
		originalname = originalname.substring(0,
				originalname.lastIndexOf("."));
		String newPath = cachePath + "/" + originalname + ".jpg";
		try {
			FileOutputStream out = new FileOutputStream(newPath);
			bm.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		} catch (Exception e) {}

	}

	@SuppressLint("NewApi")
	private Bitmap getVideoFrame(String uri) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		if (uri.toLowerCase().endsWith(".flv") == false) {
			try {
				retriever.setDataSource(uri);
				bitmap = retriever.getFrameAtTime();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			} finally {
				try {
					retriever.release();
				} catch (Exception ex) {}
			}
		}
		return bitmap;
	}

	/**
	 * Opens the system chooser for the file with the type from getMimeType. Any exception, such as
	 * no matching app, is ignored.
	 */
	private void openWith(String url) {
		try {
			Intent launchIntent = new Intent(Intent.ACTION_VIEW);
			String mimeType = getMimeType(url);
			launchIntent.setDataAndType(Uri.fromFile(new File(url)), mimeType);
			startActivity(Intent.createChooser(launchIntent, "Open With"));
		} catch (Exception e) {}
	}

	/**
	 * Makes thumbnails only for files in currentDir that have no cached .jpg yet. The list is
	 * reloaded once at the end if anything was attempted.
	 */
	private void refreshThumbs() {
		boolean changes = false;
		try {
			File[] files = new File(currentDir).listFiles();
			for (int i = 0; i < files.length; i++) {
				try {
					if (files[i].isFile()) {
						String filename = files[i].getName();
						// The thumbnail name is the file name up to its last dot plus ".jpg". A
						// name with no dot makes substring throw, and the per-file catch skips
						// that file.
						if (filename.startsWith(".") == false) {
							filename = filename.substring(0,
									filename.lastIndexOf("."));
							// check for jpg...
							if (!new File(cacheDir, filename + ".jpg").exists()) {
								String mimeType = getMimeType(files[i]
										.getName());
								// A null MIME type makes contains throw here. The per-file catch
								// then skips that file.
								if ((!isLegacy)
										&& (mimeType.contains("video/"))) {
									getVideoThumb(files[i].getAbsolutePath());
									// This is marked as a change even when no frame was saved, so
									// the list still reloads.
									changes = true;
								} else if (mimeType.contains("image/")) {
									String baseName = files[i].getName();
									baseName = baseName.substring(0,
											baseName.lastIndexOf("."));
									Bitmap bm = getImageThumb(files[i]
											.getAbsolutePath());

									if (bm != null) {
										try {
											// Image thumbnails are written as JPEG at quality 85,
											// under the same base name the adapter looks for.
											FileOutputStream out = new FileOutputStream(
													cacheDir + "/" + baseName
															+ ".jpg");
											bm.compress(
													Bitmap.CompressFormat.JPEG,
													85, out);
											out.close();
										} catch (Exception ex) {}
										changes = true;
									}
								}
							}
						}
					}

				} catch (Exception e) {}

			}
		} catch (Exception e) {}

		if (changes == true)
			refresh();
	}

	/**
	 * First reads only the bounds, then decodes with a sample size that brings the larger side
	 * down to about 96 pixels.
	 */
	private Bitmap getImageThumb(String uri) {
		File image = new File(uri);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), bounds);
		// A size of -1 means the file could not be read as an image, so no thumbnail is made.
		if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
			return null;

		int maxDimension = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
				: bounds.outWidth;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// For example, 4000 by 3000 gives 41. The decoder rounds this down to a power of two, 32,
		// giving about 125 by 94. Images under 96 pixels give 0, which decodes at full size.
		opts.inSampleSize = maxDimension / 96;
		return BitmapFactory.decodeFile(image.getPath(), opts);
	}

	/**
	 * si chooses 1000-based units with k prefixes, or 1024-based units with Ki-style prefixes.
	 */
	public static String prettyFileSize(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		// The exponent picks the prefix. For example, 1536 with si gives exponent 1 and "1.5 kB",
		// and without si gives "1.5 KiB". Values below the unit print as bytes, such as "0 B".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Maps a path to a MIME type by the hash of its extension, using the same groups as
	 * getTypeIcon. Unknown extensions, names with no dot and archive names matching neither name
	 * test give null.
	 */
	private String getMimeType(String url) {
		String s = null;
		try {
			// hash of the lower-cased file extension including its leading dot
			int hashcode = url.substring((url.lastIndexOf("."))).toLowerCase()
					.hashCode();
			// The subtype is the text after the last dot, lower-cased. So a name in the image
			// group gives image/ followed by that text.
			String ext = url.substring(url.lastIndexOf(".") + 1)
					.toLowerCase();
			switch (hashcode) {
				case 1422702 :
				case 1467270 :
				case 1467366 :
				case 1471874 :
				case 1476865 :
				case 1478659 :
				case 1478694 :
				case 1478710 :
				case 1488242 :
				case 46127303 :
					s = "video/" + ext;
					break;

				case 1468055 :
				case 1472726 :
				case 1475827 :
				case 1481531 :
				case 45750678 :
				case 46041891 :
				case 46127306 :
					s = "image/" + ext;
					break;

				case 1470026 :
				case 1481220 :
				case 1483638 :
				case 1485698 :
				case 1489193 :
				case 45570926 :
				case 45695193 :
					// In the document group, names whose extension contains pdf get an application
					// type. All others get a text type.
					if (ext.contains("pdf"))
						s = "application/" + ext;
					else
						s = "text/" + ext;
					break;

				case 1483061 :
				case 1490995 :
					// Archive names are told apart by searching the whole lower-cased path. A path
					// that contains neither name leaves the result null.
					if (url.toLowerCase().contains(".rar"))
						s = "application/x-rar-compressed";
					else if (url.toLowerCase().contains(".zip"))
						s = "application/zip";
					break;

				case 47330 :
				case 1422687 :
				case 1466730 :
				case 1466960 :
				case 1478658 :
				case 1487870 :
				case 1488221 :
				case 45475862 :
					// Every audio extension maps to the audio wildcard, not a specific subtype.
					s = "audio/*";
					break;
			}

		} catch (Exception e) {}

		return s;

	}

	/**
	 * Extracts a zip on a background thread into the folder that holds it. Progress is sent to the
	 * shared ProgressDialog.
	 */
	class UnzipThread extends AsyncTask<Object, Object, Object> {
		String savepath;
		String filepath;
		int currentProgress = 0;

		public UnzipThread(String path) {
			super();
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
			// The target is the zip's own folder. For example, /x/Files/a.zip extracts into
			// /x/Files.
			savepath = filepath.substring(0, filepath.lastIndexOf("/"));
			pd = new ProgressDialog(FileActivity.this);
			pd.setMax(100);
			pd.setTitle("Unzipping...");
			pd.setProgress(0);
			pd.show();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			String name = (String) values[0];
			int progress = (Integer) values[1];
			int maxSize = (Integer) values[2];
			pd.setMessage(name);
			// The percentage of the current entry, from bytes written and the entry size. For
			// example, 2048 of 8192 shows 25.
			float current = (progress * 100f) / maxSize;
			pd.setProgress((int) current);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// open zip file
				FileInputStream fileInputStream = new FileInputStream(filepath);
				ZipInputStream zipInputStream = new ZipInputStream(
						new BufferedInputStream(fileInputStream));
				ZipEntry zipEntry = null;
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {
					// holds the entry name
					String zipEntryName = zipEntry.getName();
					// The trailing slash is needed before joining the entry name onto the target
					// folder.
					if (savepath.endsWith("/") == false) {
						savepath += "/";
					}
					File file = new File(savepath + zipEntryName);
					// The canonical paths are compared so that an entry resolving outside
					// savepath, for example through ../ parts, is skipped and not written.
					String canonicalBase = new File(savepath).getCanonicalPath()
							+ File.separator;
					if (!file.getCanonicalPath().startsWith(canonicalBase)) {
						continue;
					}
					// An existing file at the target is deleted and rewritten. Only this branch
					// publishes progress, as the bytes written so far of this entry.
					if (file.exists()) {
						file.delete();
						// extract files
						final int BUFFER = 4096;
						int count = 0;
						byte[] buffer = new byte[BUFFER];
						FileOutputStream fileOutputStream = new FileOutputStream(
								file);
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
								fileOutputStream, BUFFER);
						// The entry size comes from the zip headers and is narrowed to int for the
						// progress figures.
						int totalsize = (int) zipEntry.getSize();
						currentProgress = 0;
						while ((count = zipInputStream
								.read(buffer, 0, BUFFER)) != -1) {
							bufferedOutputStream.write(buffer, 0, count);
							currentProgress += count;
							publishProgress(zipEntryName, currentProgress, totalsize);
						}
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
					} else if (zipEntry.isDirectory()) {
						// A directory entry that does not exist yet is created, along with any
						// missing parents.
						file.mkdirs();
					} else {
						// extract files; the entry's folder is made first, since the archive
						// may hold no entry of its own for it
						file.getParentFile().mkdirs();
						final int BUFFER = 4096;
						int count = 0;
						byte[] buffer = new byte[BUFFER];
						FileOutputStream fileOutputStream = new FileOutputStream(
								file);
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
								fileOutputStream, BUFFER);
						while ((count = zipInputStream
								.read(buffer, 0, BUFFER)) != -1) {
							bufferedOutputStream.write(buffer, 0, count);
						}
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
					}
				}
				zipInputStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Draws each row from the activity's viewItems and viewTypes rather than from the list given
	 * to the constructor. Those outer lists must match the adapter's list in length and order.
	 */
	public class UserItemAdapter extends ArrayAdapter<String> {
		private ArrayList<String> records;

		public UserItemAdapter(Context context, int textViewResourceId,
				ArrayList<String> records) {
			super(context, textViewResourceId, records);
			this.records = records;
		}

		/**
		 * Fills a recycled or new row for the given position, sets its icon, name and size, and
		 * wires its click and context menu. Last, it stores the path as the tag and the position
		 * as the view id.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			int recordType = viewTypes.get(position);
			if (recordType > 0) {
				if (viewItems.get(position).startsWith("enc") == false
						&& viewItems.get(position).contains(".") == true) {
					String ext = viewItems.get(position).substring(
							viewItems.get(position).toLowerCase()
									.lastIndexOf("."));
					ext.hashCode();
				}

			}
			// A recycled row is reused as it is. Every field is set again below, so nothing stale
			// from an earlier position is shown.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.file_item, null);
			}
			TextView fileInfo = (TextView) v.findViewById(R.id.textView2);
			if (recordType > -1) {
				ImageView icon = (ImageView) v.findViewById(R.id.imageView1);
				TextView title = (TextView) v.findViewById(R.id.textView1);
				TextView directory = (TextView) findViewById(R.id.textViewTitle);

				switch (recordType) {
					case 0 :
						if (icon != null) {
							// The folder that matches the defaultFolder preference gets the second
							// folder icon.
							if (viewItems.get(position).equals(
									prefs.getString("defaultFolder", null))) {
								icon.setImageResource(R.drawable.filetype_folder2);
							} else {
								icon.setImageResource(R.drawable.filetype_folder);
							}
							fileInfo.setText("Folder");
						}

						break;
					case 1 :
						if (icon != null) {
							String newName = new File(viewItems.get(position))
									.getName();
							// Names with the "enc" prefix or without a dot get the archive icon.
							// Others use a cached thumbnail named up to the last dot, falling
							// back to the type icon.
							if (newName.startsWith("enc") != true
									&& newName.contains(".") == true) {
								String ext = newName.substring(newName.lastIndexOf("."))
										.toLowerCase();
								newName = newName.substring(0, newName
										.lastIndexOf("."));
								newName = newName + ".jpg";
								if (new File(cacheDir, newName).exists()) {
									Bitmap bmp = BitmapFactory.decodeFile(cacheDir + "/" + newName);
									icon.setImageBitmap(bmp);
								} else {
									// With no cached thumbnail, the type icon for the extension is
									// used. An unknown extension gets the unknown icon.
									Bitmap bmIcon = getTypeIcon(ext.hashCode());
									if (bmIcon != null) {
										icon.setImageBitmap(bmIcon);
									} else {
										icon.setImageResource(R.drawable.filetype_unknown);
									}
								}
							} else {
								icon.setImageResource(R.drawable.filetype_archive);
							}
						}
						break;
				}
				if (title != null) {
					title.setText((new File(viewItems.get(position)).getName()));
				}
				if (fileInfo != null) {
					// Folder rows keep the "Folder" text. File rows show their size in decimal
					// units.
					if (recordType != 0)
						fileInfo.setText(prettyFileSize(new File(viewItems.get(position)).length(), true));
				}
				// The screen title is set again from currentDir on every row drawn.
				directory
						.setText(currentDir.substring(currentDir.lastIndexOf("/") + 1));
				// The listener reads the row's id when it is clicked, so it always uses the
				// position most recently stored on the row.
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (viewTypes.get(v.getId()) == 1) {
							try {
								String mimeType = getMimeType(viewItems.get(v
										.getId()));
								Intent viewIntent = new Intent(
										android.content.Intent.ACTION_VIEW);
								// Zip files are extracted in place instead of being opened by
								// another app.
								if (mimeType.contains("application/zip")) {
									showUnzipWindow(viewItems.get(v.getId()));
								} else if (mimeType.contains("image")) {
									Intent localImage = new Intent(
											FileActivity.this,
											LocalImageViewer.class);
									localImage.putExtra("sourceUrl",
											viewItems.get(v.getId()));
									try {
										startActivity(localImage);
									} catch (Exception ex) {}
								} else {
									viewIntent.setDataAndType(Uri.fromFile(new File(
											viewItems.get(v.getId()))), mimeType);
									startActivity(viewIntent);
								}
							} catch (Exception e) {
								Toast.makeText(FileActivity.this,
										"No handler for this type of file.",
										4000).show();
							}
						} else {
							openFolder(viewItems.get(v.getId()));
						}
					}
				});
				registerForContextMenu(v);
				v.setTag(viewItems.get(position));
				// The position becomes the view id. The click and context-menu handlers index
				// viewItems and viewTypes with it.
				v.setId(position);
			}
			return v;
		}

		@Override
		public String getItem(int position) {
			return super.getItem(position);
		}
	}
}
