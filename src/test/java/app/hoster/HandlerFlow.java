/*
 * Supplies the common steps of the site handler tests: serve local pages, run DownloadWorker
 * through WorkManager for one saved download, wait while the main looper runs, open and answer the
 * captcha screen the handler starts, then check the downloaded file. start must come first, since
 * it installs the dispatcher, the download, the handler and the worker factory. The later helpers
 * poll state that the worker changes on its own thread. Every request goes to one MockWebServer
 * and is logged.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs a site handler through DownloadWorker against local pages; shared by the handler tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class HandlerFlow {
    final MockWebServer server = new MockWebServer();
    /**
     * Bodies per path; a path's list is consumed in order, and its last body is repeated for every
     * later request.
     */
    final Map<String, List<String>> pages = new HashMap<>();
    /**
     * One line per request, as method, path and body; it is a StringBuffer because the server's
     * threads append while the test reads it.
     */
    final StringBuffer log = new StringBuffer();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rewrites the scheme, host and port of every request to the local server but keeps path and
     * query, so the real hosts named in pages reach the served bodies.
     */
    final OkHttpClient local = new OkHttpClient.Builder().addInterceptor(c -> c.proceed(c.request().newBuilder()
            .url(c.request().url().newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build()).build())).build();
    DownloadWorker worker;
    Download dl;

    void page(String path, String... bodies) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
        // dispatcher removes from it.
        pages.put(path, new ArrayList<>(Arrays.asList(bodies)));
    }

    void start(int site, String url) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                log.append(r.getMethod()).append(' ').append(r.getPath()).append(' ').append(r.getBody().readUtf8()).append('\n');
                List<String> b = pages.get(r.getRequestUrl().encodedPath());
                return b == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(b.size() > 1 ? b.remove(0) : b.get(0));
            }
        });
        page("/f.bin", "data");
        // Cache-only loading keeps the captcha screens' image requests off the network.
        Glide.init(app, new GlideBuilder().setDefaultRequestOptions(new RequestOptions().onlyRetrieveFromCache(true)));
        // Saves one download whose hash equals the site number, for example hash 7 for start(7,
        // URL), and loads it back as the only download.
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
                    // Injects the prepared handler so the worker runs with it and its local
                    // client; the worker is also kept for skipWait.
                    field.set(worker, handler);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                return worker;
            }
        }).build();
        // Makes WorkManager.getInstance return a manager built on this configuration, so the
        // enqueued request is created by the factory above.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, conf, new WorkManagerTaskExecutor(conf.getTaskExecutor()), true));
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag(String.valueOf(dl.hash)).setInputData(new Data.Builder()
                .putInt("current_dl_hash", dl.hash).putString("current_dl_url", dl.url).build()).build());
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
        Glide.tearDown();
        MainActivity.downloads = new ArrayList<>();
        MainActivity.downloadSites = new ArrayList<>();
    }

    void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; !ok.getAsBoolean(); i++) {
            // 800 checks 25 ms apart give roughly 20 s before the test fails.
            assertTrue(i < 800);
            // Runs the tasks posted to the main thread, which would otherwise never run in the
            // test.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    Activity screen() throws Exception {
        Intent[] intent = new Intent[1];
        until(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class), intent[0]);
        // The client is set on the built but not yet created activity, so that onCreate, run by
        // setup, already uses the local server.
        Field field = CaptchaActivity.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        field.set(c.get(), local);
        return c.setup().get();
    }

    void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.entry_text)).setText(text);
        a.findViewById(R.id.validate_button).performClick();
    }

    void bridge(Activity a, String callback, String token) throws Exception {
        WebView web = a.findViewById(R.id.web_view);
        // Waits until the screen has loaded its page, then calls the callback on its
        // BridgeWebViewClass interface as the page's script would.
        until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        Object js = shadowOf(web).getJavascriptInterface("BridgeWebViewClass");
        Method method = js.getClass().getDeclaredMethod(callback, String.class);
        method.setAccessible(true);
        method.invoke(js, token);
    }

    void skipWait(LongSupplier end) throws Exception {
        // Example: for "wait 1 minutes" and end = now + 62000, this passes once waitingTime holds
        // a 13-digit epoch time within 5 s of that.
        until(() -> dl.waitingTime.matches("\\d{13}") && Math.abs(Long.parseLong(dl.waitingTime) - end.getAsLong()) < 5000);
        int requests = log.length();
        // Notifies the worker's monitor until a new request is logged, so a wait on it ends
        // without the full delay; notifyAll requires holding the monitor.
        until(() -> {
            synchronized (worker) {
                worker.notifyAll();
            }
            return log.length() > requests;
        });
    }

    void downloaded() throws Exception {
        until(() -> dl.status == DownloadStatus.SUCCESSFUL);
        // Every download is saved as f.bin, which start serves with the body data.
        assertEquals("data", Files.readString(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "f.bin").toPath()));
    }
}
