/*
 * Builds img elements for script code that constructs an image object. newInstance creates the
 * element through the held Document, copies up to two optional arguments into the width and height
 * attributes, and passes the element to the ObjectBridge to turn it into a script value.
 */
package com.dallator.xml.core.javascript.proxy.factory;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.proxy.ProxyInstantiable;
import com.dallator.util.ClassNames;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImageFactory implements ProxyInstantiable {

    private final ObjectBridge host;
    private final Document document;

    public ImageFactory(ObjectBridge host, Document document) {
        this.host = host;
        this.document = document;
    }

    @Override
    public Object newInstance(Value... arguments) {
        Element image = document.createElement("img");
        setOptionalAttribute(arguments, 0, image, "width");
        setOptionalAttribute(arguments, 1, image, "height");
        return host.toJs(image);
    }

    private void setOptionalAttribute(Value[] arguments, int optionalIndex, Element image, String attribute) {
        // An attribute is set when this argument or any later one is defined, so a defined height
        // with an undefined width still writes a width attribute.
        if (hasDefinedFrom(arguments, optionalIndex)) {
            image.setAttribute(attribute, toDimension(arguments[optionalIndex]));
        }
    }

    /**
     * Indexes past the end skip the loop and return false, so a missing argument is never read.
     */
    private boolean hasDefinedFrom(Value[] arguments, int optionalIndex) {
        for (int i = optionalIndex; i < arguments.length; i++) {
            if (!host.isUndefined(arguments[i])) {
                return true;
            }
        }
        return false;
    }

    private String toDimension(Value value) {
        int i = 0;
        if (value != null) {
            if (value.isNumber()) {
                if (value.fitsInInt()) {
                    i = value.asInt();
                } else if (value.fitsInDouble()) {
                    i = Double.valueOf(value.asDouble()).intValue();
                }
            } else {
                String s = value.isString() ? value.asString() : value.toString();
                double d = ClassNames.toDouble(s, 0.0);
                i = Double.valueOf(d).intValue();
            }
        }
        return String.valueOf(Math.max(i, 0));
    }
}
