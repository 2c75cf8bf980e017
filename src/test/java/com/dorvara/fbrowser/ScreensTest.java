/*
 * Drives the browser's secondary screens end to end: each test launches the browser and opens a
 * screen the way a user would. It then feeds the screen's result back with receiveResult and
 * checks how the browser reacts. Request codes tie each screen to its handler: 1 for settings, 2
 * for quick launch, 3 for the password lock and 5 for picking a player. The home page preference
 * is set before every test, and the WebView shadow returns a fixed picture whenever a page is
 * captured.
 */
package com.dorvara.fbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Settings, password lock, quick launch, player/feedback/help, splash and the error log. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.PageWebView.class)
public class ScreensTest {

	/** The host draws the page: capturePicture hands back a recorded picture. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		@Implementation
		protected Picture capturePicture() {
			Picture picture = new Picture();
			Canvas canvas = picture.beginRecording(240, 320);
			canvas.drawColor(Color.RED);
			picture.endRecording();
			return picture;
		}
	}

	static final String HOME = "http://127.0.0.1:8765/home.html";
	SharedPreferences prefs;

	@Before
	public void home() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes at once, before the browser reads the preference at launch.
		prefs.edit().putString("homePage", HOME).commit();
	}

	/** Presses a row of the more menu (imageView7's sub menu). */
	static void more(SimplebrowserActivity browser, int row) {
		// imageView7 opens the more dialog; idling lets it show before its row is found by id.
		browser.actionBar.findViewById(R.id.imageView7).performClick();
		TestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(row).performClick();
		TestSupport.idle();
	}

	/** The last activity the browser started for a result, past the splash screen. */
	static IntentForResult started(SimplebrowserActivity browser) {
		// Splash entries are skipped; null comes back once nothing else was started for a result.
		IntentForResult next = shadowOf(browser).getNextStartedActivityForResult();
		while (next != null && next.intent.getComponent() != null
				&& next.intent.getComponent().getClassName().equals(SplashActivity.class.getName()))
			next = shadowOf(browser).getNextStartedActivityForResult();
		return next;
	}

	static <T extends Activity> T open(Class<T> type, IntentForResult request) {
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		// The request's own intent is used, so the screen sees the extras the browser put in it.
		T activity = Robolectric.buildActivity(type, request.intent).setup().get();
		TestSupport.idle();
		return activity;
	}

	/** Taps the settings row of key, as the preference list does. */
	static void tap(SettingsActivity settings, String key) {
		// Rows are matched by identity with the preference object, and performItemClick with a
		// null view is what the list does on a tap, so click handling and dialogs run as they
		// would for a user.
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == settings.findPreference(key))
				settings.getListView().performItemClick(null, i, adapter.getItemId(i));
		TestSupport.idle();
	}

	static void type(SettingsActivity settings, String key, String text) {
		tap(settings, key);
		((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	/** Presses the back key on screen and hands back its result. */
	static Intent back(Activity screen) {
		// Both key events are sent, so a screen sees the press whether it acts on the down or the
		// up event.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getResultIntent();
	}

	@Test
	public void settingsChangeReappliesSettingsAndReloads() {
		SimplebrowserActivity browser = TestSupport.launch();
		more(browser, R.id.linearLayout5);
		IntentForResult request = started(browser);
		assertEquals(1, request.requestCode);
		SettingsActivity settings = open(SettingsActivity.class, request);
		// JavaScript starts on, so this tap turns it off and marks a change.
		tap(settings, "enableJS");
		Intent result = back(settings);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertTrue(result.getBooleanExtra("isChanged", false));

		WebView page = (WebView) SimplebrowserActivity.windows.getCurrentView();
		assertTrue(page.getSettings().getJavaScriptEnabled());
		// The page changes only once the result reaches the browser: JavaScript goes off and the
		// page reloads exactly once.
		shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertFalse(page.getSettings().getJavaScriptEnabled());
		assertEquals(1, ((PageWebView) shadowOf(page)).getReloadInvocations());
	}

	@Test
	public void settingsRules() throws Exception {
		SimplebrowserActivity browser = TestSupport.launch();
		WebView page = (WebView) SimplebrowserActivity.windows.getCurrentView();
		// No change: false, and nothing reloads.
		shadowOf(browser).clickMenuItem(R.id.setup_menu_item);
		IntentForResult request = started(browser);
		Intent result = back(open(SettingsActivity.class, request));
		// A default of true means a false reading proves the extra was really set.
		assertFalse(result.getBooleanExtra("isChanged", true));
		shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals(0, ((PageWebView) shadowOf(page)).getReloadInvocations());

		// Clear autocomplete empties the history and its file and greys itself out; a new folder is made;
		// the password switch stays off until a password is stored.
		SimplebrowserActivity.windows.loadUrl("http://127.0.0.1:8765/a.html");
		// Loading a.html adds to the history; the file gets one byte so clearing it shows as
		// length zero.
		File history = new File(browser.getFilesDir(), "autocomplete.dat");
		FileOutputStream out = new FileOutputStream(history);
		out.write(1);
		out.close();
		assertFalse(SimplebrowserActivity.autoCompleteHistory.isEmpty());
		SettingsActivity settings = open(SettingsActivity.class, request);
		tap(settings, "clearAutoComplete");
		assertTrue(SimplebrowserActivity.autoCompleteHistory.isEmpty());
		assertEquals(0, history.length());
		// After clearing, the row can no longer be selected.
		assertFalse(settings.findPreference("clearAutoComplete").isSelectable());
		File folder = new File(Environment.getExternalStorageDirectory(), "data/Other-Downloads");
		type(settings, "downloadDir", folder.getAbsolutePath());
		// A downloadDir that does not exist yet is created.
		assertTrue(folder.isDirectory());
		assertEquals(folder.getAbsolutePath(), prefs.getString("downloadDir", null));
		tap(settings, "passwordRequired");
		// Without a stored password the switch does not turn on.
		assertFalse(prefs.getBoolean("passwordRequired", false));
		type(settings, "appPass", "secret");
		// The screen is opened again so it reads the newly stored password.
		settings = open(SettingsActivity.class, request);
		tap(settings, "passwordRequired");
		assertTrue(prefs.getBoolean("passwordRequired", false));
	}

	@Test
	public void passwordLock() {
		prefs.edit().putBoolean("passwordRequired", true).putString("appPass", "secret").commit();
		SimplebrowserActivity browser = TestSupport.launch();
		IntentForResult request = started(browser);
		// When a password is required the lock comes before anything else, with request code 3.
		assertEquals(3, request.requestCode);
		PasswordActivity lock = open(PasswordActivity.class, request);
		// The submit button is found by position, as the second child of the field's parent.
		ViewGroup form = (ViewGroup) lock.password.getParent();
		lock.password.setText("wrong");
		form.getChildAt(1).performClick();
		assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
		// A wrong password keeps the lock open.
		assertFalse(lock.isFinishing());
		lock.password.setText("secret");
		form.getChildAt(1).performClick();
		assertTrue(lock.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		// After an OK result the browser stays open.
		shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(lock).getResultIntent());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void passwordBackClosesTheBrowser() {
		prefs.edit().putBoolean("passwordRequired", true).putString("appPass", "71").commit();
		SimplebrowserActivity browser = TestSupport.launch();
		IntentForResult request = started(browser);
		assertEquals(3, request.requestCode);
		PasswordActivity lock = open(PasswordActivity.class, request);
		Intent result = back(lock);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
		shadowOf(browser).receiveResult(request.intent, Activity.RESULT_CANCELED, result);
		// A cancelled lock closes the browser too, so back cannot get past the password.
		assertTrue(browser.isFinishing());
	}

	@Test
	public void quickLaunchSavesAndLoadsAPage() throws Exception {
		SimplebrowserActivity browser = TestSupport.launch();
		String url = "http://video.example.org/watch?v=1";
		SimplebrowserActivity.windows.loadUrl(url);
		// A long press on imageView5 adds the current page, while a short press opens the list.
		assertTrue(browser.actionBar.findViewById(R.id.imageView5).performLongClick());
		assertEquals("Added To Quick Launch", ShadowToast.getTextOfLatestToast());
		// The thumbnail and the .dat file holding the page URL share one base name in
		// FileActivity.cacheDir.
		assertTrue(new File(FileActivity.cacheDir, "example.jpg").length() > 0);
		assertEquals(url, new String(Files.readAllBytes(new File(FileActivity.cacheDir, "example.dat").toPath())));

		SimplebrowserActivity.windows.loadUrl(HOME);
		browser.actionBar.findViewById(R.id.imageView5).performClick();
		IntentForResult request = started(browser);
		assertEquals(2, request.requestCode);
		QuickLaunchActivity list = open(QuickLaunchActivity.class, request);
		ViewGroup rows = (ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		// The rows are the first child of the content root's first child, one row for the one
		// saved page.
		rows = (ViewGroup) rows.getChildAt(0);
		assertEquals(1, rows.getChildCount());
		assertNotNull(((ImageView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getDrawable());
		rows.getChildAt(0).performClick();
		assertTrue(list.isFinishing());
		// Tapping the row finishes the list with a result that loads the saved URL and shows it in
		// the search box.
		shadowOf(browser).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(url, SimplebrowserActivity.windows.getUrl());
		assertEquals(url, browser.searchbox.getText().toString());
	}

	@Test
	public void playerFeedbackAndHelpRows() {
		SimplebrowserActivity browser = TestSupport.launch();
		more(browser, R.id.linearLayout2);
		IntentForResult request = started(browser);
		// The player row asks the system to pick an activity, with request code 5.
		assertEquals(Intent.ACTION_PICK_ACTIVITY, request.intent.getAction());
		assertEquals(5, request.requestCode);
		shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setComponent(new ComponentName("org.player", "org.player.Play")));
		// The chosen component is stored as its class name and its package.
		assertEquals("org.player.Play", prefs.getString("defaultPlayer", null));
		assertEquals("org.player", prefs.getString("defaultPackage", null));

		// Logging an error makes error.log exist, so the feedback mail carries it as EXTRA_STREAM.
		BrowserApplication.Log(new Exception("for the mail"));
		more(browser, R.id.linearLayout3);
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// There is one recipient address.
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("data/tmp/error.log"));

		more(browser, R.id.linearLayout4);
		Intent help = shadowOf(browser).getNextStartedActivity();
		FirstRun guide = Robolectric.buildActivity(FirstRun.class, help).setup().get();
		Button next = guide.findViewById(R.id.button1);
		ImageView image = guide.findViewById(R.id.imageView1);
		// Each press moves the guide to the next of ten screens, and the button is disabled on the
		// last one.
		for (int i = 1; i <= 10; i++) {
			assertEquals(guide.getResources().getIdentifier("screen" + i, "drawable", guide.getPackageName()),
					shadowOf(image.getDrawable()).getCreatedFromResId());
			assertEquals(i < 10, next.isEnabled());
			next.performClick();
		}
		// After ten presses the guide still shows screen10.
		assertEquals(R.drawable.screen10, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void feedbackWithoutLogOrMailClient() {
		SimplebrowserActivity browser = TestSupport.launch();
		// With the log gone there is nothing to attach.
		new File(Environment.getExternalStorageDirectory(), "data/tmp/error.log").delete();
		more(browser, R.id.linearLayout3);
		Intent mail = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// checkActivities makes starting an intent that has no handler fail, and the browser then
		// shows a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		more(browser, R.id.linearLayout3);
		assertEquals("Email Client Not Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void splashIgnoresBackAndClosesAfterFiveSeconds() throws Exception {
		SimplebrowserActivity browser = TestSupport.launch();
		Intent splash = shadowOf(browser).getNextStartedActivity();
		long start = System.currentTimeMillis();
		final SplashActivity screen = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back does not close the splash.
		assertFalse(screen.isFinishing());
		TestSupport.await(() -> screen.isFinishing());
		// Real time is measured, so the wait covers at least five seconds.
		assertTrue(System.currentTimeMillis() - start >= 5000);
	}

	@Test
	public void errorLogAppendsRecords() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(), "data/tmp/error.log");
		// There is no log file when the test starts.
		assertFalse(log.exists());
		BrowserApplication.Log(new Exception("first failure"));
		BrowserApplication.Log(new Exception("second failure"));
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text.startsWith("Time: "));
		assertTrue(text.contains("Exception: first failure"));
		assertTrue(text.contains("Exception: second failure"));
		// Model: is written at most once, however many records are added.
		assertEquals(text.indexOf("Model: "), text.lastIndexOf("Model: "));
	}
}
