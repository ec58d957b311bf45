/*
 * Wrap factory that the script context installs, choosing a DOM-aware wrapper for HTML documents,
 * forms, collections and node lists, and the plain Java wrapper for anything else.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.xml.core.bom.script.wrapper.HTMLCollectionObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLDocumentObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLFormElementObject;
import com.dallator.xml.core.bom.script.wrapper.NodeListObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLFormElement;

public class WrapFactoryExt extends WrapFactory {

  public Scriptable wrapAsJavaObject( Context cx, Scriptable scope, Object javaObject, Class staticType ) {

    // Checks run in this order and the first match wins, so an object that is both an
    // HTMLCollection and a NodeList gets the collection wrapper with its name lookup.
    if ( javaObject instanceof HTMLDocument ) {
      return new HTMLDocumentObject( scope, javaObject, staticType );
    }
    if ( javaObject instanceof HTMLFormElement ) {
      return new HTMLFormElementObject( scope, javaObject, staticType );
    }
    if ( javaObject instanceof HTMLCollection ) {
      return new HTMLCollectionObject( scope, javaObject, staticType );
    }
    if ( javaObject instanceof NodeList ) {
      return new NodeListObject( scope, javaObject, staticType );
    }
    return new NativeJavaObject( scope, javaObject, staticType );
  }

}
