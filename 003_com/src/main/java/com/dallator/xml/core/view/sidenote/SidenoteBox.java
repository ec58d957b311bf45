/*
 * Reads a box's sidenote placement from its computed style once, in the constructor, and keeps it
 * together with placement state that changes later. The side and closest flag come from the
 * arguments of the float's sidenote function, and the alignment and strict flag come from the
 * sidenote-align list. The offset is read from the sidenote-offset property only when the chosen
 * alignment is container-relative, and is otherwise zero. The parent box and the placed flag start
 * unset and change through their setters while sidenotes are positioned.
 */
package com.dallator.xml.core.view.sidenote;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;

import org.w3c.dom.Element;

/**
 * Sidenote placement of a box: side, alignment and offset as read from its style.
 */
public class SidenoteBox implements Sidenote
{

    private LayoutBox parent;
    private final LayoutBox box;
    private boolean placed;
    /**
     * Default used when sidenote-align holds no recognized keyword. It must be settled before the
     * offset is read, because isContainerAligned depends on it.
     */
    private CssKeyword alignment = CssKeyword.BASELINE;
    private final CssKeyword side;
    private final boolean closest;
    private final boolean strict;
    private final LengthValue offset;

    public SidenoteBox(LayoutBox box)
    {
        this.box = box;
        final Element element = box.getElement();
        final CascadedStyle style = box.getLayoutContext().getModel().getComputedStyle2(element);
        final ComputedValue floatValue = style.getValue(CssProperty.FLOAT);
        // Defaults to the recto side, not closest, when float is not the sidenote function or has
        // no parameters.
        CssKeyword sideValue = CssKeyword.RECTO;
        boolean closestValue = false;
        if (floatValue.isFunction(CssFunction.RO_SIDENOTE))
        {
            final ComputedValue args = floatValue.getFunctionParams();
            if (args != null)
            {
                // Any ident other than closest overwrites the side, so the last one wins: the
                // arguments A, closest, B give side B with closest set to true.
                for (int i = 0; i < args.getItemCount(); i++)
                {
                    final ComputedValue value = args.getItemAt(i);
                    if (value.isIdentValue(CssKeyword.CLOSEST))
                        closestValue = true;
                    else if (value.isIdent() && value.getIdentValue() != null)
                        sideValue = value.getIdentValue();
                }
            }
        }
        side = sideValue;
        closest = closestValue;
        boolean strictFound = false;
        final ComputedValue alignValue = style.getValue(CssProperty.RO_SIDENOTE_ALIGN);
        // The last recognized alignment keyword wins. Strict only sets its own flag and leaves the
        // alignment unchanged, and other idents are ignored.
        for (int i = 0; i < alignValue.getItemCount(); i++)
        {
            final ComputedValue value = alignValue.getItemAt(i);
            if (value.isIdent() && value.getIdentValue() != null)
            {
                switch (value.getIdentValue())
                {
                    case START:
                    case END:
                    case STACK:
                    case CONTAINER_START:
                    case CONTAINER_END:
                    case BASELINE:
                        setAlignment(value.getIdentValue());
                        break;
                    case STRICT:
                        strictFound = true;
                        break;
                }
            }
        }
        strict = strictFound;
        LengthValue lengthValue = null;
        // A value that is not a length or percentage, or an alignment that is not
        // container-relative, leaves the offset at the shared zero length.
        if (isContainerAligned())
        {
            final ComputedValue offsetValue = style.getValue(CssProperty.RO_SIDENOTE_OFFSET);
            if (offsetValue.isLengthOrPercentage())
                lengthValue = box.getLayoutContext().getContextLengthFactory().resolveValue(offsetValue);
        }
        if (lengthValue != null)
            offset = lengthValue;
        else
            offset = LengthValue.zeroValue;
    }

    public CssKeyword getSide()
    {
        return side;
    }

    public boolean isClosest()
    {
        return closest;
    }

    void setPlaced(boolean placed)
    {
        this.placed = placed;
    }

    public boolean isPlaced()
    {
        return placed;
    }

    public LayoutBox getBox()
    {
        return box;
    }

    public LayoutBox getParent()
    {
        return parent;
    }

    public void setParent(LayoutBox parent)
    {
        this.parent = parent;
    }

    public CssKeyword getAlignment()
    {
        return alignment;
    }

    public LengthValue getOffset()
    {
        return offset;
    }

    public void setAlignment(CssKeyword alignment)
    {
        this.alignment = alignment;
    }

    public boolean isStrict()
    {
        return strict;
    }

    public boolean isContainerAligned()
    {
        // Baseline counts as container-aligned, so the default alignment does read an offset.
        switch (getAlignment())
        {
            case CONTAINER_START:
            case CONTAINER_END:
            case BASELINE:
                return true;
            default:
                return false;
        }
    }
}
