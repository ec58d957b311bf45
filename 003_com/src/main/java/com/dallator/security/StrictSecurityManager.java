package com.dallator.security;

import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.annotations.CodeMarker;
import com.dallator.util.CollectionUtils;
import com.dallator.util.exceptions.ConnectionSecurityException;
import com.dallator.util.WildcardMatcher;
import com.dallator.util.TextUtils;
import com.dallator.util.url.UrlUtils;
import com.dallator.util.url.ResourceTypeProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A security manager to vet URL connections and creations.
 */
@CodeMarker(enabled = true)
public final class StrictSecurityManager implements UrlConnectionSecurityManager {

  /** String constants. */
  private static final String REASON_FILE_SYSTEM_ACCESS_ALLOWED =
    "File system access is allowed";

  private static final String REASON_SAME_BASE_PATH =
    "Same base path";

  private static final String REASON_DATA_ALLOWED =
    "URLs of type '%s' are allowed";

  private static final String REASON_ADDRESS_TYPE_ALLOWED =
    "Address type '%s' is allowed";

  private static final String REASON_RULE =
    "Connection rule";

  private static final String REASON_FALLBACK =
    "URL was not denied";

  private static final String MESSAGE_IS_DIRECTORY =
    "Cannot access directories";

  private static final String MESSAGE_FILE_SYSTEM =
    "File system access is not allowed";

  private static final String MESSAGE_REMOTE_FILE_URL =
    "Non-local file URLs are not allowed";

  private static final String MESSAGE_PROTOCOL =
    "Protocol '%s' is not allowed";

  private static final String MESSAGE_ADDRESS =
    "'%s' address types are not allowed";

  private static final String MESSAGE_NON_FETCHABLE =
    "Reserved endpoints are not allowed";

  private static final String MESSAGE_CLOUD_METADATA =
    "Cloud metadata endpoints are not allowed";

  private static final String MESSAGE_NORMALIZE_ERR =
    "Could not vet URL '%s' due to exception %s";

  private static final String RULE_LOG_MESSAGE =
    "%s (Priority %s) %s the URL";

  private static final String RULE_INVALID =
    "Invalid %s: Missing required properties 'action' and 'protocol', 'host', 'port' or 'path'";

  private static final String PROTOCOL_HTTPS =
    "https";

  private static final String PROTOCOL_HTTP =
    "http";

  private static final String PROTOCOL_FILE =
    "file";

  private static final String PROTOCOL_DATA =
    "data";

  private static final String PROTOCOL_JAR =
    "jar";

  private static final String PROTOCOL_BLOB =
    "blob";

  private static final String LOCALHOST =
    "localhost";

  /** The configurable defaults. */
  private static final boolean DEFAULT_ALLOW_NON_LOCAL_FILE_URLS =
    false;

  private static final boolean DEFAULT_ALLOW_FILE_SYSTEM_ACCESS =
    false;

  private static final boolean DEFAULT_ALLOW_SAME_BASE_PATH =
    true;

  private static final boolean DEFAULT_ALLOW_REDIRECTS =
    true;

  private static final String [ ] DEFAULT_ALLOWED_PROTOCOLS =
    { PROTOCOL_HTTP, PROTOCOL_HTTPS, PROTOCOL_DATA, PROTOCOL_BLOB };

  private static final EnumSet<AddressType> DEFAULT_ALLOWED_ADDRESSES =
    EnumSet.of(AddressType.PUBLIC, AddressType.PRIVATE, AddressType.LOCAL);

  private static final Comparator<Rule> RULE_COMPARATOR =
    Comparator.<Rule, Integer> comparing(Rule::getPriority).reversed();

  /** Logger. */
  private final Log log;

  /** Do we need to determine the reason (i.e. are all connections logged)? */
  private final boolean determineReason;

  /** The agent performing the request. */
  private final String agent;

  /** The set working path (including protocol, of course). */
  private final String workingPath;

  /** Is workingPath http? If so, also allow https. */
  private final boolean http;

  /** Are we allowed to open resources on file:// URLs? */
  private final boolean allowFileSystemAccess;

  /** Resources in a same or nested directory are ok. */
  private final boolean allowSameBasePath;

  /** Are we allowed to follow redirects? */
  private final boolean allowRedirects;

  /** Are we allowed to open file:// URLs on remote hosts? */
  private final boolean allowNonLocalFileUrls;

  /** The protocols that are allowed. */
  private final Set<String> allowedProtocols;

  /** The address types that are allowed. */
  private final EnumSet<AddressType> allowedAddresses;

  /** The connection rules that overrule all default rules. */
  private final List<Rule> rules;

  /** A path matcher. */
  private final WildcardMatcher pathMatcher =
    new WildcardMatcher("/");

  /** A host matcher. */
  private final WildcardMatcher hostMatcher =
    new WildcardMatcher(".");

  /**
   * Creates a new strict connection manager that doesn't allow non-local file URLs; see below.
   */
  public StrictSecurityManager(
    String agent, String baseUrl, String baseFile, Boolean allowFileSystemAccess, Boolean allowSameBasePath,
    Boolean allowRedirects, Collection<AddressType> allowedAddresses, Collection<String> allowedProtocols,
    List<Rule> rules, Log log)
  {
    this(agent, baseUrl, baseFile, allowFileSystemAccess, allowSameBasePath, allowRedirects, null,
      allowedAddresses, allowedProtocols, rules, log);
  }

  /**
   * Creates a new strict connection manager with the given allow lists and an
   * optional base URL. All allow lists are optional.
   * 
   * @param agent
   *          the agent name
   * @param baseUrl
   *          the base path/URL to relative URLs (may be null)
   * @param baseFile
   *          the base file (may be null, defaults to baseUrl)
   * @param allowFileSystemAccess
   *          whether filesystem access is allowed (i.e. URLs starting with
   *          file://) (optional, defaults to false)
   * @param allowSameBasePath
   *          whether it is allowed to reference any files from the same
   *          or nested directory (optional, defaults to true)
   * @param allowRedirects
   *          whether it is allowed for a connection to follow redirects
   *          (optional, defaults to true)
   * @param allowNonLocalFileUrls
   *          whether non-local file URLs should be allowed (optional, defaults
   *          to false)
   * @param allowedAddresses
   *          the allowed address types for the host (optional, defaults to all
   *          but LINK_LOCAL)
   * @param allowedProtocols
   *          the allowed protocols/schemes for URLs (optional, defaults to
   *          http, https, data and blob)
   * @param rules
   *          a list of rules that overrule the preceding options
   * @param log
   *          the logger
   */
  public StrictSecurityManager(
    String agent, String baseUrl, String baseFile, Boolean allowFileSystemAccess, Boolean allowSameBasePath,
    Boolean allowRedirects, Boolean allowNonLocalFileUrls,
    Collection<AddressType> allowedAddresses, Collection<String> allowedProtocols, List<Rule> rules,
    Log log)
  {
    super();

    this.agent =
      agent;

    this.log =
      log;
    this.determineReason =
      SecurityToolkit.logsAllConnections(log);

    if (allowNonLocalFileUrls != null)
    {
      this.allowNonLocalFileUrls =
        allowNonLocalFileUrls;
    }
    else
    {
      this.allowNonLocalFileUrls =
        DEFAULT_ALLOW_NON_LOCAL_FILE_URLS;
    }

    if (allowFileSystemAccess != null)
    {
      this.allowFileSystemAccess =
        allowFileSystemAccess;
    }
    else
    {
      this.allowFileSystemAccess =
        DEFAULT_ALLOW_FILE_SYSTEM_ACCESS;
    }

    if (allowSameBasePath != null)
    {
      this.allowSameBasePath =
        allowSameBasePath;
    }
    else
    {
      this.allowSameBasePath =
        DEFAULT_ALLOW_SAME_BASE_PATH;
    }

    if (allowRedirects != null)
    {
      this.allowRedirects =
        allowRedirects;
    }
    else
    {
      this.allowRedirects =
        DEFAULT_ALLOW_REDIRECTS;
    }

    if (!CollectionUtils.isNullOrEmpty(allowedAddresses))
    {
      this.allowedAddresses =
        createEnumSet(allowedAddresses);
    }
    else
    {
      this.allowedAddresses =
        DEFAULT_ALLOWED_ADDRESSES;
    }

    if (!CollectionUtils.isNullOrEmpty(allowedProtocols))
    {
      this.allowedProtocols =
        createSet(allowedProtocols);
    }
    else
    {
      this.allowedProtocols =
        createSet(DEFAULT_ALLOWED_PROTOCOLS);
    }

    this.rules =
      CollectionUtils.isNullOrEmpty(rules) ? null : rules;
    if (this.rules != null)
    {
      Collections.sort(this.rules, RULE_COMPARATOR);
    }

    // We accept a malformed or file system root URL, but do not allow this when
    // gathering our working path.
    String reason =
      null;
    URL baseUrlUrl =
      null;
    try
    {
      if (this.allowSameBasePath)
      {
        if (baseUrl != null || baseFile != null)
        {
          if (baseUrl != null && baseFile == null)
          {
            // Use the base URL as the base file if none is given
            baseFile =
              baseUrl;
          }

          baseUrlUrl =
            SecurityContext.trusted().newURL(baseUrl, baseFile);

          if (!PROTOCOL_JAR.equals(baseUrlUrl.getProtocol()))
          {
            baseUrlUrl =
              SecurityToolkit.normalizeUrl(baseUrlUrl);

            boolean needToChop =
              !baseUrlUrl.getPath().endsWith("/");

            if (PROTOCOL_FILE.equals(baseUrlUrl.getProtocol()))
            {
              File dir =
                new File(baseUrlUrl.toURI());
              if (dir.getParentFile() == null
                || (dir.getParentFile().getParentFile() == null && needToChop))
              {
                reason =
                  "must not be file system root";

                baseUrlUrl =
                  null;
              }
            }

            if (baseUrlUrl != null)
            {
              if (needToChop && (TextUtils.isEmpty(baseUrlUrl.getPath()) || baseUrlUrl.getPath().equals("/")))
              {
                // Nothing to cut off
                needToChop =
                  false;
              }

              if (needToChop)
              {
                // Cut off the file name
                baseUrlUrl =
                  SecurityContext.trusted().newURL(baseUrlUrl.toExternalForm().substring(0, baseUrlUrl.toExternalForm().lastIndexOf("/") + 1));
              }

              baseUrlUrl =
                SecurityToolkit.normalizeUrl(baseUrlUrl);
            }
          }
          else
          {
            reason =
              "must not be JAR URL";
            baseUrlUrl =
              null;
          }
        }
      }

    }
    catch (final MalformedURLException | URISyntaxException e)
    {
      reason =
        TextUtils.describeExceptionWith(e, false, " | ");
      baseUrlUrl = null;
    }

    String workingPathString =
      null;

    if (baseUrlUrl != null)
    {
      workingPathString =
        baseUrlUrl.toExternalForm();

      if (!workingPathString.endsWith("/"))
      {
        workingPathString =
          workingPathString + "/";
      }
    }

    this.workingPath =
      TextUtils.isEmpty(workingPathString) ? null : workingPathString;

    http =
      baseUrlUrl != null && PROTOCOL_HTTP.equals(baseUrlUrl.getProtocol());

    if (this.workingPath != null || this.allowSameBasePath)
    {
      if (log.isLogDebug())
      {
        StringBuilder message =
          new StringBuilder(128);
        message.append("Security base path: ");

        if (this.workingPath != null)
        {
          message.append(UrlUtils.formatUrlForDisplay(this.workingPath));
        }
        else
        {
          message.append("none");
        }

        if (reason != null)
        {
          message.append(" (").append(reason).append(")");
        }

        log.debug(message.toString(), true);
      }
    }

  }

  /**
   * {@inheritDoc}
   * */
  @Override
  public void enforceUrlCreationSecurity(URL url) throws ConnectionSecurityException
  {
    if (!allowNonLocalFileUrls && PROTOCOL_FILE.equalsIgnoreCase(url.getProtocol()))
    {
      final String authority =
        url.getAuthority();

      if (TextUtils.isNotEmpty(authority) && !LOCALHOST.equals(authority))
      {
        throw createException(MESSAGE_REMOTE_FILE_URL);
      }
    }
  }

  /**
   * {@inheritDoc}
   * */
  @Override
  public void enforceUrlConnectionSecurity(URLConnection connection) throws ConnectionSecurityException
  {
    vetInternal(connection.getURL(), connection, null);
  }

  /**
   * {@inheritDoc}
   * */
  @Override
  public void vetUrl(URL url, URI redirectingUrl) throws ConnectionSecurityException
  {
    vetInternal(url, null, redirectingUrl);
  }

  /**
   * {@inheritDoc}
   * */
  @Override
  public boolean isAllowRedirects()
  {
    return allowRedirects;
  }

  /**
   * Internal vetting helper.
   * 
   * @param url             the URL
   * @param connection      the URL connection
   * @param redirectingUri  the URI that redirected
   * 
   * @throws ConnectionSecurityException  if security check failed
   */
  private void vetInternal(URL url, URLConnection connection, URI redirectingUri) throws ConnectionSecurityException
  {
    try
    {
      String reason =
        enforceSecurityInternal(url, connection);

      reason =
          reason + (redirectingUri != null ? " (redirecting URI: " + redirectingUri.toString() + ")" : "");

      SecurityToolkit.logAllow(log, url, reason);
    }
    catch (ConnectionSecurityException e)
    {
      final String reason =
          e.getDenyReason() + (redirectingUri != null ? " (redirecting URI: " + redirectingUri.toString() + ")" : "");

      SecurityToolkit.logDeny(log, url, reason);

      throw e;
    }
  }

  /**
   * Helper to create rule log message.
   * 
   * @param url  the URL
   * @param rule the rule in question
   * 
   * @return the log message
   */
  private String createRuleMessage(URL url, Rule rule)
  {
    final String prefix =
      TextUtils.isEmpty(rule.getName()) ? "anonymous Connection rule" : "Connection rule '" + rule.getName() + "'";

    String action =
        null;

    if (rule.getAction() != null)
    {
      switch (rule.getAction())
      {
        case ALLOW:
        {
          action =
              "allowed";
          break;
        }
        case DENY:
        {
          action =
              "denied";
          break;
        }
        default:
        {
          break;
        }
      }
    }

    String message;

    if (url == null || action == null)
    {
      message =
          String.format(RULE_INVALID, prefix);
    }
    else
    {
      message =
          String.format(RULE_LOG_MESSAGE, prefix, rule.getPriority(), action, url);
    }

    return message;
  }

  /**
   * Internal enforcement helper.
   * 
   * @param url         the URL
   * @param connection  the connection
   * 
   * @return the reason for allowing the connection (maybe null)
   * 
   * @throws ConnectionSecurityException  if connection should be denied
   */
  private String enforceSecurityInternal(URL url, URLConnection connection) throws ConnectionSecurityException
  {
    final String protocol =
      url.getProtocol().toLowerCase();

    String host =
        url.getHost();

    URL normalized =
        null;

    ResourceType type =
      ResourceType.UNKNOWN;
    
    boolean isDir =
      false;

    if (connection != null && connection instanceof ResourceTypeProvider)
    {
      final ResourceTypeProvider provider =
        (ResourceTypeProvider)connection;

      type =
        provider.getResourceType();
    }

    if (PROTOCOL_DATA.equals(protocol) || PROTOCOL_BLOB.equals(protocol))
    {
      if (allowedProtocols != null && !allowedProtocols.contains(protocol))
      {

        throw createException(String.format(MESSAGE_PROTOCOL, protocol));
      }
      return determineReason ? String.format(REASON_DATA_ALLOWED, protocol) : null;
    }

    try
    {
      normalized =
          SecurityToolkit.normalizeUrl(url);
    }
    catch (final MalformedURLException e)
    {
      throw createException(String.format(MESSAGE_NORMALIZE_ERR, url.toExternalForm(), e.getMessage()));
    }

    if (rules != null)
    {
      for (Rule rule : rules)
      {
        if (rule.getAction() == null || (rule.getHost() == null && rule.getProtocol() == null
          && rule.getPort() == null && rule.getPath() == null && rule.getResourceType() == null))
        {
          String message =
            createRuleMessage(null, rule);
          // make sure that this message will only be logged once.
          log.warnNonRepeating(message, message, true);
        }
        else
        {
          // A rule property that is null matches any value of the URL.

          // Protocol?
          boolean protocolMatches =
              rule.getProtocol() == null || normalized.getProtocol().equalsIgnoreCase(rule.getProtocol());

          // Host?
          boolean hostMatches =
              rule.getHost() == null || hostMatcher.matches(rule.getHost(), normalized.getHost().toLowerCase());

          // Port?
          boolean portMatches =
              rule.getPort() == null ||
                normalized.getPort() == rule.getPort() ||
                normalized.getPort() == -1 && rule.getPort() == normalized.getDefaultPort() ||
                rule.getPort() == -1 && normalized.getPort() == normalized.getDefaultPort();

          // Path?
          boolean pathMatches =
              rule.getPath() == null || rule.isMatchesAnyPath() || pathMatcher.matches(rule.getCaseCorrectedPath(), rule.isCaseSensitivePath() ? normalized.getPath() : normalized.getPath().toLowerCase());

          // ResourceType?
          boolean resourceTypeMatches =
              rule.getResourceType() == null || rule.getResourceType() == type;

          // JAR Entry?
          boolean entryMatches =
              rule.getEntry() == null || matchEntry(url, rule.getEntry(), rule.isCaseSensitivePath());

          if (protocolMatches && hostMatches && portMatches && pathMatches && resourceTypeMatches && entryMatches)
          {
            switch (rule.getAction())
            {
              case ALLOW:
              {
                // ALLOW RULE.
                return determineReason ? createRuleMessage(url, rule) : null;
              }
              case DENY:
              {
                // DENY RULE.
                throw createException(createRuleMessage(url, rule));
              }
              default:
              {
                // Ignore and keep searching if we reach this.
                break;
              }
            }
          }
        }
      }
    }

    if (PROTOCOL_FILE.equals(protocol))
    {
      File file = SecurityContext.trusted().newFile(url);
      if (file != null && file.isDirectory())
      {
        isDir =
          true;
      }
    }

    if (allowSameBasePath
      && workingPath != null
      && normalized != null
      && isInWorkingPath(normalized.toExternalForm()))
    {
      if (isDir)
      {
        throw createException(MESSAGE_IS_DIRECTORY);
      }

      return determineReason ? REASON_SAME_BASE_PATH : null;
    }

    validateProtocol(protocol);

    String subProtocol =
        protocol;

    if (PROTOCOL_JAR.equals(protocol))
    {
      // Nested URL: check the protocol and host of the inner URL.
      subProtocol =
          normalized.getProtocol();
      host =
          normalized.getHost();

      validateProtocol(subProtocol);
    }

    if (PROTOCOL_FILE.equals(subProtocol))
    {
      if (allowFileSystemAccess)
      {
        if (isDir)
        {
          throw createException(MESSAGE_IS_DIRECTORY);
        }
        
        return determineReason ? REASON_FILE_SYSTEM_ACCESS_ALLOWED : null;
      }
      else
      {
        throw createException(MESSAGE_FILE_SYSTEM);
      }
    }

    if (!TextUtils.isEmpty(host))
    {
      try
      {
        final boolean checkAddressTypes =
          allowedAddresses != null && allowedAddresses.size() < AddressType.values().length;

        AddressType allowedType =
          null;

        for (final ResolvedHost resolved : ResolvedHost.resolveAll(host))
        {
          // Deny reserved and cloud metadata endpoints first.
          if (resolved.isReserved())
          {
            throw createException(String.format(MESSAGE_NON_FETCHABLE));
          }

          if (resolved.isCloudMetadata())
          {
            throw createException(String.format(MESSAGE_CLOUD_METADATA));
          }

          if (checkAddressTypes)
          {
            AddressType address =
              null;

            if (resolved.isPrivate())
            {
              address =
                AddressType.PRIVATE;
            }
            else if (resolved.isLocal())
            {
              address =
                AddressType.LOCAL;
            }
            else if (resolved.isLinkLocal())
            {
              address =
                AddressType.LINK_LOCAL;
            }
            else if (resolved.isPublic())
            {
              address =
                AddressType.PUBLIC;
            }

            if (address == null || !allowedAddresses.contains(address))
            {
              throw createException(String.format(MESSAGE_ADDRESS, address != null ? address.name() : "UNKNOWN"));
            }
            else if (allowedType == null)
            {
              allowedType =
                address;
            }
          }
        }

        if (checkAddressTypes && allowedType != null)
        {
          // No address was denied, return reason - but only if we did check for
          // addresses.
          return determineReason ? String.format(REASON_ADDRESS_TYPE_ALLOWED, allowedType.name()) : null;
        }
      }
      catch (final UnknownHostException ignored)
      {
        // It's ok not to resolve the host.
      }
      catch (final SecurityException e)
      {
        // may be thrown by InetAddress.getAllByName(host)
      }

    }

    return determineReason ? REASON_FALLBACK : null;
  }

  /**
   * Checks a path and returns true if it matches the JAR entry of the given URL.
   * 
   * @param url                         the URL
   * @param entryPath                   the entry for requested URL
   * @param caseSensitivePath           whether the entry matching should be checked case-sensitively
   *                                    
   * @return true if it matches the URL entry
   */
  private boolean matchEntry(URL url, String entryPath, boolean caseSensitivePath)
  {
    boolean result =
        false;

    String urlEntry =
        null;

    if (entryPath != null && entryPath.length() > 0 && PROTOCOL_JAR.equals(url.getProtocol()))
    {
      String [] split =
          url.getPath().split("!");
      if (split.length > 1)
      {
        urlEntry =
            url.getPath().split("!")[split.length - 1];
        result =
            pathMatcher.matches(entryPath, urlEntry);
      }
    }

    return result;
  }

  /**
   * Checks a protocol for being allowed.
   * 
   * @param protocol
   *          the protocol
   * 
   * @throws ConnectionSecurityException
   *           if the protocol is not allowed
   */
  private void validateProtocol(String protocol) throws ConnectionSecurityException
  {
    if (!PROTOCOL_FILE.equals(protocol) && allowedProtocols != null && !allowedProtocols.contains(protocol))
    {
      throw createException(String.format(MESSAGE_PROTOCOL, protocol));
    }
  }

  /**
   * Creates an exception for throwing.
   * 
   * @param message
   *          the message
   * 
   * @return an exception instance
   */
  private ConnectionSecurityException createException(String message)
  {
    return new ConnectionSecurityException(agent, message);
  }

  /**
   * Checks if a URL is in the working path (including it or being nested into
   * it).
   * 
   * @param url
   *          the URL to test
   * 
   * @return true if in working path
   */
  private boolean isInWorkingPath(String url)
  {
    return url.startsWith(workingPath)
      || (http && url.startsWith(PROTOCOL_HTTPS + workingPath.substring(PROTOCOL_HTTP.length())));
  }

  /**
   * Helper to create an EnumSet from a collection, skipping null elements.
   * 
   * @param coll
   *          the old collection (may be empty or null)
   * 
   * @return an enum set conversion
   */
  private static EnumSet<AddressType> createEnumSet(Collection<AddressType> coll)
  {
    EnumSet<AddressType> result =
      EnumSet.noneOf(AddressType.class);

    if (coll != null)
    {
      for (AddressType elem : coll)
      {
        if (elem != null)
        {
          result.add(elem);
        }
      }
    }

    return result;
  }

  /**
   * Helper to rebuild a String array to a String set.
   * 
   * @param array
   *          the array
   * 
   * @return the equivalent HashSet
   */
  private static Set<String> createSet(String [ ] array)
  {
    return array != null ? createSet(Arrays.asList(array)) : null;
  }

  /**
   * Helper to rebuild a String collection to a String set.
   * 
   * @param coll
   *          the collection
   * 
   * @return the equivalent HashSet
   */
  private static Set<String> createSet(Collection<String> coll)
  {
    if (coll != null)
    {
      return new HashSet<>(coll);
    }

    return null;
  }

  /**
   * A connection rule.
   *
   */
  public static class Rule
  {
    /**
     * Special path value matching any path.
     */
    private static final String ANY_PATH =
      "/**";

    /** The action to take. */
    private final Action action;
    /** The priority of this rule. Highest priority will be evaluated first. */
    private final int priority;
    /** The name of this rule. The name is used for logging only. */
    private final String name;
    /** Whether the path matching is case sensitive. */
    private final boolean caseSensitivePath;
    /** Whether the path matches any path. */
    private final boolean matchesAnyPath;

    /** Optional protocol filter. */
    private final String protocol;
    /** Optional host filter. */
    private final String host;
    /** Optional port filter. */
    private final Integer port;
    /**
     * The path used for matching. This path is always lower-cased, unless the
     * path is case sensitive.
     */
    private final String caseCorrectedPath;
    /**
     * The path as given. <i>Be aware that the path has not been normalized in
     * any way.</i>
     */
    private final String originalPath;
    /** Optional JAR entry filter. */
    private final String entry;
    /** Optional resource type filter. */
    private final ResourceType resourceType;

    /**
     * Creates a new connection rule. Note that not all parameters are mandatory. However, the action and at least one of
     * protocol, host, port, path or resource type must be set for the rule being effective.
     * 
     * @param action  the action to take
     * @param name    the name of the rule
     * @param priority
     *          a priority for pre-sorting (HIGHER NUMBER WINS)
     * @param protocol
     *          the protocol filter or null
     * @param host
     *          the host filter or null
     * @param port
     *          the port filter or null
     * @param originalPath
     *          the path filter or null
     * @param entry
     *          the jar entry filter or null
     * @param caseSensitivePath
     *          determines whether path matching will be case sensitive
     * @param resourceType
     *          the resource type filter or null
     */
    public Rule(
        Action action, String name, int priority, String protocol, String host,
        Integer port, String originalPath, String entry, boolean caseSensitivePath, ResourceType resourceType)
    {
      super();

      this.action =
          action;
      this.priority =
          priority;
      this.name =
          name;
      this.protocol =
          protocol;
      this.host =
          host != null ? host.toLowerCase() : host;
      this.port =
          port;
      this.originalPath =
          originalPath;
      this.entry =
          entry;
      this.caseSensitivePath =
          caseSensitivePath;
      this.matchesAnyPath =
          ANY_PATH.equals(originalPath);
      this.resourceType =
          resourceType;

      if (originalPath == null || this.matchesAnyPath)
      {
        // Requires no conversion
        this.caseCorrectedPath =
            originalPath;
      }
      else
      {
        this.caseCorrectedPath =
                caseSensitivePath ? this.originalPath : this.originalPath.toLowerCase();
      }
    }

    /**
     * @return the action
     */
    public Action getAction()
    {
      return action;
    }

    /**
     * @return the priority
     */
    public int getPriority()
    {
      return priority;
    }

    /**
     * @return the name
     */
    public String getName()
    {
      return name;
    }

    /**
     * @return the protocol
     */
    public String getProtocol()
    {
      return protocol;
    }

    /**
     * @return the host
     */
    public String getHost()
    {
      return host;
    }

    /**
     * @return the port
     */
    public Integer getPort()
    {
      return port;
    }

    /**
     * @return the path
     */
    public String getPath()
    {
      return originalPath;
    }

    /**
     * @return the path used for matching
     */
    public String getCaseCorrectedPath()
    {
      return caseCorrectedPath;
    }

    /**
     * @return the entry
     */
    public String getEntry()
    {
      return entry;
    }

    /**
     * @return the caseSensitivePath
     */
    public boolean isCaseSensitivePath()
    {
      return caseSensitivePath;
    }

    /**
     * @return the matchesAnyPath
     */
    public boolean isMatchesAnyPath()
    {
      return matchesAnyPath;
    }

    /**
     * @return the resourceType
     */
    public ResourceType getResourceType()
    {
      return resourceType;
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public String toString()
    {
      return "Rule<" + ((name != null && name.length() > 0) ? name : "anonymous") + "|" + priority + ">";
    }

  }

  /**
   * Defines the possible actions.
   */
  public static enum Action
  {
    /** Allow connection */
    ALLOW,
    /** Deny connection */
    DENY
    ;

    /**
     * Converts an enum type from another class by name if possible with no
     * exceptions. If fail, will return null.
     * 
     * @param e
     *          the enum
     * 
     * @return the matching enum or null
     */
    public static Action convert(Enum<?> e)
    {
      Action action =
        null;

      if (e != null)
      {
        try
        {
          action =
            valueOf(e.name());
        }
        catch (IllegalArgumentException ex)
        {
          // this conversion simply doesn't work
        }
      }

      return action;
    }

  }

  /**
   * Defines address types.
   */
  public static enum AddressType
  {
    /** a link local address */
    LINK_LOCAL,
    /** a private (including compatibility types) address */
    PRIVATE,
    /** a public IP */
    PUBLIC,
    /** a local address. */
    LOCAL
    ;

    /**
     * Converts an enum type from another class by name if possible with no
     * exceptions. If fail, will return null.
     * 
     * @param e
     *          the enum
     * 
     * @return the matching enum or null
     */
    public static AddressType convert(Enum<?> e)
    {
      AddressType addressType =
        null;

      if (e != null)
      {
        try
        {
          addressType =
            valueOf(e.name());
        }
        catch (IllegalArgumentException ex)
        {
          // this conversion simply doesn't work
        }
      }

      return addressType;
    }

  }

  public static void main(String arg)
  {
  }
}
