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
import java.time.LocalDate;
import java.time.ZoneId;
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
public class RapidgatorHandlerTest {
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

    private void flow(String captchaPage, String... replies) {
        page("/file/abc", "<script>\n var fid = 7;\n</script>");
        page("/download/AjaxStartTimer", "{\"state\":\"started\",\"secs\":\"0\",\"sid\":\"s1\"}");
        page("/download/AjaxGetDownloadLink", "{\"state\":\"done\"}");
        List<String> captcha = new ArrayList<>(List.of(captchaPage));
        captcha.addAll(Arrays.asList(replies));
        pages.put("/download/captcha", captcha);
    }

    private String link() {
        return "<script>location.href = '" + server.url("/f.bin") + "';</script>";
    }

    private void downloaded() throws Exception {
        until(() -> dl.status == DownloadStatus.SUCCESSFUL);
        assertEquals("data", Files.readString(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "f.bin").toPath()));
    }

    @Test
    public void solveMediaAnswerIsVerifiedAndLinkDownloaded() throws Exception {
        flow("<script src=\"" + server.url("/papi/challenge.script?k=SMK") + "\"></script>", link());
        page("/papi/challenge.noscript", "<input type=\"hidden\" name=\"adcopy_challenge\" value=\"CH1\">");
        start(5, "https://rapidgator.net/file/abc");
        Activity a = screen();
        until(() -> a.findViewById(R.id.captchaImage).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) != null);
        type(a, "blue sky");
        downloaded();
        assertTrue(log.toString().contains("GET /download/AjaxStartTimer?fid=7 \nGET /download/AjaxGetDownloadLink?sid=s1 \nGET /download/captcha \n"));
        assertTrue(log.toString().contains("DownloadCaptchaForm%5BverifyCode%5D=blue%20sky"));
        assertTrue(log.toString().contains("adcopy_challenge=CH1"));
    }

    @Test
    public void hourlyLimitWaitsAndWrongReCaptchaAnswerReopensTheScreen() throws Exception {
        flow("<div class=\"g-recaptcha\" data-sitekey=\"6LabcdefAAAAAabcdefghijklmnopqrstuvwxyz0\"></div>",
                "The verification code is incorrect", link());
        page("/file/abc", "You have reached your hourly downloads limit <script>\n var fid = 7;\n</script>");
        start(5, "https://rapidgator.net/file/abc");
        skipWait(System.currentTimeMillis() + 3602000);
        bridge(screen(), "reCaptchaCallbackInAndroid", "bad");
        bridge(screen(), "reCaptchaCallbackInAndroid", "good");
        downloaded();
        assertTrue(log.toString().contains("DownloadCaptchaForm%5BverifyCode%5D=good"));
    }

    @Test
    public void dailyLimitWaitsTillMidnightAndHCaptchaAnswerIsVerified() throws Exception {
        flow("<div class=\"h-captcha\" data-sitekey=\"12345678-1234-1234-1234-123456789abc\"></div>", link());
        page("/file/abc", "You have reached your daily downloads limit <script>\n var fid = 7;\n</script>");
        start(5, "https://rapidgator.net/file/abc");
        skipWait(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 2000);
        bridge(screen(), "hCaptchaCallbackInAndroid", "htok");
        downloaded();
        assertTrue(log.toString().contains("DownloadCaptchaForm%5BverifyCode%5D=htok"));
    }

    @Test
    public void linkErrorAndUnknownCaptchaFail() throws Exception {
        flow("no captcha here");
        page("/download/AjaxGetDownloadLink", "{\"state\":\"error\",\"code\":\"File not found\"}", "{\"state\":\"error\",\"code\":\"\"}");
        start(5, "https://rapidgator.net/file/abc");
        until(() -> dl.status == DownloadStatus.FAILED);
        assertEquals("File not found", dl.waitingTime);
        start(5, "https://rapidgator.net/file/abc");
        until(() -> dl.status == DownloadStatus.FAILED);
        assertEquals(app.getString(R.string.captcha_pattern_not_found), dl.waitingTime);
    }
}
