package com.dallator.css.dom;

/**
 * Marker interface for the style declaration of a {@link CSSMarginRule}.
 */
public interface CSSMarginStyle {

}
