/*
 * Shows one download's details, taken from a Serializable "dl" intent extra, and lets the user
 * start or cancel its background work, open the finished file, copy or open its URL and toggle a
 * per-download log. Status changes are posted to the UI thread, where the entry in the shared
 * MainActivity.downloads list is replaced, the list is saved and DownloadStateHub is told.
 * Starting work cancels and prunes jobs tagged with the download's hash, then enqueues a
 * DownloadWorker that carries the hash and URL. fetchFileTitle tries to read the page over OkHttp
 * and falls back to an offscreen WebView whose page title becomes the file name.
 */
package com.solmeto.downmanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;

import com.androidnetworking.AndroidNetworking;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.android.gms.ads.AdRequest;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * After onCreate, download is never null, because a blank Download is created when the intent has
 * no "dl" extra.
 */
public class DlActivity extends AppCompatActivity {

    protected EditText fileNameField;
    protected EditText urlField;
    protected ImageView iconView;
    protected TextView logView;
    protected TextView fileSizeView;
    /**
     * Must be present in MainActivity.downloads, located by indexOf. If it is absent, indexOf
     * gives -1 and the later set(-1, ...) throws IndexOutOfBoundsException.
     */
    public Download download;
    /**
     * Flipped by the show-log menu item, which shows or hides logView to match.
     */
    protected boolean logVisible = false;
    /**
     * Process-wide singleton that receives every status written by updateDownloadStatus.
     */
    protected final DownloadStateHub statusHelper = DownloadStateHub.getInstance();
    /**
     * Created by loadPageForTitle and never attached to the layout; released in onDestroy.
     */
    protected WebView webView;

    /**
     * Requested below API 33, where one read permission covers shared storage.
     */
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Requested from API 33 on, where media reads are split by type.
     */
    public static String[] mediaPermissions = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };
    /**
     * Kept so the log toggle can retitle its own menu item later.
     */
    private Menu optionsMenu;
    /**
     * Held as a View but always cast to AdView before ad calls.
     */
    private View adView;

    /**
     * The clip is labelled "Saved_URL"; when the clipboard service is missing, nothing is copied
     * and no error is raised.
     */
    public static void copyToClipboard(Context context, String url) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Saved_URL", url);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }
    /**
     * Replaces each character outside ASCII letters, digits, dot, underscore, hyphen and the
     * listed accented letters with one underscore, so the length stays the same. For example, "My
     * Song: v2?.mp3" becomes "My_Song__v2_.mp3".
     */
    public static String sanitizeFileName(String fileName) {
        return fileName.replaceAll("[^a-zA-Z0-9._éèêëàâäïîùûüçÉÈÊËÀÂÄÏÎÙÛÜÇ-]", "_");
    }
    /**
     * Disables, hides and destroys the banner so it stops loading. Does nothing when the view was
     * not found.
     */
    private void removeDlAds() {
        if (adView!=null) {
            AppLogger.logDebug("PURCHASE", "Remove dl ads");

            adView.setEnabled(false);
            adView.setVisibility(View.GONE);
            adView.postInvalidate();
            ((AdView)adView).removeAllViews();

            ((AdView)adView).destroy();
            AppLogger.logDebug("PURCHASE", "Dl ads removed");
        }
    }

    /**
     * Runs on the UI thread through setDownloadStatus. It writes the status, puts the same object
     * back at its list index, saves the list, and only then notifies the hub, so listeners see a
     * state that has already been saved.
     */
    private void updateDownloadStatus(DownloadStatus status) {
        AppLogger.logError( String.valueOf(download.hash), "DlActivity.updateDownloadStatus " + status);
        int pos = MainActivity.downloads.indexOf(download);
        download.status = status;
        MainActivity.downloads.set(pos, download);
        MainActivity.saveDownloads(this);
        statusHelper.setStatus(status);
    }
    /**
     * Returns the first clip item's text only when the whole text is an http, https or ftp URL,
     * with the scheme in any case. Otherwise it returns an empty string.
     */
    public static String getClipboardUrl(Context context) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            if (clipboard.getPrimaryClip()!=null) {
                ClipData clipData = clipboard.getPrimaryClip();
                ClipData.Item pasteItem = clipData.getItemAt(0);
                // An item holding only a URI or an intent has no text, read here as "null".
                String text = String.valueOf(pasteItem.getText());
                if (text.matches("^(?i)(https?|ftp)://.*$")) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * The API 33 threshold matches the split media permissions; openDownloadedFile requests this
     * set.
     */
    public static String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return mediaPermissions;
        }
        else {
            return storagePermissions;
        }
    }

    /**
     * Called from onCreate after setContentView so the ad view can be found. If ads were removed,
     * the banner is torn down on the UI thread; otherwise the Mobile Ads SDK is initialised and
     * one banner request is loaded.
     */
    private void loadAds() {
        adView = findViewById(R.id.dlAdView);
        if (MainActivity.adsRemoved) {
            runOnUiThread(this::removeDlAds);
        } else {
            MobileAds.initialize(this);
            AdRequest adRequest = new AdRequest.Builder().build();
            ((AdView)adView).loadAd(adRequest);
        }
    }
    /**
     * Must be called on the UI thread, because when the download has no specific title it goes
     * straight to loadPageForTitle, which builds a WebView. Otherwise it fetches the HTML
     * asynchronously, with a two-second connect timeout and redirects followed, and lets Download
     * extract the title and size. Every failure path falls back to the WebView.
     */
    protected void fetchFileTitle() {
        AppLogger.logError( String.valueOf(download.hash), "getFileTitle url: " + download.url);
        try {
            if (!download.hasSpecific_title()) {
                loadPageForTitle();
                return;
            }
            // The client's cookie jar lives only as long as this client. Each save replaces the
            // whole cookie list for that host instead of merging with it.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .cookieJar(new CookieJar() {
                        private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
                        @Override
                        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                            cookieStore.put(httpUrl.host(), list);
                        }
                        @Override
                        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                            List<Cookie> cookies = cookieStore.get(httpUrl.host());
                            // Returns an empty list instead of null so OkHttp always receives a
                            // list.
                            return cookies == null ? new ArrayList<>() : cookies;
                        }
                    })
                    .build();
            Request request = new Request.Builder()
                    .header("Accept-Language", "en-US,en;q=0.9")
                    .url(download.url)
                    .build();
            // Preset an "LG=en" cookie for the page's host before the request is sent
            String host = Objects.requireNonNull(HttpUrl.parse(download.url)).host();
            // Writing the cookie straight into the jar means the first request already carries it.
            // An unparseable URL makes requireNonNull throw, and the outer catch then falls back
            // to the WebView.
            Cookie.Builder cookieBuilder = new Cookie.Builder();
            cookieBuilder.name("LG").value("en").domain(host);
            List<Cookie> cookies = new ArrayList<>();
            cookies.add(cookieBuilder.build());
            client.cookieJar().saveFromResponse(Objects.requireNonNull(HttpUrl.parse(download.url)), cookies);
            // enqueue calls back on an OkHttp worker thread, which is why every view or WebView
            // step below goes through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response.isSuccessful()) {
                            // string() reads the whole body into memory and closes it.
                            String html = Objects.requireNonNull(response.body()).string();
                            String file_title = download.getTitle(html);
                            String file_size = download.getSize(html);
                            // A blank or missing parsed title means the page gave nothing usable,
                            // so the WebView gets its own chance to find a title.
                            if (file_title == null || file_title.isEmpty()) {
                                runOnUiThread(this::loadPageWithoutTitle);
                        } else {
                            // The stored name is sanitized, but the field shows the raw title. The
                            // size is stored and shown exactly as parsed.
                            runOnUiThread(() -> {
                                download.fileName = sanitizeFileName(file_title);
                                fileNameField.setText(file_title);
                                download.size = file_size;
                                fileSizeView.setText(file_size);
                            });
                        }
                    } else {
                        AppLogger.logError(String.valueOf(download.hash), "getFileTitle onResponse, code: " + response.code());
                        // The body is never read on this path, so the response is closed here
                        // explicitly.
                        response.close();
                        runOnUiThread(this::loadPageAfterError);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(this::loadPageAfterException);
                }
            }

                @Override
                public void onFailure(Call call, IOException e) {
                    AppLogger.logError( String.valueOf(download.hash),"getFileTitle onFailure: " + e.getLocalizedMessage());
                    runOnUiThread(this::loadPageAfterFailure);
                }

                // Each of these helpers only delegates to the activity's loadPageForTitle. Inside
                // this anonymous Callback, this::name refers to these methods, not to the
                // activity's.
                private void  loadPageWithoutTitle(){
                    loadPageForTitle();
                }
                private void loadPageAfterError() {
                    loadPageForTitle();
                }
                private void loadPageAfterException() {
                    loadPageForTitle();
                }
                private void loadPageAfterFailure() {
                    loadPageForTitle();
                }

            });

        } catch (Exception e) {
            AppLogger.logError("getFileTitle",  e.getMessage());
            e.printStackTrace();
            // Covers failures while setting up the request, before anything is enqueued.
            loadPageForTitle();
        }
    }

    /**
     * Each call builds a new offscreen WebView, stores it in webView and loads the URL there. The
     * only result comes through onReceivedTitle, which may set the file name.
     */
    void loadPageForTitle() {
        webView = new WebView(this);
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        };
        webView.setWebViewClient(client);
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                   super.onReceivedTitle(view, title);
                   // Only fills an empty name field, so a name already set by the HTTP path or
                   // shown from the intent is kept.
                   if (fileNameField.getText().length() == 0) {
                       download.fileName = URLUtil.guessFileName(download.url, null, null);
                       AppLogger.logError( String.valueOf(download.hash),"WebChromeClient guess file name: " + download.fileName);
                       if (title != null && title.length() > 0) {
                            AppLogger.logError(String.valueOf(download.hash), "WebChromeClient title: " + title);
                            // A title that is itself a URL is rejected, which keeps the name
                            // guessed from the URL.
                            if (!title.matches("^(?i)(https?|ftp)://.*$")) {
                                download.fileName = sanitizeFileName(title);
                            }
                       } else {
                           AppLogger.logError( String.valueOf(download.hash),  "WebChromeClient file name: " + download.fileName);
                       }
                       // Unlike the HTTP path, the field shows the stored name, so it matches what
                       // will be used on disk.
                       fileNameField.setText(download.fileName);
                   }
            }
        };
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl(download.url);
    }
    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    protected void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }

        }
    }
    /**
     * Returns false as soon as any listed character appears; "a:b" fails and "a_b" passes. An
     * empty name passes, and a null name throws.
     */
    public boolean isValidFileName(String name) {
        char[] illegalChars = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '"', ':'};

        for(int i = 0; i < illegalChars.length; i++) {
            if (name.indexOf(illegalChars[i]) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Has three outcomes: open the file when it exists and is readable; request storage
     * permissions with code 100 when it exists but cannot be read; show a toast when it is
     * missing. The file is looked up in the public Downloads folder by fileName. Any exception,
     * including a FileProvider that does not cover that path, is logged and swallowed.
     */
    public void openDownloadedFile() {
        try {
            if (download.isFileExist()) {
                if (download.isFileCanBeRead()) {

                    File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + download.fileName);
                    String extension = MimeTypeMap.getFileExtensionFromUrl(outputFile.getAbsolutePath());
                    // An unknown extension gives a null MIME type, which is passed on to
                    // setDataAndType unchanged.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    // The authority is the package name plus ".provider", so the manifest's
                    // FileProvider must declare exactly that authority.
                    Uri fileUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", outputFile);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, mimeType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Without this flag the viewing app could not read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                    AppLogger.logError(String.valueOf(download.hash), "DlActivity.onSiteIcon " + download.fileName);

                } else {
                    ActivityCompat.requestPermissions(this, getStoragePermissions(), 100);
                }
            } else {
                Toast.makeText(this, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                AppLogger.logError(String.valueOf(download.hash), "DlActivity.onSiteIcon " + getString(R.string.file_not_found));
            }
        } catch(Exception e) {
            AppLogger.logError(String.valueOf(download.hash), "DlActivity.onSiteIcon " + e.getMessage());
            e.printStackTrace();
        }

    }
    /**
     * Replaces the list entry like updateDownloadStatus does, but it neither saves the list nor
     * notifies the hub.
     */
    public void setWaitingTime(String time){
        int pos = MainActivity.downloads.indexOf(download);
        download.waitingTime = time;
        MainActivity.downloads.set(pos, download);
    }
    /**
     * The request carries the hash and URL as "current_dl_hash" and "current_dl_url". It is tagged
     * with the hash so the play and stop handlers can cancel it. With useWorkEnqueue, downloads
     * run independently. Otherwise the request is appended to a unique chain named by the job
     * group, so downloads in the same group run one after another. Under APPEND, a failed or
     * cancelled earlier link also fails or cancels the appended work.
     */
    protected void enqueueDownloadWork(){
        Data.Builder dataBuilderDl = new Data.Builder();
        dataBuilderDl.putInt("current_dl_hash", download.hash);
        dataBuilderDl.putString("current_dl_url", download.url);
        OneTimeWorkRequest downloadWorkRequest =
                new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .setInputData(dataBuilderDl.build())
                        .addTag(String.valueOf(download.hash))
                        .build();
        if (MainActivity.useWorkEnqueue) {
            WorkManager.getInstance(getApplicationContext())
                    .enqueue(downloadWorkRequest);

        } else {
            WorkManager.getInstance(getApplicationContext())
                    .beginUniqueWork(download.getJobGroupName(), ExistingWorkPolicy.APPEND, downloadWorkRequest)
                    .enqueue();
        }
    }

   /**
    * Can be called from any thread; the update itself is always posted to the UI thread.
    */
   protected void setDownloadStatus(DownloadStatus status) {
        runOnUiThread(() -> updateDownloadStatus(status));
    }
    /**
     * Copies what the URL field shows, which onCreate filled from the download.
     */
    public void onCopyURL(View view) {
        copyToClipboard(this, urlField.getText().toString());
        Toast.makeText(this, getString(R.string.copy_clip), Toast.LENGTH_SHORT).show();
        AppLogger.logError(String.valueOf(download.hash), "DlActivity.onCopyURL " + getString(R.string.copy_clip));
    }

    @Override
    protected void onDestroy() {
        // The title WebView is never in the layout, so it is released here.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /**
     * Fills the views from the "dl" extra, using the typed getter from API 33 on. Both text fields
     * are made read-only and transparent, and they may wrap across lines. The icon, the button
     * visibility and the stored log are set from the download's state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dl);
        fileNameField = findViewById(R.id.editFileName);
        urlField = findViewById(R.id.editURL);
        iconView = findViewById(R.id.imageSite);
        logView = findViewById(R.id.log_View);
        fileSizeView = findViewById(R.id.textFileSize);

        // The pause control is hidden for every download. The stop and play controls stay visible
        // unless the download has succeeded.
        findViewById(R.id.pauseURL).setVisibility(View.GONE);
        logView.setMovementMethod(new ScrollingMovementMethod());
        if (Build.VERSION.SDK_INT >= 33) {
            download = getIntent().getSerializableExtra("dl", Download.class);
        }
        else {
            download = (Download) getIntent().getSerializableExtra("dl");
        }
        if (download !=null) {
            fileNameField.setText(download.fileName);
            urlField.setText(download.url);
            fileSizeView.setText(download.size);

            fileNameField.setEnabled(false);
            urlField.setEnabled(false);
            fileNameField.setCursorVisible(false);
            fileNameField.setBackgroundColor(getColor(R.color.colorTransparent));
            urlField.setCursorVisible(false);
            urlField.setBackgroundColor(getColor(R.color.colorTransparent));
            fileNameField.setSingleLine(false);
            urlField.setSingleLine(false);
            // Puts the caret at the end of the URL, where the file part usually is.
            urlField.setSelection(urlField.getText().length());
            RequestBuilder<Drawable> req;
            // For a finished file that still exists, the file itself is loaded and the site icon
            // is shown as a thumbnail until it decodes. Otherwise only the site icon is loaded.
            if (download.status == DownloadStatus.SUCCESSFUL && download.isFileExist()) {
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + download.fileName;
                File file = new File(filePath);
                req = Glide.with(this).load(file).thumbnail(Glide.with(this).load(download.getIconURL()));
            } else {
                req = Glide.with(this).load(download.getIconURL());
            }
            req.centerCrop().placeholder(R.drawable.empty).into(iconView);

        } else {
            download = new Download();
        }
        // Completed downloads get no start, stop or media controls.
        if (download.status == DownloadStatus.SUCCESSFUL){
            findViewById(R.id.playURL).setVisibility(View.GONE);
            findViewById(R.id.pauseURL).setVisibility(View.GONE);
            findViewById(R.id.stopURL).setVisibility(View.GONE);
            findViewById(R.id.llMediaButtons).setVisibility(View.GONE);
        }

        loadAds();
        // The log is read by the download's hash, the same key every AppLogger call here uses.
        logView.setText(AppLogger.readLog(String.valueOf(download.hash)));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The show-log item starts hidden; its title is swapped by the toggle in
        // onOptionsItemSelected.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_dl, optionsMenu);
        optionsMenu.findItem(R.id.action_show_log).setVisible(false);
        return true;
    }

    public void onOK(View view) {
        hideKeyboard();
        finish();
    }
    /**
     * An empty URL field only produces a toast; any other text is handed to the system as a view
     * intent.
     */
    public void onOpenURL(View view) {
        if (!urlField.getText().toString().isEmpty()  ) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlField.getText().toString()));
            startActivity(intent);
            AppLogger.logError(String.valueOf(download.hash), "DlActivity.onOpenURL " + urlField.getText().toString());
        } else {
            Toast.makeText(this, getString(R.string.url_empty), Toast.LENGTH_LONG).show();
            AppLogger.logError(String.valueOf(download.hash), "DlActivity.onOpenURL " + getString(R.string.url_empty));
        }
    }

    /**
     * The switch is over resource ids, which lint flags when ids are not constants, hence the
     * suppression. Handled items return true; anything else goes to the superclass.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {

        hideKeyboard();

        int id = item.getItemId();

        switch(id) {

            case R.id.action_delete:
                // Removal, along with its confirmation, is delegated to MainActivity with the flag
                // true.
                MainActivity.confirmRemove(this, download, true);
                return true;

            case R.id.action_cart:
                finish();
                return true;

            case R.id.action_show_log:
                // Each press flips visibility and retitles the item, so its title always names the
                // next action.
                logVisible = !logVisible;
                final MenuItem toggleLog = optionsMenu.findItem(R.id.action_show_log);
                if (logVisible) {
                    logView.setVisibility(View.VISIBLE);
                    toggleLog.setTitle(getString(R.string.hide_log));
                }  else {
                    logView.setVisibility(View.GONE);
                    toggleLog.setTitle(getString(R.string.show_log));
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Only logs and shows a toast; no work is changed.
     */
    public void onPauseURL(View view) {
        AppLogger.logError(String.valueOf(download.hash), "onPauseURL (" + download.status + ")" + download.url);
        Toast.makeText(this, getString(R.string.pause_dl), Toast.LENGTH_SHORT).show();
    }
    /**
     * Allowed when the file is absent or readable; an existing file that cannot be read shows
     * "cannot be resumed". The status is set to PENDING, earlier work with this hash's tag is
     * cancelled and finished work pruned, and the waiting time is cleared. The new request is
     * enqueued last, after the cancel call.
     */
    public void onPlayURL(View view) {
       if (!download.isFileExist() || download.isFileCanBeRead()){
            setDownloadStatus(DownloadStatus.PENDING);
            AppLogger.logError(String.valueOf(download.hash), "onPlayURL start: " + download.url);
            Toast.makeText(this, getString(R.string.start_dl), Toast.LENGTH_SHORT).show();

            WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(String.valueOf(download.hash));
            WorkManager.getInstance(getApplicationContext()).pruneWork();

            download.waitingTime = "";
            enqueueDownloadWork();

        } else {
           Toast.makeText(this, getString(R.string.file_cannot_be_resumed), Toast.LENGTH_SHORT).show();
       }
    }
    /**
     * Code 100 comes from openDownloadedFile, and only the first result is checked. When it is
     * granted, readability is checked again and reported, but the file is not reopened until the
     * user taps again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)  {
        switch (requestCode) {
            case 100:
                if ((grantResults.length > 0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, (download.isFileCanBeRead()) ?   getString(R.string.access_granted) : getString(R.string.file_not_readable), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Toast.makeText(this, getString(R.string.file_not_readable), Toast.LENGTH_SHORT).show();
                    AppLogger.logError(String.valueOf(download.hash), "DlActivity.onSiteIcon " + getString(R.string.file_not_readable) );
                    return;
                }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Tapping the site icon opens the downloaded file.
     */
    public void onSiteIcon(View view) {
        openDownloadedFile();
    }
    /**
     * Cancels network requests tagged with the URL, then cancels and prunes the work tagged with
     * this hash. It clears the waiting time and marks the download CANCELED last, through the
     * UI-thread status path.
     */
    public void onStopURL(View view) {
        AppLogger.logError( String.valueOf(download.hash),  "onStopURL (" + download.status + ")" + download.url);
        Toast.makeText(this, getString(R.string.stop_dl), Toast.LENGTH_SHORT).show();
        AndroidNetworking.cancel(download.url);
        WorkManager.getInstance(getApplicationContext()).getWorkInfosByTag(String.valueOf(download.hash)).cancel(true);
        WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(String.valueOf(download.hash));
        WorkManager.getInstance(getApplicationContext()).pruneWork();
        download.waitingTime = "";
        setDownloadStatus(DownloadStatus.CANCELED);
    }

}
