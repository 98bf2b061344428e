/*
 * Sets up process-wide services when the app starts: the logger's cache directory, a default
 * cookie handler and AndroidNetworking. On Android 12 and above it also applies Material dynamic
 * colors through an overlay, but only when the system accent differs from the value treated as the
 * default.
 */
package com.solmeto.downmanager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.androidnetworking.AndroidNetworking;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;

public class MyApplication extends Application
{
    private static String getAccentColorHex( Context ctx )
    {
        int accent = ctx.getResources().getColor( android.R.color.system_accent1_500 );
        // The mask drops the alpha byte, so 0xFF007FAC becomes "#007FAC".
        String hexCode = String.format( "#%06X", ( 0xFFFFFF & accent ) );
        return hexCode;
    }

    public static boolean isDefaultAccentColor( Context ctx )
    {
        // The system accent resource exists only from Android 12, so on older versions the accent
        // counts as the default.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
        {
            String hexCode = getAccentColorHex( ctx );
            if ( hexCode.equals( "#007FAC" ) )
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Ignores both of its arguments; the decision depends only on the system accent.
     */
    private boolean isCustomColorAllowed(  Activity activity,  int colorResId )
    {
        return ! isDefaultAccentColor( this );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AppLogger.CacheDirs.cacheDir = AppLogger.CacheDirs.resolveCacheDir( this );

        // Install an app-wide default cookie manager that accepts all cookies.
        CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );

        AndroidNetworking.initialize( getApplicationContext() );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
        {
            DynamicColors.applyToActivitiesIfAvailable(
                    this,
                    new DynamicColorsOptions.Builder()
                         .setThemeOverlay( R.style.AppDynamicTheme )
                         .setPrecondition( ( activity,  colorResId ) -> isCustomColorAllowed( activity, colorResId ) )
                         .build()
            );
        }
    }
}
