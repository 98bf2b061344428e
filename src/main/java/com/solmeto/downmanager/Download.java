/*
 * Models one download and extracts its details from a host's HTML page, using the regex patterns
 * and settings of the DownloadSite at dl_site_index in MainActivity's shared site list. parseURL
 * picks that index by matching the URL against each site pattern; every extractor and the handler
 * choice in getHostFileManager then read the entry at that index. parseFileNameAndSize fetches the
 * page with OkHttp and stores the title and size, either synchronously on a worker thread or later
 * in a callback when called from the main thread. Empty patterns make the extractors return an
 * empty string or a neutral boolean.
 */
package com.solmeto.downmanager;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;

import androidx.annotation.Keep;

import app.hoster.CaptchaLinkHandler;
import app.hoster.FormHoster;
import app.hoster.HitfileManager;
import app.hoster.HostFileManager;
import app.hoster.NitroflareHoster;
import app.hoster.RapidgatorHandler;
import app.hoster.TurbobitHandler;
import app.hoster.UploadgigHandler;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.firebase.database.IgnoreExtraProperties;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import com.google.gson.annotations.SerializedName;

@Keep
@IgnoreExtraProperties
public class Download implements Serializable {
    @SerializedName("size")
    public String size;
    @SerializedName("url")
    public String url;
    @SerializedName("icon_url")
    public String icon_url;
    @SerializedName("status")
    public DownloadStatus status = DownloadStatus.PENDING;
    @SerializedName("dl_site_index")
    public int dl_site_index = 0;
    @SerializedName("progress")
    public int progress = 0;
    /**
     * Direct link extracted from a host page. An empty value makes getURL return url instead.
     */
    @SerializedName("realURL")
    public String realURL = "";
    /**
     * Holds either a number of seconds, read by displayTime, or a text reason, returned by
     * getReason.
     */
    @SerializedName("waitingTime")
    public String waitingTime = "";
    /**
     * Identity hash taken at construction. It is the download's key for equals, log tags and the
     * database child path.
     */
    @SerializedName("hash")
    public int hash = System.identityHashCode(this);
    /**
     * Transient, so both Java serialization and Gson skip the timer.
     */
    public transient CountDownTimer countDownTimer = null;
    @SerializedName("fileName")
    public String fileName = "";

    Download() {
        url = "";
        icon_url = "";
    }

    /**
     * True only for plain decimal numbers: for example "12" and "3.5" pass, while "3." and "-1" do
     * not.
     */
    public boolean displayTime() {
        return !waitingTime.isEmpty() && waitingTime.matches("\\d+(?:\\.\\d+)?");
    }

    @Override
    public boolean equals(Object obj) {
        // Two downloads are equal when their hash fields match, whatever their other fields hold.
        Download download = (Download) obj;
        return download != null && hash == download.hash;
    }

    /**
     * Chooses the handler class by comparing the site's name with fixed strings, checked in order.
     * Any other name gets the base HostFileManager.
     */
    public HostFileManager getHostFileManager(Context context) {
        if (Objects.equals(MainActivity.downloadSites.get(dl_site_index).getName(), "ZIPPYSHARE")) {
            return new CaptchaLinkHandler(context);
        }
        if (Objects.equals(MainActivity.downloadSites.get(dl_site_index).getName(), "HITFILE")) {
            return new HitfileManager(context);
        }
        if (Objects.equals(MainActivity.downloadSites.get(dl_site_index).getName(), "UPLOADGIG")) {
            return new UploadgigHandler(context);
        }
        if (Objects.equals(MainActivity.downloadSites.get(dl_site_index).getName(), "TURBOBIT")) {
            return new TurbobitHandler(context);
        }
        if (Objects.equals(MainActivity.downloadSites.get(dl_site_index).getName(), "RAPIDGATOR")) {
            return new RapidgatorHandler(context);
        }
        if (Objects.equals(MainActivity.downloadSites.get(dl_site_index).getName(), "NITROFLARE")) {
            return new NitroflareHoster(context);
        }
        if (Objects.equals(MainActivity.downloadSites.get(dl_site_index).getName(), "KATFILE")) {
            return new FormHoster(context);
        }
        return new HostFileManager(context);
    }

    public String getIconURL() {
        // The download URL is appended as is, without URL-encoding.
        return "https://www.google.com/s2/favicons?sz=64&domain_url=" + this.url;
    }

    public String getJobGroupName() {
        // One group per site index, for example index 3 gives "download_group3".
        return "download_group" + dl_site_index;
    }

    /**
     * Returns the first match of the site's real-link pattern in the page, or "" when the pattern
     * is empty, nothing matches or the pattern fails to compile.
     */
    public String getRealURL(String htmlPage) {
        try {
            String real_pattern_url = MainActivity.downloadSites.get(dl_site_index).getReal_pattern_url();
            if (real_pattern_url.isEmpty()) {
                return "";
            }
            Matcher matcher = Pattern.compile(real_pattern_url).matcher(htmlPage);
            if (matcher.find()) {
                String name = MainActivity.downloadSites.get(dl_site_index).getName();
                // With at least one capture group the result is group 1; otherwise it is the whole
                // match.
                if (matcher.groupCount() > 0) {
                    AppLogger.logError(String.valueOf(hash), name + ": getRealURL: " + matcher.group(1));
                    return matcher.group(1);
                }
                AppLogger.logError(String.valueOf(hash), name + ": getRealURL: " + matcher.group());
                return matcher.group();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(String.valueOf(hash), e.getLocalizedMessage());
        }
        AppLogger.logError(String.valueOf(hash), "getRealURL: Not real url");
        return "";
    }

    /**
     * Inverse of displayTime: returns waitingTime only when it is non-numeric text, so a seconds
     * count or null gives "".
     */
    public String getReason() {
        if (waitingTime == null || waitingTime.isEmpty() || waitingTime.matches("\\d+(?:\\.\\d+)?")) {
            return "";
        } else {
            return waitingTime;
        }
    }

    /**
     * Returns capture group 1 of the site's remaining-time pattern. A pattern without a group
     * throws inside the try block and yields "".
     */
    public String getRemainingTime(String htmlPage) {
        try {
            String remaining_time_pattern = MainActivity.downloadSites.get(dl_site_index).getRemaining_time_pattern();
            if (remaining_time_pattern.isEmpty()) {
                return "";
            }
            Matcher matcher = Pattern.compile(remaining_time_pattern).matcher(htmlPage);
            if (matcher.find()) {
                String name = MainActivity.downloadSites.get(dl_site_index).getName();
                AppLogger.logError(String.valueOf(hash), name + ": getRemainingTime: " + matcher.group(1));
                return matcher.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("Download", "getRemainingTime: " + e.getMessage());
            return "";
        }
        return "";
    }

    public String getSize(String htmlPage) {
        String sizeText = "";
        // Matcher.group(String) needs API 26, so on older versions no size is extracted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String size_pattern = MainActivity.downloadSites.get(dl_site_index).getSize_pattern();
            if (size_pattern.isEmpty()) {
                return sizeText;
            }
            Matcher matcher = Pattern.compile(size_pattern).matcher(htmlPage);
            if (matcher.find()) {
                // The size pattern must define named groups S and U, or group(String) throws.
                String number = matcher.group("S");
                String unit = matcher.group("U");
                // With a number but no unit the number stands alone. If the number itself is
                // missing, sizeText becomes null, is logged as not found and is returned as null.
                // Example: S "12.5" and U "MB" give "12.5 MB".
                if ((number == null || number.isEmpty()) || (unit == null || unit.isEmpty())) {
                    sizeText = number;
                } else {
                    sizeText = number + " " + unit;
                }
                String name = MainActivity.downloadSites.get(dl_site_index).getName();
                AppLogger.logError(String.valueOf(hash), name + ": getSize: " + sizeText);
            }
        }
        if (sizeText == null || sizeText.isEmpty()) {
            AppLogger.logError(String.valueOf(hash), "getSize: Size not found !");
        }
        return sizeText;
    }

    /**
     * Returns capture group 1 of the title pattern, with HTML entities decoded and then
     * URL-decoded, or "" when there is no pattern or no match.
     */
    public String getTitle(String htmlPage) {
        String title = "";
        String title_pattern = MainActivity.downloadSites.get(dl_site_index).getTitle_pattern();
        if (title_pattern.isEmpty()) {
            return title;
        }
        Matcher matcher = Pattern.compile(title_pattern).matcher(htmlPage);
        if (matcher.find()) {
            title = String.valueOf(Html.fromHtml(matcher.group(1), 0));
            try {
                // For example "My%20File+1" becomes "My File 1", because "+" also decodes to a
                // space. If decoding fails, the HTML-decoded text is kept.
                title = URLDecoder.decode(title, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                AppLogger.logError(String.valueOf(hash), e.getLocalizedMessage());
            }
            String name = MainActivity.downloadSites.get(dl_site_index).getName();
            AppLogger.logError(String.valueOf(hash), name + ": getTitle: " + title);
        }
        if (title == null || title.isEmpty()) {
            AppLogger.logError(String.valueOf(hash), "getTitle: File name not found !");
        }
        return title;
    }

    /**
     * Returns capture group 1 of the site's token pattern. A pattern without a group throws to the
     * caller, since no exception is caught here.
     */
    public String getToken(String htmlPage) {
        String token = "";
        String token_pattern = MainActivity.downloadSites.get(dl_site_index).getToken_pattern();
        AppLogger.logError(String.valueOf(hash), "getToken dl_site_index: " + dl_site_index);
        AppLogger.logError(String.valueOf(hash), "getToken pattern: " + token_pattern);
        if (token_pattern.isEmpty()) {
            return token;
        }
        String name = MainActivity.downloadSites.get(dl_site_index).getName();
        Matcher matcher = Pattern.compile(token_pattern).matcher(htmlPage);
        if (matcher.find()) {
            AppLogger.logError(String.valueOf(hash), name + ": getToken: " + matcher.group(1));
            token = matcher.group(1);
        }
        // A captured value exactly equal to this literal is reported as an empty token.
        if (Objects.equals(token, "' type=")) {
            AppLogger.logError(String.valueOf(hash), name + ": getToken: Token empty !");
            return "";
        }
        return token;
    }

    /**
     * Prefers the extracted direct link and falls back to the page URL when realURL is null or
     * empty.
     */
    public String getURL() {
        if (realURL == null || realURL.isEmpty()) {
            return url;
        }
        return realURL;
    }

    /**
     * Returns milliseconds. An empty or unparsable input gives 2000.
     */
    public int getWaitingTime(String remainingTime) {
        if (remainingTime.isEmpty()) {
            return 2000;
        }
        try {
            // seconds, or minutes when time_format is not 0; two extra seconds are added
            double seconds = MainActivity.downloadSites.get(dl_site_index).getTime_format() == 0 ? Double.parseDouble(remainingTime) : Double.parseDouble(remainingTime) * 60.0d;
            return (int) ((seconds + 2.0d) * 1000.0d);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("Download", "getWaitingTime: " + e.getMessage());
            return 2000;
        }
    }

    public boolean hasSpecific_title() {
        return !MainActivity.downloadSites.get(dl_site_index).getTitle_pattern().isEmpty();
    }

    public boolean isFileCanBeRead() {
        if (!fileName.isEmpty()) {
            // The file is looked up by name in the public Downloads directory. An empty name
            // returns false without checking the disk.
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).canRead();
        }
        return false;
    }

    public boolean isFileExist() {
        if (!fileName.isEmpty()) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).exists();
        }
        return false;
    }

    /**
     * A plain substring check of the page for the site's premium message. An empty message is
     * never treated as found.
     */
    public boolean isPremium(String htmlPage) {
        String premium_message = MainActivity.downloadSites.get(dl_site_index).getPremium_message();
        if (premium_message.isEmpty()) {
            return false;
        }
        return htmlPage.contains(premium_message);
    }

    /**
     * True when the site has no link pattern, or when that pattern no longer occurs anywhere in
     * the page.
     */
    public boolean isRealURL(String htmlPage) {
        String pattern_url = MainActivity.downloadSites.get(dl_site_index).getPattern_url();
        if (pattern_url.isEmpty()) {
            return true;
        }
        return !Pattern.compile(pattern_url).matcher(htmlPage).find();
    }

    /**
     * Depends only on whether the site entry at dl_site_index is disabled, so it is accurate only
     * after parseURL has set the index.
     */
    public boolean isSupportedURL() {
        return !MainActivity.downloadSites.get(dl_site_index).isDisable();
    }

    /**
     * Without a title pattern nothing is fetched. fileName and size change only when a non-empty
     * title is found, and the title is sanitised first. Invalid URLs throw and are caught by the
     * outer catch block.
     */
    public void parseFileNameAndSize() {
        AppLogger.logError(String.valueOf(hash), "getFileTitle url: " + url);
        try {
            if (!hasSpecific_title()) {
                AppLogger.logError(String.valueOf(hash), "Pattern not found");
                return;
            }
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .cookieJar(new CookieJar() {
                        // Cookies are stored per host, not per domain or path.
                        private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

                        @Override
                        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                            // Cookies are kept per host() key of the URL. A later save for the same
                            // key replaces the earlier list, and an unknown key yields an empty
                            // list.
                            this.cookieStore.put(httpUrl.host(), list);
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                            List<Cookie> list = this.cookieStore.get(httpUrl.host());
                            return list != null ? list : new ArrayList<>();
                        }
                    })
                    .build();
            Request request = new Request.Builder()
                    .header("Accept-Language", "en-US,en;q=0.9")
                    .url(url)
                    .build();
            // Seeds an "LG" cookie with the value "en" for the URL's host before the call, so it
            // goes out with the request together with the Accept-Language header.
            client.cookieJar().saveFromResponse(HttpUrl.parse(url), new ArrayList<Cookie>() {
                {
                    add(new Cookie.Builder()
                            .name("LG")
                            .value("en")
                            .domain(HttpUrl.parse(url).host())
                            .build());
                }
            });
            // OkHttp's blocking execute cannot run on the main thread. From a worker the fields
            // are set before this method returns, and try-with-resources closes the response.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        assert response.body() != null;
                        String html = response.body().string();
                        String title = getTitle(html);
                        String size = getSize(html);
                        if (title != null && !title.isEmpty()) {
                            fileName = DlActivity.sanitizeFileName(title);
                            this.size = size;
                        }
                    } else {
                        AppLogger.logError(String.valueOf(hash), "getFileTitle, code: " + response.code());
                    }
                }
                return;
            }
            // On the main thread the call is queued instead, and fileName and size are updated
            // later on an OkHttp thread. Callers reading them right after return still see the old
            // values.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(okhttp3.Call call, Response response) {
                    try {
                        if (response.isSuccessful()) {
                            assert response.body() != null;
                            String html = response.body().string();
                            String title = getTitle(html);
                            String size = getSize(html);
                            if (title != null && !title.isEmpty()) {
                                fileName = DlActivity.sanitizeFileName(title);
                                Download.this.size = size;
                            }
                        } else {
                            AppLogger.logError(String.valueOf(hash), "getFileTitle onResponse, code: " + response.code());
                            response.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    AppLogger.logError(String.valueOf(hash), "getFileTitle onFailure: " + e.getLocalizedMessage());
                }
            });
        } catch (Exception e) {
            AppLogger.logError("getFileTitle", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Scans the sites in list order and skips index 0. The first site whose pattern occurs in the
     * URL sets dl_site_index; with no match it falls back to 0.
     */
    public void parseURL() {
        Iterator<DownloadSite> it = MainActivity.downloadSites.iterator();
        while (it.hasNext()) {
            DownloadSite site = it.next();
            if (site.getSite_index() != 0 && Pattern.compile(site.getPattern_url()).matcher(url).find()) {
                dl_site_index = site.getSite_index();
                AppLogger.logDebug("parseURL", "Found url: " + site.getName());
                // Only for site index 2, the URL is cut at the last "&af=": for example
                // "…?id=7&af=x" becomes "…?id=7".
                if (dl_site_index != 2 || !url.contains("&af=")) {
                    return;
                }
                url = url.substring(0, url.lastIndexOf("&af="));
                return;
            }
        }
        dl_site_index = 0;
    }

    /**
     * Lists and adapters show the download by its file name only.
     */
    @Override
    public String toString() {
        return fileName;
    }
}
