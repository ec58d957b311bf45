/*
 * Holds one shared map per view root for cached SVG resources and finds SVG nodes by id in that
 * view through NodeLookup.
 */
package com.dallator.xml.core.view.css.agent;

import com.dallator.xml.core.util.NodeLookup;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class ResourceCache
{
  private final ViewRoot context;
  private final Map<Object,Object> cache;

  public ResourceCache( final ViewRoot context )
  {
    this.context = context;
    this.cache = new HashMap<Object,Object>();
  }

  public Map<Object,Object> getCache()
  {
    return cache;
  }

  public Node findNode( final String id )
  {
    return NodeLookup.findSvgNodeById( context, id, false );
  }
}
