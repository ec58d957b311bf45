/*
 * Declares hooks, each given the Graphics2D being drawn to, that open an artifact or content
 * section for a box view node, add a structure element, or close the section.
 */
package com.dallator.xml.core.util;

import com.dallator.xml.core.view.css.BoxViewNode;

import java.awt.Graphics2D;

public interface TagCreator {

    public void beginArtifact(String tag, BoxViewNode node, Graphics2D g);

    public void beginContent(BoxViewNode node, Graphics2D g);

    public void addStructureElement(String string, BoxViewNode node, boolean isEnd, boolean zeroSize, Graphics2D g);

    public void endContentOrArtifact(Graphics2D g);

}
