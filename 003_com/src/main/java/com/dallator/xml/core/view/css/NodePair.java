/*
 * Mutable holder for two BlockBox references and an int depth.
 */
package com.dallator.xml.core.view.css;

final class NodePair
{
    public BlockBox first;
    public BlockBox second;
    public int depth;
}
