package com.dallator.security;

import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.annotations.CodeMarker;
import com.dallator.util.url.UrlUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Logging helpers for security decisions on URLs.
 */
@CodeMarker(true)
public class SecurityToolkit {
  private static final String PREFIX = "[Security Manager] ";
  private static final String LOG_MESSAGE = PREFIX + "%s URL '%s' (normalized path: '%s'). Reason: %s.";
  /**
   * Data URLs get a separate message with an abbreviated URL and no path, since they carry their
   * content inline.
   */
  private static final String LOG_MESSAGE_DATA_URI = PREFIX + "%s URL '%s' (truncated). Reason: %s.";

  public static void logAllow(Log log, URL url, String reason) {
    logAllowOrDeny(log, url, StrictSecurityManager.Action.ALLOW, reason);
  }

  public static void logDeny(Log log, URL url, String reason) {
    logAllowOrDeny(log, url, StrictSecurityManager.Action.DENY, reason);
  }

  /**
   * Determines whether all connections should be logged, which is the case if
   * the log traces.
   *
   * @param log log, may be <code>null</code>
   * @return true iff a connection should be logged, whether or not it is allowed
   */
  public static boolean logsAllConnections(Log log) {
    // A null log never logs connections.
    return log != null ? log.isLogTrace() : false;
  }

  /**
   * @see SecurityContext.InertSecurityContext#normalizeUrl(URL, boolean)
   */
  public static URL normalizeUrl(final URL url) throws MalformedURLException {
    return SecurityContext.inert().normalizeUrl(url, true);
  }

  private static void logAllowOrDeny(Log log, URL url, StrictSecurityManager.Action action, String reason) {
    if (log != null) {
      // The message is built inside a supplier, so normalization and formatting run only if the
      // log evaluates it.
      log.logConditionally(LogLevel.TRACE, () -> {
        URL normalized = null;
        try {
          normalized = normalizeUrl(url);
        } catch (MalformedURLException e) {
          // Not essential for logging, fall through and use unmodified URL
        }
        // Covers both a failed and a null normalization. url itself must be non-null, or
        // getProtocol throws.
        if (normalized == null) {
          normalized = url;
        }
        if (normalized.getProtocol().equals("data")) {
          return String.format(LOG_MESSAGE_DATA_URI, action, UrlUtils.abbreviateDataUri(normalized.toExternalForm()), reason);
        }
        // Shows the original URL beside the normalized path, so both forms appear in the trace.
        return String.format(LOG_MESSAGE, action, url, normalized.getPath(), reason);
      }, true);
    }
  }
}
