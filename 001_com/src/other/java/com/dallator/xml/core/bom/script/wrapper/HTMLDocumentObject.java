/*
 * Rhino wrapper for an HTML document that lets scripts reach a form by its name attribute, as in
 * document.login, ahead of the document's Java members.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.util.dom.DOMToolkit;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;

public class HTMLDocumentObject extends NativeJavaObject {

  public HTMLDocumentObject( Scriptable scope, Object doc, Class staticType ) {
    super( scope, doc, staticType );
  }

  public Object get( String name, Scriptable start ) {
    HTMLCollection collection = ( (HTMLDocument) javaObject ).getForms();
    // Forms are scanned on every access with names compared ignoring case, so document.LOGIN also
    // finds name="login"; the first match wins.
    for ( int i = 0, count = collection.getLength(); i < count; i++ ) {
      Node node = (Node) collection.item( i );
      String nodeName = DOMToolkit.getAttribute( node, "name", "", true );//$NON-NLS-1$
      if ( nodeName.equalsIgnoreCase( name ) ) {
        return Context.javaToJS( node, this );
      }
    }

    return super.get( name, start );
  }

}
