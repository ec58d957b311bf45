/*
 * Builds the Batik graphics tree but leaves out elements that match a predicate. A matching
 * element gets only the generic bridge handling and no graphics node, so build returns null for it
 * and buildGraphicsNode adds nothing to the parent. A null predicate filters nothing.
 */
package com.dallator.xml.core.view.svg.bridge;

import com.dallator.apache.batik.bridge.BridgeContext;
import com.dallator.apache.batik.bridge.GVTBuilder;
import com.dallator.apache.batik.gvt.CompositeGraphicsNode;
import com.dallator.apache.batik.gvt.GraphicsNode;

import java.util.function.Predicate;

import org.w3c.dom.Element;

public class FilteringGVTBuilder extends GVTBuilder {

    private Predicate<Element> filter;

    public FilteringGVTBuilder(Predicate<Element> filter) {
        this.filter = filter;
    }

    @Override
    public GraphicsNode build(BridgeContext ctx, Element e) {
        if ((filter != null) && filter.test(e)) {
            handleGenericBridges(ctx, e);
            return null;
        }
        return super.build(ctx, e);
    }

    @Override
    protected void buildGraphicsNode(BridgeContext ctx, Element e, CompositeGraphicsNode parent) {
        if ((filter != null) && filter.test(e)) {
            handleGenericBridges(ctx, e);
            return;
        }
        super.buildGraphicsNode(ctx, e, parent);
    }

}
