// Replacement for EasyHttp written for this project: when a request reads and writes its cached answer.
package com.hjq.http.model;

public enum CacheMode {
    /** Network only. */
    DEFAULT,
    /** Network only. */
    NO_CACHE,
    /** A valid cached answer is delivered first, then the network refreshes the cache silently. */
    USE_CACHE_FIRST,
    /** Network first; on an I/O failure a valid cached answer is delivered instead. */
    USE_CACHE_AFTER_FAILURE
}
