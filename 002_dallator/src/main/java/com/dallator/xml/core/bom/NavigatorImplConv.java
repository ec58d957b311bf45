/*
 * Browser navigator object that gives fixed identification strings, an empty plugin list and fixed
 * online, cookie and MIME type answers. Only the language depends on the view, and it is worked
 * out once in the constructor.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.LocaleUtil;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.bom.script.wrapper.EmptyNamedArrayObject;
import com.dallator.xml.core.model.style.ComputedStyleView;

/**
 * Implementation of the navigator browser object model object.
 */
public class NavigatorImplConv extends AbstractBomObject {

  /**
   * The same empty plugin array is returned on every call.
   */
  private final EmptyNamedArrayObject.EmptyNamedArray plugins = new EmptyNamedArrayObject.EmptyNamedArray();
  private final String language;

  public NavigatorImplConv(ComputedStyleView view) {
    // The language is the first non-empty entry among the text LocaleUtil extracts from the view
    // and "en-US", with "en-US" used as the fallback.
    language = StringUtils.firstNonEmpty(false, new String[] { LocaleUtil.extractText(view), "en-US" });
  }

  public String getAppCodeName() {
    return "Mozilla";
  }

  public String getAppName() {
    return "Netscape";
  }

  public String getAppVersion() {
    return "5.0 (Windows)";
  }

  public boolean getCookieEnabled() {
    return false;
  }

  public String javaEnabled() {
    return "";
  }

  public boolean getMimeTypes() {
    return false;
  }

  public boolean getOnLine() {
    return true;
  }

  public String getPlatform() {
    return "Win32";
  }

  public EmptyNamedArrayObject.EmptyNamedArray getPlugins() {
    return plugins;
  }

  public String getUserAgent() {
    return "Mozilla/5.0 (Windows NT)";
  }

  public String getLanguage() {
    return language;
  }

  public String getProduct() {
    return "Gecko";
  }

  public String getProductSub() {
    return "";
  }

  public String getVendor() {
    return "Example Vendor";
  }

  public String getVendorSub() {
    return "";
  }
}
