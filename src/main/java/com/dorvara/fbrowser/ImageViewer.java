/*
 * Full-screen activity that shows the image at the sourceUrl extra in a zoomable WebView on a
 * black background. Its WebViewClient shows a spinner while a page loads and removes it when
 * loading finishes. showSpinner and hideSpinner share the waiting field. Navigation stays in the
 * same WebView. When the isLocal extra is true, any navigation instead reloads the original path
 * as a file URL.
 */
package com.dorvara.fbrowser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class ImageViewer extends Activity {
	String sourceUrl;
	Bundle extras;
	boolean cancelDownload = false;
	WebView webView;
	View waiting;
	View image;
	LinearLayout contentview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_view_layout);
		extras = getIntent().getExtras();
		sourceUrl = extras.getString("sourceUrl");
		contentview = (LinearLayout) findViewById(R.id.contentwindow);

		// This local variable is separate from the webView field of the same name, and the client
		// below captures the local one.
		final WebView webView = (WebView) findViewById(R.id.webView1);
		WebSettings wSettings = webView.getSettings();
		wSettings.setLoadsImagesAutomatically(true);
		wSettings.setBuiltInZoomControls(true);
		wSettings.setSupportZoom(true);
		wSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		wSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		wSettings.setSupportMultipleWindows(false);
		// A wide viewport lets the page use its full width, so a large image can be zoomed out to
		// fit.
		wSettings.setUseWideViewPort(true);
		
		WebChromeClient wcc = new WebChromeClient() {
		};
		webView.setWebChromeClient(wcc);
		webView.setBackgroundColor(0xFF000000);

		webView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideSpinner();

			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showSpinner();

			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (extras.getBoolean("isLocal", false)) {
					view.loadUrl("file://" + sourceUrl);
				} else {
					webView.loadUrl(url);
				}
				// Returning true tells the WebView that the app has handled the navigation itself.
				return true;
			}
		});

		if (sourceUrl != null) {
			webView.loadUrl(sourceUrl);
		}

	}

	/**
	 * Inflates a fresh spinner and adds it to contentview, in place of any spinner still shown, so
	 * hideSpinner removing the one stored in waiting clears it.
	 */
	public void showSpinner() {
		Looper.getMainLooper().getThread();
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentview.removeView(waiting);
		waiting = inflator.inflate(R.layout.spinner_view, null);
		contentview.addView(waiting);
	}

	/**
	 * Removes only the view held in waiting; the field keeps its reference afterwards.
	 */
	public void hideSpinner() {
		Looper.getMainLooper().getThread();
		contentview.removeView(waiting);
	}
}
