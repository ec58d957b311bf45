/*
 * Creates replaced elements for block boxes and serves the boxes that host them. Creation asks an
 * ordered factory chain, then tries to instantiate the class name by reflection, then falls back
 * to an empty AbstractReplacedElement. The manager also holds size and aspect-ratio helpers, a
 * registry of toolkit providers by class name, and the painting of a placeholder frame.
 */
package com.dallator.xml.core.view.css.replacedelement;

import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.replacedobject.ObjectReplacedElementMaker;
import com.dallator.xml.core.view.css.replacedobject.ReplacedElementSpec;
import com.dallator.xml.core.view.css.replacedobject.ReplacedToolkitProvider;
import com.dallator.xml.replacedElements.AbstractReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLURLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.SVGReplacedElement;
import com.dallator.xml.replacedElements.barcode.BarcodeElement;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides services for <code>ReplacedElementBoxView</code> instances.
 */
public final class ReplacedElementManager {

	private final ViewRoot viewRoot;
	/**
	 * Order matters because the first factory that returns non-null wins, and
	 * ObjectReplacedElementMaker is asked before the other two.
	 */
	private final ArrayList<ReplacedElementFactory> factories = new ArrayList<ReplacedElementFactory>();

	/**
	 * getClassSettings looks up the exact string that was passed to setClassFactory.
	 */
	private HashMap<String, ReplacedToolkitProvider> classFactories = new HashMap<String, ReplacedToolkitProvider>();

	public ReplacedElementManager(final ViewRoot viewRoot) {
		this.viewRoot = viewRoot;

		factories.add(new ObjectReplacedElementMaker());
		factories.add(new FormatterReplacedElementFactory());
		factories.add(new ObjectReplacedElementFactory());
	}

	public ReplacedElement createReplacedElement(BlockBox box) {
		String className = box.getReplacedElementClass();
		// A missing class name yields no replaced element at all, unlike the
		// AbstractReplacedElement fallback below.
		if (className == null || className.isEmpty()) {
			return null;
		}
		int len = factories.size();
		for (int i = 0; i < len; i++) {
			ReplacedElementFactory factory = factories.get(i);
			ReplacedElement re = factory.createReplacedElement(box);
			if (re != null) {
				return re;
			}
		}
		// Reflection is tried only after every factory has declined.
		ReplacedElement re = instantiate(className, box);
		if (re != null) {
			return re;
		} else {
			// For any non-empty class name the result is never null.
			return new AbstractReplacedElement();
		}
	}

	private ReplacedElement instantiate(String className, BlockBox box) {
		if (className == null || className.isEmpty()) {
			return null;
		}
		try {
			Class<?> cls = Class.forName(className);
			// A class that does not implement ReplacedElement is rejected without being logged.
			if (!ReplacedElement.class.isAssignableFrom(cls)) {
				return null;
			}
			// getConstructor throws if there is no public no-argument constructor. That error,
			// like a class that cannot be found or a failing constructor, is caught and logged at
			// finer level.
			Constructor<?> ct = cls.getConstructor();
			if (ct == null) {
				return null;
			}
			return (ReplacedElement) ct.newInstance();
		} catch (Exception ex) {
			box.getViewRoot().getLog().finer("Unsupported Replaced Element: " + className + " Exception: " + ex);
		}
		return null;
	}

	public final int getIntrinsicHeightPx(final BlockBox box) {
		// The box must already have a replaced element. Its intrinsic size is converted with
		// getCorePixel and rounded up.
		return (int) Math.ceil(viewRoot.getCorePixel(box.getReplacedElement().getIntrinsicHeight()));
	}

	public final int getIntrinsicWidthPx(final BlockBox box) {
		return (int) Math.ceil(viewRoot.getCorePixel(box.getReplacedElement().getIntrinsicWidth()));
	}

	/**
	 * Returns true, if there is a replacedElement and the replacedElement's reported a positive intrinsic size (both height and width must be greater than 0)
	 */
	public boolean hasIntrinsicSize(final BlockBox box) {
		if (box != null) {
			final ReplacedElement element = box.getReplacedElement();
			return element != null && hasPositiveIntrinsicSize(element);
		}
		return false;
	}

	public boolean hasPositiveIntrinsicSize(final ReplacedElement element) {
		return element.getIntrinsicWidth() > 0 && element.getIntrinsicHeight() > 0;
	}

	/**
	 * Obtain the aspect ratio (width / height) for replaced elements.
	 * 
	 * @return the aspect ratio of the <code>ReplacedElement</code>, or <code>Float.POSITIVE_INFINITY</code> if the box or its replaced element is null
	 */
	public float getAspectRatio(final BlockBox box) {
		if (box != null) {
			final ReplacedElement element = box.getReplacedElement();
			if (element != null) {
				return computeAspectRatio(element);
			}
		}
		return Float.POSITIVE_INFINITY;
	}

	public float computeAspectRatio(final ReplacedElement element) {
		float intrinsicHeight = element.getIntrinsicHeight();
		// A zero height makes the divisor infinite, so a finite width gives 0 rather than dividing
		// by zero. Width 100 and height 50 give 2, and width 100 with height 0 gives 0.
		return element.getIntrinsicWidth() / (intrinsicHeight == 0.0f ? Float.POSITIVE_INFINITY : intrinsicHeight);
	}

	public boolean isInnerXHTML(ReplacedElement replacedElement) {
		return (replacedElement instanceof InnerXHTMLReplacedElement);
	}

	/**
	 * Compute the width occupied by a replacedElement from its height
	 */
	public float widthFromHeight(final ReplacedElement element, final float height) {
		// With a ratio of 2, a height of 30 gives a width of 60.
		return height * computeAspectRatio(element);
	}

	/**
	 * Compute the height occupied by a replacedElement from its width
	 */
	public float heightFromWidth(final ReplacedElement element, final float width) {
		final float ratio = computeAspectRatio(element);
		// A ratio of 0 yields a height of 0. Width 200 with ratio 2 gives 100.
		return width / (ratio == 0.0f ? Float.POSITIVE_INFINITY : ratio);
	}

	/**
	 * Returns the box that the origin of the replacedElement refers to.
	 */
	public BoxRect getReplacedBox(BlockBox box) {
		// Origin 1 selects the padding box, 2 the border box, and any other value the content box.
		switch (box.getReplacedElement().getOrigin()) {
		case 1:
			return box.getPaddingBox();
		case 2:
			return box.getBorderBox();
		default:
			return box.getContentBox();
		}
	}

	public boolean isInnerXhtmlOrSvg(ReplacedElement element) {
		Class cls = element.getClass();
		// Exact class comparison is used, so subclasses do not match. isInnerXHTML uses instanceof
		// instead.
		return (cls == InnerXHTMLReplacedElement.class || cls == InnerXHTMLURLReplacedElement.class || cls == SVGReplacedElement.class || cls == BarcodeElement.class);
	}

	public void setClassFactory(String classPrefix, ReplacedToolkitProvider factory) {
		// Passing a null provider removes any mapping for that key.
		if (factory != null) {
			classFactories.put(classPrefix, factory);
		} else {
			classFactories.remove(classPrefix);
		}
	}

	public ReplacedElementSpec getClassSettings(String replacedElementClass) {
		ReplacedToolkitProvider factory = classFactories.get(replacedElementClass);
		if (factory != null) {
			return factory.getToolkit();
		} else {
			return null;
		}
	}

	/**
	 * Fills 1-unit edges of an iw by ih frame at the graphics origin, with the top and left in
	 * gray and the bottom and right in silver.
	 */
	public static void paintPlaceholderBorder(Graphics2D g, float iw, float ih, BlockBox box) {
		g.setColor(box.getViewRoot().getColorConverter().parseColor("gray"));
		Shape border = new Rectangle2D.Float(0, 0, iw, 1);
		g.fill(border);
		border = new Rectangle2D.Float(0, 0, 1, ih);
		g.fill(border);
		g.setColor(box.getViewRoot().getColorConverter().parseColor("silver"));
		border = new Rectangle2D.Float(0, ih - 1, iw, 1);
		g.fill(border);
		border = new Rectangle2D.Float(iw - 1, 0, 1, ih);
		g.fill(border);
	}
}
