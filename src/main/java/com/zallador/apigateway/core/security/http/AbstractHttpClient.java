/*
 * Sends HTTP GET and form-encoded POST requests and turns the outcome into a Response body or an
 * ErrorResponse exception. A caller takes a Builder, sets the URL, headers and form parameters,
 * builds a GetRequest or PostRequest, then calls perform. The shared perform step gets a client
 * from the subclass for each request, executes the request and closes the client afterward.
 * Statuses outside 200–299, SSL handshake failures and all other exceptions are mapped to
 * ErrorResponse variants.
 */
package com.zallador.apigateway.core.security.http;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public abstract class AbstractHttpClient {
    private static final ILoggingResources  LOG_RES = ConfigProvider.getInstance().getLoggingProvider().
            getLoggingResources(AbstractHttpClient.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = LOG_RES.logger();

    public static boolean isHttps(URI uri) {
        return uri != null && uri.getScheme().equalsIgnoreCase("https");
    }

    public static boolean isHttp(URI uri) {
        return uri != null && uri.getScheme().equalsIgnoreCase("http");
    }

    /**
     * Subclasses decide how a client is made for each URI; perform closes whatever is returned
     * here once the request finishes.
     */
    protected abstract CloseableHttpClient getClient(URI url) throws Exception;

    public Builder getBuilder() {
        return new Builder();
    }

    /**
     * Built requests keep this builder's own headers map, not a copy, so a header added after
     * building also reaches later perform calls.
     */
    public class Builder {
        private Map<String, String> headers = new HashMap<String, String>();
        private Map<String, String> formParameters = new HashMap<String, String>();
        private String url;

        public Builder withHeader(String header, String value) {
            // A null value is dropped, so setHeader is never called with null; a repeated header
            // name keeps the last value.
            if (value != null)
                headers.put(header, value);
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withFormParameters(String payload) {
            // Splits on & and then on the first =, URL-decoding both halves; for example "a=1&b"
            // adds a→"1" and b→"". A pair whose decoding throws UnsupportedEncodingException is
            // logged and skipped.
            String[] pairs = payload.split("&");
            for (int i = 0; i < pairs.length; i++) {
                String[] fields = pairs[i].split("=", 2);
                try {
                    withFormParameter(URLDecoder.decode(fields[0], "UTF-8"), URLDecoder.decode(fields.length > 1 ? fields[1] : "", "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    logger.warnString("withFormParameters(): ignore because of " + e);
                }
            }
            return this;
        }

        public Builder withFormParameter(String key, String value) {
            formParameters.put(key, value);
            return this;
        }

        public PostRequest buildPostRequest() {
            // With no form parameters no POST is built and null is returned, so callers must check
            // for null before calling perform.
            if (formParameters.size() == 0) {
                return null;
            }
            List<NameValuePair> valuePairs = formParameters.entrySet().stream().map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue())).collect(Collectors.toList());
            try {
                // The entity is built without an explicit charset, so the library's default
                // applies; if construction fails, the method also returns null.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(valuePairs);
                return new PostRequest(url, headers, entity);
            } catch (UnsupportedEncodingException e) {
                logger.warnString("buildPostRequest(): ignore because of " + e);
            }
            return null;
        }

        public GetRequest buildGetRequest() {
            return new GetRequest(url, headers);
        }
    }

    public class BaseHttpRequest {
        protected final String url;
        protected final Map<String, String> headers;
        protected final HttpEntity entity;

        public BaseHttpRequest(String url, Map<String, String> headers, HttpEntity entity) {
            this.url = url;
            this.headers = headers;
            this.entity = entity;
        }

        public Response perform(HttpUriRequest request) throws ErrorResponse {
            try {
                logger.traceString("+++++  HttpRequest: " + request.getMethod() + " " + request.getURI() + "  +++++");
                // Try-with-resources closes the response and then the client after each call, so
                // the body must be read into a string inside this block.
                try (CloseableHttpClient client = getClient(request.getURI()); CloseableHttpResponse httpResponse = client.execute(request)) {
                    int rsp = httpResponse.getStatusLine().getStatusCode();
                    // Any status outside 200–299 counts as a failure; for example, both 302 and
                    // 404 throw an ErrorResponse carrying the status, the reason phrase and the
                    // body.
                    if (rsp < 200 || rsp > 299) {
                        logger.warnString("HttpRequest: " + request.getMethod() + " " + request.getURI() + " failed with " + rsp);

                        throw new ErrorResponse(httpResponse);
                    }
                    return new Response(EntityUtils.toString(httpResponse.getEntity()));
                }
            } catch (ErrorResponse e) {
                throw e;
            } catch (SSLHandshakeException e) {
                throw new SSLErrorResponse(e);
            } catch (Exception e) {
                throw new ErrorResponse(e.getMessage());
            }
        }
    }

    public class PostRequest extends BaseHttpRequest {
        public PostRequest(String url, Map<String, String> headers, HttpEntity entity) {
            super(url, headers, entity);
        }

        public Response perform() throws ErrorResponse {
            HttpPost httpPost = new HttpPost(url);
            headers.entrySet().forEach(entry -> httpPost.setHeader(entry.getKey(), entry.getValue()));
            httpPost.setEntity(entity);
            return super.perform(httpPost);
        }
    }

    public class GetRequest extends BaseHttpRequest {
        public GetRequest(String url, Map<String, String> headers) {
            super(url, headers, null);
        }

        public Response perform() throws ErrorResponse {
            HttpGet httpGet = new HttpGet(url);
            headers.entrySet().forEach(entry -> httpGet.setHeader(entry.getKey(), entry.getValue()));
            return super.perform(httpGet);
        }
    }

    /**
     * Exception carrying an HTTP status, a reason or message, and the response body; the payload
     * is kept non-null so that toString can measure and truncate it.
     */
    public static class ErrorResponse extends Exception {
        private static final long serialVersionUID = 1L;
        private int statusCode;
        private String errorMessage;
        private String payload;

        public ErrorResponse(int statusCode, String errorMessage) {
            this.statusCode = statusCode;
            this.errorMessage = errorMessage;
            setPayload("");
            // The instance traces itself on creation; the payload was set to "" just above, so
            // toString has a value to measure.
            logger.traceString(toString());
        }

        public ErrorResponse(String errorMessage) {
            // Errors that have no HTTP response default to status 500.
            this(500, errorMessage);
        }

        public ErrorResponse(CloseableHttpResponse httpResponse) {
            this(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
            // A failure to read the body is swallowed, leaving the empty payload set by the
            // delegated constructor, so the trace logged there shows the payload as empty.
            try {
                setPayload(EntityUtils.toString(httpResponse.getEntity()));
            } catch (Exception e)
            {}
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getPayload() {
            return payload;
        }

        private void setPayload(String payload) {
            this.payload = (payload == null) ? "" : payload;
        }

        @Override
        public String toString() {
            // A payload of 100 characters or more is cut to its first 100 characters followed by
            // "...".
            return "HttpResponse: " + statusCode + " (" + errorMessage + "): " + ((payload.length() < 100) ? payload : payload.substring(0, 100) + "...");
        }
    }

    public static class SSLErrorResponse extends ErrorResponse {
        private static final long serialVersionUID = 1L;

        public SSLErrorResponse(Exception e) {
            super(e.getMessage());
        }
    }

    /**
     * Successful result holding the response body, with a null body turned into "".
     */
    public static class Response {
        private final String body;

        public Response(String body) {
            this.body = (body != null) ? body : "";
            logger.traceString(toString());
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            // A body of 30 characters or more is cut to its first 30 characters in this trace
            // text.
            return "HttpResponse: ok, payload: " + ((body.length() < 30) ? body : body.substring(0, 30) + "...");
        }
    }
}
