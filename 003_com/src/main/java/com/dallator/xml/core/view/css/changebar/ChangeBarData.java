/*
 * Reads a block box's change-bar style into public fields that ChangeBarLayer reads while building
 * bars. The color comes from the given CSS value, and width and offset come from the view root's
 * length resolver. Align and the distribute and column flags come from the list of keywords in the
 * align property. The constructor runs parseProperties before it resolves the two lengths;
 * toString only formats the fields.
 */
package com.dallator.xml.core.view.css.changebar;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.css.CssValueUtil;
import com.dallator.xml.core.view.css.CssLengthResolver;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Color;

public class ChangeBarData {
    
    /**
     * Align value that stays in place when the align property lists no align keyword.
     */
    private static final short DEFAULT_ALIGN = 378;
    
    public Color color;
    
    /**
     * ChangeBarLayer uses the number of this value directly, while offset is resolved later
     * against a margin or a column gap.
     */
    public CssValue width;
    
    public CssValue offset;
    
    /**
     * One of the align keywords accepted by parseProperties, or DEFAULT_ALIGN;
     * ChangeBarLayer.resolveAlign maps it further for each page and column.
     */
    public short align;
    
    public boolean distribute;
    
    /**
     * Set only when the align list contains 444.
     */
    public boolean columnBased;
    
    /**
     * Reads the color first, then parses the align keywords, then resolves width and offset from
     * the computed style.
     */
    public ChangeBarData(BlockBox layoutBox, CSSValueImpl cssColor) {
        this.color = layoutBox.parseColor(cssColor);
        CssLengthResolver lengthFactory = layoutBox.getViewRoot().getLengthFactory();
        parseProperties(layoutBox);
        width = lengthFactory.resolveProperty(layoutBox.getComputedStyle(), CssProperty.RO_CHANGE_BAR_WIDTH);
        offset = lengthFactory.resolveProperty(layoutBox.getComputedStyle(), CssProperty.RO_CHANGE_BAR_OFFSET);
    }
    
    
    /**
     * On any unrecognized keyword this returns false and assigns no field, so the fields keep
     * their defaults (align 0, both flags false).
     */
    private boolean parseProperties(BlockBox layoutBox) {
        short align = DEFAULT_ALIGN;
        short whichColumn = 409;
        boolean distribute = false;
        
        boolean error = false;
        
        CSSValueImpl changeBarValue = 
                layoutBox.getCSSValue(CssProperty.RO_CHANGE_BAR_ALIGN);
        // Falls back to the property's default declaration when the box has no value of its own.
        if (changeBarValue == null) {
            changeBarValue = ComputedCSSStyleDeclarationStatics.
                    getDefaultPropertyDeclaration(
                            CssProperty.RO_CHANGE_BAR_ALIGN.toString()).getValue();
        }
        
        // Each list item is one keyword; a later keyword of the same group overwrites an earlier
        // one, so items 378 then 164 leave align at 164.
        valueLoop: for (int i = 0; !error && i < CssValueUtil.getValueCount(changeBarValue); ++i) {
            CSSValueImpl value = CssValueUtil.getValueAt(changeBarValue, i);
            short v = value.getNumericalStringValue();
            switch (v) {
                case 409:
                case 444:
                    whichColumn = v;
                    break;
                
                case 164:
                case 166:
                case 326:
                case 327:
                case 378:
                case 379:
                    align = v;
                    break;
                    
                case 580:
                    distribute = true;
                    break;
                
                default:
                    error = true;
                    break valueLoop;
            }
            
        }
        
        if (error) {
            return false;
        }
        
        this.distribute = distribute;
        // 409 is only the starting value, so a list without 444 gives a page-based bar.
        this.columnBased = whichColumn == 444;
        this.align = align;
        
        return true;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(this.getClass().getSimpleName());
        sb.append("| ");
        
        sb.append("color: ");
        sb.append(color.toString());
        
        sb.append(", ");
        sb.append("width: ");
        sb.append(this.width);
        
        sb.append(", ");
        sb.append("offset: ");
        sb.append(this.offset);
        
        
        sb.append(", ");
        sb.append("usedAlign: ");
        // Align is printed as its CSS keyword string rather than as the number.
        sb.append(CSSPropertyConstantsUtil.getCSSStringValue(this.align));
        
        sb.append(", ");
        sb.append("isColumnBased: ");
        sb.append(this.columnBased);
        
        sb.append(", ");
        sb.append("isDistribute ");
        sb.append(this.distribute);

        sb.append("]");
        
        return sb.toString();
    }
}
