/*
 * Shows an hCaptcha challenge in a WebView and passes the solved token back. onCreate hides the
 * image-answer controls and configures the WebView. It then copies the cookies held by a
 * SharedPreferences-backed OkHttp cookie jar for captchaUrl into the WebView, registers a
 * JavaScript bridge, and runs handlePageSource on a background thread. That thread reads the site
 * key from the intent's page data into the inherited siteKey field. It then posts showWebChallenge
 * to the main thread, which loads a bundled template with the key filled in, or captchaUrl itself
 * if the template can't be read. When page script calls the bridge, the token goes into formInputs
 * under h-captcha-response and the activity finishes.
 */
package com.solmeto.downmanager.captcha;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.solmeto.downmanager.AppLogger;
import com.solmeto.downmanager.R;

import java.io.InputStream;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class HCaptchaActivity extends CaptchaActivity {
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The inherited image, button and text-entry controls are not used for hCaptcha, so the
		// whole challenge runs inside the WebView.
		captchaImage.setVisibility(View.GONE);
		validateButton.setVisibility(View.GONE);
		entryText.setVisibility(View.GONE);

		webView = findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setUserAgentString(
				"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:87.0) Gecko/20100101 Firefox/87.0");

		// Backed by SharedPrefsCookiePersistor, so it reads cookies persisted in
		// SharedPreferences, not only ones set in this process.
		CookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
				new SharedPrefsCookiePersistor(this));
		// Third-party cookies are allowed for this WebView, so cookies for hosts other than the
		// page's own are kept.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		// Copy the stored cookies for the captcha URL into the WebView
		for (Cookie cookie : cookieJar.loadForRequest(HttpUrl.parse(captchaUrl))) {
			// Only name, value and domain are carried over; path, expiry and secure flags of the
			// stored cookie are not copied.
			String cookieStr = cookie.name() + "=" + cookie.value() + "; domain=" + cookie.domain();
			AppLogger.logError("HCAPTCHA", "Cookie: " + cookieStr);
			CookieManager.getInstance().setCookie(captchaUrl, cookieStr);
		}
		// flush writes the cookies just set to storage before any page load starts.
		CookieManager.getInstance().flush();

		// Lets the back key walk back through the WebView history first (see onBackKey).
		webView.setOnKeyListener(this::onBackKey);
		webSettings.setJavaScriptEnabled(true);
		String inputData = getIntent().getStringExtra("captcha_input_data");
		// Page script reaches the bridge under the name BridgeWebViewClass; the interface is
		// attached before any page is loaded, so the first page can see it.
		webView.addJavascriptInterface(new HCaptchaActivity.BridgeWebViewClass(), "BridgeWebViewClass");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				AppLogger.logDebug("WEBVIEW", "onPageFinished url: " + url);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				AppLogger.logDebug("WEBVIEW", error.getErrorCode() + " - " + error.getDescription());
			}
		});
		// Key parsing runs off the main thread; the WebView work is posted back to the main looper
		// in startChallenge.
		new Thread(() -> handlePageSource(inputData))
				.start();
	}

	private void handlePageSource(String inputData) {
		// Order matters: the site key must be in siteKey before the template is loaded, because
		// loadTemplateHtml substitutes it into the page.
		storeSiteKey(inputData);
		startChallenge(inputData);
	}

	private void startChallenge(String inputData) {
		AppLogger.logDebug("HCAPTCHA", "Challenge hCAPTCHA");
		// The notification is cancelled in the bridge callback once a token arrives.
		showNotification(getString(R.string.validate_captcha));
		// WebView methods must be called on the main thread, so showWebChallenge is posted there.
		new Handler(Looper.getMainLooper()).post(this::showWebChallenge);
	}

	protected void storeSiteKey(String inputData) {
		try {
			// Matches either an attribute like data-sitekey="..." or a script pair like "sitekey":
			// "...", and captures word characters, hyphens and %XX escapes.
			String pattern = "(?:data-sitekey=[\"']|[\"']sitekey[\"']\\s*:\\s*[\"'])((?:[\\w\\-]|%[0-9a-fA-F]{2})+)";
			java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(pattern).matcher(inputData);
			String message;
			if (matcher.find()) {
				// Decodes percent escapes, e.g. a captured "ab%2Dcd" becomes "ab-cd".
				String decoded = java.net.URLDecoder.decode(matcher.group(1).trim(), "UTF-8");
				// Only a lowercase hex 8-4-4-4-12 key is kept, 36 characters in all. Otherwise
				// siteKey keeps its previous value.
				if (java.util.regex.Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
						.matcher(decoded).find()) {
					siteKey = decoded;
					message = "Key: " + siteKey;
				} else {
					message = "Wrong key format, this probably because it is not a hCaptcha key";
				}
			} else {
				message = "Key pattern not found";
			}
			AppLogger.logDebug("HCAPTCHA", message);
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.logDebug("HCAPTCHA", e.getLocalizedMessage());
		}
	}

	/**
	 * Static form of storeSiteKey that returns the key instead of setting a field. It returns ""
	 * when no key is found, the decoded key fails the shape check, or any step throws.
	 */
	public static String parseSiteKey(String inputData) {
		String siteKey = "";
		try {
			String pattern = "(?:data-sitekey=[\"']|[\"']sitekey[\"']\\s*:\\s*[\"'])((?:[\\w\\-]|%[0-9a-fA-F]{2})+)";
			java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(pattern).matcher(inputData);
			String message;
			if (matcher.find()) {
				String decoded = java.net.URLDecoder.decode(matcher.group(1).trim(), "UTF-8");
				if (java.util.regex.Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
						.matcher(decoded).find()) {
					siteKey = decoded;
					message = "Key: " + siteKey;
				} else {
					message = "Wrong key format, this probably because it is not a hCaptcha key";
				}
			} else {
				message = "Key pattern not found";
			}
			AppLogger.logDebug("HCAPTCHA", message);
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.logDebug("HCAPTCHA", e.getLocalizedMessage());
		}
		return siteKey;
	}

	/**
	 * Reads the whole asset into a buffer sized by available() and decodes it with the platform
	 * charset. It returns "" on any exception, which callers take as the cue to load captchaUrl
	 * instead.
	 */
	private String loadTemplateHtml() {
		try {
			InputStream stream = getAssets().open(getString(R.string.hcaptcha_file));
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			// Every occurrence of the your_site_key placeholder is replaced, not just the first.
			return new String(buffer).replace("your_site_key", siteKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private void showWebChallenge() {
		captchaImage.setVisibility(View.GONE);
		findViewById(R.id.entry_text).setVisibility(View.GONE);
		findViewById(R.id.validate_button).setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);

		AppLogger.logDebug("HCAPTCHA", "url: " + captchaUrl);
		String html = loadTemplateHtml();
		if (html.isEmpty())
			webView.loadUrl(captchaUrl);
		else {
			AppLogger.logDebug("HCAPTCHA", "Base url: " + captchaUrl);
			// Using captchaUrl as the base URL makes relative links in the template resolve
			// against it and gives the inline page that URL's origin.
			webView.loadDataWithBaseURL(captchaUrl, html, "text/html", "UTF-8", null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_captcha, menu);
		return true;
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Reloads the challenge from scratch, choosing between the template and captchaUrl the
			// same way showWebChallenge does.
			case R.id.action_validate:
				String html = loadTemplateHtml();
				if (html.isEmpty())
					webView.loadUrl(captchaUrl);
				else
					webView.loadDataWithBaseURL(captchaUrl, html, "text/html", "UTF-8", null);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Consumes only the release of the back key while the WebView has history. Otherwise it
	 * returns false so the event goes on to normal handling.
	 */
	private boolean onBackKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
					return true;
				}
			}
		}
		return false;
	}

	@annotations.KeepMembers
	@Keep
	class BridgeWebViewClass {
		@JavascriptInterface
		public void hCaptchaCallbackInAndroid(String token) {
			AppLogger.logDebug("hCaptcha", "hash: " + token);
			// The token is put into formInputs before sendResultMessage runs, and solved is set
			// before finish.
			formInputs.put("h-captcha-response", token);
			sendResultMessage();
			solved = true;
			notificationManager.cancel(NOTIFICATION_ID);
			finish();
		}
	}
}
