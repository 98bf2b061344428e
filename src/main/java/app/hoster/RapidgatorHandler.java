/*
 * Drives a Rapidgator free download as a chain of requests. resolveDownload waits out a daily or
 * hourly limit, reads JavaScript variables from the file page, and calls the start-timer endpoint
 * with fid to get sid and a wait time. After waiting, it calls the get-link endpoint with sid and
 * fetches the captcha page. A page that already holds the final URL is dispatched directly.
 * Otherwise a captcha activity is chosen for the page, and the thread blocks on the latch.
 * solveCaptcha posts the answer on a new thread via verifyCaptcha, which either starts another
 * captcha round or finishes and opens the latch. captchaActivityClass and captchaPage carry the
 * captcha state from resolveDownload to those retries.
 */
package app.hoster;

import android.content.Context;

import com.google.gson.Gson;
import com.solmeto.downmanager.AppLogger;
import com.solmeto.downmanager.R;
import com.solmeto.downmanager.captcha.CaptchaActivity;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.reflect.TypeToken;

public class RapidgatorHandler extends HostFileManager {

    /**
     * Opened once, either at the end of verifyCaptcha or when its thread cannot be started.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Set in resolveDownload so a wrong answer reopens the same kind of captcha.
     */
    private Class<?> captchaActivityClass;
    /**
     * Raw captcha page, kept for a retry round in verifyCaptcha.
     */
    private String captchaPage;

    public RapidgatorHandler(Context context) {
        super(context);
    }

    private void verifyCaptcha(HashMap<String, String> inputs, Context context, String captchaUrl) {
        // The adcopy answer wins when its key is present. Otherwise the reCAPTCHA token is sent
        // under the same form field.
        // The hCaptcha token is sent when there is no reCAPTCHA one.
        String verifyCode = inputs.getOrDefault("adcopy_response", inputs.getOrDefault("g-recaptcha-response", inputs.get("h-captcha-response")));
        // The chosen answer is copied under the form field name; the original answer keys stay in
        // the map and are posted as well.
        inputs.put("DownloadCaptchaForm[verifyCode]", verifyCode);
        referer = "";
        AppLogger.logError(String.valueOf(download.hash), "inputs" + inputs);
        String message = postForm(context, captchaUrl, inputs);
        // A wrong answer is recognised only by this text in the response body.
        if (message.contains("The verification code is incorrect")) {
            AppLogger.logError(String.valueOf(download.hash), "Retry captcha");
            // verifyCode was just put into inputs, so the map holds at least that entry here, and
            // a wrong answer starts a fresh captcha round.
            if (!inputs.isEmpty()) {
                // a new captcha round is started, the latch stays closed
                startCaptchaActivity(context, captchaActivityClass, captchaPage, captchaUrl, inputs);
                // Returning before countDown keeps resolveDownload waiting for the next answer.
                return;
            } else {
                worker.markFailed(context.getString(R.string.wrong_captcha));
            }
        } else {
            // The final URL is taken from the post response and dispatched with the captcha URL as
            // referer and page resolving turned off.
            String url = download.getRealURL(message);
            if (!url.isEmpty()) {
                worker.referer = captchaUrl;
                worker.resolvePage = false;
                worker.dispatchDownload(url, true);
            } else if (worker != null) {
                worker.markFailed(context.getString(R.string.link_url_not_found));
            }
        }
        // Reached on every outcome except a retry, which releases the thread waiting in
        // resolveDownload.
        latch.countDown();
    }

    /**
     * toSeconds(1, 0, 0) is 3600, the hourly-limit wait.
     */
    private static long toSeconds(long hours, long minutes, long seconds) {
        return hours * 60 * 60 + minutes * 60 + seconds;
    }

    /**
     * The default Calendar is lenient, so HOUR_OF_DAY 24 rolls over to 00:00 of the next day in
     * the default time zone. At 22:30:00 this gives 5400 seconds.
     */
    private static long secondsUntilMidnight() {
        Calendar nowCal = Calendar.getInstance();
        Calendar midnightCal = Calendar.getInstance();
        midnightCal.set(Calendar.HOUR_OF_DAY, 24);
        midnightCal.set(Calendar.MINUTE, 0);
        midnightCal.set(Calendar.SECOND, 0);
        midnightCal.set(Calendar.MILLISECOND, 0);

        long millis = midnightCal.getTimeInMillis() - nowCal.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toSeconds(millis);
    }

    @Override
    public String solveCaptcha(Context context, String captchaUrl, HashMap<String, String> inputs) {
        AppLogger.logError(String.valueOf(download.hash), "captchaResponse, url: " + captchaUrl);
        try {
            new Thread(() -> verifyCaptcha(inputs, context, captchaUrl)).start();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(String.valueOf(download.hash), e.getLocalizedMessage());
            latch.countDown(); //exit latch
        }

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
                resolveDownload(context, message);
            } else {
                AppLogger.logError(String.valueOf(download.hash), "Response code: " + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("onOKHttpResponse", e.getMessage());
            worker.markFailed(e.getLocalizedMessage());
        }
    }

    /**
     * The steps below must run in this order, because each request needs values from the previous
     * one: fid, then sid, then the captcha URL.
     */
    protected void resolveDownload(Context context, String message) {
        /* Download limit */
        String pattern = "You have reached your (daily|hourly) downloads limit";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(message);

        // The daily limit waits until midnight and the hourly one waits 3600 seconds. The method
        // then goes on with the same page text without fetching it again.
        if (m.find()) {
            long wait_time;
            if (Objects.equals(m.group(1), "daily")) {
                wait_time = secondsUntilMidnight();
                AppLogger.logError(String.valueOf(download.hash), "daily: " + wait_time);
            } else {
                wait_time = toSeconds(1, 0, 0);
                AppLogger.logError(String.valueOf(download.hash), "wait_time: " + wait_time);
            }
            waitBeforeRetry(context, String.valueOf(wait_time));
        }

        HashMap<String, String> dlinks = new HashMap<>();
        // Captures a variable name and its value without surrounding single quotes, e.g. "  var
        // captchaUrl = '/download/captcha';" gives captchaUrl mapped to "/download/captcha". A
        // later match of the same name overwrites the earlier one.
        pattern = "\\s+var\\s*(startTimerUrl|getDownloadUrl|captchaUrl|fid|secs)\\s*=\\s*\\'?(.*?)\\'?;";
        p = Pattern.compile(pattern);
        m = p.matcher(message);

        while (m.find()) {
            dlinks.put(m.group(1), m.group(2));
        }

        AppLogger.logError(String.valueOf(download.hash), "jsvars: " + dlinks);

        // Default paths apply when the page lacks the variable. A missing fid is formatted as
        // "null".
        String startTimerUrl = "/download/AjaxStartTimer";
        if (dlinks.get("startTimerUrl") != null) {
            startTimerUrl = dlinks.get("startTimerUrl");
        }
        String url = String.format("https://rapidgator.net%s?fid=%s", startTimerUrl, dlinks.get("fid"));
        // The headers present the call as an XMLHttpRequest made from the file page.
        request = new Request.Builder().url(url).addHeader("Referer", download.url)
                .addHeader("X-Requested-With", "XMLHttpRequest").build();
        message = fetchPage(context, url);
        try {
            // Gson needs this token to build a HashMap<String, String> from the JSON.
            Type hmsType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            // 180 seconds is used when the reply does not parse or has no secs. Parsed keys such
            // as sid and secs overwrite the page values in dlinks.
            String wait_time = "180";
            try {
                dlinks.putAll(new Gson().fromJson(message, hmsType));
                String secs = dlinks.get("secs");
                AppLogger.logError(String.valueOf(download.hash), "secs: " + secs);
                if (secs != null) {
                    wait_time = secs;
                }
            } catch (Exception ignore) {
            }
            waitBeforeRetry(context, wait_time);

            String getDownloadUrl = "/download/AjaxGetDownloadLink";
            if (dlinks.get("getDownloadUrl") != null) {
                getDownloadUrl = dlinks.get("getDownloadUrl");
            }
            String sid = dlinks.get("sid");
            AppLogger.logError(String.valueOf(download.hash), "sid: " + sid);
            url = String.format("https://rapidgator.net%s?sid=%s", getDownloadUrl, sid);

            request = new Request.Builder().url(url).addHeader("Referer", download.url)
                    .addHeader("X-Requested-With", "XMLHttpRequest").build();
            message = fetchPage(context, url);
            // Not guarded by its own catch, so unparsable JSON goes to the outer catch and
            // "Illegal response from the server".
            dlinks.putAll(new Gson().fromJson(message, hmsType));

            // An error state with a non-empty code fails the download with that code; an empty
            // code goes on to the captcha step.
            if (Objects.equals(dlinks.get("state"), "error")) {
                message = dlinks.get("code");
                if (message != null && !message.isEmpty()) {
                    worker.markFailed(message);
                    return;
                }
            }

            String captchaUrl = "/download/captcha";
            if (dlinks.get("captchaUrl") != null) {
                captchaUrl = dlinks.get("captchaUrl");
            }
            url = String.format("https://rapidgator.net%s", captchaUrl);
            request = new Request.Builder().url(url).addHeader("Referer", download.url).build();
            // Stored in the field so that a captcha retry can reuse the page.
            captchaPage = fetchPage(context, url);
            // The captcha page may already hold the final link, and then no captcha is shown.
            message = download.getRealURL(captchaPage);
            if (!message.isEmpty()) {
                worker.referer = url;
                worker.resolvePage = false;
                worker.dispatchDownload(message, true);
            } else {
                // A null class means no known captcha type was found on the page.
                captchaActivityClass = CaptchaActivity.getCaptchaClassFor(captchaPage);
                if (captchaActivityClass != null) {
                    HashMap<String, String> inputs = new HashMap<>();
                    startCaptchaActivity(context, captchaActivityClass, captchaPage, url, inputs);
                    try {
                        AppLogger.logError(String.valueOf(download.hash), "latch await (" +
                                latch.getCount() + ")");
                        // Blocks until verifyCaptcha reaches an outcome other than a retry.
                        latch.await();
                    } catch (InterruptedException e) {
                        AppLogger.logError("manageDownload", "InterruptedException " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    worker.markFailed(context.getString(R.string.captcha_pattern_not_found));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            worker.markFailed("Illegal response from the server");
        }
    }
}
