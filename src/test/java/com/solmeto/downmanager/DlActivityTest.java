/*
 * Tests DlActivity, the screen for one existing download. open puts a Download both into
 * MainActivity's static list and into the intent extra "dl". The tests cover the fields and the
 * per-download log, copying and opening the URL, play and stop against WorkManager work tagged
 * with the hash, opening the saved file through the app's FileProvider, and delete. reset cancels
 * the blocker work and empties the static list so one test's downloads and work do not reach the
 * next.
 */
package com.solmeto.downmanager;

import static com.solmeto.downmanager.MainActivityTest.ctx;
import static com.solmeto.downmanager.MainActivityTest.works;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DlActivityTest {
    /**
     * Each test gets a fresh Download; its hash keys both its log lines and its work tag.
     */
    Download dl = new Download();

    DlActivity open() {
        dl.fileName = "report.pdf";
        dl.url = "https://downloads.example/report.pdf";
        dl.size = "1.2 MB";
        MainActivity.downloads.add(dl);
        MainActivityTest.initWork();
        Intent intent = new Intent(ctx(), DlActivity.class).putExtra("dl", dl);
        return Robolectric.buildActivity(DlActivity.class, intent).setup().get();
    }

    @After
    public void reset() {
        WorkManager.getInstance(ctx()).cancelAllWorkByTag("blocker");
        MainActivity.downloads.clear();
    }

    @Test
    public void showsDownloadWithItsLogThenCopiesOpensAndCloses() {
        // Logs one line under the download's hash and one under another key, so the log view must
        // filter by hash.
        AppLogger.logError(String.valueOf(dl.hash), "worker line");
        AppLogger.logError("OTHER", "not this one");
        DlActivity a = open();
        assertEquals("report.pdf", ((TextView) a.findViewById(R.id.editFileName)).getText().toString());
        assertEquals(dl.url, ((TextView) a.findViewById(R.id.editURL)).getText().toString());
        assertEquals("1.2 MB", ((TextView) a.findViewById(R.id.textFileSize)).getText().toString());
        String log = ((TextView) a.findViewById(R.id.log_View)).getText().toString();
        assertTrue(log.contains("worker line"));
        assertFalse(log.contains("not this one"));
        a.findViewById(R.id.copyURL).performClick();
        assertEquals(dl.url, a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.openURL).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(dl.url, view.getDataString());
        a.findViewById(R.id.okButton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void playEnqueuesWorkAgainAndStopCancelsIt() throws Exception {
        DlActivity a = open();
        String tag = String.valueOf(dl.hash);
        // A blocker with a one-hour delay heads the download's unique work chain, and APPEND
        // queues later work behind it. The work enqueued by play therefore stays unfinished long
        // enough to be inspected.
        WorkManager.getInstance(ctx()).beginUniqueWork(dl.getJobGroupName(), ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag("blocker").setInitialDelay(1, TimeUnit.HOURS).build()).enqueue();
        MainActivityTest.delayedWork(tag);
        // Play starts from a failed state; it must reset the status to PENDING and leave exactly
        // one unfinished work item under the hash tag.
        dl.status = DownloadStatus.FAILED;
        a.findViewById(R.id.playURL).performClick();
        assertEquals(DownloadStatus.PENDING, MainActivity.downloads.get(0).status);
        assertEquals(1, works(tag).size());
        assertFalse(works(tag).get(0).getState().isFinished());
        // Stop marks the download canceled, and every work item under the tag must end up
        // finished.
        a.findViewById(R.id.stopURL).performClick();
        assertEquals(DownloadStatus.CANCELED, MainActivity.downloads.get(0).status);
        for (WorkInfo info : works(tag)) assertTrue(info.getState().isFinished());
    }

    @Test
    public void siteIconOpensFileThroughProviderOrSaysMissing() throws Exception {
        DlActivity a = open();
        a.findViewById(R.id.imageSite).performClick();
        // Before the file exists, the click only shows the not-found toast.
        assertEquals(a.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // External storage is set to the Downloads folder's parent so the file created below lies
        // under it.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        MainActivityTest.freshFileProvider();
        dir.mkdirs();
        new File(dir, "report.pdf").createNewFile();
        a.findViewById(R.id.imageSite).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        // The file is opened through a content URI of the app's provider, under the downloads
        // path, with read permission granted to the viewer.
        assertEquals("content://com.solmeto.downmanager.provider/downloads/report.pdf", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteAsksThenRemovesAndCloses() {
        DlActivity a = open();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // button1 is the dialog's positive button; idling lets work posted from the click run
        // before the checks.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.downloads.isEmpty());
        assertTrue(a.isFinishing());
    }
}
