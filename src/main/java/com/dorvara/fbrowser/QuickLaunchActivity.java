/*
 * Builds, in code, a scrolling list with one row for each .dat file in FileActivity.cacheDir. Each
 * row takes its URL from the file's text and its picture from the .jpg with the same base name.
 * Every row captures its own URL in its click listener, so a tap finishes the activity with
 * RESULT_OK and that URL attached.
 */
package com.dorvara.fbrowser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * Lists the pages saved by addToQuickLaunch in FileActivity.cacheDir: each name.dat holds the
 * URL and name.jpg beside it the page's picture. A tapped row returns its URL as "loadUrl".
 */
public class QuickLaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		// listFiles returns null when the folder is missing or unreadable, and the list is then
		// simply left empty.
		File[] files = new File(FileActivity.cacheDir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.getName().endsWith(".dat"))
					continue;
				final String url;
				try {
					// The "\A" delimiter matches only at the start of input, so next() returns the
					// whole file as one token and the URL is its full text.
					url = new Scanner(file).useDelimiter("\\A").next();
				} catch (FileNotFoundException e) {
					BrowserApplication.Log(e);
					continue;
				}
				// The name is everything before the last dot, so "news.dat" gives "news", which is
				// used for the title and to find "news.jpg".
				String name = file.getName().substring(0, file.getName().lastIndexOf("."));
				LinearLayout row = new LinearLayout(this);
				ImageView picture = new ImageView(this);
				// decodeFile returns null when the picture is missing or unreadable, and the image
				// is then left blank.
				picture.setImageBitmap(BitmapFactory.decodeFile(FileActivity.cacheDir + File.separator + name + ".jpg"));
				TextView title = new TextView(this);
				title.setText(name);
				// Pictures are drawn at a fixed 120 by 160 pixels, whatever their own size.
				row.addView(picture, new LinearLayout.LayoutParams(120, 160));
				row.addView(title);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("loadUrl", url);
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});
				container.addView(row);
			}
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(container);
		setContentView(scroll);
	}
}
