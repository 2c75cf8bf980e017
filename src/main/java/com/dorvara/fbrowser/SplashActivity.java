/*
 * Shows the splash layout and closes itself after five seconds using a Timer. The back button is
 * ignored in the meantime.
 */
package com.dorvara.fbrowser;

import android.app.Activity;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	Timer timer;
	boolean isFullVersion = false;
	int adchoice = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		final long DELAY = 5000;
		timer = new Timer();
		timer.schedule(new closeTask(), DELAY);
		
	}

	/**
	 * The empty override ignores the back button while the splash is shown.
	 */
	public void onBackPressed() {
	}

	/**
	 * Runs on the Timer's own thread. cancel stops the timer after this task, and finish closes
	 * the activity.
	 */
	class closeTask extends TimerTask {
		@Override
		public void run() {
			timer.cancel();
			finish();
		}
	}
}
