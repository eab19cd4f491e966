// Replacement for EasyHttp written for this project: entry point, global server and shared OkHttp client.
package com.hjq.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.lifecycle.LifecycleOwner;
import com.hjq.http.config.IRequestServer;
import com.hjq.http.model.HttpMethod;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.OkHttpClient;

public final class EasyHttp {

    private static volatile IRequestServer server;
    private static volatile File cacheDir;

    static final OkHttpClient CLIENT = new OkHttpClient();

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "EasyHttp");
        thread.setDaemon(true);
        return thread;
    });

    private static Handler mainHandler;

    private EasyHttp() {
    }

    /** Sets the server every request goes to; cached answers are kept in the app's cache dir. */
    public static void init(Context context, IRequestServer requestServer) {
        cacheDir = new File(context.getCacheDir(), "http_cache");
        server = requestServer;
    }

    /**
     * The owner is ignored here, as in post and download; EasyHttp binds each request to it and
     * cancels the request once the owner is destroyed.
     */
    public static HttpRequest get(LifecycleOwner owner) {
        return new HttpRequest(HttpMethod.GET);
    }

    public static HttpRequest post(LifecycleOwner owner) {
        return new HttpRequest(HttpMethod.POST);
    }

    public static DownloadRequest download(LifecycleOwner owner) {
        return new DownloadRequest();
    }

    static IRequestServer getServer() {
        if (server == null) {
            throw new IllegalStateException("EasyHttp.init was not called");
        }
        return server;
    }

    static File getCacheDir() {
        return cacheDir;
    }

    static synchronized void runOnMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
