/*
 * Walks the free download of sites 2 and 4 through the Site rule: a free page with a timer, a
 * captcha form answered in ReCaptchaActivity, a wait, a link request and then the file.
 * freeDownload serves the same local pages for both sites and then checks the requests the handler
 * made.
 */
package app.hoster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmeto.downmanager.Download;
import com.solmeto.downmanager.DownloadStatus;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HitfileTurbobitTest {
    @Rule
    public final HostFileManagerTest.Site site = new HostFileManagerTest.Site();

    private void freeDownload(int siteIndex, String url, String host, String id) {
        String free = "/download/free/" + id;
        // Three bodies are served in turn: the timer page, the captcha form, then the reply to the
        // answer's POST, which repeats for later requests.
        site.serve(free, "<script>Timeout.limit = 0;</script>", "<form id='form-captcha' action='#' method='post'>"
                + "<input type='hidden' name='captcha_type' value='recaptcha2'></form><div data-sitekey='" + HostFileManagerTest.Site.KEY + "'></div>",
                "{minLimit : 3-2, x: 1}");
        site.serve("/download/getLinkTimeout/" + id, "'/download/started/" + id + "' <a href='/download/redirect/r1/f.zip'>");
        site.serve("/download/started/" + id, "<a href='/download/redirect/r1/f.zip'>");
        site.serve("/download/redirect/r1/f.zip", "ZIP");
        site.serve(url.substring(url.indexOf('/', 8)), "file page");
        Download d = site.run(siteIndex, url, "f-" + id + ".zip");
        long t = System.currentTimeMillis();
        assertEquals("https://" + host + free, site.answer(site.captcha(), "tok").getStringExtra("captcha_input_url"));
        // Expects the wait to be stored as an epoch time at least 3 s after t.
        site.await(() -> d.waitingTime.matches("\\d{13}") && Long.parseLong(d.waitingTime) >= t + 3000);
        site.done(d);
        assertEquals(DownloadStatus.SUCCESSFUL, d.status);
        assertEquals("ZIP", site.file(d));
        String post = site.request("POST", free).getBody().readUtf8();
        // The body is passed as the failure message, so a mismatch shows what was posted.
        assertTrue(post, post.contains("captcha_type=recaptcha2") && post.contains("g-recaptcha-response=tok"));
        assertEquals("XMLHttpRequest", site.request("GET", "/download/getLinkTimeout/" + id).getHeader("X-Requested-With"));
        RecordedRequest file = site.request("GET", "/download/redirect/r1/f.zip");
        // Expects the file to be fetched with the free page as its Referer.
        assertEquals("https://" + host + free, file.getHeader("Referer"));
    }

    /** HITFILE: free page, timer, captcha form, ReCaptchaActivity, answer posted, minLimit waited, getLinkTimeout, link. */
    @Test
    public void hitfileFreeDownload() {
        freeDownload(2, "https://hitfile.net/AbC12", "hitfile.net", "AbC12");
    }

    /** TURBOBIT: the same walk, with download/started fetched before the link. */
    @Test
    public void turbobitFreeDownload() {
        freeDownload(4, "https://turbobit.net/Xy9z.html", "turbobit.net", "Xy9z");
        // request throws AssertionError when no such GET was recorded, so this line is itself the
        // check.
        site.request("GET", "/download/started/Xy9z");
    }

    /** A free page without the captcha form fails with file-not-found on both sites. */
    @Test
    public void noCaptchaFormIsFileNotFound() {
        site.serve("/download/free/Gone1", "<p>This file was deleted</p>");
        site.serve("/Gone1", "file page");
        site.serve("/Gone1.html", "file page");
        // Both runs share the one deleted free page; only their file page paths differ.
        assertEquals("File not found", site.done(site.run(2, "https://hitfile.net/Gone1", "g.zip")).waitingTime);
        assertEquals("File not found", site.done(site.run(4, "https://turbobit.net/Gone1.html", "g.zip")).waitingTime);
    }
}
