package app.hoster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.solmeto.downmanager.Download;
import com.solmeto.downmanager.DownloadStatus;
import com.solmeto.downmanager.DownloadWorker;
import com.solmeto.downmanager.MainActivity;
import com.solmeto.downmanager.R;
import com.solmeto.downmanager.captcha.CaptchaActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NitroflareHosterTest {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, List<String>> pages = new HashMap<>();
    private final StringBuffer log = new StringBuffer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final OkHttpClient local = new OkHttpClient.Builder().addInterceptor(c -> c.proceed(c.request().newBuilder()
            .url(c.request().url().newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build()).build())).build();
    private DownloadWorker worker;
    private Download dl;

    private void page(String path, String... bodies) {
        pages.put(path, new ArrayList<>(Arrays.asList(bodies)));
    }

    private void start(int site, String url) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                log.append(r.getMethod()).append(' ').append(r.getPath()).append(' ').append(r.getBody().readUtf8()).append('\n');
                List<String> b = pages.get(r.getRequestUrl().encodedPath());
                return b == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(b.size() > 1 ? b.remove(0) : b.get(0));
            }
        });
        page("/f.bin", "data");
        Glide.init(app, new GlideBuilder().setDefaultRequestOptions(new RequestOptions().onlyRetrieveFromCache(true)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download_list", "[{\"url\":\"" + url
                + "\",\"dl_site_index\":" + site + ",\"fileName\":\"f.bin\",\"hash\":" + site + "}]").commit();
        MainActivity.loadDownloads(app);
        MainActivity.loadDownloadSites(app);
        dl = MainActivity.downloads.get(0);
        HostFileManager handler = dl.getHostFileManager(app);
        handler.initClient(app, url);
        handler.httpClient = handler.httpClient.newBuilder().addInterceptor(local.interceptors().get(0)).build();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.solmeto.downmanager.androidx-startup");
        Configuration conf = new Configuration.Builder().setWorkerFactory(new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(Context context, String name, WorkerParameters params) {
                worker = new DownloadWorker(context, params);
                try {
                    Field field = DownloadWorker.class.getDeclaredField("hostFileManager");
                    field.setAccessible(true);
                    field.set(worker, handler);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                return worker;
            }
        }).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, conf, new WorkManagerTaskExecutor(conf.getTaskExecutor()), true));
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(DownloadWorker.class).setInputData(new Data.Builder()
                .putInt("current_dl_hash", dl.hash).putString("current_dl_url", dl.url).build()).build());
    }

    private void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; !ok.getAsBoolean(); i++) {
            assertTrue(i < 400);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private Activity screen() throws Exception {
        Intent[] intent = new Intent[1];
        until(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class), intent[0]);
        Field field = CaptchaActivity.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        field.set(c.get(), local);
        return c.setup().get();
    }

    private void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.entry_text)).setText(text);
        a.findViewById(R.id.validate_button).performClick();
    }

    private void bridge(Activity a, String callback, String token) throws Exception {
        WebView web = a.findViewById(R.id.web_view);
        until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        Object js = shadowOf(web).getJavascriptInterface("BridgeWebViewClass");
        Method method = js.getClass().getDeclaredMethod(callback, String.class);
        method.setAccessible(true);
        method.invoke(js, token);
    }

    private void skipWait(long end) throws Exception {
        until(() -> dl.waitingTime.matches("\\d{13}") && Math.abs(Long.parseLong(dl.waitingTime) - end) < 5000);
        String waiting = dl.waitingTime;
        until(() -> {
            synchronized (worker) {
                worker.notifyAll();
            }
            return !waiting.equals(dl.waitingTime);
        });
    }

    private static final String URL = "https://nitroflare.com/view/ABC/f.bin";

    private void flow(String widget, String... replies) {
        page("/api/v2/getFileInfo", "{\"type\":\"success\",\"result\":{\"files\":{\"ABC\":{\"status\":\"online\",\"url\":\"" + URL + "\"}}}}");
        page("/view/ABC/f.bin", "file page", "<script>var timerSeconds = 0;</script>" + widget);
        page("/ajax/setCookie.php", "ok");
        page("/ajax/freeDownload.php", replies);
    }

    private String link() {
        return "<a id=\"download\" href=\"" + server.url("/f.bin") + "\">Download</a>";
    }

    private void downloaded() throws Exception {
        until(() -> dl.status == DownloadStatus.SUCCESSFUL);
        assertEquals("data", Files.readString(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "f.bin").toPath()));
    }

    @Test
    public void imageCaptchaAnswerIsPostedAndLinkDownloaded() throws Exception {
        flow("", "", link());
        start(6, URL);
        type(screen(), "x7k");
        downloaded();
        assertTrue(log.toString().contains("GET /api/v2/getFileInfo?files=ABC \nPOST /ajax/setCookie.php fileId=ABC\nPOST /view/ABC/f.bin goToFreePage=\nPOST /ajax/freeDownload.php "));
        assertTrue(log.toString().contains("method=startTimer"));
        assertTrue(log.toString().contains("captcha=x7k"));
    }

    @Test
    public void waitLimitStartsOverAndWrongWidgetAnswerReopensTheCaptcha() throws Exception {
        flow("<div class=\"h-captcha\" data-sitekey=\"12345678-1234-1234-1234-123456789abc\"></div>",
                "You have to wait 1 minutes to download your next file.", "", "The captcha wasn't entered correctly", link());
        start(6, URL);
        skipWait(System.currentTimeMillis() + 62000);
        bridge(screen(), "hCaptchaCallbackInAndroid", "bad");
        assertTrue(CookieManager.getInstance().getCookie("https://nitroflare.com/ajax/freeDownload.php").contains("lang=english"));
        bridge(screen(), "hCaptchaCallbackInAndroid", "good");
        downloaded();
        assertTrue(log.toString().contains("h-captcha-response=good"));
        assertTrue(log.toString().contains("method=fetchDownload"));
    }

    @Test
    public void premiumOnlyAndErrorRepliesFail() throws Exception {
        String premium = app.getString(R.string.premium_only);
        String[][] cases = {
                {"{\"type\":\"success\",\"result\":{\"files\":{\"ABC\":{\"premiumOnly\":true}}}}", "", premium},
                {"{\"type\":\"error\",\"message\":\"File not found\"}", "", "File not found"},
                {null, "This file is available with Premium only", premium}};
        for (String[] c : cases) {
            flow("", c[1]);
            if (c[0] != null) page("/api/v2/getFileInfo", c[0]);
            start(6, URL);
            until(() -> dl.status == DownloadStatus.FAILED);
            assertEquals(c[2], dl.waitingTime);
        }
        assertTrue(log.toString().contains("method=startTimer"));
    }
}
