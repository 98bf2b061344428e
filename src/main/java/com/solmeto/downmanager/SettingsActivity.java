/*
 * Settings screen with one switch for downloading over mobile data, a scrollable view of the app
 * log that the menu shows, hides and clears, and a banner ad. The switch state is stored in the
 * default SharedPreferences under key_dl_on_network_mobile and mirrored in the static
 * MainActivity.mobileDataAllowed, which onCreate refreshes before it sets the switch and binds the
 * listener. When MainActivity.adsRemoved is set, the ad is removed instead of loaded.
 */
package com.solmeto.downmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.android.gms.ads.AdRequest;

public class SettingsActivity extends AppCompatActivity
{
    private SwitchCompat dlOnMobileSwitch;
    private TextView     logView;
    private boolean showLog = false;
    private View adView;

    private Menu optionsMenu;

    /**
     * Both buttons share onClearLogConfirmed, which tells them apart by its which argument.
     */
    private void showClearLogDialog()
    {
        DialogInterface.OnClickListener dialogClickListener = this::onClearLogConfirmed;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder( this );
        builder.setTitle( getString( R.string.confirmation ) );
        String question = getString( R.string.confirm_clear ) + " " + getString( R.string.clear_log ).toLowerCase() + " ?";
        builder.setMessage( question )
               .setPositiveButton( getString( R.string.yes ), dialogClickListener )
               .setNegativeButton( getString( R.string.no ), dialogClickListener )
               .show();
    }

    /**
     * BUTTON_POSITIVE has no break. It falls through only to the negative case's break, so nothing
     * else runs after the emptied log is shown.
     */
    private void onClearLogConfirmed( DialogInterface dialog, int which )
    {
        switch ( which )
        {
            case DialogInterface.BUTTON_POSITIVE:
                AppLogger.clearLog();
                logView.setText( AppLogger.readLog( "" ) );

            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    private void onNetworkSwitchChanged( CompoundButton compoundButton, boolean isChecked )
    {
        // isPressed limits saving to user taps, so a programmatic setChecked neither saves nor
        // changes mobileDataAllowed.
        if ( compoundButton.isPressed() )
        {
            MainActivity.mobileDataAllowed = isChecked;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
            SharedPreferences.Editor ed = sharedPref.edit();
            // The switch state and MainActivity.mobileDataAllowed share this one key. Both readers below
            // default to false when the key is absent.
            ed.putBoolean( "key_dl_on_network_mobile", MainActivity.mobileDataAllowed ); // value to store
            ed.apply();
        }
    }

    /**
     * adView comes from findViewById and is cast to AdView, so the layout's settingsAdView must be
     * an AdView. The view is hidden, emptied and destroyed; if it is null, nothing happens.
     */
    private void removeSettingsAds()
    {
        if ( adView != null )
        {
            AppLogger.logDebug( "PURCHASE", "Remove settings ads" );
            adView.setEnabled( false );
            adView.setVisibility( View.GONE );
            adView.postInvalidate();
            ( ( AdView ) adView ).removeAllViews();
            ( ( AdView ) adView ).destroy();
            AppLogger.logDebug( "PURCHASE", "Settings ads removed" );
        }
    }

    /**
     * Static so that other screens can reload the flag without this activity. A missing key reads
     * as false, so mobile-data downloads stay off until the user turns them on.
     */
    public static void loadNetworkPreference( Context context )
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        MainActivity.mobileDataAllowed = sharedPref.getBoolean( "key_dl_on_network_mobile", false );
    }

    private void updateSwitchFromPrefs()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );

        boolean dlOnMobile = sharedPref.getBoolean( "key_dl_on_network_mobile", false );
        dlOnMobileSwitch.setChecked( dlOnMobile );
    }

    /**
     * Must run after setContentView. The removal is posted with runOnUiThread; otherwise the
     * Mobile Ads SDK is initialized before the first request is loaded.
     */
    private void loadAds()
    {
        adView = findViewById( R.id.settingsAdView );
        if ( MainActivity.adsRemoved )
        {
            runOnUiThread( this::removeSettingsAds );
        }
        else
        {
            MobileAds.initialize( this );
            AdRequest adRequest = new AdRequest.Builder().build();
            (( AdView ) adView).loadAd( adRequest );
        }
    }

    void bindSwitchListener()
    {
        dlOnMobileSwitch.setOnCheckedChangeListener( this::onNetworkSwitchChanged );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_settings );
        
        dlOnMobileSwitch = findViewById( R.id.sw_dl_on_network_mobile );
        logView = findViewById( R.id.settings_log_View );
        logView.setMovementMethod( new ScrollingMovementMethod() );

        SettingsActivity.loadNetworkPreference( this );
        // The switch is set from the stored value before the listener is bound, so this first
        // setChecked does not reach onNetworkSwitchChanged.
        updateSwitchFromPrefs();
        bindSwitchListener();
        // The log text is filled in here whether or not the view is visible; the menu item changes
        // only its visibility.
        logView.setText( AppLogger.readLog( "" ) );
        loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Kept so that onOptionsItemSelected can later change the title of the show-log item.
        optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.menu_back, optionsMenu );
        return true;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Backspace, forward delete and back all close the screen; returning false leaves the
        // event unconsumed after finish.
        switch ( keyCode )
        {
            case KeyEvent.KEYCODE_DEL:              //backspace
            case KeyEvent.KEYCODE_FORWARD_DEL:
            case KeyEvent.KEYCODE_BACK:
                finish(); //return to last view
                return false;
        }
        return super.onKeyDown( keyCode, event );
    }

    @SuppressLint( "NonConstantResourceId" )
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    { //Clicked on item
        switch ( item.getItemId() )
        {
            // This item comes from menu_back and closes the screen.
            case R.id.action_cart:
                finish(); //return to last view
                return true;

            case R.id.action_settings_show_log:
            {
                // showLog starts false, so the first selection shows the log and relabels the item
                // to hide it.
                showLog = !showLog;
                MenuItem menuItem = optionsMenu.findItem( R.id.action_settings_show_log );
                if ( showLog )
                {
                    logView.setVisibility( View.VISIBLE );
                    menuItem.setTitle( getString( R.string.hide_log ) );
                }
                else
                {
                    logView.setVisibility( View.GONE );
                    menuItem.setTitle( getString( R.string.show_log ) );
                }
                return true;
            }

            case R.id.action_clear_log:

                // show() returns before the user answers, so the text set next is the log as it is
                // now; onClearLogConfirmed shows the emptied log.
                showClearLogDialog();
                logView.setText( AppLogger.readLog( "" ) );
                logView.postInvalidate();
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }
    }
}
