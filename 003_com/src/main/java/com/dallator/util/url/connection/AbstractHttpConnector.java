/*
 * Owns one lazily built Apache HTTP client per session, made from the preset cookies, host
 * credentials, pool size, timeout and TLS setting given to the constructor. The constructor only
 * prepares the cookie store. The first getClient call builds the client, with the subclass picking
 * the builder type through newBuilder and adjusting it through configureBuilder. Redirects are
 * passed back through addCrossDomainCookies so that cross-domain cookies follow the redirect
 * target. close shuts the client, drops the cookie store and stops the idle timer, after which the
 * getters throw.
 */
package com.dallator.util.url.connection;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.url.httpclient.ConnectionPolicy;
import com.dallator.util.url.httpclient.HttpSession;
import com.dallator.util.url.client.CrossDomainCookieStore;
import com.dallator.util.url.client.SecureRedirectStrategy;
import com.dallator.util.url.connection2.AuthParams;
import com.dallator.util.url.connection2.HostCredentials;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.CredentialsStore;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.auth.SystemDefaultCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.ssl.SSLContextBuilder;

/**
 * Assembles the HTTP client from the configured cookies and credentials.
 */
public abstract class AbstractHttpConnector<T extends HttpClientBuilder> extends HttpSession {
  // message strings

  private final static String CLOSED_MESSAGE = "HTTP Client was already shut down.";

  // generated config strings

  private final static String RELAXED_POLICY = "relaxed";

  // internal configuration

  private final Supplier<UrlConnectionSecurityManager> securityManagerSupplier;
  /**
   * When true, the TLS strategy from TrustAllTlsHolder accepts any server certificate and skips
   * hostname checks.
   */
  private final boolean trustAllCertificates;
  private final List<HostCredentials> credentials;
  /**
   * Base size of the connection pool; buildClient adds two to it.
   */
  private final int maxConnections;
  /**
   * Connect timeout in milliseconds; null or a negative value leaves the library default in place.
   */
  private final Integer connectTimeout;

  // timer for idle connections

  private final Timer idleConnectionTimer = new Timer("Idle Connection Timer", true);

  // client state

  private HttpClient client = null;
  /**
   * Null when the policy is DISABLED and no preset cookies were given; close also sets it to null.
   */
  private CrossDomainCookieStore cookieStore;
  private List<Header> headers;
  /**
   * Set only when preset cookies exist; otherwise it stays null and getCookies returns null.
   */
  private List<Cookie> cookies;
  private final ConnectionPolicy policy;
  /**
   * Declared volatile so the unsynchronized checks in the getters see a close made on another
   * thread.
   */
  private volatile boolean closed = false;

  public AbstractHttpConnector(Supplier<UrlConnectionSecurityManager> securityManagerSupplier, List<AuthParams> authenticated, boolean trustAllCertificates, ConnectionPolicy policy, List<HostCredentials> credentials, int maxConnection, Integer connectTimeout) {
    this.securityManagerSupplier = securityManagerSupplier;
    this.trustAllCertificates = trustAllCertificates;
    this.policy = policy;
    this.credentials = credentials;
    this.maxConnections = maxConnection;
    this.connectTimeout = connectTimeout;

    // A cookie store is made whenever the policy is not DISABLED or presets exist. Under DISABLED
    // with presets, true is passed to CrossDomainCookieStore.
    if (policy == ConnectionPolicy.DISABLED && CollectionUtils.isNullOrEmpty(authenticated)) {
      this.cookieStore = null;
    } else {
      this.cookieStore = new CrossDomainCookieStore(policy == ConnectionPolicy.DISABLED);

      // preset cookies; those without a domain are cross-domain cookies
      if (authenticated != null && authenticated.size() > 0) {
        for (AuthParams authParams : authenticated) {
          // Each AuthParams becomes a cookie whose name, value, domain, path and secure flag come
          // from its username, realm, host, scheme and preemptive flag.
          BasicClientCookie entry = new BasicClientCookie(authParams.getUsername(), authParams.getRealm());
          entry.setDomain(authParams.getHost());
          entry.setPath(authParams.getScheme());
          entry.setSecure(authParams.isPreemptive());
          if (entry.getDomain() == null) {
            cookieStore.addCrossDomainCookie(entry);
          } else {
            cookieStore.addDefaultCookie(entry);
          }
        }
        this.cookies = cookieStore.getCookies();
      }
    }
  }

  /**
   * Runs only from getClient under the lock on this, once per instance, and reads the cookie store
   * and headers as they are at that moment.
   */
  private void buildClient() {
    HttpClientBuilder builder = newBuilder()
            .useSystemProperties()
            .setDefaultHeaders(headers)
            .setDefaultCookieStore(cookieStore)
            .setRedirectStrategy(new SecureRedirectStrategy(securityManagerSupplier, this::addCrossDomainCookies));

    builder.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));

    // The per-route and total limits are equal, so a maxConnections of 4 gives a pool of 6 that a
    // single host may fill alone.
    PoolingHttpClientConnectionManagerBuilder connectionManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create()
            .setMaxConnPerRoute(maxConnections + 2)
            .setMaxConnTotal(maxConnections + 2);

    if (connectTimeout != null && connectTimeout >= 0) {
      connectionManagerBuilder.setDefaultConnectionConfig(ConnectionConfig
              .copy(ConnectionConfig.DEFAULT)
              .setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
              .build());
    }

    // For a null or empty list no provider is set. Entries with an empty password are skipped, but
    // the store is still installed even if it ends up empty.
    if (!CollectionUtils.isNullOrEmpty(credentials)) {
      CredentialsStore credentialsStore = new SystemDefaultCredentialsProvider();

      for (HostCredentials credential : credentials) {
        if (TextUtils.isNotEmpty(credential.getPassword())) {
          credentialsStore.setCredentials(new AuthScope(credential.getHost(), credential.getRealm(), credential.getPort(), credential.getDomain(), credential.getScheme().getScheme()), new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword().toCharArray()));
        }
      }

      builder.setDefaultCredentialsProvider(credentialsStore);
    }

    if (trustAllCertificates) {

      connectionManagerBuilder.setTlsSocketStrategy(AbstractHttpConnector.TrustAllTlsHolder.TRUST_ALL_STRATEGY);
    }

    builder.setConnectionManager(connectionManagerBuilder.build());

    // Runs after all shared settings, so anything the subclass sets here overrides them; the
    // chained setters return the builder made by newBuilder, which lets the cast to T hold.
    configureBuilder((T) builder);

    // lock the lists against later changes
    if (cookies != null) {
      cookies = Collections.unmodifiableList(cookies);
    }

    if (headers != null) {
      headers = Collections.unmodifiableList(headers);
    }

    // The client is built last, so the subclass hook has finished before the client exists.
    client = builder.build();
  }

  /**
   * Builds the client on the first call, with a second null check inside the lock on this. close
   * uses the same monitor, so it cannot run in the middle of a build. Throws IllegalStateException
   * once closed.
   */
  public HttpClient getClient() {
    if (closed) {
      throw new IllegalStateException(CLOSED_MESSAGE);
    }

    if (this.client == null) {
      synchronized (this) {
        if (this.client == null) {
          buildClient();
        }
      }
    }

    return client;
  }

  public List<Header> getHeaders() {
    if (closed) {
      throw new IllegalStateException(CLOSED_MESSAGE);
    }

    return headers;
  }

  public List<Cookie> getCookies() {
    if (closed) {
      throw new IllegalStateException(CLOSED_MESSAGE);
    }

    return cookies;
  }

  /**
   * Passed to the redirect strategy as its callback; it forwards the redirect target to the cookie
   * store and does nothing when no store exists.
   */
  public void addCrossDomainCookies(URI host) {
    if (closed) {
      throw new IllegalStateException(CLOSED_MESSAGE);
    }

    if (cookieStore != null) {
      // process relevant cross-domain cookies
      cookieStore.addCrossDomainCookiesForDomain(host);
    }
  }

  /**
   * Only the first call shuts things down. An IOException from closing the client is ignored, so
   * the timer is still stopped.
   */
  @Override
  public synchronized void close() {
    if (closed) {
      // already closed
      return;
    } else {
      closed = true;
    }

    if (client != null && client instanceof CloseableHttpClient) {
      try {
        ((CloseableHttpClient) client).close();
      } catch (IOException e) {
        // ignored
      }
    }
    client = null;

    // drop cookies and prevent them from being re-added
    cookieStore = null;

    // stop the idle connection timer
    idleConnectionTimer.cancel();
    idleConnectionTimer.purge();
  }

  /**
   * Only STRICT maps to "strict"; RELAXED, DISABLED and null all give "relaxed".
   */
  public String getPolicyName() {
    if (policy != null) {
      switch (policy) {
        case RELAXED:
          return RELAXED_POLICY;
        case STRICT:
          return "strict";
        default:
          return RELAXED_POLICY;
      }
    } else {
      return RELAXED_POLICY;
    }
  }

  /**
   * Returns the daemon timer for idle connections; once close has cancelled it, scheduling new
   * tasks on it throws IllegalStateException.
   */
  public Timer getTimer() {
    return idleConnectionTimer;
  }

  /**
   * Receives the builder after the shared settings, just before the client is built.
   */
  protected abstract void configureBuilder(T builder);

  /**
   * Supplies the builder that buildClient configures and passes back to configureBuilder.
   */
  protected abstract T newBuilder();

  // Bill Pugh Singleton
  static final class TrustAllTlsHolder {
    /**
     * Built on first use of the holder class, so the SSL context is only created when a connector
     * trusts all certificates.
     */
    static final TlsSocketStrategy TRUST_ALL_STRATEGY = createTrustAllStrategy();

    /**
     * Returns null if the SSL context cannot be built.
     */
    private static final TlsSocketStrategy createTrustAllStrategy() {
      try {
        return new DefaultClientTlsStrategy(SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(), NoopHostnameVerifier.INSTANCE);
      } catch (Exception ex) {
        return null;
      }
    }
  }
}
