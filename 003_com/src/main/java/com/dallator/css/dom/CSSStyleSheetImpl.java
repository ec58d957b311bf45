package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.event.StyleChangeListener;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.dom.css.CSSImportRule;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.w3c.dom.stylesheets.MediaList;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.proto.ProtoCSSStyleSheet;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * An implementation of a CSS Object Model object conforming to
 * <ul>
 *   <li>Document Object Model (DOM) Level 2 Style Specification, Version 1.0, W3C Recommendation 13 November, 2000
 * </ul>
 *
 */
public class CSSStyleSheetImpl extends AbstractCSSNode implements CSSObject, CSSStyleSheet, Serializable, ProtoCSSStyleSheet {

  private static final long SERIAL_VERSION_UID_UNUSED = -3078409805610554681L;

  private static final String ALTERNATE = "alternate";
  private static final String HREF = "href";
  private static final String TITLE = "title";
  private static final String MEDIA = "media";
  private static final String OWNER_RULE = "ownerRule";
  private static final String OWNER_NODE = "ownerNode";

  private static final String READ_ONLY = "readOnly";

  private CssParser cssomParser = null;
  private Node ownerNode = null;
  private String href = null;

  private String title = null;
  private MediaListImpl media = new MediaListImpl();
  private boolean sealed = false;
  private boolean readOnly = false;

  private boolean alternate;

  private CSSStyleSheetImpl parentStyleSheet = null;
  private CSSRule ownerRule = null;
  private CSSRuleListImpl cssRules = new CSSRuleListImpl();

  /**
   * The constructor for the css object model.
   */
  public CSSStyleSheetImpl() {
    // Links the initial empty rule list back to this sheet; setCssRules repeats this for every
    // list that replaces it.
    cssRules.setParent(this);
  }

  /**
   * The constructor for the css object model.
   *
   * @param title title of the style sheet
   * @param media media list of the style sheet (see also {@link #setMedia(String)}
   * @see #setMedia(String)
   */
  public CSSStyleSheetImpl(String title, String media) {
    this();
    this.title = title;
    // setMedia leaves the media list empty when media is null or shorter than two characters.
    setMedia(media);
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public String getHref() {
    return href;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public MediaList getMedia() {
    return media;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public Node getOwnerNode() {
    return ownerNode;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public StyleSheet getParentStyleSheet() {
    return parentStyleSheet;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public String getTitle() {
    return title;
  }

  /** 
   * Always "text/css".
   * 
   * @see com.dallator.w3c.dom.stylesheets.StyleSheet#getType()
   */
  @Override
  public final String getType() {
    return "text/css";
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public CSSRule getOwnerRule() {
    return ownerRule;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public CSSRuleList getCssRules() {
    return cssRules;
  }


  /**
   * Same as {@link #getCssRules()}.
   */
  @Deprecated
  public CSSRuleList getRules() {
    return getCssRules();
  }

  /**
   * Replaces the whole rule list and makes this sheet its parent. No event is fired here, so
   * callers such as setCssText fire their own.
   */
  protected void setCssRules(CSSRuleListImpl cssRules) {
    this.cssRules = cssRules;
    this.cssRules.setParent(this);
  }

  public void setCSSOMParser(CssParser cssomParser) {
    this.cssomParser = cssomParser;
  }

  /**
   * Returns the parser of the parent style sheet if there is one, otherwise the parser of this
   * style sheet, which is created on first use.
   *
   * @return the parser to use
   */
  protected CssParser getCssomParser() {
    CssParser parser = null;
    // The parent creates a parser when it has none, so a sheet with a parent always uses the
    // topmost sheet's parser. Its own setCSSOMParser value has no effect while a parent is set.
    if (parentStyleSheet != null) {
      parser = parentStyleSheet.getCssomParser();
    }
    if (parser == null) {
      if (cssomParser == null) {
        cssomParser = new CssParser();
      }
      parser = cssomParser;
    }
    return parser;
  }

  @Override
  void appendCssText(StringBuilder b) {
    cssRules.appendCssText(b);
  }

  /**
   * Replaces all rules with those parsed from cssText. The text is parsed into a separate sheet
   * whose rule list is then adopted, so a parse error leaves the current rules in place.
   */
  public void setCssText(String cssText) {

    if (isReadOnly()) {
        throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR, 2);
    }

    try {
      PositionedInputSource positionedInputSource = new PositionedInputSource();
      positionedInputSource.setText(cssText);

      CSSStyleSheetImpl stylesheet = (CSSStyleSheetImpl) getCssomParser().parseStyleSheet(positionedInputSource);

      // apply the extracted style rules as new sub-style-rules...
      setCssRules(stylesheet.cssRules);
      // Takes the character count from the parsed sheet, so offsets of the adopted rules are
      // checked against the text they came from.
      setInitialCharacterCount(stylesheet.getInitialCharacterCount());

      // ...and fire the change event
      fireEvent(new StyleChangeEvent(this, (short) 1, null));
    } catch (CSSException e) {
      // Parser and I/O failures are both reported as a DOM SYNTAX_ERR carrying the original
      // message.
      throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
    } catch (IOException e) {
      throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
    }
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public int insertRule(String rule, int index) throws DOMException {

    if (readOnly) {
      throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR, 2);
    }

    try {
      PositionedInputSource positionedInputSource = new PositionedInputSource();
      positionedInputSource.setText(rule);

      CSSRule toAdd = getCssomParser().parseRule(positionedInputSource, this);
      if (toAdd == null) {
        // (rule + "") turns a null rule into the text "null". Whitespace such as line breaks is
        // flattened to spaces to keep the message on one line.
        throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, "The rule \"" + (rule + "").replaceAll("\\s", " ") + "\" is invalid.");
      }

      // Placement checks run only when the list already holds rules. Inserting into an empty list
      // goes straight to insert, where the index is still checked.
      CSSRuleListImpl rules = (CSSRuleListImpl) getCssRules();
      if (rules.getLength() > 0) {
        int code = -1;
        // A charset rule (DOM type 2) may only go to index 0, and only if the first rule is not
        // already a charset rule.
        if (toAdd.getType() == 2) {
          if (index != 0) {
            code = 17;
          } else if (rules.item(0).getType() == 2) {
            code = 18;
          }
        } else if (toAdd.getType() == 3) {
          if (index <= rules.getLength()) {
            for (int i = 0; i < index; i++) {
              short rt = rules.item(i).getType();
              if (rt != 2 && rt != 3) {
                code = 19;
                break;
              }
            }
          }
        }

        if (code > -1) {
          throw new DOMExceptionImpl(DOMException.HIERARCHY_REQUEST_ERR, code);
        }
      }

      rules.insert(toAdd, index);

    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR, 1, e.getMessage());
    } catch (CSSException e) {
      throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
    } catch (IOException e) {
      throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
    }
    // Returns the requested index, which is where the new rule now sits.
    return index;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void deleteRule(int index) throws DOMException {
    if (readOnly) {
      throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR, 2);
    }

    try {
      CSSRuleListImpl rl = (CSSRuleListImpl) getCssRules();
      rl.delete(index);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR, 1, e.getMessage());
    }
  }

  @HideFromJs
  public boolean isReadOnly() {
    return readOnly;
  }

  @HideFromJs
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    // Fires on every call, also when the value is unchanged, and reports the old value as the
    // opposite of the new one.
    fireEvent(new StyleChangeEvent(this, READ_ONLY, !this.readOnly, this.readOnly));
  }

  /**
   * @param ownerNode the ownerNode to set
   */
  public void setOwnerNode(Node ownerNode) {
    Node oldNode = this.ownerNode;
    this.ownerNode = ownerNode;
    fireEvent(new StyleChangeEvent(this, OWNER_NODE, oldNode, this.ownerNode));
  }

  /**
   * @param parentStyleSheet the parentStyleSheet to set
   */
  public void setParentStyleSheet(CSSStyleSheetImpl parentStyleSheet) {
    this.parentStyleSheet = parentStyleSheet;
  }

  /**
   * @param href the href to set
   */
  public void setHref(String href) {
    String old = this.href;
    this.href = href;
    // The href also becomes the source identifier, but only while source info is enabled.
    if (isSourceInfoEnabled()) {
      getSourceInfo().setIdentifier(href);
    }
    fireEvent(new StyleChangeEvent(this, HREF, old, this.href));
  }

  /**
   * @param title the title to set
   */
  public void setTitle(String title) {
    String old = this.title;
    this.title = title;
    fireEvent(new StyleChangeEvent(this, TITLE, old, this.title));
  }

  public void setMedia(String mediaString) {
    String toStore = null;
    MediaListImpl oldMedia = media;
    // Null and strings shorter than two characters keep the current media, and the event then
    // carries null as the new value. The list is changed in place, so the event's old value is the
    // same object and already shows the new text.
    if (mediaString != null && mediaString.length() > 1) {
      media.setMediaText(mediaString);
      toStore = media.getMediaText();
    }
    fireEvent(new StyleChangeEvent(this, MEDIA, oldMedia, toStore));
  }

  /**
   * @param ownerRule the ownerRule to set
   */
  public void setOwnerRule(CSSRule ownerRule) {
    CSSRule old = this.ownerRule;
    this.ownerRule = ownerRule;
    fireEvent(new StyleChangeEvent(this, OWNER_RULE, old, this.ownerRule));
  }

  public final Map<String,String> getNamespacePrefixMap() {
    // A disabled sheet yields null here, not an empty map.
    return !getDisabled() ? cssRules.getNamespacePrefixMap() : null;
  }

  /**
   * Determines whether the stylesheet is an alternate style sheet.
   *
   * @return <code>true</code> if the stylesheet is alternate
   */
  public boolean isAlternate() {
    return alternate;
  }

  public void setAlternate(boolean alternate) {
    // Fires only on an actual change, which is why the old value can be given as the negation of
    // the new one.
    if (this.alternate != alternate) {
      this.alternate = alternate;
      fireEvent(new StyleChangeEvent(this, ALTERNATE, !this.alternate, this.alternate));
    }
  }

  // -- TREE --------------------------------------------------------------------------------------------

  /**
   * Returns the owning rule as parent.
   *
   * @see com.dallator.css.dom.CSSObject#getParent()
   */
  @Override
  public AbstractCSSNode getParent() {
    // Only a sheet owned by a rule, as with an import, has a parent in the CSS node tree. The
    // parent style sheet is not used for this.
    return ownerRule != null ? (AbstractCSSRule) ownerRule : null;
  }

  /**
   * Returns the rule list as the only child.
   */
  @Override
  public AbstractCSSNode getFirstChild() {
    return (AbstractCSSNode) getCssRules();
  }

  /**
   * Has only one child so it's first child is also the last one..
   *
   * @see com.dallator.css.dom.AbstractCSSNode#getLastChild()
   */
  @Override
  public AbstractCSSNode getLastChild() {
    return getFirstChild();
  }

  /**
   * Has no siblings because it is the only child.. stylesheets...
   *
   * @see com.dallator.css.dom.CSSObject#getNextSibling()
   */
  @Override
  public AbstractCSSNode getNextSibling() {
    return getParent() instanceof CSSImportRule ? null : null;
  }

  /**
   * Has no siblings because it is the only child.. stylesheets...
   *
   * @see com.dallator.css.dom.CSSObject#getPreviousSibling()
   */
  @Override
  public final AbstractCSSNode getPreviousSibling() {
    return getParent() instanceof CSSImportRule ? null : null;
  }

  /**
   * @see com.dallator.css.dom.CSSObject#getCSSOMType()
   */
  @Override
  public final int getCSSOMType() {
    return 1;
  }

  /**
   * @return the sealed
   */
  @HideFromJs
  public boolean isSealed() {
    return sealed;
  }

  /**
   * Seals this stylesheet... not changeable.
   */
  @HideFromJs
  public void seal() {
    // Sealing is one-way. In this class it only affects addStyleChangeListener; listeners added
    // earlier keep receiving events.
    this.sealed = true;
  }

  /**
   * Adds a {@link StyleChangeListener} if the CSS object is not sealed.
   *
   * @param listener a {@link StyleChangeListener} instance to add
   */
  @Override
  public void addStyleChangeListener(StyleChangeListener listener) {
    // Listeners offered to a sealed sheet are dropped without notice, including the forwarding
    // listener of a sheet list.
    if (!isSealed()) {
      super.addStyleChangeListener(listener);
    }
  }

  private boolean sourceInfoEnabled = false;

  @HideFromJs
  public void setSourceInfoEnabled(boolean sourceInfoEnabled) {
    this.sourceInfoEnabled = sourceInfoEnabled;
  }

  @Override
  @HideFromJs
  public boolean isSourceInfoEnabled() {
    return sourceInfoEnabled;
  }

  /**
   * This style sheet, when created by a parser can save the initial count of characters in the CSS data.
   * Each CSS object can then be checked for having been processed or not, because the character offset of
   * each CSS object can be checked to be in between the ranges <code>0</code> and <code>initialCharacterCount</code>.
   * The default value for the initial character count is -1. Only when &gt;-1 the count can be assumed to be valid.
   */
  private long initialCharacterCount = -1;

  @HideFromJs
  public long getInitialCharacterCount() {
    return initialCharacterCount;
  }

  @HideFromJs
  public void setInitialCharacterCount(long initialCharacterCount) {
    this.initialCharacterCount = initialCharacterCount;
  }

}
