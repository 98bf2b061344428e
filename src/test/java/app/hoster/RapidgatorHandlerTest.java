/*
 * Drives the Rapidgator handler through its file page, the timer and link AJAX calls, and the
 * captcha page, all served locally by flow. The fid in the page script feeds AjaxStartTimer, whose
 * sid feeds AjaxGetDownloadLink; a done state then leads to the captcha page. The captcha page's
 * replies are used in order: the first shows the captcha and later ones answer posted codes. Tests
 * cover SolveMedia, reCAPTCHA and hCaptcha answers, the hourly and daily limit waits, and three
 * failures.
 */
package app.hoster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solmeto.downmanager.DownloadStatus;
import com.solmeto.downmanager.R;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;

public class RapidgatorHandlerTest extends HandlerFlow {
    /**
     * The first argument is the captcha page itself; any further ones answer the posted codes in
     * order, for example an error text and then link().
     */
    private void flow(String... captchaPageAndReplies) {
        page("/file/abc", "<script>\n var fid = 7;\n</script>");
        page("/download/AjaxStartTimer", "{\"state\":\"started\",\"secs\":\"0\",\"sid\":\"s1\"}");
        page("/download/AjaxGetDownloadLink", "{\"state\":\"done\"}");
        page("/download/captcha", captchaPageAndReplies);
    }

    /**
     * The link comes back as a location.href script that points at the local file.
     */
    private String link() {
        return "<script>location.href = '" + server.url("/f.bin") + "';</script>";
    }

    @Test
    public void solveMediaAnswerIsVerifiedAndLinkDownloaded() throws Exception {
        // The challenge script is served from the local server with key SMK; the test also serves
        // challenge.noscript, and the CH1 value from it must be posted with the answer.
        flow("<script src=\"" + server.url("/papi/challenge.script?k=SMK") + "\"></script>", link());
        page("/papi/challenge.noscript", "<input type=\"hidden\" name=\"adcopy_challenge\" value=\"CH1\">");
        start(5, "https://rapidgator.net/file/abc");
        Activity a = screen();
        // Waits until Glide has attached a load target to the captcha image, so the screen is set
        // up before the answer is typed.
        until(() -> a.findViewById(R.id.captchaImage).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) != null);
        type(a, "blue sky");
        downloaded();
        // fid=7 from the page script and sid=s1 from the timer reply must reach the next requests,
        // in this order.
        assertTrue(log.toString().contains("GET /download/AjaxStartTimer?fid=7 \nGET /download/AjaxGetDownloadLink?sid=s1 \nGET /download/captcha \n"));
        // Both the field name and the answer are percent-encoded: the brackets as %5B and %5D, the
        // space as %20.
        assertTrue(log.toString().contains("DownloadCaptchaForm%5BverifyCode%5D=blue%20sky"));
        assertTrue(log.toString().contains("adcopy_challenge=CH1"));
    }

    @Test
    public void hourlyLimitWaitsAndWrongReCaptchaAnswerReopensTheScreen() throws Exception {
        flow("<div class=\"g-recaptcha\" data-sitekey=\"6LabcdefAAAAAabcdefghijklmnopqrstuvwxyz0\"></div>",
                "The verification code is incorrect", link());
        page("/file/abc", "You have reached your hourly downloads limit <script>\n var fid = 7;\n</script>");
        start(5, "https://rapidgator.net/file/abc");
        // 3602000 ms is one hour plus two seconds, past the hourly wait.
        skipWait(() -> System.currentTimeMillis() + 3602000);
        bridge(screen(), "reCaptchaCallbackInAndroid", "bad");
        bridge(screen(), "reCaptchaCallbackInAndroid", "good");
        downloaded();
        assertTrue(log.toString().contains("DownloadCaptchaForm%5BverifyCode%5D=good"));
    }

    @Test
    public void dailyLimitWaitsTillMidnightAndHCaptchaAnswerIsVerified() throws Exception {
        flow("<div class=\"h-captcha\" data-sitekey=\"12345678-1234-1234-1234-123456789abc\"></div>", link());
        page("/file/abc", "You have reached your daily downloads limit <script>\n var fid = 7;\n</script>");
        start(5, "https://rapidgator.net/file/abc");
        // The daily wait ends at the next local midnight; the clock is moved two seconds beyond
        // it.
        skipWait(() -> LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 2000);
        bridge(screen(), "hCaptchaCallbackInAndroid", "htok");
        downloaded();
        assertTrue(log.toString().contains("DownloadCaptchaForm%5BverifyCode%5D=htok"));
    }

    @Test
    public void linkErrorUnknownCaptchaAndMissingPageFail() throws Exception {
        flow("no captcha here");
        // The first link reply is an error with a code, and the run fails with that code. The
        // second is an error with an empty code, and that run goes on to a captcha page that holds
        // no known captcha.
        page("/download/AjaxGetDownloadLink", "{\"state\":\"error\",\"code\":\"File not found\"}", "{\"state\":\"error\",\"code\":\"\"}");
        start(5, "https://rapidgator.net/file/abc");
        until(() -> dl.status == DownloadStatus.FAILED);
        assertEquals("File not found", dl.waitingTime);
        start(5, "https://rapidgator.net/file/abc");
        until(() -> dl.status == DownloadStatus.FAILED);
        assertEquals(app.getString(R.string.captcha_pattern_not_found), dl.waitingTime);
        // With the file page gone, its fetch gets a 404, which the failure text reports with its
        // result code.
        pages.remove("/file/abc");
        start(5, "https://rapidgator.net/file/abc");
        until(() -> dl.status == DownloadStatus.FAILED);
        assertEquals("Bad URL, Result code 404", dl.waitingTime);
    }
}
