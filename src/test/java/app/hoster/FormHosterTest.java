/*
 * Drives the site 7 handler through HandlerFlow with a form-based free download: a first form
 * choosing the free method, a second form carrying a captcha widget, then a page with the link.
 * Each GET and POST to the page path takes the next body in turn, so the order of bodies given to
 * page scripts the whole exchange.
 */
package app.hoster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solmeto.downmanager.DlActivityNewTest;
import com.solmeto.downmanager.DownloadStatus;
import com.solmeto.downmanager.R;

import org.junit.Test;

public class FormHosterTest extends HandlerFlow {
    private static final String URL = "https://katfile.com/abcdefghijkl";
    /**
     * The first form offers both a premium and a free submit button; the handler is expected to
     * post only the free one.
     */
    private static final String FORM = "<form method=\"POST\"><input type=\"hidden\" name=\"op\" value=\"download1\">"
            + "<input type=\"submit\" name=\"method_premium\" value=\"Premium\"><input type=\"submit\" id=\"fbtn1\" name=\"method_free\" value=\"Free\"></form>";

    private String captcha(String widget) {
        return "<form name=\"F1\" method=\"POST\"><input type=\"hidden\" name=\"op\" value=\"download2\">" + widget + "</form>";
    }

    private String link() {
        return "<a id=\"dlink\" href=\"" + server.url("/f.bin") + "\">Download</a>";
    }

    @Test
    public void formsAndReCaptchaAnswerArePostedAndLinkDownloaded() throws Exception {
        // The GET returns FORM and the first POST returns the captcha form. The second POST, and
        // any later request, returns the link page.
        page("/abcdefghijkl", FORM, captcha("<div class=\"g-recaptcha\" data-sitekey=\"6LabcdefAAAAAabcdefghijklmnopqrstuvwxyz0\"></div>"), link());
        start(7, URL);
        bridge(screen(), "reCaptchaCallbackInAndroid", "tok");
        downloaded();
        String[] posts = log.toString().split("POST /abcdefghijkl ");
        // Three parts means exactly two POSTs to the page path; each part holds that POST's body
        // plus the log lines that follow it.
        assertEquals(3, posts.length);
        assertTrue(posts[1].contains("method_free=Free%20Download") && posts[1].contains("referer=https%3A%2F%2Fkatfile.com%2Fabcdefghijkl"));
        assertTrue(!posts[1].contains("method_premium") && posts[1].contains("op=download1"));
        assertTrue(posts[2].contains("op=download2") && posts[2].contains("g-recaptcha-response=tok") && posts[2].contains("h-captcha-response=tok"));
    }

    @Test
    public void waitWithoutCaptchaWaitsAndStartsOver() throws Exception {
        // Trace: the GET gives FORM, its POST gives the wait text, a new GET gives FORM again, its
        // POST gives the hCaptcha form, and the answer's POST gives the link.
        page("/abcdefghijkl", FORM, "You have to wait 1 minutes", FORM,
                captcha("<div class=\"h-captcha\" data-sitekey=\"12345678-1234-1234-1234-123456789abc\"></div>"), link());
        start(7, URL);
        // The test expects the wait text to be stored as an epoch time near now + 62000 ms;
        // skipWait then wakes the worker instead of letting it sleep that long.
        skipWait(() -> System.currentTimeMillis() + 62000);
        bridge(screen(), "hCaptchaCallbackInAndroid", "htok");
        downloaded();
        assertTrue(log.toString().matches("(?s)GET /abcdefghijkl .*POST /abcdefghijkl .*GET /abcdefghijkl .*POST /abcdefghijkl .*POST /abcdefghijkl .*h-captcha-response=htok.*"));
    }

    @Test
    public void pageWithoutFormFailsWithoutPosting() throws Exception {
        page("/abcdefghijkl", "<form action=\"/search\"></form><p>File not found</p>");
        start(7, URL);
        until(() -> DlActivityNewTest.finished(dl.hash));
        assertEquals(DownloadStatus.FAILED, dl.status);
        assertEquals(app.getString(R.string.free_dl_form_not_found), dl.waitingTime);
        assertFalse(log.toString().contains("POST"));
    }

    @Test
    public void replyWithoutF1FailsWithoutAskingTheCaptcha() throws Exception {
        page("/abcdefghijkl", FORM, "<div class=\"h-captcha\" data-sitekey=\"12345678-1234-1234-1234-123456789abc\"></div>");
        start(7, URL);
        until(() -> DlActivityNewTest.finished(dl.hash));
        assertEquals(app.getString(R.string.free_dl_form_not_found), dl.waitingTime);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
