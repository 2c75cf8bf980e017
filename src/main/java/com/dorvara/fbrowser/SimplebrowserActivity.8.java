package com.dorvara.fbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import java.util.HashMap;

public class SimplebrowserActivity extends Activity {
	private static boolean debug = true;
	/**
	 * Holds one timer at a time. A second start() before stop() overwrites the first start time
	 * and name.
	 */
	public static class appTimer {
		static long start=0,end=0;
		private static String name = null;
		public static void start(String methodName) {
			if (debug) {
				start = System.currentTimeMillis();
				name = methodName;
			}
		}
		
		public static void stop() {
			if (debug) {
				end = System.currentTimeMillis()-start;
				start = 0;
				System.out.println("Timer: "+name+" completed in "+String.valueOf(end)+" milliseconds.");
			}
		}
	}
	public final static class stringSearch {

	    public static int quickSearch(byte[] text, byte[] pattern) {
	        return quickSearch(text, 0, text.length, pattern);
	    }

	    /**
	     * Searches only text[textStart, textEnd). An empty pattern matches at once and returns
	     * textStart.
	     */
	    public static int quickSearch(byte[] text, int textStart, int textEnd, byte[] pattern) {
	        int skip [] = processBytes(pattern);
	        int ptnlen = pattern.length;
	        // Sunday quick search. The step reads the byte just past the current window, so the
	        // check below must stop the loop before that read would reach textEnd. Returns the
	        // first match offset, or -1 if there is none.
	        for (int i = textStart; i + ptnlen <= textEnd; i+=skip[index(text[i + ptnlen])]) {
	            int p = 0;
	            while(p < ptnlen && pattern[p] == text[i + p]) {
	                p++;
	            }
	            if (p == ptnlen) {
	                return i;
	            }
	            // Without this break, a window ending exactly at textEnd would read text[textEnd]
	            // for its next step.
	            if ( i + ptnlen >=textEnd) {
	                break;
	            }
	        }
	        return -1;
	    }

	    /**
	     * A byte not in the pattern skips ptnlen + 1. Otherwise the skip is ptnlen - i for its
	     * last position i. Example: for pattern "ab", 'a' skips 2, 'b' skips 1 and any other byte
	     * skips 3.
	     */
	    private static int[] processBytes(byte[] pattern) {
	        int skip[] = new int[256];
	        int ptnlen = pattern.length;
	        for (int i = 0; i < 256; i++) {
	            skip[i] = ptnlen +1;
	        }
	        for (int i = 0; i < ptnlen; i++) {
	            skip[index(pattern[i])] = ptnlen -i;
	        }
	        return skip;
	    }

	    // maps a signed byte to an unsigned table index
	    private static int index(byte idx) {
	        int i = (int)idx;
	        if(i < 0) {
	            // Example: byte -1 becomes index 255.
	            i += 256;
	        }
	        return i;
	    }
	}
	public static boolean isInputMode = false;
	private static String baseDomain;
	private static String currentUrl;
	static SharedPreferences prefs;
	public static ArrayList<FlashWebView> views;
	static WindowControl windows;
	RelativeLayout Parent;
	Context WindowContext;
	View actionBar;
	AdView adView;
	View addressBar;
	LinearLayout container;
	DownloadListener downloadListener;
	View fetchBar;
	ProgressBar progressBar;
	EditText searchbox;
	private int viewIndex = -1;
	private int refreshState = 0;
	private boolean pageLoading=false;
	
	class ViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The bar is hidden only when a load started here, the bar is visible and the user is
			// not typing.
			if (pageLoading && addressBar.getVisibility() == View.VISIBLE && isInputMode == false) {
				hideBar();
			}
			currentUrl = url;
			pageLoading=false;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			pageLoading=true;
			refreshState = 0;
			showBar();
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Always returns true, so the WebView never follows a link itself. Asset URLs are
			// dropped, market: links only raise the alert, and all others go through
			// windows.loadUrl so the address bar and history stay in step.
			if (!url.startsWith("file:///android_asset")) {

				if (url.startsWith("market:")) {
					showMarketAlert(SimplebrowserActivity.this, url);
				} else {
					baseDomain = getBaseDomain(url);
					windows.loadUrl(url);
				}
			}
			return true;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}


		@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
		
				if (url.startsWith("file:///android_asset")) {
					// answer asset requests with an empty response
					WebResourceResponse somehting = new WebResourceResponse("text/plain", "UTF-8", null);
					
					return somehting;
					
				} else if (url.startsWith("market:")) {
					showMarketAlert(SimplebrowserActivity.this, url);
					WebResourceResponse somehting = new WebResourceResponse("text/plain", "UTF-8", null);
					
					return somehting;
				}
				else {
					return super.shouldInterceptRequest(view, url);
				}
			}
	
	}
	/**
	 * Control Class
	 */
	class WindowControl {
		private float downX, upX;
		private float downY, upY;
		private long startTouch;
		private final static int MIN_DISTANCE = 180;
		  
		Context context;
		public WindowControl(Context context) {this.context = context;}
		
		/**
		 * In the layout built by newWindow, child 0 is the ad banner and child 1 is the web view.
		 */
		public View getCurrentView() {
			return container.getChildAt(1);
		}
		public void removeView(View view) {
		}
		public void setCurrentView(int index) {
			container.removeViewAt(1);
			container.addView(views.get(index),1);
			searchbox.setText(views.get(index).getUrl());
			viewIndex=index;
		}
		public int currentIndex() {
			return viewIndex;
		}
		public int currentId() {
			return viewIndex;
		}
		public int size() {
			return views.size();
		}
		public void closeWindow(int i) {
		}
		public void showWindow(int i) {
		}
		public boolean hasEmptyWindows() {
			// Reports free room while fewer than three windows exist.
			if (size() < 3) {
				return true;
			}
			return false;
		}
		@SuppressWarnings({ "deprecation", "unused" })
		public void newWindow() {
			final FlashWebView view = new FlashWebView(WindowContext);
			// The mode is stored as a string, so a non-numeric value throws NumberFormatException.
			// A negative value is reset to "0". Any mode other than 1 or 2 keeps the default layer
			// type.
			int mode = Integer.valueOf(prefs.getString("loadingMode","0"));
			if (mode < 0) {
		        final SharedPreferences.Editor edit = prefs.edit();
		        edit.putString("loadingMode", "0");
		        edit.commit();
		        mode = 0;
			}
			switch (mode) {
				case 1: {
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    		}
					break;
				}
				case 2: {
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		    		}
					break;
				}
			}
			
			boolean screenOn = prefs.getBoolean("screenOn", false);
	        if (screenOn) {
	            view.setKeepScreenOn(true);
	        }

			loadSettings(view);
			
			view.setDownloadListener(downloadListener);
			
			// The id is used as the favicon map key and as "currentView" in getWindowsBundle.
			view.setId(view.hashCode());     // don't forget this!!
			views.add(view); //add to list
			// The new window becomes the current one.
			viewIndex = views.size()-1;
			
			view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				view.getSettings().setSupportZoom(true);
				view.getSettings().setBuiltInZoomControls(true);
				view.getSettings().setDisplayZoomControls(false);
			} else {
				hideZoomControls(view);
			}
			if (views.size() > 1) {
				container.removeView(container.getChildAt(1));
				container.addView(view,1);
			} else {
				if (container.getChildCount() > 0) {
					container.removeView(container.getChildAt(1));
					container.addView(view, 1);
				} else {
					actionBar.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
					
					
		    		// container for the contextual menu and the webview
					container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT));
					container.setOrientation(LinearLayout.VERTICAL);

		            boolean disableActionBar = prefs.getBoolean("disableActionBar", false);
		            if (disableActionBar) {
		            	actionBar.setVisibility(View.GONE);
					}
					adView = new AdView(SimplebrowserActivity.this);
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					AdRequest.Builder builder = new AdRequest.Builder();
					adView.loadAd(builder.build());

					container.addView(adView,0);
					container.addView(view,1);
					
					addressBar.setId(1001);
					
					Parent.addView(container);

					RelativeLayout.LayoutParams addressbarParams =
					    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					addressbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

					RelativeLayout.LayoutParams menuParams =
					    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);    
					menuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
						  
					RelativeLayout.LayoutParams progressParam =
					    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 4);    
					progressParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, addressBar.getId());
					
			    	fetchBar.setVisibility(View.GONE);
			    	
				    Parent.addView(addressBar,addressbarParams);
				    Parent.addView(progressBar,progressParam);
				    // actionBar and fetchBar share the same bottom rule. fetchBar starts hidden
				    // above, so only one shows.
				    Parent.addView(actionBar,menuParams);
				    Parent.addView(fetchBar,menuParams);
				}
			}
			
		    registerForContextMenu(view);

		    final FlashAutoComplete atv = (FlashAutoComplete) addressBar.findViewById(R.id.editText1);
			atv.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.bg_addressbar));
			
		    boolean enabled = prefs.getBoolean("fullscreen", true);
        	if (enabled) {
        		SimplebrowserActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	}
		    // This is called again for every new window, not only the first.
		    setContentView(Parent);	    
		}
		
		public void requestHandler(Message msg) {
			((FlashWebView) getCurrentView()).requestFocusNodeHref(msg);
		}
		
		private void setupWindow(FlashWebView view, int index) {
		}
		@SuppressWarnings("deprecation")
		public void detectV8() {
			final FlashWebView view = new FlashWebView(WindowContext);
			loadSettings(view);
			
			view.setDownloadListener(downloadListener);
			hideZoomControls(view);
			
			view.setId(view.hashCode());     // don't forget this!!
			views.add(view); //add to list
			viewIndex = views.size()-1;
			
			view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			
			// Here the web view sits at child 0, and no ad banner is added.
			if (views.size() > 1) {
				container.removeView(container.getChildAt(0));
				container.addView(view,0);
			} else {
				actionBar.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				
				
	    		// container for the contextual menu and the webview
				container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT));
				container.setOrientation(LinearLayout.VERTICAL);
				container.addView(view,0);
				
				addressBar.setId(1001);
				
				Parent.addView(container);

				RelativeLayout.LayoutParams addressbarParams =
				    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				addressbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

				RelativeLayout.LayoutParams menuParams =
				    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);    
				menuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					  
				RelativeLayout.LayoutParams progressParam =
				    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 4);    
				progressParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, addressBar.getId());
				
				fetchBar.setVisibility(View.GONE);
				
			    Parent.addView(addressBar,addressbarParams);
			    Parent.addView(progressBar,progressParam);
			    Parent.addView(actionBar,menuParams);
			    Parent.addView(fetchBar,menuParams);
			}
		    registerForContextMenu(view);

		    final FlashAutoComplete atv = (FlashAutoComplete) addressBar.findViewById(R.id.editText1);
			atv.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.bg_addressbar));
			
		    Boolean enabled = prefs.getBoolean("fullscreen", true);
        	if (enabled) {
        		SimplebrowserActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	}
		    setContentView(Parent);
		    
			loadDetectV8();
		}
		
		public String getUrl() {
			return ((FlashWebView) getCurrentView()).getUrl();
		}
		
		public void loadUrl(String url) {
			// A null URL is ignored. An exception from the load, for example when viewIndex is
			// still -1, is logged and not thrown.
			if (url != null) {
				currentUrl=url;
				searchbox.setText(url);
				Parent.requestFocus();
				searchbox.setVisibility(View.VISIBLE);
				keyboardOpen(false);
				baseDomain = getBaseDomain(url);
				
				addHistory(url);
	
				try { 
					views.get(viewIndex).loadUrl(url);
					Parent.getChildAt(0).invalidate();
				}
				catch(Exception e) {
					BrowserApplication.Log(e);
					e.printStackTrace();
				}
			}
		}
		public void stopLoading() {
				((FlashWebView) windows.getCurrentView()).stopLoading();
		}
		public void refresh() {
			try {
				((FlashWebView) windows.getCurrentView()).reload();
			}
			catch(Exception e) {
				BrowserApplication.Log(e);
				e.printStackTrace();
			}
		}
		/**
		 * Returns false whenever the current view cannot be read.
		 */
		public boolean canGoForward() {
			try {
				return views.get(viewIndex).canGoForward();
			}
			catch(Exception e) {
				BrowserApplication.Log(e);
			}
			return false;
		}
		public boolean canGoBack() {
			try {
				return views.get(viewIndex).canGoBack();
			}
			catch(Exception e) {
				BrowserApplication.Log(e);
			}
			return false;
		}

		public void goForward() {
			WebBackForwardList mWebBackForwardList = ((FlashWebView) getCurrentView()).copyBackForwardList();
			// The target URL is read before navigating, so the address bar shows the destination
			// at once.
			String url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() + 1).getUrl();
			searchbox.setText(url);
			baseDomain = getBaseDomain(url);

			((FlashWebView) getCurrentView()).goForward();
		}
		public void goBack(int index) {
			WebBackForwardList mWebBackForwardList = ((FlashWebView) getCurrentView()).copyBackForwardList();
			String url;
			// index 0 means one step back. A nonzero index only chooses which entry's URL is
			// shown, falling back to the previous entry if that lookup throws. The view itself
			// always goes back one step.
			if (index!=0) {
				try {
					url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - index).getUrl();
				}
				catch(Exception e) {
					BrowserApplication.Log(e);
					int sIndex = mWebBackForwardList.getCurrentIndex();
					sIndex = sIndex - 1;
					url = mWebBackForwardList.getItemAtIndex(sIndex).getUrl();
				}
			}
			else {
				url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
			}
			searchbox.setText(url);
			baseDomain = getBaseDomain(url);

			((FlashWebView) getCurrentView()).goBack();
		}
		public Picture capturePicture() {
			return ((FlashWebView) getCurrentView()).capturePicture();
		}
		public void freeMemory() {
			for (int i=0;i<views.size();i++) {

				views.get(i).freeMemory();
			}
		}

		public Bundle getWindowsBundle() {
			Bundle p = new Bundle();
			
			// titles and urls follow the order of views. A null URL becomes "" and a null title
			// becomes "About:Blank".
			String[] arrTitles = new String[views.size()];
			String[] arrUrls = new String[views.size()];
			HashMap<Integer, byte[]> map=new HashMap<Integer, byte[]>(); 
			ArrayList<HashMap<Integer, byte[]>> arl = new ArrayList<HashMap<Integer, byte[]>>();
			
			for (int i=0;i<views.size();i++) {
				byte[] arr1 = null;
				String title = views.get(i).getTitle();
				String url = views.get(i).getUrl();
				
				Bitmap bm = views.get(i).getFavicon(); 
				if (bm == null) {
					// A window without a favicon gets the app icon, so every id has an entry.
					bm=BitmapFactory.decodeResource(getResources(), R.drawable.icon96x96);
				}
				if (url == null) {
					url = "";
				}
				if (title == null) {
					title = "About:Blank";
				}

				arr1 = bitmapToByteArray(bm); // favicon as bytes so it can be passed in the bundle
				map.put(views.get(i).getId(), arr1);
				arrTitles[i] = title;
				arrUrls[i] = url;
			}
			
			// All favicons go into a single map, wrapped in a one-element list.
			arl.add(map);
			p.putSerializable("favicons", arl);
			// The current window is stored by view id, not by list position.
			p.putInt("currentView", ((FlashWebView) windows.getCurrentView()).getId());
			p.putStringArray("titles", arrTitles);
			p.putStringArray("urls", arrUrls);
			return p;
		}
		public void setClickable(Boolean bool) {
			getCurrentView().setClickable(bool);
		}
		public void removeRequestedViews(String _views) {
			
			// Expects comma-separated list positions. Literal "null" text is stripped first, so
			// "null2" becomes 2. Any other non-numeric entry throws NumberFormatException.
			String[] index = _views.split(",");
			int pos;
			boolean viewIsGone = false;
			int oldView=-1;
			// Asking to remove as many entries as there are windows replaces them all with one
			// fresh window.
			if (index.length >= views.size()) {
				views.clear();
				windows.newWindow();
			}
			for (int i=0;i<index.length;i++) {
				if (index[i]!=null) {
					if (index[i].contains("null")) {
						String s = index[i];
						s = s.replaceAll("null","");
						pos = Integer.valueOf(s);
					} else {
						pos = Integer.valueOf(index[i]);
					}
					if (pos == viewIndex) {
						oldView = viewIndex;
						viewIsGone = true;
					}
					// Once the current window's position has been seen, no later position in the
					// list is removed.
					if (viewIsGone == false){
						try{views.remove(pos);}			
						catch(Exception e) {BrowserApplication.Log(e);e.printStackTrace();}
					}
				}
			}
			
			// When the current window was requested, it is removed together with a call to
			// newWindow, which makes the new window current.
			if (viewIsGone) {
				if (views.size() > 0) {
					views.remove(oldView);
					windows.newWindow();
				} else {
					windows.newWindow();
					views.remove(oldView);
				}
			}
		}
		public WebView.HitTestResult getHitTestResult() {
			return ((FlashWebView) getCurrentView()).getHitTestResult();
		}
	}

}
