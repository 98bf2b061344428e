/*
 * Launches MainActivity as a device would and prints what a user would see: the title, the visible
 * menu items, each list row's name, size and waiting text, and any dialog still showing. It then
 * saves a 480 by 800 screenshot. The steps must run in this order: saved downloads go into
 * preferences before launch, startup initializers run before the activity, and layout comes before
 * reading rows or drawing.
 */
package com.solmeto.downmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host here: Robolectric stands for the device. Not a test of a job; the README's start
 * command runs it (mvn test -Dtest=AppHost). -Ddownloads=JSON is the list saved in preferences
 * before the start, -Durl=LINK starts MainActivity with a VIEW intent for that link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        String saved = System.getProperty("downloads", "");
        if (!saved.isEmpty())
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("download_list", saved).commit();
        // Runs the androidx startup initializers, which on a device run through this provider
        // before any activity starts.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.solmeto.downmanager.androidx-startup");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solmeto.downmanager");
        String url = System.getProperty("url", "");
        if (!url.isEmpty())
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the tasks posted to the main looper during setup before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The decor view gets an exact 480 by 800 measure and layout so the RecyclerView creates
        // the row views read below and drawing has a size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Title: " + activity.getTitle());
        // A standalone MenuBuilder is filled through onCreateOptionsMenu so the items can be read
        // directly; hidden items are skipped.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) System.out.println("Menu: " + menu.getItem(i).getTitle());
        RecyclerView list = activity.findViewById(R.id.lv_dlList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row: " + ((TextView) row.findViewById(R.id.fileLabel)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.dlSize)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.waitingTime)).getText());
        }
        // getLatestDialog returns the most recently created dialog, which may already be
        // dismissed; its message is printed only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        try {
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode on the class lets draw render real pixels into this bitmap.
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } catch (Throwable e) {
            System.out.println("No screenshot: " + e);
        }
    }
}
