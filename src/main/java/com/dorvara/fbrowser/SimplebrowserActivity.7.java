package com.dorvara.fbrowser;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SimplebrowserActivity extends Activity {
    private static final String[] mediaTypes = new String[]{".mp4", ".flv", ".avi", ".asf", ".3gp", ".m4v", ".wmv",
            ".mpg", ".mov", ".mp3"};

    private static int scrollPosition = 1;

    /**
     * A single static start and name are shared by all callers, so a nested start() replaces the
     * outer timing. Nothing is recorded unless debug is true.
     */
    public static class appTimer {
        private static String name = null;

        static long start = 0;
        static long end = 0;

        public static void start(String methodName) {
            if (debug) {
                start = System.currentTimeMillis();
                name = methodName;
            }
        }

        public static void stop() {
            if (debug) {
                // end holds the elapsed time, not a timestamp. For example, a start at 1000 ms and
                // a stop at 1250 ms give 250.
                end = System.currentTimeMillis() - start;
                start = 0;
                System.out.println("Timer: " + name + " completed in " + String.valueOf(end) + " milliseconds.");
            }
        }

    }

    /**
     * All download notifications share NOTIFICATION_ID 1, so a newer one replaces an older one.
     * createNotification must run first, since the other methods use the manager and notification
     * it creates.
     */
    class FileNotificationHelper {
        private CharSequence mContentTitle;
        private Context mContext;
        private PendingIntent mContentIntent;
        private NotificationManager mNotificationManager;
        private Notification mNotification;
        private int NOTIFICATION_ID = 1;

        public FileNotificationHelper(Context context) {
            mContext = context;
        }

        public void createNotification() {

            String ns = Context.NOTIFICATION_SERVICE;
            mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

            int icon = android.R.drawable.stat_sys_download;
            // File.getName keeps the text after the last '/'. For example, "a/b/clip.mp4" gives
            // "clip.mp4". hitTestUrl is read at the moment the notification is created.
            CharSequence tickerText = "Downloading " + new File(hitTestUrl).getName();
            long when = System.currentTimeMillis();

            mNotification = new Notification(icon, tickerText, when);

            mContentTitle = new File(hitTestUrl).getName();
            CharSequence contentText = "0% complete";
            Intent notificationIntent = new Intent();
            mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

            mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
            // An ongoing notification cannot be swiped away, so it stays until completed() cancels
            // it.
            mNotification.flags = Notification.FLAG_ONGOING_EVENT;

            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }

        public void progressUpdate(int percentageComplete) {
            // For example, 42 gives "42% complete".
            CharSequence contentText = new StringBuilder(String.valueOf(percentageComplete)).append(
                    "% complete").toString();
            mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);

        }

        public void completed() {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    static WindowControl windows;

    public static ArrayList<FlashWebView> views;
    /**
     * The value -1 means no view has been selected yet.
     */
    private int viewIndex = -1;
    private boolean pageLoading = false;

    private static String baseDomain;
    private boolean lockActionBar = false;

    class FlashWebView extends WebView {
        Bitmap thisFavicon;

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }

        public FlashWebView(Context context) {
            super(context);
            setWebViewClient(new ViewClient());
            setWebChromeClient(new ChromeClient());
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);

            // Unless lockActionBar is set, any scroll hides the action bar view before the
            // top-of-page check.
            if (!lockActionBar) {
                actionBar.setVisibility(View.GONE);
            }

            scrollPosition = t;
            // A vertical offset of 0 means the page is at the top, which shows the bar. Any other
            // offset hides it.
            switch (t) {
                case 0: {
                    showBar();
                    break;
                }
                default: {
                    hideBar();
                    break;
                }
            }
        }

        public void setFavicon(Bitmap bm) {
            thisFavicon = bm;
        }

        /**
         * This returns only the bitmap given to setFavicon, not the favicon the WebView loaded
         * itself. It is null until setFavicon is called.
         */
        @Override
        public Bitmap getFavicon() {
            return thisFavicon;
        }

        @Override
        public void setDownloadListener(DownloadListener listener) {
            super.setDownloadListener(listener);
        }
    }

    RelativeLayout Parent;
    View actionBar;
    View waiting;

    private String hitTestUrl;

    /**
     * This flag is static and shared by every fetch task, so concurrent tasks overwrite each
     * other's value.
     */
    private static boolean isFetching = false;

    /**
     * This is a plain list in insertion order that allows duplicates.
     */
    class UrlCollection {
        ArrayList<UrlItem> collection;

        public UrlCollection() {
            collection = new ArrayList<UrlItem>();
        }

        public int size() {
            return collection.size();
        }

        public UrlItem get(int i) {
            return collection.get(i);
        }

        public void add(UrlItem item) {
            collection.add(item);
        }

        public void clear() {
            collection.clear();
        }
    }

    class UrlItem {

        public UrlItem(String title, String url) {
            this.title = title;
            this.url = url;
            // The time is fixed when the item is created and never updated.
            this.time = System.currentTimeMillis();
        }

        long time;
        String title;
        String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * This task fetches the current view's URL off the UI thread and hands the joined HTML to
     * fetchVideo. On an IOException html stays null and fetchVideo is skipped.
     */
    class SourceDownloadTask extends AsyncTask {
        String html = null;
        View waiting;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (waiting == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                waiting = inflater.inflate(R.layout.spinner_view, null);
            }
            RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Any non-zero value enables a boolean rule such as CENTER_IN_PARENT.
            waitingParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            Parent.addView(waiting, waitingParams);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Parent.removeView(waiting);
            if (html != null) {
                fetchVideo(html);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            HttpURLConnection urlConnection = null;
            StringBuilder text = new StringBuilder();
            try {
                // This line reads views and viewIndex from the background thread, so viewIndex
                // must already point at a valid entry. The initial -1 would fail here.
                URL url = new URL(views.get(viewIndex).getUrl());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                InputStream in = urlConnection.getInputStream();

                urlConnection.getContentLength();

                urlConnection.getContentType();

                urlConnection.getResponseCode();

                BufferedReader buf = new BufferedReader(new InputStreamReader(in));

                // load all lines while not at EOF
                String line;
                while ((line = buf.readLine()) != null) {
                    // readLine drops line terminators, so html is the whole page joined into a
                    // single line. Link and pattern searches can then match across the original
                    // line breaks.
                    text.append(line);
                }
                buf.close();
                html = text.toString();
            } catch (IOException e) {
                BrowserApplication.Log(e);
                e.printStackTrace();
            } finally {
                try {
                    // urlConnection is still null if new URL or openConnection threw. The
                    // surrounding catch absorbs the exception that disconnect then raises.
                    urlConnection.disconnect();
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
            return null;
        }
    }

    /**
     * This task downloads pageUrl itself, then tries startFetch2 before domainSwitch. Every exit
     * from doInBackground clears isFetching.
     */
    class LegacyFetchTask extends AsyncTask {
        View waiting;
        String html = null;
        String prettySize = null;
        String contentType = null;
        String videoUrl = null;
        boolean timeout = false;

        String pageUrl;

        public LegacyFetchTask(String url) {
            pageUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (waiting == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                waiting = inflater.inflate(R.layout.spinner_view, null);
            }
            RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            waitingParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            Parent.addView(waiting, waitingParams);

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                Parent.removeView(waiting);
                isFetching = false;
            } catch (Exception e) {
                BrowserApplication.Log(e);
            }

            if (videoUrl != null) {
                try {
                    updateFetchBar(videoUrl, prettySize, contentType);
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            } else {
                try {
                    if (timeout) {
                        Toast.makeText(windows.getCurrentView().getContext(), "SERVER TIME OUT",
                                Toast.LENGTH_LONG).show();
                    } else {
                        showNotFound();
                    }
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            isFetching = true;
            HttpURLConnection urlConnection = null;
            StringBuilder text = new StringBuilder();
            try {
                URL url = new URL(pageUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                // Connect wait is capped at 5 s and each read at 10 s. Exceeding either raises
                // SocketTimeoutException, which is an IOException.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("GET");
                InputStream in = urlConnection.getInputStream();

                BufferedReader buf = new BufferedReader(new InputStreamReader(in));

                // load all lines while not at EOF
                String line;
                while ((line = buf.readLine()) != null) {
                    text.append(line);
                }
                buf.close();
                html = text.toString();
            } catch (IOException e) {
                BrowserApplication.Log(e);
                // Any IOException sets timeout, not only a socket timeout. Refused connections and
                // HTTP error responses also end in the "SERVER TIME OUT" toast.
                timeout = true;
                e.printStackTrace();
                isFetching = false;
                return null;
            } finally {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }

            String result = startFetch2(html);
            if (result != null) {
                isFetching = false;
                videoUrl = result;
                getVideoSpec();
                return null;
            }

            // baseDomain must be set before this task runs, because its hashCode selects the
            // site-specific extraction in domainSwitch.
            String domainUrl = domainSwitch(baseDomain.hashCode(), html);
            if (domainUrl != null) {
                isFetching = false;
                videoUrl = domainUrl;
                getVideoSpec();
                return null;
            }


            isFetching = false;

            return null;
        }

        void getVideoSpec() {
            // just get length and filetype of videoUrl
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(videoUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("GET");
                // The stream is opened only to obtain the response headers. The body is never
                // read.
                urlConnection.getInputStream();

                // getContentLength returns -1 when the server sends no usable length, and that
                // value goes to prettyFileSize unchanged.
                int fileSize = urlConnection.getContentLength();
                contentType = urlConnection.getContentType();
                // Only the subtype after the last '/' is kept. For example, "video/mp4" becomes
                // "mp4".
                contentType = contentType.substring(contentType.lastIndexOf("/") + 1);

                prettySize = SimplebrowserActivity.prettyFileSize(fileSize, true);

            } catch (IOException e) {
                BrowserApplication.Log(e);
                e.printStackTrace();
            } finally {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
        }
    }

    /**
     * This task works on HTML already captured from the WebView instead of downloading the page.
     * It tries domainSwitch first, then links ending in a known media extension, then startFetch2.
     * timeout is never set here, so a miss always ends in showNotFound.
     */
    class V8FetchTask extends AsyncTask {
        String html = null;
        String prettySize = null;
        String contentType = null;
        String pageUrl;
        String videoUrl = null;
        View waiting;
        boolean timeout = false;

        public V8FetchTask(String body) {
            html = body;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                Parent.removeView(waiting);
                isFetching = false;
            } catch (Exception e) {
                BrowserApplication.Log(e);
            }

            if (videoUrl != null) {
                try {
                    updateFetchBar(videoUrl, prettySize, contentType);
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            } else {
                try {
                    if (timeout) {
                        Toast.makeText(windows.getCurrentView().getContext(), "SERVER TIME OUT",
                                Toast.LENGTH_LONG).show();
                    } else {
                        showNotFound();
                    }
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (waiting == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                waiting = inflater.inflate(R.layout.spinner_view, null);
            }
            RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            waitingParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            Parent.addView(waiting, waitingParams);
        }

        @Override
        protected Object doInBackground(Object... params) {
            isFetching = true;

            String domainUrl = domainSwitch(baseDomain.hashCode(), html);
            if (domainUrl != null) {
                // A URL from domainSwitch is used directly only if it is a video. Otherwise it is
                // treated as an XML document that may name the video URL.
                if (isVideoUrl(domainUrl)) {
                    isFetching = false;
                    videoUrl = domainUrl;
                    getVideoSpec();
                    return null;
                } else {
                    domainUrl = extractUrlFromXML(domainUrl);
                    if (domainUrl != null) {
                        isFetching = false;
                        videoUrl = domainUrl;
                        getVideoSpec();
                        return null;
                    }
                }
            }

            ArrayList<String> pageLinks = new ArrayList<String>();
            int start = -1;

            // The HTML is copied into a StringBuilder so the scan can use indexOf with a start
            // offset.
            StringBuilder sb = new StringBuilder(html.length());
            sb.append(html);

            // collect every link that ends in a known media extension
            for (int i = 0; i < mediaTypes.length; i++) {
                do {
                    start = sb.indexOf(mediaTypes[i], start);

                    if (start > -1) {
                        String testUrl = extractLink(start, html);

                        if (testUrl != null) {
                            pageLinks.add(testUrl);
                        }
                        // Step one past the match so the next indexOf finds the following
                        // occurrence instead of the same one. A link containing an extension twice
                        // can therefore be added twice.
                        start++;
                    }
                } while (start > -1);
            }

            String testUrl;
            // Links are tried in the order of mediaTypes, so every ".mp4" link is tried before any
            // ".mp3" link. The first link that is a video, or that yields a URL from its XML,
            // wins.
            for (int i = 0; i < pageLinks.size(); i++) {
                testUrl = pageLinks.get(i);
                testUrl = resolveUrl(testUrl);
                if (isVideoUrl(testUrl)) {
                    isFetching = false;
                    videoUrl = testUrl;
                    getVideoSpec();
                    return null;
                } else {
                    testUrl = extractUrlFromXML(testUrl);
                    if (testUrl != null) {
                        isFetching = false;
                        videoUrl = testUrl;
                        getVideoSpec();
                        return null;
                    }
                }
            }

            startFetch2(html);

            return null;
        }

        void getVideoSpec() {
            // just get length and filetype of videoUrl
            appTimer.start("getVideoSpec()");
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(videoUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.getInputStream();

                int fileSize = urlConnection.getContentLength();
                contentType = urlConnection.getContentType();
                contentType = contentType.substring(contentType.lastIndexOf("/") + 1);

                prettySize = SimplebrowserActivity.prettyFileSize(fileSize, true);

            } catch (IOException e) {
                BrowserApplication.Log(e);
                e.printStackTrace();
            } finally {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
            appTimer.stop();
        }
    }

    /**
     * JavaScript calls showHTML on a WebView background thread. AsyncTask.execute must be called
     * from the UI thread, so the work is posted there through runOnUiThread.
     */
    class MyJavaScriptInterface {

        @SuppressWarnings("unused")
        public void showHTML(String html) {
            try {
                // On Android the default charset is UTF-8, so this round trip produces a string
                // equal to html.
                runOnUiThread(new V8Launcher(new String(html.getBytes("UTF-8"))));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    class V8Launcher implements Runnable {

        String html;

        public V8Launcher(String body) {
            html = body;
        }


        @Override
        public void run() {
            try {
                // Each call overwrites the same test.html in the app's files directory. A write
                // failure is only printed, and the fetch still starts.
                File output = new File(getFilesDir(), "test.html");
                FileWriter fw = new FileWriter(output);
                fw.write(html);
                fw.close();
            } catch (Exception e) {

                e.printStackTrace();
            }

            new V8FetchTask(html).execute();
        }

    }

    /**
     * A message carrying "url" starts HTML5DisplayTask, unless a page is still loading. Any other
     * message shows the fetch bar.
     */
    class UIHandler extends Handler {
        Context c;

        public UIHandler(Context context) {
            c = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.getData().containsKey("url")) {
                Looper.getMainLooper();
                if (!pageLoading) {
                    new HTML5DisplayTask(msg.getData().getString("url")).execute();
                }
            } else {
                showFetchBar();
            }
        }
    }

    class HTML5DisplayTask extends AsyncTask {
        String videoUrl = null;
        String prettySize = null;
        String contentType = null;

        public HTML5DisplayTask(String url) {
            videoUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Looper.getMainLooper();
            if (waiting == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                waiting = inflater.inflate(R.layout.spinner_view, null);
            }
            // The spinner is a single shared activity field, so another task may already have
            // added it. Adding a view that already has a parent throws IllegalStateException, so
            // it is only added when it is not yet a child.
            if (Parent.indexOfChild(waiting) < 0) {
                RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                waitingParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                Parent.addView(waiting, waitingParams);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            Looper.getMainLooper();
            try {
                Parent.removeView(waiting);
            } catch (Exception e) {
                BrowserApplication.Log(e);
            }
            if (videoUrl != null) {
                // Both values are set only when getVideoSpec completed without an exception.
                // Otherwise the user sees "Unknown Error".
                if (prettySize != null && contentType != null) {
                    try {
                        updateFetchBar(videoUrl, prettySize, contentType);
                    } catch (Exception e) {
                        BrowserApplication.Log(e);
                    }
                } else {
                    Toast.makeText(windows.getCurrentView().getContext(), "Unknown Error",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            getVideoSpec();
            return null;
        }

        void getVideoSpec() {
            // just get length and filetype of videoUrl
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(videoUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("GET");

                urlConnection.getInputStream();

                int fileSize = urlConnection.getContentLength();
                contentType = urlConnection.getContentType();
                contentType = contentType.substring(contentType.lastIndexOf("/") + 1);

                prettySize = SimplebrowserActivity.prettyFileSize(fileSize, true);

            } catch (IOException e) {
                BrowserApplication.Log(e);
                e.printStackTrace();
            } finally {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    BrowserApplication.Log(e);
                }
            }
        }
    }

    /**
     * This loads the "url" string from the message into the window control. Messages without it
     * are ignored.
     */
    class HrefHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String src = msg.getData().getString("url");
            if (src != null) {
                windows.loadUrl(src);
            }
        }
    }
}
