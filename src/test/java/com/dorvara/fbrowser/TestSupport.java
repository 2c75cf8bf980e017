/*
 * Gives the tests shared steps for driving the browser under Robolectric. start marks external
 * storage as mounted before the activity is set up, then runs the main looper once so posted work
 * is done. await polls a condition while idling the looper, so results that background tasks post
 * back get delivered. destroy tears the activity down and turns its System.exit into a caught
 * exception.
 */
package com.dorvara.fbrowser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.security.Permission;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the browser as the launcher does and waits for its background work. */
class TestSupport {

	static ActivityController<SimplebrowserActivity> start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<SimplebrowserActivity> controller = Robolectric.buildActivity(SimplebrowserActivity.class).setup();
		idle();
		return controller;
	}

	static SimplebrowserActivity launch() {
		return start().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done answers true: AsyncTasks work on their own threads. */
	static void await(Callable<Boolean> done) throws Exception {
		// Gives up after fifteen seconds and checks every 20 ms; the idle after each sleep
		// delivers work posted from background threads.
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
			idle();
		}
	}

	/** Destroys the activity; its onDestroy ends the process with System.exit, which is kept from ending the test run. */
	static void destroy(ActivityController<?> controller) {
		SecurityManager old = System.getSecurityManager();
		// Every other permission check passes, so the test runtime carries on; only exit is
		// refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			controller.pause().stop().destroy();
		} catch (SecurityException e) {
		} finally {
			// Restored in finally, so later tests run under the old manager even if destroy throws
			// something else.
			System.setSecurityManager(old);
		}
	}
}
