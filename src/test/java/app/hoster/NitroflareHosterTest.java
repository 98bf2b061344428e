/*
 * Drives the Nitroflare handler against local pages: the file info API, a file page with a
 * zero-second timer and an optional captcha widget, the cookie call, and a series of
 * freeDownload.php replies. Each test calls flow, then start, then answers the captcha screen the
 * handler opens. It then checks the failure text or the request log for call order and posted
 * fields.
 */
package app.hoster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmeto.downmanager.DownloadStatus;
import com.solmeto.downmanager.R;

import org.junit.Test;

public class NitroflareHosterTest extends HandlerFlow {
    private static final String URL = "https://nitroflare.com/view/ABC/f.bin";

    /**
     * Successive freeDownload.php posts take these replies in order, so a test gives one reply per
     * expected post, starting with the startTimer post; the file page sets timerSeconds to 0 so no
     * timer wait is needed.
     */
    private void flow(String widget, String... replies) {
        page("/api/v2/getFileInfo", "{\"type\":\"success\",\"result\":{\"files\":{\"ABC\":{\"status\":\"online\",\"url\":\"" + URL + "\"}}}}");
        page("/view/ABC/f.bin", "file page", "<script>var timerSeconds = 0;</script>" + widget);
        page("/ajax/setCookie.php", "ok");
        page("/ajax/freeDownload.php", replies);
    }

    private String link() {
        return "<a id=\"download\" href=\"" + server.url("/f.bin") + "\">Download</a>";
    }

    @Test
    public void wrongImageAnswerReopensTheScreenAndRightAnswerIsPostedWithTheForm() throws Exception {
        // No widget, so an image captcha is used: an empty reply for the timer post, the
        // wrong-captcha text for the first answer, then the link for the second.
        flow("", "", "The captcha wasn't entered correctly", link());
        start(6, URL);
        type(screen(), "bad");
        type(screen(), "x7k");
        downloaded();
        // Pins the opening order: file info for id ABC, the cookie post, the goToFreePage post on
        // the file page, then the first freeDownload post.
        assertTrue(log.toString().contains("GET /api/v2/getFileInfo?files=ABC \nPOST /ajax/setCookie.php fileId=ABC\nPOST /view/ABC/f.bin goToFreePage=\nPOST /ajax/freeDownload.php "));
        assertTrue(log.toString().contains("method=startTimer"));
        // Both lookaheads must match the same log line, so the wrong answer was sent as
        // captcha=bad inside a fetchDownload post.
        assertTrue(log.toString().matches("(?s).*POST /ajax/freeDownload.php (?=[^\\n]*method=fetchDownload)(?=[^\\n]*captcha=bad).*"));
        assertTrue(log.toString().matches("(?s).*POST /ajax/freeDownload.php (?=[^\\n]*method=fetchDownload)(?=[^\\n]*h-captcha-response=x7k).*"));
    }

    @Test
    public void waitLimitStartsOverAndWrongWidgetAnswerReopensTheCaptcha() throws Exception {
        // The first startTimer post gets the wait-limit text, which forces a restart; the second
        // gets the empty reply.
        flow("<div class=\"g-recaptcha\" data-sitekey=\"6LabcdefAAAAAabcdefghijklmnopqrstuvwxyz0\"></div>",
                "You have to wait 1 minutes to download your next file.", "", "The captcha wasn't entered correctly", link());
        start(6, URL);
        // 62000 ms is the one-minute wait from the reply plus two seconds of slack.
        skipWait(() -> System.currentTimeMillis() + 62000);
        bridge(screen(), "reCaptchaCallbackInAndroid", "bad");
        bridge(screen(), "reCaptchaCallbackInAndroid", "good");
        downloaded();
        // Only the last freeDownload post is examined, so the rejected answer must not appear in
        // it while the accepted one fills both response fields.
        String retry = log.substring(log.lastIndexOf("POST /ajax/freeDownload.php "));
        assertTrue(retry.contains("g-recaptcha-response=good") && retry.contains("h-captcha-response=good"));
        assertTrue(retry.contains("method=fetchDownload") && !retry.contains("bad"));
    }

    @Test
    public void premiumOnlyAndErrorRepliesFail() throws Exception {
        String premium = app.getString(R.string.premium_only);
        // Each case holds the file info reply (null keeps the one flow registers), the
        // freeDownload reply, and the expected failure text.
        String[][] cases = {
                {"{\"type\":\"success\",\"result\":{\"files\":{\"ABC\":{\"premiumOnly\":true}}}}", "", premium},
                {"{\"type\":\"error\",\"message\":\"File not found\"}", "", "File not found"},
                {null, "This file is available with Premium only", premium}};
        for (String[] c : cases) {
            flow("", c[1]);
            if (c[0] != null) page("/api/v2/getFileInfo", c[0]);
            start(6, URL);
            until(() -> dl.status == DownloadStatus.FAILED);
            assertEquals(c[2], dl.waitingTime);
        }
        // The third case passes file info and reaches the timer post, which this log check
        // confirms.
        assertTrue(log.toString().contains("method=startTimer"));
    }
}
