/*
 * Drives the browser through Robolectric to check the link and image long-press menus, the windows
 * screen in WindowActivity, and ImageViewer. Each test launches the browser after a home page is
 * put in shared preferences. The tests read the static window list SimplebrowserActivity.views and
 * the static windows container. Menus are raised by giving the current WebView a shadow hit-test
 * result. Results from the windows screen go back by hand: windowsScreen builds WindowActivity
 * from the recorded request, and back hands that screen's result to the browser. Only the download
 * test starts a real HTTP server, on a free port, and it is stopped after each test.
 */
package com.dorvara.fbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The windows screen, the link and image menu, and ImageViewer. */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {

	/**
	 * No test starts a server on this port; these addresses are only compared as strings, since
	 * the shadow WebView records loaded URLs without fetching them.
	 */
	static final String HOME = "http://127.0.0.1:8765/home.html";
	static final String LINK = "http://127.0.0.1:8765/link.html";
	static final String IMAGE = "http://127.0.0.1:8765/pic.png";

	/**
	 * Set only by the download test; it stays null otherwise, so stopServer checks before stopping
	 * it.
	 */
	HttpServer server;

	@Before
	public void home() {
		// Runs before each launch so the browser finds this home page at startup; commit writes it
		// synchronously.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("homePage", HOME).commit();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	static WebView current() {
		// Reads the shown child of the static container, so it follows whichever window the
		// browser last switched to.
		return (WebView) SimplebrowserActivity.windows.getCurrentView();
	}

	/** Long-presses the current window where the page reports type/extra and returns the menu shown. */
	static MenuItem[] longPress(int type, String extra) {
		// The shadow hands this result back from getHitTestResult, which the browser reads to
		// choose the menu items.
		shadowOf(current()).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		// Fails the test when no menu is built; the UNKNOWN_TYPE case in the image test shows that
		// false result.
		assertTrue(current().showContextMenu());
		TestSupport.idle();
		// Robolectric shows the context menu as an AlertDialog whose list adapter yields the
		// MenuItems, so this cast depends on that.
		ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		MenuItem[] items = new MenuItem[adapter.getCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = (MenuItem) adapter.getItem(i);
		return items;
	}

	static String[] titles(MenuItem[] items) {
		String[] titles = new String[items.length];
		for (int i = 0; i < items.length; i++)
			titles[i] = items[i].getTitle().toString();
		return titles;
	}

	/**
	 * Looks items up by id rather than position; a missing id fails the test with that id.
	 */
	static MenuItem item(MenuItem[] items, int id) {
		for (MenuItem item : items)
			if (item.getItemId() == id)
				return item;
		throw new AssertionError("no item " + id);
	}

	@Test
	public void linkMenuOpensCopiesAndOpensInANewWindowThatBackLeaves() {
		SimplebrowserActivity activity = TestSupport.launch();
		WebView first = current();
		MenuItem[] menu = longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK);
		assertArrayEquals(new String[] {"Open", "Open In New Window", "Copy URL", "Save Link"}, titles(menu));

		// Open loads the link in the same window.
		activity.onContextItemSelected(item(menu, R.id.open_context_menu));
		assertEquals(LINK, first.getUrl());

		activity.onContextItemSelected(item(menu, R.id.copy_url_context_menu));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Text copied to clipboard", ShadowToast.getTextOfLatestToast());

		// A second address keeps the new window's URL apart from the one the first window now
		// shows.
		String other = "http://127.0.0.1:8765/other.html";
		menu = longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, other);
		activity.onContextItemSelected(item(menu, R.id.open_window_context_menu));
		assertEquals(2, SimplebrowserActivity.views.size());
		assertNotSame(first, current());
		assertEquals(other, current().getUrl());

		// The new window has no history of its own: back returns to the window it came from.
		WebViewClient page = shadowOf(current()).getWebViewClient();
		// Calls the page client by hand, since the shadow WebView fires no page events of its own.
		page.onPageStarted(current(), other, null);
		page.onPageFinished(current(), other);
		// With no history in the new window, back switches to the first window, and the search box
		// shows LINK, which Open loaded there.
		activity.onBackPressed();
		assertSame(first, current());
		assertEquals(LINK, activity.searchbox.getText().toString());
	}

	@Test
	public void imageMenusViewTheImageAndOpenTheLinkAroundItInANewWindow() {
		SimplebrowserActivity activity = TestSupport.launch();
		// An unknown hit type builds no menu, so no dialog appears.
		shadowOf(current()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		assertFalse(current().showContextMenu());
		MenuItem[] menu = longPress(WebView.HitTestResult.IMAGE_TYPE, IMAGE);
		assertArrayEquals(new String[] {"View Image", "Save Image", "Copy URL"}, titles(menu));
		activity.onContextItemSelected(item(menu, R.id.view_image_context_menu));
		// View Image starts ImageViewer with the image address in sourceUrl instead of loading it
		// in the browser window.
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(IMAGE, viewer.getStringExtra("sourceUrl"));

		WebView first = current();
		// An image inside a link; the extra carries the image address, not the link.
		menu = longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, IMAGE);
		assertArrayEquals(new String[] {"Open", "Open In New Window", "View Image", "Save Image", "Save Link", "Copy URL"}, titles(menu));
		// The extra is the image: the new window waits for the link the page hands over, and does not load the image.
		activity.onContextItemSelected(item(menu, R.id.open_window_context_menu));
		assertEquals(2, SimplebrowserActivity.views.size());
		assertNotSame(first, current());
		assertNull(current().getUrl());
	}

	@Test
	public void saveLinkAndSaveImageDownloadIntoTheDefaultFolder() throws Exception {
		// Port 0 lets the system pick a free port. The handler answers every path with "body of "
		// plus that path, so each file's length proves which URL filled it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("body of " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		SimplebrowserActivity activity = TestSupport.launch();
		// Nothing in the test writes defaultFolder, so the browser must have stored it at launch;
		// a null value would make the File constructor throw.
		File folder = new File(PreferenceManager.getDefaultSharedPreferences(activity).getString("defaultFolder", null));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "data/Flash-Downloads"), folder);

		// Each save names its file after the last path segment: notes.txt and photo.png.
		activity.onContextItemSelected(item(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "/files/notes.txt"), R.id.save_url_context_menu));
		activity.onContextItemSelected(item(longPress(WebView.HitTestResult.IMAGE_TYPE, base + "/img/photo.png"), R.id.save_image_context_menu));
		File notes = new File(folder, "notes.txt");
		File photo = new File(folder, "photo.png");
		// Downloads run on background threads, so this polls until both files hold their full
		// bodies: 8 + 16 = 24 bytes and 8 + 14 = 22 bytes.
		TestSupport.await(() -> notes.length() == "body of /files/notes.txt".length() && photo.length() == "body of /img/photo.png".length());
	}

	@Test
	public void imageViewerLoadsTheImageWithASpinnerAndKeepsLinksInside() {
		SimplebrowserActivity activity = TestSupport.launch();
		activity.onContextItemSelected(item(longPress(WebView.HitTestResult.IMAGE_TYPE, IMAGE), R.id.view_image_context_menu));
		// Builds ImageViewer from the intent the browser recorded, as the system would start it.
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		WebView web = (WebView) viewer.findViewById(R.id.webView1);
		LinearLayout content = (LinearLayout) viewer.findViewById(R.id.contentwindow);
		assertEquals(IMAGE, web.getUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, IMAGE, null);
		client.onPageStarted(web, IMAGE, null); // a redirect starts the page again
		// The content holds the WebView and one spinner; a second spinner would make three
		// children.
		assertEquals(2, content.getChildCount());
		client.onPageFinished(web, IMAGE);
		// Finishing the page removes the spinner.
		assertEquals(1, content.getChildCount());

		String next = "http://127.0.0.1:8765/big.png";
		// Clears the queue so the null check below sees only what the link starts.
		shadowOf(viewer).clearNextStartedActivities();
		// Answering true with the address loaded in the same WebView, and no activity started,
		// keeps the link inside the viewer.
		assertTrue(client.shouldOverrideUrlLoading(web, next));
		assertEquals(next, web.getUrl());
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}

	/** Starts WindowActivity from the browser's last request 4. */
	static WindowActivity windowsScreen(SimplebrowserActivity activity) {
		// peek leaves the request queued, so back can later take the same request with
		// getNextStartedActivityForResult.
		ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(4, started.requestCode);
		return Robolectric.buildActivity(WindowActivity.class, started.intent).setup().get();
	}

	/** Hands the result WindowActivity set back to the browser. */
	static void back(SimplebrowserActivity activity, WindowActivity screen) {
		// The screen must have finished, and so set its result, before that result is handed back.
		assertTrue(screen.isFinishing());
		// receiveResult calls the browser's onActivityResult with the result code and intent the
		// screen set.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	static View row(WindowActivity screen, int i) {
		return ((LinearLayout) screen.findViewById(R.id.contentLayout)).getChildAt(i);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void windowsScreenListsWindowsOpensANewOneAndShowsTheTappedOne() {
		SimplebrowserActivity activity = TestSupport.launch();
		SimplebrowserActivity.FlashWebView first = (SimplebrowserActivity.FlashWebView) current();
		// A 4x4 bitmap gives the first window a favicon; the row must show this exact object.
		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		first.setFavicon(icon);

		// The action bar's imageView2 opens the windows screen; the windows menu item opens it
		// later in the test.
		activity.actionBar.findViewById(R.id.imageView2).performClick();
		WindowActivity screen = windowsScreen(activity);
		assertEquals(1, ((LinearLayout) screen.findViewById(R.id.contentLayout)).getChildCount());
		// topLayout finishes the screen with a result that makes the browser add a second window
		// and show it.
		screen.findViewById(R.id.topLayout).performClick();
		back(activity, screen);
		assertEquals(2, SimplebrowserActivity.views.size());
		assertNotSame(first, current());

		shadowOf(activity).clickMenuItem(R.id.windows_menu_item);
		screen = windowsScreen(activity);
		View row = row(screen, 0);
		assertEquals(first.getTitle(), text(row, R.id.textView1));
		assertEquals("127.0.0.1:8765/home.html", text(row, R.id.textView2));
		assertSame(icon, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getBitmap());
		// A window with no page shows About:Blank, an empty address and still some icon.
		assertEquals("About:Blank", text(row(screen, 1), R.id.textView1));
		assertEquals("", text(row(screen, 1), R.id.textView2));
		assertNotNull(((ImageView) row(screen, 1).findViewById(R.id.imageView1)).getDrawable());

		row.performClick();
		// The result carries the tapped window's view id as launchIndex, not its row position.
		assertEquals(first.getId(), shadowOf(screen).getResultIntent().getIntExtra("launchIndex", -1));
		back(activity, screen);
		assertSame(first, current());
		assertEquals(HOME, activity.searchbox.getText().toString());
	}

	static void openLinkInANewWindow(SimplebrowserActivity activity) {
		activity.onContextItemSelected(item(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.open_window_context_menu));
	}

	/** Deletes row i on the windows screen, then presses back there. */
	static void closeRowAndGoBack(SimplebrowserActivity activity, int i) {
		shadowOf(activity).clickMenuItem(R.id.windows_menu_item);
		WindowActivity screen = windowsScreen(activity);
		// In a row, imageView2 is the delete control.
		row(screen, i).findViewById(R.id.imageView2).performClick();
		screen.onBackPressed();
		back(activity, screen);
	}

	@Test
	public void deleteClosesAWindowAndBackReturnsTheShownOneARemainingOneOrANewOne() {
		SimplebrowserActivity activity = TestSupport.launch();
		WebView first = current();
		openLinkInANewWindow(activity);
		WebView second = current();

		// Closing a hidden window: back returns the shown one, which loads what is typed next.
		shadowOf(activity).clickMenuItem(R.id.windows_menu_item);
		WindowActivity screen = windowsScreen(activity);
		row(screen, 0).findViewById(R.id.imageView2).performClick();
		assertTrue(shadowOf(first).wasDestroyCalled());
		// Deleting destroys the WebView at once and only hides its row, so the indexes of later
		// rows stay the same.
		assertEquals(View.GONE, row(screen, 0).getVisibility());
		screen.onBackPressed();
		back(activity, screen);
		String typed = "http://127.0.0.1:8765/typed.html";
		BrowserTest.type(activity, typed);
		// What is typed loads in second, the window left shown.
		assertSame(second, current());
		assertEquals(typed, second.getUrl());
		assertEquals(typed, activity.searchbox.getText().toString());

		// Closing the shown window: back returns the first remaining one.
		openLinkInANewWindow(activity);
		// Row 1 is the window just opened and shown.
		closeRowAndGoBack(activity, 1);
		assertEquals(1, SimplebrowserActivity.views.size());
		assertSame(second, current());

		shadowOf(activity).clickMenuItem(R.id.windows_menu_item);
		screen = windowsScreen(activity);
		row(screen, 0).findViewById(R.id.imageView2).performClick();
		// views empties as soon as the last row is deleted, before the screen finishes.
		assertEquals(0, SimplebrowserActivity.views.size());
		screen.onBackPressed();
		// With no window left, back asks the browser for a fresh window through newWindow.
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("newWindow", false));
		back(activity, screen);
		assertEquals(1, SimplebrowserActivity.views.size());
		assertSame(SimplebrowserActivity.views.get(0), current());

		// Closing a window listed after the shown one: back keeps the shown one.
		openLinkInANewWindow(activity);
		WebView middle = current();
		openLinkInANewWindow(activity);
		shadowOf(activity).clickMenuItem(R.id.windows_menu_item);
		screen = windowsScreen(activity);
		// Shows the middle window before the last row, 2, is deleted.
		row(screen, 1).performClick();
		back(activity, screen);
		closeRowAndGoBack(activity, 2);
		assertEquals(2, SimplebrowserActivity.views.size());
		assertSame(middle, current());
	}

	static void swipe(Activity screen, float dx, float dy) {
		// Sends down, a halfway move and up 10 ms apart, starting at (400, 400) and ending dx, dy
		// away.
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 400 + dy / 2, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400 + dx, 400 + dy, 0));
	}

	@Test
	public void aHorizontalSwipeClosesTheWindowsScreenAndAVerticalOneDoesNot() {
		SimplebrowserActivity activity = TestSupport.launch();
		activity.actionBar.findViewById(R.id.imageView2).performClick();
		WindowActivity screen = windowsScreen(activity);
		// A 300-pixel vertical drag leaves the screen open.
		swipe(screen, 0, 300);
		assertFalse(screen.isFinishing());
		swipe(screen, -300, 0);
		assertTrue(screen.isFinishing());
		// The swipe finishes the screen without setting a result code, so the result is
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}
}
