/*
 * Supplies marker spans for a node and the StyleApplier to draw them, and accepts change
 * listeners.
 */
package com.dallator.xml.core.view.css.markers;

import com.dallator.xml.core.view.css.textstyle.StyleApplier;

import org.w3c.dom.Node;

/**
 * A source generating markers on the given nodes.
 * 
 */
public interface MarkerSource
{
    boolean isEnabled();

    Span[] findMarkers(final Node node);

    StyleApplier getStyle();

    void addListener(final MarkerListener oListener);

    void removeListener(final MarkerListener oListener);
}
