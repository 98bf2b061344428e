/*
 * Robolectric tests for the download list's text filter, the per-row countdown, Download's pattern
 * readers against a site table, how start-up rewrites Wi-Fi waiting labels, and AppLogger's
 * tag-filtered log. The tests share MainActivity's static lists and flags, so reset puts them back
 * after each test. The helpers start, rows, text, net and ctx come from MainActivityTest.
 */
package com.solmeto.downmanager;

import static com.solmeto.downmanager.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * Captured when the test instance is built, before any test replaces the static site list, so
     * reset can restore it.
     */
    final ArrayList<DownloadSite> sites = MainActivity.downloadSites;

    @After
    public void reset() {
        // The pattern test swaps in its own two-site table; restoring the captured list keeps
        // later tests on the sites loaded at start.
        MainActivity.downloadSites = sites;
        MainActivity.downloads.clear();
        MainActivity.mobileDataAllowed = false;
    }

    /**
     * Runs the adapter's filter and waits up to 500 main-looper turns for its completion callback,
     * because Android's Filter does its work on a background thread. It returns the row count
     * after the callback, or the count at that moment if the callback never came.
     */
    static int filter(DownloadListAdapter adapter, String query) {
        boolean[] done = {false};
        adapter.getFilter().filter(query, count -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return adapter.getItemCount();
    }

    @Test
    public void listFilterMatchesNameOrUrlIgnoringCaseAndEmptyRestoresAll() {
        MainActivity a = start(ROWS);
        assertEquals(1, filter(a.adapter, "FILES.example"));
        // Measures and lays the list out again so its children match the filtered data before the
        // next query.
        rows(a);
        assertEquals(2, filter(a.adapter, "downloads.example"));
        assertEquals(View.VISIBLE, rows(a).getChildAt(0).findViewById(R.id.dlSize).getVisibility());
        assertEquals(0, filter(a.adapter, "nothing"));
        // An empty query brings back all three rows of ROWS.
        assertEquals(3, filter(a.adapter, ""));
    }

    @Test
    public void countdownShowsHoursMinutesSecondsUntilItEnds() {
        MainActivity a = start("[{'fileName':'a','hash':1},{'fileName':'b','hash':2},{'fileName':'c','hash':3,'status':'PAUSED','waitingTime':'Paused by user'}]");
        long now = System.currentTimeMillis();
        // waitingTime holds an end time in milliseconds. 3725500 ms is 3725.5 s, shown as 01:02:05
        // (3600 + 120 + 5 s); the extra 500 ms keeps the first draw from already showing a second
        // less.
        MainActivity.downloads.get(0).waitingTime = String.valueOf(now + 3725500);
        // 90000 s is exactly 25 hours, shown as 25:00:00, so hours run past 24 and do not wrap
        // into days.
        MainActivity.downloads.get(1).waitingTime = String.valueOf(now + 90000500);
        a.adapter.notifyDataSetChanged();
        RecyclerView list = rows(a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01:02:05", text(list.getChildAt(0), R.id.waitingTime));
        assertEquals("25:00:00", text(list.getChildAt(1), R.id.waitingTime));
        assertEquals("Paused by user", text(list.getChildAt(2), R.id.waitingTime));
        // One second of main-looper time moves the first countdown to 01:02:04, so the rows
        // refresh themselves each second.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("01:02:04", text(list.getChildAt(0), R.id.waitingTime));
        // Two hours later the first end time has passed, and its label is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.HOURS);
        assertEquals("", text(list.getChildAt(0), R.id.waitingTime));
        // Removing the 25-hour row moves the paused row to position 1; after another tick it still
        // shows its own text, so the ticking leaves rows without an end time alone.
        MainActivity.downloads.remove(1);
        a.adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("Paused by user", text(list.getChildAt(1), R.id.waitingTime));
    }

    @Test
    public void patternReadersTakeGroupsOrWholeMatchAndGiveEmptyOtherwise() {
        // Site 0 has capture groups for wait, real URL, token and title, plus named groups S and U
        // for size; site 1 has patterns without groups and no title or token pattern.
        MainActivity.downloadSites = new ArrayList<>(Arrays.asList(
                new DownloadSite(0, false, "T", "", "wait=(\\d+)", 0, "href='(/get/[^']+)'", "token=(.*?)\"", "tk", "<h1>(.+?)</h1>", "", "", "Size: (?<S>[\\d.]+) ?(?<U>[KMG]B)?"),
                new DownloadSite(1, false, "U", "", "wait=\\d+", 0, "https://cdn\\.example/\\S+", "", "", "", "", "", "")));
        Download d = new Download();
        // The title comes from group 1, with '+' turned into a space, %2E URL-decoded and &amp;
        // unescaped.
        assertEquals("my file & co.pdf", d.getTitle("<h1>my+file &amp; co%2Epdf</h1>"));
        assertEquals("", d.getTitle("<h2>x</h2>"));
        // Number and unit are joined by a space; without a unit, only the number is returned.
        assertEquals("12.5 MB", d.getSize("Size: 12.5 MB"));
        assertEquals("700", d.getSize("Size: 700"));
        assertEquals("/get/abc", d.getRealURL("<a href='/get/abc'>"));
        assertEquals("", d.getRealURL("<a href='/x'>"));
        assertEquals("42", d.getRemainingTime("var wait=42;"));
        assertEquals("t0k", d.getToken("token=t0k\""));
        assertEquals("", d.getToken("token=' type=\""));
        // Under site 1, the real-URL reader returns the whole match of a group-less pattern, the
        // wait reader gives "" for a group-less match, and an empty title pattern gives "".
        d.dl_site_index = 1;
        assertEquals("https://cdn.example/f.zip", d.getRealURL("go https://cdn.example/f.zip now"));
        assertEquals("", d.getRemainingTime("wait=42"));
        assertEquals("", d.getTitle("<h1>x</h1>"));
    }

    @Test
    public void startSwitchesWifiLabelsToNetworkUnlessWifiOnly() {
        String rows = "[{'fileName':'a','hash':1,'waitingTime':'Waiting for Wi-Fi'},{'fileName':'b','hash':2,'waitingTime':'Press play'}]";
        // On Wi-Fi, row 0's Wi-Fi label becomes "Press play".
        net(NetworkCapabilities.TRANSPORT_WIFI);
        start(rows);
        assertEquals("Press play", MainActivity.downloads.get(0).waitingTime);
        // With no transport at all, the Wi-Fi label is kept.
        net();
        start(rows);
        assertEquals("Waiting for Wi-Fi", MainActivity.downloads.get(1).waitingTime);
        // Once mobile data is allowed in settings, the label is switched even without Wi-Fi.
        PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("key_dl_on_network_mobile", true).commit();
        start(rows);
        assertEquals("Press play", MainActivity.downloads.get(1).waitingTime);
    }

    @Test
    public void logReadsOnlyLinesOfTheTagAndClearEmptiesIt() {
        // Each line is written with a timestamp as "tag: message". readLog with a tag returns only
        // that tag's lines, and with "" it returns every line.
        AppLogger.logError("101", "first");
        AppLogger.writeLog("202: second");
        String own = AppLogger.readLog("101");
        assertTrue(own.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 101: first\n"));
        assertEquals(2, AppLogger.readLog("").split("\n").length);
        AppLogger.clearLog();
        assertEquals("", AppLogger.readLog(""));
    }
}
