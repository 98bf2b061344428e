/*
 * Robolectric tests for the main screen, plus static helpers that other test classes import. start
 * saves a JSON list under "download_list", sets up WorkManager, launches MainActivity from the
 * launcher intent and lays out its list. rows gives the list a fixed size so rows exist, net fakes
 * the active network's transports, and works and delayedWork read and enqueue tagged WorkManager
 * jobs. The tests cover saved rows and the site table at start, row tap and long-press removal,
 * the options menu, and mailing the zipped log. reset empties the shared static list and the
 * mobile-data flag after each test.
 */
package com.solmeto.downmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Three rows with hashes 1 to 3: one finished, one failed at 40% with a reason, and one
     * pending. Two share the downloads.example host, which the list filter tests count on.
     */
    static final String ROWS = "[{'fileName':'b-report.pdf','url':'https://downloads.example/r','size':'1.2 MB','status':'SUCCESSFUL','progress':100,'hash':1},"
            + "{'fileName':'a-movie.mkv','url':'https://files.example/m','status':'FAILED','progress':40,'waitingTime':'HTTP 404','hash':2},"
            + "{'fileName':'c-song.mp3','url':'https://downloads.example/s','status':'PENDING','progress':5,'waitingTime':'Press play','hash':3}]";

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starting the androidx-startup provider initializes WorkManager, which MainActivity and the
     * worker need.
     */
    static void initWork() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.solmeto.downmanager.androidx-startup");
    }

    static MainActivity start(String saved) {
        // Single quotes keep the JSON readable inside Java strings; they are turned into double
        // quotes before saving.
        PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("download_list", saved.replace('\'', '"')).commit();
        initWork();
        Intent launcher = ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Drains tasks posted during setup before the list is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        rows(a);
        return a;
    }

    static RecyclerView rows(MainActivity a) {
        RecyclerView list = a.findViewById(R.id.lv_dlList);
        // A fixed 480x800 measure and layout makes the RecyclerView create and bind its rows, so
        // getChildAt returns them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void net(int... transports) {
        ConnectivityManager cm = ctx().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Called with no arguments, the network gets no transport type at all, which tests use as
        // having no usable network.
        for (int t : transports) shadowOf(caps).addTransportType(t);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Empties FileProvider's static cache of path strategies, so one built for an earlier test's
     * directories is not reused for this test's cache dir.
     */
    static void freshFileProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Blocks for up to 10 s for WorkManager's answer.
     */
    static List<WorkInfo> works(String tag) throws Exception {
        return WorkManager.getInstance(ctx()).getWorkInfosByTag(tag).get(10, TimeUnit.SECONDS);
    }

    /**
     * The one-hour initial delay keeps the job enqueued but not started, so a test can see it
     * cancelled.
     */
    static void delayedWork(String tag) {
        WorkManager.getInstance(ctx()).enqueue(new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag(tag).setInitialDelay(1, TimeUnit.HOURS).build());
    }

    @After
    public void reset() {
        MainActivity.downloads.clear();
        MainActivity.mobileDataAllowed = false;
    }

    @Test
    public void startShowsSavedRowsAndSitesFromAsset() {
        net(NetworkCapabilities.TRANSPORT_WIFI);
        MainActivity a = start(ROWS);
        // After start, AppLogger has a cache directory and a process-wide CookieManager is
        // installed.
        assertNotNull(AppLogger.CacheDirs.cacheDir);
        assertTrue(CookieHandler.getDefault() instanceof CookieManager);
        RecyclerView list = a.findViewById(R.id.lv_dlList);
        assertEquals(3, list.getChildCount());
        View done = list.getChildAt(0), failed = list.getChildAt(1), waiting = list.getChildAt(2);
        assertEquals("b-report.pdf", text(done, R.id.fileLabel));
        assertEquals("1.2 MB", text(done, R.id.dlSize));
        // Status is drawn as a ColorDrawable background: green for SUCCESSFUL, red for FAILED.
        assertEquals(a.getColor(R.color.green), ((ColorDrawable) done.findViewById(R.id.ivStatus).getBackground()).getColor());
        assertEquals(a.getColor(R.color.red), ((ColorDrawable) failed.findViewById(R.id.ivStatus).getBackground()).getColor());
        assertEquals(40, ((ProgressBar) failed.findViewById(R.id.simpleProgressBar)).getProgress());
        assertEquals("HTTP 404", text(failed, R.id.waitingTime));
        assertEquals("Press play", text(waiting, R.id.waitingTime));
        // Entry 1 of the site table comes from the bundled asset, and the loaded table is also
        // stored in preferences under "download_site_list".
        assertEquals("ZIPPYSHARE", MainActivity.downloadSites.get(1).getName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getString("download_site_list", "").contains("ZIPPYSHARE"));
    }

    @Test
    public void rowTapOpensDetailAndLongPressRemoves() throws Exception {
        MainActivity a = start(ROWS);
        // Delayed work tagged "2" stands for the failed row's job; removing that row must cancel
        // it.
        delayedWork("2");
        RecyclerView list = a.findViewById(R.id.lv_dlList);
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DlActivity.class.getName(), detail.getComponent().getClassName());
        // The tapped row's Download travels in the intent as the serializable extra "dl".
        assertEquals(1, ((Download) detail.getSerializableExtra("dl")).hash);
        list.getChildAt(1).performLongClick();
        // button1 is the dialog's positive button. Confirming drops the row from the list, from
        // the saved JSON and from WorkManager.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, MainActivity.downloads.size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getString("download_list", "").contains("\"hash\":2"));
        assertEquals(WorkInfo.State.CANCELLED, works("2").get(0).getState());
    }

    @Test
    public void menuSortsClearsSearchesAndOpensScreens() {
        MainActivity a = start(ROWS);
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        // Each sort selection gives a different order: c-song.mp3 first after the first tap,
        // a-movie.mkv first after the second.
        a.onOptionsItemSelected(menu.findItem(R.id.action_sort));
        assertEquals("c-song.mp3", MainActivity.downloads.get(0).fileName);
        a.onOptionsItemSelected(menu.findItem(R.id.action_sort));
        assertEquals("a-movie.mkv", MainActivity.downloads.get(0).fileName);
        // Refresh drops the SUCCESSFUL row and saves the list without it.
        a.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        assertEquals(2, MainActivity.downloads.size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getString("download_list", "").contains("report"));
        // Back collapses a collapsible action view without the close listener, leaving the FAB hidden.
        assertFalse(((MenuItemImpl) menu.findItem(R.id.action_search)).hasCollapsibleActionView());
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Submitting the query filters the list; the loop then waits up to 200 steps of 100 ms for
        // the background filter to leave one row.
        search.setQuery("SONG", true);
        View fab = a.findViewById(R.id.floatingActionButton);
        RecyclerView list = a.findViewById(R.id.lv_dlList);
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.yield();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // While a search is open, the floating action button is hidden.
        assertNotEquals(View.VISIBLE, fab.getVisibility());
        search.setQuery("", false);
        // Clearing the query and iconifying the view closes the search, which shows the button
        // again.
        search.setIconified(true);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, fab.getVisibility());
        a.onOptionsItemSelected(menu.findItem(R.id.action_open));
        // Open shows the system download list through DownloadManager's view intent.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(a).getNextStartedActivity().getAction());
        a.onOptionsItemSelected(menu.findItem(R.id.action_show_help));
        assertEquals(WebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenSendLogItemZipsLogForMail() throws Exception {
        MainActivity a = start("[]");
        AppLogger.logError("MAIN", "line to send");
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        // The send-log item is in the menu but hidden; the test selects it directly.
        assertFalse(menu.findItem(R.id.action_send_log).isVisible());
        // The share uri is built by FileProvider from this test's cache dir.
        freshFileProvider();
        a.onOptionsItemSelected(menu.findItem(R.id.action_send_log));
        // The log is zipped as log.txt inside logs.zip in AppLogger's cache dir.
        try (ZipFile zip = new ZipFile(new File(AppLogger.CacheDirs.cacheDir, "logs.zip"))) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("log.txt")).readAllBytes()).contains("MAIN: line to send"));
        }
        // The zip is offered through a chooser that wraps a send intent whose stream uri uses the
        // app's FileProvider authority.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.solmeto.downmanager.provider", uri.getAuthority());
    }
}
