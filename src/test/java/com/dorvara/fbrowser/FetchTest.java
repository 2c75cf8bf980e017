/*
 * Robolectric tests that run a real HTTP server on a free loopback port and check how
 * SimplebrowserActivity finds a video link in a page. They cover two ways: the page's script
 * answering through the HTMLOUT interface, and downloading the page directly. They also check how
 * the fetch bar plays or saves the clip it finds. The server answers from the request path: clip
 * paths get zero-filled bodies of known length so that the shown size can be checked, other paths
 * come from pages or get 404. The later tests call the scanning helpers directly, through
 * reflection for private ones, after setting the static currentUrl and isFetching fields those
 * helpers read.
 */
package com.dorvara.fbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Finding the video in a page (script way, page-download way) and the fetch bar. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {

	/**
	 * The body lengths the server sends for the clips, compared with prettyFileSize of the same
	 * numbers on the fetch bar.
	 */
	static final int MP4_LENGTH = 123456, FLV_LENGTH = 54321;
	HttpServer server;
	String base;
	final Map<String, String> pages = new HashMap<String, String>();
	/**
	 * Holds the /slow.mp4 request open until it is counted down, which keeps a scan busy long
	 * enough to be cancelled. stop() releases it so the server can shut down.
	 */
	final CountDownLatch slow = new CountDownLatch(1);
	SimplebrowserActivity activity;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port, and base is built from the real port
		// afterwards.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		pages.put("/video.html", "<html><body><video src=\"clip.mp4\" controls></video></body></html>");
		// These pages embed absolute links built from base, so they can only be filled in once the
		// port is known.
		pages.put("/flv.html", "<html><body><a href=\"" + base + "clip.flv\">clip</a></body></html>");
		pages.put("/flash.html", "<html><body><embed src=\"player.swf\" flashvars=\"" + base + "clip.mp4&autostart=true\"></body></html>");
		pages.put("/none.html", "<html><body><p>Nothing to watch here.</p></body></html>");
		pages.put("/slow.html", "<html><body><a href=\"" + base + "slow.mp4\">a</a><embed flashvars=\"" + base + "clip.mp4&a=1\"></body></html>");
		pages.put("/yt.html", "<html><body><video src=\"youtube/clip.mp4\"></video></body></html>");
		pages.put("/config.xml", "<playlist><file>" + base + "clip.flv</file></playlist>");
		// A cached pool lets the held slow.mp4 request wait without stalling the other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/slow.mp4"))
				try {
					// Waits at most 15 seconds, so a test that never counts down still finishes.
					slow.await(15, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			byte[] body;
			String type = "text/html";
			int code = 200;
			// endsWith matches any path ending in clip.mp4, including the youtube/clip.mp4 that
			// yt.html points to.
			if (path.endsWith("clip.mp4")) {
				body = new byte[MP4_LENGTH];
				type = "video/mp4";
			} else if (path.equals("/clip.flv")) {
				body = new byte[FLV_LENGTH];
				type = "video/x-flv";
			} else if (pages.containsKey(path)) {
				body = pages.get(path).getBytes("UTF-8");
			} else {
				body = "missing".getBytes("UTF-8");
				code = 404;
			}
			// The tests expect the fetch bar to show these two video types as "MP4" and "X-FLV".
			exchange.getResponseHeaders().set("Content-Type", type);
			// Send failures are swallowed, so the handler always reaches close() and the server
			// keeps running.
			try {
				exchange.sendResponseHeaders(code, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			} catch (Exception e) {
			}
			exchange.close();
		});
		server.start();
		// isFetching is static and outlives each test, so it is cleared before every launch.
		field("isFetching").setBoolean(null, false);
		activity = TestSupport.launch();
	}

	@After
	public void stop() {
		// Releases any held slow request first, so that stop(0) does not wait on it.
		slow.countDown();
		server.stop(0);
	}

	WebView window() {
		return (WebView) SimplebrowserActivity.windows.getCurrentView();
	}

	View fetchButton() {
		return activity.actionBar.findViewById(R.id.imageView1);
	}

	String barText(int id) {
		return ((TextView) activity.fetchBar.findViewById(id)).getText().toString();
	}

	void setPref(String name, boolean value) {
		SimplebrowserActivity.prefs.edit().putBoolean(name, value).commit();
	}

	/** The page's script hands its HTML to the interface the app registered as HTMLOUT. */
	void pageAnswers(String page) {
		// The stored page is wrapped in a head element and passed to showHTML directly, because
		// the shadowed WebView runs no script.
		String html = pages.get(page);
		((SimplebrowserActivity.MyJavaScriptInterface) shadowOf(window()).getJavascriptInterface("HTMLOUT")).showHTML("<head>" + html + "</head>");
	}

	void awaitBar() throws Exception {
		// The bar is shown from background work, so its visibility is polled until it appears.
		TestSupport.await(() -> activity.fetchBar.getVisibility() == View.VISIBLE);
	}

	void awaitToast(String text) throws Exception {
		TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The fetch button scripts the window, the page answers, the bar shows the clip. */
	@Test
	public void scriptWayFindsTheClip() throws Exception {
		setPref("enableJS", true);
		SimplebrowserActivity.windows.loadUrl(base + "video.html");
		fetchButton().performClick();
		// The click loads a javascript: URL that calls window.HTMLOUT.showHTML, the route by which
		// the page hands over its HTML.
		assertTrue(shadowOf(window()).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.showHTML("));
		pageAnswers("/video.html");
		awaitBar();
		assertEquals("MP4", barText(R.id.textView1));
		assertEquals(SimplebrowserActivity.prettyFileSize(MP4_LENGTH, true), barText(R.id.textView2));
		// While the fetch bar is shown, the action bar is hidden.
		assertEquals(View.GONE, activity.actionBar.getVisibility());
	}

	@Test
	public void scriptWayMenuItemFlashvarsNoVideoAndJavascriptOff() throws Exception {
		setPref("enableJS", true);
		SimplebrowserActivity.windows.loadUrl(base + "flash.html");
		// The menu item starts the same scan as the button. flash.html has no video tag, so the
		// clip has to come from the flashvars of its embed.
		shadowOf(activity).clickMenuItem(R.id.fetch_menu_item);
		pageAnswers("/flash.html");
		awaitBar();
		assertEquals("MP4", barText(R.id.textView1));

		// Back closes the fetch bar before the next scan starts.
		activity.onBackPressed();
		SimplebrowserActivity.windows.loadUrl(base + "none.html");
		fetchButton().performClick();
		pageAnswers("/none.html");
		awaitToast("NOT FOUND");
		assertEquals(View.GONE, activity.fetchBar.getVisibility());

		setPref("enableJS", false);
		// The page has not changed, but with enableJS off the button gives an alert instead of
		// scanning.
		fetchButton().performClick();
		assertEquals("Javascript must be enabled to scan for the video source.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void scriptWaySecondPressOffersToCancel() throws Exception {
		setPref("enableJS", true);
		// slow.html links to slow.mp4, which the server holds open, so the scan stays in progress
		// until the latch is released.
		SimplebrowserActivity.windows.loadUrl(base + "slow.html");
		fetchButton().performClick();
		pageAnswers("/slow.html");
		// The second press offers to cancel only once isFetching has turned true.
		TestSupport.await(() -> fetching());
		fetchButton().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Scanning in progress.\n\nCancel Scan?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("Canceling....", ShadowToast.getTextOfLatestToast());
		// Releasing the held request lets the cancelled scan end. It then reports NOT FOUND even
		// though the page's flashvars name a real clip.
		slow.countDown();
		awaitToast("NOT FOUND");
		assertEquals(View.GONE, activity.fetchBar.getVisibility());
	}

	/** Only the app's own engine test picks the fetch way; the same alert from a page changes nothing. */
	@Test
	public void engineTestAnswerAndPageDialogs() throws Exception {
		SimplebrowserActivity.windows.loadUrl(base + "none.html");
		WebChromeClient chrome = shadowOf(window()).getWebChromeClient();
		// Returning false hands the alert back to the WebView's default handling, and the loaded
		// URL is left as it was.
		assertFalse(chrome.onJsAlert(window(), base + "none.html", "JSC detected", new JsResult(null)));
		assertFalse(SimplebrowserActivity.prefs.contains("legacyFetch"));
		assertEquals(base + "none.html", shadowOf(window()).getLastLoadedUrl());

		// After detectV8 the same message is taken as the engine test's answer: the result is
		// cancelled and legacyFetch is stored as true.
		SimplebrowserActivity.windows.detectV8();
		JsResult answer = new JsResult(null);
		chrome.onJsAlert(window(), base, "JSC detected", answer);
		assertTrue(shadowOf(answer).wasCancelled());
		assertTrue(SimplebrowserActivity.prefs.getBoolean("legacyFetch", false));

		// A page's confirm gets the WebView's own dialog, unless popups are blocked.
		JsResult confirm = new JsResult(null);
		assertFalse(chrome.onJsConfirm(window(), base, "Sure?", confirm));
		assertFalse(shadowOf(confirm).wasCancelled());
		// With blockJSPopup on, the confirm is cancelled and true is returned, so no dialog shows
		// at all.
		setPref("blockJSPopup", true);
		assertTrue(chrome.onJsConfirm(window(), base, "Sure?", confirm));
		assertTrue(shadowOf(confirm).wasCancelled());
	}

	/** A long press switches to downloading the page; the fetch button then finds the clip. */
	@Test
	public void pageDownloadWayFindsTheClip() throws Exception {
		SimplebrowserActivity.windows.loadUrl(base + "flv.html");
		fetchButton().performLongClick();
		assertEquals("Changed Fetch Method", ShadowToast.getTextOfLatestToast());
		// Neither enableJS nor a script answer is needed here, because this way reads the page
		// from the server itself.
		fetchButton().performClick();
		awaitBar();
		// flv.html has only a plain link to clip.flv, and the server serves it as video/x-flv.
		assertEquals("X-FLV", barText(R.id.textView1));
		assertEquals(SimplebrowserActivity.prettyFileSize(FLV_LENGTH, true), barText(R.id.textView2));
	}

	@Test
	public void pageDownloadWayMenuItemAndUnreadablePage() throws Exception {
		fetchButton().performLongClick();
		// gone.html is not in pages, so the server answers 404, which this way reports as "SERVER
		// TIME OUT".
		SimplebrowserActivity.windows.loadUrl(base + "gone.html");
		fetchButton().performClick();
		awaitToast("SERVER TIME OUT");

		SimplebrowserActivity.windows.loadUrl(base + "video.html");
		shadowOf(activity).clickMenuItem(R.id.fetch_menu_item);
		awaitBar();
		assertEquals("MP4", barText(R.id.textView1));
		assertEquals(SimplebrowserActivity.prettyFileSize(MP4_LENGTH, true), barText(R.id.textView2));
	}

	/**
	 * Loads a page and scans it. The caller must first switch to the page-download way with a long
	 * press.
	 */
	void fetchByDownload(String page) throws Exception {
		SimplebrowserActivity.windows.loadUrl(base + page);
		fetchButton().performClick();
		awaitBar();
	}

	/** Play opens the clip in a player; Save downloads it and gives the action bar back. */
	@Test
	public void fetchBarPlaysAndSaves() throws Exception {
		fetchButton().performLongClick();
		fetchByDownload("video.html");
		// The fetch bar's imageView3 plays the clip through an ACTION_VIEW intent carrying the
		// clip URL and its MIME type.
		activity.fetchBar.findViewById(R.id.imageView3).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(base + "clip.mp4", play.getDataString());
		assertEquals("video/mp4", play.getType());

		// imageView4 saves into the defaultFolder set at first run, under the clip's file name.
		// The download runs in the background, so the test waits for the full length.
		activity.fetchBar.findViewById(R.id.imageView4).performClick();
		assertEquals(View.GONE, activity.fetchBar.getVisibility());
		assertEquals(View.VISIBLE, activity.actionBar.getVisibility());
		File saved = new File(SimplebrowserActivity.prefs.getString("defaultFolder", null), "clip.mp4");
		TestSupport.await(() -> saved.length() == MP4_LENGTH);
	}

	@Test
	public void fetchBarPlayerChoiceNoPlayerYoutubeAndBack() throws Exception {
		fetchButton().performLongClick();
		fetchByDownload("video.html");
		// With a player stored in preferences, the play intent names that component explicitly.
		SimplebrowserActivity.prefs.edit().putString("defaultPlayer", "org.player.Play").putString("defaultPackage", "org.player").commit();
		activity.fetchBar.findViewById(R.id.imageView3).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.player/org.player.Play", play.getComponent().flattenToString());
		assertEquals("video/mp4", play.getType());

		SimplebrowserActivity.prefs.edit().remove("defaultPlayer").commit();
		// checkActivities(true) makes starting an intent that no activity resolves throw, and the
		// app then shows the toast checked next.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.fetchBar.findViewById(R.id.imageView3).performClick();
		assertEquals("Compatible Video Player Not Found. Download One.", ShadowToast.getTextOfLatestToast());

		activity.onBackPressed();
		assertEquals(View.GONE, activity.fetchBar.getVisibility());

		// The clip from yt.html has "youtube" in its path, so saving is refused with a toast and
		// the bar stays open.
		fetchByDownload("yt.html");
		activity.fetchBar.findViewById(R.id.imageView4).performClick();
		assertEquals("Youtube Download Not Supported", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.fetchBar.getVisibility());
	}

	// The scanning rules the jobs rest on.

	static Object call(String name, Object... args) throws Exception {
		for (Method m : SimplebrowserActivity.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Opens a declared field, private or not. The tests read and write static fields with a null
	 * object.
	 */
	static Field field(String name) throws Exception {
		Field f = SimplebrowserActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static boolean fetching() throws Exception {
		return field("isFetching").getBoolean(null);
	}

	static StringBuilder sb(String s) {
		return new StringBuilder(s);
	}

	@Test
	public void getHTML5TakesTheVideoSrc() throws Exception {
		field("currentUrl").set(null, base + "dir/page.html");
		// Tags are matched without regard to case. A relative src is resolved against currentUrl's
		// folder, so "Clip.mp4" on dir/page.html gives dir/Clip.mp4 with its case kept.
		assertEquals(base + "clip.mp4", SimplebrowserActivity.getHTML5(sb("<VIDEO controls src=\"" + base + "clip.mp4\"></VIDEO>")));
		assertEquals(base + "dir/Clip.mp4", SimplebrowserActivity.getHTML5(sb("<video src=\"Clip.mp4\"></video>")));
		assertEquals(base + "dir/media/a.mp4", SimplebrowserActivity.getHTML5(sb("<video src=\"media/a.mp4\"></video>")));
		// A video tag that is never closed gives null, and so does a src that names a page rather
		// than a clip.
		assertNull(SimplebrowserActivity.getHTML5(sb("<video src=\"a.mp4\">")));
		assertNull(SimplebrowserActivity.getHTML5(sb("<video src=\"" + base + "none.html\"></video>")));
		field("currentUrl").set(null, base + "a/b/page.html");
		// Each "../" climbs one folder: two steps up from a/b/ reach the base folder, and
		// media/a.mp4 is then appended.
		assertEquals(base + "media/a.mp4", SimplebrowserActivity.getHTML5(sb("<video src=\"../../media/a.mp4\"></video>")));
		assertNull(SimplebrowserActivity.getHTML5(sb("<p>none</p>")));
	}

	@Test
	public void mediaExtensionsAndLinksOnAPage() throws Exception {
		// With both .mp4 and .flv on a page the result is ".flv". Audio and page extensions such
		// as .mp3 and .html give null.
		assertEquals(".flv", call("findMediaExtensionOnPage", sb("a.mp4 b.flv")));
		assertEquals(".wmv", call("findMediaExtensionOnPage", sb("x.wmv")));
		assertNull(call("findMediaExtensionOnPage", sb("song.mp3 page.html")));

		// http links after a quote, "=" or a space are taken, each ending at the next quote or
		// space. https links and a link in parentheses are skipped. A page with no link gives
		// null, but one with only skipped links gives an empty list.
		assertEquals(Arrays.asList("http://a/1.flv", "http://a/2.mp4", "http://a/3.mp4"),
				call("getLinksFromStringBuilder", sb("<a href=\"http://a/1.flv\"> x='http://a/2.mp4' v=http://a/3.mp4\" ")));
		assertEquals(new ArrayList<String>(), call("getLinksFromStringBuilder", sb("<a href=\"https://a/1.flv\"> (http://a/2.mp4)")));
		assertEquals(Arrays.asList("http://a/4.mp4"), call("getLinksFromStringBuilder", sb("x=' http://a/4.mp4'")));
		assertNull(call("getLinksFromStringBuilder", sb("no links")));
	}

	@Test
	public void flashvarsAndScriptParams() throws Exception {
		// getFlashVarVideo finds nothing unless isFetching is true, as the last check here shows.
		field("isFetching").setBoolean(null, true);
		// The URL may sit anywhere among the &-separated flashvars, after "file=", or inside an
		// addParam call.
		assertEquals(base + "clip.mp4", call("getFlashVarVideo", sb("<embed flashvars=\"autostart=1&" + base + "clip.mp4&x=2\">")));
		assertEquals(base + "clip.mp4", call("getFlashVarVideo", sb("<embed flashvars = \"" + base + "clip.mp4\">")));
		assertEquals(base + "clip.mp4", call("getFlashVarVideo", sb("<embed flashvars=\"file=" + base + "clip.mp4&autostart=1\">")));
		assertEquals(base + "clip.flv", call("getFlashVarVideo", sb("so.addParam('flashvars','" + base + "clip.flv');")));
		// none.mp4 differs from clip.mp4 only in that the server answers it with 404, so a
		// candidate is checked against the server before it is returned.
		assertNull(call("getFlashVarVideo", sb("<embed flashvars=\"" + base + "none.mp4\">")));
		// The config URL is followed: config.xml names clip.flv in a file element, and that link
		// is returned. An addParam value that is not a URL gives null.
		assertEquals(base + "clip.flv", call("returnJSParam", sb("so.addVariable('config','" + base + "config.xml');"), "addVariable"));
		assertNull(call("returnJSParam", sb("so.addParam('wmode','transparent');"), "addParam"));
		field("isFetching").setBoolean(null, false);
		assertNull(call("getFlashVarVideo", sb("<embed flashvars=\"" + base + "clip.mp4\">")));
	}

	@Test
	public void siteRules() {
		// This rule also checks its candidate, so the same markup naming none.html gives null.
		assertEquals(base + "clip.flv", SpecialDomains.xhamster("<video id=\"v\" file=\"" + base + "clip.flv\">"));
		assertNull(SpecialDomains.xhamster("<video id=\"v\" file=\"" + base + "none.html\">"));
		// This rule builds a get_video URL from the v= value that follows "&amp;".
		assertEquals("http://www.youtube.com/get_video?v=abc", SpecialDomains.youtube("watch?x=1&amp;v=abc\">"));
		assertNull(SpecialDomains.vimeo("<video src=\"a.mp4\">"));
		assertEquals("http://h/v.flv?a=1&b=2&start=0", SpecialDomains.hardsextube("flvErrorLog('http://h/v.flv?a=1_@?_b=2')"));
		assertNull(SpecialDomains.hardsextube("no quotes"));
		assertEquals("http://x/v.flv?e=1", SpecialDomains.xvideos("flashvars=\"id=1&amp;flv_url=http%3A%2F%2Fx%2Fv.flv%3Fe%3D1&amp;t=2\""));
		assertEquals("http://x/v.flv", SpecialDomains.xnxx("flashvars=\"flv_url=http%3A%2F%2Fx%2Fv.flv&t=2\""));
		assertEquals("http://p/v.mp4", SpecialDomains.pornhub("var flashvars = {\"video_url\":\"http%3A%2F%2Fp%2Fv.mp4\"}"));
		assertEquals("http://s/v.flv", SpecialDomains.spankwire("flashvars.video_url = \"http%3A%2F%2Fs%2Fv.flv\";"));
		// A page without the site's marker gives null, not some other quoted text or link on it.
		String page = "<a href='http://a/b?c=1&amp;d=2' title=\"t\">";
		for (String url : new String[] { SpecialDomains.youtube(page), SpecialDomains.hardsextube(page), SpecialDomains.xvideos(page),
				SpecialDomains.xnxx(page), SpecialDomains.pornhub(page), SpecialDomains.spankwire(page) })
			assertNull(url);
	}

	@Test
	public void prettyFileSize() {
		// With true the units are powers of 1000 ("kB", "MB"); with false they are powers of 1024
		// ("KiB"). For example 123456 / 1000 = 123.456 shows as "123.5 kB", and 1536 / 1024 shows
		// as "1.5 KiB". Values below one unit, even negative ones, stay in bytes.
		assertEquals("999 B", SimplebrowserActivity.prettyFileSize(999, true));
		assertEquals("-1 B", SimplebrowserActivity.prettyFileSize(-1, true));
		assertEquals("1.5 MB", SimplebrowserActivity.prettyFileSize(1500000, true));
		assertEquals("123.5 kB", SimplebrowserActivity.prettyFileSize(MP4_LENGTH, true));
		assertEquals("1.5 KiB", SimplebrowserActivity.prettyFileSize(1536, false));
	}
}
