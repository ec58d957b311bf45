package com.dallator.xml.core.view.svg.bridge;

import com.dallator.xml.core.util.SvgUtils;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;

/**
 * Resource cache instance.
 */
public class ResourceCache
{

  /**
   * One instance is shared by all user agents of this render context and is stored as one of its
   * properties.
   */
  private final ViewRoot renderContext;
  private final Map<Object, Object> cache;
  private final Map<String, Color>  namedColors;

  /**
   * Creates a new {@link ResourceCache} instance.
   */
  public ResourceCache( ViewRoot renderContext )
  {
    super();
    this.renderContext = renderContext;
    // Concurrent maps, because the shared instance may be used by several user agents on different
    // threads.
    this.cache = new ConcurrentHashMap<Object, Object>();
    this.namedColors = new ConcurrentHashMap<String, Color>();
  }

  /**
   * @return Returns the cache.
   */
  public Map<Object, Object> getCache()
  {
    return cache;
  }

  /**
   * @return Returns the namedColors.
   */
  public Map<String, Color> getNamedColors()
  {
    return namedColors;
  }

  /**
   * Find DOM node by it's identifier.
   * 
   * @param id
   *          Identifier as a URL reference.
   * @return Returns the node if found, otherwise {@code null}.
   */
  public Node findNode( String id )
  {
    // Lookups run against the whole render context, not a single SVG document.
    return SvgUtils.findNodeById( renderContext, id, false );
  }

}
