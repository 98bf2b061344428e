/*
 * Robolectric tests that open each captcha screen (the plain image screen, the reCAPTCHA fallback
 * and web template, the hCaptcha template and Solve Media) with an Intent carrying the page HTML,
 * the page URL and the form inputs, then check the Bundle the screen hands to
 * HostFileManager.captchaHandler. An interceptor sends every HTTP call of the screen to a local
 * MockWebServer, which serves bodies per path from pages. Glide may only read its cache, so images
 * are never fetched, and the tests read the request Glide tagged on the image view. The handler
 * writes the shared result field, so a test resets it to null before waiting for the next answer.
 */
package com.solmeto.downmanager.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import app.hoster.HostFileManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.solmeto.downmanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CaptchaScreensTest {
    /**
     * Put into data-sitekey in the page; the tests expect it again in the fallback query and in
     * the loaded template.
     */
    static final String KEY = "6LabcdefAAAAAabcdefghijklmnopqrstuvwxyz0";
    /**
     * Never contacted: the interceptor in open moves every request, whatever its host, onto the
     * mock server.
     */
    static final String URL = "https://katfile.com/abcdefghijkl";
    private final MockWebServer server = new MockWebServer();
    /**
     * Request path to queued bodies. While more than one body is left, the first is removed and
     * served; the last is then served for every later request. The fallback list of two therefore
     * gives the challenge on the first request and the token page on the second and any later one.
     */
    private final Map<String, List<String>> pages = new HashMap<>();
    /**
     * Written on the main looper by the handler set in setUp; until(() -> result != null) waits
     * for it.
     */
    private Bundle result;

    @Before
    public void setUp() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                List<String> b = pages.get(r.getRequestUrl().encodedPath());
                // A list with one body is only read, never shortened, so an immutable List.of
                // works there. A path with no entry gets 404, and the reCAPTCHA template test
                // relies on that 404.
                return b == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(b.size() > 1 ? b.remove(0) : b.get(0));
            }
        });
        // Stores each message's Bundle in result and reports the message as handled.
        HostFileManager.captchaHandler = new Handler(Looper.getMainLooper(), m -> (result = m.getData()) != null);
        // With cache-only loading, Glide fails each load without touching the network, but the
        // view still carries the request, whose text the tests search for the image URL.
        Glide.init(RuntimeEnvironment.getApplication(), new GlideBuilder().setDefaultRequestOptions(new RequestOptions().onlyRetrieveFromCache(true)));
    }

    @After
    public void tearDown() {
        // Clears the Glide set up in setUp, so that each test starts with a fresh one.
        Glide.tearDown();
    }

    private <T extends CaptchaActivity> ActivityController<T> open(Class<T> cls, String page, String url, boolean image) {
        HashMap<String, String> inputs = new HashMap<>(Map.of("op", "download2"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("captcha_input_data", page)
                .putExtra("captcha_input_url", url).putExtra("captcha_input_inputs", inputs).putExtra("captcha_bitmap_url", image);
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        c.get().httpClient = new OkHttpClient.Builder().addInterceptor(ch -> ch.proceed(ch.request().newBuilder()
                .url(ch.request().url().newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build()).build())).build();
        return c.setup();
    }

    /**
     * Each round runs the main looper's pending messages, so posted callbacks and handler messages
     * happen, then sleeps 25 ms; after 400 failed checks, about ten seconds, the assertion fails
     * the test.
     */
    private void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; !ok.getAsBoolean(); i++) {
            assertTrue(i < 400);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Types text into the answer field and presses validate, then waits for the handler to get the
     * result.
     */
    private void answer(Activity a, String text) throws InterruptedException {
        ((EditText) a.findViewById(R.id.entry_text)).setText(text);
        a.findViewById(R.id.validate_button).performClick();
        until(() -> result != null);
    }

    private String image(CaptchaActivity a) {
        return String.valueOf(a.captchaImage.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }

    @Test
    public void imageScreenSendsTypedAnswerAndEmptyAnswerWhenClosed() throws Exception {
        String url = "https://nitroflare.com/plugins/cool-captcha/captcha.php";
        CaptchaActivity a = open(CaptchaActivity.class, "", url, true).get();
        // image is true here, so the screen loads the given URL itself as the captcha image.
        assertTrue(image(a).contains(url));
        answer(a, "x7k");
        assertEquals(url, result.getString("captcha_output_url"));
        // The typed answer is added to the given inputs under the name captcha.
        assertEquals(Map.of("op", "download2", "captcha", "x7k"), result.getSerializable("captcha_output_inputs"));
        assertTrue(a.isFinishing());
        // Cleared so that the wait below sees only the second screen's result.
        result = null;
        ActivityController<CaptchaActivity> c = open(CaptchaActivity.class, "", url, true);
        // Closing through this menu item and destroying the screen must still send a result, with
        // no inputs at all.
        shadowOf(c.get()).clickMenuItem(R.id.action_cart);
        c.destroy();
        until(() -> result != null);
        assertEquals(Map.of(), result.getSerializable("captcha_output_inputs"));
    }

    @Test
    public void reCaptchaFallbackImagePostsAnswerAndSendsToken() throws Exception {
        // First body: the challenge with hidden id CID, the prompt and the image link. Second
        // body: the page that holds the token, served for the posted answer.
        pages.put("/recaptcha/api/fallback", new ArrayList<>(Arrays.asList(
                "<input type=\"hidden\" name=\"c\" value=\"CID\"><label class=\"fbc-imageselect-message-text\">Select cars</label><img src=\"/recaptcha/api2/payload?c=CID\">",
                "<div class=\"fbc-verification-token\"><textarea dir=\"ltr\" readonly>TOKEN</textarea></div>")));
        ReCaptchaActivity a = open(ReCaptchaActivity.class, "<div data-sitekey=\"" + KEY + "\"></div>", URL, false).get();
        // The image URL is built on the Google host from the relative src, not on the mock server.
        until(() -> image(a).contains("http://www.google.com/recaptcha/api2/payload?c=CID"));
        // The web view stays hidden while the fallback form is in use.
        assertEquals(View.GONE, a.findViewById(R.id.web_view).getVisibility());
        answer(a, "1 4");
        assertEquals(URL, result.getString("captcha_output_url"));
        assertEquals(Map.of("op", "download2", "g-recaptcha-response", "TOKEN"), result.getSerializable("captcha_output_inputs"));
        // First request: a GET with the site key and an empty stoken.
        assertEquals("/recaptcha/api/fallback?k=" + KEY + "&stoken=", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // Second request: the form post, with the space in the answer encoded as +.
        assertEquals("c=CID&response=1+4", server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
    }

    @Test
    public void reCaptchaWithoutFallbackLoadsTemplateAndBridgeSendsToken() throws Exception {
        // No body is queued here, so the fallback request gets 404 and the screen loads its web
        // template instead.
        ReCaptchaActivity a = open(ReCaptchaActivity.class, "<div data-sitekey=\"" + KEY + "\"></div>", URL, false).get();
        WebView web = a.findViewById(R.id.web_view);
        until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The template is loaded with the download page as base URL.
        assertEquals(URL, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("data-sitekey=\"" + KEY + "\""));
        ((ReCaptchaActivity.BridgeWebViewClass) shadowOf(web).getJavascriptInterface("BridgeWebViewClass")).reCaptchaCallbackInAndroid("tok");
        until(() -> result != null);
        assertEquals(Map.of("op", "download2", "g-recaptcha-response", "tok"), result.getSerializable("captcha_output_inputs"));
    }

    @Test
    public void hCaptchaCopiesHandlerCookiesLoadsTemplateAndBridgeSendsToken() throws Exception {
        String key = "12345678-1234-1234-1234-123456789abc";
        String url = "https://nitroflare.com/ajax/freeDownload.php";
        // A cookie saved through a jar on the app's SharedPreferences; the screen's own jar reads
        // the same store, and the cookie must then appear in the WebView CookieManager.
        new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()))
                .saveFromResponse(HttpUrl.get(url), List.of(Cookie.parse(HttpUrl.get(url), "sid=s1")));
        HCaptchaActivity a = open(HCaptchaActivity.class, "<div data-sitekey=\"" + key + "\"></div>", url, false).get();
        assertTrue(CookieManager.getInstance().getCookie(url).contains("sid=s1"));
        WebView web = a.findViewById(R.id.web_view);
        until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("data-sitekey=\"" + key + "\""));
        // The screen posts notification 129, whose content intent reopens this screen.
        Notification shown = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(129);
        assertEquals(HCaptchaActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        ((HCaptchaActivity.BridgeWebViewClass) shadowOf(web).getJavascriptInterface("BridgeWebViewClass")).hCaptchaCallbackInAndroid("htok");
        until(() -> result != null);
        assertEquals(Map.of("op", "download2", "h-captcha-response", "htok"), result.getSerializable("captcha_output_inputs"));
        result = null;
        // An Intent with no inputs extra: the result then holds only the token.
        Intent noInputs = new Intent(RuntimeEnvironment.getApplication(), HCaptchaActivity.class).putExtra("captcha_input_url", url).putExtra("captcha_input_data", "");
        HCaptchaActivity b = Robolectric.buildActivity(HCaptchaActivity.class, noInputs).setup().get();
        ((HCaptchaActivity.BridgeWebViewClass) shadowOf((WebView) b.findViewById(R.id.web_view)).getJavascriptInterface("BridgeWebViewClass")).hCaptchaCallbackInAndroid("h2");
        until(() -> result != null);
        assertEquals(Map.of("h-captcha-response", "h2"), result.getSerializable("captcha_output_inputs"));
    }

    @Test
    public void solveMediaSendsTypedAnswerAsAdcopyResponse() throws Exception {
        // One body, served for every request to this path.
        pages.put("/papi/challenge.noscript", List.of("<input type=\"hidden\" name=\"adcopy_challenge\" value=\"CH1\">"));
        // The page links challenge.script on the mock server; the screen then fetches
        // challenge.noscript with the same k, as checked below.
        String page = "<script src=\"http://" + server.getHostName() + ":" + server.getPort() + "/papi/challenge.script?k=SMK\"></script>";
        SolveMediaActivity a = open(SolveMediaActivity.class, page, URL, false).get();
        until(() -> image(a).contains("/papi/media?c=CH1"));
        assertEquals("/papi/challenge.noscript?k=SMK", server.takeRequest().getPath());
        answer(a, "blue sky");
        // The typed text goes under adcopy_response, next to the challenge id read from the
        // noscript page.
        assertEquals(Map.of("op", "download2", "adcopy_response", "blue sky", "adcopy_challenge", "CH1"), result.getSerializable("captcha_output_inputs"));
    }
}
