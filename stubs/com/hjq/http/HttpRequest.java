// Replacement for EasyHttp written for this project: a GET or POST of one request object, answered through a listener.
package com.hjq.http;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hjq.gson.factory.GsonFactory;
import com.hjq.http.annotation.HttpRename;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestCache;
import com.hjq.http.config.IRequestServer;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.model.CacheMode;
import com.hjq.http.model.HttpMethod;
import com.hjq.http.model.RequestBodyType;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.ByteString;

public final class HttpRequest {

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    private final HttpMethod method;
    private IRequestApi api;

    HttpRequest(HttpMethod method) {
        this.method = method;
    }

    public HttpRequest api(IRequestApi api) {
        this.api = api;
        return this;
    }

    /** Runs the request off the main thread; the listener is called on the main thread. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void request(OnHttpListener listener) {
        Type type = resultType(listener);
        EasyHttp.EXECUTOR.execute(() -> {
            try {
                run(listener, type);
            } catch (Exception e) {
                EasyHttp.runOnMain(() -> listener.onHttpFail(e));
            }
        });
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void run(OnHttpListener listener, Type type) throws Exception {
        CacheMode mode = api instanceof IRequestCache ? ((IRequestCache) api).getCacheMode() : CacheMode.DEFAULT;
        long cacheTime = api instanceof IRequestCache ? ((IRequestCache) api).getCacheTime() : 0;
        Map<String, Object> params = params(api);
        Request request = build(EasyHttp.getServer(), params);
        // Cached answers are this stub's own files under the cache dir set by init, each named by
        // an MD5 of method, URL and parameters; EasyHttp instead leaves reading and writing the
        // cache to the request handler the app configures.
        File cache = cacheFile(request, params);
        boolean cached = mode == CacheMode.USE_CACHE_FIRST || mode == CacheMode.USE_CACHE_AFTER_FAILURE;

        if (mode == CacheMode.USE_CACHE_FIRST) {
            Object result = readCache(cache, cacheTime, type);
            if (result != null) {
                EasyHttp.runOnMain(() -> listener.onHttpSuccess(result));
                try {
                    String body = execute(request);
                    parse(body, type);
                    writeCache(cache, body);
                } catch (Exception ignored) {
                    // the cached answer was delivered; the refresh is silent
                }
                return;
            }
        }
        String body;
        try {
            body = execute(request);
        } catch (IOException e) {
            Object result = mode == CacheMode.USE_CACHE_AFTER_FAILURE ? readCache(cache, cacheTime, type) : null;
            if (result == null) {
                throw e;
            }
            EasyHttp.runOnMain(() -> listener.onHttpSuccess(result));
            return;
        }
        // The body becomes the result straight through the shared Gson, or stays text for a String
        // listener; in EasyHttp the configured request handler turns each response into the result
        // and decides what counts as a failure.
        Object result = parse(body, type);
        if (cached) {
            writeCache(cache, body);
        }
        EasyHttp.runOnMain(() -> listener.onHttpSuccess(result));
    }

    private Request build(IRequestServer server, Map<String, Object> params) {
        HttpUrl url = HttpUrl.get(server.getHost() + api.getApi());
        if (method == HttpMethod.GET) {
            HttpUrl.Builder builder = url.newBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return new Request.Builder().url(builder.build()).get().build();
        }
        RequestBody body;
        if (server.getBodyType() == RequestBodyType.JSON) {
            Gson gson = GsonFactory.getSingletonGson();
            JsonObject json = new JsonObject();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                json.add(entry.getKey(), gson.toJsonTree(entry.getValue()));
            }
            body = RequestBody.create(json.toString(), JSON_TYPE);
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                form.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
            body = form.build();
        }
        return new Request.Builder().url(url).post(body).build();
    }

    /** The request object's instance fields, superclasses included, keyed by HttpRename or field name. */
    private static Map<String, Object> params(Object api) throws IllegalAccessException {
        Map<String, Object> params = new LinkedHashMap<>();
        for (Class<?> c = api.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // No field can be left out by annotation here, as EasyHttp's HttpIgnore allows;
                // only static, synthetic and null fields are skipped.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(api);
                if (value == null) {
                    continue;
                }
                HttpRename rename = field.getAnnotation(HttpRename.class);
                String key = rename != null ? rename.value() : field.getName();
                if (!params.containsKey(key)) {
                    params.put(key, value);
                }
            }
        }
        return params;
    }

    private static String execute(Request request) throws IOException {
        try (Response response = EasyHttp.CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("HTTP " + response.code() + " " + request.url());
            }
            return response.body().string();
        }
    }

    private static Object parse(String body, Type type) {
        if (type == String.class) {
            return body;
        }
        return GsonFactory.getSingletonGson().fromJson(body, type);
    }

    private static Type resultType(Object listener) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == OnHttpListener.class) {
                    return ((ParameterizedType) t).getActualTypeArguments()[0];
                }
            }
        }
        return Object.class;
    }

    private File cacheFile(Request request, Map<String, Object> params) {
        File dir = EasyHttp.getCacheDir();
        if (dir == null) {
            return null;
        }
        String key = method + " " + request.url() + " " + params;
        return new File(dir, ByteString.encodeUtf8(key).md5().hex());
    }

    private static Object readCache(File cache, long cacheTime, Type type) {
        if (cache == null || !cache.isFile() || System.currentTimeMillis() - cache.lastModified() > cacheTime) {
            return null;
        }
        try {
            return parse(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8), type);
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeCache(File cache, String body) {
        if (cache == null) {
            return;
        }
        try {
            cache.getParentFile().mkdirs();
            File part = new File(cache.getPath() + ".part");
            Files.write(part.toPath(), body.getBytes(StandardCharsets.UTF_8));
            if (!part.renameTo(cache)) {
                part.delete();
            }
        } catch (IOException ignored) {
            // an answer that can't be cached is still delivered
        }
    }
}
