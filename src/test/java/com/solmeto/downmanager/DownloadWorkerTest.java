/*
 * End-to-end Robolectric tests of the download worker. Each download is added to MainActivity's
 * static list, its row is tapped to open DlActivity, and its play button starts work that fetches
 * the file from a local MockWebServer into the public Downloads folder. The tests wait for the
 * work to end through DlActivityNewTest's await and finished. They then check the Download's
 * status, progress and message, the row, DownloadStateHub's LiveData and the foreground
 * notification. setUp starts the server and WorkManager before MainActivity, and tearDown stops
 * the server and empties the shared list.
 */
package com.solmeto.downmanager;

import static com.solmeto.downmanager.DlActivityNewTest.await;
import static com.solmeto.downmanager.DlActivityNewTest.finished;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.foreground.SystemForegroundService;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {
    final Application app = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    MainActivity main;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Starting the androidx-startup provider initializes WorkManager, which the play button
        // needs to enqueue work.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.solmeto.downmanager.androidx-startup");
        main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        list = main.findViewById(R.id.lv_dlList);
        // The worker writes here, and under Robolectric the directory may not exist yet.
        dir.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        MainActivity.downloads.clear();
    }

    /**
     * Starts the download, waits until the work for d.hash has finished, then drains the main
     * looper so posted UI updates land before the assertions.
     */
    Download run(String name, MockResponse response) throws Exception {
        Download d = start(name, response);
        await(() -> finished(d.hash));
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /**
     * Queues exactly one reply per download. The URL path is the file name, so the server serves
     * the name the worker saves under.
     */
    Download start(String name, MockResponse response) throws Exception {
        server.enqueue(response);
        Download d = new Download();
        d.fileName = name;
        d.url = "http://127.0.0.1:" + server.getPort() + "/" + name;
        MainActivity.downloads.add(d);
        int n = MainActivity.downloads.size();
        main.adapter.notifyDataSetChanged();
        // Waits until the new row is laid out so it can be clicked.
        await(() -> list.getChildCount() == n);
        list.getChildAt(n - 1).performClick();
        // The row tap starts DlActivity with the download; building that activity from the intent
        // and pressing play starts the transfer.
        Robolectric.buildActivity(DlActivity.class, shadowOf(main).getNextStartedActivity()).setup().get().findViewById(R.id.playURL).performClick();
        // Returns the entry now at the new position of the shared list, which is the object the
        // assertions read.
        return MainActivity.downloads.get(n - 1);
    }

    <T extends View> T row(int id) {
        // Reads views from the first row only, so tests that use it keep their download in
        // position 0.
        return list.getChildAt(0).findViewById(id);
    }

    /** Job 7: a direct link is saved in Downloads; progress reaches the download, LiveData, row and notification with its cancel action. */
    @Test
    public void directLinkIsDownloaded() throws Exception {
        byte[] data = new byte[300_000];
        // A fixed seed gives the same random bytes on each run, so the saved file can be compared
        // byte for byte.
        new Random(7).nextBytes(data);
        Download d = run("movie.bin", new MockResponse().setBody(new Buffer().write(data)));
        assertEquals(DownloadStatus.SUCCESSFUL, d.status);
        assertEquals(100, d.progress);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "movie.bin").toPath()));
        assertEquals(100, (int) DownloadStateHub.getInstance().getProgress().getValue());
        assertEquals(DownloadStatus.SUCCESSFUL, DownloadStateHub.getInstance().getStatus().getValue());
        await(() -> this.<ProgressBar>row(R.id.simpleProgressBar).getProgress() == 100);

        // The service intents the worker sent are replayed into a real SystemForegroundService, so
        // its notifications are posted to NotificationManager.
        SystemForegroundService service = Robolectric.setupService(SystemForegroundService.class);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification progress = null;
        // Each pending intent is handed to the service, and every posted notification whose title
        // matches "N% movie.bin" is recorded; the last match is kept.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (n.extras.getString(Notification.EXTRA_TITLE).matches("\\d+% movie.bin")) progress = n;
        }
        assertNotNull(progress);
        assertEquals("Cancel", progress.actions[0].title);
        assertNotNull(progress.actions[0].actionIntent);
    }

    /** Job 7: an HTTP error marks FAILED with its reason in the row; 416/406 on an existing file reads "already downloaded ?". */
    @Test
    public void httpErrorsMarkFailedWithReason() throws Exception {
        Download d = run("a.bin", new MockResponse().setResponseCode(404));
        assertEquals(DownloadStatus.FAILED, d.status);
        assertEquals("404 Client Error", d.waitingTime);
        await(() -> this.<TextView>row(R.id.waitingTime).getText().toString().equals("404 Client Error"));
        // A 416 for a file that is not on disk keeps the plain HTTP reason.
        assertEquals("416 Client Error", run("b.bin", new MockResponse().setResponseCode(416)).waitingTime);
        // One-byte files already in Downloads make 416 and 406 read as an already finished file.
        Files.write(new File(dir, "c.bin").toPath(), new byte[1]);
        Files.write(new File(dir, "d.bin").toPath(), new byte[1]);
        assertEquals("File already downloaded ?", run("c.bin", new MockResponse().setResponseCode(416)).waitingTime);
        assertEquals("File already downloaded ?", run("d.bin", new MockResponse().setResponseCode(406)).waitingTime);
    }

    /** Job 7: cancelling the work, as the notification's action does, stops the transfer; a link whose request cannot be made fails; both end the worker. */
    @Test
    public void cancelledOrUnsendableDownloadEndsTheWorker() throws Exception {
        // throttleBody sends 1024 bytes per second, so the 100,000-byte body takes about 100 s and
        // is still running when the work is cancelled.
        Download d = start("slow.bin", new MockResponse().setBody(new Buffer().write(new byte[100_000])).throttleBody(1024, 1, TimeUnit.SECONDS));
        await(() -> d.progress > 0);
        // Work is tagged with the download's hash; cancelling by that tag, as the notification's
        // action does, ends with FAILED.
        WorkManager.getInstance(app).cancelAllWorkByTag(String.valueOf(d.hash));
        await(() -> d.status == DownloadStatus.FAILED);
        // Even with a response queued, the URL built from this non-ASCII name is expected to fail
        // the download.
        assertEquals(DownloadStatus.FAILED, run("été.bin", new MockResponse()).status);
    }
}
