/*
 * Runs the free-download path for hitfile.net and hil.to links on top of HostFileManager. The
 * first response from executeDownload arrives in handleResponse, which hands off to
 * handleFreeDownload. That method fetches the free page, waits out any countdown, opens the
 * reCAPTCHA activity and blocks on pageLatch. When the activity replies, the inherited
 * captchaHandler calls solveCaptcha on the main thread. solveCaptcha posts the form on a new
 * thread, stores the reply in responseBody and releases the latch, and the blocked thread then
 * reads minLimit, waits again, fetches the link-timeout page and dispatches the final URL to the
 * worker.
 */
package app.hoster;

import android.content.Context;
import android.os.Build;

import com.solmeto.downmanager.R;
import com.solmeto.downmanager.AppLogger;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

public class HitfileManager extends HostFileManager {
    /**
     * Body of the captcha form post, written by the posting thread before pageLatch is released
     * and read by handleFreeDownload after await returns; it is later reused for the link-timeout
     * page.
     */
    protected String responseBody = "";
    private int retryCount = 0;
    /**
     * Created with a count of one, so the first countDown in postFormAsync releases the waiting
     * download thread.
     */
    protected final CountDownLatch pageLatch = new CountDownLatch(1);

    public HitfileManager(Context context) {
        super(context);
    }

    private String extractFileId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Pattern p = Pattern.compile("https?://(?:www\\.)?(?:hitfile\\.net|hil\\.to)/(?:download/free/)?(?<ID>\\w+)");
            Matcher m = p.matcher(download.url);
            if (m.find()) {
                return m.group("ID");
            }
        } else {
            Pattern p = Pattern.compile("https?://(?:www\\.)?(?:hitfile\\.net|hil\\.to)/(?:download/free/)?(\\w+)");
            Matcher m = p.matcher(download.url);
            if (m.find()) {
                return m.group(1);
            }
        }
        return "";
    }

    /**
     * Runs off the main thread, and assigning responseBody before countDown makes the value
     * visible to the thread returning from pageLatch.await.
     */
    private void postFormAsync(final Context context, final String url, final HashMap<String, String> inputs) {
        responseBody = postForm(context, url, inputs);
        pageLatch.countDown();
    }

    @Override
    public String solveCaptcha(final Context context, final String url, final HashMap<String, String> inputs) {
        AppLogger.logError(String.valueOf(download.hash), "captchaResponse, url: " + url);
        // The handler calls this on the main looper, where network calls are not allowed, so the
        // post goes to a new thread and this method returns at once with an empty string.
        new Thread(() -> postFormAsync(context, url, inputs)).start();
        AppLogger.logError(String.valueOf(download.hash), "latch, countDown: " + pageLatch.getCount());
        // The posted form result is stored in responseBody by postFormAsync
        return "";
    }

    @Override
    protected void handleResponse(Context context, Response response) {
        try {
            // The body can be read only once; handleFreeDownload receives it but refetches the
            // free page itself.
            String body = Objects.requireNonNull(response.body()).string();
            AppLogger.logDebug("CM", "size: " + body.length());
            if (response.isSuccessful()) {
                handleFreeDownload(context, body);
            } else {
                AppLogger.logError(String.valueOf(download.hash), "Response code: " + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("onOKHttpResponse", e.getMessage());
        }
    }

    /**
     * Blocks the calling thread through up to three countdown waits and the captcha latch, and
     * marks the worker failed at each dead end.
     */
    protected void handleFreeDownload(final Context context, String body) {
        String ID = extractFileId();
        String pageURL = "https://hitfile.net/download/free/" + ID;

        body = fetchPage(context, pageURL);

        String remainingTime = download.getRemainingTime(body);

        // waitBeforeRetry returns true only after a positive wait, and only then is the page
        // fetched again so the form reflects the elapsed timer.
        if (waitBeforeRetry(context, remainingTime)) {
            body = fetchPage(context, pageURL);
        }

        if (handleCaptchaForm(context, body, pageURL)) {
            try {
                AppLogger.logError(String.valueOf(download.hash), "latch await (" + pageLatch.getCount() + ")");
                pageLatch.await(); // Wait for the captcha to be solved
            } catch (InterruptedException e) {
                AppLogger.logError("manageDownload", "InterruptedException " + e.getMessage());
                e.printStackTrace();
            }

            // Captures the text between "minLimit : " and the next comma, so "minLimit : 60,"
            // gives 60, which the script evaluator turns into a wait string.
            Pattern p = Pattern.compile("minLimit : (.+?),");
            Matcher m = p.matcher(responseBody);
            if (m.find()) {
                String minLimit = m.group(1);
                AppLogger.logError(String.valueOf(download.hash), "handle_free minLimit:" + minLimit);

                String wTime = HosterUtils.evaluateScript(context, minLimit, false);

                waitBeforeRetry(context, wTime);

                String timeoutURL = "https://hitfile.net/download/getLinkTimeout/" + ID;

                // Only the headers matter here: fetchPage copies request, so the XMLHttpRequest
                // header travels with the timeout fetch while fetchPage replaces the URL and adds
                // its own referer.
                request = new Request.Builder().url(timeoutURL)
                        .addHeader("Referer", pageURL)
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                        .build();

                responseBody = fetchPage(context, timeoutURL);
                body = responseBody;
                String downloadURL = download.getRealURL(body);

                if (downloadURL.isEmpty()) {
                    if (worker != null) {
                        worker.markFailed(context.getString(R.string.link_url_not_found));
                    }
                } else {
                    String linkURL = "https://hitfile.net" + downloadURL;
                    if (worker != null) {
                        AppLogger.logError("link", linkURL);
                        worker.referer = pageURL;
                        worker.dispatchDownload(linkURL, true);
                    }
                }
            } else {
                AppLogger.logError(String.valueOf(download.hash), "handle_free: minLimit pattern not found");
                if (worker != null) {
                    worker.markFailed("minLimit pattern not found");
                }
            }
        }
    }

    protected boolean handleCaptchaForm(Context context, String body, String pageURL) {
        HashMap<String, String> inputs;

        // Looks for the form whose action is '#'; a null or empty result means the page has no
        // captcha form, and the download fails as file-not-found.
        inputs = HosterUtils.findFormInputs("action='#'", body);
        if (inputs == null || inputs.isEmpty()) {
            if (worker != null) {
                // No captcha form on this page
                AppLogger.logError(String.valueOf(download.hash), "Captcha form not found");
                worker.markFailed(context.getString(R.string.file_not_found));
            }
        } else if (inputs.size() > 0) {
            AppLogger.logError(String.valueOf(download.hash), "recaptcha2: " + inputs);
            // Records pageURL as captchaUrl and opens the activity; returning true tells the
            // caller to block on pageLatch.
            startReCaptchaActivity(context, body, pageURL, inputs);
            return true;
        } else {
            if (worker != null) {
                worker.markFailed("Unknown captcha type");
            }
        }
        return false;
    }
}
