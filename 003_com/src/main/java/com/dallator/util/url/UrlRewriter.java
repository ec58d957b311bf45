/*
 * Rewrites URLs through an ordered list of regex rules, where the first rule whose pattern matches
 * the whole URL string decides the outcome and later rules are not tried. Rules are added with
 * addRule. Failures while adding or applying a rule are logged rather than thrown, so rewrite
 * returns either the new URL or the input.
 */
package com.dallator.util.url;

import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlRewriter {
  private static final String LOG_PREFIX = "[URL Rewriter] ";

  private static final String REWRITTEN_MESSAGE = LOG_PREFIX + "Rewriting URL '%s' to '%s'.";
  private static final String UNCHANGED_MESSAGE = LOG_PREFIX + "Tried rewriting URL '%s' but result is identical.";
  private static final String FAILED_MESSAGE = LOG_PREFIX + "Could not rewrite URL '%s'. Reason: %s";
  private static final String RULE_FAILED_MESSAGE = LOG_PREFIX + "Could not create rewrite rule. Reason: %s";

  private final List<RewriteRule> rules;
  private final Log log;

  public UrlRewriter(Log log) {
    this.log = log;
    this.rules = new ArrayList<>();
  }

  /**
   * A regex that fails to compile throws a runtime exception from Pattern.compile; it is logged
   * and the rule is not added.
   */
  public void addRule(String regex, String replacement) {
    try {
      rules.add(new RewriteRule(regex, replacement));
    } catch (RuntimeException e) {
      log.warn(String.format(RULE_FAILED_MESSAGE, describeException(e)));
    }
  }

  public URL rewrite(URL url, URLStreamHandler streamHandler) {
    for (RewriteRule rule : rules) {
      Matcher matcher = rule.match(url);
      if(matcher.matches()) {
        try {
          URL rewritten = rule.rewrite(matcher, streamHandler);
          // Results are compared by external form, so a rule that yields the same URL text returns
          // the original object and logs it as unchanged.
          if(!rewritten.toExternalForm().equals(url.toExternalForm())) {
            log.debug(String.format(REWRITTEN_MESSAGE, describeUrl(url), describeUrl(rewritten)));
            return rewritten;
          } else {
            log.debug(String.format(UNCHANGED_MESSAGE, describeUrl(url)));
            return url;
          }
        } catch (MalformedURLException e) {
          log.warn(String.format(FAILED_MESSAGE, describeUrl(url), describeException(e)));
          return url;
        }
      }
    }

    return url;
  }

  private String describeUrl(URL url) {
    return UrlUtils.toNormalizedString(url);
  }

  private String describeException(Exception e) {
    return TextUtils.toTitleCase(TextUtils.describeExceptionWith(e, false, ": "));
  }

  private static class RewriteRule {
    private final Pattern pattern;
    private final String replacement;


    public RewriteRule(String regex, String replacement) {
      this.replacement = replacement;
      pattern = Pattern.compile(regex);
    }

    /**
     * data URLs are matched against the string from UrlUtils.stripDataUriPayload; any other URL is
     * matched against its normalized string from the inert security context.
     */
    public Matcher match(URL url) {
      String urlString;
      if(url.getProtocol().equals("data")) {
        urlString = UrlUtils.stripDataUriPayload(url);
      } else {
        urlString = SecurityContext.inert().getNormalizedUrlString(url);
      }
      return pattern.matcher(urlString);
    }

    public URL rewrite(Matcher matcher, URLStreamHandler streamHandler) throws MalformedURLException {
      String rewrittenUrl = matcher.replaceFirst(replacement);
      return SecurityContext.untrusted().newURL(rewrittenUrl, streamHandler);
    }
  }
}
