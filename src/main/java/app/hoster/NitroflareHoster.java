/*
 * Gets a file from a hosting service through its free path. fetchFileInfo asks the service's JSON
 * API about the file. startDownload then sets a cookie, opens the free page, starts the
 * server-side timer, waits it out and opens a captcha screen. The answer arrives in solveCaptcha,
 * which posts it on a new thread; a rejected answer opens a new captcha screen, otherwise the link
 * goes to the worker. startDownload blocks on a one-shot latch that is counted down only when an
 * attempt ends without a retry.
 */
package app.hoster;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solmeto.downmanager.AppLogger;
import com.solmeto.downmanager.R;
import com.solmeto.downmanager.captcha.CaptchaActivity;
import com.solmeto.downmanager.captcha.HCaptchaActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.json.JSONObject;

public class NitroflareHoster extends HostFileManager {
    /**
     * Not counted down when a captcha is retried, so startDownload keeps waiting through repeated
     * answers. A CountDownLatch cannot be reset once it reaches zero.
     */
    private final CountDownLatch latch;
    private String pageHtml = "";
    private Class<?> captchaClass = HCaptchaActivity.class;
    /**
     * Seconds waited after the timer is started. It is replaced by the page's timerSeconds when
     * found, otherwise 120 is kept.
     */
    private int waitSeconds = 120;

    public NitroflareHoster(Context context) {
        super(context);
        latch = new CountDownLatch(1);
    }

    /**
     * Returns the path part after /view/ on either host, or an empty string when the URL does not
     * match. The character class stops at '/', so ".../view/ABC123/name.zip" gives "ABC123".
     */
    private static String extractNitroId(String url) {
        String linkID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Pattern pattern = Pattern.compile("https?://(?:www\\.)?(?:nitro\\.download|nitroflare\\.com)/view/(?<ID>[\\w^_]+)");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                linkID = matcher.group("ID");
            }
        } else {
            // Named groups are only supported from API 26 on
            Pattern pattern = Pattern.compile("https?://(?:www\\.)?(?:nitro\\.download|nitroflare\\.com)/view/([\\w^_]+)");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                linkID = matcher.group(1);
            }
        }
        return linkID;
    }

    /**
     * The answer is read from the hCaptcha key, then the reCAPTCHA key, then the image captcha
     * field "captcha", else it is empty. It is then copied to all three fields.
     */
    private void submitCaptcha(HashMap<String, String> inputs, String url, Context context) {

        String captchaResponse = inputs.getOrDefault("h-captcha-response",
                inputs.getOrDefault("g-recaptcha-response", inputs.getOrDefault("captcha", "")));
        inputs.put("captcha", captchaResponse);
        inputs.put("h-captcha-response", captchaResponse);
        inputs.put("g-recaptcha-response", captchaResponse);
        this.referer = url;
        AppLogger.logError(String.valueOf(download.hash), "inputs: " +  inputs);
        String response = postForm(context, "https://nitroflare.com/ajax/freeDownload.php", inputs);

        // These replies mean the answer was wrong or the session's ticket has run out. A new
        // captcha screen opens with the remaining fields, and the early return leaves the latch
        // held, so startDownload waits for the next answer. Only an empty field map ends in
        // failure.
        if (response.contains("The captcha wasn't entered correctly") || response.contains("You don't have an entry ticket. Please refresh the page to get a new one")) {
            AppLogger.logError(String.valueOf(download.hash), "Retry captcha");
            if (!inputs.isEmpty()) {
                // Each screen answers under one field only, so the fields of the wrong answer are
                // dropped and the new answer is the one read.
                inputs.keySet().removeAll(Arrays.asList("captcha", "h-captcha-response", "g-recaptcha-response"));
                if (captchaClass != null) {
                    startCaptchaActivity(context, captchaClass, pageHtml, url, inputs);
                } else {
                    startImageCaptcha(context, inputs);
                }
                return;
            } else {
                worker.markFailed(context.getString(R.string.wrong_captcha));
            }
        } else {
            String newUrl = download.getRealURL(response);
            if (!newUrl.isEmpty()) {
                worker.referer = url;
                worker.dispatchDownload(newUrl, true);
            } else if (worker != null){
                worker.markFailed(context.getString(R.string.link_url_not_found));
            }
        }
        // Releases the thread waiting in startDownload
        latch.countDown();
    }

    /**
     * Opens CaptchaActivity in image mode with the captcha image URL, the page markup and the
     * fields to post back. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context
     * that is not an Activity. captchaUrl is set to the same image URL.
     */
    private void startImageCaptcha(Context context, HashMap<String, String> postData) {
        Intent captchaIntent = new Intent(context, CaptchaActivity.class);
        captchaIntent.putExtra("captcha_input_data", pageHtml);
        captchaIntent.putExtra("captcha_input_url", "https://nitroflare.com/plugins/cool-captcha/captcha.php");
        captchaIntent.putExtra("captcha_input_inputs", postData);
        captchaIntent.putExtra("captcha_bitmap_url", true);
        captchaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        captchaUrl = "https://nitroflare.com/plugins/cool-captcha/captcha.php";
        context.startActivity(captchaIntent);
    }

    /**
     * Returns an empty string at once, and the post runs on a new thread. If starting the thread
     * throws, the latch is released here so startDownload does not hang.
     */
    @Override
    public String solveCaptcha(Context context, String url, HashMap<String, String> inputs) {
        AppLogger.logError(String.valueOf(download.hash), "captchaResponse, url: " + url);
        try {
            new Thread(() -> submitCaptcha(inputs, url, context)).start();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(String.valueOf(download.hash), e.getLocalizedMessage());
            latch.countDown();
        }
        AppLogger.logError(String.valueOf(download.hash), "latch, countDown: " + latch.getCount());
        return "";
    }

    /**
     * Failures are only logged here and do not mark the worker failed. The body text is passed on,
     * but startDownload hands it only to its own recursive call.
     */
    @Override
    protected void handleResponse(Context context, Response response) {
        try {
            String data = Objects.requireNonNull(response.body()).string();
            AppLogger.logDebug("CM", "size: " + data.length());
            if (response.isSuccessful()) {
                startDownload(context, data);
            } else {
                AppLogger.logError(String.valueOf(download.hash), "Response code: " + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("onOKHttpResponse", e.getMessage());
        }
    }

    /**
     * The returned map always holds has_error as "true" or "false". On success it also holds
     * status ("2" when online, else "1"), name, size as decimal text, post_url and file_id. A
     * premium-only file gets these fields and has_error "true". An error reply carries only
     * has_error, and a type other than success or error leaves has_error "false" with no other
     * fields.
     */
    public HashMap<String, String> fetchFileInfo(Context context, String url) {
        HashMap<String, String> tmp = new HashMap<>();
        boolean hasError = false;
        String fileId = extractNitroId(url);
        String requestUrl = "https://nitroflare.com/api/v2/getFileInfo?files=" + fileId;
        String jsonResult = fetchPage(context, requestUrl);
        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            if (jsonObject.optString("type").equals("success")) {
                // The files object is keyed by the requested file id.
                jsonObject = jsonObject.getJSONObject("result")
                        .getJSONObject("files")
                        .getJSONObject(fileId);
                tmp.put("status", jsonObject.optString("status").equals("online") ? "2" : "1");
                tmp.put("name", jsonObject.optString("name"));
                tmp.put("size", String.valueOf(jsonObject.optLong("size")));
                tmp.put("post_url", jsonObject.optString("url"));
                tmp.put("file_id", fileId);
                if(jsonObject.optBoolean("premiumOnly")) {
                    worker.markFailed(context.getString(R.string.premium_only));
                    AppLogger.logError(String.valueOf(download.hash), context.getString(R.string.premium_only));
                    hasError = true;
                }
            } else if (jsonObject.optString("type").equals("error")){
                String errorMessage = jsonObject.optString("message");
                worker.markFailed(errorMessage);
                AppLogger.logError(String.valueOf(download.hash), errorMessage);
                hasError = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            worker.markFailed(e.getLocalizedMessage());
            AppLogger.logError(String.valueOf(download.hash), e.getLocalizedMessage());
            hasError = true;
        }
        tmp.put("has_error", hasError ? "true" : "false");
        return tmp;
    }

    protected void startDownload(Context context, String data) {
        HashMap<String, String> fileInfo = fetchFileInfo(context, download.url);
        if (Objects.equals(fileInfo.get("has_error"), "true")) {
            return;
        }
        String fileId = fileInfo.get("file_id");
        String postUrl = fileInfo.get("post_url");
        AppLogger.logError(String.valueOf(download.hash), "post_url: " + postUrl);

        HashMap<String, String> postData = new HashMap<>();
        postData.put("fileId", fileId);

        // The cookie post sends only the file id, and its reply is just logged.
        String tmp = postForm(context, "https://nitroflare.com/ajax/setCookie.php", postData);

        AppLogger.logError(String.valueOf(download.hash), "tmp: " + tmp);
        referer = "";

        // Posting goToFreePage to the file's page URL from the API returns the free page, whose
        // markup holds the timer and the captcha widget.
        postData = new HashMap<>();
        postData.put("goToFreePage", "");

        pageHtml = postForm(context, postUrl, postData);
        // Example: "var timerSeconds = 90;" sets waitSeconds to 90.
        Pattern pattern = Pattern.compile("var timerSeconds = (\\d+);");
        Matcher matcher = pattern.matcher(pageHtml);
        if (matcher.find()) {
            String value = matcher.group(1);
            if (value != null) {
                waitSeconds = (int) Double.parseDouble(value);
            }
        }
        AppLogger.logError(String.valueOf(download.hash), "last_effective_url: " + responseUrl);
        // The next post sends responseUrl, as it stands after the free page post, as referer.
        referer = responseUrl;
        postData = new HashMap<>();
        postData.put("method", "startTimer");
        postData.put("fileId", fileId);

        // Starts the server-side timer. The reply either refuses the file, names a wait before the
        // next download, or lets the flow go on.
        String response = postForm(context, "https://nitroflare.com/ajax/freeDownload.php", postData);

        AppLogger.logError("NITROFLARE", "data: " + response);
        if (response.contains("This file is available with Premium only")) {
            worker.markFailed(context.getString(R.string.premium_only));
            return;
        } else {
            Pattern waitPattern = Pattern.compile("You have to wait \\d+ minutes to download your next file.");
            Matcher waitMatcher = waitPattern.matcher(response);
            if (waitMatcher.find()) {
                String message = waitMatcher.group();
                AppLogger.logError(String.valueOf(download.hash), message);
                Pattern waitNumPattern = Pattern.compile("\\b\\d+\\b");
                Matcher waitNumMatcher = waitNumPattern.matcher(message);
                if (waitNumMatcher.find()) {
                    // The number is read in minutes and passed in seconds. Example: "You have to
                    // wait 30 minutes..." gives 30 * 60 = "1800". After waiting, the whole flow
                    // runs again from fetchFileInfo.
                    String waitSecondsString = String.valueOf(Integer.parseInt(waitNumMatcher.group()) * 60);
                    waitBeforeRetry(context, waitSecondsString);
                    startDownload(context, data);
                    return;
                } else {
                    worker.markFailed(context.getString(R.string.download_limit_reached));
                    return;
                }
            } else {
                // The page timer is waited out before the captcha is asked for. The fetchDownload
                // method field is posted along with the answer in submitCaptcha.
                waitBeforeRetry(context, String.valueOf(waitSeconds));
                postData = new HashMap<>();
                postData.put("method", "fetchDownload");
                captchaClass = CaptchaActivity.getCaptchaClassFor(pageHtml);
                if (captchaClass != null) {
                    startCaptchaActivity(context, captchaClass, pageHtml,
                            "https://nitroflare.com/ajax/freeDownload.php", postData);
                    AppLogger.logError(String.valueOf(download.hash), "last_effective_url before captcha: " + responseUrl);
                } else {
                    // No known captcha widget: fall back to the site's image captcha
                    startImageCaptcha(context, postData);
                }
            }
        }

        // Reached only on the captcha path, since every failure branch above returns first.
        try {
            // Block until the captcha answer has been submitted
            AppLogger.logError(String.valueOf(download.hash), "latch await (" + latch.getCount() + ")");
            latch.await();
        } catch (InterruptedException e) {
            AppLogger.logError("manageDownload", "InterruptedException " + e.getMessage());
            e.printStackTrace();
        }
    }
}
