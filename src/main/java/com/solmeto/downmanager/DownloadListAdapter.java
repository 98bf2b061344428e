/*
 * Binds the download list to RecyclerView rows and filters it by a search query. Each row shows a
 * download's name, size, progress, status colour and an image; running downloads get a per-second
 * countdown. Row positions index filteredDownloads, which starts as the same list as downloads and
 * is swapped for a new list by the Filter. Countdown timers are kept both on the download and on
 * the row holder so that rebinding either one cancels the old timer. Taps open the detail screen
 * and long presses ask to remove the item, both through MainActivity.
 */
package com.solmeto.downmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.DownloadViewHolder> implements Filterable {

    private final Activity activity;
    private final ArrayList<Download> downloads;
    /**
     * The list actually displayed: getItemCount, binding and click handling all index into it, and
     * publishResults replaces it.
     */
    private ArrayList<Download> filteredDownloads;

    DownloadListAdapter(Activity activity, ArrayList<Download> downloads) {
        this.activity = activity;
        this.downloads = downloads;
        // Both fields start as the same object, so changes to downloads show directly until a
        // filter result swaps in another list.
        this.filteredDownloads = downloads;
    }

    /**
     * Caches the row's views once per inflated row; countDownTimer holds the timer now driving
     * waitingTime, so a rebind can stop it.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        private final TextView fileLabel;
        private final ImageView siteIcon;
        private final TextView sizeText;
        private final View container;
        private final ImageView statusIcon;
        private final ProgressBar progressBar;
        private final TextView waitingTime;
        private CountDownTimer countDownTimer;

        public DownloadViewHolder(View view) {
            super(view);
            fileLabel = view.findViewById(R.id.fileLabel);
            siteIcon = view.findViewById(R.id.siteIcon);
            container = view.findViewById(R.id.dlContainer);
            statusIcon = view.findViewById(R.id.ivStatus);
            progressBar = view.findViewById(R.id.simpleProgressBar);
            waitingTime = view.findViewById(R.id.waitingTime);
            sizeText = view.findViewById(R.id.dlSize);

        }
    }

    /**
     * Hours are not wrapped at 24. For example, 3723000 ms gives 1 h, 62 % 60 = 2 min and 3723 %
     * 60 = 3 s, which prints "01:02:03". 90000000 ms prints "25:00:00".
     */
    private String formatDuration(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;

        return String.format(Locale.getDefault(),"%02d:%02d:%02d", hours,minutes,seconds);
    }

    /**
     * When the download's displayTime() is true, waitingTime is parsed as epoch milliseconds and
     * counted down. Otherwise the string is shown as it stands.
     */
    private void startCountdown(DownloadViewHolder holder, int pos) {
        try {
            if (pos < filteredDownloads.size() && filteredDownloads.get(pos).displayTime()) {

                // Math.abs keeps the length positive if the stored time is already past. With
                // waitingTime = now + 65000 the timer runs 65000 ms and shows about "00:01:05"
                // down to "00:00:00".
                long millisInFuture = Math.abs(Long.parseLong(filteredDownloads.get(pos).waitingTime) - System.currentTimeMillis());

                // The timer is stored on the download and on the row so the next bind of either can
                // cancel it. It ticks once per 1000 ms.
                filteredDownloads.get(pos).countDownTimer = holder.countDownTimer = new CountDownTimer(millisInFuture, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                        holder.waitingTime.setText(formatDuration(millisUntilFinished));
                    }

                    @Override
                    public void onFinish() {

                        holder.waitingTime.setText("");
                    }
                }.start();
            } else {

                // Also reached when pos is out of range, in which case get(pos) throws and the
                // catch below absorbs it.
                holder.waitingTime.setText(filteredDownloads.get(pos).waitingTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onItemClick(DownloadViewHolder holder, View v) {
        // The position is read at tap time, so it points at the row's current index in
        // filteredDownloads even after the list has shifted.
        MainActivity.openDownloadDetail(activity, filteredDownloads, holder.getAdapterPosition());
    }

    /**
     * Returning true consumes the long press, so a normal click does not also fire.
     */
    private boolean onItemLongClick(DownloadViewHolder holder, View v) {

        MainActivity.confirmRemoveAt(activity, filteredDownloads, holder.getAdapterPosition());
        return true;
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        try {
            // The row index comes from holder.getAdapterPosition(), not from the position argument.
            Download currentDownload = filteredDownloads.get(holder.getAdapterPosition());

            // Progress is set on every bind because a recycled row still shows the previous
            // download's values.
            holder.progressBar.setMax(100);
            holder.progressBar.setProgress(currentDownload.progress);

            // Stops a timer started by an earlier bind of this download, possibly on another row,
            // so it stops writing into a view it no longer owns.
            if (null != currentDownload.countDownTimer)
                currentDownload.countDownTimer.cancel();
            // A recycled row may still run the timer of the download it showed before.
            if (null != holder.countDownTimer)
                holder.countDownTimer.cancel();

            holder.fileLabel.setText(currentDownload.fileName);

            // A null or empty size hides the field instead of leaving stale text from a recycled
            // row.
            if (currentDownload.size != null && !currentDownload.size.isEmpty()) {
                holder.sizeText.setText(currentDownload.size);
                holder.sizeText.setVisibility(View.VISIBLE);
            } else {

                holder.sizeText.setVisibility(View.GONE);
            }


            // Each branch sets both the status colour and waitingTime, so a recycled row never
            // keeps the text of another status. Only the final branch starts a timer.
            if (currentDownload.status == DownloadStatus.SUCCESSFUL) {
                holder.statusIcon.setBackgroundColor(activity.getColor(R.color.green));

                // The bar is forced full only when the file is still on disk; otherwise it keeps
                // currentDownload.progress.
                if (currentDownload.isFileExist()) {
                    holder.progressBar.setMax(100);
                    holder.progressBar.setProgress(holder.progressBar.getMax());

                }
                holder.waitingTime.setText("");
            } else if (currentDownload.status == DownloadStatus.FAILED) {
                holder.statusIcon.setBackgroundColor(activity.getColor(R.color.red));
                holder.waitingTime.setText(currentDownload.getReason());
            } else if (currentDownload.status == DownloadStatus.PAUSED) {
                holder.statusIcon.setBackgroundColor(activity.getColor(R.color.colorTransparent));
                holder.waitingTime.setText(currentDownload.getReason());
            } else {
                holder.statusIcon.setBackgroundColor(activity.getColor(R.color.colorTransparent));
                startCountdown(holder, holder.getAdapterPosition());
            }

            // Image loading is skipped once the activity is destroyed.
            if (!activity.isDestroyed()) {
                // finished and still on disk: load the downloaded file itself
                if (currentDownload.status == DownloadStatus.SUCCESSFUL && currentDownload.isFileExist()) {

                    // The file is looked up by name in the public Downloads directory, so a file
                    // saved elsewhere falls back to the else branch only if isFileExist() says so.
                    String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + currentDownload.fileName;

                    // The site icon loads as a thumbnail while the downloaded file itself is
                    // decoded.
                    Glide.with(activity.getApplicationContext())
                            .load(new File(imagePath))
                            .thumbnail(Glide.with(activity.getApplicationContext()).load(currentDownload.getIconURL()))
                            .centerCrop()
                            .placeholder(R.drawable.empty)
                            .into(holder.siteIcon);
                } else {
                    // otherwise load the site icon
                    Glide.with(activity.getApplicationContext())
                            .load(currentDownload.getIconURL())
                            .centerCrop()
                            .placeholder(R.drawable.empty)
                            .into(holder.siteIcon);
                }
            }
            // Click action
            holder.container.setOnClickListener(v -> onItemClick(holder, v));
            // Long click action
            holder.container.setOnLongClickListener(v -> onItemLongClick(holder, v));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.dl_list_adapter, parent, false);

        return new DownloadViewHolder(view);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getItemCount() {

        return filteredDownloads.size();
    }

    @Override
    public Filter getFilter() {

       Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                FilterResults results = new FilterResults();

                try {
                    // An empty query returns the full list object itself, not a copy.
                    if (query == null || query.length() == 0) {

                        results.count = downloads.size();
                        results.values = downloads;
                    } else {

                        List<Download> filtered = new ArrayList<>();
                        // Matching is a case-insensitive substring test on fileName or url. For
                        // example, query "ZIP" matches fileName "a.zip".
                        String filterPattern = query.toString().toLowerCase();

                        for(Download d : downloads) {
                            if (d.fileName.toLowerCase().contains(filterPattern) ||
                                    d.url.toLowerCase().contains(filterPattern))
                                filtered.add(d);
                        }

                        results.count = filtered.size();
                        results.values = filtered;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return results;
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void publishResults(CharSequence query, FilterResults results) {

                // Runs on the UI thread. The cast holds because both branches above store an
                // ArrayList.
                filteredDownloads = (ArrayList<Download>)results.values;

                notifyDataSetChanged();
            }
        };
        return filter;
    }
}
