/*
 * Rhino wrapper for an HTMLCollection that answers property names through namedItem and indices
 * through item before trying ordinary Java members.
 */
package com.dallator.xml.core.bom.script.wrapper;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

public class HTMLCollectionObject extends NativeJavaObject {

  public HTMLCollectionObject( Scriptable scope, Object html_collection, Class staticType ) {
    super( scope, html_collection, staticType );
  }

  public Object get( String name, Scriptable start ) {
    // Named items shadow Java members: an element found by namedItem("length") hides the
    // collection's length property.
    Node node = ( (HTMLCollection) javaObject ).namedItem( name );
    if ( node != null ) {
      return Context.javaToJS( node, this );
    } else {
      return super.get( name, start );
    }
  }

  public Object get( int index, Scriptable start ) {
    Node node = ( (HTMLCollection) javaObject ).item( index );
    if ( node != null ) {
      return Context.javaToJS( node, this );
    } else {
      // Missing indices fall back to the ordinary Java wrapper lookup.
      return super.get( index, start );
    }
  }

}
