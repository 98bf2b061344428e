/*
 * Robolectric tests for the settings, help and ad screens. The mobile-data switch should save only
 * on a user tap and be read back by MainActivity at start. The settings log should show every tag,
 * toggle its view and clear only after confirmation. Help should pick an online or offline page by
 * network, fall back to offline on a load error, and let Back walk the WebView history. Each
 * screen's ad view should be hidden once ads are removed. reset clears the static ads and
 * mobile-data flags.
 */
package com.solmeto.downmanager;

import static com.solmeto.downmanager.MainActivityTest.ctx;
import static com.solmeto.downmanager.MainActivityTest.net;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * ONLINE is the page expected while any network is up; OFFLINE is the copy bundled in assets.
     */
    static final String ONLINE = "https://downloads.example/help", OFFLINE = "file:///android_asset/help.html";

    /**
     * Builds a new SettingsActivity and takes it through its full lifecycle to the resumed state.
     */
    static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void reset() {
        MainActivity.adsRemoved = false;
        MainActivity.mobileDataAllowed = false;
    }

    @Test
    public void settingsSwitchTapIsSavedAndReadBackAtStart() {
        SwitchCompat sw = settings().findViewById(R.id.sw_dl_on_network_mobile);
        // The pressed state makes the click count as a user tap; the next test shows that
        // setChecked alone saves nothing.
        sw.setPressed(true);
        sw.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx()).getBoolean("key_dl_on_network_mobile", false));
        // Cleared so the next check shows start reading the saved setting, not the flag left by
        // the tap.
        MainActivity.mobileDataAllowed = false;
        MainActivityTest.start("[]");
        assertTrue(MainActivity.mobileDataAllowed);
        // A new settings screen shows the saved value on its switch.
        assertTrue(((SwitchCompat) settings().findViewById(R.id.sw_dl_on_network_mobile)).isChecked());
    }

    @Test
    public void settingsSwitchSavesNothingWhenSetByCode() {
        SwitchCompat sw = settings().findViewById(R.id.sw_dl_on_network_mobile);
        sw.setChecked(true);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx()).contains("key_dl_on_network_mobile"));
        assertFalse(MainActivity.mobileDataAllowed);
    }

    @Test
    public void settingsShowsWholeLogTogglesItAndClearsAfterConfirm() {
        AppLogger.logError("123", "worker line");
        AppLogger.logError("MAIN", "screen line");
        SettingsActivity s = settings();
        Menu menu = new MenuBuilder(s);
        s.onCreateOptionsMenu(menu);
        TextView log = s.findViewById(R.id.settings_log_View);
        assertTrue(log.getText().toString().contains("123: worker line"));
        assertTrue(log.getText().toString().contains("MAIN: screen line"));
        // Each selection flips the log view between VISIBLE and GONE and the item title between
        // "Hide log" and "Show log".
        s.onOptionsItemSelected(menu.findItem(R.id.action_settings_show_log));
        assertEquals("Hide log", menu.findItem(R.id.action_settings_show_log).getTitle().toString());
        assertEquals(View.VISIBLE, log.getVisibility());
        s.onOptionsItemSelected(menu.findItem(R.id.action_settings_show_log));
        assertEquals("Show log", menu.findItem(R.id.action_settings_show_log).getTitle().toString());
        assertEquals(View.GONE, log.getVisibility());
        s.onOptionsItemSelected(menu.findItem(R.id.action_clear_log));
        // Selecting clear only opens a confirm dialog; the log stays until its positive button is
        // pressed.
        assertFalse(AppLogger.readLog("").isEmpty());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", AppLogger.readLog(""));
        assertEquals("", log.getText().toString());
    }

    @Test
    public void helpLoadsOnlineOrOfflinePageAndBackWalksHistory() {
        MainActivity m = MainActivityTest.start("[]");
        // Wi-Fi and cellular both give the online page, while no transport gives the offline one.
        int[][] networks = {{NetworkCapabilities.TRANSPORT_WIFI}, {NetworkCapabilities.TRANSPORT_CELLULAR}, {}};
        String[] pages = {ONLINE, ONLINE, OFFLINE};
        Intent help = null;
        for (int i = 0; i < 3; i++) {
            net(networks[i]);
            m.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_help));
            help = shadowOf(m).getNextStartedActivity();
            assertEquals(pages[i], help.getStringExtra("web_url"));
        }
        // The last help intent is reused with the online URL so the web screen starts online.
        WebActivity w = Robolectric.buildActivity(WebActivity.class, help.putExtra("web_url", ONLINE)).setup().get();
        WebView web = w.findViewById(R.id.web_view);
        assertEquals(ONLINE, shadowOf(web).getLastLoadedUrl());
        // A load error reported to the screen's WebViewClient makes it load the offline page.
        shadowOf(web).getWebViewClient().onReceivedError(web, null, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "offline"; }
        });
        assertEquals(OFFLINE, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(ONLINE);
        shadowOf(web).pushEntryToHistory(OFFLINE);
        // The back-key listener is read from the WebView's private listener info by reflection,
        // because View has no getter for it.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // With two history entries, Back returns to ONLINE and consumes the key; once no earlier
        // entry is left, the listener returns false and leaves Back to the activity.
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(ONLINE, web.getOriginalUrl());
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        // The cart item finishes the web screen.
        w.onOptionsItemSelected(new RoboMenuItem(R.id.action_cart));
        assertTrue(w.isFinishing());
    }

    @Test
    public void screensLoadAdsUnlessRemoved() {
        // Runs once with ads shown and once with them removed; the main, settings and detail
        // screens each show or hide their ad view to match.
        for (boolean removed : new boolean[]{false, true}) {
            MainActivity.adsRemoved = removed;
            int shown = removed ? View.GONE : View.VISIBLE;
            assertEquals(shown, MainActivityTest.start("[]").findViewById(R.id.mainAdView).getVisibility());
            assertEquals(shown, settings().findViewById(R.id.settingsAdView).getVisibility());
            // DlActivity is started with a Download under the extra "dl".
            Intent detail = new Intent(ctx(), DlActivity.class).putExtra("dl", new Download());
            assertEquals(shown, Robolectric.buildActivity(DlActivity.class, detail).setup().get().findViewById(R.id.dlAdView).getVisibility());
        }
    }
}
