/*
 * Defines how format code matches, reads and writes a named value on a DOM node, with two
 * implementations. DomNodeAccessor hands each call to DomUtil, working on attributes, and
 * setProperty writes a style property. CssNodeAccessor reads from the computed style of the node's
 * document view, found through getStyledDocument, and its write methods have empty bodies.
 * supportsCss lets callers tell the two apart.
 */
package com.dallator.edf.format;

import com.dallator.util.css.CssUtil;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.views.AbstractView;

public interface NodeAccessor
	{

	public boolean matches(Node node, String name, String value, boolean ignoreCase);

	public String getValue(Node node, String name);

	public void setAttribute(Node node, String name, String value);

	public void setProperty(Node node, String name, String value);

	public void removeAttribute(Node node, String name);

	public void setNamespacedAttribute(Node node, String name, String value);

	public void setAttributes(Node node, String name, String[] values);

	/**
	 * Returns false in DomNodeAccessor and true in CssNodeAccessor.
	 */
	public boolean supportsCss();


	public static class DomNodeAccessor
		implements NodeAccessor
		{

		public boolean matches(Node node, String name, String value, boolean ignoreCase)
			{
			return DomUtil.matchesAttribute(node, name, value, ignoreCase);
			}


		public String getValue(Node node, String name)
			{
			return DomUtil.getAttributeValue(node, name);
			}


		public void setAttribute(Node node, String name, String value)
			{
			DomUtil.setAttribute(node, name, value, null);
			}


		public void removeAttribute(Node node, String name)
			{
			DomUtil.removeAttribute(node, name);
			}


		public void setProperty(Node node, String name, String value)
			{
			DomUtil.setStyleProperty(node, name, value);
			}


		public void setNamespacedAttribute(Node node, String name, String value)
			{
			DomUtil.setNamespacedAttribute(node, name, value);
			}


		public void setAttributes(Node node, String name, String[] values)
			{
			DomUtil.setAttributes(node, name, values);
			}


		public boolean supportsCss()
			{
			return false;
			}

		}

	public static class CssNodeAccessor
		implements NodeAccessor
		{

		public boolean matches(Node node, String name, String value, boolean ignoreCase)
			{
			// Reads the named property's CSS value from the node's computed style and lets
			// CssUtil.hasValueMatching test it against value, passing true as its third argument.
			return CssUtil.hasValueMatching(getStyledDocument(node).getNodeStyle(node).getPropertyCSSValue(name), value, true);
			}


		public String getValue(Node node, String name)
			{
			String result=getStyledDocument(node).getNodeStyle(node).getPropertyValue(name);
			// An empty property string is reported as null, so callers get the same result for an
			// unset property and an empty one.
			return (result!=null && result.length()>0) ? result : null;
			}


		public void setAttribute(Node node, String name, String value)
			{
			}


		public void removeAttribute(Node node, String name)
			{
			}


		public void setProperty(Node node, String name, String value)
			{
			}


		public void setNamespacedAttribute(Node node, String name, String value)
			{
			}

		public void setAttributes(Node node, String name, String[] values)
			{
			}


		public boolean supportsCss()
			{
			return true;
			}


		/**
		 * Finds the ComputedStyleView through the owner document's default view. A ViewRoot, or a
		 * WindowImpl's view root, supplies its CSS styled document, and a view that is itself a
		 * ComputedStyleView is used directly.
		 */
		private ComputedStyleView getStyledDocument(Node node)
			{
			Document ownerDocument=DomUtil.getOwnerDocument(node);

			if(ownerDocument instanceof PSVIDocumentImplExt)
				{
				AbstractView defaultView=((PSVIDocumentImplExt)ownerDocument).getDefaultView();

				if(defaultView instanceof ViewRoot)
					return ((ViewRoot)defaultView).getCSSStyledDocument();
				else if(defaultView instanceof WindowImpl)
					return ((WindowImpl)defaultView).getViewRoot().getCSSStyledDocument();
				else if(defaultView instanceof ComputedStyleView)
					return (ComputedStyleView)defaultView;
				}

			// Reached for owner documents that are not PSVIDocumentImplExt, or whose default view
			// is none of the three handled types.
			return null;
			}

		}

	}
