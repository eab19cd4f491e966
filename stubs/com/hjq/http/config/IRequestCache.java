// Replacement for EasyHttp written for this project: a request object's cache mode and cache time (ms).
package com.hjq.http.config;

import com.hjq.http.model.CacheMode;

public interface IRequestCache {
    CacheMode getCacheMode();

    long getCacheTime();
}
