package com.dallator.xml.core.view.page;

import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.Objects;

/**
 * A content container of a given {@link TypedContainer.ContainerType}.
 */
public final class TypedContainer extends BlockBox {
    
    /**
     * Container2.getContainerType maps container kinds onto these values, and the three FOOTNOTE_
     * values are chosen by the footnote area's display type.
     */
    public enum ContainerType {
        
        /**
         * The continuous container
         */
        CONTINUOUS,
        
        /**
         * The column of a multi-column layout
         */
        MULTI_COL_COLUMN,
        
        /**
         * The region flow content container 
         */
        REGION_FLOW_CONTENT,
        
        /**
         * The footnote container for footnote-display: block
         */
        FOOTNOTE_BLOCK,
        
        /**
         * The footnote container for footnote-display: flex
         */
        FOOTNOTE_FLEX,
        
        /**
         * The footnote container for footnote-display: grid
         */
        FOOTNOTE_GRID,
        
        /**
         * A container that holds sidenotes in a sidenote area
         */
        SIDENOTE;
    }
    
    private final ContainerType containerType;
    
    /**
     * Creates a new container of the given {@link ContainerType}
     * 
     * @param ctx the layout context
     * @param containerType the concrete container type
     */
    public TypedContainer(ViewRoot ctx, ContainerType containerType) {
        super(ctx, null, null);
        // A null type fails here at construction, not later when getContainerType2 is read.
        this.containerType = Objects.requireNonNull(containerType);
    }

    @Override
    public final BoxType2 getBoxType() {
        // Every typed container reports the same box type whatever its containerType, so callers
        // tell them apart only through getContainerType2.
        return BoxType2.CONTENT_CONTAINER;
    }
    
    /**
     * Returns the concrete container type.
     * 
     * @return the concrete container type
     */
    public final ContainerType getContainerType2() {
        return this.containerType;
    }

    /**
     * Appends a box to the content of this container.
     *
     * @param box the box to add
     */
    public void addContent(LayoutBox box) {
        appendChild(box);
    }
}
