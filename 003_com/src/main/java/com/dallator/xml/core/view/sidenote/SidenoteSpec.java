package com.dallator.xml.core.view.sidenote;

import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * Sidenote data of a box that is no sidenote call itself but whose style asks sidenotes to avoid
 * it (-ro-sidenote-avoid other than none); the box holds it as its sidenote content data.
 */
public class SidenoteSpec implements Sidenote
{
    private final LayoutBox box;
    private final ComputedValue avoid;

    public SidenoteSpec(LayoutBox box, ComputedValue avoid)
    {
        this.box = box;
        this.avoid = avoid;
    }
}
