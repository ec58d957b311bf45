/*
 * Declares the read and write accessors through which conversion settings are queried and changed,
 * mixing nullable Boolean properties with primitive flags such as verbosity, multithreading and
 * encryption.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.useragent.UserAgent;
import com.dallator.security.StrictSecurityManager;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Accessors for the conversion settings.
 */
public interface RenderSettings {

    /**
     * The wrapper type lets an implementation represent an unset flag as null, so unboxing this
     * result into a boolean throws a NullPointerException when it is null.
     */
    Boolean getJavaScriptEnabled();

    void setJavaScriptEnabled(Boolean aBoolean);

    Boolean getDebugMode();

    void setLogEnabled(Boolean aBoolean);

    Boolean getCompressStreams();

    void setLandscape(Boolean aBoolean);

    Boolean getTaggedPdf();

    void setPrintBackground(Boolean aBoolean);

    Boolean getLogEnabled();

    void setDebugMode(Boolean aBoolean);

    void setTransparent(Boolean aBoolean);

    Boolean getEmbedFonts();

    void setImagesEnabled(Boolean aBoolean);

    Boolean getImagesEnabled();

    boolean isVerbose();

    void setStrictMode(Boolean aBoolean);

    Collection<String> getAllowedHosts();

    void setAllowedHosts(Collection<String> hosts);

    Collection<StrictSecurityManager.AddressType> getAddressTypes();

    void setAddressTypes(Collection<StrictSecurityManager.AddressType> addressTypes);

    List<StrictSecurityManager.Rule> getSecurityRules();

    void setSecurityRules(List<StrictSecurityManager.Rule> rules);

    void setUrlRewriteSettings(Configuration.UrlRewriteSettings newValue);

    Configuration.UrlRewriteSettings getUrlRewriteSettings();

    void setBaseUrl(String newBaseUrl);

    Configuration.NetworkSettings getNetworkSettings();

    void setNetworkSettings(Configuration.NetworkSettings newSettings);

    boolean isMultiThreaded();

    void setVerbose(boolean value);

    UserAgent getUserAgent();

    void setUserAgent(UserAgent newValue);

    String getBaseUrl();

    /**
     * Both feature accessors use EnumSet, so the set holds only DebugDump.DumpItem constants and
     * adding a null element fails.
     */
    EnumSet<DebugDump.DumpItem> getFeatures();

    void setFeatures(EnumSet<DebugDump.DumpItem> features);

    String getLocale();

    void setLocale(String locale);

    boolean isEncrypted();

    void setEncrypted(boolean encrypted);

    boolean isPrintBackgroundEnabled();

    /**
     * Overloads the Boolean setter above: a boolean argument, such as the literal true, binds
     * here, while a Boolean variable or a null literal binds to the wrapper version.
     */
    void setJavaScriptEnabled(boolean javaScriptEnabled);

    String getLicenseKey();

    boolean isObserveMissingResources();

    boolean isLinkValidation();

}
