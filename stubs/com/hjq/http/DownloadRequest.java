// Replacement for EasyHttp written for this project: downloads one URL into a file; start() returns when it is done.
package com.hjq.http;

import com.hjq.http.model.HttpMethod;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class DownloadRequest {

    private HttpMethod method = HttpMethod.GET;
    private File file;
    private String url;

    DownloadRequest() {
    }

    public DownloadRequest method(HttpMethod method) {
        this.method = method;
        return this;
    }

    public DownloadRequest file(File file) {
        this.file = file;
        return this;
    }

    public DownloadRequest url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Runs on the calling thread and reports nothing, unlike EasyHttp, whose start() downloads in
     * the background and tells a listener of progress, success and failure.
     */
    public void start() {
        RequestBody body = method == HttpMethod.POST ? RequestBody.create(new byte[0]) : null;
        Request request = new Request.Builder().url(url).method(method.name(), body).build();
        File part = new File(file.getPath() + ".part");
        try (Response response = EasyHttp.CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return;
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!part.renameTo(file)) {
                part.delete();
            }
        } catch (IOException e) {
            part.delete();
        }
    }
}
