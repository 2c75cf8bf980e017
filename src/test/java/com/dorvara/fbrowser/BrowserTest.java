/*
 * Robolectric tests that drive SimplebrowserActivity through its address box, action-bar buttons,
 * long key presses and dialogs. They check the URLs, box text, preferences and files that result.
 * Each test starts from the home page stored in @Before and launches through TestSupport. windows,
 * views, isInputMode and prefs are static on the activity, so state from one launch stays visible
 * to the next, and several tests rely on this or reset it.
 */
package com.dorvara.fbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Launch and first run, the address bar, navigation and the address history. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/**
	 * The shadowed WebView only records the URLs it is asked to load, so nothing needs to listen
	 * on this port.
	 */
	static final String HOME = "http://127.0.0.1:8765/home.html";
	SharedPreferences prefs;

	@Before
	public void homePage() {
		// Uses the same default preferences the app reads. commit() stores the value before the
		// activity is launched.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("homePage", HOME).commit();
	}

	/**
	 * Sets the text and then sends Enter down and up, as a real key press would, so the box's own
	 * key handling turns the text into a load.
	 */
	static void type(SimplebrowserActivity activity, String text) {
		activity.searchbox.setText(text);
		activity.searchbox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		activity.searchbox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * The current window's shadow, used to push history entries, fire page callbacks and count
	 * reloads.
	 */
	static ShadowWebView window() {
		return shadowOf((android.webkit.WebView) SimplebrowserActivity.windows.getCurrentView());
	}

	@Test
	public void firstRunMakesTheFoldersAndAsksForTheGuide() {
		SimplebrowserActivity activity = TestSupport.launch();
		assertEquals(HOME, SimplebrowserActivity.windows.getUrl());
		assertEquals(HOME, activity.searchbox.getText().toString());

		String downloads = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads";
		assertTrue(new File(downloads, ".cache").isDirectory());
		assertTrue(new File(downloads, ".nomedia").exists());
		assertFalse(prefs.getBoolean("firstRun", true));
		// Provider "2" is the default that the address-bar test relies on for searches made from
		// words.
		assertEquals("2", prefs.getString("defaultSearchProvider", null));
		assertEquals(downloads, prefs.getString("downloadDir", null));
		assertEquals(downloads, prefs.getString("defaultFolder", null));

		AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Show Getting Started Guide?", shadowOf(guide).getMessage().toString());
		guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		Intent started;
		// Launch may start other activities, so started intents are drained until the FirstRun
		// one. If it never comes, getNextStartedActivity returns null and the loop fails.
		do {
			started = shadowOf(activity).getNextStartedActivity();
		} while (!started.getComponent().getClassName().equals(FirstRun.class.getName()));

		// Clearing the dialog record lets the null check prove that a second launch, with firstRun
		// now false, shows no guide.
		ShadowAlertDialog.reset();
		TestSupport.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void addressBarTurnsWordsAndNamesIntoUrls() {
		SimplebrowserActivity activity = TestSupport.launch();
		String[][] cases = {
				{ "example.com", "http://www.example.com" },
				{ "www.example.com", "http://www.example.com" },
				{ "m.example.com", "http://m.example.com" },
				{ "http://127.0.0.1:8765/a.html", "http://127.0.0.1:8765/a.html" },
				{ "https://127.0.0.1:8765/a.html", "https://127.0.0.1:8765/a.html" },
				{ "two words", "http://m.bing.com/search?q=two+words" } };
		for (String[] c : cases) {
			type(activity, c[0]);
			assertEquals(c[1], SimplebrowserActivity.windows.getUrl());
			assertEquals(c[1], activity.searchbox.getText().toString());
		}
		// The provider preference is read at each entry, so the same activity picks up the change
		// without a relaunch.
		prefs.edit().putString("defaultSearchProvider", "1").commit();
		type(activity, "two words");
		assertEquals("http://www.google.com/search?q=two+words", SimplebrowserActivity.windows.getUrl());
		prefs.edit().putString("defaultSearchProvider", "3").commit();
		type(activity, "two words");
		assertEquals("https://duckduckgo.com/?q=two+words", SimplebrowserActivity.windows.getUrl());
	}

	@Test
	public void backForwardRefreshAndSearchButtons() {
		SimplebrowserActivity activity = TestSupport.launch();
		// The shadow records no history when it loads, so the test pushes both entries itself and
		// fires the load callbacks the app listens to.
		window().pushEntryToHistory(HOME);
		window().performSuccessfulPageLoadClientCallbacks();
		type(activity, "http://127.0.0.1:8765/b.html");
		window().pushEntryToHistory("http://127.0.0.1:8765/b.html");
		TestSupport.idle();

		activity.onBackPressed();
		assertEquals(HOME, SimplebrowserActivity.windows.getUrl());
		assertEquals(HOME, activity.searchbox.getText().toString());

		// imageView3 on the action bar moves forward again after back, and the address box follows
		// the page.
		activity.actionBar.findViewById(R.id.imageView3).performClick();
		assertEquals("http://127.0.0.1:8765/b.html", SimplebrowserActivity.windows.getUrl());
		assertEquals("http://127.0.0.1:8765/b.html", activity.searchbox.getText().toString());

		// Refresh reloads once. While a page is loading, a second click adds no reload, and after
		// a key is typed into the box a click empties the box instead.
		View refresh = activity.addressBar.findViewById(R.id.button1);
		refresh.performClick();
		assertEquals(1, window().getReloadInvocations());
		window().getWebViewClient().onPageStarted((android.webkit.WebView) SimplebrowserActivity.windows.getCurrentView(), HOME, null);
		refresh.performClick();
		assertEquals(1, window().getReloadInvocations());
		window().getWebViewClient().onPageFinished((android.webkit.WebView) SimplebrowserActivity.windows.getCurrentView(), HOME);
		activity.searchbox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		refresh.performClick();
		assertEquals("", activity.searchbox.getText().toString());
		type(activity, "http://127.0.0.1:8765/b.html");

		View search = activity.actionBar.findViewById(R.id.imageView6);
		search.performClick();
		assertEquals("http://127.0.0.1:8765/b.html", activity.searchbox.getText().toString());
		search.performClick();
		assertEquals("http://www.", activity.searchbox.getText().toString());
		search.performClick();
		assertEquals("", activity.searchbox.getText().toString());
		search.performClick();
		assertEquals("http://127.0.0.1:8765/b.html", activity.searchbox.getText().toString());
	}

	@Test
	public void backOnTheFirstPageAsksToExit() {
		SimplebrowserActivity activity = TestSupport.launch();
		// Drops dialogs left over from launch, so the null check after the volume key sees only
		// what the long presses open.
		ShadowAlertDialog.reset();
		// A long-pressed search key empties the address box; other keys but back do nothing here.
		activity.onKeyLongPress(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		assertEquals("", activity.searchbox.getText().toString());
		activity.onKeyLongPress(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		activity.addressBar.setVisibility(View.GONE);
		// With the address bar hidden, a plain back on the first page opens the same "Exit?"
		// dialog, and its positive button finishes the activity.
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit?", shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void historyIsSavedOnDestroyAndOfferedNextLaunch() throws Exception {
		// start() returns the controller, so this first activity can be destroyed explicitly and
		// its saved file checked.
		ActivityController<SimplebrowserActivity> first = TestSupport.start();
		type(first.get(), "http://127.0.0.1:8765/a.html");
		TestSupport.destroy(first);
		// Destroying writes the typed addresses to autocomplete.dat in the files folder, and the
		// next launch offers them in the drop-down.
		assertTrue(new File(first.get().getFilesDir(), "autocomplete.dat").length() > 0);

		SimplebrowserActivity activity = TestSupport.launch();
		assertTrue(offers(activity, "http://127.0.0.1:8765/a.html"));

		View more = activity.actionBar.findViewById(R.id.imageView7);
		more.performClick();
		// linearLayout1 in the sub menu toggles guest mode, and each toggle reports the new state
		// in an alert.
		activity.subMenuView.findViewById(R.id.linearLayout1).performClick();
		TestSupport.idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Guest Mode", shadowOf(alert).getTitle().toString());
		assertEquals("Enabled", shadowOf(alert).getMessage().toString());
		assertEquals(2, SimplebrowserActivity.views.size());
		assertFalse(offers(activity, "http://127.0.0.1:8765/a.html"));
		// Clearing earlier intents lets the null check show that, in guest mode, imageView2,
		// imageView4 and imageView5 start no activity.
		shadowOf(activity).clearNextStartedActivities();
		for (int id : new int[] { R.id.imageView2, R.id.imageView4, R.id.imageView5 })
			activity.actionBar.findViewById(id).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		more.performClick();
		activity.subMenuView.findViewById(R.id.linearLayout1).performClick();
		assertEquals("Disabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Turning guest mode off offers the saved history again.
		assertTrue(offers(activity, "http://127.0.0.1:8765/a.html"));

		// Picking the suggestion for the last of several entries keeps the ones before it.
		activity.searchbox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		activity.searchbox.setText("http://b.com;http://127.0.0.1:8765/a");
		// Filtering runs off the main thread, so the count is polled rather than read at once.
		TestSupport.await(() -> activity.autoComplete.getAdapter().getCount() == 1);
		activity.autoComplete.showDropDown();
		activity.autoComplete.onCommitCompletion(new CompletionInfo(0, 0, null));
		assertEquals("http://b.com;http://127.0.0.1:8765/a.html", activity.searchbox.getText().toString());
		// isInputMode is static, so it is reset here to keep this test's input state out of later
		// tests.
		SimplebrowserActivity.isInputMode = false;
	}

	@Test
	public void noSuggestionsWhenAutoCompleteIsOff() {
		prefs.edit().putBoolean("autoCompleteOn", false).commit();
		// With autoCompleteOn false the box gets no adapter at all, not an empty one.
		assertNull(((FlashAutoComplete) TestSupport.launch().searchbox).getAdapter());
	}

	/** What the address box's drop-down offers for the start of url. */
	static boolean offers(SimplebrowserActivity activity, String url) throws Exception {
		final ListAdapter adapter = activity.autoComplete.getAdapter();
		final boolean[] done = { false };
		((Filterable) adapter).getFilter().filter(url.substring(0, 10), count -> done[0] = true);
		TestSupport.await(() -> done[0]);
		// An address counts as offered only if an item equals the full URL.
		for (int i = 0; i < adapter.getCount(); i++)
			if (url.equals(adapter.getItem(i)))
				return true;
		return false;
	}
}
