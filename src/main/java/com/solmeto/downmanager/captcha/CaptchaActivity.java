/*
 * Shows a captcha to the user and reports the answer to HostFileManager.captchaHandler as a
 * Message. onCreate reads the captcha url and form inputs from the intent. For an image captcha it
 * loads the image and wires the validate button, which adds the typed text to the inputs, sends
 * them with the url and finishes. If the screen is destroyed unsolved, onDestroy sends an empty
 * inputs map so the waiting handler still gets a reply. Protected helpers fetch pages with one
 * cookie-backed HTTP client and post a notification that reopens this screen. getCaptchaClassFor
 * chooses a captcha screen class from page content.
 */
package com.solmeto.downmanager.captcha;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.solmeto.downmanager.AppLogger;
import com.solmeto.downmanager.R;

import app.hoster.HostFileManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CaptchaActivity extends AppCompatActivity {

    protected ImageView captchaImage;
    protected EditText entryText;
    protected Button validateButton;
    protected OkHttpClient httpClient;
    protected Request request;
    protected String siteKey = "";
    /**
     * One fixed id is used for notify and for both cancel calls, so each new notification replaces
     * the previous one and a single cancel removes it.
     */
    protected static final int NOTIFICATION_ID = 129;
    protected NotificationManager notificationManager;
    /**
     * Becomes true once a result has been sent, either by validation or forced in onDestroy, so
     * that onDestroy does not send a second message.
     */
    protected boolean solved = false;
    private ClearableCookieJar cookieJar;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * form values sent back with the result
     */
    protected HashMap<String, String> formInputs;

    /**
     * the url sent back with the result
     */
    protected String captchaUrl = "";

    /**
     * Called from onCreate only on API 26 and later. An existing channel with this id is reused as
     * is, since Android fixes most channel settings once created. The id must match the one passed
     * to the builder in showNotification.
     */
    private void createNotificationChannel(Context pContext) {
        // Create the notification channel but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("com.solmeto.downmanager.filemanager.captcha.captchaactivity");
        if (notificationChannel == null){
            CharSequence name = pContext.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            notificationChannel = new NotificationChannel("com.solmeto.downmanager.filemanager.captcha.captchaactivity", name, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(pContext.getString(R.string.app_name) + " service");
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setBypassDnd(true);
            notificationChannel.setVibrationPattern(new long[]{150, 300, 150, 400});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * The first matching check wins, and null is returned when none match. Each parse method must
     * return a non-null string, empty when the page has no key.
     */
    public static Class getCaptchaClassFor(String page) {

        if (!ReCaptchaActivity.parseSiteKey(page).isEmpty())
            return ReCaptchaActivity.class;
        if (!SolveMediaActivity.parseChallengeKey(page).isEmpty())
            return com.solmeto.downmanager.captcha.SolveMediaActivity.class;
        if (!HCaptchaActivity.parseSiteKey(page).isEmpty())
            return com.solmeto.downmanager.captcha.HCaptchaActivity.class;

        // null means the page held none of the three known keys, so callers must handle having no
        // screen to open.
        return null;
    }

    /**
     * The answer is sent before finish() is called. solved is set first, so the later onDestroy
     * skips its empty-result path.
     */
    private void onValidateClick(View view) {
        hideKeyboard();
        String captchaText = entryText.getText().toString();

        // The typed answer is added to the inputs received from the intent. Empty text adds nothing.
        if (!captchaText.isEmpty()) {
            formInputs.put("captcha", captchaText);
        }

        sendResultMessage();

        solved = true;
        notificationManager.cancel(NOTIFICATION_ID);
        finish();
    }

    /**
     * header() replaces any User-Agent already on the request, so every call through this client
     * carries the same fixed value.
     */
    private static Response addUserAgent(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/110.0.5481.178 Safari/604.1")
                .build());
    }

    protected void hideKeyboard() {

        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            if (inputManager != null)
                inputManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Makes a blocking GET through the shared client. It must therefore run off the main thread,
     * where Android rejects network calls. It returns the body on a 2xx response, and "" on any
     * other code, a null body or an exception.
     */
    protected String fetchCaptchaBody(String pUrl) {

        initHttpClient(this, pUrl);

        // The stored request only supplies the base: its url is replaced by pUrl each time, so
        // later calls can fetch other pages.
        final Request.Builder requestBuilder = request
                .newBuilder()
                .url(pUrl)
                .get();

        Response response;
        try {
            response = httpClient
                    .newCall(requestBuilder.build())
                    .execute();

            try {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    return Objects.requireNonNull(body).string();
                } else {
                    AppLogger.logError("RECAPTCHA", "Response code: " + response.code());
                    return "";
                }
            } finally {
                // The response is closed in every case, including after body().string() has read
                // it, so the connection is released.
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Shows a notification with the given text
     */
    protected void showNotification(String pContentText) {

        // The builder is built once per activity and reused. Later calls only change the title and
        // ticker text.
        if (notificationBuilder == null) {

            // Opens the screen that shows the notification, so a tap returns to the waiting captcha.
            Intent notificationIntent = new Intent(this, getClass());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
            // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes it.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            notificationBuilder = new NotificationCompat.Builder(
                    this, "com.solmeto.downmanager.filemanager.captcha.captchaactivity");

            notificationBuilder
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_foreground))
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setOngoing(false);
        }

        Notification notif = notificationBuilder.setContentTitle(pContentText)
                .setTicker(pContentText)
                .setAutoCancel(true)
                .build();

        notificationManager.notify(NOTIFICATION_ID, notif);
    }

    /**
     * The receiver gets the url under "captcha_output_url" and the inputs map under
     * "captcha_output_inputs". The map object is serialized into the bundle as it stands at send
     * time.
     */
    protected void sendResultMessage() {
        String outputUrl = captchaUrl;

        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("captcha_output_url", outputUrl);
        bundle.putSerializable("captcha_output_inputs", formInputs);
        msg.setData(bundle);
        // The static handler must already be set, or this line throws.
        HostFileManager.captchaHandler.sendMessage(msg);
    }

    /**
     * Each piece is created at most once per activity instance. The cookie jar persists cookies in
     * SharedPreferences, so cookies set on one page are sent with later requests. The request
     * keeps the url of the first call.
     */
    protected void initHttpClient(Context pContext, String pUrl) {

        // Generate the cookie jar if empty
        if (cookieJar == null) {
            cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(pContext));
        }

        // Generate the client if empty
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(CaptchaActivity::addUserAgent)
                    .cookieJar(cookieJar)
                    .followRedirects(true)
                    .build();
        }

        // Generate the request if empty
        if (request == null) {
            request = new Request.Builder()
                    .url(pUrl)
                    .build();
        }
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.activity_captcha);

        // page components
        captchaImage = findViewById(R.id.captchaImage);
        entryText = findViewById(R.id.entry_text);
        validateButton = findViewById(R.id.validate_button);
        // The web view is hidden by default. Image mode uses only captchaImage, entryText and
        // validateButton.
        findViewById(R.id.web_view).setVisibility(View.GONE);

        // save some intent data (captcha input)
        captchaUrl = getIntent().getStringExtra("captcha_input_url");
        // Without inputs the answer is sent alone.
        formInputs = (HashMap<String, String>) getIntent().getSerializableExtra("captcha_input_inputs");
        if (formInputs == null) formInputs = new HashMap<>();

        // Notification Manager
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            createNotificationChannel(this);
        }

        // the captcha is an image: load it and wait for the typed answer
        if (getIntent().getBooleanExtra("captcha_bitmap_url", false)) {
            // Full width combined with fitCenter scales the captcha image to the screen width
            // while keeping its aspect ratio.
            captchaImage.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            RequestBuilder<Drawable> requestBuilder = Glide
                    .with(this)
                    .load(captchaUrl)
                    .fitCenter()
                    .placeholder(R.drawable.empty);

            requestBuilder
                    .into(captchaImage);

            // The validate button gets a listener only in image mode. Otherwise this class leaves
            // it unwired.
            validateButton.setOnClickListener(this::onValidateClick);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_back, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Called after every finish path, including the menu item and the validate click. The
        // solved flag decides whether a result still has to go out, so each instance sends either
        // the typed answer or an empty inputs map.
        super.onDestroy();

        // Log this to logCat
        AppLogger.logDebug("onDestroy", "onDestroy");

        // if captcha is not solved but we are closing the activity (i.e. screen turned off without this activity closed)
        if (!solved) {
            // clear captcha
            formInputs = new HashMap<>();
            // sending empty captcha and closing
            sendResultMessage();
            notificationManager.cancel(NOTIFICATION_ID);

            // captcha is solved (forced)
            solved = true;
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_cart) {
            // Closing here leaves solved false, so onDestroy sends an empty result.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
