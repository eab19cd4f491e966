// Replacement for EasyHttp written for this project: POST parameters as form fields or as one JSON object.
package com.hjq.http.model;

import com.hjq.http.config.IRequestBodyStrategy;

public enum RequestBodyType implements IRequestBodyStrategy {
    FORM,
    JSON
}
