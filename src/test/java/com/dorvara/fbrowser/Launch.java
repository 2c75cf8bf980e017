/*
 * Launches whatever activity the manifest names as the app's launcher and checks the browser's
 * first layout, then opens the splash screen the browser starts and checks that too. Native
 * graphics mode makes drawing produce real pixels, and save writes each screen to a PNG file under
 * target/screens.
 */
package com.dorvara.fbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The start: launches the app's launcher activity and saves a picture of its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Limiting the query to the app's own package keeps other launchers out; the first match
		// is taken and cast to Activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
		// Runs the tasks the launch posted to the main looper before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Started " + activity.getClass().getName());
		System.out.println("Window loaded " + SimplebrowserActivity.windows.getUrl());

		save(activity, "launch.png");

		// The banner stand-in takes no room: the page has the column.
		SimplebrowserActivity browser = (SimplebrowserActivity) activity;
		View page = SimplebrowserActivity.views.get(0);
		// The page must be the container's second child and take the full height.
		assertEquals(0, browser.adView.getMeasuredHeight());
		assertEquals(page, browser.container.getChildAt(1));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().height);

		// The splash the browser starts shows its placeholder.
		Intent splash = shadowOf(activity).getNextStartedActivity();
		// The class comes from the started intent, so whichever splash activity the browser names
		// is the one built.
		Activity screen = Robolectric.buildActivity(Class.forName(splash.getComponent().getClassName()).asSubclass(Activity.class), splash).setup().get();
		ViewGroup splashRoot = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		ImageView art = (ImageView) splashRoot.getChildAt(0);
		assertNotNull(splashRoot.getBackground());
		assertNotNull(art.getDrawable());
		assertTrue(art.isShown() && art.getWidth() > 0);
		save(screen, "splash.png");
	}

	static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The size comes from the laid-out decor view; createBitmap throws if either side is zero,
		// so the view must already be laid out.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// A relative path, so the folder ends up under the working directory of the test run.
		File screens = new File("target/screens");
		screens.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(screens, name));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to " + new File(screens, name).getAbsolutePath());
	}
}
