/*
 * Adapts a DOM node for script, with two adjustments on top of the parent's property lookup. If
 * childNodes resolves to the node itself, script gets a separate list object that delegates to the
 * node; it is created once per proxy. For nodes in the SVG namespace, members the node lacks are
 * looked up on the object that the view root resolves to. Node results from there are mapped back
 * to the equivalent node under this one.
 */
package com.dallator.xml.core.javascript.proxy;

import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.xml.core.javascript.ViewUtils;
import com.dallator.xml.core.javascript.bridge.HostObjectProxy;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;
import com.dallator.xml.core.util.SvgUtils;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeProxy extends HostObjectProxy {

  public NodeProxy(Node target, HashMap<String, PropertyAccessor> properties, Object oContext, ObjectBridge bridge) {
    super(target, properties,oContext,bridge);
  }

  private StaticNodeList childNodesWrapper=null;

  @Override
  protected Object lookupMember(String key) {
    // These two names are answered with a new bridge object before the parent lookup runs, so a
    // node's own length or item never reaches script.
    if (key.equals("length") || key.equals("item")) {
      return bridge.newObject();
    }
    Object result = super.lookupMember(key);
    if (key.equals("childNodes")) {
      if (result==target) {
        if (childNodesWrapper==null) {
          childNodesWrapper=new StaticNodeList((NodeList)result);
        }
        return childNodesWrapper;
      }
    }
    // className is forwarded for SVG nodes even when the node itself already has a value.
    if ((bridge.isUndefined(result) || key.equals("className")) && "http://www.w3.org/2000/svg".equals(((Node)target).getNamespaceURI())) {
      Object root=getViewRootObject(target);
      root = bridge.toJs(root);
      if (root instanceof NodeProxy) {
        // handle the proxy special case
        Object svgResult=((NodeProxy)root).lookupMember(key);
        if (svgResult instanceof Node) {
          result=SvgUtils.findEquivalentNode((Node)svgResult,(Node)target);
        } else {
          result=svgResult;
        }
      } else if ("createSVGRect".equals(key)) {
        // dummy value for SVG detection
        result="non-falsy dummy for SVG detection";
      }
    }
    return result;
  }

  @Override
  public boolean hasMember(String key) {
    boolean result=super.hasMember(key);
    if (result) {
      return result;
    }
    if ("http://www.w3.org/2000/svg".equals(((Node)target).getNamespaceURI())) {
      if ("createSVGRect".equals(key)) {
        return true;
      }
      Object root = getViewRootObject(target);
      root=bridge.toJs(root);
      if (root instanceof NodeProxy) {
        return ((NodeProxy)root).hasMember(key);
      }
    }
    return false;
  }

  /**
   * Returns null unless the node is an HTMLElement with a view root; only then does SvgUtils
   * resolve the object to consult.
   */
  private static Object getViewRootObject(Object node) {
    if (node instanceof HTMLElement) {
      HTMLElement htmlElement = (HTMLElement) node;
      ViewRoot root = ViewUtils.getViewRootOf(htmlElement);
      if (root != null) {
        node = SvgUtils.resolveNode(htmlElement, root, false,true);
        return node;
      }
    }
    return null;
  }


  /**
   * A plain NodeList that delegates to another list.
   */
  public static final class StaticNodeList implements NodeList {

    private final NodeList nodes;

    public StaticNodeList(NodeList target) {
      this.nodes=target;
    }

    @Override
    public Node item(int index) {
      return nodes.item(index);
    }

    @Override
    public int getLength() {
      return nodes.getLength();
    }
  }

}
