/*
 * Gives a replaced element's spec access to its DOM element and view root while it builds a
 * Renderable. The spec can read and replace the element's outer HTML, fetch bytes relative to the
 * element's base URI, encode them as base64 or a data URI, turn them into a paintable image, and
 * find a window frame. SpecReplacedElement creates a new instance each time it loads its
 * renderable.
 */
package com.dallator.xml.core.view.css.replacedobject;

import com.dallator.security.SecurityContext;
import com.dallator.util.IoUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.SiblingFinder;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.LazyImage;
import com.dallator.xml.core.view.css.image.LoadedImage;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.io.IOException;
import java.net.MalformedURLException;

import org.w3c.dom.Element;

public class ReplacedElementContext
{
	private Element                        element;
	private ViewRoot                      context;

	ReplacedElementContext(Element element, ViewRoot context)
	{
		this.element = element;
		this.context = context;
	}

	public Element getElement()
	{
		return element;
	}

	public String getOuterHtml()
	{
		if (element instanceof HTMLElementImpl)
		{
			return ((HTMLElementImpl) element).getOuterHTML();
		}
		return null;
	}

	public void setOuterHtml(String outerHtml)
	{
		if (element instanceof HTMLElementImpl)
		{
			// The finder is built from the element before its outer HTML is replaced, and the
			// field then moves to the sibling it finds, so later calls use that node rather than
			// the replaced one.
			final SiblingFinder siblingFinder = new SiblingFinder(element);
			((HTMLElementImpl) element).setOuterHTML(outerHtml);
			element = siblingFinder.findSameNameSibling();
		}
	}
	
	public byte[] fetchBytes(String src) throws MalformedURLException, IOException
	{
		// src is resolved against the element's base URI, so relative paths follow the document's
		// location.
		return IoUtils.readBytes(SecurityContext.trusted().newURL(element.getBaseURI(), src));
	}
	
	public String encodeBase64(byte[] bytes)
	{
		return StringUtils.encodeBase64(bytes);
	}
	
	public String toDataUri(byte[] bytes, String mimeType)
	{
		// A null MIME type falls back to image/png, giving a string of the form
		// data:image/png;base64, followed by the encoded bytes.
		return "data:" + (mimeType != null? mimeType : "image/png") + ";base64," + encodeBase64(bytes);
	}

	public Renderable createImage(byte[] bytes)
	{
		if (bytes != null)
		{
			final LazyImage lazyImage = new LazyImage(bytes, context.getImagePool().getLoaders(), true, context, false);
			// When the image does not resolve, null is returned instead of a renderable.
			if (lazyImage.resolve() != null)
			{
				return new ImageRenderable(lazyImage);
			}
		}
		return null;
	}

	public Frame findActiveFrame()
	{
		// A frame holding focus wins; otherwise the first non-null frame is used, and null comes
		// back when there are no frames.
		final Frame[] frames = Frame.getFrames();
		for (Frame frame : frames)
		{
			if (frame.getFocusOwner() != null)
			{
				return frame;
			}			
		}
		for (Frame frame : frames)
		{
			if (frame != null)
			{
				return frame;
			}
		}
		return null;
	}
	
	/**
	 * Paints the image at its own size from the origin, leaving any scaling to the Graphics2D
	 * transform set by the caller.
	 */
	private static final class ImageRenderable implements Renderable
	{
		private final LoadedImage img;
		
		private ImageRenderable(LoadedImage img) { this.img = img; }
		
		@Override
		public float getWidth()
		{
			return img.getWidth2();
		}
		@Override
		public float getHeight()
		{
			return img.getHeight2();
		}
		@Override
		public void paint(Graphics2D g)
		{
			img.draw(g, 0.0F, 0.0F, getWidth(), getHeight());
		}
	}
}
