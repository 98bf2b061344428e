/*
 * Handles Uploadgig free downloads. handleDownloadPage evaluates the page's max_upload_limit
 * script expression and reads the dl_captcha_form inputs, whose file_id gives the free_dl URL. It
 * then runs a reCAPTCHA round and reads captchaResult. Short codes in the result mean wait and
 * retry, retry, or premium only. Any other result is JSON with cd, sp, q and id, from which the
 * final URL is built after waiting cd. Each retry calls handleDownloadPage again with the same
 * page text, so the whole sequence, captcha included, runs again.
 */
package app.hoster;

import android.content.Context;

import com.google.gson.Gson;
import com.solmeto.downmanager.AppLogger;
import com.solmeto.downmanager.R;
import com.solmeto.downmanager.captcha.ReCaptchaActivity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

import com.google.gson.reflect.TypeToken;

/**
 * Same blocking pattern as the other hosts: handleDownloadPage waits on a per-captcha latch that
 * fetchCaptchaResult opens after posting the captcha form.
 */
public class UploadgigHandler extends HostFileManager {

    /**
     * Replaced before each captcha round, so a retry waits again instead of passing a latch that
     * is already open.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Written by the post thread before countDown and read only after await, which makes the write
     * visible to the waiting thread.
     */
    private String captchaResult = "";

    public UploadgigHandler(Context context) {
        super(context);
    }

    /**
     * Runs on the thread started by solveCaptcha and opens whichever latch the field holds at that
     * moment.
     */
    private void fetchCaptchaResult(Context context, String url, HashMap<String, String> inputs) {
        referer = "";
        captchaResult = postForm(context, url, inputs);
        latch.countDown();
    }

    /**
     * Returns "" at once; the form post happens on the new thread.
     */
    @Override
    public String solveCaptcha(Context context, String url, HashMap<String, String> inputs) {
        AppLogger.logError(String.valueOf(download.hash), "captchaResponse, url: " + url);
        new Thread(() -> fetchCaptchaResult(context, url, inputs)).start();

        AppLogger.logError(String.valueOf(download.hash), "latch, countDown: " + latch.getCount());
        return "";
    }

    @Override
    protected void handleResponse(Context context, Response response) {
        try {
            // A null body throws and is caught below, which marks the worker failed.
            String message = Objects.requireNonNull(response.body()).string();

            AppLogger.logDebug("CM", "size: " + message.length());
            if (response.isSuccessful()) {
                handleDownloadPage(context, message);
            } else {
                AppLogger.logError(String.valueOf(download.hash), "Response code: " + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("onOKHttpResponse", e.getMessage());
            worker.markFailed(e.getLocalizedMessage());
        }
    }

    protected void handleDownloadPage(Context context, String pageContent) {
        // Captures the expression assigned to the page's upload-limit entry; the evaluated value
        // is later subtracted from the id.
        String pattern = "<script>window\\[String\\.fromCharCode\\(window\\['m'\\+'ax_upload_limi'\\+'t'\\]\\)\\] = (.+?);</script>";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(pageContent);
        String file_limit = "";
        if (m.find()) {
            file_limit = HosterUtils.evaluateScript(context, m.group(1), false);
        } else {
            worker.markFailed("f pattern not found");
            return;
        }

        HashMap<String, String> inputs = HosterUtils.findFormInputs("id=\"dl_captcha_form\"", pageContent);
        // && binds before ||; without a form the download fails unless no worker is attached.
        if (inputs != null && !inputs.isEmpty() || worker == null) {

        } else {
            worker.markFailed(context.getString(R.string.free_dl_form_not_found));
            return;
        }
        AppLogger.logError(String.valueOf(download.hash), "inputs: " + inputs);

        // A form without file_id gives a URL ending in "null".
        String url = "https://uploadgig.com/file/free_dl/" + inputs.get("file_id");
        AppLogger.logError(String.valueOf(download.hash), "url: " + url);

        String captchaKey = ReCaptchaActivity.parseSiteKey(pageContent);
        if (!captchaKey.isEmpty()) {
            // Created before the activity starts, so the answer thread counts down this new latch.
            latch = new CountDownLatch(1);
            startReCaptchaActivity(context, pageContent, url, inputs);
            try {
                AppLogger.logError(String.valueOf(download.hash), "latch await (" +
                        latch.getCount() + ")");
                latch.await();
            } catch (InterruptedException e) {
                AppLogger.logError("manageDownload", "InterruptedException " + e.getMessage());
                e.printStackTrace();
            }

            String message;
            if (Objects.equals(captchaResult, "m")) {
                //1 hour wait
                AppLogger.logError(String.valueOf(download.hash), "Max downloads for this hour reached");
                // After a completed wait the same page text is processed again. If waitBeforeRetry
                // returns false, the method returns without marking the download failed.
                if (waitBeforeRetry(context, "3600")) {
                    message = pageContent;
                    handleDownloadPage(context, message);
                    return;
                } else {
                    return;
                }
            } else if (Objects.equals(captchaResult, "fl") || Objects.equals(captchaResult, "rfd")) {
                worker.markFailed(context.getString(R.string.premium_only));
                return;
            } else if (Objects.equals(captchaResult, "e")) {
                // "e" and "0" retry at once with the same page, which starts a new captcha round.
                message = pageContent;
                handleDownloadPage(context, message);
                return;
            } else if (Objects.equals(captchaResult, "0")) {
                message = pageContent;
                handleDownloadPage(context, message);
                return;
            }

            try {
                Type hmsType = new TypeToken<HashMap<String, String>>() {
                }.getType();
                try {
                    // A body Gson reads as null, such as an empty one, makes the HashMap
                    // constructor throw, and the inner catch marks the download failed.
                    HashMap<String, String> dlinks = new HashMap<>(new Gson().fromJson(captchaResult, hmsType));
                    String cd = dlinks.get("cd");
                    String sp = dlinks.get("sp");
                    String q = dlinks.get("q");
                    String id = dlinks.get("id");

                    if (cd == null || sp == null || q == null || id == null) {
                        AppLogger.logError(String.valueOf(download.hash), "Missing cd, sp, q or id");
                        worker.markFailed("Illegal response from the server");
                        return;
                    }

                    if (dlinks.containsKey("cd") && dlinks.containsKey("sp") &&
                            dlinks.containsKey("q") && dlinks.containsKey("id")) {
                        cd = dlinks.get("cd");
                        sp = dlinks.get("sp");
                        q = dlinks.get("q");
                    } else {
                        worker.markFailed("Illegal response from the server");
                        return;
                    }

                    // cd is the wait before the link may be used.
                    waitBeforeRetry(context, cd);
                    // id and the limit are parsed as doubles and truncated, e.g. id "1234567.0"
                    // and limit "1000" give 1233567.
                    int new_id = (int) Double.parseDouble(id);
                    new_id = new_id - (int) Double.parseDouble(file_limit);
                    // The parts are joined as-is, e.g. sp ".../dl?" and q "t=abc" give
                    // ".../dl?id=1233567&t=abc", so sp must end with its separator.
                    url = sp+"id="+new_id+"&"+q;
                    worker.dispatchDownload(url, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.logError(String.valueOf(download.hash), e.getLocalizedMessage());
                    worker.markFailed("Illegal response from the server");
                }
            } catch (Exception e) {
                e.printStackTrace();
                worker.markFailed("Illegal response from the server");
            }
            return;

        } else {
            // A page without a reCAPTCHA key fails at once.
            worker.markFailed("ReCaptcha key not found");
            return;
        }
    }
}
