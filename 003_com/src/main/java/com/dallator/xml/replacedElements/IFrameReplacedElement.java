/*
 * Lays out an iframe as a replaced element. Its inner document is the DOM iframe's content
 * document when the element is an HTMLIFrameElementImpl; otherwise the superclass parses it. A
 * cached "seamless" style flag supplies the default for style pass-down, bookmarks and margin
 * reset, and it makes the height follow the inner content. Sizes come from CSS width and height,
 * with 300 by 150 as the default. In fallback mode the stored width and height are returned and
 * painting is skipped. After layout the inner view root is attached to the iframe's content
 * window, and releaseInnerContext() detaches it again.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.javascript.ViewUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLIFrameElementImpl;
import com.dallator.xml.core.model.style.MediaFeature;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.htmlmodel.ParseState;

import java.awt.Graphics2D;
import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class IFrameReplacedElement extends ForcedSourceReplacedElement {

	private static final String SEAMLESS_VALUE = "seamless";
	private static final float DEFAULT_WIDTH = 300; // default iframe width

	private static final float DEFAULT_HEIGHT = 150; // default iframe height

	/**
	 * A null entry means the value has not been computed yet; each one is computed on its first
	 * query and then cached for this instance.
	 */
	private Boolean seamless = null;
	private Boolean passDownStyles = null;
	private Boolean passDownAllStyles = null;
	private Boolean bookmarksEnabled = null;

    @Override
	public void layout() {
		// resetMargins must be assigned before super.layout() runs so that layout uses it.
		resetMargins = isSeamless();
		super.layout();
	}

	// ro-passdown-styles: all or stylesheets-only
	@Override
	protected boolean passesDownStyles() {
		if (passDownStyles == null) {
			ComputedValue value = getStyleDeclaration().getValue(CssProperty.RO_PASSDOWN_STYLES);
			if (CssValues.isNotAuto(value)) {
				// An explicit value of all or stylesheets-only turns pass-down on, and any other
				// keyword turns it off; auto falls back to the seamless flag.
				passDownStyles = (value.isIdentValue(CssKeyword.ALL) || value.isIdentValue(CssKeyword.STYLESHEETS_ONLY));
			} else {
				passDownStyles = isSeamless();
			}
		}
		return passDownStyles;
	}

	// ro-passdown-styles:all
	@Override
	protected boolean passesAllStyles() {
		if (passDownAllStyles == null) {
			ComputedValue value = getStyleDeclaration().getValue(CssProperty.RO_PASSDOWN_STYLES);
			if (CssValues.isNotAuto(value)) {
				// Only ALL counts here, so stylesheets-only passes styles down but does not pass
				// all of them.
				passDownAllStyles = value.isIdentValue(CssKeyword.ALL);
			} else {
				passDownAllStyles = isSeamless();
			}
		}
		return passDownAllStyles;
	}

	@Override
	public boolean bookmarksEnabled() {
		if (bookmarksEnabled == null) {
			ComputedValue value = getStyleDeclaration().getValue(CssProperty.RO_BOOKMARKS_ENABLED);

			if (value != null) {
				// Unlike pass-down, any non-null value decides here; only the TRUE keyword enables
				// bookmarks, so auto gives false.
				bookmarksEnabled = value.isIdentValue(CssKeyword.TRUE);
			} else {
				bookmarksEnabled = isSeamless();
			}
		}
		return bookmarksEnabled;
	}

	/**
	 * @return true if ro-seamless is set to "seamless"
	 */
	private boolean isSeamless() {
		if (seamless == null) {
			String value= getStyleValue(CssProperty.RO_SEAMLESS);
			if (!TextUtils.isEmpty((CharSequence) value)) {
				// The comparison ignores case, so "Seamless" counts; an empty or missing value
				// gives false.
				seamless = SEAMLESS_VALUE.equals(value.toLowerCase());
			} else {
				seamless = false;
			}
		}
		return seamless;
	}

	@Override
	protected ParseState parseDocument(ComputedValue style) throws IOException, SAXException, TransformerException {
		ParseState ps = new ParseState();

		Element e = getPageContext().getElement();
		if (e instanceof HTMLIFrameElementImpl) {
			HTMLIFrameElementImpl ife = (HTMLIFrameElementImpl) e;
			// The owner page log is attached only while getContentDocument() loads the document,
			// so load messages go to that page; it is cleared right after.
			ife.setLog(getOwnerPage().getLog());

			Document doc = ife.getContentDocument();
			ife.setLog(null); // reset
			ps.setDocument((PSVIDocumentImplExt) doc);

			// 1 for HTML documents, 0 otherwise
			if (doc instanceof HTMLDocumentImpl) {
				ps.setLevel(1);
			} else {
				ps.setLevel(0);
			}
		} else {
			ps = super.parseDocument(style);
		}

		return ps;
	}



	@Override
	public void layout(float maxWidth, float remainingHeight) {

		if (!useFallback) {
			super.layout(maxWidth, remainingHeight);
			ViewRoot layoutContext = getPageContext().getLayoutContext();
			// The height in points is converted back into layout units before being used as the
			// scroll offset.
			float offset = layoutContext.fromPoints(getHeight());

			// Set the scroll offset of the layout box.
			getPageContext().setScrollOffsetY(offset);
			if (!useFallback && getPageContext().getElement() instanceof HTMLIFrameElementImpl) {
				// Binds the inner view root to the iframe's content window; releaseInnerContext()
				// later sets it back to null.
				ViewUtils.setViewRoot3(((HTMLIFrameElementImpl) getPageContext().getElement()).getContentWindow(), innerContext);
			}
		}
	}

	@Override
	public void releaseInnerContext() {
		super.releaseInnerContext();

		if (getPageContext().getElement() instanceof HTMLIFrameElementImpl) {
			ViewUtils.setViewRoot3(((HTMLIFrameElementImpl) getPageContext().getElement()).getContentWindow(), null);

		}
	}

	@Override
	protected XMLSource loadSource(ComputedValue style, boolean textOnly) {
		// The caller's textOnly argument is ignored, and true is always passed up.
		return super.loadSource(style, true);
	}

	@Override
	protected ResourceType getResourceType() {
		return ResourceType.IFRAME;
	}

	@Override
	public boolean isReplaced() {
		return true;
	}

	@Override
	public float getWidth() {
		if (useFallback) {
			return width;
		} else {
			float w = resolveWidth();
			if (w >= 0) {
				return w;
			} else {
				return getDefaultWidth();
			}
		}
	}

	@Override
	public float getHeight() {
		if (useFallback) {
			return height;
		}

		// A seamless iframe takes the outer height of its laid-out inner content, converted to
		// points.
		if (isSeamless() && innerContext != null) {
			return getPageContext().getLayoutContext().toPoints(innerContext.getOuterHeight());
		}

		float h =  resolveHeight();
		if (h >= 0) {
			return h;
		} else {
			return getDefaultHeight();
		}
	}

	/**
	 * Returns the resolved width.
	 *
	 * @return width, -1 if auto or not resolvable
	 */
	protected float resolveWidth() {
		ComputedValue wc = getStyleProperty(CssProperty.WIDTH);
		if (wc.getIdentValue() == CssKeyword.AUTO) {
			return -1;
		} else {
			if (wc.isPercentage()) {
				LayoutBox lb = getPageContext().getParentBox();
				// A percentage width cannot resolve against an auto-width parent whose computed
				// width is below 1, so -1 makes getWidth() fall back to 300.
				if (lb.getWidthLength().isAuto() && lb.getComputedWidth() < 1) {
					return -1;
				}
			}
		}
		return getPageContext().getLayoutContext().toPoints(getPageContext().getContentWidth());
	}


	/**
	 * Returns the resolved height.
	 *
	 * @return height, -1 if auto
	 */
	protected float resolveHeight() {
		CssKeyword hc = getStyleProperty(CssProperty.HEIGHT).getIdentValue();
		if (hc == CssKeyword.AUTO) {
			return -1;
		}
		return getPageContext().getLayoutContext().toPoints(getPageContext().getContentHeight());
	}

	@Override
	protected void useDefaultSize() {
		super.useDefaultSize();

		// Stored in the fields that getWidth() and getHeight() return while useFallback is set.
		width = getDefaultWidth();
		height = getDefaultHeight();
	}

	protected float getDefaultWidth() {
		return DEFAULT_WIDTH;
	}

	protected float getDefaultHeight() {
		return DEFAULT_HEIGHT;
	}


	@Override
	public void paint(Graphics2D g2) {
		if (!useFallback) {
			super.paint(g2);
		}
	}


	@Override
	public void buildInnerDocument(ComputedValue style) {
		super.buildInnerDocument(style);
		if (innerDocument == null) {
			return;
		}

		// Lets media queries in the inner document see the iframe size; with the default width,
		// 300f + "px" gives "300.0px".
		innerDocument.getViewConfiguration().setFeature(MediaFeature.MediaFeatureName.WIDTH, getWidth() + "px");
		innerDocument.getViewConfiguration().setFeature(MediaFeature.MediaFeatureName.HEIGHT, getHeight() + "px");
		innerDocument.setViewportSize(getWidth(), getHeight());
	}



}
