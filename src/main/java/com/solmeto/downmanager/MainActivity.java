/*
 * Main download list screen. It keeps the app's downloads and download sites in static lists that
 * other screens share, stores them as JSON in the default shared preferences, and shows the
 * downloads in a RecyclerView that is redrawn whenever DownloadStateHub publishes progress, status
 * or message updates. New downloads come from an incoming URI, from a remote database list picked
 * in a multi-choice dialog, or from another screen; each is queued as a WorkManager job tagged
 * with its hash. The static helpers (load, save, confirmRemove, openDownloadDetail) act on the
 * same static downloads list, so a change made on any screen shows here on the next redraw.
 */
package com.solmeto.downmanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.ads.AdRequest;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared by every screen. loadDownloads replaces the list object when stored JSON parses, so
     * any reference taken earlier keeps pointing at the old list.
     */
    @SerializedName("m_dl_list")
    public static ArrayList<Download> downloads = new ArrayList<>();
    /**
     * Filled from preferences or the bundled asset at start, then replaced again when the remote
     * config callback runs parseDownloadSites.
     */
    @SerializedName("m_dl_site_list")
    public static ArrayList<DownloadSite> downloadSites = new ArrayList<>();
    public static boolean dataAllowed = false;
    /**
     * When false, a URL download without Wi-Fi gets the wait_wifi_ex label instead of a queued
     * job, and onCreate swaps waiting labels to match the current Wi-Fi state.
     */
    public static boolean mobileDataAllowed = false;
    public static boolean adsRemoved = false;
    /**
     * Controls whether the remote-list menu item is shown and whether selecting it opens the
     * multi-choice dialog.
     */
    public static boolean downloadEnabled = false;
    /**
     * Only when true does the dialog's button get a long-press handler that deletes the checked
     * remote entries.
     */
    public static boolean removeEnabled = false;

    /**
     * Adapter of the multi-choice dialog. It is replaced each time the remote query returns, and
     * it supplies the rows read by addSelectedDownloads, deleteSelectedInfos and the dialog's
     * search.
     */
    private static ArrayAdapter<DlActivityNew.DownloadInfo> downloadsAdapter;
    /**
     * Holds the direction of the next sort and is flipped after each one. It starts false, so the
     * first sort is Z to A, the second A to Z, and so on.
     */
    private static boolean sortAscending = false;
    /**
     * Assigned in onCreate. It is read only by the dialog code, which the menu can reach only
     * after onCreate has run.
     */
    public static FirebaseDatabase database = null;
    public final static FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private FirebaseAnalytics analytics;
    /**
     * Looked up in setupAds and cast to an AdView there and in removeMainAds, so the layout view
     * with this id must be an AdView.
     */
    private View adView;

    /**
     * Opens the help page in WebActivity. The offline page is chosen when the active network has
     * neither a cellular nor a Wi-Fi transport, which includes having no network and, for example,
     * Ethernet. Any failure to start the screen is only printed.
     */
    private void openHelp() {
        try {
            Intent intent = new Intent(MainActivity.this, WebActivity.class);
            Resources res = this.getResources();
            intent.putExtra("web_title", res.getString(R.string.help));
            String url = res.getString(R.string.site_help_online);
            if (!isCellularConnected(this) && !isWifiConnected(this)) {
                url = res.getString(R.string.site_help_offline);
            }
            intent.putExtra("web_url", url);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole asset into memory in 1 KB chunks. With a null charset,
     * ByteArrayOutputStream.toString decodes the bytes with the platform default charset. A
     * missing asset throws IOException to the caller.
     */
    public static String readAssetText(Context context, String assetName, @Nullable Charset charset) throws IOException {
        AssetManager assetManager = context.getResources().getAssets();
        InputStream is = assetManager.open(assetName);
        byte[] buffer = new byte[1024];
        int length;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((length = is.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        is.close();
        baos.close();
        if (charset == null) {
            return baos.toString();
        }
        return new String(baos.toByteArray(), charset);
    }

    /**
     * Case-insensitive name comparison whose operands are swapped when sorting descending. A null
     * fileName throws, and sortDownloads catches that.
     */
    private static int compareByFileName(Download dl1, Download dl2) {
        if (sortAscending)
            return dl1.fileName.compareToIgnoreCase(dl2.fileName);
        else
            return dl2.fileName.compareToIgnoreCase(dl1.fileName);
    }

    /**
     * Cases that break rather than return (search, sort, send log) still report the item as
     * handled through the final return true.
     */
    @SuppressLint({"NotifyDataSetChanged", "NonConstantResourceId"})
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_search:
                break;
            case R.id.action_refresh:
                // Finished items are collected first and removed afterwards, because removing
                // inside the for-each loop would throw ConcurrentModificationException.
                List<Download> toDelete = new ArrayList<>();
                for (Download download : downloads) {
                    if (download.status == DownloadStatus.SUCCESSFUL)
                        toDelete.add(download);
                }
                downloads.removeAll(toDelete);
                saveDownloads(this);
                // Building a new adapter also drops any search filter applied to the old one.
                adapter = new DownloadListAdapter(MainActivity.this, downloads);
                downloadListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                return true;
            case R.id.action_download:
                // If downloads are disabled, the click is still consumed but does nothing. The
                // menu hides this item in that case anyway.
                if (downloadEnabled)
                    showMultiChoiceDialog();
                return true;
            case R.id.action_sort:
                sortDownloads();
                break;
            case R.id.action_open:
                Intent openIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                startActivity(openIntent);
                return true;
            case R.id.action_show_help:
                openHelp();
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_send_log:
                try {
                    // Writes the log output to logs.zip in the cache directory, overwriting any
                    // earlier copy (append is false), then shares it by email.
                    File logFile = new File(AppLogger.CacheDirs.cacheDir, "logs.zip");
                    logFile.createNewFile();
                    FileOutputStream outputStream = new FileOutputStream(logFile, false);
                    AppLogger.writeStream(outputStream);
                    outputStream.close();
                    sendLogs(logFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private boolean onSearchClosed() {
        // Shows the button that a search submit hid. Returning false lets the SearchView keep its
        // default close behaviour of clearing and collapsing.
        com.google.android.material.floatingactionbutton.FloatingActionButton floatingActionButton = findViewById(R.id.floatingActionButton);
        floatingActionButton.show();
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The log-sending item is always hidden here, so that menu case cannot be reached from
        // this menu.
        menu.findItem(R.id.action_send_log).setVisible(false);
        if (!downloadEnabled) {
            menu.findItem(R.id.action_download).setVisible(false);
        }
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((FloatingActionButton) findViewById(R.id.floatingActionButton)).hide();
                // The main list is filtered only on submit. onQueryTextChange returns false
                // without filtering, so typing alone changes nothing.
                adapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnCloseListener(this::onSearchClosed);
        return true;
    }

    private void sortDownloads() {
        try {
            // Sorts the shared list in place. Other screens holding it see the new order, and
            // saving persists it.
            downloads.sort(MainActivity::compareByFileName);

            sortAscending = !sortAscending;
            adapter = new DownloadListAdapter(this, downloads);

            downloadListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread started in confirmUriDownload.
     */
    private void handleUri(Uri uri) {
        addDownloadFromUrl(String.valueOf(uri));
    }

    private void confirmUriDownload(Uri uri) {
        // The same listener serves both buttons, and only Yes starts the work. addDownloadFromUrl
        // does its preparation off the UI thread and posts back to the main looper.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE)
                new Thread(() -> handleUri(uri)).start();
        };
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

        builder.setTitle(getString(R.string.confirmation));
        String text = getString(R.string.url) + ": " + uri + " ?";
        builder.setMessage(text)
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Message updates do not change the list. They only force a redraw so each row shows its
     * current waiting text.
     */
    private void onWaitingTimeChanged(String s) {
        AppLogger.logDebug("LiveDataHelper", "waitingTime: " + s);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // onDestroy may not run if the process is killed, so onPause saves as well.
        saveDownloads(this);
        super.onDestroy();
    }

    /**
     * Its View parameter fits a click-handler signature, and the view itself is not used.
     */
    public void onNewDownload(View view) {
        startActivity(new Intent(this, DlActivityNew.class));
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        saveDownloads(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 200 and 300 are the ones used by checkPermissions. Only the first result is
        // checked, so for code 300 the log reflects the notification permission alone. Either
        // outcome is only logged.
        if (requestCode == 200 || requestCode == 300) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppLogger.logDebug("PERMISSION", "PERM GRANTED " + requestCode);
            } else {
                AppLogger.logDebug("PERMISSION", "PERM DENIED " + requestCode);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws so that changes other screens made to the shared static list, such as removals,
        // are shown on return.
        adapter.notifyDataSetChanged();
    }

    //main list
    public DownloadListAdapter adapter;
    /**
     * Static so that it can be reached without an instance. It is reassigned on every onCreate.
     */
    public static RecyclerView downloadListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_dl);

        // enable toolbar Up button
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // loadDownloads has to run before the adapter is created below, because it may replace the
        // list object the adapter is bound to.
        SettingsActivity.loadNetworkPreference(this);
        loadDownloads(this);
        loadDownloadSites(this);
        // Asynchronous. Until its callback runs, the site list loaded on the previous line is the
        // one in use.
        fetchRemoteConfig();

        // A URI in the launching intent is only confirmed and queued here, in onCreate, after the
        // user answers the dialog.
        Uri intentData = getIntent().getData();
        if (intentData != null) {
            AppLogger.logError("MAIN", "uri: " + intentData);
            Toast.makeText(this, "uri: " + intentData, Toast.LENGTH_LONG).show();
            confirmUriDownload(intentData);
        }
        downloadListView = findViewById(R.id.lv_dlList);

        adapter = new DownloadListAdapter(MainActivity.this, downloads);

        downloadListView.setAdapter(adapter);
        downloadListView.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration itemDecorator = new DividerItemDecoration(downloadListView.getContext(), DividerItemDecoration.VERTICAL);
        // requireNonNull throws at start-up if the divider drawable cannot be loaded.
        itemDecorator.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(getBaseContext(), R.drawable.custom_divider)));
        downloadListView.addItemDecoration(itemDecorator);

        // The result is ignored. The permission outcome arrives later in
        // onRequestPermissionsResult.
        checkPermissions();
        analytics = FirebaseAnalytics.getInstance(this);

        // The observers are tied to this activity's lifecycle, and each one just redraws the whole
        // list.
        DownloadStateHub.getInstance().getProgress().observe(this, this::onProgressChanged);
        DownloadStateHub.getInstance().getStatus().observe(this, this::onStatusChanged);
        DownloadStateHub.getInstance().getMessage().observe(this, this::onWaitingTimeChanged);

        // While mobileDataAllowed is false, each stored waitingTime label is switched between wait_wifi_ex
        // and press_play to match the current Wi-Fi state. The match is on localized text, so
        // labels saved under another locale are left unchanged.
        if (!mobileDataAllowed) {
            if (isWifiConnected(MainActivity.this)) {
                for (Download dl : downloads) {
                    String waitTime = getString(R.string.wait_wifi_ex);
                    if (Objects.equals(dl.waitingTime, waitTime)) {
                        int index = downloads.indexOf(dl);
                        dl.waitingTime = getString(R.string.press_play);
                        downloads.set(index, dl);
                    }
                }
            } else {
                for (Download dl : downloads) {
                    String readyTime = getString(R.string.press_play);
                    if (Objects.equals(dl.waitingTime, readyTime)) {
                        int index = downloads.indexOf(dl);
                        dl.waitingTime = getString(R.string.wait_wifi_ex);
                        downloads.set(index, dl);
                    }
                }
            }
        }

        // The instance is built from the URL held in the database_path string resource.
        database = FirebaseDatabase.getInstance(getString(R.string.database_path));

        setupAds();
    }

    private void onProgressChanged(Integer progress) {
        AppLogger.logDebug("LiveDataHelper", "update progressBar");
        adapter.notifyDataSetChanged();
    }

    private void onStatusChanged(DownloadStatus status) {
        AppLogger.logDebug("LiveDataHelper", "Status: " + status);
        adapter.notifyDataSetChanged();
    }

    /**
     * Read in enqueueDownloadWork to choose between an independent job and a job appended to a
     * named chain.
     */
    public static boolean useWorkEnqueue = false;

    /**
     * The hash string passed to addTag() here is the same string removeDownload later passes to
     * cancelAllWorkByTag(), so the two must stay in the same format. The path taken depends on
     * useWorkEnqueue, which starts false.
     */
    private void enqueueDownloadWork(@NonNull Download dl) {
        // The worker gets the download's hash and URL under these two keys.
        Data.Builder input = new Data.Builder()
                .putInt("current_dl_hash", dl.hash)
                .putString("current_dl_url", dl.url);

        OneTimeWorkRequest myDownloadWork = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(input.build())
                .addTag(String.valueOf(dl.hash))
                .build();

        // With APPEND, downloads that share a job group name run one after another in the order
        // they were queued. Under APPEND, if work already in that chain has failed or been
        // cancelled, the new request ends up failed or cancelled too.
        if (MainActivity.useWorkEnqueue) WorkManager.getInstance(getApplicationContext()).enqueue(myDownloadWork);
        else WorkManager.getInstance(getApplicationContext())
                .beginUniqueWork(dl.getJobGroupName(), ExistingWorkPolicy.APPEND, myDownloadWork)
                .enqueue();

    }

    /**
     * A minimum interval of 3600 seconds makes fetches within an hour reuse cached values. The
     * listener is bound to this activity, so it is removed if the activity stops before the fetch
     * completes.
     */
    private void fetchRemoteConfig() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        config.setConfigSettingsAsync(configSettings);
        config.fetchAndActivate().addOnCompleteListener(this, task -> onRemoteConfigFetched(config, task));
    }

    private void signInAndLoad(ListView listView, List<DlActivityNew.DownloadInfo> downloadInfos) {
        // This account name must match the one checked in loadDownloadInfos. If they differ, a
        // successful sign-in loops straight back into another sign-in.
        final String login = "support@downloads.example";
        firebaseAuth.signInWithEmailAndPassword(login, "YOUR_PASSWORD")
                .addOnCompleteListener(this, task -> onSignInResult(listView, downloadInfos, task));
    }

    /**
     * Loads only when the current user is the expected account, and signs in first otherwise. The
     * query takes the 100 entries with the highest timeStamp, which arrive in ascending order.
     * Reversing them puts the newest first. Each call appends to the list it is given.
     */
    private void loadDownloadInfos(ListView listView, @NonNull List<DlActivityNew.DownloadInfo> infos) {
        if (firebaseAuth.getCurrentUser() != null && Objects.equals(firebaseAuth.getCurrentUser().getEmail(), "support@downloads.example")) {
            AppLogger.logError("FIREBASE", "Uid: " + firebaseAuth.getCurrentUser().getUid());
            database.getReference()
                    .child(getString(R.string.table_path))
                    .orderByChild("timeStamp").limitToLast(100)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                DlActivityNew.DownloadInfo downloadInfo = snapshot.getValue(DlActivityNew.DownloadInfo.class);
                                infos.add(downloadInfo);
                            }
                            Collections.reverse(infos);
                            // The adapter wraps the same infos list, which lets
                            // deleteSelectedInfos remove rows by editing that list and notifying.
                            downloadsAdapter = new ArrayAdapter<DlActivityNew.DownloadInfo>(MainActivity.this, R.layout.my_simple_list_item_multiple_choice, infos);
                            listView.setAdapter(downloadsAdapter);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            AppLogger.logError("FIREBASE", databaseError.getMessage());
                        }
                    });
        } else {
            signInAndLoad(listView, infos);
        }
    }

    /**
     * When ads are not removed, this initialises the ad SDK and loads one banner. Otherwise the
     * view is torn down.
     */
    private void setupAds() {
        adView = findViewById(R.id.mainAdView);
        if (!adsRemoved) {
            MobileAds.initialize(MainActivity.this);
            AdRequest adRequest = new AdRequest.Builder().build();
            ((com.google.android.gms.ads.AdView) adView).loadAd(adRequest);
        } else {
            runOnUiThread(this::removeMainAds);
        }
    }

    /**
     * Hides and then destroys the banner. After destroy the view is not reused.
     */
    private void removeMainAds() {
        if (adView != null) {
            AppLogger.logDebug("PURCHASE", "Remove main ads");
            adView.setEnabled(false);
            adView.setVisibility(View.GONE);
            adView.postInvalidate();
            ((com.google.android.gms.ads.AdView) adView).removeAllViews();
            ((com.google.android.gms.ads.AdView) adView).destroy();
            AppLogger.logDebug("PURCHASE", "Main ads removed");
        }
    }

    // Fetch the download sites data
    private void onRemoteConfigFetched(FirebaseRemoteConfig config, @NonNull Task task) {
        // An empty string makes parseDownloadSites fall back to the bundled asset.
        String siteData = "";
        if (task.isSuccessful()) {
            // True when fetched values were newly activated, and false when the active values were
            // already current.
            boolean updated = (Boolean) task.getResult();
            AppLogger.logDebug("REMOTE_CONFIG", "Config params updated: " + updated);
            siteData = config.getString("dl_site");
            // Remote Config returns an empty string for a missing key, which is why emptiness is
            // the test.
            if (siteData.isEmpty()) AppLogger.logError("REMOTE_CONFIG", "dl_site.json not found in Remote config");
        } else {
            AppLogger.logError("REMOTE_CONFIG", "Fetch failed");
        }
        // Runs on failure as well. A failed fetch therefore reloads the bundled asset and writes
        // it to preferences, replacing a remote list stored earlier.
        parseDownloadSites(this, siteData);
    }

    private void onSignInResult(ListView listView, List<DlActivityNew.DownloadInfo> infos, @NonNull Task task) {
        if (task.isSuccessful()) {
            AppLogger.logError("signInAnonymously", "success");
            // On success this calls back into loadDownloadInfos, which now passes the user check
            // and runs the query.
            if (firebaseAuth.getCurrentUser() != null)
                loadDownloadInfos(listView, infos);
        } else {
            AppLogger.logError("signInAnonymously", "failure " + task.getException());
            Toast.makeText(this, "Authentication failed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static so that other screens can open details for an item of any list they hold. The
     * position must be in range or get throws.
     */
    public static void openDownloadDetail(Activity activity, ArrayList<Download> downloads, int position) {
        Intent intent = new Intent(activity, DlActivity.class);
        Download download = downloads.get(position);
        intent.putExtra("dl", download);
        activity.startActivity(intent);
    }

    /**
     * Passes false so that the calling screen stays open after the removal.
     */
    public static void confirmRemoveAt(Activity activity, ArrayList<Download> downloads, int position) {
        Download download = downloads.get(position);
        confirmRemove(activity, download, false);
    }

    public static void confirmRemove(Activity activity, Download download, boolean finishActivity) {
        // One listener serves both buttons, and removeDownload tells them apart by which.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> removeDownload(activity, download, finishActivity, dialog, which);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        builder.setTitle(activity.getString(R.string.confirmation));
        String text = activity.getString(R.string.remove_item) + " " + download.fileName + " ?";
        builder.setMessage(text)
                .setPositiveButton(activity.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(activity.getString(R.string.no), dialogClickListener).show();
    }

    /**
     * The removal applies to the static list, whatever list the caller holds. The cancel tag is
     * the hash string set in enqueueDownloadWork. Setting status NONE fires MainActivity's status
     * observer, which redraws the list. With finishActivity, the calling screen (for example a
     * detail view) is closed afterwards.
     */
    private static void removeDownload(Activity activity, Download download, boolean finishActivity, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Context context = activity.getApplicationContext();
                WorkManager.getInstance(context).cancelAllWorkByTag(String.valueOf(download.hash));
                downloads.remove(download);
                AppLogger.writeLog(String.valueOf(download.hash));
                saveDownloads(activity);
                DownloadStateHub.getInstance().setStatus(DownloadStatus.NONE);
                if (finishActivity) activity.finish();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
        }
    }

    private void addSelectedDownloads(@NonNull ListView listView, AlertDialog multiChoiceDialog, View view) {
        try {
            int addCount = 0;
            // Positions that were checked and then unchecked can stay in the array with false, so
            // each value is tested. keyAt gives the row position in the dialog adapter.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    DlActivityNew.DownloadInfo downloadInfo = downloadsAdapter.getItem(listView.getCheckedItemPositions().keyAt(i));
                    addDownloadInfo(downloadInfo);
                    addCount++;
                }
            }
            // The dialog is dismissed only when every selected item was added. On an exception it
            // stays open and the error message is shown.
            Toast.makeText(MainActivity.this, addCount+" "+getString(R.string.downloads_added), Toast.LENGTH_SHORT).show();
            multiChoiceDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            AppLogger.logError("GET_CHOICE", e.getMessage());
        }
    }

    /**
     * Counts only the true entries so that the prompt gives the number of checked rows. Returning
     * false leaves the long press unconsumed.
     */
    private boolean confirmDeleteSelected(ListView listView, List<DlActivityNew.DownloadInfo> downloadInfos, SearchView searchView, View v) {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> deleteSelectedInfos(listView, downloadInfos, searchView, dialog, which);
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        int deleteCount = 0;
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                deleteCount++;
            }
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

        builder.setTitle(getString(R.string.confirmation));
        String text = getString(R.string.remove_item) + " " + deleteCount + " " + getString(R.string.url) + " ?";
        builder.setMessage(text)
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
        return false;
    }

    /**
     * Each checked entry with a database ref is removed remotely without waiting for completion,
     * collected and unchecked. Entries without a ref only raise a toast. deleteTried counts every
     * checked row and deleteCount only the removed ones, so checking three rows where one lacks a
     * ref logs "2 / 3 removed".
     */
    private void deleteSelectedInfos(@NonNull ListView listView, List<DlActivityNew.DownloadInfo> downloadInfos, SearchView searchView, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                List<DlActivityNew.DownloadInfo> infos = new ArrayList<>();
                int deleteCount = 0;
                int deleteTried = 0;
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        DlActivityNew.DownloadInfo downloadInfo = downloadsAdapter.getItem(listView.getCheckedItemPositions().keyAt(i));
                        if (downloadInfo != null && downloadInfo.getRef() != null) {
                            database.getReference().child(getString(R.string.table_path))
                                    .child(downloadInfo.getRef())
                                    .removeValue();
                            infos.add(downloadInfo);
                            listView.setItemChecked(listView.getCheckedItemPositions().keyAt(i), false);
                            deleteCount++;
                        } else
                            Toast.makeText(MainActivity.this, getString(R.string.error_cannot_remove) + ": " + downloadInfo, Toast.LENGTH_SHORT).show();
                        deleteTried++;
                    }
                }
                if (deleteCount > 0) {
                    // The local rows are removed only when at least one remote delete was issued,
                    // and then the dialog's query is cleared and its search collapsed.
                    downloadInfos.removeAll(infos);
                    saveDownloads(MainActivity.this);
                    downloadsAdapter.notifyDataSetChanged();
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                }
                AppLogger.logError("DELETE", deleteCount + " / " + deleteTried + " removed");
                Toast.makeText(MainActivity.this, deleteCount + " " + getString(R.string.item_removed), Toast.LENGTH_SHORT).show();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
        }
    }

    /**
     * Builds a fresh dialog and a fresh empty list each time. The list view stays without an
     * adapter until the asynchronous load, which may sign in first, sets one.
     */
    private void showMultiChoiceDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.select_multi_choice, null);
        final ListView listView = dialogView.findViewById(R.id.list);
        final SearchView searchView = dialogView.findViewById(R.id.searchView);
        final Button getChoiceButton = dialogView.findViewById(R.id.getchoice);
        dialogBuilder.setTitle(getString(R.string.choose_download));
        dialogBuilder.setCancelable(true);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The dialog is built and shown only when the system inflater service is available.
        // Otherwise the menu action does nothing.
        if (layoutInflater != null) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            dialogBuilder.setView(dialogView);
            final AlertDialog multiChoiceDialog = dialogBuilder.create();
            List<DlActivityNew.DownloadInfo> downloadInfos = new ArrayList<>();

            loadDownloadInfos(listView, downloadInfos);

            getChoiceButton.setOnClickListener(view -> addSelectedDownloads(listView, multiChoiceDialog, view));

            // Long press deletes only when removal is enabled. A plain click always adds the
            // checked rows.
            if (removeEnabled)
                getChoiceButton.setOnLongClickListener(view -> confirmDeleteSelected(listView, downloadInfos, searchView, view));

            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Filters the dialog's list only on submit, through the static adapter set
                    // when the load finished.
                    downloadsAdapter.getFilter().filter(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            multiChoiceDialog.show();
        }
    }

    // Load the previous downloads from shared preferences
    public static void loadDownloads(Context context) {
        // A missing key gives "", which Gson parses to null, so the current list is kept.
        // Malformed JSON is not caught here and its exception reaches the caller.
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String downloadListStr = appSharedPrefs.getString("download_list", "");
        ArrayList<Download> dl = new Gson().fromJson(downloadListStr, new TypeToken<List<Download>>() {
        }.getType());
        if (dl != null)
            downloads = dl;
    }

    // Load the download sites from shared preferences
    public static void loadDownloadSites(Context context) {
        try {
            SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String downloadSiteListStr = appSharedPrefs.getString("download_site_list", "");
            // Uses the bundled asset when nothing is stored yet. That asset text is not written to
            // preferences here.
            if (downloadSiteListStr.isEmpty()) {
                downloadSiteListStr = MainActivity.readAssetText(context, "dl_site.json", Charset.defaultCharset());
            }
            ArrayList<DownloadSite> sites = new Gson().fromJson(downloadSiteListStr, new TypeToken<List<DownloadSite>>() {
            }.getType());
            if (sites != null)
                downloadSites = sites;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Parse the download sites string and save them to shared preferences
    public static void parseDownloadSites(Context context, String siteData) {
        try {
            // Null or empty input, as from a failed or empty remote fetch, falls back to the
            // bundled asset.
            if (siteData == null || siteData.isEmpty()) {
                siteData = readAssetText(context, "dl_site.json", Charset.defaultCharset());
            }
            // The raw text is stored before it is parsed, so text that fails to parse is still
            // saved, and the failure is then caught below.
            saveDownloadSites(context, siteData);
            ArrayList<DownloadSite> sites = new Gson().fromJson(siteData, new TypeToken<List<DownloadSite>>() {
            }.getType());
            if (sites != null) {
                downloadSites = sites;
                AppLogger.logDebug("DL_SITE", "Size: " + downloadSites.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveDownloadSites(Context context, String downloadSiteListStr) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString("download_site_list", downloadSiteListStr);
        // apply writes in the background, so the value is readable from the same preferences at
        // once but may not yet be on disk.
        prefsEditor.apply();
    }

    public static void saveDownloads(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        Gson gson = new Gson();
        // Serializes the whole static list on every call. The list is saved on pause, on destroy,
        // on each addition from the dialog and on each removal.
        String downloadListStr = gson.toJson(downloads);
        prefsEditor.putString("download_list", downloadListStr);
        prefsEditor.apply();
    }

    private void sendLogs(@NonNull File logFile) {
        Context context = getApplicationContext();
        Objects.requireNonNull(context);
        // The authority must match a FileProvider declared with this package name plus
        // ".provider", and its paths must cover the log file's directory, or getUriForFile throws,
        // which the menu handler catches.
        Uri uri = FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".provider", logFile);
        Intent sendEmail = new Intent(Intent.ACTION_SEND);
        sendEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendEmail.setType("vnd.android.cursor.dir/email");
        String[] recipients = new String[]{"support@downloads.example"};
        sendEmail.putExtra(Intent.EXTRA_EMAIL, recipients);
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, "D0wnM4n4g3r logs");
        sendEmail.putExtra(Intent.EXTRA_TEXT, "Hello, here is my logs.");
        sendEmail.putExtra(Intent.EXTRA_STREAM, uri);
        // The ClipData carries the URI so that the read grant set by the flag applies to the
        // attachment.
        sendEmail.setClipData(ClipData.newRawUri("", uri));

        List<ResolveInfo> resInfoList;
        // From Android 13 the ResolveInfoFlags overload is used. Older versions use the int-flag
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resInfoList = getPackageManager().queryIntentActivities(
                    sendEmail,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
        } else {
            resInfoList = getPackageManager().queryIntentActivities(
                    sendEmail,
                    PackageManager.MATCH_DEFAULT_ONLY);
        }
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Each app that can handle the send intent gets an explicit read and write grant on
            // the log URI, covering handlers that ignore the intent's flags.
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(Intent.createChooser(sendEmail, "Send logs by email..."));
    }

    private void addDownloadInfo(@NonNull DlActivityNew.DownloadInfo downloadInfo) {
        // Only the name, URL and site index are copied from the remote entry. Then the item is
        // added, queued, saved and redrawn, in that order.
        Download download = new Download();
        download.fileName = downloadInfo.getFileName();
        download.url = downloadInfo.getUrl();
        download.dl_site_index = downloadInfo.getDl_site_index();

        downloads.add(download);

        enqueueDownloadWork(download);

        saveDownloads(MainActivity.this);

        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the background thread started by confirmUriDownload, so the list and the adapter are
     * touched only through the Handler posted at the end. Without Wi-Fi and with mobileDataAllowed false,
     * the download gets the wait_wifi_ex label instead of being enqueued.
     */
    private void addDownloadFromUrl(String url) {
        Download dl = new Download();
        dl.url = url;
        dl.parseURL();

        dl.icon_url = dl.getIconURL();
        dl.parseFileNameAndSize();

        DlActivityNew.saveDownload(MainActivity.this, dl);
        new Handler(Looper.getMainLooper()).post(() -> {
            // This runs on the main thread, so the shared list and the adapter are changed only
            // here.
            downloads.add(dl);

            if (!mobileDataAllowed && !isWifiConnected(MainActivity.this)) {
                AppLogger.logError(String.valueOf(dl.hash), "Wait for wifi");
                // No job is queued for a download labelled this way. The label pass in onCreate
                // switches it to press_play once Wi-Fi is present.
                dl.waitingTime = getString(R.string.wait_wifi_ex);
            } else {
                enqueueDownloadWork(dl);
            }

            refreshAdapter();
        });
    }

    private boolean checkPermissions() {
        // From Android 13, both permissions are requested together with code 300 when either one
        // is missing, and true comes back only when both are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // ask for notification permission
            if (!((ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))) {
                return true;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
            return false;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Before Android 13, storage is requested with code 200 when missing, but the method
            // still returns true.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }
        return true;
    }

    /**
     * Only the active default network is checked. With no active network the capabilities are null
     * and the result is false.
     */
    public static boolean isCellularConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connManager != null) {
            NetworkCapabilities capabilities = connManager.getNetworkCapabilities(connManager.getActiveNetwork());
            connected = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        return connected;
    }

    /**
     * Same test as isCellularConnected, but for the Wi-Fi transport. With no active network the
     * result is false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connManager != null) {
            NetworkCapabilities capabilities = connManager.getNetworkCapabilities(connManager.getActiveNetwork());
            connected = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        return connected;
    }
}
