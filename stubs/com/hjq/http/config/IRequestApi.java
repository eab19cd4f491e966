// Replacement for EasyHttp written for this project: a request object names its path.
package com.hjq.http.config;

public interface IRequestApi {
    String getApi();
}
