package com.dallator.util.css.properties;

import com.dallator.util.css.CSSToolkit;

import com.dallator.w3c.dom.stylesheets.MediaList;

/**
 * Provides information about the CSS <i>Content</i> property.
 *
 */
public class ContentProperty {



  /** The CSS property name. */
  public static final String NAME = "content";

  /** The initial value. Currently <code>CSS_VALUE_NORMAL</code>. */
  public static final short INITIAL_VALUE = 4;

  /** The media types to which this property applies. */
  public static final MediaList MEDIA_GROUPS = CSSToolkit.MEDIA_GROUPS_ALL;



} // class ContentProperty
