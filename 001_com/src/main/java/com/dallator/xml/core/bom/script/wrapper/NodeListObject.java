/*
 * Rhino wrapper for a DOM NodeList that lets scripts index it like an array, as in list[0].
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.NativeJavaObject;
import com.dallator.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListObject extends NativeJavaObject {

  public NodeListObject( Scriptable scope, Object nodeList, Class staticType ) {
    super( scope, nodeList, staticType );
  }

  /**
   * Indices with no node, such as ones out of range, fall back to the ordinary Java wrapper
   * lookup.
   */
  public Object get( int index, Scriptable start ) {
    Node node = ( (NodeList) javaObject ).item( index );
    if ( node != null ) {
      return Context.javaToJS( node, this );
    } else {
      return super.get( index, start );
    }
  }


}
