/*
 * Handles Turbobit free downloads on top of HitfileManager. handleFreeDownload takes the file id
 * from download.url and fetches the free-download page, then waits and fetches it again when a
 * remaining time is shown. handleCaptchaForm finds the captcha form and starts ReCaptchaActivity.
 * The thread then waits on the inherited pageLatch and reads the inherited responseBody, which
 * holds the reply to the captcha answer. From there a minLimit wait, the getLinkTimeout call and
 * the download/started page lead to the link that is dispatched.
 */
package app.hoster;

import android.content.Context;
import android.os.Build;

import com.solmeto.downmanager.AppLogger;
import com.solmeto.downmanager.R;
import com.solmeto.downmanager.captcha.ReCaptchaActivity;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

public class TurbobitHandler extends HitfileManager {
    public TurbobitHandler(Context context) {
        super(context);
    }

    private String getId() {
        String id = "";
        Matcher m;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String pattern = "https?://(?:(?:www|m)\\.)?(?:turbobit\\.net|turbobif\\.com|turbo?\\.(?:to|cc)|turb\\.pw)/(?:download/free/)?(?<ID>\\w+)";
            Pattern p = Pattern.compile(pattern);
            m = p.matcher(download.url);

            // find() allows trailing text such as a file name or query after the id.
            if (m.find()) {
                id = m.group("ID");
            }
        } else {
            // named groups need API 26, use a plain group here
            String pattern = "https?://(?:(?:www|m)\\.)?(?:turbobit\\.net|turbobif\\.com|turbo?\\.(?:to|cc)|turb\\.pw)/(?:download/free/)?(\\w+)";
            Pattern p = Pattern.compile(pattern);
            m = p.matcher(download.url);

            if (m.find()) {
                id = m.group(1);
            }
        }
        return id;
    }

    @Override
    protected void handleFreeDownload(Context context, String pageResponse) {
        String id = getId();
        // An empty id still produces a request, to the bare free-download path.
        String url = "https://turbobit.net/download/free/" + id;
        String pageContent = fetchPage(context, url);

        String remainingTime = download.getRemainingTime(pageContent);
        // A true result means a wait took place, so the page is fetched again to get its state
        // after the wait.
        if (waitBeforeRetry(context, remainingTime)) {
            pageContent = fetchPage(context, url);
        }

        // On false, any failure was already reported in handleCaptchaForm, or no worker is
        // attached.
        if (handleCaptchaForm(context, pageContent, url)) {
            try {
                AppLogger.logError(String.valueOf(download.hash), "latch await (" +
                        pageLatch.getCount() + ")");
                // pageLatch is released elsewhere when the captcha answer arrives. responseBody
                // must not be read before that.
                pageLatch.await();
            } catch (InterruptedException e) {
                AppLogger.logError("manageDownload", "InterruptedException " + e.getMessage());
                e.printStackTrace();
            }

            // minLimit holds a script expression; its evaluated value is the wait, e.g. "minLimit
            // : 60," waits "60".
            String pattern = "minLimit : (.+?),";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(responseBody);
            if (m.find()) {
                AppLogger.logError(String.valueOf(download.hash), "handle_free minLimit:" +
                        m.group(1));
                waitBeforeRetry(context, HosterUtils.evaluateScript(context, m.group(1), false));

                String timeoutUrl = "https://turbobit.net/download/getLinkTimeout/" + id;
                request = new Request.Builder().url(timeoutUrl).addHeader("Referer", url)
                        .addHeader("X-Requested-With", "XMLHttpRequest").build();
                responseBody = fetchPage(context, timeoutUrl);
                // The getLinkTimeout reply must point to /download/started/ before the started
                // page is fetched.
                if (responseBody.contains("/download/started/")) {
                    responseBody = fetchPage(context, "https://turbobit.net/download/started/" + id);
                    String link = download.getRealURL(responseBody);

                    if (!link.isEmpty()) {
                        // getRealURL returns a site-relative path here, so the host is prepended.
                        link = "https://turbobit.net" + link;
                        AppLogger.logError("link", link);
                        worker.referer = url;
                        worker.dispatchDownload(link, true);
                    } else if (worker != null) {
                        worker.markFailed(context.getString(R.string.link_url_not_found));
                    }
                } else {
                    worker.markFailed("download/started not found");
                    return;
                }
            } else {
                AppLogger.logError(String.valueOf(download.hash),
                        "handle_free: minLimit pattern not found");
                if (worker != null) {
                    worker.markFailed("minLimit pattern not found");
                }
            }
        }
    }

    /**
     * The empty branch lets the method go on when the form has inputs or when no worker is
     * attached; && binds before ||. Without a worker and without a form the method ends at the
     * last return without marking anything. A missing site key is only logged, and the activity is
     * still started with the form inputs.
     */
    @Override
    protected boolean handleCaptchaForm(Context context, String pageContent, String pageUrl) {
        //recaptcha2
        HashMap<String, String> recaptcha = HosterUtils.findFormInputs("id='form-captcha'", pageContent);
        if (recaptcha != null && !recaptcha.isEmpty() || worker == null) {

        } else {
            AppLogger.logError(String.valueOf(download.hash), "Captcha form not found");
            worker.markFailed(context.getString(R.string.file_not_found));
            return false;
        }

        if (recaptcha != null && recaptcha.size() > 0) {
            AppLogger.logError(String.valueOf(download.hash), "recaptcha2: " + recaptcha);
            String captchaKey = ReCaptchaActivity.parseSiteKey(pageContent);
            if (captchaKey.isEmpty()) {
                AppLogger.logError(String.valueOf(download.hash),
                        "check_key: Wrong ReCaptcha, try HCaptcha");
            }

            startReCaptchaActivity(context, pageContent, pageUrl, recaptcha);
            return true;
        } else if (worker != null) {
            worker.markFailed("Unknown captcha type");
        }
        return false;
    }
}
