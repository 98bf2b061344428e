/*
 * Takes a download from a hoster's landing page through two HTML forms and a captcha.
 * handleResponse reads the landing page and passes it to manageDownload, which posts the form
 * tagged fbtn1 and reads form F1 from the reply. It then either opens a captcha screen or waits
 * out a timer and fetches the page again. While a captcha screen is open, manageDownload blocks on
 * a one-shot latch; solveCaptcha receives the answer and posts F1 on a new thread, and that thread
 * hands the link to the worker and counts the latch down.
 */
package app.hoster;

import android.content.Context;

import com.solmeto.downmanager.AppLogger;
import com.solmeto.downmanager.R;
import com.solmeto.downmanager.captcha.CaptchaActivity;
import com.solmeto.downmanager.captcha.HCaptchaActivity;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import okhttp3.Response;

public class FormHoster extends HostFileManager {

    /**
     * Count of one, shared by the thread blocked in manageDownload and the thread running
     * submitCaptcha. A CountDownLatch cannot be reset, so after the first release any later await
     * in this instance returns at once.
     */
    private final CountDownLatch latch;
    /**
     * Reply to the fbtn1 post, holding form F1 and the captcha widget markup that is handed to the
     * captcha screen.
     */
    private String pageHtml = "";
    /**
     * Overwritten in manageDownload by the class getCaptchaClassFor picks for the F1 page; null
     * there means no captcha is shown.
     */
    private Class<?> captchaClass = HCaptchaActivity.class;

    public FormHoster(Context context) {
        super(context);
        latch = new CountDownLatch(1);
    }

    /**
     * A captcha screen may return its answer under either key. The hCaptcha key wins, then the
     * reCAPTCHA key, else an empty string, and both keys are then set to that value. Example:
     * inputs holding only g-recaptcha-response "abc" post both fields as "abc".
     */
    private void submitCaptcha(HashMap<String, String> inputs, Context context, String url) {
        try {
            String captchaResponse = inputs.getOrDefault("h-captcha-response",
                    inputs.getOrDefault("g-recaptcha-response", ""));
            inputs.put("h-captcha-response", captchaResponse);
            inputs.put("g-recaptcha-response", captchaResponse);

            String data = postForm(context, url, inputs);

            // An empty result from getRealURL means the reply to the F1 post held no file link.
            String newUrl = download.getRealURL(data);
            if (newUrl.isEmpty()) {
                worker.markFailed(context.getString(R.string.link_url_not_found));
            } else {
                worker.referer = url;
                worker.dispatchDownload(newUrl, true);
            }
        } finally {
            // Releases the thread waiting in manageDownload, also when the lines above throw
            latch.countDown();
        }
    }

    /**
     * Returns an empty string at once, and the form post runs on a new thread. If starting that
     * thread throws, the latch is counted down here so manageDownload does not wait forever.
     */
    @Override
    public String solveCaptcha(Context context, String url, HashMap<String, String> inputs) {
        AppLogger.logError(String.valueOf(download.hash), "captchaResponse, url: " + url);
        try {
            new Thread(() -> submitCaptcha(inputs, context, url)).start();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(String.valueOf(download.hash), e.getLocalizedMessage());
            latch.countDown();
        }
        AppLogger.logError(String.valueOf(download.hash), "latch, countDown: " + latch.getCount());
        return "";
    }

    /**
     * The whole body is read before the status is checked. A non-success code is only logged,
     * while any exception, including the one from a null body, marks the worker failed when there
     * is one.
     */
    @Override
    protected void handleResponse(Context context, Response response) {
        try {
            String data = Objects.requireNonNull(response.body()).string();
            AppLogger.logDebug("CM", "size: " + data.length());
            if (response.isSuccessful()) {
                manageDownload(context, data);
            } else {
                AppLogger.logError(String.valueOf(download.hash), "Response code: " + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("onOKHttpResponse", e.getMessage());
            if (worker != null) worker.markFailed(e.getLocalizedMessage());
        }
    }

    /**
     * Posts the fbtn1 form from the landing page, then reads form F1 from the reply. The calling
     * thread blocks until the captcha answer has been submitted whenever F1 and a captcha widget
     * are found.
     */
    protected void manageDownload(Context context, String data) {
        String postUrl = download.url;
        // Any countdown shown on the landing page is waited out before the first post.
        String remainingTimeString = download.getRemainingTime(data);
        waitBeforeRetry(context, remainingTimeString);

        referer = download.url;
        HashMap<String, String> postData = HosterUtils.findFormInputs("id=\"fbtn1\"", data);

        if (postData == null || postData.isEmpty()) {
            if (worker != null) worker.markFailed(context.getString(R.string.free_dl_form_not_found));
            return;
        } else {
            AppLogger.logError(String.valueOf(download.hash), "inputs: " + postData);
            // Fields are set to pick the free path: method_free is added, method_premium removed,
            // and the landing URL goes in the referer field.
            postData.put("method_free", "Free Download");
            postData.put("referer", postUrl);
            postData.remove("method_premium");
        }

        pageHtml = postForm(context, postUrl, postData);
        HashMap<String, String> input = HosterUtils.findFormInputs("F1", pageHtml);

        if ((input == null || input.isEmpty()) && worker != null) {
            worker.markFailed(context.getString(R.string.free_dl_form_not_found));
        } else {
            AppLogger.logError(String.valueOf(download.hash), "inputs: " + input);
            input.put("method_free", "Free Download");
            input.remove("method_premium");
        }

        referer = download.url;
        // The captcha screen is chosen from the markup of the page holding F1.
        captchaClass = CaptchaActivity.getCaptchaClassFor(pageHtml);

        // Without form F1 the download has failed, so no captcha is asked for.
        if (captchaClass != null && input != null && !input.isEmpty()) {
            startCaptchaActivity(context, captchaClass, pageHtml, postUrl, input);
            try {
                // Block until the captcha answer has been submitted
                AppLogger.logError(String.valueOf(download.hash), "latch await (" + latch.getCount() + ")");
                latch.await();
            } catch (InterruptedException e) {
                AppLogger.logError("manageDownload", "InterruptedException " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // A timer given in minutes is turned into seconds before waiting. Example: "2.5
            // minutes" becomes "2.5", then 2.5 * 60 = 150, so "150" is passed on. Any other text
            // is passed unchanged.
            String remainingTime = download.getRemainingTime(pageHtml);
            if (remainingTime.contains(" minutes")) {
                remainingTime = remainingTime.replace(" minutes", "");
                remainingTime = String.valueOf((int) (Double.parseDouble(remainingTime) * 60));
            }

            // Only when waitBeforeRetry reports that it waited is the landing page fetched again
            // with an empty referer and the whole flow run recursively; otherwise the method ends
            // without starting a download.
            boolean wasWaiting = waitBeforeRetry(context, remainingTime);
            if (wasWaiting) {
                referer = "";
                String html = fetchPage(context, download.url);
                manageDownload(context, html);
            }
        }

    }
}
