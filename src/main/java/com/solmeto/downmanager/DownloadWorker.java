/*
 * Runs one download as a WorkManager foreground job. doWork finds, in the shared
 * MainActivity.downloads list, the Download whose hash came in the input data, shows a
 * notification and hands the URL to dispatchDownload. If the Download accepts the URL as real, a
 * separate thread fetches it through AndroidNetworking while the worker thread waits on a
 * two-count latch; any other URL goes to a HostFileManager together with this worker. Progress,
 * status and messages are written back both into the Download entry at downloadIndex and into the
 * DownloadStateHub, and a status change also saves the list. Cancelling from the notification
 * stops the worker, and its onStopped then cancels the request by its tag.
 */
package com.solmeto.downmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.hoster.HostFileManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class DownloadWorker extends Worker
{
    private final NotificationManager         notificationManager;
    /**
     * Sent as the Referer header of the request; doWork sets it to the Download's url.
     */
    public String                             referer;
    public Download                           download;
    /**
     * Position of download in MainActivity.downloads. Every write-back replaces the element at
     * this index, so the list must keep its order while the worker runs.
     */
    public int                                downloadIndex;
    /**
     * Starts at -2 so that the first progress callback, even one at 0%, differs from it and is
     * reported.
     */
    private int                               lastProgress        = -2;
    /**
     * Fixed for the life of the worker, so every createForegroundInfo call replaces the same
     * notification instead of adding a new one.
     */
    final private   int                               notificationId      = generateNotificationId();
    private         NotificationCompat.Builder        notificationBuilder;
    /**
     * Takes two counts: one from runDownload's finally block, and one from the transfer's
     * completion or error callback, or from runDownload's catch when startDownload throws.
     * dispatchDownload waits until both have been given.
     */
    public final    CountDownLatch                    completionLatch = new CountDownLatch(2);
    public final    DownloadStateHub                  eventBus;
    /**
     * Passed to setAllowedOverMetered on the request; it is true unless a caller changes it before
     * the transfer starts.
     */
    public boolean meteredAllowed = true;
    public boolean resolvePage;
    /**
     * Created on first use in dispatchDownload and reused by later calls on this worker.
     */
    private HostFileManager hostFileManager;

    public DownloadWorker( Context context, WorkerParameters params )
    {
        super( context, params );
        notificationManager = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
        eventBus = DownloadStateHub.getInstance();
    }

    /**
     * Creates the notification channel of the downloads if it does not exist yet.
     *
     * @param context context
     */
    private void createNotificationChannel( Context context )
    {
        // Check if the channel already exists
        if ( notificationManager.getNotificationChannel( "com.solmeto.downmanager.channel" ) == null )
        {
            String name = context.getString( R.string.app_name );
            NotificationChannel mChannel = new NotificationChannel( "com.solmeto.downmanager.channel", name, NotificationManager.IMPORTANCE_HIGH );
            mChannel.setLockscreenVisibility( Notification.VISIBILITY_PUBLIC );
            mChannel.setDescription( context.getString( R.string.app_name ) + " service" );
            mChannel.enableLights( false );
            mChannel.setShowBadge( true );
            mChannel.setBypassDnd( true );
            notificationManager.createNotificationChannel( mChannel );
        }
    }

    /**
     * Generate an id for the notification so that each download gets its own notification.
     * The id is generated according to the day and the time.
     *
     * @return id of the foreground notification
     */
    private int generateNotificationId()
    {
        Date now = new Date();
        // The pattern ddHHmmss keeps the largest value, 31235959, within int range. For example,
        // the 5th at 14:03:27 gives "05140327", which parses to 5140327. Workers created within
        // the same second get the same id.
        return Integer.parseInt( new SimpleDateFormat( "ddHHmmss", Locale.US ).format( now ) );
    }

    /**
     * Saves the file into the public Downloads directory under download.fileName, the same path
     * checked first, and keeps the existence result in exists for the error callback. The request
     * is tagged with download.url so that onStopped can cancel it, and each outcome callback gives
     * one latch count.
     */
    private void startDownload( String realURL )
    {
        //Check if file is already there :
        File downloadedFile = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ) + File.separator + download.fileName );
        boolean exists = downloadedFile.exists();
        if ( exists )
        {
            long fileLength = downloadedFile.length();
            AppLogger.logError( String.valueOf( download.hash ), download.fileName + " downloadedFile already exist " + fileLength );
        }
        else
        {
            AppLogger.logError( String.valueOf( download.hash ), "downloadedFile does not exist" );
        }

        // Stored and set to RUNNING before the request is queued, so a quick failure or completion
        // callback sets the final status after it.
        download.realURL = realURL;
        updateStatus( DownloadStatus.RUNNING );

        AndroidNetworking.download( realURL,
                  Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ).getPath(),
                  download.fileName )
              .setTag( download.url )
              .addHeaders( "Referer", referer )
              .setAllowedOverMetered( meteredAllowed )
              .setPriority( Priority.HIGH )
              .build()
              .setDownloadProgressListener( ( bytesDownloaded, totalBytes ) -> onProgress( bytesDownloaded, totalBytes ) )
              .startDownload( new DownloadListener()
                       {
                           @Override
                           public void onError( ANError anError )
                           {
                               int errorCode = anError.getErrorCode();
                               String errorDetail = anError.getLocalizedMessage();
                               if ( errorDetail == null || errorDetail.isEmpty() )
                               {
                                   errorDetail = getApplicationContext().getString( R.string.unknown_error );
                               }
                               AppLogger.logError( String.valueOf( download.hash ), "onFail: " + errorDetail );
                               AppLogger.logError( String.valueOf( download.hash ), "Code: " + errorCode );
                               // A 416 or 406 for a file that already existed before the request
                               // is reported as possibly already downloaded, with a trailing
                               // question mark, instead of with the library message.
                               if ( exists && ( errorCode == 416 || errorCode == 406 ) )
                               {
                                   markFailed( getApplicationContext().getString( R.string.file_already_downloaded ) + " ?" );
                               }
                               else
                               {
                                   markFailed( errorDetail );
                               }
                               // markFailed has already set FAILED, so this call finds no change
                               // and does nothing more.
                               updateStatus( DownloadStatus.FAILED );
                               completionLatch.countDown();
                               AppLogger.logError( String.valueOf( download.hash ), "onFail: latch " + completionLatch.getCount() );
                           }

                           @Override
                           public void onDownloadComplete()
                           {
                               AppLogger.logError( String.valueOf( download.hash ), "onDownloadComplete" );
                               // Posted to the main looper because a Toast must be shown from a
                               // thread that has a Looper.
                               showToastOnMainThread( getApplicationContext().getString( R.string.dl_complete ), Toast.LENGTH_LONG );
                               // Clears the percentage text left by onProgress before the status
                               // becomes SUCCESSFUL.
                               setWaitingTime( "" );
                               updateStatus( DownloadStatus.SUCCESSFUL );
                               completionLatch.countDown();
                           }
                       } );
    }

    /**
     * Reports only when the whole percentage changes; for example, 512 of 2048 bytes gives
     * floor(25.0) = 25. Multiples of 20 are logged at error level, like the lifecycle events, and
     * other values at debug level. Each change updates the list entry, the notification title, the
     * waiting-time text and the hub.
     */
    private void onProgress( long bytesDownloaded, long totalBytes )
    {
        // When totalBytes is 0 and some bytes have arrived, the double division is infinite and
        // the int cast yields Integer.MAX_VALUE. A negative totalBytes gives a negative value,
        // which the Math.abs calls below make positive for the stored progress and the
        // notification.
        int progress = ( int ) Math.floor( 100.0 * bytesDownloaded / totalBytes );

        if ( lastProgress != progress )
        {
            if ( progress % 20 == 0 )
            {
                AppLogger.logError( String.valueOf( download.hash ), "running: " + progress + "% - " + bytesDownloaded + " / " + totalBytes );
            }
            else
            {
                AppLogger.logDebug( "AndroidNetworking", "Running: " + progress + "% - " + bytesDownloaded + " / " + totalBytes );
            }

            download.progress = Math.abs( progress );
            MainActivity.downloads.set( downloadIndex, download );
            setForegroundAsync( createForegroundInfo( Math.abs( progress ) + "% " + download.fileName ) );
            setWaitingTime( progress + "%" );
            lastProgress = progress;
            eventBus.setProgress( Math.abs( progress ) );
        }
    }

    /**
     * The finally block counts the latch down exactly once, whether startDownload returns or
     * throws. A throw leaves no callback to give the second count, so the catch gives it.
     */
    private void runDownload( String url )
    {
        try
        {
            startDownload( url );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            AppLogger.logError( "manageDownload", "Exception " + e.getMessage() );
            markFailed( e.getLocalizedMessage() );
            completionLatch.countDown();
        }
        finally
        {
            completionLatch.countDown();
            AppLogger.logError( String.valueOf( download.hash ), "manageDownload run finally: " + completionLatch.getCount() );
        }
    }

    /**
     * Must run on a thread that has a Looper; callers on other threads go through
     * showToastOnMainThread.
     */
    private void showToast( String text, int length )
    {
        Toast.makeText( getApplicationContext(), text, length ).show();
    }

    private void showToastOnMainThread( String text, int length )
    {
        new Handler( Looper.getMainLooper() ).post( () -> showToast( text, length ) );
    }

    /**
     * Matches the worker to its Download by a linear scan for the current_dl_hash input, which
     * reads as 0 when missing. The list must hold a matching entry, because download is
     * dereferenced right after the loop. The Result returned is the one dispatchDownload gives.
     */
    @Override
    public ListenableWorker.Result doWork()
    {
        // Get TARGET URI from input
        Data inputData = getInputData();
        int currentDownloadHash = inputData.getInt( "current_dl_hash", 0 );
        String currentDownloadURL = inputData.getString( "current_dl_url" );

        for ( Download download : MainActivity.downloads )
        {
            if ( Objects.equals( download.hash, currentDownloadHash ) )
            {
                this.download = download;
                // indexOf returns the first element equal to the match, and later writes use that
                // position.
                downloadIndex = MainActivity.downloads.indexOf( download );
                break;
            }
        }

        referer = download.url;
        AppLogger.logError( String.valueOf( currentDownloadHash ), "Do work on: " + this.download.fileName );
        // A download already marked RUNNING, as after a reboot, is only logged, and the work goes
        // on the same way.
        if ( this.download.status == DownloadStatus.RUNNING )
        {
            AppLogger.logError( String.valueOf( currentDownloadHash ), "doWork: Already running (Because of reboot) " + completionLatch.getCount() );
        }
        // Mark the Worker as important
        String title = getApplicationContext().getString( R.string.notification_title ) + " " + this.download.fileName;

        // Promotes the worker to a foreground service before the transfer begins.
        setForegroundAsync( createForegroundInfo( title ) );
        return dispatchDownload( currentDownloadURL, false );
    }

    /**
     * Create a Notification that is shown as a foreground service
     *
     * @param text text shown in the notification
     * @return ForegroundInfo
     */
    // Creates an instance of ForegroundInfo which can be used to update the
    // ongoing notification.
    public ForegroundInfo createForegroundInfo( String text )
    {
        Context context = getApplicationContext();
        String title = context.getString( R.string.cancel_download );


        // This PendingIntent can be used to cancel the worker
        PendingIntent intent = WorkManager.getInstance( context )
                                             .createCancelPendingIntent( getId() );

        // Create a Notification channel if necessary
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // NotificationChannel exists only from API 26, hence the version check.
            createNotificationChannel( context );
        }

        // The builder, icons, content intent and cancel action are set up once per worker, and
        // later calls only swap the title and ticker. setOnlyAlertOnce keeps those updates from
        // alerting again.
        if ( notificationBuilder == null )
        {
            final Intent notificationIntent = new Intent( context, MainActivity.class );
            notificationIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            // Tapping the notification opens MainActivity, and SINGLE_TOP reuses it when it is
            // already on top. Android 12 and above require a PendingIntent to declare its
            // mutability, which FLAG_IMMUTABLE does.
            final PendingIntent contentIntent = PendingIntent.getActivity( context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );

            notificationBuilder = new NotificationCompat.Builder( context, "com.solmeto.downmanager.channel" )
                                                .setContentIntent( contentIntent )
                                                .setLargeIcon( BitmapFactory.decodeResource(
                                                        context.getResources(),
                                                        R.drawable.ic_launcher_foreground ) )
                                                .setSmallIcon( R.drawable.ic_launcher_foreground )
                                                .setOngoing( true )
                                                .setOnlyAlertOnce( true )
                                                .addAction( android.R.drawable.ic_delete, title, intent );
        }

        Notification notification = notificationBuilder.setContentTitle( text ).setTicker( text ).build();

        // The same notificationId is used on every call, so each progress update replaces the
        // notification already shown.
        return new ForegroundInfo( notificationId, notification );
    }

    /**
     * The notification's cancel action stops only the worker, so the transfer is cancelled by its
     * tag too. Its failure callback then releases the latch.
     */
    @Override
    public void onStopped()
    {
        AndroidNetworking.cancel( download.url );
    }

    /**
     * Puts the message into the entry's waitingTime first, then moves the entry to FAILED.
     */
    public void markFailed( String errorMessage )
    {
        setWaitingTime( errorMessage );
        updateStatus( DownloadStatus.FAILED );
    }

    /**
     * With a URL that download.isRealURL accepts, or with overrideChecks set, this starts
     * runDownload on a new thread and blocks the worker thread until the latch reaches zero, then
     * returns success. The transfer's own outcome is kept in the Download status, not in the
     * Result. Any other URL is passed with this worker to the HostFileManager, and success is
     * returned once executeDownload returns.
     */
    public ListenableWorker.Result dispatchDownload( String currentDownloadURL, boolean overrideChecks )
    {
        if ( download.isRealURL( currentDownloadURL ) || overrideChecks )
        {
            new Thread( () -> runDownload( currentDownloadURL ) ).start();
            try
            {
                AppLogger.logError( String.valueOf( download.hash ), "manageDownload: latch before wait: " + completionLatch.getCount() );
                completionLatch.await();
            }
            catch ( InterruptedException e )
            {
                AppLogger.logError( "manageDownload", "InterruptedException " + e.getMessage() );
                e.printStackTrace();
            }
            return ListenableWorker.Result.success();
        }

        // Get the host
        if ( hostFileManager == null )
        {
            hostFileManager = download.getHostFileManager( getApplicationContext() );
        }
        hostFileManager.executeDownload( getApplicationContext(), this, download );

        return ListenableWorker.Result.success();
    }

    /**
     * Writes the message into the Download, stores the entry back at downloadIndex and forwards
     * the message to the hub. Any exception, such as an index outside the list, is logged rather
     * than thrown.
     */
    public void setWaitingTime( String msg )
    {
        try
        {
            download.waitingTime = msg;
            MainActivity.downloads.set( downloadIndex, download );
            eventBus.setMessage( msg );
        }
        catch ( Exception e )
        {
            AppLogger.logError( "setWaitingTime", e.getMessage() );
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the status is unchanged, so repeated FAILED calls save only once. On a
     * change, the list is written and saved only when it is non-empty, while the hub is told in
     * either case. Exceptions are logged rather than thrown.
     */
    public void updateStatus( DownloadStatus status )
    {
        try
        {
            if ( download.status != status )
            {
                download.status = status;
                if ( MainActivity.downloads.size() > 0 )
                {
                    MainActivity.downloads.set( downloadIndex, download );
                    MainActivity.saveDownloads( getApplicationContext() );
                }
                eventBus.setStatus( status );
            }
        }
        catch ( Exception e )
        {
            AppLogger.logError( "updateDownloadStatus", e.getMessage() );
            e.printStackTrace();
        }
    }

}
