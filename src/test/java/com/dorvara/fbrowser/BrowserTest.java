package com.dorvara.fbrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 1-4: launch and first run, the address bar, navigation and the address history. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	static final String HOME = "http://127.0.0.1:8765/home.html";

	@Before
	public void storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("homePage", HOME).commit();
	}

	@Test
	public void historyIsSavedOnDestroyAndOfferedNextLaunch() {
		org.robolectric.android.controller.ActivityController<SimplebrowserActivity> c = TestSupport.start();
		SimplebrowserActivity.windows.loadUrl("http://127.0.0.1:8765/a.html");
		TestSupport.destroy(c);
		SimplebrowserActivity again = TestSupport.launch();
		assertEquals(true, new java.io.File(again.getFilesDir(), "autocomplete.dat").length() > 0);
		assertEquals(true, SimplebrowserActivity.autoCompleteHistory.contains("http://127.0.0.1:8765/a.html"));
	}

	@Test
	public void launchLoadsTheHomePage() {
		SimplebrowserActivity activity = TestSupport.launch();
		assertEquals(HOME, SimplebrowserActivity.windows.getUrl());
		assertEquals(HOME, activity.searchbox.getText().toString());
	}
}
