package com.solmeto.downmanager.captcha;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.Glide;
import com.solmeto.downmanager.AppLogger;
import com.solmeto.downmanager.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the image of a SolveMedia challenge and sends the typed answer as adcopy_response, with
 * the challenge id as adcopy_challenge, added to the inputs the screen was started with.
 */
public class SolveMediaActivity extends CaptchaActivity {

    /**
     * Group 1 is the optional scheme and host of the challenge script, group 2 the challenge key.
     */
    private static final Pattern CHALLENGE_PATTERN = Pattern
            .compile("((?:https?:)?//[\\w.:\\-]+)?/papi/challenge\\.(?:no)?script\\?k=([\\w.\\-]+)");

    private String challengeId = "";

    /**
     * Returns the challenge key of the page's SolveMedia script or frame, or "" when it has none.
     */
    public static String parseChallengeKey(String page) {
        Matcher matcher = CHALLENGE_PATTERN.matcher(page);
        if (matcher.find()) {
            AppLogger.logDebug("SOLVEMEDIA", "Key: " + matcher.group(2));
            return matcher.group(2);
        }
        AppLogger.logDebug("SOLVEMEDIA", "Key pattern not found");
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String page = getIntent().getStringExtra("captcha_input_data");
        validateButton.setOnClickListener(this::onValidateClicked);
        showNotification(getString(R.string.validate_captcha));
        // The challenge page is fetched off the main thread; the image is loaded on the main looper.
        new Thread(() -> loadChallenge(page)).start();
    }

    /**
     * Reads the challenge id from the no-script challenge of the key, on the host the page names
     * (SolveMedia's own when the page gives a bare path), then shows its image.
     */
    private void loadChallenge(String page) {
        Matcher matcher = CHALLENGE_PATTERN.matcher(page);
        if (!matcher.find()) {
            AppLogger.logError("SOLVEMEDIA", "Key pattern not found");
            return;
        }
        String host = matcher.group(1) == null ? "https://api.solvemedia.com" : matcher.group(1);
        if (host.startsWith("//")) {
            host = "https:" + host;
        }
        String body = fetchCaptchaBody(host + "/papi/challenge.noscript?k=" + matcher.group(2));
        Matcher idMatcher = Pattern.compile("name=\"adcopy_challenge\"[^>]*value=\"([^\"]+)\"").matcher(body);
        if (idMatcher.find()) {
            challengeId = idMatcher.group(1);
        } else {
            AppLogger.logError("SOLVEMEDIA", "Challenge id not found");
        }
        String imageUrl = host + "/papi/media?c=" + challengeId;
        AppLogger.logDebug("SOLVEMEDIA", "Image: " + imageUrl);
        new Handler(Looper.getMainLooper()).post(() -> showImage(imageUrl));
    }

    private void showImage(String imageUrl) {
        // Glide refuses to load for a destroyed activity, which a screen closed early would be.
        if (!isDestroyed()) {
            Glide.with(this)
                    .load(imageUrl)
                    .fitCenter()
                    .placeholder(R.drawable.empty)
                    .into(captchaImage);
        }
    }

    private void onValidateClicked(View view) {
        hideKeyboard();
        formInputs.put("adcopy_response", entryText.getText().toString());
        formInputs.put("adcopy_challenge", challengeId);
        sendResultMessage();
        // Set before finish so onDestroy doesn't send a second, empty result.
        solved = true;
        notificationManager.cancel(NOTIFICATION_ID);
        finish();
    }
}
