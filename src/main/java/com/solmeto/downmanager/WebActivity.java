/*
 * Shows one web page in a WebView, taking the URL and the action-bar title from the web_url and
 * web_title intent extras. Back, from the hardware key or the menu item, steps through the WebView
 * history first and closes the activity only when there is no page to go back to. A load error
 * replaces the page with the offline help page named by a string resource.
 */
package com.solmeto.downmanager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class WebActivity extends AppCompatActivity
{
    private WebView webView;

    /**
     * Acts only on the key-up of the back key. It returns true, consuming the event, only after
     * stepping back in history; otherwise the event is left to default handling.
     */
    private boolean handleBackKey( View view, int keyCode, KeyEvent event )
    {
        if ( event.getAction() == KeyEvent.ACTION_UP )
        {
            if ( keyCode == KeyEvent.KEYCODE_BACK )
            {
                if ( webView != null && webView.canGoBack() )
                {
                    webView.goBack();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.web_layout );

        // Both extras are expected. The title is dereferenced whenever getSupportActionBar() returns non-null, and
        // an empty title takes the other branch.
        final String url = getIntent().getStringExtra( "web_url" );
        final String title = getIntent().getStringExtra( "web_title" );
        if ( getSupportActionBar() != null )
        {
            if ( title.isEmpty() )
            {
                getSupportActionBar().hide();
            }
            else
            {
                getSupportActionBar().setTitle( title );
            }
        }

        webView = findViewById( R.id.web_view );
        webView.setBackgroundColor( ContextCompat.getColor( this, android.R.color.black ) );
        webView.loadUrl( url );
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls( true );
        webView.getSettings().setDisplayZoomControls( false );
        webView.getSettings().setLoadsImagesAutomatically( true );

        webView.setWebViewClient(
                new WebViewClient()
                {
                    @Override
                    public void onPageFinished( WebView view, String url )
                    {
                        super.onPageFinished( view, url );
                    }

                    @Override
                    public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error )
                    {
                        AppLogger.logError( "HELP", "onReceivedError: " + error.getErrorCode() + " - " + error.getDescription() );
                        // This WebResourceRequest form is called for errors on any resource,
                        // subresources included, so one failed image can replace the whole page
                        // with the offline help.
                        webView.loadUrl( WebActivity.this.getString( R.string.site_help_offline ) );
                    }

                } );

        webView.setOnKeyListener( this::handleBackKey );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.menu_back, menu );
        return true;
    }

    @SuppressLint( "NonConstantResourceId" )
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    { //Clicked on item
        // This item comes from menu_back and acts as back here, using the history first and then
        // finish.
        if ( item.getItemId() == R.id.action_cart )
        {
            if ( webView != null && webView.canGoBack() )
            {
                webView.goBack();
            }
            else
            {
                finish(); //return to last view
            }
            return true;
        }
        return super.onOptionsItemSelected( item );
    }
}
