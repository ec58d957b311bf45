package com.dallator.xml.replacedElements;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.ListenerList;
import com.dallator.util.text.XMLLoader;
import com.dallator.util.text.XMLSource;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.ui.xhtml.XHTMLModule;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.Formatter;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.PaintListener;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLStreamHandler;

import org.w3c.dom.stylesheets.StyleSheet;
import org.xml.sax.InputSource;

/**
 * The replaced element that is used to nest a complete sub-XHTML document inside of
 * another XHTML document. This is NOT another view corresponding to a DOM tree: The
 * DOM elements inside the nested document are not actually inserted as child DOM nodes
 * into the master document, and no master document style rules actually try to style
 * it. These would try to style the nested document if this was a regular nested DOM
 * element.<BR>
 * Instead, the nested document gets a completely separate ViewRoot object for the
 * rendering. This means that, for example, HTML P elements inside the nested
 * document always get the margins and padding in non-cascaded mode, if not specified
 * explicitly. The cascade only starts at the nested document's &lt;html&gt; and
 * &lt;body&gt; roots that get the master document's values as they're set explicitly
 * for that to work.
 */
public class InnerXHTMLReplacedElement extends AbstractReplacedElement
{
    public static final String RO_PASSDOWN_STYLES_PROPERTY = "-ro-passdown-styles";
    private ViewRoot viewRoot = null, innerViewRoot = null;
    /**
     * -1 means unknown until init fails (16) or layout runs.
     */
    int intrinsicWidth = -1, intrinsicHeight = -1;
    private CSSStyledDocument styledDocument = null;
    private boolean layoutDone = false;
    private boolean failed = false;
    private boolean refreshPending = false;
    private Formatter formatter = null;

    public InnerXHTMLReplacedElement(final Formatter formatter)
    {
        super();
        this.formatter = formatter;
    }

    /**
     * Walks up from this box through paged generated-content, anonymous and page boxes until one
     * defines -ro-passdown-styles. An unset value or a non-numeric string means styles are passed
     * down.
     */
    private boolean passesDownStyles()
    {
        BoxViewNode box = getView();
        CSSValueImpl passDownStyles = null;
        do
        {
            passDownStyles = (CSSValueImpl)box.getComputedStyle().getPropertyCSSValueSimple(RO_PASSDOWN_STYLES_PROPERTY);
            box = box.getParent();
        }
        while (passDownStyles == null && (box.isPagedGeneratedContent() || box.isAnonymous() || box.isPageBox()));
        // A numeric string value of 1 turns passing down off.
        return (passDownStyles == null || (passDownStyles.getStringValue() != null && !passDownStyles.isNumericalStringValue((short)1)));
    }

    /**
	 * Retrieves an InputSource for the CSS value, either by resolving it
	 * as a URL or by reading it as inline content.
	 */
	protected InputSource getInputsource(CSSValueImpl value, boolean isImage)
	{
        CSSValueImpl originalValue = value;
		String in_image_str = null;

		InputSource image_source = null;
		String urlValue = null;

		short type;
		type = value.getPrimitiveType();

		/*
		 * Unwrap a function value.
		 */
		if (type == (short)32767 && value.getFunctionValue() != null)
		{
		    value = value.getFunctionValue();
		    type = value.getPrimitiveType();
		}

		/*
		 * Strings and identifiers are taken as inline content, URIs as locations.
		 */
		switch (type)
		{
			// Types 19 and 21 are taken as inline content and type 20 as a URI, following the
			// block comment above.
			case 19:
			case 21:
				in_image_str = value.getStringValue();
				break;
			case 20:
				urlValue = value.getStringValue();
				break;
			case (short)32767:
				in_image_str = value.getParameterString(0);

				/*
				 * Remove quotes if they exist in the image string; the image
				 * string is expected to be a URI, so the quotes are not
				 * expected to be a part of the URI location.
				 */
				if (in_image_str != null && in_image_str.length() > 1)
				{
					// Strips one leading and then one trailing quote, e.g. "'a.xhtml'" becomes
					// "a.xhtml". A one-character string is left as it is.
					switch (in_image_str.charAt(0))
					{
						case '"':
						case '\'':
							in_image_str = in_image_str.substring(1);
					}
				}

				if (in_image_str != null && in_image_str.length() > 1)
				{
					switch (in_image_str.charAt(in_image_str.length() - 1))
					{
						case '"':
						case '\'':
							in_image_str = in_image_str.substring(0, in_image_str.length() - 1);
					}
				}
				break;
			default:
				in_image_str = value.getCssText();
				break;
		}

		// For images, inline text is also tried as a URL.
		if (isImage && (urlValue == null))
		{
		    urlValue = in_image_str;
		}

		if (urlValue != null)
		{
		    try
		    {
                URLStreamHandler handler = getViewRoot().getURLStreamHandler();
        		try
        		{
        	    	// First try the URL as it is, without any base URI
        		    image_source = new InputSource(URLToolkit.newURL(urlValue, handler).toString());
        		}
        		catch (Exception ex)
        		{
        	    	// In order to resolve relative path specified in the CSS style
        	    	// sheet, add a base URI for the CSS style sheet if specified,
        	    	// otherwise add a base URI for the HTML document
        			String styleSheetLocation = null;
        			StyleSheet sheet = originalValue.getStyleSheet();
        			if (sheet != null) {
        				styleSheetLocation = sheet.getHref();
        			}
        	    	String baseURI = null;
        	    	BoxViewNode thisView = getView();
        	    	NodeImpl nodeOrAnonymousNode =(NodeImpl) thisView.getNodeOrAnonymousNode();
        	    	baseURI = nodeOrAnonymousNode.getBaseURI();

            		String styleSheetPath = null;
            		try
            		{
            			// A null stylesheet href makes this throw, leaving styleSheetPath null.
            			styleSheetPath = URLToolkit.newURL(URLToolkit.newURL(styleSheetLocation, handler), urlValue, handler).toString();
            		}
            		catch (Exception baseException2)
            		{
            		}

            		String imagePath = null;
            		try
            		{
            			imagePath = URLToolkit.newURL(URLToolkit.newURL(baseURI, handler), urlValue, handler).toString();
            		}
            		catch (Exception baseException1)
            		{
            		}

                    // Order: neither base resolves, so return null; only one resolves, so use it;
                    // both agree, so use it; they differ, so open the document-relative one and
                    // fall back to the stylesheet-relative one if opening fails.
                    if (styleSheetPath == null && imagePath == null)
                    {
                        return null;
                    }
                    else if (styleSheetPath != null && imagePath == null)
                    {
                        image_source = new InputSource(styleSheetPath);
                    }
                    else if (styleSheetPath == null && imagePath != null)
                    {
                        image_source = new InputSource(imagePath);
            		}
                    else if (styleSheetPath.equals(imagePath))
                    {
                        image_source = new InputSource(styleSheetPath);
            		}
            		else
            		{
            			try
            			{
            				image_source = new InputSource(URLToolkit.newURL(imagePath, handler).openStream());
            				// The system id is set so relative references inside the loaded stream
            				// still resolve against imagePath.
            				image_source.setSystemId(imagePath);
            			}
            			catch (IOException ex1)
            			{
            	    		image_source = new InputSource(styleSheetPath);
            			}
            		}
        		}
        	} catch (Exception ex) {
        		getViewRoot().logException(ex);
        	}
		}
		// No URL was usable, so the string itself is parsed as inline content. This relies on
		// in_image_str not being null.
		if (image_source == null) {
			image_source = new InputSource(new StringReader(in_image_str));
		}

		return image_source;
	}


    /**
     * Builds a separate document and ViewRoot for the nested XHTML. Any failure marks the element
     * failed and sets a 16x16 placeholder size.
     */
    public void init()
    {
        try
        {
            ReplacedElementObjectFormatter formatter = (ReplacedElementObjectFormatter)getReplacedElementView();
            viewRoot = formatter.getView().getViewRoot();

            // Get the source to load
            CSSValueImpl contentValue = ((InlineBoxView)formatter.getBoxView()).getCSSContent();
            // Source precedence: the box's CSS content, then -ro-source, then the content
            // property.
            if (contentValue == null)
            {
                contentValue = (CSSValueImpl)getReplacedElementView().getComputedStyle().getPropertyCSSValue(ImageReplacedElement.SOURCE_PROPERTY);
            }
            if (contentValue == null)
            {
                contentValue = (CSSValueImpl)getReplacedElementView().getComputedStyle().getPropertyCSSValue("content");
            }
            XMLLoader loader = new XMLLoader();
            loader.setURLStreamHandler(viewRoot.getURLStreamHandler());
            loader.setXHTML(true);
            XMLSource xmlSource = loader.load(getInputsource(contentValue, false));

            // Parse the XHTML content
            XMLProcessor p = new XMLProcessor();
            p.setUrlStreamHandler(viewRoot.getURLStreamHandler());
            p.setCleanup(2);
            p.setDocumentType(2);
            XMLContainer xmlContainer = p.process(xmlSource);
            // Clears references to the loaded source and parser output early so they can be
            // garbage-collected.
            xmlSource = null;
            contentValue = null;
            loader = null;

            // Create the styled document, taking over the styles from the master CSS document
            styledDocument = new CSSStyledDocument();
            CSSStyledDocument masterStyledDocument = viewRoot.getCSSStyledDocument();
            styledDocument.shareStyledDocumentProperties(masterStyledDocument, xmlContainer, passesDownStyles());
            xmlContainer = null;

            // Insert the forced default style sheet for the nested document,
            // synchronizing the padding so that it looks "normal" (like
            // being wrapped in a DIV) by default
            CSSStyleSheetImpl defaultSheet = null;
            defaultSheet = new CSSStyleSheetImpl();
            // Zeroes html/body margin and padding and direct-child padding, so the nested content
            // sits flush like a wrapped DIV.
            defaultSheet.setMedia("screen, print");
            defaultSheet.setCssText(
                    "body, html { padding: 0px 0px 0px 0px; margin: 0px 0px 0px 0px }\n" +
                    "body > *   { padding: 0px 0px 0px 0px }"
            );
            styledDocument.addUserStyleSheet(defaultSheet);

            // Create the view root
            innerViewRoot = new ViewRoot(this)
            {
				public boolean isPagedMedia()
                {
                    return false; // The nested document is not paginated
                }
            };
            innerViewRoot.shareViewRootProperties(viewRoot, true);
            ListenerList paintListeners = viewRoot.getPaintListers();
            if (paintListeners != null && !paintListeners.isEmpty())
            {
                int count = paintListeners.size();
                for (int i = 0; i < count; i++)
                {
                    PaintListener pl = (PaintListener)paintListeners.get(i);
                    // Only listeners marked as passed down are copied to the inner root.
                    if (pl.isPassedDown()) innerViewRoot.addPaintListener(pl);
                }
            }
            innerViewRoot.setProperty("com.dallator.xml.xhtml.xhtmlModule", new XHTMLModule(false));
			// Images load synchronously so the nested document is complete when it is laid out and
			// painted in one pass.
			innerViewRoot.setSynchronousImageLoading(true);

        }
        catch (Exception ex)
        {
            intrinsicWidth = 16;
            intrinsicHeight = 16;
            failed = true;
        }
    }

    /**
     * The first call sets up and initializes the inner root. Later calls relayout it, re-sharing
     * settings only when refreshPending is set. Any exception switches to the 16x16 failed state.
     */
    public void layout( final int width,  final int height)
    {
        if (!failed)
        {
            try
            {
            	int innerWidth = width;
            	int innerHeight = height;
            	if (width < 0) innerWidth = 10000;
                // This converts the width, including the 10000 set for negative widths above.
                innerWidth = Math.round(viewRoot.getCssPixel(innerWidth));
                innerHeight = Math.round(viewRoot.getCssPixel(innerHeight));
                if (!layoutDone)
                {
                    layoutDone = true;
                    // The height is nearly Integer.MAX_VALUE, so the layout is effectively
                    // unbounded vertically and the content decides the height.
                    innerViewRoot.setLayoutSize(new Dimension(width, 2147473647));
                    innerViewRoot.setViewport(new Rectangle(innerWidth, innerHeight));
                    shareViewRootSettings();
                    innerViewRoot.init(styledDocument);
                }
                else
                {
                    if (refreshPending) shareViewRootSettings();
                    innerViewRoot.relayout(width);
                }
                intrinsicWidth = innerWidth;
                intrinsicHeight = Math.round(innerViewRoot.getCssPixel(formatter.getHeight()));
                // If the formatter has no height yet, the inner root's laid-out height is used.
                if (intrinsicHeight < 1) intrinsicHeight = Math.round(innerViewRoot.getCssPixel(innerViewRoot.getHeight()));
            }
            catch (Exception ex)
            {
                intrinsicWidth = 16;
                intrinsicHeight = 16;
                failed = true;
            }
        }
    }

    public void paintContent( Graphics2D graphics)
    {
        if (!failed)
        {
            Graphics2D workGraphics = graphics;
            float conversionFactor = innerViewRoot.getPixelConversionFactor();
            // Inner content is scaled by 1/factor, e.g. a factor of 2 draws at half scale. A copy
            // of the graphics is used so the caller's transform is left untouched.
            if (conversionFactor != 1.0f)
            {
                workGraphics = (Graphics2D)graphics.create();
                workGraphics.scale(1.0f / conversionFactor, 1.0f / conversionFactor);
            }
            innerViewRoot.paint(workGraphics);
            if (workGraphics != graphics) workGraphics.dispose();
        }
        else
        {
            super.paintContent(graphics);
        }
    }

    /**
     * The size is only reported as intrinsic after the first layout.
     */
    public boolean hasIntrinsicWidth()
    {
        return layoutDone;
    }

    public int getIntrinsicWidth()
    {
        return intrinsicWidth;
    }

    public boolean hasIntrinsicHeight()
    {
        return layoutDone;
    }

    public int getIntrinsicHeight()
    {
        return intrinsicHeight;
    }

    public void release()
    {
        if (innerViewRoot != null) innerViewRoot.release();
        super.release();
    }

    public ViewRoot getViewRoot()
    {
        return viewRoot;
    }

    public ViewRoot getInnerViewRoot()
    {
        return innerViewRoot;
    }

    public BoxView getView()
    {
        if (formatter != null) {
            return formatter.getView();
        } else {
            return null;
        }
    }
    
    /**
     * Copies resolution, font context and transform from the outer root. This must run before
     * innerViewRoot.init so the first layout uses them.
     */
    private void shareViewRootSettings()
    {
        shareApplicationProperties();
        innerViewRoot.setCssPixelResolution(viewRoot.getCssPixelResolution());
        innerViewRoot.setOutputDeviceResolution(viewRoot.getOutputDeviceResolution());
        innerViewRoot.setFontRenderContext(viewRoot.getFontRenderContext());
        innerViewRoot.setTransform(viewRoot.getTransform());
    }

    private void shareApplicationProperties()
    {
        if (styledDocument != null)
        {
            CSSStyledDocument masterDocument = viewRoot.getCSSStyledDocument();
            if (masterDocument != null)
            {
                styledDocument.setApplicationProperties(masterDocument.getApplicationProperties());
            }
        }
    }

    public void setWrapperLayoutState()
    {
		getView().invalidate(innerViewRoot.getLayoutState());
    }
}
