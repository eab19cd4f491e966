// Replacement for EasyHttp written for this project: how a POST sends its parameters.
package com.hjq.http.config;

public interface IRequestBodyStrategy {
}
