// Replacement for EasyHttp written for this project: the answer of a request, delivered on the main thread.
package com.hjq.http.listener;

public interface OnHttpListener<T> {
    void onHttpSuccess(T result);

    void onHttpFail(Throwable throwable);
}
