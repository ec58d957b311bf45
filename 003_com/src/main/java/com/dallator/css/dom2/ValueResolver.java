/*
 * Resolves CSS values against a context: it supplies corner radii, computes corner, edge and
 * radius sizes from a value plus percentage, em, rem and viewport-unit alternatives, and gives
 * access to a node dependency cache and to selector evaluators, either the default one or one per
 * URI.
 */
package com.dallator.css.dom2;

import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.support.NodeDependencyCache;
import com.dallator.css.parser.selectors.SelectorEvaluator;

public interface ValueResolver {

    CornerRadii getCornerRadii();

    /**
     * Width-type methods take a vw value and height-type ones a vh value.
     */
    float computeCornerWidth(CssValueExt value, CssValueExt percentageValue, CssValueExt emValue, CssValueExt remValue, CssValueExt vwValue);
    float computeCornerHeight(CssValueExt value, CssValueExt percentageValue, CssValueExt emValue, CssValueExt remValue, CssValueExt vhValue);
    float computeEdgeWidth(CssValueExt value, CssValueExt percentageValue, CssValueExt emValue, CssValueExt remValue, CssValueExt vwValue);
    float computeEdgeHeight(CssValueExt value, CssValueExt percentageValue, CssValueExt emValue, CssValueExt remValue, CssValueExt vhValue);
    float computeRadius(CssValueExt value, CssValueExt percentageValue, CssValueExt emValue, CssValueExt remValue, CssValueExt vwValue);

    NodeDependencyCache getDomStyleContext();

    SelectorEvaluator getSelectorEvaluator();
    SelectorEvaluator getSelectorEvaluatorFor(String uri);
}
