/*
 * Lays out and paints a MathML element with JEuclid. init registers a DOMSubtreeModified listener
 * on the element, and any subtree change asks the view to restyle. updateStyle rebuilds the
 * JEuclid view from the current DOM with a 20pt math size and the CSS color and background, then
 * caches width, ascent and total height. paintContent and the size getters only read those cached
 * values, so updateStyle must have run before painting. release detaches the listener using the
 * same instance that was registered.
 */
package com.dallator.xml.replacedElements;

import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.util.CSSColorConverter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.sourceforge.jeuclid.LayoutContext;
import net.sourceforge.jeuclid.MutableLayoutContext;
import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.layout.JEuclidView;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * A MathML replaced element using JEUCLID
 */
public class MathMLReplacedElement extends AbstractReplacedElement {

	private EventTarget eventTarget = null;
	private JEuclidView jeuclidView = null;
	private int contentHeight = 0;
	private int contentWidth = 0;
	/**
	 * Distance from the top of the box to the baseline; paintContent passes it as the y offset so
	 * the top of the formula lands at y 0.
	 */
	private int ascent = 0;
	// the same instance is needed to remove the listener again
	private final EventListener eventListener = new MyEventListener();


	/* (non-Javadoc)
	 * @see com.dallator.xml.replacedElements.AbstractReplacedElement#init()
	 */
	public void init() {

		// the dom node to register listener to
		this.eventTarget = (EventTarget)this.getReplacedElementView().getDOMElement();

		// register listener
		this.eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);

	}
	public void updateStyle() {

		Element mathmlElement = (Element)this.getReplacedElementView().getDOMElement();


		// Starts from JEuclid's default layout context, then overrides size and colors below.
		MutableLayoutContext layoutContext = LayoutContextImpl.getDefaultLayoutContext();

		// set mathsize to 20pt
		layoutContext.setParameter(LayoutContext.Parameter.MATHSIZE, 20f);


		// set mathcolor
		BoxView view = ((ReplacedElementObjectFormatter)getReplacedElementView()).getView();
		CSSColorConverter colorConverter = view.getViewRoot().getColorConverter();

		Color color = null;
		Color backgroundColor = null;
		try{
			// Parse failures are rethrown unchecked; a null color simply leaves the context's
			// existing value in place.
			color = colorConverter.parseColor(view.getCSSValue("color"), view);
			backgroundColor = colorConverter.parseColor(view.getCSSValue("background-color"), view);
		} catch (DallaTorException roe) {
			throw new RuntimeException(roe);
		}

		if(color != null)
			layoutContext.setParameter(LayoutContext.Parameter.MATHCOLOR, color);
		if(backgroundColor != null)
			layoutContext.setParameter(LayoutContext.Parameter.MATHBACKGROUND , backgroundColor);


		// A 1x1 offscreen image supplies a Graphics2D for JEuclid to lay out with; nothing in this
		// class draws on it.
		Graphics2D graphics = (Graphics2D)(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getGraphics();

		jeuclidView = new  JEuclidView(mathmlElement, layoutContext, graphics);

		this.contentWidth = (int)Math.ceil(jeuclidView.getWidth());
		this.ascent = (int)Math.ceil(jeuclidView.getAscentHeight());
		// Ascent and descent are rounded up separately, so 10.2 and 3.1 give 11 + 4 = 15.
		this.contentHeight = this.ascent + (int)Math.ceil(jeuclidView.getDescentHeight());

	}

	public void paintContent(Graphics2D g) {
		this.jeuclidView.draw(g, 0 , this.ascent);
	}

	public int getIntrinsicWidth() {
		return this.contentWidth;
	}

	public int getIntrinsicHeight() {
		return this.contentHeight;
	}


	public void release() {
		// remove listener
		this.eventTarget.removeEventListener("DOMSubtreeModified", eventListener, false);
		super.release();
	}


	private class MyEventListener implements EventListener {


		/*
		 * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
		 */
		public void handleEvent(Event ev) {
			getReplacedElementView().restyle();
		}

	}

}
