/*
 * Extends the HTML element wrapper for canvas elements so that toBlob and roToBlobHD return a
 * script function. The function encodes the canvas bitmap as PNG in memory, wraps the bytes in a
 * Blob and hands it to a callback; every other member name goes to the parent lookup.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Callable;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.xml.core.bom.Blob;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElementImpl;
import com.dallator.xml.replacedElements.canvas.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class HTMLCanvasElementObject extends HTMLElementObject {

    public HTMLCanvasElementObject() {
    }

    public HTMLCanvasElementObject(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    public HTMLCanvasElementObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean dynamicScope) {
        super(scope, javaObject, staticType, dynamicScope);
    }

    @Override
    public Object get(final String name, Scriptable scope) {
        // Only these two names are intercepted, and each read builds a new function.
        if (!"toBlob".equals(name) && !"roToBlobHD".equals(name)) {
            return super.get(name, scope);
        } else {
            final BaseFunction fun = new BaseFunction() {
                
                @Override
                public Object call(Context cx, Scriptable ctxScope, Scriptable thisObj, Object[] args) {
                    // The first argument must be callable; a call with no arguments, or with a
                    // non-callable first one, fails with a Java exception.
                    Callable returnHandler = (Callable) args[0];
                    Bitmap fork = ((HTMLCanvasElementImpl)javaObject).getCanvas().getBitmap();
                    // roToBlobHD encodes the full bitmap image, while toBlob encodes the
                    // scaled-down one.
                    BufferedImage image = "roToBlobHD".equals(name) ? fork.getBufferedImage() : fork.getBufferedImageScaledDown();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        ImageIO.write(image, "PNG", baos);
                    } catch (IOException ex) {
                    }
                    // The Blob gets the bytes written so far and the "image/png" type, and is
                    // created in the scope captured from get.
                    Blob blob = Blob.constructBlob(baos.toByteArray(), "image/png", scope);
                    // The callback runs at once, during this call, with the function itself as its
                    // this value.
                    returnHandler.call(cx, this, this, new Object[]{blob});
                    // The function returns null; the Blob reaches the script only through the
                    // callback.
                    return null;
                }

            };
            return fun;
        }
    }

}
