/*
 * Tests a site handler defined only by a DownloadSite entry, against local pages, and holds Site,
 * the JUnit rule that the other handler tests share. Site starts a MockWebServer, routes every
 * host to it, and makes WorkManager create DownloadWorker with the handler of the download last
 * passed to run. await, done, captcha and answer then poll the main looper until the worker
 * reaches the state a test checks. after puts back the worker factory and the download lists.
 */
package app.hoster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.androidnetworking.AndroidNetworking;
import com.google.gson.Gson;
import com.solmeto.downmanager.Download;
import com.solmeto.downmanager.DownloadSite;
import com.solmeto.downmanager.DownloadStatus;
import com.solmeto.downmanager.DownloadWorker;
import com.solmeto.downmanager.MainActivity;
import com.solmeto.downmanager.R;
import com.solmeto.downmanager.captcha.CaptchaActivity;
import com.solmeto.downmanager.captcha.ReCaptchaActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostFileManagerTest {
    @Rule
    public final Site site = new Site();

    /**
     * Adds a test site after the loaded ones and returns its index; after reloads the sites, which
     * drops it again.
     */
    private int local() {
        // The tests below expect its link pattern to pick files.example links, its token pattern
        // to fill tk, and op:download2,x:1 to become the leading form fields of the POST.
        MainActivity.downloadSites.add(new DownloadSite(MainActivity.downloadSites.size(), false, "LOCAL", "example\\.org/page", "wait=(\\d+)", 0,
                "href=\"(https://files\\.example/[^\"]+)\"", "token=\"(\\w+)\"", "tk", "", "Premium users only", "op:download2,x:1", ""));
        return MainActivity.downloadSites.size() - 1;
    }

    /** A page holding the real link: the link is downloaded at once. */
    @Test
    public void realLinkInPage() {
        site.serve("/page/a", "<a href=\"https://files.example/a.bin\">get</a>");
        site.serve("/a.bin", "AAA");
        Download d = site.done(site.run(local(), "https://www.example.org/page/a", "a.bin"));
        assertEquals(DownloadStatus.SUCCESSFUL, d.status);
        assertEquals("AAA", site.file(d));
    }

    /** A token page waits (epoch time on the download), then sendToken posts the form and downloads the reply's link. */
    @Test
    public void tokenWaitThenSendToken() {
        // The GET gets the token page; the POST of the token gets the link page.
        site.serve("/page/t", "token=\"abc\" wait=0", "<a href=\"https://files.example/t.bin\">get</a>");
        site.serve("/t.bin", "TTT");
        long start = System.currentTimeMillis();
        Download d = site.run(local(), "https://www.example.org/page/t", "t.bin");
        long at = Long.parseLong(site.await(() -> d.waitingTime.matches("\\d{13}") ? d.waitingTime : null));
        // With wait=0, the stored end is expected at least 2 s after the start and no more than 2
        // s past the time of this check.
        assertTrue(at >= start + 2000 && at <= System.currentTimeMillis() + 2000);
        site.done(d);
        assertEquals("TTT", site.file(d));
        assertEquals("op=download2&x=1&tk=abc", site.request("POST", "/page/t").getBody().readUtf8());
    }

    /** Premium-only and unknown pages fail with their messages; a timer-only page posts without token and a bad reply fails. */
    @Test
    public void failingPages() {
        int local = local();
        site.serve("/page/p", "Premium users only");
        site.serve("/page/u", "nothing here");
        // Built from MockResponse directly because serve can only set bodies, not a 500 status.
        site.pages.put("/page/w", new ArrayList<>(Arrays.asList(new MockResponse().setBody("wait=0"), new MockResponse().setResponseCode(500))));
        assertEquals("Premium only", site.done(site.run(local, "https://www.example.org/page/p", "p.bin")).waitingTime);
        assertEquals("Unknown error", site.done(site.run(local, "https://www.example.org/page/u", "u.bin")).waitingTime);
        // A page with a wait but no token still posts, and its 500 reply ends the download with
        // this text.
        assertEquals("Bad URL, Result code 500", site.done(site.run(local, "https://www.example.org/page/w", "w.bin")).waitingTime);
        assertEquals("op=download2&x=1", site.request("POST", "/page/w").getBody().readUtf8());
    }

    /** Local pages for the handlers, a client sending their hosts there, and DownloadWorker runs through WorkManager. */
    public static class Site extends ExternalResource {
        /**
         * Site key placed in served pages for the handlers to find.
         */
        static final String KEY = "6LabcdefAAAAAabcdefghijklmnopqrstuvwxyz0";
        final MockWebServer server = new MockWebServer();
        /**
         * Responses per path; each request takes the first while more than one remain, and the
         * last one answers every later request.
         */
        final Map<String, List<MockResponse>> pages = new HashMap<>();
        /**
         * Every request the server received, in arrival order, used by request and by the timeout
         * message of await.
         */
        final List<RecordedRequest> seen = new ArrayList<>();
        Application app;
        OkHttpClient client;
        HostFileManager handler;
        /**
         * Hash of the download last started by run; the worker factory serves only work that
         * carries it.
         */
        int hash;
        DownloadWorker worker;
        private Configuration config;
        private WorkerFactory factory;

        @Override
        protected void before() throws Throwable {
            app = RuntimeEnvironment.getApplication();
            server.setDispatcher(new Dispatcher() {
                @Override
                public synchronized MockResponse dispatch(RecordedRequest r) {
                    seen.add(r);
                    List<MockResponse> l = pages.get(r.getRequestUrl().encodedPath());
                    return l == null ? new MockResponse().setResponseCode(404) : l.size() > 1 ? l.remove(0) : l.get(0);
                }
            });
            server.start();
            // Sends every request to the local server, keeping path and query, so pages can name
            // real hosts.
            client = new OkHttpClient.Builder().addInterceptor(c -> c.proceed(c.request().newBuilder().url(c.request().url().newBuilder()
                    .scheme("http").host(server.getHostName()).port(server.getPort()).build()).build())).build();
            set(AndroidNetworking.class, null, "client", client);
            try {
                // getInstance throws IllegalStateException when WorkManager has not been
                // initialised yet; in that case the startup provider initialises it.
                WorkManager.getInstance(app);
            } catch (IllegalStateException e) {
                Robolectric.setupContentProvider(InitializationProvider.class, "com.solmeto.downmanager.androidx-startup");
            }
            config = WorkManagerImpl.getInstance(app).getConfiguration();
            factory = config.getWorkerFactory();
            set(Configuration.class, config, "mWorkerFactory", new WorkerFactory() {
                @Override
                public ListenableWorker createWorker(Context c, String name, WorkerParameters p) {
                    // Work for any other download gets no worker from this factory.
                    if (p.getInputData().getInt("current_dl_hash", 0) != hash) return null;
                    // Injects the handler prepared by run, which already holds the local client.
                    worker = new DownloadWorker(app, p);
                    set(DownloadWorker.class, worker, "hostFileManager", handler);
                    return worker;
                }
            });
            MainActivity.downloads = new ArrayList<>();
            // Loads the site list afresh, so site indexes match the app's own list.
            MainActivity.loadDownloadSites(app);
        }

        @Override
        protected void after() {
            set(Configuration.class, config, "mWorkerFactory", factory);
            MainActivity.downloads = new ArrayList<>();
            MainActivity.loadDownloadSites(app);
            try {
                server.shutdown();
            } catch (Exception ignored) {
            }
        }

        /**
         * Sets a declared field, private or not, through reflection; o is null for static fields.
         * Any failure becomes a RuntimeException, so the test fails at once.
         */
        static void set(Class<?> c, Object o, String name, Object v) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, v);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        void serve(String path, String... bodies) {
            List<MockResponse> l = new ArrayList<>();
            for (String b : bodies) l.add(new MockResponse().setBody(b));
            // Replaces any earlier responses for the path.
            pages.put(path, l);
        }

        /**
         * Matches the first recorded request with this method and path; for repeated requests,
         * only the earliest is returned.
         */
        synchronized RecordedRequest request(String method, String path) {
            for (RecordedRequest r : seen)
                if (r.getMethod().equals(method) && r.getRequestUrl().encodedPath().equals(path)) return r;
            throw new AssertionError("no " + method + " " + path);
        }

        /** Adds a download of the site and lets WorkManager run DownloadWorker for it, with the site's handler on the local client. */
        Download run(int siteIndex, String url, String fileName) {
            // Starts from an empty JSON object so Gson builds the Download; the fields the handler
            // needs are then set by hand.
            Download d = new Gson().fromJson("{}", Download.class);
            d.url = url;
            d.fileName = fileName;
            d.dl_site_index = siteIndex;
            MainActivity.downloads.add(d);
            // Set before enqueueing so the factory recognises this download's work.
            hash = d.hash;
            handler = d.getHostFileManager(app);
            // Swaps in the local client after the handler is built, so its requests reach the
            // served pages.
            handler.httpClient = client;
            WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag(String.valueOf(d.hash))
                    .setInputData(new Data.Builder().putInt("current_dl_hash", d.hash).putString("current_dl_url", d.url).build()).build());
            return d;
        }

        <T> T await(Supplier<T> s) {
            // 1500 tries 20 ms apart give about 30 s. A value counts once it is neither null nor
            // Boolean.FALSE, so the same loop can wait for a condition or return a found value, as
            // the waiting-time test does.
            for (int i = 0; i < 1500; i++) {
                T v = s.get();
                if (v != null && !Boolean.FALSE.equals(v)) return v;
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            throw new AssertionError("timed out after " + seen);
        }

        Download done(Download d) {
            // Returns at either end state, so callers check status or waitingTime themselves.
            await(() -> d.status == DownloadStatus.SUCCESSFUL || d.status == DownloadStatus.FAILED);
            return d;
        }

        String file(Download d) {
            try {
                // Reads the saved file from the public Downloads folder as text in the platform
                // charset.
                return new String(Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), d.fileName).toPath()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        Intent captcha() {
            // Takes the next started activity's intent off Robolectric's queue, waiting until
            // there is one.
            return await(() -> shadowOf(app).getNextStartedActivity());
        }

        /** Opens the ReCaptchaActivity the handler started and answers through its WebView bridge. */
        Intent answer(Intent intent, String token) {
            try {
                // Fails unless the handler asked for the reCAPTCHA screen.
                assertEquals(ReCaptchaActivity.class.getName(), intent.getComponent().getClassName());
                org.robolectric.android.controller.ActivityController<ReCaptchaActivity> c = Robolectric.buildActivity(ReCaptchaActivity.class, intent);
                set(CaptchaActivity.class, c.get(), "httpClient", client);
                // setup takes the activity through onCreate with the local client already set, and
                // the bridge is then read from its WebView.
                Object bridge = shadowOf((WebView) c.setup().get().findViewById(R.id.web_view)).getJavascriptInterface("BridgeWebViewClass");
                Method m = bridge.getClass().getMethod("reCaptchaCallbackInAndroid", String.class);
                m.setAccessible(true);
                m.invoke(bridge, token);
                // Runs any task the callback queued on the main thread before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return intent;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
