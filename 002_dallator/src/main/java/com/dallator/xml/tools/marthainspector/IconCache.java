/*
 * Caches Swing image icons in a map keyed by the exact string used to load them. That string is
 * either a resource name resolved against the location of the Marker class's resources, or a full
 * URL. If loading throws, the stack trace is printed and no entry is added, so getIcon then
 * returns null for that key.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.xml.tools.marthainspector.support.Marker;
import com.dallator.util.urlhandler.UrlUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class IconCache {

  /**
   * The count only sizes the map initially; more icons can still be added.
   */
  public IconCache(final int count) {
    iconMap = new HashMap<String, ImageIcon>(count);
  }

  public void loadResourceIcon(final String name) {
    try {
      // The key is the bare name, not the resolved URL, so lookups must pass the same name.
      iconMap.put(name, new ImageIcon(new URL(resourceBase + name)));
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public void loadUrlIcon(final String url) {
    try {
      iconMap.put(url, new ImageIcon(new URL(url)));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public ImageIcon getIcon(final String name) {
    return iconMap.get(name);
  }

  /**
   * Returns the live map itself, so callers' changes alter the cache.
   */
  public Map getIcons() {
    return iconMap;
  }

  /**
   * Computed once when the class loads; each name is appended to it as plain text.
   */
  private static final String resourceBase = UrlUtil.findResource(Marker.class, "").toString();

  private HashMap<String, ImageIcon> iconMap = null;

}
