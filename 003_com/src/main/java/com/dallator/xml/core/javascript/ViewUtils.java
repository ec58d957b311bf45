package com.dallator.xml.core.javascript;

import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.bom.ResolvedComputedStyle;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.javascript.objects.Window;
import com.dallator.xml.core.javascript.objects.util.URLUtils;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * Utility class for operations that relate to window objects.
 */
public class ViewUtils {

	/**
	 * Do not allow instantiation on this class.
	 */
	private ViewUtils() {
		super();
	}

	/**
	 * Return the {@link Document} that contains the node.
	 */
	public static Document getDocument(Node node) {
		return DomUtil.getOwnerDocument(node);
	}

	/**
	 * Wrapper for the {@code getDefaultView} method that handles not connected nodes.
	 */
	public static AbstractView getDefaultView2(Node node) {
		Document document = getDocument(node);
		// null when the owner document does not implement DocumentView.
		return (document instanceof DocumentView) ? ((DocumentView) document).getDefaultView() : null;
	}

	/**
	 * Return the view when this conforms to the {@link WindowImpl} or {@link Window} interface.
	 */
	public static AbstractView getWindowView(Node node) {
		AbstractView view = getDefaultView2(node);
		// Only views of the two window types are returned; any other view yields null.
		return (view instanceof WindowImpl || view instanceof Window) ? view : null;
	}

	/**
	 * Return the {@link ViewRoot} of the {@code Document} the node resides in; this may be {@code null} when the
	 * node is not yet connected.
	 */
	public static ViewRoot getViewRootOf(Node node) {
		AbstractView view = getDefaultView2(node);
		// ViewRoot is tested first, so a view that is also a window type resolves to itself.
		if (view instanceof ViewRoot) {
			return (ViewRoot) view;
		} else if (view instanceof WindowImpl) {
			return ((WindowImpl) view).getViewRoot();
		} else if (view instanceof Window) {
			return ((Window) view).getViewRoot();
		}
		return null;
	}

	/**
	 * Return the computed style of an {@code Element} in the current view when available.
	 */
	public static ResolvedComputedStyle getComputedStyleOf(Element element) {
		AbstractView view = getDefaultView2(element);
		if (view instanceof WindowImpl) {
			return ((WindowImpl) view).getComputedStyle(element);
		} else if (view instanceof Window) {
			return ((Window) view).getComputedStyle(element);
		}
		return null;
	}

	/**
	 * Return the location that is associated with the current view.
	 */
	public static URLUtils getLocationOf(Node node) {
		AbstractView view = getDefaultView2(node);
		if (view instanceof WindowImpl) {
			return ((WindowImpl) view).getLocation();
		} else if (view instanceof Window) {
			return ((Window) view).getLocation();
		}
		return null;
	}

	/**
	 * Return the frame element of the current view.
	 */
	public static Element getFrameElementOf(Node node) {
		AbstractView view = getDefaultView2(node);
		if (view instanceof WindowImpl) {
			return ((WindowImpl) view).getFrameElement();
		} else if (view instanceof Window) {
			return ((Window) view).getFrameElement();
		}
		return null;
	}

	/**
	 * Access the model view of the document that contains the node.
	 */
	public static CSSStyledDocument getModelViewOf(Node node) {
		return getModelView(getDefaultView2(node));
	}

	/**
	 * Access the internal model from an {@link AbstractView}
	 */
	public static CSSStyledDocument getModelView(AbstractView view) {
		// The order decides which path is taken for a view that implements several of these types.
		if (view instanceof CSSStyledDocument) {
			return (CSSStyledDocument) view;
		} else if (view instanceof ViewRoot) {
			return ((ViewRoot) view).getModel();
		} else if (view instanceof WindowImpl) {
			return ((WindowImpl) view).getViewRoot().getModel();
		} else if (view instanceof Window) {
			return ((Window) view).getViewRoot().getModel();
		}
		return null;
	}

	/**
	 * Replace the integrated view root.
	 */
	public static void setViewRoot3(AbstractView view, ViewRoot viewRoot) {
		// Independent checks rather than else-if, so an object of both types receives both
		// setters.
		if (view instanceof WindowImpl) {
			((WindowImpl) view).setViewRoot(viewRoot);
		}
		if (view instanceof Window) {
			((Window) view).setViewRoot(viewRoot);
		}
	}

	/**
	 * Replace the internal reference to the event handling for the "on load" event.
	 */
	public static void setOnload2(AbstractView view, Object source) {
		if (view instanceof WindowImpl) {
			((WindowImpl) view).setOnload(source);
		}
		// Window has no dedicated setter; the handler is stored under the "onload" key.
		if (view instanceof Window) {
			((Window) view).setOn("onload", source);
		}
	}

	/**
	 * Create the browsing context of a frame element for the {@code document}.
	 */
	public static AbstractView createBrowsingContext(HTMLDocumentImpl document, Element frame) {
		AbstractView parentView = ViewUtils.getDefaultView2(frame);
		// The child context takes the type of the frame's parent view; any other parent, including
		// null, produces a WindowImpl.
		if (parentView instanceof Window) {
			Window iFrameWindow = Window.createBrowsingContent(document, frame);
			iFrameWindow.setIframeElement(frame);
			return iFrameWindow;
		} else {
			WindowImpl iFrameWindow = WindowImpl.createBrowsingContent(document, frame);
			iFrameWindow.setIframeElement(frame);
			return iFrameWindow;
		}
	}

}
