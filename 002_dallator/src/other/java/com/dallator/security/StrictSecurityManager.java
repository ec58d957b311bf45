package com.dallator.security;

import com.dallator.util.ArrayUtil;
import com.dallator.util.Log;
import com.dallator.util.annotations.SecurityAware;
import com.dallator.util.exceptions.ConnectionSecurityException;
import com.dallator.util.PathMatcher;
import com.dallator.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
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
 * Security manager with configurable rules.
 * <h3>Default behavior</h3>
 * <ul>
 *     <li>file system access is not allowed, except below the specified <tt>base</tt> path.
 *     File system access can be allowed with the <tt>allowFileSystemAccess</tt> setting,
 *     then file system access is not limited to the <tt>base</tt> path</li>
 *     <li><i>public</i>, <i>private</i> and <i>local</i> addresses are allowed, <i>link local</i> addresses are
 *     denied</li>
 *     <li>only the <tt>http</tt>, <tt>https</tt> and <tt>data</tt> protocols are allowed</li>
 * </ul>
 * <h3>Limit access</h3>
 * <p>
 * Use the <tt>base</tt> setting to control the path of allowed files. A <tt>base</tt> path cannot point to the file
 * system root and may not have a <tt>jar</tt> protocol. <tt>base</tt> should reference a directory, not a file,
 * else the final path specification element is omitted.
 * </p>
 * <p>
 * By default, if a <tt>base</tt> path is provided, then any access within the directory specified by <tt>base</tt> is
 * allowed (except directory listing).
 * </p>
 */
@SecurityAware(enabled = true)
public final class StrictSecurityManager implements UrlConnectionSecurityManager {

    /**
     * Default setting for {@link #allowFileSystemAccess}.
     */
    private static final boolean DEFAULT_ALLOW_FILE_SYSTEM_ACCESS = false;

    /**
     * Default setting for {@link #allowSameBasePath}.
     */
    private static final boolean DEFAULT_ALLOW_SAME_BASE_PATH = true;

    /**
     * Default setting for {@link #allowRedirects}.
     */
    private static final boolean DEFAULT_ALLOW_REDIRECTS = true;

    /**
     * Default setting for {@link #allowedProtocols}.
     */
    private static final String[] DEFAULT_ALLOWED_PROTOCOLS = {"http", "https", "data"};

    /**
     * Default setting for {@link #allowedAddresses}.
     */
    private static final EnumSet<AddressType> DEFAULT_ALLOWED_ADDRESSES =
            EnumSet.of(AddressType.PUBLIC, AddressType.PRIVATE, AddressType.LOCAL);

    /**
     * Message if directory access is not allowed.
     */
    private final static String MESSAGE_IS_DIRECTORY = "Cannot access directories";

    /**
     * Message if file system access is not allowed.
     */
    private final static String MESSAGE_FILE_SYSTEM = "File system access is not allowed";

    /**
     * Message if a disallowed protocol is found.
     */
    private final static String MESSAGE_PROTOCOL = "Protocol '%s' is not allowed";

    /**
     * Message if a disallowed address is found.
     */
    private final static String MESSAGE_ADDRESS = "%s addresses are not allowed";

    /**
     * Message if normalization fails.
     */
    private final static String MESSAGE_NORMALIZE_ERR = "Could not vet URL '%s' due to exception %s";

    /**
     * Additional information to stop or warning message.
     */
    private final static String INFO_MESSAGE = "%s. Please refer to the manual on how to configure security settings.";

    /**
     * Prefix for stop or warning message.
     */
    private final static String RULE = "connection rule";

    /**
     * Constant for log message structure.
     */
    private final static String RULE_LOG_MESSAGE = "%s URL '%s' due to %s (Priority %s)";

    /**
     * Message for invalid rule.
     */
    private final static String RULE_INVALID =
            "Invalid %s: Missing required properties 'action' and 'protocol', 'host', 'port' or 'path'";

    /**
     * Protocol https.
     */
    private static final String PROTOCOL_HTTPS = "https";

    /**
     * Protocol http.
     */
    private static final String PROTOCOL_HTTP = "http";

    /**
     * Protocol file.
     */
    private static final String PROTOCOL_FILE = "file";

    /**
     * Protocol data.
     */
    private static final String PROTOCOL_DATA = "data";

    /**
     * Protocol jar.
     */
    private static final String PROTOCOL_JAR = "jar";

    /**
     * Type of a network address.
     */
    public enum AddressType {

        /**
         * Link local address, 169.254.\*.\*
         */
        LINK_LOCAL,

        /**
         * Private address, <ul>
         * <li>10.\*.\*.\*</li>
         * <li>172.16.0.0 \u2013 172.31.255.255</li>
         * <li>192.168.\*.\*</li>
         * </ul>
         */
        PRIVATE,

        /**
         * Public address, equals global address and is as such public and
         * reachable over the Internet.
         */
        PUBLIC,

        /**
         * Local address, <ul>
         * <li>127.\*.\*.\*</li>
         * <li>the wildcard address</li>
         * </ul>
         */
        LOCAL
    }

    /**
     * Action upon a rule match.
     */
    public enum Action {

        /**
         * Allow access to a resource.
         */
        ALLOW,

        /**
         * Deny access to a resource.
         */
        DENY
    }

    /**
     * A rule with a filter and an action.<br>
     * To be applied a rule needs an action and at least one property. An invalid rule is skipped and a warning is
     * logged when it is applied.
     */
    public static class Rule {

        /**
         * Matches any path.
         */
        private static final String ANY_PATH = "/**";

        /**
         * Action of the rule.
         */
        private final Action action;

        /**
         * Priority, high values first.
         */
        private final int priority;

        /**
         * Name of the rule.
         */
        private final String name;

        /**
         * Defines whether the path matcher is case sensitive.
         */
        private final boolean caseSensitivePath;

        /**
         * If {@link #ANY_PATH} has been specified.
         */
        private final boolean matchesAnyPath;

        /**
         * Possible protocol.
         */
        private final String protocol;

        /**
         * Possible host.
         */
        private final String host;

        /**
         * Possible port.
         */
        private final Integer port;

        /**
         * Possible path converted to the case sensitivity indicated by {@link #caseSensitivePath}.
         */
        private final String caseCorrectedPath;

        /**
         * Possible path as specified by the caller.
         */
        private final String originalPath;

        /**
         * Create a new rule.
         *
         * @param action            defines a rule to match
         * @param name              optional rule name or {@code null}
         * @param priority          higher priority rules are evaluated first
         * @param protocol          optional scheme to match, e.g. https
         * @param host              optional host to match, e.g. 127.0.0.1 or localhost
         * @param port              optional port to match, e.g. 10080
         * @param path              optional path to match, e.g. /**.gif
         * @param caseSensitivePath defines whether path matching is case sensitive
         */
        public Rule(Action action, String name, int priority,
                    String protocol, String host, Integer port, String path, boolean caseSensitivePath) {
            this.action = action;
            this.priority = priority;
            this.name = name;
            this.protocol = protocol;
            this.host = (host != null) ? host.toLowerCase() : host;
            this.port = port;
            this.originalPath = path;
            this.caseSensitivePath = caseSensitivePath;
            matchesAnyPath = ANY_PATH.equals(path);
            if (path == null || matchesAnyPath) {
                this.caseCorrectedPath = path;
            } else {
                this.caseCorrectedPath = caseSensitivePath ? originalPath : originalPath.toLowerCase();
            }
        }

        /**
         * Gets the action for this rule.
         *
         * @return the action
         */
        public Action getAction() {
            return action;
        }

        /**
         * Gets the priority of the rule.
         *
         * @return the rule priority
         */
        public int getPriority() {
            return priority;
        }

        /**
         * Gets the name of the rule.
         *
         * @return the name of the rule
         */
        public String getName() {
            return name;
        }

        /**
         * Gets the protocol, e.g. https.
         *
         * @return the protocol or {@code null}
         */
        public String getProtocol() {
            return protocol;
        }

        /**
         * Gets the host, e.g. localhost.
         *
         * @return the host or {@code null}
         */
        public String getHost() {
            return host;
        }

        /**
         * Gets the port, e.g. 10080.
         *
         * @return the port or {@code null}
         */
        public Integer getPort() {
            return port;
        }

        /**
         * Gets the path as configured, e.g. /**.html.
         *
         * @return the path or {@code null}
         */
        public String getPath() {
            return originalPath;
        }

        /**
         * Gets the case corrected path depending on {@link #caseSensitivePath}.
         *
         * @return the case corrected path
         */
        public String getCaseCorrectedPath() {
            return caseCorrectedPath;
        }

        /**
         * Indicates if the path is compared case sensitive.
         *
         * @return true if path should be compared case sensitive
         */
        public boolean isCaseSensitivePath() {
            return caseSensitivePath;
        }

        /**
         * Return if the path has been configured to match any path, e.g. /**.
         *
         * @return true if path has been configured to match any path, false if a specific path should be matched
         */
        public boolean isMatchesAnyPath() {
            return matchesAnyPath;
        }
    }

    /**
     * The instance of the log.
     */
    private final Log log;

    /**
     * The used agent for exception messages.
     */
    private final String agent;

    /**
     * Working path most efficient to test.<br>
     * Calculated based on the input parameters.
     */
    private final String workingPath;

    /**
     * If {@link #workingPath} has the protocol http.
     */
    private final boolean http;

    /**
     * Allow file system access if true.
     */
    private final boolean allowFileSystemAccess;

    /**
     * Allow URL within {@link #workingPath} if true.
     */
    private final boolean allowSameBasePath;

    /**
     * Defines whether redirects from the source URL are possible.
     */
    private final boolean allowRedirects;

    /**
     * Allowed protocols, null for no restriction.
     */
    private final Set<String> allowedProtocols;

    /**
     * Allowed address types.
     */
    private final EnumSet<AddressType> allowedAddresses;

    /**
     * User defined extensions.<br>
     * The rules will be executed in order of their priority. Highest priority is evaluated first.
     */
    private final List<Rule> rules;

    /**
     * Defines if fine log messages are written.
     */
    private final boolean logMessages;

    /**
     * Path matcher.
     */
    private final PathMatcher pathMatcher = new PathMatcher("/");

    /**
     * Host matcher.
     */
    private final PathMatcher hostMatcher = new PathMatcher(".");

    /**
     * Constructor.
     *
     * @param agent              the name of this instance, to be used in exceptions
     * @param base               the base path, or {@code null}
     * @param system             the system path, or {@code null}
     * @param allowFileSystem    allow file system access (default: false)
     * @param allowSamePath      allow URL under same path (default: true)
     * @param allowRedirect      allow URL redirects (default: true)
     * @param allowedAddresses   the allowed addresses (default: {@link #DEFAULT_ALLOWED_ADDRESSES})
     * @param allowedProtocols   the allowed protocols (default: {@link #DEFAULT_ALLOWED_PROTOCOLS})
     * @param rules              rules
     * @param log                the instance to be used for logging
     */
    public StrictSecurityManager(String agent, String base, String system,
                                 Boolean allowFileSystem, Boolean allowSamePath, Boolean allowRedirect,
                                 Collection<AddressType> allowedAddresses, Collection<String> allowedProtocols,
                                 List<Rule> rules, Log log) {
        this.agent = agent;
        this.log = log;
        this.logMessages = log.isLogFine();
        this.allowFileSystemAccess = allowFileSystem != null ? allowFileSystem : DEFAULT_ALLOW_FILE_SYSTEM_ACCESS;
        this.allowSameBasePath = allowSamePath != null ? allowSamePath : DEFAULT_ALLOW_SAME_BASE_PATH;
        this.allowRedirects = allowRedirect != null ? allowRedirect : DEFAULT_ALLOW_REDIRECTS;
        this.allowedAddresses =
                !ArrayUtil.isEmpty(allowedAddresses) ? createEnumSet(allowedAddresses) : DEFAULT_ALLOWED_ADDRESSES;
        this.allowedProtocols =
                !ArrayUtil.isEmpty(allowedProtocols) ? createSet(allowedProtocols) : createSet(DEFAULT_ALLOWED_PROTOCOLS);
        this.rules = !ArrayUtil.isEmpty(rules) ? rules : null;
        if (this.rules != null) {
            Comparator<Rule> rulePriorityComparator = new Comparator<Rule>() {
                @Override
                public final int compare(Rule r1, Rule r2) {
                    return r2.getPriority() - r1.getPriority();
                }
            };
            Collections.sort(this.rules, rulePriorityComparator);
        }
        URL basePath = null;
        String errInfo = null;
        if (allowSameBasePath && (base != null || system != null)) {
            try {
                if (base != null && system == null) {
                    system = base;
                }
                URL url = SecurityContext.trusted().newURL(base, system);
                if (PROTOCOL_JAR.equals(url.getProtocol())) {
                    errInfo = "must not be JAR URL";
                } else {
                    basePath = normalizeUrl(url);
                    boolean appendSlash = !basePath.getPath().endsWith("/");
                    if (PROTOCOL_FILE.equals(basePath.getProtocol())) {
                        File dir = new File(basePath.toURI());
                        if (dir.getParentFile() == null ||
                                (dir.getParentFile().getParentFile() == null && appendSlash)) {
                            errInfo = "must not be file system root";
                            basePath = null;
                        }
                    }
                    if (basePath != null) {
                        if (appendSlash && (StringUtil.isEmpty(basePath.getPath()) || basePath.getPath().equals("/"))) {
                            appendSlash = false;
                        }
                        if (appendSlash) {
                            basePath = SecurityContext.trusted().newURL(basePath.toExternalForm().substring(0,
                                    basePath.toExternalForm().lastIndexOf("/") + 1));
                        }
                        basePath = normalizeUrl(basePath);
                    }
                }
            } catch (MalformedURLException | URISyntaxException e) {
                errInfo = StringUtil.describe(e) + " | " + e.getMessage();
                basePath = null;
            }
        }
        String path = null;
        if (basePath != null) {
            path = basePath.toExternalForm();
            if (!path.endsWith("/")) {
                path += "/";
            }
        }
        this.workingPath = !StringUtil.isEmpty(path) ? path : null;
        this.http = basePath != null && PROTOCOL_HTTP.equals(basePath.getProtocol());

        if (this.workingPath != null || this.allowSameBasePath) {
            StringBuilder msg = new StringBuilder(128);
            msg.append("Security base path: ");
            if (workingPath != null) {
                msg.append(workingPath);
            } else {
                msg.append("none");
            }
            if (errInfo != null) {
                msg.append(" (");
                msg.append(errInfo);
                msg.append(")");
            }
            log.fine(msg.toString(), true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enforceUrlCreationSecurity(URL url) throws ConnectionSecurityException {
        // no check before the connection is made
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enforceUrlConnectionSecurity(URLConnection conn) throws ConnectionSecurityException {
        enforceSecurityInternal(conn);
    }

    @Override
    public boolean isAllowRedirects() {
        return allowRedirects;
    }

    /**
     * Create a message for logging of rule matches.
     *
     * @param url  the url that is probably subject of the rule match
     * @param rule the rule that was matched to create the error message
     * @return     a short description of the rule
     */
    private String createMessage(URL url, Rule rule) {
        String prefix = StringUtil.isEmpty(rule.getName()) ? "anonymous " + RULE : RULE + " '" + rule.getName() + "'";
        String message = null;
        if (url != null) {
            message = String.format(RULE_LOG_MESSAGE, rule.getAction(), url, prefix, rule.getPriority());
        } else {
            message = String.format(RULE_INVALID, prefix);
        }
        return message;
    }

    /**
     * Implementation of security enforcement.<br>
     * Throws a security exception if URL connection violates rules.
     *
     * @param conn the URL connection to vet
     * @throws ConnectionSecurityException security error whereas the URL may be illegal
     */
    private void enforceSecurityInternal(URLConnection conn) throws ConnectionSecurityException {
        URL url = conn.getURL();
        String urlProtocol = url.getProtocol().toLowerCase();
        String urlHost = url.getHost();
        if (PROTOCOL_DATA.equals(urlProtocol)) {
            if (allowedProtocols == null || allowedProtocols.contains(urlProtocol)) {
                return;
            }
            throw createException(String.format(MESSAGE_PROTOCOL, urlProtocol));
        }
        // Normalize to avoid confusion with ../ and such
        URL normUrl;
        try {
            normUrl = normalizeUrl(url);
        } catch (MalformedURLException e) {
            throw createException(
                    String.format(MESSAGE_NORMALIZE_ERR, url.toExternalForm(), e.getMessage()));
        }

        // User defined filter
        if (rules != null) {
            for (Rule rule : rules) {
                if (rule.getAction() == null ||
                        (rule.getHost() == null && rule.getProtocol() == null && rule.getPort() == null &&
                                rule.getPath() == null)) {
                    String message = createMessage(null, rule); // Cache text
                    log.warningNonRepeating(message, message, true);

                    continue;
                }
                // If rule matches check applicability and/or action
                boolean match;
                match = rule.getProtocol() == null || normUrl.getProtocol().equalsIgnoreCase(rule.getProtocol());
                if (match) {
                    match = rule.getHost() == null || hostMatcher.match(rule.getHost(), normUrl.getHost().toLowerCase());
                }
                if (match) {
                    match = rule.getPort() == null || (normUrl.getPort() == rule.getPort().intValue()) ||
                            (normUrl.getPort() == -1 && rule.getPort().intValue() == normUrl.getDefaultPort()) ||
                            (rule.getPort().intValue() == -1 && normUrl.getPort() == normUrl.getDefaultPort());
                }
                if (match) {
                    match = rule.getPath() == null || rule.isMatchesAnyPath() ||
                            pathMatcher.match(rule.getCaseCorrectedPath(),
                                    rule.isCaseSensitivePath() ? normUrl.getPath() : normUrl.getPath().toLowerCase());
                }
                if (match) {
                    String message = null;
                    if (logMessages) {
                        message = createMessage(url, rule); // Cache text
                        log.fine(message);
                    }
                    switch (rule.getAction()) {
                        case ALLOW: // Allow behind security barrier
                            return;
                        case DENY: // Stop here
                            if (message == null) {
                                message = createMessage(url, rule); // Cache text
                            }
                            throw createException(message);
                    }
                }
            }
        }

        if (PROTOCOL_FILE.equals(urlProtocol)) {
            File f = SecurityContext.trusted().newFile(url); // no security pre-check
            if (f != null && f.isDirectory()) {
                // Never allow directory browsing
                throw createException(MESSAGE_IS_DIRECTORY);
            }
        }

        // Within base-path?
        if (allowSameBasePath && workingPath != null && normUrl != null) {
            if (isInWorkingPath(normUrl.toExternalForm())) {
                return;
            }
        }

        // Protocol accessible?
        if (!PROTOCOL_FILE.equals(urlProtocol) && allowedProtocols != null &&
                !allowedProtocols.contains(urlProtocol)) {
            throw createException(String.format(MESSAGE_PROTOCOL, urlProtocol));
        }

        // Check the protocol of the JAR file URL
        if (conn instanceof JarURLConnection) {
            JarURLConnection jarConn = (JarURLConnection) conn;
            url = jarConn.getJarFileURL();
            urlProtocol = url.getProtocol();
            urlHost = url.getHost();
            // Allowed protocol jar resource?
            if (allowedProtocols != null &&
                    !allowedProtocols.contains(urlProtocol)) {
                throw createException(String.format(MESSAGE_PROTOCOL, urlProtocol));
            }
        }

        // File system access
        if (PROTOCOL_FILE.equals(urlProtocol)) {
            if (allowFileSystemAccess) {
                return; // Allowed by configuration
            } else {
                // Outside base path, forbidden
                throw createException(MESSAGE_FILE_SYSTEM);
            }
        }

        // Address private, local?
        if (allowedAddresses != null && !StringUtil.isEmpty(urlHost)
                && allowedAddresses.size() < AddressType.values().length) {
            try {
                InetAddress address = InetAddress.getByName(urlHost);
                AddressType type = null;
                if (isPrivate(address)) {
                    type = AddressType.PRIVATE;
                } else if (isLocal(address)) {
                    type = AddressType.LOCAL;
                } else if (isPublic(address)) {
                    type = AddressType.PUBLIC;
                } else if (isProtected(address)) {
                    type = AddressType.LINK_LOCAL;
                }
                if (!allowedAddresses.contains(type)) {
                    throw createException(String.format(MESSAGE_ADDRESS, toString(type)));
                }
            } catch (UnknownHostException e) {
                // host cannot be resolved, no address check
            } catch (SecurityException e) {
                // host cannot be resolved, no address check
            }
        }
    }

    /**
     * Create an exception with the right message appended.
     *
     * @param message the message that is preceding the help information
     * @return the exception to be thrown
     */
    private ConnectionSecurityException createException(String message) {
        return new ConnectionSecurityException(agent, String.format(INFO_MESSAGE, message));
    }

    /**
     * Get a nicer name of the address type.
     *
     * @param type the enum type
     * @return a nicer name
     */
    private String toString(AddressType type) {
        return type.toString().substring(0, 1) + type.toString().substring(1).toLowerCase();
    }

    /**
     * Return true if address is local region.
     */
    private boolean isPrivate(InetAddress address) {
        return address.isSiteLocalAddress();
    }

    /**
     * Return true if address is link local.
     */
    private boolean isProtected(InetAddress address) {
        return address.isLinkLocalAddress();
    }

    /**
     * Return true if address is local to the machine.
     */
    private boolean isLocal(InetAddress address) {
        return address.isLoopbackAddress() ||
                address.isAnyLocalAddress();
    }

    /**
     * Return true if address is public region.
     */
    private boolean isPublic(InetAddress address) {
        return !isLocal(address) && !isPrivate(address) && !isProtected(address);
    }

    /**
     * If URL is within the {@link #workingPath}.
     *
     * @param url the url to test
     * @return true if matched
     */
    private boolean isInWorkingPath(String url) {
        return url.startsWith(workingPath) || (http && url.startsWith(PROTOCOL_HTTPS + workingPath.substring(PROTOCOL_HTTP.length())));
    }

    /**
     * Create a typed set.
     *
     * @param col the collection to turn into a set
     * @return a typed set of enum elements out of given collection
     */
    private static EnumSet<AddressType> createEnumSet(Collection<AddressType> col) {
        EnumSet<AddressType> enumSet = EnumSet.noneOf(AddressType.class);
        if (col != null) {
            for (AddressType type : col) {
                if (type != null) {
                    enumSet.add(type);
                }
            }
        }
        return enumSet;
    }

    /**
     * Create a typed set.
     *
     * @param array the array to turn into a set
     * @return a set out of the given array
     */
    private static Set<String> createSet(String[] array) {
        return array != null ? createSet(Arrays.asList(array)) : null;
    }

    /**
     * Create a typed set.
     *
     * @param col the collection to turn into a set
     * @return a set out of the given collection
     */
    private static Set<String> createSet(Collection<String> col) {
        return col != null ? new HashSet<String>(col) : null;
    }

    /**
     * Normalize a URL for checking against the base path.
     *
     * @param url the url to normalize
     * @return normalized URL
     * @throws MalformedURLException malformed URL
     */
    private static URL normalizeUrl(URL url) throws MalformedURLException {
        try {
            if (!PROTOCOL_JAR.equals(url.getProtocol())) {
                String toClean = SecurityContext.trusted().getCleanURI(url.toExternalForm()).normalize().toString();
                String surl = SecurityContext.inert().newURL(toClean).toExternalForm();
                return SecurityContext.inert().newURL(surl);
            } else {
                // Normalize the URL of the JAR file
                try {
                    URL jarUrl = ((JarURLConnection) url.openConnection()).getJarFileURL();
                    return SecurityContext.inert().newURL(url.getProtocol(), url.getHost(), url.getPort(),
                            normalizeUrl(jarUrl).toExternalForm());
                } catch (IOException e) {
                    throw new MalformedURLException(e.getMessage());
                }
            }
        } catch (URISyntaxException e) {
            throw new MalformedURLException(StringUtil.describe(e) + " | " + e.getMessage());
        }
    }
}
