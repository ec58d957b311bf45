/*
 * Static facade with no state of its own. Most methods pass their arguments straight to
 * SystemUtil, UrlUtil, StringUtil, CollectionUtil, EnvironmentInfo or SecurityContext and return
 * the result unchanged.
 */
package com.dallator.pdfreactor.util;

import com.dallator.licensing.environment.EnvironmentInfo;
import com.dallator.security.SecurityContext;
import com.dallator.util.CollectionUtil;
import com.dallator.util.annotation.PublicApi;
import com.dallator.util.StringUtil;
import com.dallator.util.SystemUtil;
import com.dallator.util.url.UrlUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;

@PublicApi(keepMembers = true)
public class Toolkit {
    public static URL getCleanUrl(URL url) {
        return SecurityContext.trusted().getCleanURL(url);
    }

    /**
     * Unlike getCleanUrl, this skips SecurityContext and converts the URL's external form string.
     * A null url throws NullPointerException before the call is delegated, and URISyntaxException
     * passes through to the caller.
     */
    public static URI getCleanUri(URL url) throws URISyntaxException {
        return UrlUtil.toUri(url.toExternalForm());
    }

    public static String getHostName() {
        return SystemUtil.getHostName();
    }

    public static long getMaxMemory() {
        return SystemUtil.getMaxMemory();
    }

    public static String getOs() {
        return SystemUtil.getOs();
    }

    public static boolean isHeadless() {
        return SystemUtil.isHeadless();
    }

    public static String makeRelative(URL url, URL base) {
        return UrlUtil.makeRelative(url, base);
    }

    /**
     * The cast makes the call bind to an isEmpty that takes a CharSequence.
     */
    public static boolean isEmpty(String string) {
        return StringUtil.isEmpty((CharSequence) string);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return CollectionUtil.isEmpty(collection);
    }

    public static String getJavaVersion() {
        return SystemUtil.getJavaVersion();
    }

    public static int getEnvironmentCpuCores() {
        return EnvironmentInfo.getCpuCores();
    }

    public static String getTimeZone() {
        return SystemUtil.getTimeZone();
    }

    public static String getHostAddress() {
        return SystemUtil.getHostAddress();
    }

    public static boolean isWindows() {
        return SystemUtil.isWindows();
    }

    public static boolean isMac() {
        return SystemUtil.isMac();
    }

    public static boolean isLinux() {
        return SystemUtil.isLinux();
    }
}
