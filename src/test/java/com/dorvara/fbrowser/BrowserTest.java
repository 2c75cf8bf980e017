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

	static SimplebrowserActivity launch() {
		SimplebrowserActivity activity = Robolectric.buildActivity(SimplebrowserActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void launchLoadsTheHomePage() {
		SimplebrowserActivity activity = launch();
		assertEquals(HOME, SimplebrowserActivity.windows.getUrl());
		assertEquals(HOME, activity.searchbox.getText().toString());
	}
}
