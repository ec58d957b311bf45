/*
 * Renders alt text as read-only, multiline form text, sized from the renderer's measured layout
 * and scaled to the view's dpi. The text is either a fixed string or the value of a named
 * attribute on the context element. That value is reread on each style update, and whenever the
 * DOM subtree under the page's element ancestor changes, through a listener that layout()
 * registers and reset() removes. paint() relies on updateContent() having already built the
 * renderer.
 */
package com.dallator.xml.replacedElements;

import com.dallator.xml.core.form.FormElement;
import com.dallator.xml.core.form.controls.FormTextRenderer;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Graphics2D;
import java.awt.Insets;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Replacement element for alt text.
 */
public class AltTextReplacedElement extends BaseReplacedElement {
	/**
	 * Created on the first successful updateContent() and reused afterwards; later calls only
	 * refresh its text, font, colors and render context.
	 */
	private FormTextRenderer renderer = null;
	private EventTarget eventTarget = null;
	private EventListener subtreeListener = null;
	/**
	 * Ratio of the view dpi to 96; for example, at 192 dpi it is 2, so a renderer width of 50 is
	 * reported as 100.
	 */
	private float scale = 1f;
	private float width = 1f;
	private float height = 1f;
	private float baseline = 0f;
	/**
	 * The constructor sets exactly one of these two; when altAttribute is non-empty, altText is
	 * overwritten from that attribute on every update.
	 */
	private String altText = null;
	private String altAttribute = null;

	/**
	 * Constructs a AltTextReplacedElement with default attribute.
	 */
	public AltTextReplacedElement() {
		// By default the text is read from the element's "alt" attribute.
		this("alt", true);
	}

	/**
	 * Constructs a AltTextReplacedElement with text.
	 *
	 * @param alt the name of the attribute holding the alt text, or the alt text itself
	 * @param isAttribute true if alt is an attribute name
	 */
	public AltTextReplacedElement(String alt, boolean isAttribute) {
		if (isAttribute) {
			altAttribute = alt;
		} else {
			altText = alt;
		}
	}

	@Override
	public void layout() {
		eventTarget = (EventTarget) getPageContext().findElementAncestor();

		subtreeListener = new SubtreeModifiedListener();
		// useCapture is false, so the listener runs in the target and bubbling phases, and changes
		// deep in the subtree still trigger updateContent().
		eventTarget.addEventListener("DOMSubtreeModified", subtreeListener, false);
	}

	private class SubtreeModifiedListener implements EventListener {
		@Override
		public void handleEvent(Event event) {
			updateContent();
		}
	}

	@Override
	public void updateStyle() {
		updateContent();
	}

	private void updateContent() {
		try {
			if (altAttribute != null && altAttribute.length() > 0) {
				Element element = getContext().getElement();
				// By DOM rules an absent attribute yields an empty string here, so the renderer
				// gets empty text.
				altText = element.getAttribute(altAttribute);
			}

			LayoutBox pageBox = getPageContext();

			ViewRoot viewRoot = pageBox.getLayoutContext();
			scale = viewRoot.getDpi() / 96f;
			if (renderer == null) {
				FormElement form = new FormElement();
				form.setContext(getContext());
				form.init();

				renderer = new FormTextRenderer(form);
			}
			renderer.setText(altText);
			renderer.setFont(getFontMetrics());

			renderer.setBackgroundColor(pageBox.getBackgroundColor());
			renderer.setBorder(null);

			renderer.setRenderContext(viewRoot.getFontRenderContext(), viewRoot.getTransform());
			renderer.setInsets(new Insets(0, 0, 0, 0));
			renderer.setMultiline(true);
			renderer.setReadOnly(true);
			renderer.layout();

			// Scaled by the same factor that paint() applies to the graphics, so the reported size
			// matches what is drawn.
			width = renderer.getWidth() * scale;
			height = renderer.getHeight() * scale;
			baseline = renderer.getBaseline() * scale;
		} catch(Exception ex) {
			// ignored, the previous size is kept
		}
	}

	@Override
	public void paint(Graphics2D g2) {
		// Works on a copy so that the scale transform does not stay on the caller's graphics
		// context.
		Graphics2D g = (Graphics2D) g2.create();

		// Scale from a 96 dpi resolution to the current resolution
		g.scale(scale, scale);
		renderer.paint(g);
	}

	@Override
	public float getWidth() {
		return width;
	}

	@Override
	public float getHeight() {
		return height;
	}

	@Override
	public float getDescent() {
		return baseline;
	}

	@Override
	public void reset() {
		// remove the listener registered in layout()
		eventTarget.removeEventListener("DOMSubtreeModified", subtreeListener, false);
		super.reset();
	}
}
