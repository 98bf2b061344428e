package com.solmeto.downmanager;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadParseTest {
    final Download d = new Download();

    @Before
    public void setUp() {
        MainActivity.loadDownloadSites(RuntimeEnvironment.getApplication());
    }

    /** parseURL picks the first matching site (else entry 0) and drops HITFILE's last "&af=" part. */
    @Test
    public void parseUrlFindsSiteAndTrimsAf() {
        d.url = "https://hil.to/Ab12?x=1&af=7&af=8";
        d.parseURL();
        assertEquals(2, d.dl_site_index);
        assertEquals("https://hil.to/Ab12?x=1&af=7", d.url);
        d.url = "https://rg.to/file/Ab12?x=1&af=8";
        d.parseURL();
        assertEquals(5, d.dl_site_index);
        assertEquals("https://rg.to/file/Ab12?x=1&af=8", d.url);
        d.url = "https://cdn.example/rapidgator.net/file/Ab12";
        d.parseURL();
        assertEquals(0, d.dl_site_index);
    }

    /** getWaitingTime adds two seconds to a time in seconds, or in minutes when time_format is not 0; bad values wait 2 s. */
    @Test
    public void waitingTimeInSecondsOrMinutes() {
        d.dl_site_index = 2;
        assertEquals(32000, d.getWaitingTime("30"));
        assertEquals(2000, d.getWaitingTime(""));
        assertEquals(2000, d.getWaitingTime("soon"));
        MainActivity.downloadSites.get(2).setTime_format(1);
        assertEquals(92000, d.getWaitingTime("1.5"));
    }

    /** isRealURL: a link matching the site's own page pattern is not real; any link is real for a site without one. */
    @Test
    public void realUrlIsOneOutsideTheSitePattern() {
        d.dl_site_index = 5;
        assertFalse(d.isRealURL("https://rapidgator.net/file/Ab12"));
        assertTrue(d.isRealURL("https://dl.rapidgator.net/download/Ab12/f.zip"));
        d.dl_site_index = 0;
        assertTrue(d.isRealURL("https://rapidgator.net/file/Ab12"));
    }
}
