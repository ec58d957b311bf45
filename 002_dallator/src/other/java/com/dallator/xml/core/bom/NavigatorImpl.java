/*
 * Navigator with settable identification values in place of the fixed ones of NavigatorImplConv.
 * All values start empty and the locale starts null. Each setter compares the new value with
 * ObjectUtils.isEqual, then assigns it and fires a property change only on a real change. Language
 * and locale are kept in step: setLanguage parses the id into a locale, and setLocale turns the
 * locale back into a tag. Because getLanguage is overridden, the language the parent computed from
 * the view is not what callers see here.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.LocaleUtil;
import com.dallator.util.ObjectUtils;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.util.Locale;

/**
 * Implementation of the navigator browser object model object.
 */
public class NavigatorImpl extends NavigatorImplConv {

  private String appCodeName;
  private String appName;
  private String appVersion;
  private String platform;
  private String userAgent;
  private Locale locale;
  private String language2;

  public NavigatorImpl(ComputedStyleView view) {
    // The parent still derives its language from the view, but getLanguage below returns
    // language2, which starts empty.
    super(view);
    this.appCodeName = "";
    this.appName = "";
    this.appVersion = "";
    this.platform = "";
    this.userAgent = "";
    this.locale = null;
    this.language2 = "";
  }

  public void setAppCodeName(String appCodeName) {
    if(!ObjectUtils.isEqual(appCodeName, this.appCodeName)) {
      String oldAppCodeName = this.appCodeName;
      this.appCodeName = appCodeName;
      firePropertyChange("appCodeName", oldAppCodeName, appCodeName);
    }
  }

  public String getAppCodeName() {
    return appCodeName;
  }

  public void setAppName(String appName) {
    if(!ObjectUtils.isEqual(appName, this.appName)) {
      String oldAppName = this.appName;
      this.appName = appName;
      firePropertyChange("appName", oldAppName, appName);
    }
  }

  public String getAppName() {
    return appName;
  }

  public void setAppVersion(String appVersion) {
    if(!ObjectUtils.isEqual(appVersion, this.appVersion)) {
      String oldAppVersion = this.appVersion;
      this.appVersion = appVersion;
      firePropertyChange("appVersion", oldAppVersion, appVersion);
    }
  }

  public String getAppVersion() {
    return appVersion;
  }

  /**
   * Calls setLocale after firing. setLocale calls back into setLanguage, and the recursion stops
   * once the round trip through parseLocale and toTag gives a value equal to the stored one,
   * because equal values return early.
   */
  public void setLanguage(String id) {
    if(!ObjectUtils.isEqual(id, language2)) {
      String oldID = language2;
      language2 = id;
      firePropertyChange("language", oldID, id);
      setLocale(LocaleUtil.parseLocale(language2));
    }
  }

  public  String getLanguage() {
    return language2;
  }

  /**
   * The counterpart of setLanguage. A changed locale is stored and announced, and then its tag is
   * pushed to setLanguage, which returns at once if the tag matches language2.
   */
  public void setLocale(Locale newLocale) {
    if(!ObjectUtils.isEqual(newLocale, locale)) {
      Locale oldLocale = locale;
      locale = newLocale;
      firePropertyChange("locale", oldLocale, newLocale);
      setLanguage(LocaleUtil.toTag(locale));
    }
  }

  public Locale getLocale() {
    return locale;
  }

  public void setPlatform(String platform) {
    if(!ObjectUtils.isEqual(platform, this.platform)) {
      String oldPlatform = this.platform;
      this.platform = platform;
      firePropertyChange("platform", oldPlatform, platform);
    }
  }

  public String getPlatform() {
    return platform;
  }

  public void setUserAgent(String userAgent) {
    if(!ObjectUtils.isEqual(userAgent, this.userAgent)) {
      String oldUserAgent = this.userAgent;
      this.userAgent = userAgent;
      firePropertyChange("userAgent", oldUserAgent, userAgent);
    }
  }

  public String getUserAgent() {
    return userAgent;
  }
}
