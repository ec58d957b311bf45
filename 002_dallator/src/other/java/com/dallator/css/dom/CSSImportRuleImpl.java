package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.LocatorImpl;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * Default implementation of {@link CSSImportRule}.
 */
public class CSSImportRuleImpl extends AbstractEmbeddedCSSRule implements CSSImportRule, Serializable {

  private static final long SERIAL_VERSION = -7074793763692417742L;

  private CSSStyleSheetImpl styleSheet = null;
  private String href = null;
  /**
   * Once set, loadStyleSheet never tries again, so a broken or circular import is reported at most
   * once and then stays null.
   */
  private boolean loadFailed = false;

  /**
   * Creates a new <code>CSSImportRuleImpl</code>.
   * 
   * @param parentStyleSheet Its parent style sheet.
   * @param parentRule Its parent rule.
   * @param href This <code>CSSImportRule</code>'s <code>href</code>.
   * @param media This <code>CSSImportRule</code>'s <code>media</code>.
   */
  public CSSImportRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule, String href, MediaListImpl media) {
    super(parentStyleSheet, parentRule, media);
    this.href = href;
    // Loads eagerly; super must already have set parentStyleSheet, because resolveUrl walks up
    // from it.
    loadStyleSheet();
  }

  /**
   * Returns the rule's type.
   *
   * @return the rule's type.
   * @see org.w3c.dom.css.CSSRule#IMPORT_RULE
   */
  public short getType() {
    return IMPORT_RULE;
  }

  /**
   * Returns a CSS text serialization of this object.
   *
   * @param buffer This buffer the CSS text is output to.
   */
  void appendCssText(StringBuffer buffer) {
    buffer.append("@import url("); //$NON-NLS-1$
    buffer.append(getHref()).append(')');
    if (getMedia().getLength() > 0) {
      buffer.append(' ').append(getMedia().getMediaText());
    }
    buffer.append(';');
  }

  /**
   * Sets the CSS text for the rule.
   */
  public void setCssText(String cssText) throws DOMException {
    CSSImportRuleImpl tmp = (CSSImportRuleImpl) parseRule(cssText, 6);
    href = tmp.href;
    // tmp already loaded its sheet in its own constructor, so this returns that cached result and
    // does not parse the import a second time.
    styleSheet = tmp.loadStyleSheet();
    loadFailed = tmp.loadFailed;
    fireEvent(new StyleChangeEvent(this, (short) 1, null));
  }

  //-----------------------------------------------------------------------------------------------------
  // Implementation of CSSImportRule

  public String getHref() {
    return href;
  }

  CSSStyleSheetImpl loadStyleSheet() {
    // A null sheet with loadFailed false means nothing has been tried yet; both outcomes are
    // cached.
    if ((styleSheet == null) && !loadFailed) {
      CSSOMParser parser = getParser();
      try {
        // Resolve against the enclosing style sheets; null means the import is circular
        URL url = resolveUrl(href, parser.getUrlStreamHandler());
        if (url != null) {
          styleSheet = (CSSStyleSheetImpl) (parser.parseStyleSheet(new InputSource(url.toString())));
          styleSheet.setOwnerRule(this);
        } else {
          loadFailed = true;
        }
      } catch (Exception e) {
        // Any exception here (bad URL, I/O, parse error) leaves the sheet null and marks it
        // failed. The error is reported only if the parser has an error handler; otherwise it is
        // dropped.
        loadFailed = true;
        if (parser.getErrorHandler() != null) {
          parser.getErrorHandler().fatalError(new CSSParseException("Could not create imported stylesheet:" + e.getMessage(), new LocatorImpl(getHref(), -1, -1), e)); //$NON-NLS-1$
        }
      }
    }
    return styleSheet;
  }

  /**
   * Resolves href against the parent sheet's href, then climbs the ancestor sheets. If any
   * ancestor is the same file as the result, it returns null to break the cycle: a.css imports
   * b.css, which imports a.css, resolves to null.
   */
  private URL resolveUrl(String href, URLStreamHandler handler) throws MalformedURLException {
    CSSStyleSheetImpl nextSheet = parentStyleSheet;
    URL base =  getSheetBaseUrl(nextSheet, handler); 
    // With a null base, java.net.URL needs an absolute href; a relative one throws
    // MalformedURLException, and the caller turns that into a failed load.
    URL result = new URL(base, this.href, handler);

    while ((base == null) || !base.sameFile(result)) {
      nextSheet = (CSSStyleSheetImpl) nextSheet.getParentStyleSheet();
      if (nextSheet == null) {
        return result;
      }
      base =  getSheetBaseUrl(nextSheet, handler); 
    }
    return null;
  }

  private static final URL getSheetBaseUrl(CSSStyleSheetImpl styleSheet, URLStreamHandler handler) throws MalformedURLException {
    String href = styleSheet.getHref();
    // A sheet without an href gives a null base, so the loop in resolveUrl skips the sameFile test
    // for that level and moves on to its parent.
    return (href != null) ? new URL(null, href, handler) : null;
  }

  //-------------------------------------------------------------------------------------------------
  // Extensions to DOM spec
  //-------------------------------------------------------------------------------------------------

  /**
   * Returns the stylesheet associated with this rule.
   * 
   * @return the stylesheet associated with this rule.
   */
  public CSSStyleSheet getStyleSheet() {
    return loadStyleSheet();
  }

  /**
   * Return the associated CSSObject of this rule if any. If the rule's href cannot be resolved, or something
   * else went wrong, <code>null</code> is returned.
   * 
   * @return the associated CSSObject of this rule if any.
   */
  CSSObject getCSSObject() {
    return loadStyleSheet();
  }

  /**
   * Retrieve the first child.
   * 
   * @return the first child.
   * @see com.dallator.css.dom.AbstractCSSNode#getFirstChild()
   */
  public AbstractCSSNode getFirstChild() {
    AbstractCSSNode firstChild = super.getFirstChild();
    if (firstChild != null) {
      return firstChild;
    }
    // If there are no ordinary children, the imported sheet becomes the child, which can trigger
    // loading it.
    return (AbstractCSSNode) getStyleSheet();
  }
}
