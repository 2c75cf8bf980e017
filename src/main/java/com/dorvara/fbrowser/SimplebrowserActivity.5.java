package com.dorvara.fbrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

public class SimplebrowserActivity extends Activity {
	private static String baseDomain;
	private static String currentUrl;
	public static HashMap<Integer, DownloadItem> downloadThreads;
	private static String sourceUrl;
	static WindowControl windows;
	private static final String quote = String.valueOf('"');
	private static final String singleQuote = String.valueOf("'");
	Animation DownloadIndicator;
	View actionBar;
	View fetchBar;

	class DownloadItem {
		DownloadStatus status;
		int cSize;
		int tSize;
		String fileName;
		int ID;

		public DownloadItem(int UNIQUE_ID, String filename, int totalSize, int Status) {
			// New items start in mode 1, which checkForActiveDownload counts as active.
			status = new DownloadStatus(1, totalSize); // Working mode
			ID = UNIQUE_ID;
			fileName = filename;
			tSize = totalSize;
		}

		public int getTotalSize() {
			return status.tSize;
		}

		public int getCurrentProgress() {
			return cSize;
		}

		public void setCurrentProgress(int progress) {
			cSize = progress;
		}

		public int getStatus() {
			return status.currentMode;
		}

		public void setStatus(int MODE) {
			status.currentMode = MODE;
		}

	}

	/**
	 * Holds one shared timing at a time. A second start before stop overwrites the first. Does
	 * nothing unless debug is set.
	 */
	public static class appTimer {
		static long start = 0;
		static long end = 0;
		private static String name = null;

		public static void start(String methodName) {
			if (debug) {
				start = System.currentTimeMillis();
				name = methodName;
			}
		}

		public static void stop() {
			if (debug) {
				end = System.currentTimeMillis() - start;
				start = 0;
				System.out.println("Timer: " + name + " completed in " + String.valueOf(end) + " milliseconds.");
			}
		}
	}

	/**
	 * Finds a video URL passed as a call argument after tag. Returns null for null html, when no
	 * match passes isVideoUrl, or when no occurrence remains. The first occurrence of tag must be
	 * followed by '(' or '{', or the scan below runs past the end and throws.
	 */
	private static String returnJSParam(StringBuilder html, String tag) {
		if (html != null) {
			String delim2 = null;

			int counter = -1;
			int start = html.indexOf(tag) + tag.length();
			boolean success = false;
			boolean delim1 = false;
			// Scans forward from the first occurrence to the first '(' or '{'. That character
			// picks the closing delimiter used for every later occurrence.
			do {
				counter = counter + 1;
				char c = html.charAt(start + counter);
				switch (c) {
				case '(':
					delim1 = true;
					delim2 = ")";
					start += counter;
					break;
				case '{':
					delim1 = true;
					delim2 = "}";
					start += counter;
					break;

				default:
					break;
				}
			} while (!delim1);
			// A negative fromIndex is searched as 0, so the first pass starts at the beginning.
			start = -1;
			do {
				start = html.indexOf(tag, start);
				if (start < 0) {
					return null;
				}
				// Skips one character after tag, assumed to be the opening bracket. Example: for
				// tag "load" and "load('x', '/v.php?id=1')", this gives "'x', '/v.php?id=1'".
				String rawBuffer = html.substring(start + tag.length() + 1, html.indexOf(delim2, start));
				if (rawBuffer.contains(".xml") || rawBuffer.contains(".php") || rawBuffer.contains("?")) {
					rawBuffer = rawBuffer.substring(rawBuffer.indexOf(",") + 1);
					rawBuffer = rawBuffer.replace("'", "").trim();
					String result;
					if (rawBuffer.startsWith("/")) {
						result = extractUrlFromXML("http://www." + baseDomain + rawBuffer);
						if (result != null) {
							if (isVideoUrl(result)) {
								return result;
							}
						}
					} else if (rawBuffer.startsWith("http")) {
						result = extractUrlFromXML(rawBuffer);
						if (result != null) {
							if (isVideoUrl(result)) {
								return result;
							}
						}
					}
					// Move on to the next occurrence of the tag
					start = html.indexOf(tag, start + 1);
				} else {
					start = html.indexOf(tag, start + 1);
				}
				// Ends the loop once no further occurrence of tag exists.
				if (start < 0) {
					success = true;
				}
			} while (!success);
		}
		return null;
	}

	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	private String readFile(String filepath) {
		String s = null;
		try {
			// The \A delimiter makes the whole file a single token. Returns null if the file is
			// missing.
			s = new Scanner(new File(filepath)).useDelimiter("\\A").next();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}

	private void copyAssets() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		String destination = new File(FileActivity.cacheDir).getAbsolutePath() + "/";
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			BrowserApplication.Log(e);
		}
		// A failed asset is logged and skipped, so the remaining assets are still copied.
		for (String filename : files) {
			try {
				InputStream in = assetManager.open(filename);
				OutputStream out = new FileOutputStream(destination + filename);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (Exception e) {
				BrowserApplication.Log(e);
			}
		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Every character that is not a letter or digit becomes '_'. An empty name throws on the first
	 * charAt, which is logged, and an empty string is returned.
	 */
	private String fixIllegalChars(String filename) {
		String buffer = filename;
		int index = 0;

		StringBuilder sb = new StringBuilder(buffer.length());
		do {
			try {
				if (Character.isLetterOrDigit(buffer.charAt(index)))
					sb.append(buffer.charAt(index));
				else
					sb.append("_");
			} catch (Exception e) {
				BrowserApplication.Log(e);
			}
			index++;
		} while (index <= buffer.length() - 1);
		return sb.toString();
	}

	/**
	 * Blocks on the network, so it must not run on the UI thread. Reads sourceUrl as set by
	 * updateFetchBar.
	 */
	public void getDetails() {
		if (sourceUrl != null) {
			int fileSize = -1;
			String contentType = null;
			// Get content-type to supply text for button
			HttpURLConnection conn = null;
			try {

				URL url = new URL(sourceUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");

				conn.getInputStream();
				fileSize = conn.getContentLength();

				contentType = conn.getContentType();
				conn.getResponseCode();
			} catch (IOException e) {
				BrowserApplication.Log(e);
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			// An unknown length (-1) is shown as "0 B".
			if (fileSize == -1)
				fileSize = 0;

			// default to question mark
			if (contentType == null)
				contentType = "?";

			// Change text in extension/size
			TextView extText = (TextView) fetchBar.findViewById(R.id.textView1);
			TextView fileSizeText = (TextView) fetchBar.findViewById(R.id.textView2);
			// Shows the subtype in upper case, e.g. "video/mp4" becomes "MP4".
			extText.setText(contentType.substring(contentType.lastIndexOf("/") + 1).toUpperCase());
			fileSizeText.setText(prettyFileSize(fileSize, true));
		}
	}

	/**
	 * exp is the power of unit that fits. Example: 1,500,000 with si gives exp 2, "1.5 MB"; 1536
	 * without si gives "1.5 KiB". Values below unit, including negatives, print as plain bytes.
	 */
	public static String prettyFileSize(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		else {
			int exp = (int) (Math.log(bytes) / Math.log(unit));
			String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (si ? "" : "i");
			return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
		}
	}

	private void chooseDefaultPlayer() {
		Intent mainIntent = new Intent(Intent.ACTION_VIEW, null);
		mainIntent.setType("video/*");
		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_TITLE, "Default Media Player");
		pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
		// Request code 5 identifies this pick in onActivityResult.
		startActivityForResult(pickIntent, 5);
	}

	/**
	 * Returns true only when a class named smaliHook can be loaded.
	 */
	protected boolean isAntiLVL() {
		boolean result = false;
		try {
			Class.forName("smaliHook");
			result = true;
		} catch (Exception e) {
			BrowserApplication.Log(e);
		}
		return result;
	}

	private boolean isAttached() {
		return Debug.isDebuggerConnected();
	}

	protected boolean isEmulator() {
		try {
			return Build.FINGERPRINT.startsWith("generic") || "google_sdk".equals(Build.MODEL)
					|| "google_sdk".equals(Build.PRODUCT);
		} catch (Exception e) {
			BrowserApplication.Log(e);
		}
		return false;
	}

	/**
	 * The result comes back as a JavaScript alert, not as a return value.
	 */
	private void loadDetectV8() {
		String V8Test = "var st = escape(navigator.javaEnabled.toString());" +
				"if(st === 'function%20javaEnabled%28%29%20%7B%20%5Bnative%20code%5D%20%7D') {" +
				"alert('V8 detected');" +
				"} else {" +
				"alert('JSC detected');" +
				"}";

		try {
			FlashWebView currentWeb1 = (FlashWebView) windows.getCurrentView();
			currentWeb1.loadUrl("javascript:" + V8Test);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String scanSwitch(int type, String html) {
		return null;
	}

	/**
	 * Uses whichever quote character appears last before index, then reads up to the next matching
	 * quote. Example: in href='a.mp4', this returns a.mp4.
	 */
	private static String extractLink(int index, String html) {
		boolean isSingleQuote = false;
		int test1 = html.lastIndexOf(quote, index);
		int test2 = html.lastIndexOf(singleQuote, index);
		if (test2 > test1) {
			test1 = test2;
			isSingleQuote = true;
		}
		if (isSingleQuote) return html.substring(test1 + 1, html.indexOf(singleQuote, test1 + 1));
		else return html.substring(test1 + 1, html.indexOf(quote, test1 + 1));
	}

	private String scanLinks(StringBuilder sb) {
		appTimer.start("scanLinks()");
		String baseurl = null;
		int end = -1;
		int start;
		// Check for baseURL
		if (sb.indexOf("baseUrl") > -1) {
			start = sb.indexOf("baseurl");
			start = sb.indexOf(quote, start) + 1;
			if (start > -1) {
				end = sb.indexOf(quote, start);
				baseurl = sb.substring(start, end);
				if (baseurl.startsWith("http:")) {
				} else {
					if (baseurl.contains(".com") || baseurl.contains(".net") || baseurl.startsWith("www.")) {
						if (baseurl.startsWith("//")) {
							baseurl = "http:" + baseurl;
						} else {
							baseurl = "http://" + baseurl;
						}
					} else {
						baseurl = null;
					}
				}
			}
		}
		String ext = null;
		// Extensions are tried in this order and the first hit is returned, so an .mp4 link wins
		// over an .flv one in the same page.
		for (int i = 0; i < 8; i++) {
			switch (i) {
			case 0:
				ext = ".mp4";
				break;
			case 1:
				ext = ".flv";
				break;
			case 2:
				ext = ".3gp";
				break;
			case 3:
				ext = ".m4v";
				break;
			case 4:
				ext = ".mpg";
				break;
			case 5:
				ext = ".avi";
				break;
			case 6:
				ext = ".mov";
				break;
			case 7:
				ext = ".wmv";
				break;
			default:
				break;
			}

			boolean hasMore = true;
			start = 0;
			char quo = '"';
			while (hasMore) {
				start = sb.indexOf(ext, start);
				if (start > -1) {
					// A link is taken as the text between the double quote before the extension
					// and the next double quote.
					start = previousIndexOf(quo, sb, start);
					if (start > -1) {
						start++;
						end = sb.indexOf(quote, start);
						if (end == -1) continue;
						String htmlvideo;
						// Each candidate is tried first as a direct video URL, then as a document
						// to extract one from.
						if (baseurl != null) {
							htmlvideo = resolveUrl(baseurl, sb.substring(start, end));
							if (isVideoUrl(htmlvideo)) {
								return htmlvideo;
							} else {
								htmlvideo = extractUrlFromXML(htmlvideo);
								if (htmlvideo != null) {
									if (isVideoUrl(htmlvideo)) {
										return htmlvideo;
									}
								}
							}
						} else {
							htmlvideo = resolveUrl(sb.substring(start, end));
							if (isVideoUrl(htmlvideo)) {
								return htmlvideo;
							} else {
								htmlvideo = extractUrlFromXML(htmlvideo);
								if (htmlvideo != null) {
									if (isVideoUrl(htmlvideo)) {
										return htmlvideo;
									}
								}
							}
						}
					}
				} else {
					hasMore = false;
				}

				if (start > -1) {
					if (end > -1) {
						start = end;
					} else {
						hasMore = false;
					}
				}
			}
		}
		appTimer.stop();
		return null;
	}

	/**
	 * Searches backwards and includes startIndex itself; returns -1 when delim is not found.
	 */
	static int previousIndexOf(char delim, StringBuilder sb, int startIndex) {
		int i = startIndex;
		for (; i > -1; i--) {
			if (sb.charAt(i) == delim) {
				return i;
			}
		}
		return -1;
	}

	private String resolveUrl(String baseurl, String inputurl) {
		String result = null;
		if (inputurl.startsWith("http://")) {
			result = inputurl;
		} else {
			if (inputurl.startsWith("//")) {
				result = "http:" + inputurl;
			} else {
				try {
					URL baseUrl = new URL(getBaseUrl());
					URL relativeUrl = new URL(baseUrl, inputurl);
					result = relativeUrl.toExternalForm();
				} catch (Exception e) {
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * Same rules as above, but relative paths resolve against currentUrl. A null input returns
	 * null.
	 */
	private String resolveUrl(String inputurl) {
		String result;
		if (inputurl == null) {
			result = null;
		} else {
			if (inputurl.startsWith("http://")) {
				result = inputurl;
			} else {
				if (inputurl.startsWith("//")) {
					result = "http:" + inputurl;
				} else {
					try {
						URL baseUrl = new URL(currentUrl);
						URL relativeUrl = new URL(baseUrl, inputurl);
						result = relativeUrl.toExternalForm();
					} catch (Exception e) {
						result = null;
					}
				}
			}
		}
		return result;
	}

	private static String getBaseUrl() {
		String url = ((FlashWebView) windows.getCurrentView()).getUrl();
		int start = url.indexOf("//") + 2;
		if (url.indexOf("/", start) != -1) {
			start = url.indexOf("/", start);
			url = url.substring(0, start);
		}
		return url;
	}

	/**
	 * Returns the body as one string with line breaks removed, or null on any failure. The timeout
	 * covers connecting only.
	 */
	private String urlToString(String urlpath) {
		HttpURLConnection stream = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(urlpath);
			stream = (HttpURLConnection) url.openConnection();
			stream.setRequestProperty("Accept-Encoding", "gzip, deflate");
			stream.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:12.0) Gecko/20100101 Firefox/12.0");
			stream.setConnectTimeout(10000);
			stream.setInstanceFollowRedirects(true);
			stream.connect();

			InputStream gzipStream;
			gzipStream = stream.getInputStream();
			StringBuilder builder = new StringBuilder();

			// Handle gzip
			if ("gzip".equals(stream.getContentEncoding())) {
				gzipStream = new GZIPInputStream(stream.getInputStream());
			}
			reader = new BufferedReader(new InputStreamReader(gzipStream));
			String line;

			// Process String
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

			reader.close();
			stream.disconnect();

			return builder.toString();
		} catch (Exception e) {
			BrowserApplication.Log(e);
			try {
				System.out.println("GETXML:ERROR:" + e.getMessage());
				stream.disconnect();
				reader.close();
			} catch (Exception f) {
				BrowserApplication.Log(f);
			}
			return null;
		}
	}

	public void updateFetchBar(String videoUrl, String fileSize, String fileType) {

		TextView extText = (TextView) fetchBar.findViewById(R.id.textView1);
		TextView fileSizeText = (TextView) fetchBar.findViewById(R.id.textView2);
		extText.setText(fileType.toUpperCase());
		fileSizeText.setText(fileSize);
		// Stored for a later getDetails call.
		sourceUrl = videoUrl;

		showFetchBar();
	}

	public void showNotFound() {
		Toast.makeText(windows.getCurrentView().getContext(), "NOT FOUND", Toast.LENGTH_LONG).show();
	}

	private void checkForActiveDownload() {
		if (downloadThreads.size() >= 1) {
			boolean hasActives = false;
			for (Map.Entry<Integer, DownloadItem> item : downloadThreads.entrySet()) {
				if (item.getValue().getStatus() == 1) {
					hasActives = true;
				}
				if (item.getValue().getStatus() == 3) {
					downloadThreads.remove(item);
				}
			}
			if (!hasActives) hideDownloadIndicator();
		} else {
			// No downloads. Stop animation
			hideDownloadIndicator();
		}
	}

	/**
	 * Tries name1.ext through name99.ext and returns the first free one. If all are taken, the
	 * original file is returned. The name must contain a dot.
	 */
	private File incrementFileName(File file) {
		String filename = file.getName();
		String baseDir = file.getParent();
		String baseFilename = filename.substring(0, filename.lastIndexOf("."));
		String ext = filename.substring(filename.lastIndexOf("."));
		for (int counter = 1; counter < 100; counter++) {
			if (!new File(baseDir, baseFilename + counter + ext).exists()) {
				file = new File(baseDir, baseFilename + counter + ext);
				return file;
			}
		}
		return file;
	}

	/**
	 * Names without a dot are returned unchanged. Otherwise the base name is cut at the first dot
	 * and capped at 30 characters.
	 */
	public String fixFileName(String filename, String fullUrl) {
		if (filename.contains(".")) {
			String ext = filename.substring(filename.lastIndexOf("."));
			// The length includes the dot, so ".mp4" is kept and ".mp4?x=1" triggers the fallback.
			if (ext.length() > 5) {
				ext = findAnyExtension(fullUrl);
				if (ext == null) {
					if (filename.indexOf(".") != filename.lastIndexOf(".")) {
						ext = filename.substring(filename.indexOf("."), filename.indexOf(".") + 3);
					}
				}
			}
			filename = filename.substring(0, filename.indexOf("."));
			if (filename.length() > 30) {
				filename = filename.substring(0, 30);
			}

			// Default download folder check
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(SimplebrowserActivity.this);
			String testPath = null;
			if (settings.getString("defaultFolder", null) != null) {
				File f = new File(settings.getString("defaultFolder", null) + "/" + filename + ext);
				if (f.exists()) testPath = f.getAbsolutePath();
			}
			// If the name already exists in the default folder, the base name's hashCode is
			// appended. Example: "my clip.mp4" becomes "my_clip<hash>.mp4".
			if (testPath != null) {
				String hash = String.valueOf(filename.hashCode());
				filename = fixIllegalChars(filename) + hash + ext;
			} else {
				filename = fixIllegalChars(filename) + ext;
			}
		}
		return filename;
	}

	/**
	 * Derived only from the last path segment of url, so two URLs ending in the same file name
	 * share an ID. A negative hash loses its sign: -123 becomes 123.
	 */
	private int createDownloadId(String url) {
		int UNIQUE_ID = new File(url).getName().hashCode();
		if (String.valueOf(UNIQUE_ID).startsWith("-")) {
			String fixhash = String.valueOf(UNIQUE_ID).substring(1);
			UNIQUE_ID = Integer.valueOf(fixhash);
		}
		return UNIQUE_ID;
	}

	/**
	 * Swaps WebView's private zoom controller through reflection. Where the field does not exist,
	 * the exception is logged and nothing changes.
	 */
	public void setZoomControlGone(View view) {
		Class classType;
		try {
			classType = WebView.class;
			Field field = classType.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
				field.set(view, mZoomButtonsController);
			} catch (IllegalArgumentException e) {
				BrowserApplication.Log(e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				BrowserApplication.Log(e);
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			BrowserApplication.Log(e);
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			BrowserApplication.Log(e);
			e.printStackTrace();
		}
	}

	public void hideZoomControls(View view) {
		try {
			String trt = "android.webkit.WebView";
			Class classType2 = Class.forName(trt);
			Field field = classType2.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setLayoutParams(new FrameLayout.LayoutParams(0, 0));
			mZoomButtonsController.setVisible(false);
			try {
				field.set(view, mZoomButtonsController);
			} catch (Exception e) {
				BrowserApplication.Log(e);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			BrowserApplication.Log(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Treats a diagonal of at least 6 inches as a tablet. Example: 1080x1920 at 400 dpi is about
	 * 5.5 inches, so false.
	 */
	public boolean isTablet() {
		boolean result = false;
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			if (size >= 6) result = true;
		} catch (Exception e) {
			BrowserApplication.Log(e);
		}
		return result;
	}

	public void showDownloadIndicator() {
		ImageView arrow = (ImageView) actionBar.findViewById(R.id.imageView4);
		arrow.startAnimation(DownloadIndicator);
	}

	public void hideDownloadIndicator() {
		ImageView arrow = (ImageView) actionBar.findViewById(R.id.imageView4);
		arrow.setAnimation(null);
	}
}
