package com.dallator.editor;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.CursorFactory;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Handles mouse input for showing cursors and activating hyperlinks.
 */
public class BrowseInputHandler extends InputHandler {

	/**
	 * The cursor shown over inline, non-replaced content.
	 */
	public final static Cursor LINK_CURSOR = Cursor
			.getPredefinedCursor(Cursor.TEXT_CURSOR);

	// The mouse handler.
	private MouseHandler mouseHandler;

	// The current cursor.
	Cursor currentCursor = Cursor.getDefaultCursor();

	// Indicator for usage of cursor as specified by document (defaults true)
	private boolean useDocumentCursor = true;

	/**
	 * Creates a new input handler coupled with no component. This constructor
	 * is equivalent to 'new BrowseInputHandler(null)'. Be sure to set a component to
	 * this input handler later on.
	 */
	public BrowseInputHandler() {
		this(null);
	}

	/**
	 * Creates a new input handler.
	 * 
	 * @param componentHost
	 *            the associated component or null
	 */
	public BrowseInputHandler(ComponentHost componentHost) {
		// The superclass sets the component that updateMouseHandler uses below; a null host with a
		// non-null document would fail there.
		super(componentHost);

		// Set up the mouse handler.
		updateMouseHandler(null, getDocument());
	
		// Registered after the first setup, so a document already present is handled once by the
		// direct call and later changes arrive as events.
		addPropertyChangeListener("document", new DocumentChangeListener());
	}

	private void updateMouseHandler(Document oldDocument, Document document) {
		// Unregisters from getComponent() as it is now; if the component changed since
		// registration, the old listeners stay on the previous host.
		if (oldDocument != null) {
			ComponentHost component = getComponent();
			component.removeMouseListener(mouseHandler);
			component.removeMouseMotionListener(mouseHandler);
			mouseHandler = null;
		}
		// Mouse handling exists only while a document is set; with no document no listeners are
		// attached.
		if (document != null) {
			mouseHandler = new MouseHandler();
			ComponentHost component = getComponent();
			component.addMouseListener(mouseHandler);
			component.addMouseMotionListener(mouseHandler);
		}
	}

	final class DocumentChangeListener implements PropertyChangeListener{
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			Document oldDocument = (Document)event.getOldValue();
			Document document = (Document)event.getNewValue();
			updateMouseHandler(oldDocument, document);
		}
	}
	
	
	
	
	/**
	 * Gives you the URL string associated with the specified <code>Box</code>. If there is
	 * none associated you'll get null.
	 * @param box
	 * @return A URL string or null.
	 */
	String getHyperlinkUrl(Box box) {
		ReferenceToolkit tk = findReferenceToolkit();
		
		if (tk!=null) {
			final Node node = box.getNodeOrAnonymousNode();
			if (node != null) {
				// Look for <a href=..>. If find none, look for -ro-link property.
				String url = tk.findHyperlinkAnchorIdValue(node);
				if (StringUtils.isNotEmpty(url)) {
					return url;
				}
				url = findLinkProperty(node, tk.getEditorKit());
				if (StringUtils.isNotEmpty(url)) {
					return url;
				}
			}
		} //if
		
		return null;		
	} //getHyperlinkUrl(Box)
	
	private String findLinkProperty(Node node, XMLEditorKit kit) {
		// Walks from the node up through its ancestors, so the nearest node with a non-empty
		// string -ro-link value supplies the link.
		Node parent = node;
		while (parent != null) {
			CSSValueImpl prop = (CSSValueImpl) kit.getComputedStyle(parent)
					.getPropertyCSSValue("-ro-link"); //$NON-NLS-1$
			if (prop != null && prop.isString()) {
				String value = prop.getStringValue();
				if (StringUtils.isNotEmpty(value))
					return value;
			}
			parent = parent.getParentNode();
		}
		return null;
	}



	private ReferenceToolkit findReferenceToolkit() {
		ComponentHost component = getComponent();

		if (component != null) {
			XMLEditorKit editorKit = component.getEditorKit();
			if (editorKit != null) {
				return editorKit.getReferenceToolkit();
			}
		}// if
			
		return null;
	} //findReferenceToolkit


	/**
	 * Hook for subclasses; the default ignores activation.
	 */
	public void hyperlinkActivated(String url) {}
	
	
	/**
	 * The responsible listener for handling the changes in cursor properties.
	 */
	final class MouseHandler implements MouseListener, MouseMotionListener {
		
		public MouseHandler() {
		} //constructor

		@Override
		public void mouseMoved(MouseEvent event) {
			try {
				int eventX = getComponent().normalize(event.getX());
				int eventY = getComponent().normalize(event.getY());

				// Find view the mouse is over.
				Box position = getComponent().getViewRoot().findBoxViewNode(
						eventX, eventY);

				// Check if just hovering over the text document.
				if (position == null || position.isViewRoot()) {
					position = getComponent().getViewRoot()
							.getFirstChild();
				}
					
				if (position != null) {

					// Try to get a view
					if (position instanceof BoxView) {
						BoxView view = (BoxView) position;
						if (!view.isViewRoot()) {
							// Get cursor willed by document
							Cursor cursorFromDoc = view.getCursor();

							// A non-default cursor from the document is used only when
							// useDocumentCursor is set; otherwise the inline or default choice
							// below applies.
							if (cursorFromDoc != CursorFactory.DEFAULT_CURSOR
									&& useDocumentCursor) { // Skip default
								// cursor
								// definition
								currentCursor = cursorFromDoc;
							} else { // if no cursor specified, choose default.
								/*
								 * inline, non-replaced content gets
								 * LINK_CURSOR; replaced elements (like
								 * images) are excluded.
								 */
								if (view.isInline() && (!view.isReplacedElement())) {
									currentCursor = LINK_CURSOR;
								} else {
									currentCursor = null;
								}
							}

							if (currentCursor == null) {
								currentCursor = Cursor.getDefaultCursor();
							}
							setCursorLater(currentCursor);
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
				

		} //mouseMoved

		@Override
		public void mousePressed(MouseEvent e) {}
		
		@Override
		public void mouseReleased(MouseEvent e) {}

		@Override
		public void mouseDragged(MouseEvent e) {}

		@Override
		public void mouseClicked(MouseEvent event) {
			try {
				// Only primary-button clicks activate links.
				if(event.getButton()!=MouseEvent.BUTTON1) return;
				int eventX = getComponent().normalize(event.getX());
				int eventY = getComponent().normalize(event.getY());

				// Find view the mouse is over.
				Box position = getComponent().getViewRoot().findBoxViewNode(
						eventX, eventY);

				// Check if just hovering over the text document.
				if (position == null || position.isViewRoot()) { 
					position = getComponent().getViewRoot()
							.getFirstChild();
				} //if
					
				if (position != null) {
					// Get the associated URL string if any.
					String url = getHyperlinkUrl(position);
					if (url != null) {
						hyperlinkActivated(url);
					}
				} //if position
			} catch (Throwable e) {
				e.printStackTrace();
			}

		} //mouseClicked

		@Override
		public void mouseEntered(MouseEvent event) {

		} //mouseEntered

		@Override
		public void mouseExited(MouseEvent event) {

		} //mouseExited
	} //MouseHandler

} //BrowseInputHandler
