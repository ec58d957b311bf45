/*
 * Works out the name under which a Java object or class is presented to JavaScript. A class's own
 * JSName annotation wins first; failing that, the class chain is searched for a directly
 * implemented interface with a ProtoInterface annotation from one of three fixed packages, or for
 * a W3C interface whose name appears in the class's simple name. The Object overload adds
 * fallbacks for node lists and CSS objects, and the simple-name helpers strip implementation
 * suffixes.
 */
package com.dallator.xml.core.javascript.objects.util;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSObject;
import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.bom.script.annotations.JSName;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.bom.script.proto.ProtoStyleSheet;
import com.dallator.xml.core.javascript.dom.NodeProto;
import com.dallator.xml.core.javascript.html.HTMLUnknownElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JsUtil
//=====================================================================================================================
{

    /**
     * Package names of three marker classes, read once when the class loads;
     * getProtoInterfaceAnnotation reads ProtoInterface only from classes whose name starts with
     * one of these.
     */
    private static final String javascriptPackage = ClassNames.getPackageName(NodeProto.class);
    private static final String protoPackage = ClassNames.getPackageName(ProtoStyleSheet.class);
    private static final String htmlPackage = ClassNames.getPackageName(HTMLUnknownElement.class);

    /**
     * Determine the javaScript class name of a standard or extended DOM node.
     *
     * @param nodeClass
     *            class of the node
     * @return name use in javaScript code for the class
     */
    public static String determineDefiniteClassName(Class<?> nodeClass)
    //-----------------------------------------------------------------------------------------------------------------
    {
        // A null class has no name; the Object overload never passes null here because it calls
        // getClass().
        if (nodeClass == null) {
            return null;
        }
        // A non-empty JSName takes priority over anything derived from interfaces.
        String nodeTypeProposal = getAnnotationName(nodeClass);
        if (nodeTypeProposal != null) {
            return nodeTypeProposal;
        }
        return lookupInterfaceName(nodeClass);
    }

    /**
     * Determine the javaScript class name of a standard or extended DOM node.
     *
     * @param node
     *            the node
     * @return name use in javaScript code for the node
     */
    public static String determineDefiniteClassName(Object node)
    //-----------------------------------------------------------------------------------------------------------------
    {
        // node must be non-null. The class-based lookup runs first, and only a null or empty
        // result falls through to the checks below.
        String nodeTypeProposal = determineDefiniteClassName(node.getClass());
        if (!TextUtils.isEmpty(nodeTypeProposal)) {
            return nodeTypeProposal;
        }
        // An object counts as a NodeList only when it is not also an Element, so an element that
        // implements NodeList goes on to the CSS check and otherwise gets null.
        if (node instanceof NodeList && !(node instanceof Element)) {
            return "NodeList";
        }
        // Example: StyleRuleImpl loses its Impl suffix to give StyleRule, then gets the CSS
        // prefix, giving CSSStyleRule; a class named CssValueImpl becomes CssValue, because the
        // prefix test ignores case.
        if (node instanceof CSSObject || node instanceof AbstractCSSNode) {
            nodeTypeProposal = node.getClass().getSimpleName();
            if (!TextUtils.isEmpty(nodeTypeProposal)) {
                if (nodeTypeProposal.endsWith("Impl")) {
                    nodeTypeProposal = nodeTypeProposal.substring(0, nodeTypeProposal.length() - 4);
                }
                if (!nodeTypeProposal.toUpperCase()
                                     .startsWith("CSS")) {
                    nodeTypeProposal = "CSS" + nodeTypeProposal;
                }
                return nodeTypeProposal;
            }
        }
        // Anything not matched above has no JavaScript class name.
        return null;
    }

    /**
     * Look up the implemented interface (also recursive into parent classes)
     *
     * @param nodeClass
     *            class to inspect
     * @return interface name or null if none matches
     */
    private static String lookupInterfaceName(Class<?> nodeClass)
    //-----------------------------------------------------------------------------------------------------------------
    {
        // The simple name is lowercased once, so the W3C test below is a case-insensitive
        // substring match.
        String realName = nodeClass.getSimpleName()
                                   .toLowerCase();
        String result = null;
        Class<?> currentClass = nodeClass;
        // Climbs from the given class through its superclasses, stopping before Object; only the
        // interfaces each class declares directly are checked, not their super-interfaces.
        while (currentClass != Object.class) {
            for (Class<?> interfaceClass : currentClass.getInterfaces()) {
                // A ProtoInterface annotation ends the search of this class at once and takes
                // precedence over a W3C match found earlier in the same class.
                final String protoName = getProtoInterfaceName(interfaceClass);
                if (protoName != null) {
                    result = protoName;
                    break;
                }
                String name = interfaceClass.getSimpleName();
                String interfaceName = interfaceClass.getName();
                // A W3C-package interface matches when its simple name is contained in the class's
                // simple name; for example, htmldivelementimpl contains htmldivelement. The loop
                // goes on after such a match, so a later matching W3C interface of the same class
                // replaces it.
                if (interfaceName.startsWith("org.w3c.") || interfaceName.startsWith("com.dallator.w3c.")) {
                    if (realName.contains(name.toLowerCase())) {
                        result = name;
                    }
                }
            }
            // The first class in the chain that yields any match decides; superclasses are
            // consulted only when the subclass gave nothing.
            if (result != null) {
                return result;
            }
            currentClass = currentClass.getSuperclass();
        }
        return null;
    }

    /**
     * Determine the "simple" class name of a standard or extended DOM object.
     *
     * @param domObject
     *            the DOM object
     * @return simple name for the DOM object's class
     */
    public static final String determineSimpleClassName(Object domObject)
    //-----------------------------------------------------------------------------------------------------------------
    {
        // domObject must be non-null.
        return determineSimpleClassName(domObject.getClass());
    }

    /**
     * Same as {@link #determineSimpleClassName(Object)} but works with classes
     * instead.
     *
     * @param domClass
     *            the DOM class
     * @return simple name for DOM class
     */
    public static final String determineSimpleClassName(Class<?> domClass)
    //-----------------------------------------------------------------------------------------------------------------
    {
        // Example: NodeImpl becomes Node, while a name without either suffix is returned
        // unchanged.
        return stripSuffixes(domClass.getSimpleName());
    }

    private static final String stripSuffixes(String s)
    //-----------------------------------------------------------------------------------------------------------------
    {
        // Ext is checked before Impl, so FooImplExt becomes Foo while FooExtImpl becomes FooExt.
        if (s.endsWith("Ext")) {
            s = s.substring(0, s.lastIndexOf("Ext"));
        }
        if (s.endsWith("Impl")) {
            s = s.substring(0, s.lastIndexOf("Impl"));
        }
        return s;
    }

    public static String getAnnotationName(Class<?> nodeClass)
    //-----------------------------------------------------------------------------------------------------------------
    {
        if (nodeClass != null) {
            JSName nameAnnotation = nodeClass.getAnnotation(JSName.class);
            if (nameAnnotation != null) {
                String name = nameAnnotation.name();
                // An empty annotation name counts as no annotation.
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        }
        return null;
    }

    public static boolean isProtoInterface(Class<?> nodeClass)
    //-----------------------------------------------------------------------------------------------------------------
    {
        return getProtoInterfaceAnnotation(nodeClass) != null;
    }

    public static String getProtoInterfaceName(Class<?> nodeClass)
    //-----------------------------------------------------------------------------------------------------------------
    {
        ProtoInterface pi = getProtoInterfaceAnnotation(nodeClass);
        if (pi != null) {
            return pi.value();
        }
        return null;
    }

    private static ProtoInterface getProtoInterfaceAnnotation(Class<?> nodeClass)
    //-----------------------------------------------------------------------------------------------------------------
    {
        if (nodeClass != null) {
            String className = nodeClass.getName();
            // A prefix test on the fully qualified name, so classes in subpackages of these three
            // packages also qualify; a ProtoInterface annotation on a class anywhere else is
            // ignored.
            if (className.startsWith(javascriptPackage) || className.startsWith(htmlPackage) || className.startsWith(protoPackage)) {
                return nodeClass.getAnnotation(ProtoInterface.class);
            }
        }
        return null;
    }

}
