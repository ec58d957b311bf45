/*
 * Rhino wrapper for a form element that lets scripts reach its controls by name attribute, as in
 * form.user, before the form's own Java members.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.util.dom.DOMToolkit;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

public class HTMLFormElementObject extends NativeJavaObject {

  public HTMLFormElementObject( Scriptable scope, Object object, Class type ) {
    super( scope, object, type );
  }

  public Object get( String name, Scriptable start ) {

    HTMLCollection collection = ( (HTMLFormElement) javaObject ).getElements();

    // Controls are scanned on each access, names compared ignoring case and the first match taken,
    // so a control named action hides the form's action property.
    for ( int i = 0, count = collection.getLength(); i < count; i++ ) {
      Node node = (Node) collection.item( i );
      String nodeName = DOMToolkit.getAttribute( node, "name", "", true );//$NON-NLS-1$//$NON-NLS-2$
      if ( nodeName.equalsIgnoreCase( name ) ) {
        return Context.javaToJS( node, this );
      }
    }

    return super.get( name, start );
  }
}
