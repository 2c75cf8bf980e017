package com.dorvara.fbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

public class SimplebrowserActivity extends Activity {
	
	private static String currentUrl;
	private static String sourceUrl;
	private static String baseDomain;
	private int viewIndex = -1;
	private boolean isHTML5 = false;
	private boolean pageLoading = false;
	private static boolean isFetching = false;
	private boolean isV8 = true;
	private boolean lockActionBar = false;
	
	static SharedPreferences prefs;
	
	public static boolean isInputMode = false;	
	public static ArrayList<FlashWebView> views;
	
	EditText searchbox;
	ImageView searchbutton;
	View waiting;
	View actionBar;
	View addressBar;
	View fetchBar;
	WebSettings wSettings;
	RelativeLayout Parent;
	UIHandler uiHandler;
	static WindowControl windows;
	double PIC_WIDTH;
	

	class MyJavaScriptInterface {
        public void showHTML(String html) {
        try {
	        	SimplebrowserActivity.this.runOnUiThread(new V8Launcher(new String(html.getBytes("UTF-8"))));   
        } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
	}


	private void loadSettings(FlashWebView view) {		
		wSettings = view.getSettings();
		wSettings.setJavaScriptEnabled(prefs.getBoolean("enableJS", true));
		wSettings.setLoadsImagesAutomatically(prefs.getBoolean("enableImages", true));
  		wSettings.setSavePassword(prefs.getBoolean("savePasswords", false));
  		wSettings.setBuiltInZoomControls(true);
  		wSettings.setSupportZoom(true);
  		wSettings.setJavaScriptCanOpenWindowsAutomatically(false);
  		wSettings.setSupportMultipleWindows(true);
  		wSettings.setLoadWithOverviewMode(true);
  		wSettings.setUseWideViewPort(true);
  		wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
  		wSettings.setDomStorageEnabled(true);
  		wSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
  		
  		view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
 
 		int renderMode = Integer.valueOf(prefs.getString("renderMode", "2")); 		
 		switch (renderMode) {
 			case 1: 				
 				wSettings.setRenderPriority(WebSettings.RenderPriority.LOW);
 				break;
 			case 2: 				
 				wSettings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
 				break;
 			case 3: 				
 				wSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
 				break;
 		}
  		
 		boolean plugins = prefs.getBoolean("enablePlugins", true);
 		if (plugins == true) {
 			wSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
 		} else {
 			wSettings.setPluginState(WebSettings.PluginState.OFF);
 		}

 		if (isV8) {
 			view.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
 		}
 		
 		if (prefs.getBoolean("enableGeolocation", false)) {
 			wSettings.setGeolocationEnabled(true);
 		} else {
 			wSettings.setGeolocationEnabled(false);
 		}
 				
 		if (prefs.getBoolean("lockActionBar", false)) {
 			lockActionBar = true;
 		} else {
 			lockActionBar = false;
 		}
 			 		
		if (prefs.getBoolean("saveFormData", true)) {			
			wSettings.setSaveFormData(true);
		} else {
			wSettings.setSaveFormData(false);
		}
		
 		if (!prefs.getBoolean("enableCookies", true)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(false);
		}
 			 			
 		if (prefs.getBoolean("mobileUserAgent", true) == false) {
 			String userAgent = "Mozilla/5.0WindowsNT5.1rv12.0Gecko/20100101Firefox/12.0";
 			wSettings.setUserAgentString(userAgent);
 		} else {
 			String ua = System.getProperty("http.agent");
 			if (ua != null) {
 				wSettings.setUserAgentString(ua);
 			}
 		}
 	}
	
	
	private int getScale(){
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	    int width = display.getWidth();
	    Double val = new Double(width)/new Double(PIC_WIDTH);
	    return Double.valueOf(val * 100d).intValue();
	}
	
 	
 	private String getViewUrl(VideoView view) {
        try {
            Field mUriField = VideoView.class.getDeclaredField("mUri");
            mUriField.setAccessible(true);
            Uri mUri = (Uri)mUriField.get(view);
            if (mUri != null) {
                return mUri.toString();
            }
        } catch (Exception e) {  
        	BrowserApplication.Log(e);	
        }
		return null;   
	}
 	
	 
 	public void showFetchWindow(String url) {
  		sourceUrl = url;
  		getDetails();  	
     
 		if (!isHTML5) {
 			Message msg = new Message();
			msg.setTarget(uiHandler);
			msg.sendToTarget();
 		}
 		else {
 			if (actionBar.getVisibility() == View.VISIBLE) {
 				actionBar.setVisibility(View.GONE);
 			}
 				
 			fetchBar.setVisibility(View.VISIBLE);
 		}  
	}
 	
 	
 	private void showFetchWindowFromDownload(String mimeType, String url, long size) {
 		TextView extText = (TextView)fetchBar.findViewById(R.id.textView1);
 		TextView fileSizeText = (TextView)fetchBar.findViewById(R.id.textView2);
 		extText.setText(mimeType.substring(mimeType.lastIndexOf("/") + 1).toUpperCase());
 		fileSizeText.setText(SimplebrowserActivity.prettyFileSize(size, true));
 		String fileName = new File(url).getName();
 		if (actionBar.getVisibility() == View.VISIBLE) {
			actionBar.setVisibility(View.GONE);
		}
 		fetchBar.setVisibility(View.VISIBLE);
 		
 		sourceUrl = url;
 	}
 	
 	
 	private void addToQuickLaunch() {		
		Picture picture = windows.capturePicture();
		windows.freeMemory();
		Bitmap value = Bitmap.createBitmap(240,320,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(value);
		picture.draw(canvas);
			        
		String filename = baseDomain.substring(0, baseDomain.lastIndexOf("."));
		filename = filename + ".jpg";
		FileOutputStream fos;		
		
		try {
			fos = new FileOutputStream(FileActivity.cacheDir + File.separator + filename); 	        
	        if (fos != null) {
	        	value.compress(Bitmap.CompressFormat.JPEG, 95, fos);
	        	fos.close();
	        } 
	        
	        fos = new FileOutputStream(FileActivity.cacheDir + File.separator + baseDomain.substring(0, baseDomain.lastIndexOf(".")) + ".dat");
	
	        if (fos != null) {
	        	fos.write(windows.getUrl().getBytes());
	        	fos.close();
	        }      
		} 
		catch (Exception e) {
			BrowserApplication.Log(e);			
		}
 	}
 
    private void showExitWindow() {		
		new AlertDialog.Builder(this)
        .setMessage("Exit?")
        .setPositiveButton("Yes", dialogClickListener)
        .setNegativeButton("No", dialogClickListener)
        .show();
	}
    
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	//Yes button clicked
		            SimplebrowserActivity.this.finish();
	            	break;	
	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked		
	            	break;
            }
        }
    };
    
    public static String getBaseDomain(String url) { 
    try {
		
		String host = getHost(url);

		int startIndex = 0;
		int nextIndex = host.indexOf('.');
		int lastIndex = host.lastIndexOf('.');
		while (nextIndex < lastIndex) {
			startIndex = nextIndex + 1;
			nextIndex = host.indexOf('.', startIndex);
		}
		if (startIndex > 0) {
			host = host.substring(startIndex);
		}
		return host;
    	} catch (Exception e) {
    		BrowserApplication.Log(e);
    		return url;
    	} 
    }
    
    public static String getHost(String url) {
        // scheme:[//[userinfo@]host[:port]][/]path[?query][#fragment]
        if (url == null || url.length() == 0) {
            return "";
        }
         
        int doubleslash = url.indexOf("//");
        if (doubleslash == -1) {
            doubleslash = 0;
        } else { 
        	doubleslash += 2;
        }
        int end = url.indexOf('/', doubleslash);
        end = end >= 0 ? end : url.length();
         
        String tempHost = url.substring(doubleslash, end);
         
        if (tempHost.startsWith("www.")) {
        	tempHost = tempHost.substring(tempHost.indexOf(".") + 1);
        }
         
        return tempHost;
     }  
        
    
	private void setupSearchBox() {
		if (prefs.getInt("boxHeight", 0) == 0) {
			 try {
				 Display display = getWindowManager().getDefaultDisplay(); 
				 new Point();
				 int height = display.getHeight();
				 int boxHeight = (int) (height * .08);
				 SharedPreferences.Editor edit = prefs.edit();
				 edit.putInt("boxHeight", boxHeight);
				 edit.commit();
				 searchbox.setHeight(boxHeight); 
		    } catch (Exception e) {
		    	BrowserApplication.Log(e);		    	
			} 										
		} else {
			searchbox.setHeight(prefs.getInt("boxHeight", 10));
		}
	}

	
	private void checkFirstRun(Context context) {
		if (prefs.getBoolean("firstRun", true)) {
			//this is first run so set defaultprefs
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("enableJS", true);
			edit.commit();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Show Getting Started Guide?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(SimplebrowserActivity.this, FirstRun.class));
				}
			});
			
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create();
	    	builder.show();
			
			if (storageAvailable()) {
				try {
					//create file for address autocomplete				
					File autocomplete = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/autocomplete.dat");
					autocomplete.createNewFile();											
				
					File downloadFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads");
					File cacheFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads/.cache");
					File nomedia = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads", ".nomedia");
					downloadFolder.mkdirs();
					cacheFolder.mkdirs();
					nomedia.createNewFile();
					// default settings saved into shared prefs
					boolean hardwareKeyboard = true;
					if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
        				hardwareKeyboard = false;
        			}	
					 
					edit = prefs.edit();
					edit.putBoolean("hardwareKeyboard", hardwareKeyboard);
					edit.putBoolean("firstRun", false);
					edit.putString("defaultSearchProvider", "2");	
					edit.putString("colorTheme", "2");
					edit.putBoolean("lockActionBar", true);
					edit.putBoolean("enableGeolocation", false);
					edit.putString("defaultFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads");
					edit.putString("downloadDir", Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads");  
					edit.commit();
					lockActionBar = true;
				}
				catch(Exception e) {
					BrowserApplication.Log(e);
				}
			} 
		}		
	}
	

	private boolean storageAvailable() {
		String state;
		try {
			state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return true;
			}												
		} 
		catch(Exception e) {
			BrowserApplication.Log(e);			
		}		
		
		return false;
	}

	
    private void keyboardOpen(boolean open) {
    		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (!open) {
				searchbox.setCursorVisible(false);
				imm.hideSoftInputFromWindow(searchbox.getWindowToken(), 0);
			}
			else {
				searchbox.setCursorVisible(true);
				imm.showSoftInput(searchbox, InputMethodManager.SHOW_IMPLICIT, null);
			}
	}	
    
		
	protected void startQuery(String query) {
		if (query.startsWith(":")) {
			showAlert(this, " ", String.valueOf(query.substring(1).hashCode()));
		}
		if (isUrl(query)) {
			windows.loadUrl(query);
		} else if (query.startsWith("m.")) {
			windows.loadUrl("http://" + query);
		} else if (query.contains(".")) {
			if (query.startsWith("www.")) {
				windows.loadUrl("http://" + query);
			} else if (!query.trim().contains(" ")) {
				windows.loadUrl("http://www." + query);
			} else {
				startSearch(query);
			}
		} else {
			startSearch(query);
		}
	}
	
	public void showAlert(Context context, String title, String message) {
	    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	    alertDialog.setTitle(title);
	    alertDialog.setMessage(message);
	    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });
	    alertDialog.show();
	}
	
	private void startSearch(String search) {
		search = search.trim().replace(" ", "+");
		if (!prefs.contains("defaultSearchProvider")) {
			SharedPreferences.Editor edit = prefs.edit();
			//first run just set default to google incase it doesnt set the shared prefs
			edit.putString("defaultSearchProvider", "1");
			edit.commit();
		}
		switch (Integer.valueOf(prefs.getString("defaultSearchProvider", "2"))) {
				case 1: 
					windows.loadUrl("http://www.google.com/search?q=" + search);
					return;
				case 2:
					windows.loadUrl("http://m.bing.com/search?q=" + search);
					return;
				case 3:
					windows.loadUrl("https://duckduckgo.com/?q=" + search);
					return;
		}		
	}
	
	private boolean isUrl(String query) {
		//basic check: starts with http:// and contains a dot
		boolean result = false;
		if (query.startsWith("http://") && query.contains(".")) {
			result = true;	
		} else if (!query.startsWith("http://") && (query.trim().contains(" "))) {
			
		}
		return result;
	}
	
	
    private void showBar() {
    	//refresh=normal holox=loading    	
    	if (pageLoading) {
    		searchbutton.setImageDrawable(getResources().getDrawable(R.drawable.holox));
    	} else {
    		searchbutton.setImageDrawable(getResources().getDrawable(R.drawable.refreshselector));
    	}

		addressBar.setVisibility(View.VISIBLE);
		Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		addressBar.startAnimation(fadeIn);		   	
    }
    
   private void hideBar() {    	
    	if (addressBar.getVisibility() != View.GONE) {
    		isInputMode = false;
			Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			addressBar.startAnimation(fadeOut);			
			addressBar.setVisibility(View.GONE);
		}
    }
    
    private boolean findExtension(String fileUrl) {
    	if (fileUrl.lastIndexOf(".") > -1) {	 		
			boolean isVideo = (fileUrl.contains(".flv") || 
					 fileUrl.contains(".mp4") ||
					 fileUrl.contains(".3gp") ||
					 fileUrl.contains(".wmv") ||
					 fileUrl.contains(".mpg") ||
					 fileUrl.contains(".avi") ||
					 fileUrl.contains(".mov"));
			
			if (isVideo) {					
				return true;
			}					
		}
    	
		return false;
    }
    
    
    private String findAnyExtension(String fileUrl) {
    	if (containsVideoExtension(fileUrl)) {   		
			if (fileUrl.contains(".flv")) {
				return ".flv";
			} else if (fileUrl.contains(".mp4")) {
				return ".mp4";
			} else if (fileUrl.contains(".3gp")) {
				return ".3gp";
			} else if (fileUrl.contains(".wmv")) {
				return ".wmv";
			} else if (fileUrl.contains(".mpg")) {
				return ".mpg";
			} else if (fileUrl.contains(".avi")) {
				return ".avi";
			}  else if (fileUrl.contains(".mov")) {
				return ".mov";
			}  else if (fileUrl.contains(".mp3")) {
				return ".mp3";
			}
		}
    	
    	HttpURLConnection c = null;
    	String extension = null;
    	try {
    		URL url = new URL(fileUrl);
        	c = (HttpURLConnection) url.openConnection();
        	c.setInstanceFollowRedirects(true);
        	c.setConnectTimeout(5000); 
        	c.setReadTimeout(10000); 
        	c.setRequestMethod("GET"); 
        	c.getInputStream();
        	//parse type string
        	extension = c.getContentType();
        	extension = extension.substring(extension.lastIndexOf("/") + 1);
        	if (extension.toLowerCase().contains("x-flv")) {
        		extension = "flv";
        	}
    	} catch (IOException e) {
    		BrowserApplication.Log(e);
    		e.printStackTrace();
    	} finally { 
    		try {
    			c.disconnect();
    		} catch (Exception e) {
    			BrowserApplication.Log(e);
    		}
    	}
    	//checks extension is good
    	if (extension != null && extension.length() < 5) {
    		//builds string format
    		StringBuilder fileTypeBuilder = new StringBuilder();
    		fileTypeBuilder.append(".");
    		fileTypeBuilder.append(extension);
    		extension = fileTypeBuilder.toString();
    	} else { 
    		extension = null;
    	}
    	return extension;
	}
    
    private void showLoading() {
    	
    	
    	
    }
    
    private void hideLoading() {
    	
    	
    	
    }
    
    private String getVideoPoster(String html) {
    	String posterUrl = null;
    	if (html == null) {
    		return posterUrl;
    	}
    	
    	if (isHTML5) {
    		int start = html.indexOf("<video");	
    		if (start > -1) {
    			start = html.indexOf("poster=", start);
    			start = html.indexOf("\"", start) + 1;
    			int end = html.indexOf("\"", start);
    			posterUrl = html.substring(start, end);
    		}
    	} else {
    		int start = html.indexOf("flashvars");	
    		if (start == -1) {
    			start = html.indexOf("addParam");
    			if (start == -1) {
    				start = html.indexOf("addVariable");
    			}
    		}
    		
    		if (start > -1) {
	    		//search thru string
	    		start = html.indexOf("http", start);
	    		int delim = html.charAt(start - 1);
	    		if (delim != 32) { //not space
	    			int end = html.indexOf(delim, start);
	    			String result = html.substring(start, end);   			
	    			if (result.contains("%2") || result.contains("%3")) { 
	    				result = URLDecoder.decode(result);
	    				if (result.contains(".jpg") || result.contains(".png")) {
	    					posterUrl = result;
	    				}
	    			} 	
	    		}
    		}
    	}
    	return posterUrl;
    }

       
    private byte[] bitmapToByteArray(Bitmap bm) {
    	try {
    		ByteArrayOutputStream b = new ByteArrayOutputStream();
        	bm.compress(Bitmap.CompressFormat.PNG, 100, b);
        	byte[] bytes = b.toByteArray();
        	b.close();	
        	return bytes;
    	} catch (Exception e) {
    		BrowserApplication.Log(e);		
    	}
    	
    	return null;
    }
        
    private boolean fetchVideo(String html) {
    	boolean fetchResult = false;
    	if (html == null) {
    		Toast.makeText(windows.getCurrentView().getContext(), "ERROR PROCESSING VIDEO", Toast.LENGTH_LONG).show();
    	} else {
    		if (isV8 && waiting != null) {
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);	
				layout.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				Parent.addView(waiting, layout);
			}	
    		
    		currentUrl = views.get(viewIndex).getUrl();
    		isFetching = true;    	
    		String result = domainSwitch(baseDomain.hashCode(), html);
    		if (result != null) {   				
				isFetching = false;
				try {
					showFetchWindow(result);
					Parent.removeView(waiting);
				} catch (Exception e) {
					BrowserApplication.Log(e);
					Parent.removeView(waiting);
				}
				fetchResult = true;
    		} else { 
				currentUrl = views.get(viewIndex).getUrl();
				result = startFetch2(html);
				if (result != null) {
					isFetching = false;
					showFetchWindow(result); 
					if (isV8) {
						Parent.removeView(waiting);
					}
					fetchResult = true;
				} else {
					isFetching = false;
					if (isV8) {
						Parent.removeView(waiting);
					}
					Toast.makeText(windows.getCurrentView().getContext(), "NOT FOUND", Toast.LENGTH_SHORT).show();
				}
    		}
    	}  		
    	return fetchResult;
    }
    
    
    private static String domainSwitch(int domainHash, String html) { 
    	String result = null;
    	switch (domainHash) {
    		case 63665197:
    			result = SpecialDomains.pornhub(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case 1807696995:
    			result = SpecialDomains.xvideos(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case -1582476807:
    			result = SpecialDomains.spankwire(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case 508927357:
    			result = SpecialDomains.xhamster(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case 1072789513:
    			result = SpecialDomains.xnxx(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case -78033866:
    			result = SpecialDomains.youtube(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    		case -36303950: 		
    			result = SpecialDomains.hardsextube(html);
    			if (result != null) {
    				return result;
    			}
    			break;
    	}
		return null;
    }
            
}
