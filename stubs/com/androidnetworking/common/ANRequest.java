// Stand-in for Fast Android Networking's ANRequest and its DownloadBuilder: the file is fetched
// by OkHttp on one of its background threads into dirPath/fileName; progress and the result are
// reported on that thread.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private final DownloadBuilder builder;
    private DownloadProgressListener progressListener;

    private ANRequest(DownloadBuilder builder) {
        this.builder = builder;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void startDownload(DownloadListener listener) {
        Request request;
        try {
            request = new Request.Builder()
                    .url(builder.url)
                    .headers(builder.headers.build())
                    .tag(builder.tag)
                    .build();
        } catch (IllegalArgumentException e) {
            listener.onError(new ANError(e));
            return;
        }
        // OkHttp runs the listener calls on its own worker thread here; Fast Android Networking
        // posts completion, error and progress callbacks to the main thread instead.
        builder.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(new ANError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // The library's ANError for an HTTP failure also carries the error body;
                        // here there is only the code and a message.
                        listener.onError(new ANError(response.code(), (response.code() + " " + response.message()).trim()));
                        return;
                    }
                    save(body);
                } catch (IOException e) {
                    listener.onError(new ANError(e));
                    return;
                }
                listener.onDownloadComplete();
            }
        });
    }

    private void save(ResponseBody body) throws IOException {
        long totalBytes = body.contentLength();
        long bytesDownloaded = 0;
        byte[] buffer = new byte[8192];
        File dir = new File(builder.dirPath);
        dir.mkdirs();
        try (InputStream in = body.byteStream();
             OutputStream out = new FileOutputStream(new File(dir, builder.fileName))) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                bytesDownloaded += n;
                if (progressListener != null) progressListener.onProgress(bytesDownloaded, totalBytes);
            }
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private final Headers.Builder headers = new Headers.Builder();
        private Object tag;
        private OkHttpClient client;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder addHeaders(String key, String value) {
            headers.add(key, value);
            return this;
        }

        /** Metered networks are not told apart here: every download may use any network. */
        public DownloadBuilder setAllowedOverMetered(boolean allowed) {
            return this;
        }

        /** Each download runs on its own thread at once, so the priority changes nothing here. */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
