/*
 * Exercises downloads, the two file list screens and the image viewer against a local HTTP server
 * and real files under external storage. serve starts the server before each test and resets the
 * static fields both file screens keep, so one test's download handler or folder cannot carry into
 * the next. The helpers build files, open FileActivity from the browser's action bar, and find
 * list rows by the path held in each row's tag. They also flatten the long-press menu so any item,
 * Move targets included, can be picked by its title. Downloads and unzipping finish later than the
 * call that starts them, so tests idle the looper or wait with TestSupport.await before they check
 * the disk.
 */
package com.dorvara.fbrowser;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Downloads, the file manager (FileActivity, LocalImageViewer) and NewFileActivity. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * Answers every path under / with 2000 zero bytes; tests add their own contexts for paths that
	 * need other answers.
	 */
	HttpServer server;
	/**
	 * Runs the server's exchanges, so a handler that blocks, like the one waiting on a gate, does
	 * not hold up other requests; shutdownNow in stop interrupts it.
	 */
	ExecutorService pool = Executors.newCachedThreadPool();
	String base;

	@Before
	public void serve() throws Exception {
		// Each test is a new process: no file screen open yet, NewFileActivity's defaults as its class sets them.
		FileActivity.downloadHandler = null;
		NewFileActivity.downloadDir = folder().getAbsolutePath();
		NewFileActivity.cacheDir = folder().getAbsolutePath() + "/.cache";
		// Port 0 asks for any free port, and base is built from the port that was actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A fixed length of 2000 lets tests recognise a finished download by its file size
			// alone.
			exchange.sendResponseHeaders(200, 2000);
			exchange.getResponseBody().write(new byte[2000]);
			exchange.close();
		});
		server.setExecutor(pool);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// stop(0) closes the server at once, without waiting for open exchanges.
		server.stop(0);
		pool.shutdownNow();
	}

	static File folder() {
		// The top download folder every test checks; serve points NewFileActivity.downloadDir at
		// the same path.
		return new File(Environment.getExternalStorageDirectory(), "data/Flash-Downloads");
	}

	static File file(String name) {
		return new File(folder(), name);
	}

	static File put(String name, int size) throws Exception {
		// Makes any missing parent folders, then writes size zero bytes; the tests look only at
		// names and lengths, never at content.
		file(name).getParentFile().mkdirs();
		return Files.write(file(name).toPath(), new byte[size]).toFile();
	}

	static void png(String name) throws Exception {
		png(name, 300, 200);
	}

	static void png(String name, int width, int height) throws Exception {
		// A fresh TYPE_INT_RGB image is all black, so pictures differ only in their size.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file(name));
	}

	/** A zip whose entries hold their own names. */
	static void zip(String name, String... entries) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file(name)))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				// Each entry's bytes are its own name, so after unzipping, read(file) shows which
				// entry wrote the file.
				zip.write(entry.getBytes());
			}
		}
	}

	static String pref(Activity a, String key) {
		// Reads a string from the app's default preferences, or null if the key was never stored.
		return PreferenceManager.getDefaultSharedPreferences(a).getString(key, null);
	}

	static <T> T call(Activity a, String method, Class<?> type, Object argument) {
		// Calls an instance method by name through reflection, with one argument of the given
		// declared type; the result is cast to whatever type the caller expects.
		return ReflectionHelpers.callInstanceMethod(a, method, ClassParameter.from(type, argument));
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	static List<String> names(File dir) {
		// The names as they sit on disk, hidden ones included, sorted so assertions don't depend
		// on listing order.
		List<String> names = new ArrayList<>(asList(dir.list()));
		Collections.sort(names);
		return names;
	}

	static List<String> shown(List<String> items) {
		// viewItems holds full paths; keeping only the last segment lets lists be compared by
		// name.
		List<String> names = new ArrayList<>();
		for (String item : items)
			names.add(new File(item).getName());
		return names;
	}

	/** The files button of the browser's action bar opens FileActivity. */
	static FileActivity files(SimplebrowserActivity a) {
		// imageView4 is the files button; setup then creates, starts and resumes the FileActivity
		// from the intent it started.
		a.actionBar.findViewById(R.id.imageView4).performClick();
		return Robolectric.buildActivity(FileActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	static View row(Activity f, String name) {
		// Idling first lets the list lay out its rows; only rows the ListView holds as children
		// can be found.
		TestSupport.idle();
		ListView list = f.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (new File(list.getChildAt(i).getTag().toString()).getName().equals(name))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	static int icon(Activity f, String name) {
		// The resource id the row's icon drawable was made from, for comparing with R.drawable
		// ids.
		return shadowOf(((ImageView) row(f, name).findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	/** Long-presses the row: the items of the context menu the activity built, Move targets included. */
	static List<MenuItem> menu(Activity f, String name) {
		row(f, name).performLongClick();
		// The long press shows the context menu as an alert dialog whose adapter holds the
		// MenuItems; dismissing it makes sure later dialogs are the latest ones.
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		List<MenuItem> menu = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			menu.add(item);
			// Sub menu items, such as the folders a file can be moved into, follow their parent
			// item in the list.
			SubMenu sub = item.getSubMenu();
			for (int j = 0; sub != null && j < sub.size(); j++)
				menu.add(sub.getItem(j));
		}
		return menu;
	}

	static boolean offers(Activity f, String name, String title) {
		return menu(f, name).stream().anyMatch(item -> item.getTitle().equals(title));
	}

	static void pick(Activity f, String name, String title) {
		for (MenuItem item : menu(f, name))
			if (item.getTitle().equals(title)) {
				// Calls the activity's handler directly, as a tap on that dialog row would, then
				// idles so posted work is done.
				f.onContextItemSelected(item);
				TestSupport.idle();
				return;
			}
		throw new AssertionError("no item " + title);
	}

	/** Types into the open name dialog and presses its button. */
	static Dialog type(String name) {
		// The newest dialog must be the name dialog just opened; it is returned so tests can check
		// whether it stayed open.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.editText1)).setText(name);
		dialog.findViewById(R.id.button1).performClick();
		return dialog;
	}

	/** Taps the row: the type of the view intent, whose data is the file's URI. */
	static String viewed(Activity f, String name) {
		row(f, name).performClick();
		// The tap must start an activity; getNextStartedActivity also takes it off the queue, so
		// the next check sees a new one.
		Intent view = shadowOf(f).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(row(f, name).getTag().toString())), view.getData());
		return view.getType();
	}

	@Test
	public void downloadsFromTheWindowAndTheFetchBar() throws Exception {
		SimplebrowserActivity a = TestSupport.launch();
		// The first window's listener is what the WebView calls for a link that starts a download.
		DownloadListener listener = shadowOf(SimplebrowserActivity.views.get(0)).getDownloadListener();
		View files = a.actionBar.findViewById(R.id.imageView4);

		// The size on the bar comes from the listener's 2500000, while the server sends only 2000
		// bytes, so the bar reads 2.5 MB and the file ends at 2000 bytes.
		listener.onDownloadStart(base + "/clip.mp4", "ua", null, "video/mp4", 2500000);
		assertEquals(View.VISIBLE, a.fetchBar.getVisibility());
		assertEquals("MP4", text(a.fetchBar, R.id.textView1));
		assertEquals("2.5 MB", text(a.fetchBar, R.id.textView2));
		// The fetch bar's own imageView4 starts the download; the action bar's files button
		// carries DownloadIndicator until the download ends.
		a.fetchBar.findViewById(R.id.imageView4).performClick();
		assertSame(a.DownloadIndicator, files.getAnimation());
		TestSupport.await(() -> files.getAnimation() == null);
		assertEquals(2000, file("clip.mp4").length());

		// A package download is held back: nothing is written until the confirm dialog's positive
		// button is pressed.
		listener.onDownloadStart(base + "/app.apk", "ua", null, "application/vnd.android.package-archive", 2000);
		assertFalse(file("app.apk").exists());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> files.getAnimation() == null && file("app.apk").length() == 2000);

		// The same name again: fixFileName adds the name's hash, then incrementFileName numbers it.
		String hashed = "doc" + "doc".hashCode();
		for (String name : new String[] {"doc.txt", hashed + ".txt", hashed + "1.txt"}) {
			// Each round waits for the indicator to clear and the file to reach 2000 bytes, so the
			// next round finds the previous name already on disk.
			listener.onDownloadStart(base + "/doc.txt", "ua", null, "text/plain", 2000);
			assertSame(a.DownloadIndicator, files.getAnimation());
			TestSupport.await(() -> files.getAnimation() == null && file(name).length() == 2000);
		}
	}

	@Test
	public void fileManagerShowsARowPerDownloadAndItsCancelStopsIt() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		// Sends one MiB of a 4 MiB body, flushes it, then holds the other three until the gate
		// opens, so the app can be seen mid-download.
		server.createContext("/big.bin", exchange -> {
			byte[] part = new byte[1 << 20];
			// 4 * (1 << 20) is 4,194,304 bytes, the same as the 4 << 20 length passed to the
			// listener.
			exchange.sendResponseHeaders(200, 4 * part.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(part);
				out.flush();
				gate.await(20, TimeUnit.SECONDS);
				for (int i = 0; i < 3; i++)
					out.write(part);
			} catch (Exception e) {
			}
		});
		SimplebrowserActivity a = TestSupport.launch();
		// With keepBrokenFiles off, the partial file of a cancelled download is expected to be
		// removed.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("keepBrokenFiles", false).commit();
		FileActivity f = files(a);
		a.downloadListener.onDownloadStart(base + "/big.bin", "ua", null, "application/octet-stream", 4 << 20);
		// Waits for the slot row and a percentage past 0%; with one MiB of four received it would
		// read 25%, and the regex takes 1% to 99%.
		TestSupport.await(() -> f.downloadSlots.getChildCount() == 1
				&& !"0%".equals(text(f.downloadSlots.getChildAt(0), R.id.textView2)));
		ViewGroup row = (ViewGroup) f.downloadSlots.getChildAt(0);
		assertEquals("big.bin", text(row, R.id.textView1));
		assertTrue(text(row, R.id.textView2).matches("[1-9][0-9]?%"));
		// 4,194,304 bytes show as 4.2 MB, so sizes here count in units of 1000.
		assertTrue(text(row, R.id.textView3).endsWith(" Of 4.2 MB)"));
		assertTrue(file("big.bin").exists());

		((ViewGroup) row.getChildAt(2)).getChildAt(2).performClick();
		assertEquals("Cancelling... Please Wait", ShadowToast.getTextOfLatestToast());
		// The gate opens only after cancel was asked for, so the transfer cannot have ended before
		// that.
		gate.countDown();
		// Both the slot and the partial file must go.
		TestSupport.await(() -> f.downloadSlots.getChildCount() == 0 && !file("big.bin").exists());
	}

	@Test
	public void fileManagerListsOpensFoldersAndFiles() throws Exception {
		SimplebrowserActivity a = TestSupport.launch();
		file("Music").mkdir();
		file("Album").mkdir();
		put("Music/song.mp4", 10);
		// .hidden is left out of both the list and the count, and song.mp4 sits in Music, so it is
		// not counted at the top.
		put(".hidden", 10);
		put("b.txt", 1500);
		put("B.txt", 1500);
		put("x.xyz", 1500);
		png("pic.png");
		zip("pack.zip", "in.txt");
		// The expected size is three files of 1500 bytes plus the picture and the zip as written.
		long total = 4500 + file("pic.png").length() + file("pack.zip").length();
		shadowOf(a).clickMenuItem(R.id.files_menu_item);
		FileActivity f = Robolectric.buildActivity(FileActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Folders come first, then files in plain String order, where B.txt comes before b.txt
		// because upper case sorts first.
		assertEquals(asList("Album", "Music", "B.txt", "b.txt", "pack.zip", "pic.png", "x.xyz"), shown(f.viewItems));
		// Five files, not seven rows: the two folders are not counted.
		assertEquals("5 Files\t" + FileActivity.prettyFileSize(total, true), f.fileSizeText.getText().toString());

		row(f, "Music").performClick();
		assertEquals(asList("song.mp4"), shown(f.viewItems));
		assertEquals("Music", ((TextView) f.findViewById(R.id.textViewTitle)).getText().toString());
		f.onBackPressed();
		// Back from a subfolder reloads the top level with all seven rows.
		assertEquals(7, f.viewItems.size());

		row(f, "pic.png").performClick();
		Intent image = shadowOf(f).getNextStartedActivity();
		assertEquals(LocalImageViewer.class.getName(), image.getComponent().getClassName());
		// Images open in LocalImageViewer with the path as sourceUrl, not through a view intent.
		assertEquals(file("pic.png").getAbsolutePath(), image.getStringExtra("sourceUrl"));
		row(f, "b.txt").performClick();
		Intent view = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The type is built from the extension, which gives text/txt here.
		assertEquals("text/txt", view.getType());
		assertEquals(Uri.fromFile(file("b.txt")), view.getData());
		row(f, "x.xyz").performClick();
		// An unknown extension starts nothing; it only shows a toast.
		assertEquals("No handler for this type of file.", ShadowToast.getTextOfLatestToast());
		row(f, "pack.zip").performClick();
		// Tapping a zip unpacks it into the same folder; the file appears later, hence the wait.
		TestSupport.await(() -> file("in.txt").exists());

		f.onBackPressed();
		// Back at the top level finishes the screen.
		assertTrue(f.isFinishing());

		// A stored download folder that is gone lists as empty.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("downloadDir", file("gone").getPath()).commit();
		FileActivity g = files(a);
		assertEquals(0, g.viewItems.size());
		// Encrypt All on a missing folder must not throw, and the count then reads 0 Files and 0
		// B.
		shadowOf(g).clickMenuItem(R.id.encrypt_menu_item);
		assertEquals("0 Files\t0 B", g.fileSizeText.getText().toString());
	}

	@Test
	public void fileManagerMenusActOnTheFolderAndItsItems() throws Exception {
		SimplebrowserActivity a = TestSupport.launch();
		file("Music").mkdir();
		put("a.txt", 10);
		put("clip.mp4", 10);
		put("old.mp4", 10);
		png("pic.2024.png");
		FileActivity f = files(a);

		shadowOf(f).clickMenuItem(R.id.new_folder_menu_item);
		// An empty name keeps the dialog open and makes nothing.
		assertTrue(type("").isShowing());
		assertFalse(type("Films").isShowing());
		assertTrue(file("Films").isDirectory());
		shadowOf(f).clickMenuItem(R.id.file_refresh_menu_item);
		// Refresh writes a thumbnail to .cache named after the picture with only its last
		// extension changed, so pic.2024.png gives pic.2024.jpg.
		assertTrue(file(".cache/pic.2024.jpg").exists());
		ImageView thumb = row(f, "pic.2024.png").findViewById(R.id.imageView1);
		// The row's icon is decoded from that cached file, not from the picture itself.
		assertTrue(shadowOf(((android.graphics.drawable.BitmapDrawable) thumb.getDrawable()).getBitmap()).getCreatedFromPath().endsWith(".cache/pic.2024.jpg"));

		pick(f, "a.txt", "Open With ...");
		Intent chooser = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("text/txt", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		assertEquals(Uri.fromFile(file("a.txt")), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
		pick(f, "a.txt", "Rename");
		// Rename keeps the old extension: a.txt typed as notes becomes notes.txt, as the listing
		// below shows.
		type("notes");
		// Folder names in the menu are Move targets; picking Music moves the file into it.
		pick(f, "clip.mp4", "Music");
		assertTrue(file("Music/clip.mp4").exists());
		row(f, "Music").performClick();
		// Inside a subfolder, ../ moves the file up to the parent folder.
		pick(f, "clip.mp4", "../");
		assertTrue(file("clip.mp4").exists());
		f.onBackPressed();
		pick(f, "old.mp4", "Delete");
		// The screen has made .cache and .nomedia in the top folder; old.mp4 is gone and clip.mp4
		// is back at the top.
		assertEquals(asList(".cache", ".nomedia", "Films", "Music", "clip.mp4", "notes.txt", "pic.2024.png"), names(folder()));

		pick(f, "Music", "Set As Default");
		// Set As Default stores the folder's absolute path and gives the folder the
		// filetype_folder2 icon.
		assertEquals(file("Music").getAbsolutePath(), pref(a, "defaultFolder"));
		assertEquals(R.drawable.filetype_folder2, icon(f, "Music"));
		pick(f, "Music", "Remove As Default");
		// Remove As Default stores the top download folder again rather than clearing the key.
		assertEquals(folder().getAbsolutePath(), pref(a, "defaultFolder"));
		assertEquals(R.drawable.filetype_folder, icon(f, "Music"));
		pick(f, "Films", "Delete");
		// Delete removes a folder as well, here an empty one.
		assertFalse(file("Films").exists());
	}

	/**
	 * Builds a MotionEvent with one pointer per x,y pair, with ids 0, 1 and so on; pointer is the
	 * index packed into the action. For example, touch(ACTION_POINTER_DOWN, 1, 100, 100, 200, 100)
	 * has fingers at (100,100) and (200,100), with the second one going down.
	 */
	static MotionEvent touch(int action, int pointer, float... xy) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action | pointer << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static float[] matrix(View view) {
		// The nine values of the image matrix, read through the MSCALE and MTRANS index constants.
		float[] values = new float[9];
		((ImageView) view).getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void imageViewerShowsTheWholePictureThenZoomsUpTo20TimesAndPans() throws Exception {
		SimplebrowserActivity a = TestSupport.launch();
		png("big.png", 1600, 1200);
		png("pic.png");
		FileActivity f = files(a);
		View image = null;
		float fit = 0;
		// A large picture must shrink and a small one grow; fit keeps the last one's scale, that
		// of pic.png, and the zoom steps below build on it.
		for (String name : asList("big.png", "pic.png")) {
			row(f, name).performClick();
			LocalImageViewer v = Robolectric.buildActivity(LocalImageViewer.class, shadowOf(f).getNextStartedActivity()).setup().get();
			image = ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0);
			RectF shown = new RectF(((ImageView) image).getDrawable().getBounds());
			// The X scale is read before mapping and taken as the fitted scale.
			fit = matrix(image)[Matrix.MSCALE_X];
			((ImageView) image).getImageMatrix().mapRect(shown);
			// Whole, centred, and as large as the view lets it be.
			assertEquals(shown.left, image.getWidth() - shown.right, 0.01);
			assertEquals(shown.top, image.getHeight() - shown.bottom, 0.01);
			// No edge goes past the view, and one pair of edges touches it, so the picture fills
			// one dimension fully.
			assertTrue(shown.left > -0.01 && shown.top > -0.01 && (shown.left < 0.01 || shown.top < 0.01));
		}

		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 100));
		// The two fingers start 100 apart.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 100, 100, 200, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 100, 100, 300, 100));
		// Moving the second finger to x 300 puts them 200 apart, so the scale doubles.
		assertEquals(2 * fit, matrix(image)[Matrix.MSCALE_X], 0.001);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 100, 3000, 100));
		// 3000 apart would give 30 times, but the scale stops at 20 times fit.
		assertEquals(20 * fit, matrix(image)[Matrix.MSCALE_X], 0.001);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 100, 6000, 100));
		// At 6000 apart the limit still holds, and Y scales along with X.
		assertEquals(20 * fit, matrix(image)[Matrix.MSCALE_Y], 0.001);

		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 1, 0, 100, 6000, 100));
		float[] before = matrix(image);
		// With one finger left, moving it from (0,100) to (30,140) pans by 30 and 40 while the
		// scale stays at the limit.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 30, 140));
		float[] after = matrix(image);
		assertEquals(30, after[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 0.001);
		assertEquals(40, after[Matrix.MTRANS_Y] - before[Matrix.MTRANS_Y], 0.001);
		assertEquals(20 * fit, after[Matrix.MSCALE_X], 0.001);
	}

	@Test
	public void newFileActivityFromItsManifestEntry() throws Exception {
		SimplebrowserActivity a = TestSupport.launch();
		file("Music").mkdir();
		png("pic.2024.png");
		put("song.mp3", 10);
		zip("pack.zip", "in.txt");
		Intent start = new Intent().setClassName(a, NewFileActivity.class.getName());
		// The activity must be declared in the manifest for an explicit intent to resolve.
		assertNotNull(a.getPackageManager().resolveActivity(start, 0));
		NewFileActivity n = Robolectric.buildActivity(NewFileActivity.class, start).setup().get();
		// The hidden .cache folder is left out of this list as well.
		assertEquals(asList("Music", "pack.zip", "pic.2024.png", "song.mp3"), shown(n.viewItems));

		shadowOf(n).clickMenuItem(R.id.file_refresh_menu_item);
		assertTrue(file(".cache/pic.2024.jpg").exists());
		assertTrue(shadowOf(((android.graphics.drawable.BitmapDrawable) ((ImageView) row(n, "pic.2024.png").findViewById(R.id.imageView1)).getDrawable()).getBitmap()).getCreatedFromPath().endsWith(".cache/pic.2024.jpg"));
		row(n, "pack.zip").performClick();
		TestSupport.await(() -> file("in.txt").exists());
		assertEquals("audio/mp3", viewed(n, "song.mp3"));
		row(n, "pic.2024.png").performClick();
		assertEquals(LocalImageViewer.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());

		pick(n, "song.mp3", "Music");
		row(n, "Music").performClick();
		pick(n, "song.mp3", "Rename");
		type("tune");
		// In a subfolder the rename keeps .mp3, just as in FileActivity.
		assertEquals(asList("tune.mp3"), shown(n.viewItems));
		// Its own code: a new folder always goes to the top download folder; Encrypt All works on the open one.
		shadowOf(n).clickMenuItem(R.id.new_folder_menu_item);
		type("Inner");
		// The new folder lands at the top level, not in the open Music folder.
		assertTrue(file("Inner").isDirectory());
		shadowOf(n).clickMenuItem(R.id.encrypt_menu_item);
		// Encrypt All replaces the open folder's file name with its enc-prefixed encoded form.
		assertEquals(asList("encdHVuZS5tcDM="), names(file("Music")));
		pick(n, "encdHVuZS5tcDM=", "Rename");
		type("tune");
		// Renaming an encoded name that has no dot adds no extension.
		assertEquals(asList("tune"), names(file("Music")));
		n.onBackPressed();
		// Back shows the top level, with Inner and the in.txt from the earlier unzip; song.mp3 has
		// moved away.
		assertEquals(asList("Inner", "Music", "in.txt", "pack.zip", "pic.2024.png"), shown(n.viewItems));
		n.onBackPressed();
		assertTrue(n.isFinishing());
	}

	@Test
	public void newFileActivityFirstRunMakesTheFolderAndItsCache() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Built with no intent, as on a first launch.
		NewFileActivity n = Robolectric.buildActivity(NewFileActivity.class).setup().get();
		assertTrue(file(".cache").isDirectory());
		// First run stores both folders as preferences, with the cache inside the download folder.
		assertEquals(folder().getAbsolutePath(), pref(n, "downloadDir"));
		assertEquals(folder().getAbsolutePath() + "/.cache", pref(n, "cacheDir"));
		assertEquals(0, n.viewItems.size());

		// A stored folder of the user's own: the top level's menu acts on it.
		put("Own/a.txt", 10);
		PreferenceManager.getDefaultSharedPreferences(n).edit().putString("downloadDir", file("Own").getPath()).commit();
		n = Robolectric.buildActivity(NewFileActivity.class).setup().get();
		n.openOptionsMenu();
		// At the top level, Encrypt All acts on the stored folder, not on the default one.
		shadowOf(n).clickMenuItem(R.id.encrypt_menu_item);
		assertEquals(asList("encYS50eHQ="), names(file("Own")));
		// The stored folder gone and the default one too: an empty list.
		for (File gone : asList(file("Own/encYS50eHQ="), file("Own"), file(".cache"), folder()))
			assertTrue(gone.delete());
		// With neither folder on disk the list is empty, and Encrypt All still returns without
		// error.
		n = Robolectric.buildActivity(NewFileActivity.class).setup().get();
		assertEquals(0, n.viewItems.size());
		shadowOf(n).clickMenuItem(R.id.encrypt_menu_item);
	}

	@Test
	public void downloadNamesAndIds() throws Exception {
		server.createContext("/get.download", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			// A length of -1 sends headers only, so this path tells the app nothing but the type
			// image/png.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		SimplebrowserActivity a = TestSupport.launch();
		// Spaces become underscores.
		assertEquals("my_clip.mp4", a.fixFileName("my clip.mp4", base + "/my%20clip.mp4"));
		// The middle part, part1, is dropped, leaving video.mp4.
		assertEquals("video.mp4", a.fixFileName("video.part1.mp4", base + "/video.part1.mp4"));
		// The 33-letter base is cut to its first 30 letters, and the extension stays.
		assertEquals("abcdefghijabcdefghijabcdefghij.flv", a.fixFileName("abcdefghijabcdefghijabcdefghijabc.flv", base + "/x.flv"));
		// A name without a dot comes back unchanged.
		assertEquals("noext", a.fixFileName("noext", base + "/noext"));
		// An extension longer than four letters is taken from the URL's video type, else from the server's type.
		assertEquals("clip.mp4", a.fixFileName("clip.mp4x1234", base + "/clip.mp4x1234"));
		// download has eight letters, so the extension comes from the server's image/png.
		assertEquals("get.png", a.fixFileName("get.download", base + "/get.download"));
		File taken = put("taken.txt", 1);
		// Because the file already exists, the hashCode of the name's base part is added, as the
		// download test also relies on.
		assertEquals("taken" + "taken".hashCode() + ".txt", a.fixFileName("taken.txt", base + "/taken.txt"));

		put("taken1.txt", 1);
		// taken1.txt exists, so the next free number, 2, is used.
		assertEquals("taken2.txt", ((File) call(a, "incrementFileName", File.class, taken)).getName());
		for (int i = 2; i < 100; i++)
			put("taken" + i + ".txt", 1);
		// With taken1 to taken99 all present, the method hands back the same file it was given.
		assertEquals(taken, call(a, "incrementFileName", File.class, taken));

		// The id is the hash of the last path segment, without its sign.
		int id = call(a, "createDownloadId", String.class, base + "/a/big.bin");
		// The expected id is the hash negated here, while for doc.txt it is the hash itself, so
		// these two hashes differ in sign.
		assertEquals(-"big.bin".hashCode(), id);
		// Only the last segment counts: /a/big.bin and /b/big.bin share an id.
		assertEquals(id, (int) call(a, "createDownloadId", String.class, base + "/b/big.bin"));
		assertEquals("doc.txt".hashCode(), (int) call(a, "createDownloadId", String.class, base + "/doc.txt"));
	}

	@Test
	public void typesAndIconsFollowTheExtension() throws Exception {
		SimplebrowserActivity a = TestSupport.launch();
		// g.MP4 checks that case is ignored, and encAbc, which has no dot, checks that the enc
		// prefix picks the archive icon.
		String[] names = {"a.mp4", "b.png", "c.pdf", "d.mp3", "e.zip", "f.xyz", "g.MP4", "encAbc"};
		for (String name : names)
			put(name, 10);
		FileActivity f = files(a);
		int[] icons = {R.drawable.filetype_video, R.drawable.filetype_image, R.drawable.filetype_doctype, R.drawable.filetype_audio,
				R.drawable.filetype_zip, R.drawable.filetype_unknown, R.drawable.filetype_video, R.drawable.filetype_archive};
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], icons[i], icon(f, names[i]));

		assertEquals("video/mp4", viewed(f, "a.mp4"));
		assertEquals("application/pdf", viewed(f, "c.pdf"));
		assertEquals("audio/*", viewed(f, "d.mp3"));
		assertEquals("video/mp4", viewed(f, "g.MP4"));
	}

	@Test
	public void namesEncodeAndDecodeOnlyWhenTheyShould() throws Exception {
		SimplebrowserActivity a = TestSupport.launch();
		// The dot in Box.1 matters for the rename check at the end.
		put("Box.1/a.txt", 10);
		put("Box.1/encore.mp3", 10);
		put("Box.1/.hidden", 10);
		FileActivity f = files(a);
		row(f, "Box.1").performClick();
		// Encrypt gives the enc-prefixed name, and the list is still sorted afterwards.
		pick(f, "a.txt", "Encrypt");
		assertEquals(asList("encYS50eHQ=", "encore.mp3"), shown(f.viewItems));
		assertTrue(offers(f, "encYS50eHQ=", "Decrypt"));
		// A name that starts with "enc" but has a dot is offered Encrypt, which leaves it as it is.
		assertFalse(offers(f, "encore.mp3", "Decrypt"));
		pick(f, "encore.mp3", "Encrypt");
		// Encrypting encore.mp3 changes nothing, and Decrypt brings a.txt back, as the listing
		// shows.
		pick(f, "encYS50eHQ=", "Decrypt");
		assertEquals(asList(".hidden", "a.txt", "encore.mp3"), names(file("Box.1")));
		// The menu's Encrypt All takes every file of the open folder not starting with "enc", hidden ones too, and
		// Decrypt All undoes it.
		shadowOf(f).clickMenuItem(R.id.encrypt_menu_item);
		// .hidden is encoded too, while encore.mp3 is skipped because of its prefix.
		assertEquals(asList("encLmhpZGRlbg==", "encYS50eHQ=", "encore.mp3"), names(file("Box.1")));
		shadowOf(f).clickMenuItem(R.id.decrypt_menu_item);
		assertEquals(asList(".hidden", "a.txt", "encore.mp3"), names(file("Box.1")));
		// A name without a dot takes none when renamed, though its folder's name has one; Decrypt All leaves it.
		pick(f, "a.txt", "Encrypt");
		pick(f, "encYS50eHQ=", "Rename");
		type("Document");
		shadowOf(f).clickMenuItem(R.id.decrypt_menu_item);
		// Document keeps its name through Decrypt All because it has no enc prefix.
		assertEquals(asList(".hidden", "Document", "encore.mp3"), names(file("Box.1")));
	}

	@Test
	public void unzipSkipsEntriesThatClimbOutOfTheFolder() throws Exception {
		SimplebrowserActivity a = TestSupport.launch();
		put("in.txt", 3);
		// The entries are: an existing file, two that reach above the folder, and one in a sibling
		// whose name begins with the folder's own. Then come a directory entry, a nested file, one
		// that climbs out through sub, one whose parent folder is new, and last.txt to mark the
		// end.
		zip("pack.zip", "in.txt", "../out.txt", "../Flash-Downloads2/evil.txt", "sub/", "sub/deep.txt", "sub/../../up.txt", "new/deep.txt", "last.txt");
		FileActivity f = files(a);
		pick(f, "pack.zip", "Unzip");
		// last.txt is written last and the progress dialog closes when the work ends, so together
		// they show the whole archive was handled.
		TestSupport.await(() -> file("last.txt").exists() && !f.pd.isShowing());
		// The existing 3-byte in.txt is overwritten with the entry's content.
		assertEquals("in.txt", read(file("in.txt")));
		assertEquals("sub/deep.txt", read(file("sub/deep.txt")));
		// Parent folders an entry needs are created.
		assertEquals("new/deep.txt", read(file("new/deep.txt")));
		// These paths resolve against the download folder, so they are where the skipped entries
		// would have landed.
		for (String name : new String[] {"../out.txt", "../Flash-Downloads2", "../up.txt"})
			assertFalse(name, file(name).exists());
	}
}
