/*
 * Wraps HTML DOM elements for script and adjusts reads made through get. getAttribute is wrapped
 * so a missing attribute reads as null, and nodeName and tagName are upper-cased for nodes that
 * NodeUtils.isXhtmlElement accepts. On elements in the SVG namespace, a property the HTML wrapper
 * lacks, or className, is read from the SVG node that the element resolves to through its view
 * root. Methods found there are bound so each call resolves its this value again, and Node results
 * are mapped back into the HTML tree. Whether a name counts as an SVG property is decided by
 * probing a scratch SVG element of the same local name, with the answers cached per thread.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.apache.batik.anim.dom.SVG12DOMImplementation;
import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeJavaMethod;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsInitializer;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.javascript.ViewUtils;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.util.SvgUtils;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class HTMLElementObject extends NodeObject
{
    /**
     * One convertor with no state is shared by every wrapper.
     */
    private final static HtmlToSvgElementConvertor svgConvertor = new HtmlToSvgElementConvertor();
    /**
     * Each thread lazily gets its own cache, which has its own scratch SVG document and wrapped
     * probe elements.
     */
    private final static ThreadLocal<SvgElementHasCache> svgCache = ThreadLocal.withInitial(() -> new SvgElementHasCache());
    /**
     * Set on first use to the cache of the thread that made that call, then reused by this
     * wrapper.
     */
    private SvgElementHasCache cache = null;

    public HTMLElementObject()
    {
        super();
    }

    public HTMLElementObject(Scriptable scriptable, Object o, Class<?> c)
    {
        super(scriptable, o, c);
    }

    public HTMLElementObject(Scriptable scriptable, Object o, Class<?> c, boolean b)
    {
        super(scriptable, o, c, b);
    }

    @Override
    public Object get(String s, final Scriptable scriptable)
    {
        // Every branch below starts from the result NodeObject gives, and falls back to returning
        // that result unchanged.
        final Object result = super.get(s, scriptable);
        if (s.equals("getAttribute") && result instanceof Function)
        { // getAttribute() returns null instead of '' for attributes that
            // do not exist
            return JsInitializer.initBaseFunctionProto(new BaseFunction()
            {
                @Override
                public Object call(Context ctx, Scriptable scope, Scriptable scriptable, Object[] objects)
                {
                    Object result2 = JavaScriptContext.call((Function) result, ctx, scope, scriptable, objects);
                    // Only an empty result is checked, and only when a name was passed. The this
                    // value is unwrapped and asked hasAttribute with String.valueOf of the first
                    // argument. For example, getAttribute('title') gives null on an element
                    // without title and '' on one with title=""; a this value that is not an
                    // HTMLElement keeps ''.
                    if ("".equals(result2) && objects.length > 0)
                    {
                        Object unwrapped = JsToolkit.unwrap(scriptable);
                        return unwrapped instanceof HTMLElement && !((HTMLElement) unwrapped).hasAttribute(String.valueOf(objects[0])) ? null : result2;
                    }
                    return result2;
                }

                @Override
                public Object get(String name, Scriptable scope)
                {
                    // Printing the function gives a getAttribute declaration whose body is the
                    // original function's text inside a block comment.
                    if (name.equals("toString"))
                    {
                        return JsInitializer.initBaseFunctionProto(new BaseFunction()
                        {
                            @Override
                            public Object call(Context ctx, Scriptable scope, Scriptable scriptable, Object[] objects)
                            {
                                return "function getAttribute() {/*\n" + result.toString() + "*/}\n";
                            }
                        }, scope);
                    }
                    return super.get(name, scope);
                }
            }, scriptable);
        }
        else if ((s.equals("nodeName") || s.equals("tagName")) && result instanceof String && NodeUtils.isXhtmlElement((Node) javaObject, true))
        {
            // upper-case nodeName and tagName
            return ((String) result).toUpperCase();
        }
        else if ((result == UniqueTag.NOT_FOUND || s.equals("className")) && "http://www.w3.org/2000/svg".equals(((Node) javaObject).getNamespaceURI()) && isSvgProperty(((Node) javaObject).getLocalName(), s, scriptable))
        {
            // delegate SVG properties to the equivalent SVG element
            Object svgResult = svgConvertor.convert(javaObject);
            // Null when the object is not an HTMLElement, has no view root, or resolves to no SVG
            // node. The HTML result is then returned, and the ownerSVGElement walk is not tried.
            if (svgResult != null)
            {
                Scriptable svgScriptable = JavaScriptContext.getJavaScriptContext(this).wrapIntoScriptable(svgResult);
                Object svgWrapperResult = svgScriptable.get(s, svgScriptable);
                // Null, NOT_FOUND and undefined all count as no value on the SVG side.
                if (svgWrapperResult != null && svgWrapperResult != UniqueTag.NOT_FOUND && !Undefined.isUndefined(svgWrapperResult))
                {
                    // The method is returned wrapped, so that each call converts its this value
                    // with the same HTML-to-SVG convertor.
                    if (svgWrapperResult instanceof NativeJavaMethod)
                    {
                        return svgConvertor.bind((NativeJavaMethod) svgWrapperResult, scriptable);
                    }
                    Object svgWrapperUnwrapped = JsToolkit.unwrap(svgWrapperResult);
                    // An SVG node result is replaced with whatever SvgUtils.findEquivalentNode
                    // finds for it against this element. When that is null, the check below fails
                    // and the HTML result is returned instead.
                    if (svgWrapperUnwrapped instanceof Node)
                    { // map the result back to a Node in the underlying
                        // object tree
                        svgWrapperResult = SvgUtils.findEquivalentNode((Node) JsToolkit.unwrap(svgWrapperResult), (Node) javaObject);
                    }
                    if (svgWrapperResult != null)
                    {
                        return Context.javaToJS(svgWrapperResult, scriptable);
                    }
                }
                if ("ownerSVGElement".equals(s))
                {
                    // find the nearest svg ancestor
                    Node ownerSvgElement = (Node) javaObject;
                    // The walk starts at the element itself, so an svg element reports itself.
                    // Node names are compared ignoring case, and running out of parents leaves
                    // null.
                    do
                    {
                        if (ownerSvgElement == null || "svg".equalsIgnoreCase(ownerSvgElement.getNodeName()))
                        {
                            break;
                        }
                        ownerSvgElement = ownerSvgElement.getParentNode();
                    }
                    while (true);
                    // With no svg ancestor, the NOT_FOUND from the HTML lookup is returned.
                    if (ownerSvgElement != null)
                    {
                        return Context.javaToJS(ownerSvgElement, scriptable);
                    }
                }
            }
        }
        if (result == UniqueTag.NOT_FOUND && "createSVGRect".equalsIgnoreCase(s) && "svg".equalsIgnoreCase(((HTMLElementImpl) javaObject).getNodeName()))
        {
            // Any non-empty string is truthy in script, so code that only tests whether
            // createSVGRect exists on an svg element sees it as present.
            return "non-falsy dummy for highcharts";
        }
        return result;
    }

    /**
     * Answers from the per-thread cache whether an SVG element with this local name has the
     * property.
     */
    private boolean isSvgProperty(String localName, String property, Scriptable scriptable)
    {
        SvgElementHasCache theCache;
        if (cache != null)
        {
            theCache = cache;
        }
        else
        {
            theCache = svgCache.get();
            cache = theCache;
        }
        return theCache.has(localName, property, scriptable);
    }

    private static final class HtmlToSvgElementConvertor
    {
        /**
         * A function that calls the method on the SVG node of its this value, or on the this value
         * itself when that has none.
         */
        Function bind(final NativeJavaMethod method, final Scriptable scope)
        {
            final BaseFunction bound = new BaseFunction()
            {
                @Override
                public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args)
                {
                    final Object svgNode = convert(JsToolkit.unwrap(thisObj));
                    // A this value with no SVG node, such as one that is not an HTMLElement, gets
                    // the method called on it unchanged.
                    final Scriptable target = svgNode == null ? thisObj : JavaScriptContext.getJavaScriptContext(callScope).wrapIntoScriptable(svgNode);
                    return method.call(cx, callScope, target, args);
                }
            };
            ScriptRuntime.setFunctionProtoAndParent(bound, scope);
            return bound;
        }

        /**
         * Returns null for anything that is not an HTMLElement and for elements without a view
         * root; otherwise returns what SvgUtils.resolveNode gives, which may also be null.
         */
        public Object convert(Object javaObject)
        {
            if (javaObject instanceof HTMLElement)
            {
                HTMLElement e = (HTMLElement) javaObject;
                ViewRoot rv = ViewUtils.getViewRootOf(e);
                if (rv != null)
                {
                    return SvgUtils.resolveNode(e, rv, false, true);
                }
            }
            return null;
        }
    }

    private final static class SvgElementHasCache
    {
        private final Document svgDocument = SVG12DOMImplementation.getDOMImplementation()
                .createDocument("http://www.w3.org/2000/svg", null, null);
        /**
         * Wrapped probe elements by local name, at most 64, so each element name is created and
         * wrapped only once while it stays cached.
         */
        private final LimitedMap<String, Scriptable> svgEleSlm = new LimitedMap<>(64);
        private final LimitedMap<String, Boolean> svgEleSlmWrap2 = new LimitedMap<>(1024);

        public boolean has(String localName, String property, Scriptable scriptable)
        {
            // Keys join local name and property, for example "rect.width". Answers, false ones
            // included, are kept up to 1024 entries, and a cached Boolean answers without touching
            // a probe element.
            Boolean sew2 = svgEleSlmWrap2.get(localName+"."+property);
            if (sew2 == null)
            {
                Scriptable wrapped = null;
                wrapped = svgEleSlm.get(localName);
                if (wrapped == null)
                {
                    // The wrapper is made in the scope of the first caller that needs this local
                    // name, and it is reused for every later property of that name.
                    wrapped = (Scriptable) Context
                            .javaToJS(svgDocument.createElementNS("http://www.w3.org/2000/svg", localName), scriptable);
                    svgEleSlm.put(localName, wrapped);
                }
                sew2 = wrapped.has(property, scriptable);
                svgEleSlmWrap2.put(localName+"."+property, sew2);
            }
            return sew2;
        }

        /**
         * A LinkedHashMap in insertion order that drops its oldest entry once it grows past max,
         * so eviction is first-in first-out rather than by last use.
         */
        private final static class LimitedMap<K, V> extends LinkedHashMap<K, V>
        {
            private final int max;

            public LimitedMap(int max)
            {
                this.max = max;
            }

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
            {
                // Checked after each insertion. With max 64, adding a 65th distinct key removes
                // the first key inserted; putting a new value for an existing key keeps that key's
                // place.
                return super.size() > max;
            }
        }
    }
}
