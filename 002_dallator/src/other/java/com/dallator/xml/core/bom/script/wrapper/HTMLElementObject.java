/*
 * Adjusts how an HTML element appears to script, on top of NodeObject. getAttribute is replaced by
 * a function that returns null for absent attributes and otherwise delegates, and nodeName and
 * tagName are upper-cased. When the element lacks a name and is in the SVG namespace, the name is
 * looked up on the matching node of the rendered SVG document. Methods found there receive the
 * shared converter. Elements named svg report a placeholder for createSVGRect.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeJavaMethod;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.util.dom.NodePathMapper;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.replacedElements.SVGReplacedElement;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLElement;

public class HTMLElementObject extends NodeObject {

	public HTMLElementObject() {
	}

	public HTMLElementObject(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}

	public HTMLElementObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	@Override
	public Object get(String name, Scriptable start) {
		Object value = super.get(name, start);
		if (name.equals("getAttribute") && value instanceof Function) {
			// getAttribute returns null if the attribute is not specified on the element
			return new BaseFunction() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					// Only a string first argument triggers the attribute check. Any other kind of
					// call goes straight to the wrapped method.
					if (args.length > 0 && args[0] instanceof String) {
						Object javaObject = JavaScriptContext.unwrap(thisObj);
						if (javaObject instanceof HTMLElement) {
							HTMLElement e = (HTMLElement) javaObject;
							if (!e.hasAttribute((String) args[0])) {
								return null;
							}
						}
					}
					// value is the original Java method from the lookup above, captured by the
					// closure. thisObj is passed on so the method runs on the element the script
					// called it on.
					return ((Function) value).call(cx, scope, thisObj, args);
				}

				@Override
				public Object get(String name, Scriptable scope) {
					// Only toString is replaced. It gives function source text whose body is a
					// comment holding the wrapped method's own text.
					if (name.equals("toString")) {
						return new BaseFunction() {

							@Override
							public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
								return "function getAttribute() {/*\n" + value.toString() + "*/}\n";
							}

						};
					}
					else {
						return super.get(name, scope);
					}
				}

			};
		}
		else if ((name.equals("nodeName") || name.equals("tagName")) && value instanceof String) {
			// For example, "div" becomes "DIV". toUpperCase here uses the default locale.
			return ((String) value).toUpperCase();
		}
		else {
			if (value == UniqueTag.NOT_FOUND) {

				// convert returns its argument unchanged unless a rendered SVG counterpart is
				// found, so this identity check tells whether a counterpart exists.
				Object obj = svgConverter.convert(javaObject);
				if (obj != javaObject) {
					JavaScriptContext ctx = JavaScriptContext.getJavaScriptContext(this);
					Scriptable sp = ctx.wrapIntoScriptable(obj);
					Object res = sp.get(name, sp);
					// Only methods are taken from the counterpart. Any other property found there
					// is ignored, and the original NOT_FOUND continues to the check below.
					if (res instanceof NativeJavaMethod) {
						((NativeJavaMethod) res).setConverter(svgConverter);
						return res;
					}
				}
			}

			if (value == UniqueTag.NOT_FOUND && "createSVGRect".equalsIgnoreCase(name) && "svg".equalsIgnoreCase(((HTMLElementImpl) javaObject).getNodeName())) {
				// non-falsy placeholder so that checks for "createSVGRect" on svg elements succeed
				return "non-falsy dummy for highcharts";
			}

			return value;
		}
	}

	/**
	 * A single stateless converter, shared by all element wrappers and by every method it is
	 * attached to.
	 */
	private static final HtmlToSvgElementConvertor svgConverter = new HtmlToSvgElementConvertor();

	private static final class HtmlToSvgElementConvertor implements NativeJavaMethod.Converter {

		@Override
		public Object convert(Object o) {
			// The steps are: find the nearest svg ancestor, find its rendered box in the window's
			// view, take the SVG document held by that box's replaced element, and resolve the
			// same node path under that document's root element.
			if (o instanceof HTMLElement && "http://www.w3.org/2000/svg".equals(((HTMLElement) o).getNamespaceURI())) {
				Node n = (Node) o;
				// The walk starts at o itself, so an svg element counts as its own ancestor.
				while (n != null && !"svg".equalsIgnoreCase(n.getNodeName())) {
					n = n.getParentNode();
				}

				// With no svg ancestor, no rendered box or no document, the original object is
				// returned unchanged.
				if (n != null) {
					// This assumes the owner document is an HTMLDocumentImpl whose default view is
					// a WindowImpl, and that the box is a BoxView holding an SVGReplacedElement.
					// Otherwise the casts throw ClassCastException.
					Box b = ((WindowImpl) ((HTMLDocumentImpl) n.getOwnerDocument()).getDefaultView()).getViewRoot().findBoxViewNode(n);
					if (b != null) {
						SVGReplacedElement r = (SVGReplacedElement) ((BoxView) b).getReplacedElement();
						Document doc = r.getDoc();
						if (doc != null) {
							o = new NodePathMapper(n, (Node) o).resolveIn(doc.getDocumentElement());
						}
					}
				}
			}
			return o;
		}
	}
}
