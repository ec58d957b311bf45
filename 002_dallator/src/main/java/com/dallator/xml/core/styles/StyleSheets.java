package com.dallator.xml.core.styles;

import com.dallator.util.urlhandler.UrlUtil;

import java.net.URL;

/**
 * Style sheets to parse for the specific styles.
 */

public class StyleSheets {
  /**
   * The file names are resolved relative to this class, once, when the class is loaded.
   */
  private static final String BUBBLE_STYLES_FILE = "bubbleStyles.css";
  private static final String COMMENT_STYLES_FILE = "commentStyles.css";
  private static final String CHANGE_STYLES_FILE = "changeStyles.css";

  /** Location of the bubbleStyles.css */
  public static final URL BUBBLE_STYLES_URL = UrlUtil.findResource(StyleSheets.class, BUBBLE_STYLES_FILE);
  /** Location of the commentStyles.css */
  public static final URL COMMENT_STYLES_URL = UrlUtil.findResource(StyleSheets.class, COMMENT_STYLES_FILE);
  /** Location of the changeStyles.css */
  public static final URL CHANGE_STYLES_URL = UrlUtil.findResource(StyleSheets.class, CHANGE_STYLES_FILE);

}
