package com.dallator.xml.core.styles;

import com.dallator.security.SecurityContext;

import java.net.URL;

/**
 * Static definitions of the style sheets used in the package that must be loaded as resources.
 */
public class StyleResources {

    /** The names of the stylesheet files that are members of this package */
    private static final String bubbleStylesName = "bubbleStyles.css";

    /**
     * The names are resolved against StyleResources.class, so each file has to be shipped in this
     * package next to the class.
     */
    private static final String commentStylesName = "commentStyles.css";

    private static final String changeStylesName = "changeStyles.css";

    /** Style sheet for the bubble layout. */
    public static final URL bubbleStyles = SecurityContext.trusted().getResource(StyleResources.class, bubbleStylesName);

    /** Style sheet for the layout of comments. */
    public static final URL commentStyles = SecurityContext.trusted().getResource(StyleResources.class, commentStylesName);

    /** Style sheet for the layout of changes. */
    public static final URL changeStyles = SecurityContext.trusted().getResource(StyleResources.class, changeStylesName);

}
