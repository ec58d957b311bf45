package com.dallator.xml.core.view.css;

/**
 * Mutable holder for two boxes and a depth, with no checks on any field.
 */
final class NodePair
{
    public LayoutBox first;
    public LayoutBox second;
    public int depth;
}
