/*
 * Lists the browser's open windows, read from the shared static list in
 * SimplebrowserActivity.views, as rows showing a favicon, title, shortened address and a delete
 * button. The user's choice goes back to the caller with setResult before the screen finishes:
 * tapping a row returns that window's id as "launchIndex", and tapping the top area asks for a new
 * window. A delete button destroys its web view and removes it from the shared list. A fast
 * horizontal swipe, seen by the gesture listener, closes the list; the listener and the touch
 * handlers share the flinged flag.
 */
package com.dorvara.fbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class WindowActivity extends Activity {

	GestureDetector gd;
	/**
	 * Set by the gesture listener when a swipe closes the screen; the touch handlers read it to
	 * report the event as consumed and then clear it.
	 */
	boolean flinged = false;
	/**
	 * Id of the window shown when the list opened, taken from the starting intent; -1 means no
	 * current window.
	 */
	int currentView = -1;
	LinearLayout container;
	View.OnClickListener listener;
	View.OnClickListener deleteListener;
	SharedPreferences prefs;

	String removeList;
	int launchIndex;

	GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SimplebrowserActivity.SWIPE_MIN_DISTANCE * 2) {
					return false;
				}
				else {
					flinged = false;
				}
				// right to left swipe
				if(e1.getX() - e2.getX() > SimplebrowserActivity.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SimplebrowserActivity.SWIPE_THRESHOLD_VELOCITY) {
					flinged = true;
					if (removeList != null) {
						Intent returnIntent = new Intent();
						setResult(RESULT_OK, returnIntent);
						finish();
					}
					setResult(RESULT_CANCELED);
					finish();
				}  else if (e2.getX() - e1.getX() > SimplebrowserActivity.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SimplebrowserActivity.SWIPE_THRESHOLD_VELOCITY) {
					// left to right swipe
					flinged = true;
					if (removeList != null) {
						Intent returnIntent = new Intent();
						setResult(RESULT_OK, returnIntent);
						finish();
					}
					setResult(RESULT_CANCELED);
					finish();
				}
			} catch (Exception e) {
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Full screen is the default when the preference has never been stored.
		if (prefs.getBoolean("fullscreen", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.windows_layout);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gd = new GestureDetector(this, sogl);

		final LinearLayout topLayout = (LinearLayout) findViewById(R.id.topLayout);

		container = (LinearLayout) findViewById(R.id.contentLayout);
		listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int launchIndex = view.getId();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("launchIndex", launchIndex);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		};
		// Matches the tapped button's row to a web view by id, because each row takes the id of
		// its window when it is built below.
		deleteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View parent = (View) v.getParent();
				try {
					for (int i = 0; i < SimplebrowserActivity.views.size(); i++) {
						int id = SimplebrowserActivity.views.get(i).getId();
						// Deleting the current window resets currentView to -1, so back then falls
						// through to the first remaining window.
						if (id == currentView && id == parent.getId()) {
							currentView = -1;
						}
						if (id == parent.getId()) {
							SimplebrowserActivity.FlashWebView oldView = SimplebrowserActivity.views.get(i);
							SimplebrowserActivity.views.remove(i);
							oldView.removeAllViews();
							oldView.destroy();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The row is only hidden, not removed from the container.
				parent.setVisibility(View.GONE);
				topLayout.setClickable(true);
			}
		};

		Bundle extras = getIntent().getExtras();
		currentView = extras.getInt("currentView");
		ArrayList<HashMap<Integer, byte[]>> favicons = (ArrayList<HashMap<Integer, byte[]>>) getIntent().getSerializableExtra("favicons");
		HashMap<Integer, byte[]> map = favicons.get(0);
		String[] titles = getIntent().getStringArrayExtra("titles");
		String[] urls = getIntent().getStringArrayExtra("urls");
		for (int i = 0; i < SimplebrowserActivity.views.size(); i++) {
			Bitmap favicon = SimplebrowserActivity.views.get(i).thisFavicon;
			String title = SimplebrowserActivity.views.get(i).getTitle();
			String url = SimplebrowserActivity.views.get(i).getUrl();
			if (title == null) {
				title = "About:Blank";
			}
			if (url == null) {
				url = "";
			}
			if (url.startsWith("http:")) {
				url = url.substring(url.indexOf(":") + 3);
				if (url.startsWith("www.")) {
					url = url.substring(url.indexOf("www.") + 4);
				}
			}
			// Drops a single trailing slash, whatever the scheme.
			if (url.endsWith("/")) {
				url = url.substring(0, url.lastIndexOf("/"));
			}
			View item = inflater.inflate(R.layout.windows_layout_item, null);
			// The row takes the web view's id, so the row listener can return it as launchIndex
			// and the delete listener can find the view again.
			item.setId(SimplebrowserActivity.views.get(i).getId());
			TextView titleView = (TextView) item.findViewById(R.id.textView1);
			TextView urlView = (TextView) item.findViewById(R.id.textView2);
			if (favicon == null) {
				favicon = BitmapFactory.decodeResource(getResources(), R.drawable.icon96x96);
			}
			ImageView fav = (ImageView) item.findViewById(R.id.imageView1);
			ImageView delete = (ImageView) item.findViewById(R.id.imageView2);

			fav.setImageBitmap(favicon);
			titleView.setText(title);
			urlView.setText(url);

			container.addView(item);
			item.setOnClickListener(listener);
			delete.setOnClickListener(deleteListener);
		}

		topLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("newWindow", true);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		LinearLayout masterLayout = (LinearLayout) findViewById(R.id.masterLayout);
		masterLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				gd.onTouchEvent(event);
				if (flinged) {
					flinged = false;
					result = true;
				}
				return result;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		boolean result = false;
		gd.onTouchEvent(me);
		if(flinged) {
			flinged = false;
			result = true;
		} else {
			result = super.onTouchEvent(me);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// With no current window, back returns the first remaining window, or asks for a new one
		// if none are left. Otherwise it returns the shown window's id, so that the browser finds
		// it again after a delete.
		if (currentView == -1) {
			if (SimplebrowserActivity.views.size() > 0) {
				int value = SimplebrowserActivity.views.get(0).getId();
				returnIntent.putExtra("launchIndex", value);
			} else {
				returnIntent.putExtra("newWindow", true);
			}
		} else {
			returnIntent.putExtra("launchIndex", currentView);
		}
		// Back always ends with RESULT_OK, so the caller always receives either a launchIndex or a
		// newWindow request.
		setResult(RESULT_OK, returnIntent);
		finish();
		super.onBackPressed();
	}
}
