/*
 * Contract for obtaining an HttpURLConnection for a URL and closing it afterwards, registered
 * under BEAN_NAME.
 */
package com.zallador.pg.security;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens and closes HTTP URL connections.
 */
public interface IHttpURLConnectionManager {
    String BEAN_NAME = "httpURLConnectionManager";

    HttpURLConnection getHttpURLConnection(URL url);

    void closeHttpURLConnection(URLConnection urlConn);
}
