package com.dallator.css.rule;

import com.dallator.css.common.CssObjectUtils;
import com.dallator.css.common.CssParserOptions;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.css.parser2.CssParserFactory;
import com.dallator.css.rule.event.StyleChangeEvent;
import com.dallator.css.rule.event.StyleChangeListener;
import com.dallator.css.serialize.CssSerializable;
import com.dallator.css.serialize.CssWriter;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.SACMediaList;
import com.dallator.w3c.dom.css.CSSImportRule;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.w3c.dom.stylesheets.MediaList;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * A CSS style sheet whose rule list is created lazily. Its parser factory comes from the top-most
 * parent sheet, if there is one.
 */
public class StyleSheetImpl extends StyleNode implements CSSStyleSheet, CssSerializable, Serializable {

    // ---------------------------------------------------------------------------
    // Constants.
    // ---------------------------------------------------------------------------

    /** serial version. */
    private static final long SERIAL_VERSION = -2300541300646796363L;

    // ---------------------------------------------------------------------------
    // Members.
    // ---------------------------------------------------------------------------

    /** The owner node */
    private Node ownerNode;

    /** The parent style sheet. */
    private StyleSheetImpl parentStyleSheet;

    /** The href/URI where the style sheet comes from. */
    private String href;

    /** The title of the sheet. */
    private String title;

    /** The media list. */
    private MediaList media;

    /** The owner rule. */
    private CSSRule ownerRule;

    /** The read only attribute. */
    private boolean readOnly;

    /** The rules of the style sheet. */
    private RuleList cssRules;

    /** The base URI for resolving sub-resources. */
    private String baseUri;

    /** Whether listeners will be blocked. */
    private boolean listenersBlocked = false;

    /** flags a style sheet as locked. */
    private boolean locked = false;

    /**
     * The version of this style sheet.
     */
    private long version = -1;

    /** The parser factory to use. If <code>null</code>, a default factory is created. */
    private CssParserFactory parserFactory = null;

    // ---------------------------------------------------------------------------
    // Public methods.
    // ---------------------------------------------------------------------------

    /**
     * Sets the media list.
     * @param media
     *            the media to set
     */
    public void setMedia(MediaList media) {
	this.media = media;
    }

    /**
     * @return the baseUri. May be <code>null</code>.
     */
    private String getBaseUri() {
	return this.baseUri;
    }

    /**
     * @param baseUri
     *            the baseUri to set
     */
    public void setBaseUri(String baseUri) {
	this.baseUri = baseUri;
    }

    /**
     * Returns always <code>text/css</code>.
     * @return the type
     */
    @Override
    public String getType() {
	return "text/css"; //$NON-NLS-1$
    }

    /**
     * @return the ownerNode
     */
    @Override
    public Node getOwnerNode() {
	return this.ownerNode;
    }

    /**
     * @return the parentStyleSheet
     */
    @Override
    public StyleSheet getParentStyleSheet() {
	return this.parentStyleSheet;
    }

    /**
     * @return the href
     */
    @Override
    public String getHref() {
	return this.href;
    }

    /**
     * @return the title
     */
    @Override
    public String getTitle() {
	return this.title;
    }

    /**
     * @return the media
     */
    @Override
    public MediaList getMedia() {
	return this.media;
    }

    /**
     * @return the ownerRule
     */
    @Override
    public CSSRule getOwnerRule() {
	return this.ownerRule;
    }

    /**
     * @return the cssRules
     */
    @Override
    public CSSRuleList getCssRules() {
	// The list is created on first access, so this getter never returns null. getRuleAt and
	// getRuleCount read the field directly and treat null as no rules.
	if (this.cssRules == null) {
	    this.cssRules = new RuleList();
	}
	return this.cssRules;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int insertRule(String rule, int index) throws DOMException {
	int result = -1;
	if (this.readOnly) {
	    throw new CssDomException(DOMException.NO_MODIFICATION_ALLOWED_ERR, CssErrorCode.READ_ONLY_STYLE_SHEET);
	} else {
	    try {
		InputSource source = new InputSource(new StringReader(rule));
		CssParserFactory parserFactory = getParserFactory();
		// The factory may belong to a parent sheet, so setting the sheet and options here also
		// changes it for that sheet's later parses.
		parserFactory.setStyleSheet(this);
		parserFactory.setOptions(CssParserOptions.INSERT_RULE);
		CSSRule aRule = parserFactory.parseRule(source);
		if (aRule == null) {
		    throw new CssDomException(DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR,
			    "Parsing rule '" + rule + "' failed."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// Check for @charset at the beginning and only one.
		if (getCssRules().getLength() > 0) {
		    CssErrorCode errorCode = null;
		    // @charset is allowed only at index 0, and only if rule 0 is not already @charset. For
		    // [@charset, @import], a charset inserted at 0 gives CHARSET_NOT_UNIQUE, and one
		    // inserted at 1 gives CHARSET_NOT_FIRST.
		    if (aRule.getType() == CSSRule.CHARSET_RULE) {
			if (index != 0) {
			    errorCode = CssErrorCode.CHARSET_NOT_FIRST;
			} else if (getCssRules().item(0).getType() == CSSRule.CHARSET_RULE) {
			    errorCode = CssErrorCode.CHARSET_NOT_UNIQUE;
			}
		    } else if (aRule.getType() == CSSRule.IMPORT_RULE) {

			// Check for imports.
			if (index <= getCssRules().getLength()) {
			    // Every rule before the target index must be @charset or @import. For [@charset,
			    // @import, p{}], an import at index 2 is accepted, but at index 3 it gives
			    // IMPORT_NOT_FIRST.
			    for (int i = 0; i < index; i++) {
				short type = getCssRules().item(i).getType();
				if (type != CSSRule.CHARSET_RULE && type != CSSRule.IMPORT_RULE) {
				    errorCode = CssErrorCode.IMPORT_NOT_FIRST;
				    break;
				}
			    }
			}
		    } else {

			// Check for imports.
			if (index <= getCssRules().getLength()) {
			    // No @charset or @import may come after the new rule. For [@charset, @import,
			    // p{}], inserting div{} at 1 gives INSERT_BEFORE_IMPORT, while at 2 it is
			    // accepted.
			    for (int i = index; i < getCssRules().getLength(); i++) {
				short type = getCssRules().item(i).getType();
				if (type == CSSRule.CHARSET_RULE || type == CSSRule.IMPORT_RULE) {
				    errorCode = CssErrorCode.INSERT_BEFORE_IMPORT;
				    break;
				}
			    }
			}
		    }

		    // Check error code.
		    if (errorCode != null) {
			throw new CssDomException(DOMException.HIERARCHY_REQUEST_ERR, errorCode);
		    }
		}

		// Insert rule.
		((RuleList) getCssRules()).insert(aRule, index);
		// The requested index is returned; it is where the rule now sits.
		result = index;
	    } catch (IndexOutOfBoundsException e) {
		// When the index exceeds the length, the checks above are skipped, and the rule list's
		// IndexOutOfBoundsException is reported as INDEX_SIZE_ERR.
		throw new CssDomException(DOMException.INDEX_SIZE_ERR, CssErrorCode.INDEX_OUT_OF_BOUNDS, e.getMessage());
	    } catch (CSSException cssException) {
		throw new CssDomException(DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, cssException.getMessage());
	    } catch (IOException e) {
		throw new CssDomException(DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage());
	    }
	}
	return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteRule(int index) throws DOMException {
	// The read-only check comes first. Index errors are mapped the same way as in insertRule.
	if (this.readOnly) {
	    throw new CssDomException(DOMException.NO_MODIFICATION_ALLOWED_ERR, CssErrorCode.READ_ONLY_STYLE_SHEET);
	} else {
	    try {
		((RuleList) getCssRules()).remove(index);
	    } catch (IndexOutOfBoundsException e) {
		throw new CssDomException(DOMException.INDEX_SIZE_ERR, CssErrorCode.INDEX_OUT_OF_BOUNDS, e.getMessage());
	    }
	}
    }

    /**
     * @return the readOnly
     */
    public boolean isReadOnly() {
	return this.readOnly;
    }

    /**
     * @param readOnly
     *            the readOnly to set
     */
    public void setReadOnly(boolean readOnly) {
	this.readOnly = readOnly;
    }

    /**
     * @param ownerNode
     *            the ownerNode to set
     */
    public void setOwnerNode(Node ownerNode) {
	this.ownerNode = ownerNode;
    }

    /**
     * @param parentStyleSheet
     *            the parentStyleSheet to set
     */
    public void setParentStyleSheet(StyleSheetImpl parentStyleSheet) {
	this.parentStyleSheet = parentStyleSheet;
    }

    /**
     * @param href
     *            the href to set
     */
    public void setHref(String href) {
	this.href = href;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
	this.title = title;
    }

    /**
     * Parses the media text and sets the resulting media list.
     * @param mediaText
     *            the media text to parse
     */
    public void setMediaText(String mediaText) {
	InputSource source = new InputSource(new StringReader(mediaText));
	// A read failure is ignored and leaves the current media list unchanged.
	try {
	    SACMediaList addMediaList = new CssParserFactory().parseMediaList(source);
	    this.media = new MediaListImpl2(addMediaList);
	} catch (IOException ioException) {
	    // ignore
	}
    }

    /**
     * @param ownerRule
     *            the ownerRule to set
     */
    public void setOwnerRule(CSSRule ownerRule) {
	this.ownerRule = ownerRule;
    }

    /**
     * @param cssRules
     *            the cssRules to set
     */
    public void setCssRules(RuleList cssRules) {
	this.cssRules = cssRules;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
	boolean result = false;

	if (this == obj) {
	    result = true;
	} else if (!(obj instanceof CSSStyleSheet)) {
	    result = false;
	} else {
	    CSSStyleSheet styleSheet = (CSSStyleSheet) obj;
	    // Any CSSStyleSheet implementation can compare equal. getCssRules creates an empty list if
	    // none exists, so a sheet with no list equals one with an empty list.
	    result = CssObjectUtils.equal(getCssRules(), styleSheet.getCssRules())
		    && isDisabled() == styleSheet.getDisabled() && CssObjectUtils.equal(getHref(), styleSheet.getHref())
		    && CssObjectUtils.equal(getMedia(), styleSheet.getMedia())
		    && CssObjectUtils.equal(getTitle(), styleSheet.getTitle());
	}
	return result;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
	int result = 17;
	result = CssObjectUtils.hash(result, getCssRules());
	result = CssObjectUtils.hash(result, this.isDisabled());
	result = CssObjectUtils.hash(result, this.href);
	result = CssObjectUtils.hash(result, this.media);
	result = CssObjectUtils.hash(result, this.title);
	return result;
    }

    /**
     * Writes the state of this style sheet to the given stream.
     * @param s
     *            the stream to write to
     * @throws IOException
     *             if writing fails
     */
    private void writeState(ObjectOutputStream s) throws IOException {
	// Field order must match readState exactly. The owner node, parent links, owner rule,
	// listeners, lock flag, version and parser factory are not written.
	s.writeObject(this.baseUri);
	s.writeObject(this.cssRules);
	s.writeBoolean(isDisabled());
	s.writeObject(this.href);
	s.writeObject(this.media);
	s.writeBoolean(this.readOnly);
	s.writeObject(this.title);
    }

    /**
     * Reads the state of this style sheet from the given stream.
     * @param s
     *            the stream to read from
     * @throws IOException
     *             if reading fails
     * @throws ClassNotFoundException
     *             if a class of a read object is not found
     */
    private void readState(ObjectInputStream s) throws IOException, ClassNotFoundException {
	// Fields are read in the same order as writeState.
	this.baseUri = (String) s.readObject();
	this.cssRules = (RuleList) s.readObject();
	if (this.cssRules != null) {
	    // Restored rules are pointed back at this sheet, so locking and parsing resolve through
	    // it.
	    for (int i = 0; i < this.cssRules.getLength(); i++) {
		CSSRule rule = this.cssRules.item(i);
		if (rule instanceof AbstractRule) {
		    ((AbstractRule) rule).setParentStyleSheet(this);
		}
	    }
	}
	// This goes through setDisabled, so restoring a disabled sheet fires a change event.
	setDisabled(s.readBoolean());
	this.href = (String) s.readObject();
	this.media = (MediaList) s.readObject();
	this.readOnly = s.readBoolean();
	this.title = (String) s.readObject();
    }

    /**
     * Replaces the import rules by media rules holding the imported rules.
     * @param deep
     *            whether imports of imported style sheets are resolved too
     * @throws DOMException
     *             if an import URI is invalid
     */
    public void resolveImports(boolean deep) throws DOMException {

	// Resolve imports.
	for (int i = 0; i < getCssRules().getLength(); i++) {

	    // Check for import.
	    CSSRule rule = getCssRules().item(i);
	    // Each import is replaced at the same index, so the loop simply moves on to i + 1. With
	    // deep false, imports inside the imported sheet stay as import rules within the media
	    // rule.
	    if (rule.getType() == CSSRule.IMPORT_RULE) {

		// Resolve the import.
		CSSImportRule importRule = (CSSImportRule) rule;
		// An invalid URI aborts the whole call with SYNTAX_ERR. A read failure leaves that import
		// rule in place and continues with the next rule.
		try {

		    // Parse the style sheet.
		    URI uri = getBaseUri() != null ? new URI(getBaseUri()).resolve(importRule.getHref())
			    : new URI(importRule.getHref());
		    // The imported sheet is parsed with this sheet's factory, so it shares the same
		    // settings.
		    StyleSheetImpl styleSheet = (StyleSheetImpl) getParserFactory().parseStyleSheet(
			    new InputSource(uri.toString()), null, uri.toString());
		    if (deep) {
			styleSheet.resolveImports(deep);
		    }

		    // Replace @import with media{}
		    MediaList mediaList = importRule.getMedia();
		    // An import without media gets "all", so the wrapping media rule applies everywhere.
		    // This appends to the import rule's own media list.
		    if (mediaList.getLength() == 0) {
			mediaList.appendMedium("all");
		    }
		    MediaRuleImpl mediaRule = new MediaRuleImpl(this, null, mediaList);
		    mediaRule.setRules((RuleList) styleSheet.getCssRules());
		    // Deleting and then inserting at the same index keeps the position. deleteRule fails
		    // on read-only sheets.
		    deleteRule(i);
		    ((RuleList) getCssRules()).insert(mediaRule, i);
		} catch (URISyntaxException use) {

		    // Convert to DOM exception.
		    throw new DOMException(DOMException.SYNTAX_ERR, use.getLocalizedMessage());
		} catch (IOException ioException) {
		    // ignore
		}
	    }
	}
    }

    /**
     * Tells whether listeners are blocked.
     * @return whether listeners are blocked.
     */
    @HideFromJs
    public boolean areListenersBlocked() {
	return this.listenersBlocked;
    }

    /**
     * Blocks the adding of further listeners.
     */
    @HideFromJs
    public void blockListeners() {
	// Blocking is one-way: nothing here resets the flag. Listeners added before blocking stay
	// registered.
	this.listenersBlocked = true;
    }

    /** {@inheritDoc} */
    @Override
    public void addStyleChangeListener(StyleChangeListener listener) {

	// Do not listen if blocked.
	if (!areListenersBlocked()) {
	    // When blocked, the listener is silently dropped.
	    super.addStyleChangeListener(listener);
	}
    }

    /**
     * Sets the locked flag.
     * @param locked
     *            the locked flag.
     */
    @HideFromJs
    public void setLocked(boolean locked) {
	this.locked = locked;
    }

    /** {@inheritDoc} */
    @Override
    @HideFromJs
    public boolean isLocked() {
	// This overrides the parent-chain lookup: a sheet's lock state is only its own flag.
	return this.locked;
    }

    /**
     * Returns the version.
     * @return the version.
     */
    @HideFromJs
    public long getVersion() {
	return this.version;
    }

    /**
     * Sets the version.
     * @param version
     *            the version.
     */
    @HideFromJs
    public void setVersion(long version) {
	this.version = version;
    }

    public void setParserFactory(CssParserFactory factory) {
	this.parserFactory = factory;
    }

    protected CssParserFactory getParserFactory() {
	CssParserFactory factory = null;
	// The top-most parent's factory always wins. A parent's lookup never returns null, so this
	// sheet's own factory is used, or created, only when it has no parent. setParserFactory has no
	// effect while a parent is set.
	if (this.parentStyleSheet != null) {
	    factory = this.parentStyleSheet.getParserFactory();
	}
	if (factory == null) {
	    if (this.parserFactory == null) {
		this.parserFactory = new CssParserFactory();
	    }
	    factory = this.parserFactory;
	}

	return factory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendCssText(StringBuilder builder, CssWriter writer) {
	CSSRuleList rules = getCssRules();
	// Rule lists that can serialize themselves write through the writer; any other list falls back
	// to toString.
	if (rules instanceof CssSerializable) {
	    ((RuleList) rules).appendCssText(builder, writer);
	} else {
	    builder.append(rules.toString());
	}
    }

    /** {@inheritDoc} */
    @Override
    public StyleNode getRuleAt(int i) {
        // Unlike getCssRules, this does not create the list. With no list, it returns null.
        return (StyleNode) (this.cssRules != null
                ? this.cssRules.item(i)
                : null);
    }

    /** {@inheritDoc} */
    @Override
    public int getRuleCount() {
	return this.cssRules != null
		? this.cssRules.getLength()
		: 0;
    }

    /**
     * Retrieves the rule map of the style sheet. Disabled style sheets result in <code>null</code>.
     * @return The rule map, or <code>null</code> if the stylesheet is disabled.
     */
    public final Map<String, String> getRuleMap() {
	return !isDisabled() ? ((RuleList) getCssRules()).buildRuleMap() : null;
    }

	/**
	 * Sets the CSS rules.
	 * 
	 * @param text the CSS rules to set
	 * @throws DOMException either {@link CssErrorCode#READ_ONLY_STYLE_SHEET} or {@link CssErrorCode#SYNTAX_ERROR}
	 */
	public void setCssText(String text) {
		// The read-only check comes before parsing.
		if (isReadOnly()) {
			throw new CssDomException(DOMException.NO_MODIFICATION_ALLOWED_ERR, CssErrorCode.READ_ONLY_STYLE_SHEET);
        }
		try {
			PositionedInputSource source = new PositionedInputSource();
			source.setText(text);
			// The text is parsed into a separate sheet, and only its rule list and version are
			// taken over. On a parse error, the current rules stay unchanged.
			StyleSheetImpl styleSheet = (StyleSheetImpl) getParserFactory().parseStyleSheet(source);
			setCssRules(styleSheet.cssRules);
			setVersion(styleSheet.getVersion());
			// The event fires only after both the rules and the version have been replaced.
			fireStyleChange(new StyleChangeEvent(this, (short) 1, null));
		} catch (CSSException cssException) {
			// Convert to DOM exception.
			throw new CssDomException(DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, cssException.getMessage());
		} catch (IOException e) {
			// Convert to DOM exception.
			throw new CssDomException(DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage());
		}
	}

}
