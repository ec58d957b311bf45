/*
 * Navigator object holding identity values that the host sets and scripts read. Each setter
 * compares the new value with the current one through SystemToolkit.objectEquals. Only when they
 * differ does it store the value and fire a change event named after the property, carrying the
 * old and new values, so listeners registered through the base class see each real change once.
 * Every field starts null except userAgent, which starts empty. MIME types and plugins are always
 * empty arrays, and javaEnabled is always false.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.SystemToolkit;

import java.util.Locale;

public class NavigatorImpl extends AbstractBomObject
{
    public String getClassName()
    {
        return "Navigator";
    }


    private String appCodeName;

    /**
     * The old value is captured before assignment so the event can carry it. Firing after
     * assignment means a listener that calls the getter sees the new value.
     */
    public void setAppCodeName(final String appCodeName)
    {
        if (!SystemToolkit.objectEquals(appCodeName, this.appCodeName)) {
            final String oldAppCodeName = this.appCodeName;
            this.appCodeName = appCodeName;
            firePropertyChangeEvent("appCodeName", oldAppCodeName, appCodeName);
        }
    }

    public String getAppCodeName()
    {
        return appCodeName;
    }

    private String appName;

    public void setAppName(final String appName)
    {
        if (!SystemToolkit.objectEquals(appName, this.appName)) {
            final String oldAppName = this.appName;
            this.appName = appName;
            firePropertyChangeEvent("appName", oldAppName, appName);
        }
    }

    public String getAppName()
    {
        return appName;
    }

    private String appVersion;

    public void setAppVersion(final String appVersion)
    {
        if (!SystemToolkit.objectEquals(appVersion, this.appVersion)) {
            final String oldAppVersion = this.appVersion;
            this.appVersion = appVersion;
            firePropertyChangeEvent("appVersion", oldAppVersion, appVersion);
        }
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    /**
     * Held as a Locale, so change events for this property carry Locale values, not strings.
     */
    private Locale language;

    public void setLanguage(final Locale language)
    {
        if (!SystemToolkit.objectEquals(language, this.language)) {
            final Locale oldLanguage = this.language;
            this.language = language;
            firePropertyChangeEvent("language", oldLanguage, language);
        }
    }

    public Locale getLanguage()
    {
        return language;
    }

    private String platform;

    public void setPlatform(final String platform)
    {
        if (!SystemToolkit.objectEquals(platform, this.platform)) {
            final String oldPlatform = this.platform;
            this.platform = platform;
            firePropertyChangeEvent("platform", oldPlatform, platform);
        }
    }

    public String getPlatform()
    {
        return platform;
    }

    /**
     * Starts as an empty string rather than null. The first set to a non-empty value therefore
     * fires with an empty old value.
     */
    private String userAgent = "";

    public void setUserAgent(final String userAgent)
    {
        if (!SystemToolkit.objectEquals(userAgent, this.userAgent)) {
            final String oldUserAgent = this.userAgent;
            this.userAgent = userAgent;
            firePropertyChangeEvent("userAgent", oldUserAgent, userAgent);
        }
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    /**
     * Each call allocates a new zero-length array.
     */
    public Object[] getMimeTypes()
    {
        return new Object[0];
    }

    public Object[] getPlugins()
    {
        return new Object[0];
    }

    public boolean javaEnabled()
    {
        return false;
    }
}
