/*
 * Adapts the java.net HttpsURLConnection API to an Apache HttpClient 5 classic exchange run
 * through the connector's client. The request is built lazily from the stored method, timeouts and
 * headers, and it is executed at most once. After that, status codes of 400 or above become a
 * pending FileNotFoundException or IOException, and any failure is rethrown by every later call
 * that executes. Response bodies of at most 1 MiB are buffered in memory and the response is
 * released. Larger bodies, or bodies of unknown length, stay open and are guarded by a 60-second
 * starvation timer until a reader takes them. Most getters trigger execution themselves and
 * swallow its exceptions, so settings must be made before the first such call.
 */
package com.dallator.util.url.connection;

import com.dallator.security.SecurityContext;
import com.dallator.util.CaseInsensitiveKeyMap;
import com.dallator.util.TextUtils;
import com.dallator.util.url.httpclient.AuthenticationDetector;
import com.dallator.util.url.client.SecureRedirectStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpOptions;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpTrace;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.protocol.RedirectLocations;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EmptyInputStream;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.StatusLine;
import org.apache.hc.core5.util.Timeout;

/**
 * Specialised {@link HttpsURLConnection} that routes the request through an
 * {@link AbstractHttpConnector}.
 */
public class HttpUrlConnection extends HttpsURLConnection implements Closeable {

  private static final String writeDisabledMessage = "Cannot write to a URLConnection if doOutput=false (call setDoOutput(true))";

  private static final String readDisabledMessage = "Cannot read from URLConnection if doInput=false (call setDoInput(true))";

  private static final String httpErrorFormat = "Server returned HTTP response code: %d for URL: %s";

  private static final String acceptHeader = "Accept";

  /**
   * Sent as Accept only when the request has no Accept header of its own.
   */
  private static final String defaultAcceptValue = "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";

  private static final String methodGet = "GET";

  private static final String methodPost = "POST";

  private static final String methodPut = "PUT";

  private static final String methodDelete = "DELETE";

  private static final String methodOptions = "OPTIONS";

  private static final String methodHead = "HEAD";

  private static final String methodPatch = "PATCH";

  private static final String methodTrace = "TRACE";

  /**
   * setRequestMethod stores a method in requestMethod only when it matches one of these names
   * ignoring case; any other name leaves the previous method in place.
   */
  private static final String[] methodNames = { methodGet, methodPost,
      methodPut, methodDelete, methodOptions, methodHead, methodPatch,
      methodTrace };

  /**
   * Serves three purposes: the default timeout, the doubled 120 000 ms longTimeout, and the delay
   * before the starvation timer closes an unread response.
   */
  private static final int connectTimeoutMillis = 60_000;

  private static final Timeout defaultTimeout = Timeout
      .of(connectTimeoutMillis, TimeUnit.MILLISECONDS);

  private static final Timeout longTimeout = Timeout
      .of(connectTimeoutMillis * 2, TimeUnit.MILLISECONDS);

  /**
   * Responses that declare more than 1 048 576 bytes, or no length at all, are streamed rather
   * than copied into cachedBody.
   */
  private static final int maxBufferSize = 1024 * 1024;
  
  /**
   * Marks a timeout the caller never set; toTimeout maps negative values to a default. It is also
   * compared with the inherited responseCode, which starts at -1.
   */
  private static final int unset = -1;

  /**
   * Supplies the HTTP client, the cookie policy name, the timer for starvation tasks and default
   * request headers.
   */
  private final AbstractHttpConnector<?> connectionSource;

  /**
   * Built only once, by prepareRequest; later changes to method, headers or timeouts do not reach
   * it.
   */
  private HttpUriRequestBase request;

  /**
   * Stays null until execution succeeds; once it is set, executeRequest does not run the exchange
   * again.
   */
  private HttpResponse response;

  private HttpClientContext context;

  /**
   * Collects bytes written through getOutputStream; they are sent only for POST or PUT when
   * doOutput is set.
   */
  private ByteArrayOutputStream requestBody;

  /**
   * Kept so that repeated calls to getInputStream or getErrorStream return the same stream.
   */
  private InputStream inputStream = null;

  /**
   * False for HEAD and TRACE; the response body is then neither buffered nor streamed, and an
   * empty stream is returned instead.
   */
  private boolean bodyAllowed = true;

  /**
   * False for GET and HEAD, so no request entity is attached even if a body was written.
   */
  private boolean entityAllowed = true;

  /**
   * Set when the status is 400 or above; the body is then offered through getErrorStream, and
   * getInputStream does not return it.
   */
  private boolean httpError = false;

  private String requestMethod = methodGet;

  private int readTimeout = unset;

  private int connectTimeout = unset;

  /**
   * Holds the whole response body when it was small enough to buffer; clearCachedBody is passed as
   * the callback of the stream that reads it.
   */
  private byte[] cachedBody = null;

  /**
   * Created lazily by setRequestProperty; it holds one value per key, so a second put for the same
   * key replaces the first value.
   */
  private Map<String, String> requestHeaders = null;

  private SSLSession sslSession = null;

  /**
   * Ensures the SSL session lookup, and the execution it triggers, is attempted only once; a
   * failure leaves sslSession null from then on.
   */
  private boolean sslSessionFetched = false;

  /**
   * Holds the first preparation or execution failure, or the HTTP error, and is rethrown by every
   * later executeRequest call.
   */
  private IOException pendingException = null;

  /**
   * Pending task that closes a response whose open body has not been taken by a reader.
   */
  private TimerTask starvationTimer = null;

  public HttpUrlConnection(AbstractHttpConnector<?> connectionSource, URL url,
      boolean followRedirects) {
    super(url);
    this.connectionSource = connectionSource;
    // The inherited flag is later read by prepareRequest to enable or disable redirects in the
    // request config.
    setInstanceFollowRedirects(followRedirects);
  }

  /**
   * Builds the request on the first call only. An IOException, such as a bad URI or a
   * ProtocolException for an unknown method, is stored in pendingException rather than thrown, so
   * it surfaces from executeRequest.
   */
  private synchronized void prepareRequest() {
    if (request == null) {
      try {
        try {
          URI uri;
          try {
            uri = url.toURI();
          } catch (URISyntaxException e) {
            // When the URL is not a valid URI, the cleaned URI from SecurityContext is used; if
            // that also throws URISyntaxException, the failure becomes the IOException below.
            uri = SecurityContext.trusted().getCleanURI(url.toExternalForm());
          }
          String method = getRequestMethod();
          // Matches the stored method against the upper-case names; anything else ends in a
          // ProtocolException, which is an IOException and is stored as pending.
          switch (method) {
            case methodGet:
              request = new HttpGet(uri);
              entityAllowed = false;
              break;
            case methodPost:
              request = new HttpPost(uri);
              break;
            case methodPut:
              request = new HttpPut(uri);
              break;
            case methodDelete:
              request = new HttpDelete(uri);
              break;
            case methodOptions:
              request = new HttpOptions(uri);
              break;
            case methodHead:
              request = new HttpHead(uri);
              // HEAD and TRACE responses are treated as bodiless. bodyAllowed decides
              // whether the response body is buffered, streamed or replaced by an empty stream.
              entityAllowed = false;
              bodyAllowed = false;
              break;
            case methodPatch:
              request = new HttpPatch(uri);
              bodyAllowed = true;
              break;
            case methodTrace:
              request = new HttpTrace(uri);
              bodyAllowed = false;
              break;
            default:
              throw new ProtocolException("Unsupported HTTP method: " + method);
          }
        } catch (URISyntaxException e) {
          throw new IOException("Invalid URI syntax: " + url, e);
        }
        // The read timeout gives the response timeout: unset means 60 s and 0 disables it. The
        // connection request timeout is twice connectTimeout: 5 000 gives 10 000 ms, unset gives
        // -2 and so longTimeout of 120 s, and 0 disables it.
        RequestConfig.Builder config = RequestConfig.custom()
            .setResponseTimeout(toTimeout(readTimeout))
            .setConnectionRequestTimeout(
                toTimeout(connectTimeout * 2, longTimeout))
            .setRedirectsEnabled(getInstanceFollowRedirects())
            .setCookieSpec(this.connectionSource.getPolicyName());
        request.setConfig(config.build());
        // Caller headers are copied only at build time; headers set after this point are not sent.
        if (requestHeaders != null) {
          for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            request.addHeader(new BasicHeader(entry.getKey(), entry.getValue()));
          }
        }
        // A URI problem while adding cross-domain cookies is ignored so that it does not block the
        // request.
        try {
          this.connectionSource.addCrossDomainCookies(request.getUri());
        } catch (URISyntaxException e) {
          // ignored
        }
      } catch (IOException e) {
        this.pendingException = e;
      }
    }
  }

  /**
   * Runs the exchange at most once. When a response or pending exception already exists, a call
   * only rethrows the stored exception, which lets getters call this freely.
   */
  private synchronized void executeRequest() throws IOException {
    prepareRequest();
    if (this.pendingException == null && this.response == null) {
      try {
        try {
          // A written body is attached only for POST and PUT, and only when doOutput is set and
          // something was written.
          if ((request instanceof HttpPost || request instanceof HttpPut)
              && this.doOutput && entityAllowed && requestBody != null) {
            HttpEntity entity = new ByteArrayEntity(
                this.requestBody.toByteArray(), requestContentType());
            this.request.setEntity(entity);
          }
          try {
            if (this.request.getHeader(acceptHeader) == null) {
                this.request.setHeader(
                    new BasicHeader(acceptHeader, defaultAcceptValue));
            }
          } catch (org.apache.hc.core5.http.ProtocolException ignore) {
          }
          // Marked connected before execution, even if execution then fails, so inherited
          // URLConnection setters such as setDoOutput then refuse changes.
          this.connected = true;
          if (this.response == null) {
            // One context per execution; getURL later reads its redirect locations and
            // fetchSslSession reads its SSL session.
            this.context = createContext();
            this.response = this.connectionSource.getClient()
                .executeOpen(null, this.request, this.context);
            // The onResponse hook is told whether the body will be read, which is true only with
            // doInput and a method that allows a body.
            boolean hasBody = this.doInput && bodyAllowed;
            onResponse(this.response, this.context, hasBody);
          }
        } catch (CancellationException e) {
          // Sets the calling thread's interrupt flag again before the cancellation is reported as
          // RequestAbortedException.
          Thread.currentThread().interrupt();
          throw new RequestAbortedException(e);
        } catch (ClientProtocolException e) {
          // The error returned by unwrap() is thrown in place of the ClientProtocolException that
          // wraps the redirect security failure.
          if (e.getCause() != null && e
              .getCause() instanceof SecureRedirectStrategy.RedirectSecurityException) {
            throw ((SecureRedirectStrategy.RedirectSecurityException) e
                .getCause()).unwrap();
          }
          throw e;
        }
      } catch (IOException e) {
        // Stored rather than thrown here so that the finally block can still map the status and
        // release the response.
        this.pendingException = e;
      } finally {
        // An HTTP error status replaces any earlier pending exception. For example, 404 or 410
        // gives FileNotFoundException(url), while 500 gives "Server returned HTTP response code:
        // 500 for URL: …".
        StatusLine status = getStatusLine();
        if (status != null) {
          this.responseCode = status.getStatusCode();
          if (this.responseCode >= 400) {
            this.httpError = true;
            if (this.responseCode == 404 || this.responseCode == 410) {
              this.pendingException = new FileNotFoundException(
                  this.url.toString());
            } else {
              this.pendingException = new IOException(
                  String.format(httpErrorFormat, status.getStatusCode(),
                      this.url.toExternalForm()));
            }
          }
        }
        // The response is released unless it has a readable body that is too large or of unknown
        // length. Such a body stays open under the starvation timer, except on an HTTP error,
        // where it is released too.
        boolean closeConnection = true;
        if (this.doInput && bodyAllowed) {
          closeConnection = bufferBodyIfSmall();
          if (!closeConnection) {
            if (this.httpError) {
              closeConnection = true;
            } else {
              scheduleStarvationTimer();
            }
          }
        }
        if (closeConnection) {
          releaseResponse();
        }
      }
    }
    // Thrown on this call and on every later one, because the field is never cleared.
    if (this.pendingException != null) {
      throw this.pendingException;
    }
  }

  /**
   * Builds a new StatusLine from the response on each call; it returns null before execution.
   */
  private synchronized StatusLine getStatusLine() {
    if (this.response != null) {
      return new StatusLine(this.response);
    }
    return null;
  }

  /**
   * Lists caller headers first, then the connector's default headers, without merging names that
   * appear in both.
   */
  private List<Header> getRequestHeaderList() {
    List<Header> result = new ArrayList<Header>();
    if (requestHeaders != null) {
      result.addAll(this.requestHeaders.entrySet().stream()
          .map(entry -> new BasicHeader(entry.getKey(), entry.getValue()))
          .collect(Collectors.toList()));
    }
    if (this.connectionSource.getHeaders() != null) {
      result.addAll(this.connectionSource.getHeaders());
    }
    return result;
  }

  /**
   * Consumes the response entity and closes the response, if any.
   */
  private synchronized void releaseResponse() {
    // Any failure while consuming or closing is swallowed, so close() and disconnect() never
    // throw, even when no response exists.
    try {
      if (this.response != null) {
        consumeEntity();
        if (this.response instanceof CloseableHttpResponse) {
          ((CloseableHttpResponse) this.response).close();
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Keeps at most one task. If a task is already pending, it is cancelled and scheduled again,
   * which restarts the 60 s count. When the task fires, it closes the connection from the timer
   * thread and replaces any pending exception with a starvation IOException.
   */
  private synchronized void scheduleStarvationTimer() {
    if (this.starvationTimer == null) {
      this.starvationTimer = new TimerTask() {
        @Override
        public void run() {
          HttpUrlConnection.this.close();
          if (HttpUrlConnection.this.pendingException != null) {
            HttpUrlConnection.this.pendingException = new IOException(
                "Connection starved by local resources");
          }
        }
      };
      // Runs on the connector's shared timer after 60 000 ms.
      this.connectionSource.getTimer().schedule(this.starvationTimer,
          connectTimeoutMillis);
    } else {
      cancelStarvationTimer();
      scheduleStarvationTimer();
    }
  }

  /**
   * Called when a reader takes the live body, so that the open stream is not closed under it.
   */
  private synchronized void cancelStarvationTimer() {
    if (this.starvationTimer != null) {
      this.starvationTimer.cancel();
      this.starvationTimer = null;
    }
  }

  @Override
  public URL getURL() {
    // After execution, returns the last redirect target, so a chain a→b→c returns c. Before
    // execution, with no redirects, or with a malformed target, it returns the URL given to the
    // constructor.
    if (this.context != null) {
      RedirectLocations locations = this.context.getRedirectLocations();
      if (locations != null && locations.size() > 0) {
        // return the final redirect
        URI uri = locations.get(locations.size() - 1);
        try {
          return uri.toURL();
        } catch (MalformedURLException ignore) {
        }
      }
    }
    return this.url;
  }

  @Override
  public void close() {
    releaseResponse();
  }

  /**
   * PATCH is stored only locally, because HttpURLConnection's own method check does not accept
   * PATCH. Other names go to the superclass as well, which throws ProtocolException for invalid
   * names. An unknown name never changes requestMethod, because the list check runs before the
   * superclass call.
   */
  @Override
  public void setRequestMethod(String method) throws ProtocolException {
    if (methodTrace.equalsIgnoreCase(method)) {
      super.setRequestMethod(method);
    }
    if (method != null && Arrays.stream(methodNames)
        .anyMatch(method::equalsIgnoreCase)) {
      this.requestMethod = AuthenticationDetector.normalizeMethod(method);
    }
    if (!methodPatch.equalsIgnoreCase(method)) {
      super.setRequestMethod(method);
    }
  }

  @Override
  public String getRequestMethod() {
    return this.requestMethod;
  }

  @Override
  public synchronized InputStream getInputStream() throws IOException {
    // Checked before execution, so a connection without doInput never sends a request from here.
    if (!this.doInput) {
      throw new ProtocolException(readDisabledMessage);
    }
    executeRequest();
    if (!this.httpError) {
      if (this.inputStream == null) {
        // Reading prefers the buffered body. HEAD and TRACE get an empty stream. Otherwise the
        // live entity stream is used, and the starvation timer is cancelled because the caller now
        // owns the open response.
        if (this.cachedBody != null) {
          this.inputStream = new CallbackInputStream(this.cachedBody,
              this::clearCachedBody);
        } else if (!this.bodyAllowed) {
          this.inputStream = EmptyInputStream.INSTANCE;
        } else {
          HttpEntity entity = getResponseEntity();
          if (entity != null) {
            cancelStarvationTimer();
            if (this.response instanceof CloseableHttpResponse) {
              this.inputStream = new ConnectionClosingStream(this, entity, null);
            } else {
              this.inputStream = entity.getContent();
            }
          }
        }
      }
      return this.inputStream;
    }
    return null;
  }

  @Override
  public synchronized InputStream getErrorStream() {
    // Does not trigger execution; it returns null before execution and for responses below 400.
    if (this.response != null && this.httpError) {
      if (this.inputStream == null) {
        if (this.cachedBody != null) {
          this.inputStream = new CallbackInputStream(this.cachedBody,
              this::clearCachedBody);
        } else {
          HttpEntity entity = getResponseEntity();
          if (entity != null) {
            cancelStarvationTimer();
            try {
              if (this.response instanceof CloseableHttpResponse) {
                this.inputStream = new ConnectionClosingStream(this, entity, null);
              } else {
                this.inputStream = entity.getContent();
              }
            } catch (IOException e) {
            }
          } else {
            // With no entity, the error body is the status line's reason phrase encoded as UTF-8
            // bytes.
            this.inputStream = new ByteArrayInputStream(getStatusLine()
                .getReasonPhrase().getBytes(StandardCharsets.UTF_8));
          }
        }
      }
      return this.inputStream;
    }
    return null;
  }

  @Override
  public void connect() throws IOException {
    executeRequest();
  }

  @Override
  public void disconnect() {
    close();
  }

  @Override
  public synchronized boolean usingProxy() {
    // Asks the default ProxySelector about the current URL, which is the final redirect if there
    // was one. A non-empty list means true; a missing selector, a bad URI or a SecurityException
    // means false.
    try {
      ProxySelector selector = ProxySelector.getDefault();
      if (selector == null) {
        return false;
      }
      try {
        List<Proxy> proxies = selector.select(getURL().toURI());
        return (proxies != null && proxies.size() > 0);
      } catch (URISyntaxException e) {
        return false;
      }
    } catch (SecurityException e) {
      return false;
    }
  }

  @Override
  public synchronized int getResponseCode() throws IOException {
    // Cached after the first status is known. Because executeRequest's finally block sets
    // responseCode before rethrowing, a 404 is returned here as 404 rather than thrown. Only when
    // there is no response at all is the failure rethrown.
    if (this.responseCode != unset) {
      return this.responseCode;
    }
    Exception exception = null;
    try {
      executeRequest();
    } catch (IOException | RuntimeException e) {
      exception = e;
    }
    StatusLine status = this.response != null ? getStatusLine() : null;
    if (status == null) {
      if (exception != null) {
        if (exception instanceof RuntimeException) {
          throw (RuntimeException) exception;
        } else {
          throw (IOException) exception;
        }
      } else {
        return -1;
      }
    }
    this.responseMessage = status.getReasonPhrase();
    this.responseCode = status.getStatusCode();
    return this.responseCode;
  }

  @Override
  public String getResponseMessage() throws IOException {
    getResponseCode();
    // An empty or missing reason phrase is reported as null.
    if (TextUtils.isNotEmpty(this.responseMessage)) {
      return this.responseMessage;
    } else {
      return null;
    }
  }

  @Override
  public void setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
    // A negative value is kept locally to mean the default, but it is not passed on, because
    // URLConnection rejects negative timeouts.
    if (connectTimeout >= 0) {
      super.setConnectTimeout(connectTimeout);
    }
  }

  @Override
  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
    if (readTimeout >= 0) {
      super.setReadTimeout(readTimeout);
    }
  }

  @Override
  public synchronized String getHeaderField(String name) {
    // Execution errors are swallowed, so the headers of a 404 response can still be read; the last
    // header with the name wins.
    try {
      executeRequest();
    } catch (IOException e) {
    }
    if (this.response != null) {
      Header header = this.response.getLastHeader(name);
      if (header != null) {
        return header.getValue();
      }
    }
    return null;
  }

  @Override
  public synchronized String getHeaderFieldKey(int n) {
    try {
      executeRequest();
    } catch (IOException e) {
    }
    if (this.response != null) {
      // Indexes are 1-based: 0 is the status line, which has no key, 1 is the first header, and
      // any index past the count or below zero gives null.
      if (n == 0) {
        return null;
      }
      Header[] headers = this.response.getHeaders();
      if (headers != null) {
        if (n >= 0 && n <= this.response.getHeaders().length) {
          return headers[n - 1].getName();
        } else {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * @see java.net.URLConnection#getHeaderField(int)
   */
  @Override
  public synchronized String getHeaderField(int n) {
    try {
      executeRequest();
    } catch (IOException e) {
    }
    if (this.response != null) {
      // Index 0 gives the status line text; other indexes follow the same 1-based numbering as
      // getHeaderFieldKey.
      if (n == 0) {
        return getStatusLine().toString();
      }
      Header[] headers = this.response.getHeaders();
      if (headers != null) {
        if (n >= 0 && n <= this.response.getHeaders().length) {
          return headers[n - 1].getValue();
        } else {
          return null;
        }
      }
    }
    return null;
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    if (!this.doOutput) {
      throw new ProtocolException(writeDisabledMessage);
    }
    // The body stays in memory and is attached only when the request executes, so bytes written
    // after execution are never sent.
    if (this.requestBody == null) {
      this.requestBody = new ByteArrayOutputStream();
    }
    return this.requestBody;
  }

  @Override
  public Object getContent() throws IOException {
    return getContent(null);
  }
  
  @Override
  public int getContentLength() {
    long l = getContentLengthLong();
    // Falls back to the superclass when the length is unknown (-1) or too large for an int, such
    // as 3 GiB.
    return l >= 0 && l <= Integer.MAX_VALUE ? (int)l : super.getContentLength();
  }
  
  @Override
  public long getContentLengthLong() {
    try {
      executeRequest();
    } catch (IOException e) {
    }
    // The entity's declared length, which is -1 when unknown; the superclass is used only when
    // there is no entity.
    HttpEntity entity = getResponseEntity();
    if (entity != null) {
      return entity.getContentLength();
    }
    return super.getContentLengthLong();
  }
  
  @Override
  public String getContentEncoding() {
    try {
      executeRequest();
    } catch (IOException e) {
    }
    HttpEntity entity = getResponseEntity();
    if (entity != null) {
      return entity.getContentEncoding();
    }
    return super.getContentEncoding();
  }
  
  @Override
  public String getContentType() {
    try {
      executeRequest();
    } catch (IOException e) {
    }
    HttpEntity entity = getResponseEntity();
    if (entity != null) {
      entity.getContentType();
    }
    return super.getContentType();
  }

  @Override
  public synchronized Object getContent(Class[] types) throws IOException {
    // Executes before checking doInput. The whole body is read from the cached bytes or from the
    // entity stream. If String.class is among the types, the body is returned as UTF-8 text
    // without calling close(); otherwise close() runs and the raw bytes are returned.
    executeRequest();
    if (!this.doInput) {
      throw new ProtocolException(readDisabledMessage);
    }
    if (hasEntity()) {
      cancelStarvationTimer();
      ByteArrayOutputStream baos = bufferResponseBody();
      if (baos == null) {
        throw new IOException("Failed to read response body for URL: "
            + this.url.toExternalForm());
      }
      consumeEntity();
      if (types != null) {
        for (Class type : types) {
          if (type == String.class) {
            return baos.toString(StandardCharsets.UTF_8.name());
          }
        }
      }
      close();
      return baos.toByteArray();
    }
    return null;
  }

  @Override
  public void setRequestProperty(String key, String value) {
    if (key == null) {
      throw new NullPointerException("key is null");
    }

    // Headers set after the request is built are stored here but not sent.
    if (this.requestHeaders == null) {
      this.requestHeaders = new CaseInsensitiveKeyMap<>();
    }
    this.requestHeaders.put(key, value);
  }

  @Override
  public String getRequestProperty(String key) {
    if (this.requestHeaders != null) {
      return this.requestHeaders.get(key);
    } else {
      return null;
    }
  }

  @Override
  public Map<String, List<String>> getRequestProperties() {
    // Merges caller headers and the connector's default headers, grouped by exact name in a
    // case-sensitive HashMap; the result cannot be modified.
    Map<String, List<String>> result = new HashMap<>();
    for (Header header : getRequestHeaderList()) {
      if (!result.containsKey(header.getName())) {
        result.put(header.getName(), new LinkedList<String>());
      }
      result.get(header.getName()).add(header.getValue());
    }
    return Collections.unmodifiableMap(result);
  }

  @Override
  public synchronized Map<String, List<String>> getHeaderFields() {
    try {
      executeRequest();
    } catch (IOException e) {
    }
    Map<String, List<String>> result = new HashMap<>();
    // The status line goes under the null key, following URLConnection's convention. The map is
    // empty when doInput is false or there is no response, and each name keeps its values in
    // arrival order.
    if (this.doInput && this.response != null) {
      result
          .put(null, Arrays.asList(new String[] { getStatusLine().toString() }));
      for (Header header : this.response.getHeaders()) {
        if (!result.containsKey(header.getName())) {
          result.put(header.getName(), new LinkedList<String>());
        }
        result.get(header.getName()).add(header.getValue());
      }
    }
    return Collections.unmodifiableMap(result);
  }

  @Override
  public String getCipherSuite() {
    SSLSession session = fetchSslSession();
    if (session != null) {
      return session.getCipherSuite();
    } else {
      return null;
    }
  }

  @Override
  public Certificate[] getLocalCertificates() {
    SSLSession session = fetchSslSession();
    if (session != null) {
      return session.getLocalCertificates();
    } else {
      return null;
    }
  }

  @Override
  public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
    SSLSession session = fetchSslSession();
    if (session != null) {
      return session.getPeerCertificates();
    } else {
      return null;
    }
  }

  private SSLSession fetchSslSession() {
    // A double check lets only the first caller execute and read the session; it stays null for
    // plain HTTP or after a failure.
    if (!this.sslSessionFetched) {
      synchronized (this) {
        if (!this.sslSessionFetched) {
          this.sslSessionFetched = true;
          try {
            executeRequest();
            if (this.context != null) {
              this.sslSession = this.context.getSSLSession();
            }
          } catch (IOException e) {
          }
        }
      }
    }
    return this.sslSession;
  }

  private synchronized ContentType requestContentType() {
    String type = null;
    try {
      // Any failure, including the ProtocolException that getHeader declares, or an unparseable
      // value, falls back to DEFAULT_BINARY. A value such as "text/plain; charset=UTF-8" is parsed
      // as given.
      Header header = request.getHeader("Content-type");
      if (header != null) {
        type = header.getValue();
      }
    } catch (Exception ignore) {
    }
    if (type != null) {
      try {
        return ContentType.create(type);
      } catch (Exception ignore) {
      }
    }
    return ContentType.DEFAULT_BINARY;
  }

  private Timeout toTimeout(int ms) {
    return toTimeout(ms, null);
  }

  /**
   * 0 disables the timeout, a negative value uses the given fallback or else 60 s, and a positive
   * value is taken as milliseconds.
   */
  private Timeout toTimeout(int ms, Timeout timeout) {
    if (ms == 0) {
      return Timeout.DISABLED;
    } else if (ms < 0) {
      return timeout != null ? timeout : defaultTimeout;
    } else {
      return Timeout.of(ms, TimeUnit.MILLISECONDS);
    }
  }

  private synchronized void consumeEntity()
      throws UnsupportedOperationException, IOException {
    HttpEntity entity = getResponseEntity();
    if (entity != null) {
      // Reads and closes the rest of the entity's content while ignoring errors, so the response
      // can be closed afterwards.
      EntityUtils.consumeQuietly(entity);
    }
  }

  private HttpEntity getResponseEntity() {
    if (this.response != null && this.response instanceof HttpEntityContainer) {
      return ((HttpEntityContainer) response).getEntity();
    }
    return null;
  }

  private boolean hasEntity() {
    return getResponseEntity() != null;
  }

  /**
   * Copies cachedBody when it is present. Otherwise it reads the whole entity stream in 1 KiB
   * chunks with no size cap, and returns null on an IOException or when there is no entity.
   */
  private ByteArrayOutputStream bufferResponseBody() {
    if (this.cachedBody != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(
          this.cachedBody.length);
      baos.write(this.cachedBody, 0, this.cachedBody.length);
      return baos;
    }
    HttpEntity entity = getResponseEntity();
    if (entity != null) {
      try {
        InputStream instream = entity.getContent();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int l;
        while ((l = instream.read(buf, 0, buf.length)) != -1) {
          baos.write(buf, 0, l);
        }
        baos.flush();
        return baos;
      } catch (IOException ignore) {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Returns true when the response may be released: the body is already cached, there is no
   * entity, the length is 0, or the body was buffered within 1 MiB. It returns false for an
   * unknown length of -1 or a length above the cap, such as 2 000 000, which keeps the stream
   * open.
   */
  private boolean bufferBodyIfSmall() {
    if (this.cachedBody == null) {
      HttpEntity entity = getResponseEntity();
      if (entity != null) {
        long contentLength = entity.getContentLength();
        if (contentLength == 0) {
          return true;
        } else if (contentLength > maxBufferSize || contentLength < 0) {
          return false;
        }
        ByteArrayOutputStream baos = bufferResponseBody();
        if (baos != null) {
          this.cachedBody = baos.toByteArray();
        }
      }
    }
    return true;
  }

  private synchronized void clearCachedBody() {
    this.cachedBody = null;
  }

  /**
   * Called once, right after execution and before status mapping. An IOException thrown by an
   * override becomes the pending exception, unless a status of 400 or above replaces it.
   */
  protected void onResponse(HttpResponse response, HttpClientContext context,
      boolean withBody) throws IOException {
  }

  /**
   * Called once per execution; an override can supply a context that is prepared differently.
   */
  protected HttpClientContext createContext() {
    return HttpClientContext.create();
  }

}
