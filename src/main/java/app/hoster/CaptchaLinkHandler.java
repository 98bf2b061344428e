/*
 * Resolves a hoster page into a direct download link and hands it to the worker. handleResponse
 * reads the whole body and, on success, passes it to handlePage. When the page carries a reCAPTCHA
 * site key, handlePage derives the link with download.getRealURL, starts ReCaptchaActivity and
 * blocks on the latch until solveCaptcha opens it. Otherwise it takes the link from the page
 * script and resolves it against download.url. openLink then renames a placeholder "file.html"
 * download after the link and dispatches the link.
 */
package app.hoster;

import android.content.Context;

import com.solmeto.downmanager.AppLogger;
import com.solmeto.downmanager.MainActivity;
import com.solmeto.downmanager.captcha.ReCaptchaActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import okhttp3.Response;

public class CaptchaLinkHandler extends HostFileManager {
    /**
     * Count of one and never replaced, so only the first captcha wait blocks; any later
     * latch.await() returns at once.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    public CaptchaLinkHandler(Context context) {
        super(context);
    }

    /**
     * An empty link does nothing. For a download still named "file.html", the last URL path
     * segment, URL-decoded, becomes the file name, e.g. ".../d/My%20File.zip" gives "My File.zip".
     * The changed download is written back into MainActivity.downloads at its index.
     */
    private void openLink(Context context, String link) {
        if (!link.isEmpty()) {
            if (Objects.equals(download.fileName, "file.html")) {
                try {
                    int downloadPos = MainActivity.downloads.indexOf(download);
                    // String.split drops trailing empty strings, so a link ending in "/" yields
                    // the segment before the slash.
                    String fileName = link.split("/")[link.split("/").length - 1];
                    fileName = URLDecoder.decode(fileName, "UTF-8");
                    download.fileName = fileName;
                    AppLogger.logDebug("pyfilename", "New file name: " + fileName);
                    MainActivity.downloads.set(downloadPos, download);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    AppLogger.logError(String.valueOf(download.hash), "handle_free: " +
                            e.getLocalizedMessage());
                }
            }
        }

        // The link is only dispatched while a worker is attached.
        if (!link.isEmpty() && worker != null) {
            worker.dispatchDownload(link, true);
        }
    }

    /**
     * The captcha answer is only logged here. Opening the latch lets the thread waiting in
     * handlePage go on to openLink with the link it derived before the captcha; the returned
     * string is always empty.
     */
    @Override
    public String solveCaptcha(Context context, String captchaUrl, HashMap<String, String> inputs) {
        AppLogger.logError("CAPTCHA_RESPONSE", "URL: " + captchaUrl);
        for (Map.Entry<String, String> entry : inputs.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            AppLogger.logError("CAPTCHA_RESPONSE",
                    "entry: " + key + ": " + value);
        }

        latch.countDown();
        return "";
    }

    @Override
    protected void handleResponse(Context context, Response response) {
        try {
            // The body is read before the status check so its size is logged for error pages too;
            // a null body throws and lands in the catch below.
            String message = Objects.requireNonNull(response.body()).string();

            AppLogger.logDebug("CM", "size: " + message.length());
            if (response.isSuccessful()) {
                handlePage(context, message);
            } else {
                AppLogger.logError(String.valueOf(download.hash), "Response code: " + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("onOKHttpResponse", e.getMessage());
        }
    }

    protected void handlePage(Context context, String pageContent) {
        String link = "";
        //check anti-captcha
        String captchaKey = ReCaptchaActivity.parseSiteKey(pageContent);
        // With a key found, the link is computed now from the page, and openLink uses it only
        // after the latch opens.
        if (!captchaKey.isEmpty()) {
            AppLogger.logError(String.valueOf(download.hash), "WARNING TO DEBUG: " +
                    "Key found: " + captchaKey);

            link = download.getRealURL(pageContent);
            HashMap<String, String> inputs = new HashMap<>();
            startReCaptchaActivity(context, pageContent, link, inputs);

            try {
                AppLogger.logError("latch", "await");
                // Blocks the calling thread until solveCaptcha runs; on interruption this is
                // logged and openLink still runs.
                latch.await();
            } catch (InterruptedException e) {
                AppLogger.logError("manageDownload", "InterruptedException " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            String temp = HosterUtils.extractScriptDlLink(context, pageContent);
            temp = HosterUtils.fixUrl(temp, download.url);
            AppLogger.logError(String.valueOf(download.hash), "URL: " + temp);

            if (temp.contains(".com/pd/")) {
                AppLogger.logError("link", "replace .com/pd/");
                temp = temp.replace(".com/pd/", ".com/d/");
            }

            link = temp;
        }
        openLink(context, link);
    }
}
