package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

/**
 * Container box view for a line box. It has no content height of its own and no
 * adjacent containers.
 */
public class LineBoxView extends UndividableContainerBox {

    public LineBoxView(Node node, ViewRoot viewRoot, PseudoClassCombination matchedRuleSet) {
        super(node, viewRoot, matchedRuleSet);
    }

    public short getBoxViewType() {
        return 12;
    }

    public short getContainerType() {
        return 4;
    }

    /**
     * Zero available height, so no content is ever fitted into this box.
     */
    public int getMaxAvailableContentHeight() {
        return 0;
    }

    public int getContainerContentHeight() {
        return 0;
    }

    public int getNextContainerContentHeight() {
        return 0;
    }


    public UndividableContainerBox getNext() {
        return null;
    }

    public UndividableContainerBox getPrevious() {
        return null;
    }

}
