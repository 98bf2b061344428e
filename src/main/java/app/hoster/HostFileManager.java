/*
 * Base download driver for file hosters. It holds one OkHttp client, a persistent cookie jar, a
 * template request and the current referer, all created lazily by initClient and shared by every
 * fetch. executeDownload GETs the download URL and passes the response to handleResponse, which
 * dispatches a direct link, fails, or waits the page's countdown and calls sendToken. sendToken
 * posts the site's form and feeds its response back into handleResponse, so the two loop until a
 * link or a failure. Captcha pages are shown in an activity whose reply comes back through the
 * static captchaHandler to solveCaptcha, which subclasses override.
 */
package app.hoster;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Data;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.solmeto.downmanager.Download;
import com.solmeto.downmanager.DownloadWorker;
import com.solmeto.downmanager.MainActivity;
import com.solmeto.downmanager.R;
import com.solmeto.downmanager.captcha.ReCaptchaActivity;
import com.solmeto.downmanager.DownloadStateHub;
import com.solmeto.downmanager.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class HostFileManager {
    /**
     * Static, so each constructed manager replaces the previous handler; only the newest instance
     * receives captcha replies, and only for a URL equal to its captchaUrl.
     */
    public static Handler captchaHandler;
    /**
     * Final URL of the last successful postForm, after redirects.
     */
    protected String responseUrl;
    protected Download download;
    protected DownloadWorker worker;
    /**
     * Referer sent by fetchPage and postForm; each of them then sets it to the URL just requested,
     * so successive pages chain their referers.
     */
    protected String referer;
    /**
     * Template request whose URL and headers every fetch copies; initClient sets it once, while it
     * is null.
     */
    protected Request request;
    protected OkHttpClient httpClient;
    protected ClearableCookieJar cookieJar;
    /**
     * URL of the page shown in the captcha activity, matched against the URL carried in the
     * handler's reply.
     */
    protected String captchaUrl;

    public HostFileManager(final Context context) {
        // Replies arrive on the main looper as a Bundle holding the submitted form inputs and the
        // page URL; returning false leaves a message for another URL unhandled.
        captchaHandler = new Handler(Looper.getMainLooper(), msg -> {
            Bundle data = msg.getData();
            final HashMap<String, String> inputs = (HashMap<String, String>) data.getSerializable("captcha_output_inputs");
            final String url = data.getString("captcha_output_url");
            if (Objects.equals(url, captchaUrl)) {
                AppLogger.logError(String.valueOf(download.hash), "Receive from captcha url: " + url);
                solveCaptcha(context, url, inputs);
                return true;
            } else {
                AppLogger.logError(String.valueOf(download.hash), "Receive from captcha, not for me: " + captchaUrl + " <> " + url);
                return false;
            }
        }); // set a Callback
    }

    /**
     * Format is "name:value,name:value". Entries that do not split into exactly two parts on ':'
     * are logged and skipped, so a value containing ':' is dropped. Example: "Accept:
     * text/html,X-A:1" gives two fields.
     */
    private FormBody.Builder buildForm(final String element_string) {
        final FormBody.Builder formBuilder = new FormBody.Builder();
        // An empty string splits into one empty element, which is logged as invalid, so the
        // builder comes back with no fields.
        for (String element : element_string.split(",")) {
            String[] vars = element.split(":");

            if (vars.length == 2) {
                formBuilder.add(vars[0].trim(), vars[1].trim());
            } else {
                AppLogger.logError(String.valueOf(download.hash), "Invalid element: " + element);
            }
        }
        return formBuilder;
    }

    /**
     * sendToken is a post for a real download url with a form field
     * token returned from a dynamic page (token can be anything)
     *
     * @param context Download context
     * @param value token
     * @param pageURL page url
     * @return boolean result
     */
    private boolean sendToken(final Context context, final String value, final String pageURL) {
        try {
            // A null token only logs and returns false; the worker is not marked failed.
            if (value == null) {
                AppLogger.logError(String.valueOf(download.hash), "Token is null");
            } else {
                AppLogger.logError(String.valueOf(download.hash), "sendToken for: " + pageURL);
                initClient(context, pageURL);

                // initClient builds request only when it is null, so this copy keeps the URL
                // request already holds; pageURL matters only on the very first call.
                Request.Builder tmp_request = request.newBuilder();
                FormBody formBody = null;
                // Sites with a configured token field name get a POST of their fixed name:value
                // pairs plus the token when it is non-empty; otherwise the copy is sent without a
                // form body.
                if (!MainActivity.downloadSites.get(download.dl_site_index).getName_token().isEmpty()) {
                    final FormBody.Builder formBuilder = buildForm(MainActivity.downloadSites.get(download.dl_site_index)
                        .getAdditional_NamesValues());
                    if (!value.isEmpty()) {
                        formBuilder.add(MainActivity.downloadSites.get(download.dl_site_index)
                            .getName_token(), value);
                    }
                    formBody = formBuilder.build();
                }
                if (formBody != null) {
                    tmp_request.post(formBody);
                }
                try (Response response = httpClient.newCall(tmp_request.build()).execute()) {
                    if (response.isSuccessful()) {
                        // Feeds the answer back into handleResponse, which may wait again and call
                        // sendToken again, so the two recurse until a link is dispatched or the
                        // worker is failed.
                        handleResponse(context, response);
                    } else {
                        AppLogger.logError(String.valueOf(download.hash), "Bad url, code: " + response.code());
                        if (worker != null) {
                            worker.markFailed(context.getString(R.string.bad_url) + ", " +
                                    context.getString(R.string.result_code) + " " +
                                    response.code());
                        }
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("HostFileManager", e.getMessage());
            if (worker != null) worker.markFailed(e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Entry point: stores worker and download for every later call, then issues the first GET.
     * When request is already set on this instance, its URL is used instead of download.url.
     */
    public void executeDownload(Context context, DownloadWorker worker, Download download) {
        try {
            this.worker = worker;
            this.download = download;

            if (this.request == null) {
                initClient(context, download.url);
            }

            Request.Builder rq = request.newBuilder();
            rq.get();

            try (Response response = httpClient.newCall(rq.build()).execute()) {
                if (response.isSuccessful()) {
                    handleResponse(context.getApplicationContext(), response);
                } else {
                    AppLogger.logError(String.valueOf(download.hash), "Response code: " + response.code());
                    worker.markFailed(context.getString(R.string.bad_url) + ", " +
                            context.getString(R.string.result_code) + " " + response.code());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("ExecuteDownload", e.getMessage());
            String message = e.getMessage();
            // Exception messages containing "Chain validation failed" are prefixed with the
            // wrong_date text; any other exception passes its localized message unchanged.
            String error = (message != null && message.contains("Chain validation failed")) ?
                    context.getString(R.string.wrong_date) + ": " + e.getLocalizedMessage() :
                    e.getLocalizedMessage();
            worker.markFailed(error);
        }
    }

    /**
     * The default ignores the reply and returns an empty string; subclasses that show a captcha
     * override it to submit the inputs.
     */
    public String solveCaptcha(Context context, String url, HashMap<String, String> inputs) {
        return "";
    }

    /**
     * GETs pageURL with the current referer and returns the body, or an empty string on a non-2xx
     * code or any exception, so callers cannot tell a failure from an empty page.
     */
    protected String fetchPage(Context context, String pageURL) {
        initClient(context, pageURL);

        Request.Builder rq = request.newBuilder()
                .addHeader("Referer", referer)
                .url(pageURL);
        rq.get();
        // Set before the call, so the next request names this page as referer even if this one
        // fails.
        referer = pageURL;
        try (Response response = httpClient.newCall(rq.build()).execute()) {
            if (response.isSuccessful()) {
                return Objects.requireNonNull(response.body()).string();
            } else {
                AppLogger.logError("RECAPTCHA", "Response code: " + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Decides the next step from a page. A real URL is dispatched. A page with neither a token nor
     * a countdown fails as premium-only or unknown. Otherwise the waiting time is published, the
     * thread waits and sendToken posts the token to download.url.
     */
    protected void handleResponse(Context context, Response response) {
        try {
            // Site rules and downloads live in static lists on MainActivity, loaded here when the
            // process started without them.
            if (MainActivity.downloads == null) {
                MainActivity.loadDownloads(context);
            }
            if (MainActivity.downloadSites == null) {
                MainActivity.loadDownloadSites(context);
            }

            int wTime;
            String token = "";
            String body = Objects.requireNonNull(response.body()).string();
            AppLogger.logDebug("CM", "size: " + body.length());
            if (response.isSuccessful()) {
                String downloadURL = download.getRealURL(body);

                if (!downloadURL.isEmpty()) {
                    if (worker != null) {
                        worker.dispatchDownload(downloadURL, false);
                    } else {
                        AppLogger.logError("HFM", "Should not be there anymore: worker is null !!");
                        // Key data for download
                        final Data input = new Data.Builder()
                                .putInt("current_dl_hash", download.hash)
                                .putString("current_dl_url", downloadURL)
                                .build();

                        // build the job Work request and give it a tag same as our hash
                        final OneTimeWorkRequest dlRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                                .addTag(String.valueOf(download.hash))
                                .setInputData(input)
                                .build();

                        // queue the work

                        if (MainActivity.useWorkEnqueue) {
                            WorkManager.getInstance(context).enqueue(dlRequest);
                        } else {
                            // REPLACE on the job group name cancels any pending work of that group
                            // before this request is enqueued.
                            WorkManager.getInstance(context).beginUniqueWork(download.getJobGroupName(), ExistingWorkPolicy.REPLACE, dlRequest).enqueue();
                        }
                    }
                    return;
                } else {
                    token = download.getToken(body);
                    String remainingTime = download.getRemainingTime(body);

                    if (token.isEmpty() && remainingTime.isEmpty()) {
                        if (download.isPremium(body)) {
                            if (worker != null) {
                                worker.markFailed(context.getString(R.string.premium_only));
                            }
                        } else {
                            if (worker != null) {
                                worker.markFailed(context.getString(R.string.unknown_error));
                            }
                        }
                        return;
                    }

                    // The wait is treated as milliseconds, as the /1000 in the log line shows;
                    // waitUntil is the wall-clock end of the wait, stored on the worker as a
                    // string.
                    wTime = download.getWaitingTime(remainingTime);
                    if (worker != null) {
                        long waitUntil = System.currentTimeMillis() + wTime;
                        worker.setWaitingTime(String.valueOf(waitUntil));
                        DownloadStateHub.getInstance().setMessage(String.valueOf(wTime));
                    }
                }
            } else {
                AppLogger.logError(String.valueOf(download.hash), "Response code: " + response.code());
                // A non-2xx response waits a fixed 62000 ms, logged as "Wait 62s (1mn)", before
                // sendToken runs with an empty token.
                wTime = 62000;
            }

            AppLogger.logError(String.valueOf(download.hash), "Wait "+wTime / 1000 + "s (" + (wTime / 1000 / 60) + "mn)");

            if (wTime > 0) {
                if (worker != null) {
                    worker.setForegroundAsync(worker.createForegroundInfo(download.fileName.substring(0, Math.min(50, download.fileName.length()))
                            + " " + context.getString(R.string.notification_wait)));

                    // Object.wait requires holding the worker's monitor; a notify on the worker
                    // ends the wait early, and the timeout covers the normal case. Without a
                    // worker the thread just sleeps.
                    synchronized (worker) {
                        worker.wait(wTime);
                    }
                } else {
                    Thread.sleep(wTime);
                }
            }

            // token is empty here when only a countdown was found, and sendToken then posts the
            // site's fixed fields without a token field.
            sendToken(context, token, download.url);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("onOKHttpResponse", e.getMessage());
            if (worker != null) worker.markFailed(e.getLocalizedMessage());
        }
    }

    /**
     * POSTs the inputs as a url-encoded form, with the current referer replacing any earlier one.
     * Returns the body on success and an empty string otherwise, failing the worker on a non-2xx
     * code but not on an exception.
     */
    protected String postForm(Context context, String url, HashMap<String, String> inputs) {
        try {
            initClient(context, url);

            AppLogger.logError(String.valueOf(download.hash), "POST url: " + url);
            Request.Builder rq = request.newBuilder().header("Referer", referer).url(url);
            FormBody.Builder s = new FormBody.Builder();

            for (Map.Entry<String, String> entry : inputs.entrySet()) {
                AppLogger.logError(String.valueOf(download.hash), "POST entry: " + entry.getKey() + ": " + entry.getValue());
                s.add(entry.getKey(), entry.getValue());
            }
            rq.post(s.build());

            // Updated before the call, so it changes even when the post fails.
            referer = url;

            try (Response response = httpClient.newCall(rq.build()).execute()) {
                if (response.isSuccessful()) {
                    // Redirects are followed, so this is the URL of the last hop, which may differ
                    // from url.
                    responseUrl = response.request().url().toString();
                    AppLogger.logError(String.valueOf(download.hash), "isSuccessful: " + response.code());
                    return Objects.requireNonNull(response.body()).string();
                } else {
                    AppLogger.logError(String.valueOf(download.hash), "Bad url, code: " + response.code());
                    if (worker != null) {
                        worker.markFailed(context.getString(R.string.bad_url) + ", " +
                                context.getString(R.string.result_code) + " " +
                                response.code());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Lazily builds the shared cookie jar, client and template request. Later calls with another
     * URL change none of them, so the first pageURL fixes the template's URL and the language
     * cookies' domain.
     */
    protected void initClient(Context context, String pageURL) {
        if (cookieJar == null) {
            // Cookies are persisted through SharedPreferences, so they outlive this instance.
            cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        }

        if (httpClient == null) {
            // Connect and read time out after five seconds; redirects are followed, so a host that
            // bounces to another page still yields a body.
            httpClient = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .build();
        }

        if (request == null) {
            request = new Request.Builder().url(pageURL).build();

            // Set lang to english
            HttpUrl url = HttpUrl.parse(pageURL);
            // HttpUrl.parse returns null for a URL it cannot parse, which makes this line throw
            // NullPointerException to the caller.
            String domain = Objects.requireNonNull(url).host();
            List<Cookie> mCookies = new ArrayList<>();
            Cookie.Builder mCookieBuilder = new Cookie.Builder();
            // The same builder is reused, so the second cookie overrides name and value but keeps
            // the host as its domain.
            mCookies.add(mCookieBuilder.name("LG")
                    .value("en")
                    .domain(domain)
                    .build());
            mCookies.add(mCookieBuilder.name("lang")
                    .value("english")
                    .domain(domain)
                    .build());
            httpClient.cookieJar().saveFromResponse(HttpUrl.parse(pageURL), mCookies);

            referer = pageURL;
        }
    }

    protected void startCaptchaActivity(final Context context, Class<?> cls, final String pageBody, final String pageURL, final HashMap<String, String> inputs) {
        // Set before the activity starts, so the handler can match the reply's URL.
        captchaUrl = pageURL;
        final Intent intent = new Intent(context, cls);
        intent.putExtra("captcha_input_data", pageBody);
        intent.putExtra("captcha_input_url", pageURL);
        intent.putExtra("captcha_input_inputs", inputs);
        // Needed to start an activity from a context that is not an activity, such as the one
        // passed from the worker.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    protected void startReCaptchaActivity(Context context, String pageBody, String pageURL, HashMap<String, String> inputs) {
        startCaptchaActivity(context, ReCaptchaActivity.class, pageBody, pageURL, inputs);
    }

    /**
     * Returns true only after actually waiting a positive time. An empty remainingTime, a
     * non-positive wait or any exception, including an interruption, returns false, which
     * HitfileManager uses to decide whether to refetch the page.
     */
    protected boolean waitBeforeRetry(Context context, String remainingTime) {
        try {
            if (!remainingTime.isEmpty()) {
                int wTime = download.getWaitingTime(remainingTime);

                if (worker != null) {
                    long waitUntil = System.currentTimeMillis() + wTime;
                    worker.setWaitingTime(String.valueOf(waitUntil));
                    DownloadStateHub.getInstance().setMessage(String.valueOf(wTime));
                }

                if (wTime > 0) {
                    if (worker != null) {
                        worker.setForegroundAsync(worker.createForegroundInfo(download.fileName.substring(0, Math.min(50, download.fileName.length()))
                                + " " + context.getString(R.string.notification_wait)));

                        synchronized (worker) {
                            worker.wait(wTime);
                        }
                    } else {
                        Thread.sleep(wTime);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("waitBeforeRetry", e.getLocalizedMessage());
        }
        return false;
    }
}
