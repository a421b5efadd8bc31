/*
 * Builds form-encoded POST or header-only GET requests over Apache HttpClient and returns the
 * response body as text. Builder collects a url, headers and form parameters, then creates a
 * PostRequest or GetRequest. Each request copies its headers onto an HttpPost or HttpGet and
 * passes it to BaseHttpRequest.perform. perform opens a new client for every call, choosing it by
 * URI scheme, executes the request, and turns any non-2xx status or failure into an ErrorResponse.
 */
package com.zallador.apigateway.core.security.http;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class SimpleHttpClient {

    /**
     * Checked exception holding an HTTP status and a message; for failures with no HTTP reply,
     * perform sets the status to 500 and uses the exception's message.
     */
    public static class ErrorResponse extends Exception {

        private int statusCode;
        private String errorMessage;

        public ErrorResponse(int statusCode, String errorMessage) {
            this.statusCode = statusCode;
            this.errorMessage = errorMessage;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    public static class Response {
        private final String body;

        public Response(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }

    }

    public static class BaseHttpRequest {
        protected final String url;
        protected final Map<String, String> headers;
        protected final HttpEntity entity;

        public BaseHttpRequest(String url, Map<String, String> headers, HttpEntity entity) {
            this.url = url;
            this.headers = headers;
            this.entity = entity;
        }

        /**
         * Client and response are both closed by try-with-resources before the method returns or
         * throws. Any status outside 200 to 299 inclusive is rejected with the server's reason
         * phrase, so 204 passes while 301 or 404 throws.
         */
        public Response perform(HttpUriRequest request) throws ErrorResponse {
            try  {
                try (CloseableHttpClient client = getClient(request.getURI())) {

                    try (CloseableHttpResponse httpResponse = client.execute(request)) {
                        if (httpResponse.getStatusLine().getStatusCode() < 200 || httpResponse.getStatusLine().getStatusCode() > 299) {
                            throw new ErrorResponse(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
                        }

                        return new Response(EntityUtils.toString(httpResponse.getEntity()));
                    }

                }
            } catch (ErrorResponse e) {
                // Rethrown unchanged, so the catch-all below does not rewrap it and replace the
                // real status with 500.
                throw e;
            } catch (HttpHostConnectException e) {
                throw new ErrorResponse(500, e.getMessage());
            } catch (Exception e) {
                // Covers TLS setup, I/O, a missing scheme and body-reading errors. All of them
                // report 500 with the exception's message, which can be null.
                throw new ErrorResponse(500, e.getMessage());
            }
        }

        // For https, certificates are checked against the default trust store and host names are verified
        private static CloseableHttpClient getClient(URI url) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
            // The scheme comparison is case-sensitive. Any other scheme, including an uppercase
            // one, uses the default client below.
            if (url.getScheme().equals("https")) {

                SSLContext sslContext = SSLContexts.createDefault();


               CloseableHttpClient  client = HttpClients.custom().setSSLContext(sslContext)
                        .setSSLHostnameVerifier(new DefaultHostnameVerifier())
                        .build();

               return client;
            }

            return HttpClients.createDefault();
        }
    }

    public static class PostRequest extends BaseHttpRequest {

        public PostRequest(String url, Map<String, String> headers, HttpEntity entity) {
            super(url, headers, entity);
        }

        public Response perform() throws ErrorResponse {

            // An invalid url is rejected while the HttpPost is built, before perform's try block.
            // It therefore reaches the caller as an unchecked exception, not as ErrorResponse.
            HttpPost httpPost = new HttpPost(url);
            // setHeader replaces any earlier header with the same name. The map already holds one
            // value per name, so each header is sent once.
            headers.entrySet().forEach(entry -> httpPost.setHeader(entry.getKey(), entry.getValue()));
            httpPost.setEntity(entity);

            return super.perform(httpPost);
        }
    }

    public static class GetRequest extends BaseHttpRequest {

        public GetRequest(String url, Map<String, String> headers) {
            // GET requests carry no entity, so only the url and headers matter.
            super(url, headers, null);
        }

        public Response perform() throws ErrorResponse {

            HttpGet httpGet = new HttpGet(url);
            headers.entrySet().forEach(entry -> httpGet.setHeader(entry.getKey(), entry.getValue()));


            return super.perform(httpGet);
        }
    }

    public static class Builder {

        /**
         * The built requests keep these same map instances. Headers added to the builder later
         * therefore also appear in requests it has already built.
         */
        private Map<String, String> headers = new HashMap<>();
        private Map<String, String> formParameters = new HashMap<>();
        private String url;

        public Builder withHeader(String header, String value) {
            this.headers.put(header, value);
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withFormParameter(String key, String value) {
            this.formParameters.put(key, value);
            return this;
        }

        public PostRequest buildPostRequest() {

            // A POST without form parameters yields null instead of a request, so callers must
            // check the result before calling perform.
            if (formParameters.size() == 0) {
                return null;
            } else {

                // HashMap iteration order decides the order of the encoded parameters, not the
                // order of the withFormParameter calls.
                List<NameValuePair> valuePairs = formParameters.entrySet().stream().map(entry ->  new BasicNameValuePair(entry.getKey(), entry.getValue())).collect(Collectors.toList());
                UrlEncodedFormEntity entity = null;
                try {
                    entity = new UrlEncodedFormEntity(valuePairs);
                    return new PostRequest(url, headers, entity);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after the encoding failure above, so the caller again gets null.
            return null;

        }

        public GetRequest buildGetRequest() {
            // No check on url or headers happens here; a missing url surfaces only when perform
            // builds the HttpGet.
            return new GetRequest(url, headers);
        }

    }
}
