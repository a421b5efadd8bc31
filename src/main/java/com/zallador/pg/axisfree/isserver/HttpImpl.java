/*
 * Performs one outbound HTTP request for a pipeline-driven service and writes the response back
 * into the same pipeline. http reads its inputs from the pipeline cursor and checks the URL,
 * method and body combination. It then registers authentication and connection settings on an
 * HttpContext obtained from Session and dispatches on the numeric method code to the matching
 * context call. updatePipeline turns the response header and body into pipeline entries through
 * mergeOutput, and its return value tells http whether to disconnect. On failure the finally block
 * closes the context and removes the session's http-ctx entry.
 */
package com.zallador.pg.axisfree.isserver;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.net.EncodeURL;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.net.NetException;
import com.wm.util.Streams;
import com.wm.util.Values;
import com.wm.util.text.Strings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

public class HttpImpl {

  /**
   * System property read once, when the class loads; when it is "true", calls that give no
   * newSession input ask Session for a new HTTP context.
   */
  private static final String NEW_SESSION_CONTEXT = "watt.server.new.http.session.context";
  private static final boolean createNewSessionContext = Boolean.valueOf(
          System.getProperty(NEW_SESSION_CONTEXT,"false")).booleanValue();

  /**
   * Inputs are read by key from the top level of the pipeline: url, method, auth, data, headers
   * and the connection options. The outputs encodedURL, header and body are written back to it,
   * and url and method are required.
   */
  public static final void http(IData pipeline) throws ServiceException {
    IDataCursor id = pipeline.getCursor();
    String url = null;
    String httpMethod = null;
    String contentType = null;
    String loadAs = null;
    IData authData = null;
    IData data = null;
    if (id.first("url")) {
      url = (String) id.getValue();
      if (url != null) {
        // Surrounding whitespace is removed so that the HTTP prefix check below and the request
        // itself use the bare URL.
        url = url.trim();
      }
    }
    if (id.first("method")) {
      httpMethod = (String) id.getValue();
    }
    if (id.first("contenttype")) {
      contentType = (String) id.getValue();
    }
    if (id.first("loadAs")) {
      loadAs = (String) id.getValue();
    }
    if (id.first("auth")) {
      authData = (IData) id.getValue();
    }
    if (id.first("data")) {
      data = (IData) id.getValue();
    }
    // Without loadAs the response body is read fully into a byte array rather than handed back as
    // a stream.
    if (loadAs == null) {
      loadAs = "bytes";
    }
    String timeout = null;
    if (id.first("timeout")) {
      timeout = (String) id.getValue();
    }
    String maxKeepAliveConns = null;
    if (id.first("maxKeepAliveConnections")) {
      maxKeepAliveConns = (String) id.getValue();
    }
    String keepAliveTimeout = null;
    if (id.first("keepAliveTimeout")) {
      keepAliveTimeout = (String) id.getValue();
    }
    String connectTimeout = null;
    if (id.first("connectTimeout")) {
      connectTimeout = (String) id.getValue();
    }
    String newSessionStr = null;
    if (id.first("newSession")) {
      newSessionStr = (String) id.getValue();
    }
    // Only the exact string "yes" asks for a new session; any other value, such as "true" or
    // "YES", gives false even when the system property is set. The property applies only when
    // newSession is absent.
    boolean createNewSession = false;
    if (newSessionStr != null) {
      if ((newSessionStr.equals("yes"))) {
        createNewSession = true;
      }
    } else {
      if (createNewSessionContext) {
        createNewSession = true;
      }
    }

    String proxyAlias = null;
    if (id.first("proxyAlias")) {
      proxyAlias = (String) id.getValue();
    }

    // maxRetries and useJSSE have defaults, so they normally reach the connection context even
    // when the caller leaves them out.
    String maxRetries = "1";
    if (id.first("maxRetries")) {
      maxRetries = (String) id.getValue();
    }

    String useJSSEStr = "no";
    if (id.first("useJSSE")) {
      useJSSEStr = (String) id.getValue();
    }

    String jsseEnabledProtocols = null;
    if (id.first("jsseEnabledProtocols")) {
      jsseEnabledProtocols = (String) id.getValue();
    }

    String trustStore = null;
    if (id.first("trustStore")) {
      trustStore = (String) id.getValue();
    }

    IData args = null;
    String encoding = null;
    String urlString = null;
    byte[] bytes = null;
    InputStream stream = null;
    InputStream mimestream = null;
    String[][] table = (String[][]) null;
    // Counts the body sources present (bytes, stream, mimeStream); method 2, which is sent with
    // ctx.post, accepts at most one.
    int postdata = 0;

    // The data document supplies the query or form parameters (args, table, and string with its
    // encoding) and the request body.
    if (data != null) {
      IDataCursor idData = data.getCursor();
      if (idData.first("args")) {
        args = (IData) idData.getValue();
      }
      if (idData.first("string")) {
        urlString = (String) idData.getValue();
      }
      if (idData.first("bytes")) {
        postdata++;
        bytes = (byte[]) idData.getValue();
      }
      if (idData.first("stream")) {
        postdata++;
        stream = (InputStream) idData.getValue();
      }
      if (idData.first("encoding")) {
        encoding = (String) idData.getValue();
      }
      if (idData.first("table")) {
        table = (String[][]) idData.getValue();
      }
      if (idData.first("mimeStream")) {
        postdata++;
        mimestream = (InputStream) idData.getValue();
      }
      idData.destroy();
    }

    IData hdr = null;
    if (id.first("headers")) {
      hdr = (IData) id.getValue();
    }
    if (url == null) {
      throw new ServiceException(PubExceptionBundle.class, PubExceptionBundle.URL_IS_NULL, "");
    }
    if (!url.toUpperCase().startsWith("HTTP")) {
      throw new ServiceException(PubExceptionBundle.class, PubExceptionBundle.URL_WRONG_BEGINNING, "");
    }
    if (httpMethod == null) {
      throw new ServiceException(PubExceptionBundle.class, PubExceptionBundle.HTTP_METHOD_NULL, "");
    }
    if (loadAs == null) {
      loadAs = "bytes";
    }
    // The numeric code drives the rest: 0 is sent with ctx.get; 1, 2 and 8 with put, post and
    // patch; 3 with head, 5 with options, 6 with del and 7 with trace. 4 and any other value are
    // rejected in the switch.
    int method = HttpHeader.getMethodValue(httpMethod);

    // Example: a POST whose data holds both bytes and stream has postdata 2 and fails here. The
    // same data under PUT or PATCH passes, and the switch then sends the stream.
    if ((method == 2) && (postdata > 1)) {
      throw new ServiceException(PubExceptionBundle.class, PubExceptionBundle.CLIENT_HTTP_EXP1, "");
    }
    // A GET may not carry a body from bytes, stream or mimeStream.
    if (((mimestream != null) || (stream != null) || (bytes != null)) && (method == 0)) {
      throw new ServiceException(PubExceptionBundle.class, PubExceptionBundle.CLIENT_HTTP_EXP2, "");
    }

    HttpContext ctx = Session.getHttpContext(createNewSession, "(httpclient)");
    String authType = null;
    String transportUser = null;
    String transportPass = null;
    Values kerberos = null;
    if (authData != null) {
      authType = ValuesEmulator.getString(authData, "type");
      transportUser = ValuesEmulator.getString(authData, "user");
      transportPass = ValuesEmulator.getString(authData, "pass");
      kerberos = Values.use((IData)ValuesEmulator.get(authData, "kerberos"));
    }
    // Empty, basic and NTLM types register the user and password against the URL path, and only
    // when a user is given. bearer registers a non-empty token under the name "bearer". Digest and
    // other types register nothing here.
    if (authType == null || authType.length() == 0 || authType.equalsIgnoreCase("basic") || (authType
            .equalsIgnoreCase("NTLM"))) {
      if (transportUser != null) {
        ctx.addAuth(transportUser, transportPass, ctx
                .getURLPath(url));
      }
    } else if (authType.equalsIgnoreCase("bearer")) {
      String token = ValuesEmulator.getString(authData, "token");
      if (!Strings.isEmpty(token))
        ctx.addAuth("bearer", token, ctx.getURLPath(url));
    }

    String encodedUrl = "";
    // Parameters are encoded only when at least one of args, table or string is given; otherwise
    // encodedUrl stays empty. The final flag passed to EncodeURL is true only for method 0.
    if ((args != null) || (table != null) || (urlString != null)) {
      try {
        if (method == 0) {
          encodedUrl = EncodeURL.encode(args, table, urlString, encoding, true);
        } else {
          encodedUrl = EncodeURL.encode(args, table, urlString, encoding, false);
        }
      } catch (UnsupportedEncodingException e) {
        if (SoapUtil.isDebug()) {
          e.printStackTrace();
        }
        throw new ServiceException(e);
      }
      // When args or table is present, the body type becomes form-urlencoded and the contenttype
      // input is overridden; a Content-Type entry in headers wins only when the present ones are
      // empty. Example: args with two entries gives form-urlencoded whatever headers say, while
      // empty args and a text/plain header give text/plain. A string alone leaves contentType as
      // the caller set it.
      if ((args != null) && (table != null)) {
        contentType = "application/x-www-form-urlencoded";
        if (IDataUtil.size(args.getCursor()) <= 0 && table.length <= 0) {
          contentType = getContentType(hdr, contentType);
        }
      } else if ((args != null) && (table == null)) {
        contentType = "application/x-www-form-urlencoded";
        if (IDataUtil.size(args.getCursor()) <= 0) {
          contentType = getContentType(hdr, contentType);
        }
      } else if ((args == null) && (table != null)) {
        contentType = "application/x-www-form-urlencoded";
        if (table.length <= 0) {
          contentType = getContentType(hdr, contentType);
        }
      }
    }
    // Collects per-request connection settings; they are attached to the context only when at
    // least one was added.
    Values v = new Values();

    // Digest credentials travel in the connection context rather than through addAuth.
    if ("digest".equalsIgnoreCase(authType)) {
      v.put("isDigestAuthentication", true);
      v.put("digestUser", transportUser);
      v.put("digestPassword", transportPass);
    }
    if ("NTLM".equalsIgnoreCase(authType))
      v.put("NTLM", authType);

    // Kerberos settings are checked before being attached, so an incomplete configuration fails
    // before any network call.
    if (kerberos != null) {
        validateKerberosSettings(kerberos);
        v.put("kerberos", kerberos);
    }

    if (proxyAlias != null) {
      v.put("proxyAlias", proxyAlias);
    }

    if (timeout != null) {
      v.put("timeout", timeout);
    }

    if (maxKeepAliveConns != null) {
      v.put("keepalive", maxKeepAliveConns);      
    }

    if (keepAliveTimeout != null) {
      v.put("keepAliveTimeout", keepAliveTimeout);      
    }

    if (connectTimeout != null) {
      v.put("connectTimeout", connectTimeout);
    }

    if (maxRetries != null) {
      v.put("maxRetries", maxRetries);
    }

    if (useJSSEStr != null) {
      v.put("useJSSE", useJSSEStr);
    }

    if (jsseEnabledProtocols != null) {
      v.put("jsseEnabledProtocols", jsseEnabledProtocols);
    }

    if (trustStore != null) {
      v.put("trustStore", trustStore);
    }

    // Client certificate credentials stored on the current invoke state, for example by
    // SecurityImpl.setKeyAndChainUsingKeyStore, are forwarded with the request.
    InvokeState state = InvokeState.getCurrentState();
    if (state != null) {
        v.put("clientSecurityCredentials", state.getClientSecurityCredentials());
    }

    if (!v.isEmpty()) {
      ctx.setConnectionContext(v);
    }

    // Caller headers are set for this request; a mimeStream request sets them again below with its
    // MIME headers appended.
    if (hdr != null) {
      ctx.setTempHdr(Values.use(hdr));
    }
    boolean disconnect = false;
    boolean closeConnection = false;
    InputStream is = null;
    try {

      switch (method) {
        case 0:
          is = ctx.get(url, encodedUrl);
          break;

        case 1:
        case 2:
        case 8:
          // For stream and mimeStream bodies the encoded parameters go into the query string. The
          // bytes and string branches below use the bare URL and, when there are no bytes, send
          // encodedUrl as the body.
          String reqUrl = (encodedUrl.length() > 0) ? url + '?' + encodedUrl : url;
          if (stream != null) {
            if (method == 2)
              is = ctx.post(reqUrl, stream, contentType);
            else if (method == 8)
              is = ctx.patch(reqUrl, stream, contentType);
            else
              is = ctx.put(reqUrl, stream, contentType);
          }
          else if (mimestream != null) {

            // InternetHeaders reads the header block off the front of the stream and leaves the
            // rest as the body. A buffered wrapper is added unless the stream is already
            // byte-array backed or buffered.
            if ((!(mimestream instanceof ByteArrayInputStream)) &&
                (!(mimestream instanceof BufferedInputStream))) {
              mimestream = new BufferedInputStream(mimestream);
            }
            InternetHeaders mimeheaders = new InternetHeaders(mimestream);
            Enumeration headers = mimeheaders.getAllHeaders();

            if (hdr == null) {
              hdr = IDataFactory.create();
            }
            IDataCursor idhc_hdr = hdr.getCursor();
            while (headers.hasMoreElements()) {
              Header mHdr = (Header)headers.nextElement();
              mHdr.getName().toLowerCase();
              // Each MIME header is appended at the end of the header document, after any caller
              // header with the same name, so repeated names are kept rather than replaced.
              idhc_hdr.last();
              idhc_hdr.insertAfter(mHdr.getName(), mHdr.getValue());
            }
            idhc_hdr.destroy();
            if (hdr != null) {
              ctx.setTempHdr(Values.use(hdr));
            }

            if (method == 2)
              is = ctx.post(reqUrl, mimestream, contentType);
            else if (method == 8)
              is = ctx.patch(reqUrl, mimestream, contentType);
            else
              is = ctx.put(reqUrl, mimestream, contentType);
          }
          else if ((bytes != null) || (urlString != null))
          {
            if (bytes != null) {
              if (method == 2)
                is = ctx.post(url, bytes, contentType);
              else if (method == 8)
                is = ctx.patch(url, bytes, contentType);
              else
                is = ctx.put(url, bytes, contentType);
            }
            else if (method == 2)
              is = ctx.post(url, encodedUrl, contentType);
            else if (method == 8)
              is = ctx.patch(url, encodedUrl, contentType);
            else
              is = ctx.put(url, encodedUrl, contentType);
          }
          else if (method == 2)
            is = ctx.post(url, encodedUrl, contentType);
          else if (method == 8)
            is = ctx.patch(url, encodedUrl, contentType);
          else {
            is = ctx.put(url, encodedUrl, contentType);
          }
          break;

        case 3:
          is = ctx.head(url, encodedUrl);
          break;

        case 5:
          is = ctx.options(url);
          break;

        case 6:
          is = ctx.del(url);
          break;

        case 7:
          is = ctx.trace(url);
          break;

        case 4:
        default:
          throw new ServiceException(PubExceptionBundle.class, PubExceptionBundle.INVALID_HTTP_METHOD, "", httpMethod);
      }

      // encodedURL reports the URL requested. For a GET with parameters, the query is appended to
      // the context's base URL; if that URL already holds a '?', it is reported as is.
      if ((encodedUrl.length() != 0) && (httpMethod.equalsIgnoreCase("get"))) {
        String baseURL = ctx.getBaseURL();
        if (baseURL.indexOf("?") == -1) {
          StringBuffer sb = new StringBuffer();
          sb.append(ctx.getBaseURL());
          sb.append('?');
          sb.append(encodedUrl);
          mergeOutput(id, "encodedURL", sb.toString());
        } else {
          mergeOutput(id, "encodedURL", baseURL);
        }
      } else {
        mergeOutput(id, "encodedURL", ctx.getBaseURL());
      }
      // A true result means the body was read fully, so the finally block disconnects.
      disconnect = updatePipeline(ctx, id, url, loadAs, method, is, disconnect);
    }
    catch (NetException e) {
      closeConnection = true;
      if (SoapUtil.isDebug()) {
        e.printStackTrace();
      }
      // Even on failure, the response header and body are written to the pipeline when available.
      HttpHeader response = ctx.getResponseHeader();
      boolean throwException = Boolean.getBoolean("watt.net.http401.throwException");
      // Without the property, the 401 goes to updatePipeline with the stream from the original
      // call, which may be null, and no exception leaves http.
      if (!throwException && response != null && response.getResponseCode() == 401) {
        // A 401 is not fatal unless watt.net.http401.throwException is set.
        try {
          disconnect = updatePipeline(ctx, id, url, loadAs, method, is, disconnect);
        } catch (Exception ee) {
          // Failures while handling the 401 response are ignored.
        }
      } else {
        // Other network errors use the response stream carried by the exception, so the error body
        // reaches the pipeline and http returns normally.
        InputStream inputStream = e.getResponseInputStream();
        try {
        disconnect = updatePipeline(ctx, id, url, loadAs, method, inputStream, disconnect);
        } catch (Exception e1) {
          throw new ServiceException(e1);
        }

        // In bytes mode the stream has already been read fully, so it is closed here; in stream
        // mode it stays open for the caller.
        if (inputStream != null && loadAs.equalsIgnoreCase("bytes")) {
          try {
            inputStream.close();
          } catch (IOException e1) {
            throw new ServiceException(e1);
          }
        }
      }
    } catch ( Throwable e ) {
      // Any other failure is wrapped and rethrown after finally closes the context, including the
      // ServiceException raised in the switch for an unsupported method.
      closeConnection = true;

      throw new ServiceException( e );
    } finally {
      // After a digest exchange, the context's digest scheme is copied onto the context stored in
      // the session under http-ctx, so a later call can use it.
      if ("digest".equalsIgnoreCase(authType)) {
        Session s = Service.getSession();
        HttpContext sessionDigestContext = (HttpContext) s.get("http-ctx");
        if (null != sessionDigestContext) {
          sessionDigestContext.setDigestScheme(ctx.getDigestScheme());
        }
      }

      if( disconnect )
        ctx.disconnect();

      // A failed request closes the context and removes it from the session, so the session no
      // longer holds it.
      if (closeConnection )
        { ctx.close(); 
        Session s = Service.getSession(); 
        if (s != null)
            s.remove("http-ctx");
        }
    }
  }

  /**
   * Writes the pipeline entries header and body. The header's lines are folded into a
   * name-to-value document, and body holds either bytes or stream depending on loadAs. Returns
   * true after a bytes read; otherwise it returns the disconnect value passed in.
   */
  private static boolean updatePipeline(HttpContext ctx, IDataCursor id, String url, String loadAs, int method, InputStream is, boolean disconnect) throws Exception {
    boolean result = disconnect;
    HttpHeader httpHeader = ctx.getResponseHeader();
    if (httpHeader != null) {
      Values header = httpHeader.getValues();
      if (header != null) {
        String[][] lines = header.getStringTable("lines");
        Values lineVal = new Values();
        if (lines != null) {
          for (int i = 0; i < lines.length; i++) {
            
            // Repeated header names are joined with commas: two Set-Cookie lines a=1 and b=2
            // become one entry "a=1,b=2".
            if (lineVal.containsKey(lines[i][0])) {
              StringBuffer val = new StringBuffer("");
              val = val.append((String) lineVal.get(lines[i][0]));
              val.append("," + lines[i][1]);
              lineVal.put(lines[i][0], val.toString());
            } else
              lineVal.put(lines[i][0], lines[i][1]);
          }
        }
        header.put("lines", lineVal);
      }
      mergeOutput(id, "header", header);
    } else {
      // With no response header, one is built from the URL so callers still get a header entry; in
      // this branch a repeated name keeps only its last value.
      httpHeader = new HttpHeader(2, new URL(url));
      Values header = httpHeader.getValues();
      if (header != null) {
        String[][] lines = header.getStringTable("lines");
        Values lineVal = new Values();
        if (lines != null) {
          for (int i = 0; i < lines.length; i++) {
            lineVal.put(lines[i][0], lines[i][1]);
          }
        }
        header.put("lines", lineVal);
      }
      mergeOutput(id, "header", header);
    }
    
    // The body document is put into the pipeline first and filled afterwards.
    Values body = new Values();
    mergeOutput(id, "body", body);
    
    if (loadAs.equalsIgnoreCase("bytes")) {
      try {
        // Method 3 is sent with ctx.head, so nothing is read and an empty array is stored. A read
        // failure also yields an empty array rather than an error.
        byte[] bytes = (method != 3) ? Streams.readFully(is) : new byte[0];
        body.put("bytes", bytes);
      } catch (Exception e) {
        body.put("bytes", new byte[0]);
      }
      result = true;
    } else {
      // In stream mode the stream is handed to the caller unread, and no disconnect is requested.
      body.put("stream", method != 3 ? is : null);
    }
    return result;
  }

  /**
   * Replaces the value of the first entry with this key, or appends one at the end, so repeated
   * calls never add a second entry for that key.
   */
  private static void mergeOutput(IDataCursor id, String key, Object value) {
    if (id.first(key)) {
      id.setValue(value);
    } else {
      id.last();
      id.insertAfter(key, value);
    }
  }

  /**
   * Returns the value of the first headers entry named Content-Type in any letter case. Returns
   * the given default when hdr is null or has no such entry.
   */
  private static String getContentType(IData hdr, String contentType) {
    if (hdr != null) {
      IDataCursor cur = hdr.getCursor();
      if (cur.first()) {
        do {
          if ("Content-Type".equalsIgnoreCase(cur.getKey())) {
            contentType = (String) cur.getValue();
            break;
          }
        }
        while (cur.next());
      }
    }
    return contentType;
  }

  /**
   * Checks only settings that name a jaasContext: they must also name a servicePrincipal, and a
   * clientPrincipal needs a non-empty clientPassword. Example: jaasContext, servicePrincipal and
   * clientPrincipal with no password fails with the principal-password error.
   */
  private static void validateKerberosSettings(Values kerberos) throws ServiceException {
      if (kerberos == null) {
          return;
      }
      String jaasContext = kerberos.getNonEmptyString("jaasContext");
      if (jaasContext == null) {
          return;
      }
      String servicePrincipal = kerberos.getNonEmptyString("servicePrincipal");
      if (Strings.isEmpty(servicePrincipal)) {
          throw new ServiceException(
                  PubExceptionBundle.class,
                  PubExceptionBundle.CLIENT_HTTP_KERBEROS_SVCPRINCIPAL_REQ, "");
      }
      String clientPrincipal = kerberos.getString("clientPrincipal");
      String clientPassword = kerberos.getString("clientPassword");

      if (clientPrincipal != null && Strings.isEmpty(clientPassword)) {
          throw new ServiceException(
                  PubExceptionBundle.class,
                  PubExceptionBundle.CLIENT_HTTP_KERBEROS_PRINCIPALPASSWORD_REQ, "");
      }
  }
}
