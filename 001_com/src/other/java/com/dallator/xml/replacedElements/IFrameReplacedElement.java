package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLIFrameElementImpl;
import com.dallator.xml.core.view.css.formatter.ReplacedElementFormatter;
import com.dallator.xml.sourceloader.XMLContainer;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IFrameReplacedElement extends InnerXHTMLURLReplacedElement {

	/**
	 * Where to find seamless property for inner frames, e.g. in a user
	 * stylesheet. The value this is refering to typically is "seamless".
	 */
	private static final String PASSDOWN_SEAMLESS_PROPERTY = "-ro-seamless";

	/**
	 * The value of {@link #PASSDOWN_SEAMLESS_PROPERTY} (converted lowercase)
	 * which turned the view seamless.
	 */
	private static final String SEAMLESS_VALUE = "seamless";

	/**
	 * The default size of frames is 300x150.
	 */
	private static final int DEFAULT_WIDTH = 300;

	private static final int DEFAULT_HEIGHT = 150;

	private Boolean seamless = null;

	/**
	 * The replaced element should inherit the styles from its outer view.
	 */
	private Boolean passdownStyles = null;

	/**
	 * The inner viewroot should inherit the styles from the outer viewroot.
	 */
	private Boolean inheritStyles = null;

	private Boolean bookmarksEnabled = null;

	public IFrameReplacedElement() {
		super();
	}

	@Override
	public void init() {
		// Set before super.init() so the value is already in place when it runs.
		this.addDefaultStyles = isSeamless();
		super.init();
		if (getBoxView().getNode() instanceof HTMLIFrameElementImpl) {
			HTMLIFrameElementImpl iframe = (HTMLIFrameElementImpl) getBoxView().getNode();
			// Points the iframe's script window at the inner view root used here.
			WindowImpl contentWindow = (WindowImpl) iframe.getContentWindow();
			contentWindow.setViewRoot(innerViewRoot);
		}
	}

	/**
	 * The style sheets for this replaced element depend on the
	 * "-ro-passdown-styles" property. If it isn't specified,
	 * "passdownStyles" (we name this here) is set to "true" for seamless
	 * iframes.
	 */
	@Override
	protected boolean importStyleSheetsFromOuterView() {
		// Computed once and cached, like inheritStyles, bookmarksEnabled and seamless.
		if (passdownStyles == null) {
			CSSValueImpl value = (CSSValueImpl) getComputedStyle().getPropertyCSSValueSimple("-ro-passdown-styles");
			if (value != null) {
				// Either of these two codes turns passdown on. isInheritStyles accepts only the
				// first, so inheriting styles implies passing them down.
				passdownStyles = value.isNumericalStringValue((short) 436) || value.isNumericalStringValue((short) 437);
			} else {
				passdownStyles = isSeamless();
			}
		}
		return passdownStyles;
	}

	/**
	 * The style sheets for this replaced element depend on the
	 * "-ro-passdown-styles" property. If it is not available,
	 * "inheritStyles" (we name it here) is set to "true" for seamless iframes.
	 */
	@Override
	protected boolean isInheritStyles() {
		if (inheritStyles == null) {
			CSSValueImpl value = (CSSValueImpl) getComputedStyle().getPropertyCSSValueSimple("-ro-passdown-styles");
			if (value != null) {
				inheritStyles = value.isNumericalStringValue((short) 436);
			} else {
				inheritStyles = isSeamless();
			}
		}
		return inheritStyles;
	}

	@Override
	public boolean isBookmarksEnabled() {
		if (bookmarksEnabled == null) {
			CSSValueImpl value = (CSSValueImpl) getComputedStyle().getPropertyCSSValueSimple("-ro-bookmarks-enabled");
			if (value != null) {
				bookmarksEnabled = value.isNumericalStringValue((short) 5);
			} else {
				bookmarksEnabled = isSeamless();
			}
		}
		return bookmarksEnabled;
	}

	private boolean isSeamless() {
		if (seamless == null) {
			String value = getCSSAttrValue(PASSDOWN_SEAMLESS_PROPERTY);
			if (value == null || value.length() == 0) {
				seamless = Boolean.FALSE;
			} else {
				// Only "seamless", in any case, counts. A missing or empty value counts as not
				// seamless.
				seamless = SEAMLESS_VALUE.equals(value.toLowerCase());
			}
		}
		return seamless;
	}

	@Override
	protected XMLContainer loadInnerDocument() throws IOException, SAXException, TransformerException {
		XMLContainer xmlContainer = new XMLContainer();

		Node node = getBoxView().getNode();
		if (node instanceof HTMLIFrameElementImpl) {
			HTMLIFrameElementImpl iframe = (HTMLIFrameElementImpl) node;
			// Uses the content document already attached to the DOM iframe rather than loading
			// one. The cast requires a PSVIDocumentImplExt. The type is 1 for HTML and 0 for any
			// other document.
			Document document = (Document) iframe.getContentDocument();
			xmlContainer.setDocument((PSVIDocumentImplExt) document);
			if (document instanceof HTMLDocumentImpl) {
				xmlContainer.setDocumentType(1);
			} else {
				xmlContainer.setDocumentType(0);
			}
		} else {
			xmlContainer = super.loadInnerDocument();
		}
		return xmlContainer;
	}

	@Override
	public void layout(int x, int y) {
		super.layout(x, y);
		// super only sets the height in case of text content
		((ReplacedElementFormatter) getBoxView().getFormatter()).setHeight(this.getIntrinsicHeight());
	}

	@Override
	protected InputSource getInputsource(CSSValueImpl pathValue, boolean innerViewFromJavaScript) {
		// Always passes true, whatever the caller gave.
		return super.getInputsource(pathValue, true);
	}

	@Override
	public boolean hasIntrinsicWidth() {
		// Always true, so layout asks getIntrinsicWidth, which falls back to 300.
		return true;
	}

	@Override
	public int getIntrinsicWidth() {
		int definedWidth = getDefinedWidth();
		if (definedWidth < 0) {
			return getDefaultWidth();
		}
		return definedWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		if (isSeamless()) {
			// Seamless frames take the rounded margin-box height of the inner view in CSS pixels,
			// ignoring any CSS height.
			return Math.round(innerViewRoot.getCssPixel(innerViewRoot.getMarginBoxHeight()));
		}
		int definedHeight = getDefinedHeight();
		if (definedHeight < 0) {
			return getDefaultHeight();
		}
		return definedHeight;
	}

	protected int getDefinedWidth() {
		int intrisicWidthFlag = getCSSValue("width").getNumericalStringValue();
		// 2 marks an auto width
		if (2 == intrisicWidthFlag) {
			return -1;
		} else {
			// The outer box width is converted through the inner view root.
			return Math.round(innerViewRoot.getCssPixel(getBoxView().getBoxData().getWidth()));
		}
	}

	protected int getDefinedHeight() {
		int intrisicHeightFlag = getCSSValue("height").getNumericalStringValue();
		// 2 marks an auto height
		if (2 == intrisicHeightFlag) {
			return -1;
		} else {
			return Math.round(innerViewRoot.getCssPixel(getBoxView().getBoxData().getHeight()));
		}
	}

	/**
	 * Overridable, so subclasses can change the 300 x 150 fallback.
	 */
	protected int getDefaultWidth() {
		return DEFAULT_WIDTH;
	}

	protected int getDefaultHeight() {
		return DEFAULT_HEIGHT;
	}

}
