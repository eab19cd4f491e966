// Replacement for EasyHttp written for this project: the server every request goes to.
package com.hjq.http.config;

public interface IRequestServer {
    String getHost();

    IRequestBodyStrategy getBodyType();
}
