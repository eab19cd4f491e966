// Replacement for EasyHttp written for this project: the HTTP methods the requests use.
package com.hjq.http.model;

public enum HttpMethod {
    GET,
    POST
}
