package com.solmeto.downmanager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import c8.a_2;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import v4.g_2;
import v4.h_2;

public class MyApplication extends Application
{
    private static String getAccentColorHex( Context ctx )
    {
        // android.R.color.system_accent1_500 exists only on API 31 and above. The only caller
        // checks for that first.
        int accent = ctx.getResources().getColor( android.R.color.system_accent1_500 );
        // The mask drops alpha, so 0xFF007FAC becomes "#007FAC".
        String hexCode = String.format( "#%06X", ( 0xFFFFFF & accent ) );
        return hexCode;
    }

    /**
     * Returns true below API 31, and on API 31 and above when the system accent is exactly
     * #007FAC.
     */
    public static boolean isDefaultAccentColor( Context ctx )
    {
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
     * Both parameters are ignored. The answer depends only on the system accent colour.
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

        a_2.c( getApplicationContext() );

        // The dynamic theme is applied only on API 31 and above.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
        {
            g_2.a(
                    this,
                    new h_2.c_2()
                         .g( R.style.AppDynamicTheme )
                         .f( ( activity,  colorResId ) -> isCustomColorAllowed( activity, colorResId ) )
                         .e()
            );
        }
    }
}
