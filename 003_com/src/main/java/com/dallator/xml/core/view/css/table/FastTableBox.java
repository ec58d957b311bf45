/*
 * A block box view that reports the fast-table box type and holds, next to the element node passed
 * to its superclass, a separate table node fixed at construction and returned by a getter.
 */
package com.dallator.xml.core.view.css.table;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.Node;

public class FastTableBox extends BlockBoxView {

    private final Node tableNode;

    public FastTableBox(Node elementNode, ViewRoot viewRoot, PseudoClassCombination combination, Node tableNode) {
        super(elementNode, viewRoot, combination);
        this.tableNode = tableNode;
    }

    @Override
    public final BlockBox.BoxType getBoxViewType() {
        return BlockBox.BoxType.FAST_TABLE;
    }

    public final Node getTableNode() {
        return tableNode;
    }

}
