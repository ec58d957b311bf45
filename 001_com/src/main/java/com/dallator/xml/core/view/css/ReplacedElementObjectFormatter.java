/*
 * Connects a box view's replaced-element formatting to a pluggable ReplacedElement object, chosen
 * by the computed "-ro-replacedelement" property. The constructor creates, links and initializes
 * that object, and layout, style updates, painting, origin and intrinsic-size queries are then
 * handed to it, while unregister releases it. When the object reports no intrinsic width or
 * height, the current content size converted to CSS pixels is used instead. cloneFormatter builds
 * a fresh instance of the runtime class for another view.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.xml.replacedElements.AbstractReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElementBox;

import java.awt.Dimension;
import java.awt.Graphics2D;

public class ReplacedElementObjectFormatter extends ReplacedElementFormatter implements ReplacedElementBox
{
	private ReplacedElement replacedElementImpl = null;

	public ReplacedElementObjectFormatter(BoxView view)
	{
		super(view);
		// createReplacedElement never returns null, so the delegate can be linked and initialized
		// here, and the other methods use the field without null checks.
		replacedElementImpl = createReplacedElement();
		replacedElementImpl.setReplacedElementView(this);
		replacedElementImpl.init();
	}

	public void unregister()
	{
		replacedElementImpl.release();
		super.unregister();
	}

	protected ReplacedElement createReplacedElement()
	{
		BoxView view = getView();
		CSSStyleDeclarationImpl computedStyle = view.getComputedStyle();
		ReplacedElement replacedElementImpl = null;

		NonOMProperty replacedElementProperty = (NonOMProperty) computedStyle
				.getPropertyDeclarationSimple("-ro-replacedelement");
		if (replacedElementProperty != null &&
				!replacedElementProperty.isNumericalStringValue((short) 1))
		{
			String replacedClassName = replacedElementProperty.getValue().getStringValue();

			if (replacedClassName.length() > 0)
			{
				try
				{
					// load without initializing and only instantiate ReplacedElement implementations
					Class replacedClass = Class.forName(replacedClassName, false, ReplacedElementObjectFormatter.class.getClassLoader());
					if (!ReplacedElement.class.isAssignableFrom(replacedClass))
					{
						throw new ClassCastException(replacedClassName);
					}
					// Needs a public no-argument constructor; any failure, errors included, goes
					// to the catch below and only logs.
					replacedElementImpl = (ReplacedElement) replacedClass.getConstructor(null).newInstance(null);
				}
				catch (Throwable e)
				{
					// fall back to the default replaced element, only log info
					if (view.viewRoot != null)
					{
						view.viewRoot.getLog().finer("Unsupported Replaced Element: " +
								replacedClassName + " Throwable: " + e);
					}
				}
			}
		}
		// default error handling:
		if (replacedElementImpl == null)
		{
			// Reached when the property is absent, empty, fails the check above, or the named
			// class could not be loaded or instantiated.
			replacedElementImpl = new AbstractReplacedElement();
		}

		return replacedElementImpl;
	}

	public ReplacedElement getReplacedElement()
	{
		return replacedElementImpl;
	}

	public BoxView getBoxView()
	{
		return getView();
	}

	public boolean hasIntrinsicWidth()
	{
		return replacedElementImpl.hasIntrinsicWidth();
	}

	public boolean hasIntrinsicHeight()
	{
		return replacedElementImpl.hasIntrinsicHeight();
	}

	public int getIntrinsicWidth()
	{
		// Without an intrinsic width this falls back to the laid-out content width, so paint
		// scales by getWidth() over that same width.
		return (replacedElementImpl.hasIntrinsicWidth() ? (int) replacedElementImpl.getIntrinsicWidth() : getBoxSize().width);
	}

	public int getOrigin()
	{
		return replacedElementImpl.getOrigin();
	}

	public int getIntrinsicHeight()
	{
		return (replacedElementImpl.hasIntrinsicHeight() ? (int) replacedElementImpl.getIntrinsicHeight() : getBoxSize().height);
	}

	public Dimension getBoxSize()
	{
		ViewRoot vr = getView().getViewRoot();

		Dimension boxSize = getContentBounds().getSize();
		// Rounds up, so a content width of 10.2 CSS pixels reports 11.
		boxSize.width = (int) Math.ceil(vr.getCssPixel(boxSize.width));
		boxSize.height = (int) Math.ceil(vr.getCssPixel(boxSize.height));
		return boxSize;
	}

	public void doLayout(int widthCSSPixel, int heightCSSPixel)
	{
		replacedElementImpl.layout(widthCSSPixel, heightCSSPixel);
	}

	public void doUpdateStyle()
	{
		replacedElementImpl.updateStyle();
	}

	public void paintContent(Graphics2D g)
	{
		replacedElementImpl.paintContent(g);
	}

	public com.dallator.xml.core.view.css.Formatter cloneFormatter(BoxView view)
	{
		String className = getClass().getName();
		try
		{
			// Uses the runtime class so subclasses clone as themselves; on failure view.formatter
			// keeps its previous value and that is returned.
			view.formatter = (com.dallator.xml.core.view.css.Formatter) Class.forName(className)
					.getConstructor(new Class[]{boxViewClass == null ? (boxViewClass = classLiteral("com.dallator.xml.core.view.css.BoxView"))
							: boxViewClass})
					.newInstance(new Object[]{view});
		}
		catch (Exception e)
		{
			BoxView v = ((BoxView) getView());
			v.logException(e);
			v.viewRoot.getLog()
					.finer("cloning formatter: additional  exception info: \r\n\treplacedElementFormatter: " + className);
		}
		return view.formatter;
	}

	static Class classLiteral(String s)
	{
		try
		{
			try
			{
				return Class.forName(s);
			}
			catch (ClassNotFoundException ex)
			{
				throw new NoClassDefFoundError().initCause(ex);
			}
		}
		catch (Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * The unchecked generic cast lets a checked Throwable escape without a throws clause.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T
	{
		throw (T) exception;
	}

	static Class boxViewClass;
}
