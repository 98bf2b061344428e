/*
 * Exercises the new-download screen end to end. MainActivity's floating button opens DlActivityNew
 * with the clipboard link, OK validates and adds the entry, and a shared VIEW link goes through a
 * confirm dialog. A MockWebServer serves pages and file bodies, and network switches between Wi-Fi
 * and cellular. await polls while idling the main looper, finished reads WorkManager state by the
 * download's hash tag, and record reads the Firebase entry under that hash. MainActivity.downloads
 * is static, so tearDown empties it after each test.
 */
package com.solmeto.downmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DlActivityNewTest {
    static final String PAGE = "<title>Download file report.pdf</title>File size: <strong>1.5 MB</strong>";
    final Application app = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    String site;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse().setResponseCode(404));
        server.start();
        // The rapidgator link sits in the query of a local URL, so site detection sees the
        // rapidgator link while the page fetch reaches the mock server.
        site = "http://127.0.0.1:" + server.getPort() + "/p?https://rapidgator.net/file/abc";
        Robolectric.setupContentProvider(InitializationProvider.class, "com.solmeto.downmanager.androidx-startup");
        network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        MainActivity.downloads.clear();
    }

    void network(int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // Only the active network's capabilities change, which is the network the Wi-Fi check
        // reads.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s), idling the main looper each time so posted
     * UI work runs; the final assert fails the test if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Work is tagged with the download hash, and only the first WorkInfo for the tag is checked. A
     * lookup exception counts as not finished, so await keeps polling.
     */
    public static boolean finished(int hash) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(String.valueOf(hash)).get();
            return !infos.isEmpty() && infos.get(0).getState().isFinished();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * main is built once per test and reused, so a second call opens another screen from the same
     * MainActivity.
     */
    DlActivityNew newDownload(String clip) {
        if (main == null)
            main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("u", clip));
        main.findViewById(R.id.floatingActionButton).performClick();
        // The intent the floating button started is used to build the new-download screen.
        DlActivityNew a = Robolectric.buildActivity(DlActivityNew.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Idles before and after so the single-value listener is delivered on the main looper; the
     * result is null if no data arrived.
     */
    DlActivityNew.DownloadInfo record(int hash) {
        shadowOf(Looper.getMainLooper()).idle();
        AtomicReference<DlActivityNew.DownloadInfo> info = new AtomicReference<>();
        FirebaseDatabase.getInstance(app.getString(R.string.database_path)).getReference().child("downloads").child(String.valueOf(hash))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot s) { info.set(s.getValue(DlActivityNew.DownloadInfo.class)); }
                    public void onCancelled(DatabaseError e) { }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return info.get();
    }

    /**
     * Returns the latest toast, which carries the refusal message when OK rejects the entry.
     */
    String ok(DlActivityNew a, String url, String name) {
        a.urlField.setText(url);
        a.fileNameField.setText(name);
        a.findViewById(R.id.okButton).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Job 5: the clipboard link is pasted, its site found, name and size read from the page; a direct link goes to the WebView title. */
    @Test
    public void pastedLinkGivesSiteNameAndSize() throws Exception {
        // The single PAGE response answers the page fetch that supplies both name and size.
        server.enqueue(new MockResponse().setBody(PAGE));
        DlActivityNew a = newDownload(site);
        assertEquals(site, a.urlField.getText().toString());
        assertEquals(5, a.download.dl_site_index);
        await(() -> a.fileSizeView.getText().toString().equals("1.5 MB"));
        // The name comes from the page title "Download file report.pdf", without its leading
        // words.
        assertEquals("report.pdf", a.fileNameField.getText().toString());

        String direct = "http://127.0.0.1:" + server.getPort() + "/get/photo.jpg";
        DlActivityNew b = newDownload(direct);
        assertEquals(0, b.download.dl_site_index);
        assertEquals(direct, shadowOf(b.webView).getLastLoadedUrl());
        shadowOf(b.webView).getWebChromeClient().onReceivedTitle(b.webView, "Holiday photo");
        // The space in the WebView title becomes an underscore in the file name.
        assertEquals("Holiday_photo", b.fileNameField.getText().toString());
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("u", Uri.parse("content://media/1")));
        // A clip holding a content URI rather than text yields an empty URL.
        assertEquals("", DlActivity.getClipboardUrl(app));
    }

    /** Job 6: OK refuses an empty URL, an empty name, a bad URL, a bad file name and a disabled site, and keeps the screen. */
    @Test
    public void okRefusesBadEntries() throws Exception {
        DlActivityNew a = newDownload("");
        String url = "http://127.0.0.1:" + server.getPort() + "/f.zip";
        assertEquals("URL is empty", ok(a, "", "f.zip"));
        assertEquals("File name is empty", ok(a, url, ""));
        // Without a scheme the address is refused as a bad URL.
        assertEquals("Bad URL", ok(a, "127.0.0.1/f.zip", "f.zip"));
        assertEquals("Bad file name", ok(a, url, "f?.zip"));
        // Disabling index 5, rapidgator's index as the first test shows, makes OK refuse the link
        // by site name.
        MainActivity.downloadSites.get(5).setDisable(true);
        assertEquals("Unsupported site: RAPIDGATOR", ok(a, site, "f.zip"));
        assertFalse(a.isFinishing());
        assertTrue(MainActivity.downloads.isEmpty());
    }

    /** Job 6: a good entry is recorded, added, saved and enqueued on Wi-Fi, or labelled wait-for-Wi-Fi off it. */
    @Test
    public void okAddsSavesAndEnqueuesOrWaitsForWifi() throws Exception {
        // The enqueued body is the file the first download's work fetches.
        server.enqueue(new MockResponse().setBody("data"));
        DlActivityNew a = newDownload("");
        ok(a, "http://127.0.0.1:" + server.getPort() + "/f.zip", "f.zip");
        assertTrue(a.isFinishing());
        assertEquals(a.download, MainActivity.downloads.get(0));
        assertEquals("f.zip", record(a.download.hash).getFileName());
        // The name is quoted inside the saved list, so the JSON entry itself is matched.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("download_list", "").contains("\"f.zip\""));
        await(() -> finished(a.download.hash));

        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        DlActivityNew b = newDownload("");
        ok(b, "http://127.0.0.1:" + server.getPort() + "/g.zip", "g.zip");
        assertTrue(b.isFinishing());
        // On cellular the entry is added with the wait text but no work is enqueued under its hash
        // tag.
        assertEquals("Waiting for Wi-Fi", MainActivity.downloads.get(1).waitingTime);
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(String.valueOf(b.download.hash)).get().isEmpty());
    }

    /** Job 4: a link shared by another app is confirmed, then added with name and size from its page, recorded, shown, saved and enqueued. */
    @Test
    public void viewIntentAddsConfirmedLink() throws Exception {
        server.enqueue(new MockResponse().setBody(PAGE));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(site)).setClass(app, MainActivity.class);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, view).setup();
        MainActivity m = c.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(site));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the confirmed link appears in the list and its work has finished, so the
        // name and size from the page are in place.
        await(() -> MainActivity.downloads.size() == 1 && finished(MainActivity.downloads.get(0).hash));
        Download d = MainActivity.downloads.get(0);
        assertEquals("report.pdf", d.fileName);
        assertEquals("1.5 MB", d.size);
        assertEquals("report.pdf", record(d.hash).getFileName());
        RecyclerView list = m.findViewById(R.id.lv_dlList);
        await(() -> list.getChildCount() == 1);
        assertEquals("report.pdf", ((TextView) list.getChildAt(0).findViewById(R.id.fileLabel)).getText().toString());
        // Pausing the activity triggers the save that the preference check reads.
        c.pause();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("download_list", "").contains("\"report.pdf\""));
    }
}
