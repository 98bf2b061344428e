/*
 * Runs the Uploadgig handler through the shared Site rule from HostFileManagerTest: run serves a
 * download page and replies to the free_dl post, then starts the download. A page gets through
 * only with three parts: the limit script, the dl_captcha_form form and a data-sitekey div. The
 * captcha answer is posted to free_dl/77, and that reply decides between a link, an hour's wait,
 * another captcha or failure.
 */
package app.hoster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solmeto.downmanager.Download;
import com.solmeto.downmanager.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadgigHandlerTest {
    /**
     * LIMIT, FORM and KEY are concatenated into test pages; FORM's file_id 77 is the id that the
     * free_dl path carries.
     */
    static final String LIMIT = "<script>window[String.fromCharCode(window['m'+'ax_upload_limi'+'t'])] = 250+250;</script>";
    static final String FORM = "<form id=\"dl_captcha_form\"><input name=\"file_id\" value=\"77\"><input name=\"csrf\" value=\"c1\"></form>";
    static final String KEY = "<div data-sitekey=\"" + HostFileManagerTest.Site.KEY + "\"></div>";
    @Rule
    public final HostFileManagerTest.Site site = new HostFileManagerTest.Site();

    /**
     * name gives each run its own page path and file name, so several runs in one test stay apart.
     */
    private Download run(String name, String page, String... replies) {
        site.serve("/file/download/" + name, page);
        site.serve("/file/free_dl/77", replies);
        return site.run(3, "https://uploadgig.com/file/download/" + name, name);
    }

    /** The limit script is evaluated, the captcha answer posted, and the JSON reply (cd, sp, q, id) becomes the link. */
    @Test
    public void jsonReplyToLink() {
        site.serve("/dl", "FILM");
        // A search form precedes the captcha form, so the handler must pick the form by its id;
        // the post is checked only for file_id=77 and the token.
        Download d = run("Ab12", "<form id=\"search\"><input name=\"q\" value=\"s\"></form>" + LIMIT + FORM + KEY, "{\"cd\":\"0\",\"sp\":\"https://dl7.uploadgig.com/dl?\",\"q\":\"k=xyz\",\"id\":\"1500\"}");
        // The captcha screen's intent names free_dl/77 as the address the answer goes to.
        assertEquals("https://uploadgig.com/file/free_dl/77", site.answer(site.captcha(), "tok").getStringExtra("captcha_input_url"));
        site.done(d);
        assertEquals("FILM", site.file(d));
        // The reply's id 1500 is expected back as id=1000, followed by k=xyz from q.
        assertEquals("/dl?id=1000&k=xyz", site.request("GET", "/dl").getPath());
        String post = site.request("POST", "/file/free_dl/77").getBody().readUtf8();
        assertTrue(post, post.contains("file_id=77") && post.contains("g-recaptcha-response=tok"));
    }

    /** "m" waits an hour (ended early by a notify) and retries, "e" and "0" ask the captcha again, "rfd" is premium only. */
    @Test
    public void retryReplies() {
        // Each answer draws the next reply: t1 gets m, t2 gets e, t3 gets 0 and t4 gets rfd.
        Download d = run("Ab13", LIMIT + FORM + KEY, "m", "e", "0", "rfd");
        site.answer(site.captcha(), "t1");
        // A 13-digit epoch-millisecond waitingTime more than 3500000 ms ahead shows that the
        // hour's wait began; the bound sits below 3600000 to allow for elapsed time.
        site.await(() -> d.waitingTime.matches("\\d{13}") && Long.parseLong(d.waitingTime) > System.currentTimeMillis() + 3500000L);
        Intent again = site.await(() -> {
            // notifyAll needs the worker's monitor or it throws IllegalMonitorStateException; the
            // notify is repeated on each poll until the retried captcha screen starts.
            synchronized (site.worker) {
                site.worker.notifyAll();
            }
            return shadowOf(site.app).getNextStartedActivity();
        });
        site.answer(again, "t2");
        site.answer(site.captcha(), "t3");
        site.answer(site.captcha(), "t4");
        assertEquals("Premium only", site.done(d).waitingTime);
    }

    /** Pages without the limit script, the form or the reCAPTCHA key fail with their messages; a page cut off mid-body fails. */
    @Test
    public void failingPages() {
        assertEquals("f pattern not found", site.done(run("Ab14", FORM + KEY, "0")).waitingTime);
        assertEquals("Free download form not found", site.done(run("Ab15", LIMIT + KEY, "0")).waitingTime);
        assertEquals("ReCaptcha key not found", site.done(run("Ab16", LIMIT + FORM, "0")).waitingTime);
        // The whole page is sent, but the connection drops during the body. Wrapping in an
        // ArrayList keeps the list mutable, which List.of alone is not.
        site.pages.put("/file/download/Ab17", new ArrayList<>(List.of(new MockResponse().setBody(LIMIT + FORM + KEY)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))));
        assertEquals(DownloadStatus.FAILED, site.done(site.run(3, "https://uploadgig.com/file/download/Ab17", "Ab17")).status);
    }
}
