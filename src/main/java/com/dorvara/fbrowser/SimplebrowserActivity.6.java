package com.dorvara.fbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.TimerTask;

public class SimplebrowserActivity extends Activity {

    public static FrameLayout customView;
    public static HashMap<Integer, DownloadItem> downloadThreads;
    public static boolean isInputMode = false;

    Context WindowContext;
    // state of the fullscreen overlay
    private boolean isHTML5 = false;

    static WindowControl windows; // reference to tabs class

    public VideoView videoView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    private boolean guestMode = false;

    View addressBar;

    /**
     * Timer task that shows the interstitial ad
     */
    class AdDelayTask extends TimerTask {
        public void run() {
            displayInterstitial();
        }
    }

    /**
     * JavaBridge for HTML Output, hands the page source to a V8Launcher
     */
    class MyJavaScriptInterface
    {

        public void showHTML(String html)
        {
            try
            {
                SimplebrowserActivity.this.runOnUiThread(new V8Launcher(new String(html.getBytes("UTF-8"))));

            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * WebView's ChromeClient. Handles video custom views, JavaScript
     * <b>alert</b> and <b>confirm</b> dialogs and page load progress.
     */
    class ChromeClient extends WebChromeClient
    {

        public void onRequestFocus(WebView view)
        {
            super.onRequestFocus(view);
        }


        public Bitmap getDefaultVideoPoster()
        {
            return super.getDefaultVideoPoster();
        }

        /**
         * Show a loading view while the video loads
         */

        public View getVideoLoadingProgressView()
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.video_loading_view, null);
            return v;
        }

        /**
         * Store the received favicon on the view.
         */

        public void onReceivedIcon(WebView view, Bitmap icon)
        {
            super.onReceivedIcon(view, icon);
            FlashWebView v = (FlashWebView) view;
            v.setFavicon(icon);
        }

        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
        {
            boolean value = true;
            if (!"V8 detected".equals(message) && !"JSC detected".equals(message))
            {
                value = super.onJsAlert(view, url, message, result);
            }
            else if ("V8 detected".equals(message))
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("legacyFetch", false);
                editor.commit();
                isV8 = true;
                ((FlashWebView) view).addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
                windows.loadUrl("http://m.bing.com/");

                result.cancel(); // cancel prompt
            }
            else
            {
                // fall back to legacy fetching
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("legacyFetch", true);
                editor.commit();
                isV8 = false;
                windows.loadUrl("http://m.bing.com/");
                result.cancel();
            }
            return value;
        }

        public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result)
        {
            if ("V8 detected".equals(message) || "JSC detected".equals(message))
            {
                result.cancel(); // hide prompt
            }
            else
            {
                boolean blockJSPopup = prefs.getBoolean("blockJSPopup", false);
                if (blockJSPopup)
                {
                    result.cancel();
                }

            }

            return true;
        }


        public void onProgressChanged(WebView view, int progress)
        {
            progressBar.setProgress(progress);
            if (pageLoading == false && addressBar.getVisibility() == View.VISIBLE && !isInputMode)
            {
                hideBar();
            }
            if (refreshState == 0 && progress > 40)
            {
                refreshState = 1;
                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB) view.buildLayer();
            }
            if (refreshState == 1 && progress > 60)
            {
                refreshState = 2;

            }

            if (progress < 90)
            {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            if (progress > 96)
            {
                progressBar.setVisibility(View.GONE);
                pageLoading = false;
                if (addressBar.getVisibility() == View.VISIBLE && !isInputMode)
                {
                    hideBar();
                }
            }

        }

        /**
         * Enter fullscreen mode; grabs the HTML5 video view to offer a fetch
         * of its url where possible
         */

        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            Toast.makeText(windows.getCurrentView().getContext(), "customview called", Toast.LENGTH_LONG).show();
            customView = (FrameLayout) view;

            int currentAPI = Build.VERSION.SDK_INT;
            if ((currentAPI == Build.VERSION_CODES.ECLAIR_MR1 || currentAPI == Build.VERSION_CODES.FROYO) && view instanceof FrameLayout) { // attempt to grab the video view, experimental
                isHTML5 = true;
                if (customView.getFocusedChild() instanceof VideoView)
                {
                    videoView = (VideoView) customView.getFocusedChild();
                    String currentURL = getViewUrl(videoView);
                    videoView.stopPlayback();
                    if (currentURL != null)
                    {
                        showFetchWindow(currentURL);
                    }
                    callback.onCustomViewHidden();
                    return;
                }
            }
            else if ((currentAPI == Build.VERSION_CODES.GINGERBREAD || currentAPI == Build.VERSION_CODES.GINGERBREAD_MR1) && view instanceof FrameLayout)
            {
                isHTML5 = true;
                if (customView.getFocusedChild() instanceof VideoView)
                {
                    videoView = (VideoView) customView.getFocusedChild();
                    String currentURL = getViewUrl(videoView);
                    if (currentURL != null)
                    {
                        showFetchWindow(currentURL);

                        try
                        {
                            videoView.stopPlayback();
                            mCustomViewCallback = callback;
                            return;
                        } catch (Exception e)
                        {
                            BrowserApplication.Log(e);
                        }
                        return;
                    }
                }
            }
            else if ((currentAPI >= Build.VERSION_CODES.HONEYCOMB) && view instanceof FrameLayout)
            {   // use reflection here to get the video out
                isHTML5 = true;
                try
                {

                    Class<?> innerClass = customView.getChildAt(0).getClass().getEnclosingClass();
                    Class<?> primary = innerClass.getSuperclass();
                    Field f = primary.getDeclaredField("mUri");

                    f.setAccessible(true);

                    f.get(primary);

                    mCustomViewCallback = callback;

                }
                catch (Exception e)
                {
                    try
                    {
                        BrowserApplication.Log(e);
                        e.printStackTrace();
                    }
                    catch (Exception f)
                    {
                        BrowserApplication.Log(f);
                        f.printStackTrace();
                    }

                }
            }

        }

        @Override
        public void onHideCustomView()
        {
            super.onHideCustomView();
            if (mCustomViewCallback != null)
            {
                mCustomViewCallback.onCustomViewHidden();
            }
        }

        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }



    }

    class DownloadFileTask extends AsyncTask {
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if (SimplebrowserActivity.this != null)
            {
                try
                {
                    DownloadItem testStatus = downloadThreads.get(downloadID);
                    if (testStatus.getStatus() == 4 || testStatus.getStatus() == 3) // cancelled or failed
                    {
                        this.cancel(true);
                        checkForActiveDownload();
                    }
                    else
                    {
                        if (FileActivity.downloadHandler != null)
                        {
                            testStatus.cSize = currentSize;
                            downloadThreads.put(downloadID, testStatus);
                            FileActivity.downloadHandler.sendMessage(new Message());
                        }
                    }
                }
                catch (Exception e)
                {
                    BrowserApplication.Log(e);
                }


            }

        }
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            if (SimplebrowserActivity.this != null)
            {
                try
                {
                    Message msg = new Message();
                    msg.arg1 = downloadID;
                    FileActivity.downloadHandler.sendMessage(msg);

                    try
                    {
                        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(SimplebrowserActivity.this);
                        boolean keepBrokenFiles = defaultPrefs.getBoolean("keepBrokenFiles", true);
                        if (!keepBrokenFiles) // delete the partial file unless it should be kept
                        {
                            new File(thisDownload.fileName).delete();
                        }
                    } catch (Exception d)
                    {BrowserApplication.Log(d);

                    }
                }
                catch (Exception e)
                {
                    try {
                        downloadThreads.remove(Integer.valueOf(downloadID));
                    } catch (Exception f) {
                        BrowserApplication.Log(f);
                    }
                }

            }
        }


        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            try
            {
                hideDownloadIndicator();
                Message msg = new Message();
                msg.arg1 = downloadID;

                FileActivity.downloadHandler.sendMessage(msg);
            }
            catch (Exception e)
            {
                BrowserApplication.Log(e);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showDownloadIndicator();
        }
        int totalSize, downloadID, currentSize, status;
        String downloadUrl, savePath;
        DownloadItem thisDownload;
        public DownloadFileTask(String url)
        {
            downloadID = (int) createDownloadId(url);
            downloadUrl = url;
            if (SimplebrowserActivity.this != null && !downloadThreads.containsKey(downloadID))
            {
                thisDownload = new DownloadItem(downloadID, downloadUrl, 0, 1); // in progress, size not yet known
                downloadThreads.put(downloadID, thisDownload); // notifies the download manager
            }

        }
        URLConnection ucon;

        @Override
        protected Object doInBackground(Object... arg0)
        {
            try
            {
                URL url;
                InputStream is = null;
                OutputStream output = null;
                byte[] data = new byte[1024];
                long total;
                total = 0;
                int count;
                url = new URL(downloadUrl);
                String downloadPath = null, filename;
                try
                {
                    PreferenceManager.getDefaultSharedPreferences(SimplebrowserActivity.this);
                    File tester = new File(downloadUrl);
                    filename = tester.getName();
                    filename = fixFileName(filename, downloadUrl);
                    if (prefs.getString("defaultFolder", null) != null)
                    {
                        downloadPath = prefs.getString("defaultFolder", null) + "/" + filename;

                    }
                    else
                    {
                        downloadPath = FileActivity.downloadDir + "/" + filename;
                    }

                } catch (Exception e)
                {
                    BrowserApplication.Log(e);
                    try
                    {
                        downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Flash-Downloads/";
                        downloadPath += new File(downloadUrl).getName();
                    } catch (Exception f)
                    {BrowserApplication.Log(f);
                        thisDownload.setStatus(4);
                        this.cancel(true); // stop and clear on fail

                    }
                }
                File file = new File(downloadPath);
                if (file.exists())
                {
                    file = incrementFileName(file);

                }
                ucon = url.openConnection();
                ucon.connect();


                totalSize = ucon.getContentLength();
                thisDownload.tSize = totalSize;
                thisDownload.fileName = file.getPath(); // update download item info before progress updates start

                if (SimplebrowserActivity.this != null)
                {
                    downloadThreads.put(downloadID, thisDownload);
                }
                int counter = 0;
                is = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(file);
                while ((count = is.read(data)) != -1) {
                    total += count;
                    currentSize = (int)total;
                    counter +=1;
                    if (counter > 300)
                    { // checks to see if cancelled
                        if (downloadThreads != null && downloadThreads.containsKey(downloadID))
                        {
                            DownloadItem item = downloadThreads.get(downloadID); // check to see if status was canceled

                            if (item.getStatus() == 4)
                            {
                                output.flush();
                                output.close();
                                is.close();
                                this.cancel(true); // sends cancel message to the UI
                                return null;
                            }

                        }
                        this.publishProgress();
                        counter = 0;
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                is.close();
                thisDownload.setStatus(2); // finished

            }
            catch (Exception e)
            {
                BrowserApplication.Log(e);
                try {
                    this.cancel(true);
                } catch (Exception f) {
                    BrowserApplication.Log(e);
                }
                e.printStackTrace();
            }
            return null;
        }

    }

    class DownloadItem
    {
        public DownloadItem(int UNIQUE_ID, String filename, int totalSize, int Status)
        {
            status = new DownloadStatus(1, totalSize);
            ID = UNIQUE_ID;
            fileName = filename;
            tSize = totalSize;

        }
        int ID;
        int tSize;
        int cSize;
        String fileName;
        DownloadStatus status;
        public int getTotalSize()
        {
            return status.getTotalSize();
        }
        public int getCurrentProgress()
        {
            return cSize;
        }
        public void setCurrentProgress(int progress)
        {
            cSize = progress;
        }
        public int getStatus()
        {
            return status.getStatus();
        }
        public void setStatus(int MODE)
        {
            status.setStatus(MODE);
        }

    }


    class DownloadStatus
    {
        private int currentMode;
        private int currentSize;
        private int tSize;
        public int STATUS_INPROGRESS = 1;
        public int STATUS_FINISHED = 2;
        public int STATUS_FAIL = 3;
        public int STATUS_CANCEL = 4;
        public DownloadStatus(int MODE, int totalSize)
        {

            currentMode = MODE;
            tSize = totalSize;
        }

        public void setStatus(int MODE)
        {
            currentMode = MODE;
        }

        public int getStatus()
        {
            return currentMode;
        }

        public void setCurrentProgress(int byteSize)
        {
            currentSize = byteSize;
        }

        public int getCurrentProgress()
        {
            return currentSize;
        }

        public int getTotalSize()
        {
            return tSize;
        }
    }

    public class FetchRunnable implements Runnable
    {
        private String data;
        public FetchRunnable(String data)
        {
            this.data = data;
        }

        public void run()
        {
            fetchVideo(data);
        }
    }

    private int refreshState = 0;

    ProgressBar progressBar;
    private boolean isV8 = true;
    AlertDialog subMenu = null;
    View subMenuView;
    View.OnClickListener subMenuListener;
    private boolean pageLoading = false;
    static SharedPreferences prefs;

    /**
     * Show or hide the popup with the extra browser menu options, creating it on first use
     *
     * @param context
     */
    private void toggleSubMenu(final Context context)
    {
        if (subMenu != null)
        {

            if (subMenu.isShowing())
            {
                subMenu.hide();
            }
            else
            {
                subMenu.show();

            }
            return;
        }

        subMenuListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.linearLayout4:
                        subMenu.dismiss();
                        startActivity(new Intent(SimplebrowserActivity.this, FirstRun.class)); // reviews the initial set of features
                        break;
                    case R.id.linearLayout3: // email developer

                        subMenu.dismiss();

                        try
                        {
                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Flash Browser");
                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/tmp/error.log");
                            if (file.exists()) {
                                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
                            }
                            startActivity(Intent.createChooser(emailIntent, "Send Email..."));
                        } catch (Exception e)
                        {
                            BrowserApplication.Log(e);
                            Toast.makeText(SimplebrowserActivity.this, "Email Client Not Found", Toast.LENGTH_LONG).show();
                        }
                        break;

                    case R.id.linearLayout2: // choose default player
                        subMenu.dismiss();
                        chooseDefaultPlayer();
                        break;

                    case R.id.linearLayout5:
                        subMenu.dismiss();
                        startActivityForResult(new Intent(SimplebrowserActivity.this, SettingsActivity.class), 1); // View settings
                        break;

                    case R.id.linearLayout1:
                        subMenu.dismiss();
                        if (guestMode)
                        {
                            guestMode = false;
                            loadAutoComplete(WindowContext); // load autoComplete
                            showAlert(SimplebrowserActivity.this, "Guest Mode", "Disabled");

                        }
                        else
                        {
                            guestMode = true;
                            disableAutoComplete(WindowContext); // disable and remove autocomplete

                            windows.newWindow();
                            showAlert(SimplebrowserActivity.this, "Guest Mode", "Enabled");
                        }
                        break;

                }
            }
        };
        LayoutInflater inflater = getLayoutInflater();
        subMenuView = inflater.inflate(R.layout.menu_more_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(subMenuView);
        LinearLayout linear1 = (LinearLayout) subMenuView.findViewById(R.id.linearLayout1), linear2 = (LinearLayout) subMenuView.findViewById(R.id.linearLayout2), linear3 = (LinearLayout) subMenuView.findViewById(R.id.linearLayout3), linear4 = (LinearLayout) subMenuView.findViewById(R.id.linearLayout4), linear5 = (LinearLayout) subMenuView
                .findViewById(R.id.linearLayout5);
        linear1.setOnClickListener(subMenuListener);
        linear2.setOnClickListener(subMenuListener);
        linear3.setOnClickListener(subMenuListener);
        linear4.setOnClickListener(subMenuListener);
        linear5.setOnClickListener(subMenuListener);
        subMenu = builder.create();
        subMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams wmlp = subMenu.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        wmlp.verticalMargin = new Float(.10);
        subMenu.setOnKeyListener(new DialogInterface.OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
            {
                   subMenu.dismiss();
            }

                return false;
            }
        });
        subMenu.show();

    }

}
