/*
 * Robolectric tests for the remote list dialog, backed by a Firebase Realtime Database table of
 * DlActivityNew.DownloadInfo records. open turns on MainActivity's download and remove flags,
 * starts the activity, empties the table, signs in anonymously and saves records through
 * DlActivityNew.saveDownload; choose opens the dialog from the menu. The tests check sign-in, the
 * 100-row limit and newest-first order, the search filter, adding checked rows as downloads that
 * the worker fetches from MockWebServer, and deleting checked rows. tearDown clears the flags and
 * the shared list and stops the server.
 */
package com.solmeto.downmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.google.firebase.database.DatabaseReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteListTest {
    private final MockWebServer server = new MockWebServer();
    private MainActivity main;
    private DatabaseReference table;

    /**
     * Runs the main-looper tasks that are due, which lets dialog and database callbacks finish.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity with the remote list on and saves records named f0..f(n-1), newest last. */
    private void open(int n, boolean remove) throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.solmeto.downmanager.androidx-startup");
        // Both flags are static on MainActivity and are set before the activity is built.
        MainActivity.downloadEnabled = true;
        MainActivity.removeEnabled = remove;
        main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solmeto.downmanager")).setup().get();
        table = MainActivity.database.getReference().child(main.getString(R.string.table_path));
        // Empties the table so records from earlier tests do not count.
        table.removeValue();
        MainActivity.firebaseAuth.signInAnonymously();
        for (int i = 0; i < n; i++) {
            Download d = new Download();
            d.fileName = "f" + i;
            d.url = server.url("/f" + i).toString();
            // Each record gets a server URL with its own path.
            DlActivityNew.saveDownload(main, d);
            // The 2 ms pause keeps each save later than the one before, which the newest-first
            // order checked below depends on.
            Thread.sleep(2);
        }
    }

    private AlertDialog choose() {
        // Fires the action_download menu item on the activity, as a tap on it would.
        shadowOf(main).clickMenuItem(R.id.action_download);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() throws Exception {
        MainActivity.downloadEnabled = MainActivity.removeEnabled = false;
        MainActivity.downloads.clear();
        server.shutdown();
    }

    /** The dialog signs in, lists the last 100 records newest first, filters, and adds the checked one. */
    @Test
    public void addsCheckedRecords() throws Exception {
        // One response is queued for the f42 download that the test adds and runs.
        server.enqueue(new MockResponse().setBody("data"));
        // 101 records is one more than the dialog lists, so the oldest, f0, is left out.
        open(101, false);
        AlertDialog dialog = choose();
        // After the dialog opens, the current user is the support email account rather than the
        // anonymous one from open.
        assertEquals("support@downloads.example", MainActivity.firebaseAuth.getCurrentUser().getEmail());
        ListView list = dialog.findViewById(R.id.list);
        // Only the newest 100 are listed, from f100 at the top down to f1.
        assertEquals(100, list.getAdapter().getCount());
        assertEquals("f100", ((DlActivityNew.DownloadInfo) list.getAdapter().getItem(0)).getFileName());
        assertEquals("f1", ((DlActivityNew.DownloadInfo) list.getAdapter().getItem(99)).getFileName());
        ((SearchView) dialog.findViewById(R.id.searchView)).setQuery("f42", true);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        list.setItemChecked(0, true);
        // The add button turns checked rows into downloads, saves the list and closes the dialog.
        dialog.findViewById(R.id.getchoice).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, MainActivity.downloads.size());
        Download added = MainActivity.downloads.get(0);
        assertEquals("f42", added.fileName);
        assertEquals(server.url("/f42").toString(), added.url);
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(main).getString("download_list", "").contains("f42"));
        String tag = String.valueOf(added.hash);
        // Polls WorkManager for up to 200 steps of 50 ms until the added download's work has
        // finished, then checks that it succeeded.
        for (int i = 0; i < 200 && !WorkManager.getInstance(main).getWorkInfosByTag(tag).get().get(0).getState().isFinished(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(DownloadStatus.SUCCESSFUL, added.status);
    }

    /** A long press deletes the checked records with a key; one without a key stays, with its message. */
    @Test
    public void longPressDeletesCheckedRecords() throws Exception {
        open(2, true);
        // A record written straight to the table, without saveDownload, has no key of its own.
        DlActivityNew.DownloadInfo noRef = new DlActivityNew.DownloadInfo();
        noRef.setFileName("keyless");
        table.child("keyless").setValue(noRef);
        AlertDialog dialog = choose();
        ListView list = dialog.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 holds f1 and row 2 the keyless record; after the delete, f0 is left at the top
        // next to the keyless row.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        // A long press on the add button asks to delete the checked rows; the positive button
        // confirms.
        dialog.findViewById(R.id.getchoice).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("f0", ((DlActivityNew.DownloadInfo) list.getAdapter().getItem(0)).getFileName());
        // The keyless row cannot be removed and gets its own toast, so only f1 is counted as
        // removed.
        assertTrue(ShadowToast.showedToast("Cannot remove: keyless (other) "));
        assertEquals("1 items removed", ShadowToast.getTextOfLatestToast());
        // Reopening the dialog still lists two rows, which shows the delete reached the table.
        assertEquals(2, ((ListView) choose().findViewById(R.id.list)).getAdapter().getCount());
    }

    /** Add with the only checked item unchecked again adds nothing and closes the dialog. */
    @Test
    public void emptyChoiceAddsNothing() throws Exception {
        open(1, false);
        AlertDialog dialog = choose();
        ListView list = dialog.findViewById(R.id.list);
        // Checking and then unchecking the row leaves nothing chosen; add still closes the dialog
        // and reports zero.
        list.setItemChecked(0, true);
        list.setItemChecked(0, false);
        dialog.findViewById(R.id.getchoice).performClick();
        idle();
        assertEquals("0 downloads added", ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.downloads.isEmpty());
        assertFalse(dialog.isShowing());
    }
}
