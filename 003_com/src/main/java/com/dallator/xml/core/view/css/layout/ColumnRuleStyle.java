/*
 * Holds column fill and column rule settings for a multi-column block. apply fills them from a
 * box's CSS values, and other code sets layout values such as column count, column width, rule
 * offset and rule positions. isVisible combines the resolved rule length, color, width and style
 * to decide whether a rule can be drawn.
 */
package com.dallator.xml.core.view.css.layout;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxes.MultiColumnFormatter.ColumnPosition;

import java.awt.Color;
import java.util.ArrayList;

public class ColumnRuleStyle
{
    private short columnFill;
    private ArrayList<ColumnPosition> columnRuleList = null;
    private int columnCount;
    private CssValue columnRuleLength;
    private short columnRuleStyleValue;
    private Color columnRuleColor;
    private float columnRuleWidth;
    private float columnRuleOffset;
    private float columnWidth;
    private float contentHeight;
    
    /**
     * Starts with fill code 569, one column, no rule positions and zero offset. The rule fields
     * stay null or zero until apply runs, so isVisible is false before that.
     */
    public ColumnRuleStyle()
    {
        this.columnFill    = 569;
        this.columnRuleList = null; //ArrayList<ColumnPosition>
        this.columnCount   = 1;
        this.columnRuleOffset = 0f;
    }
    
    public float getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(float columnWidth) {
        this.columnWidth = columnWidth;
    }

    public void setContentHeight(float contentHeight) {
        this.contentHeight = contentHeight;
    }

    public short getColumnFill() {
        return columnFill;
    }

    public ArrayList<ColumnPosition> getColumnRuleList() {
        return columnRuleList;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public float getColumnRuleOffset() {
        return columnRuleOffset;
    }
    
    public void setColumnFill(short columnFill) {
        this.columnFill = columnFill;
    }

    public void setColumnRuleList(ArrayList<ColumnPosition> columnRuleList) {
        this.columnRuleList = columnRuleList;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setColumnRuleOffset(float columnRuleOffset) {
        this.columnRuleOffset = columnRuleOffset;
    }

    public void setColumnRuleLength(CssValue columnRuleLength) {
        this.columnRuleLength = columnRuleLength;
    }

    public void setColumnRuleStyleValue(short i) {
        this.columnRuleStyleValue = i;
    }

    public void setColumnRuleColor(Color bendedColor) {
        this.columnRuleColor = bendedColor;
    }

    public void setColumnRuleWidth(float f) {
        this.columnRuleWidth = f;
    }

    public float getColumnRuleWidth() {
        return columnRuleWidth;
    }
    
    public Color getColumnRuleColor() {
        return columnRuleColor;
    }

    public short getColumnRuleStyleValue() {
        return columnRuleStyleValue;
    }

    public CssValue getColumnRuleLength() {
        return columnRuleLength;
    }
    
    /**
     * All five conditions must hold: a resolved length, a color, a positive width, a positive
     * length number, and a style code other than 1. Code 1 is also what applyColumnRule stores
     * when no style string is given.
     */
    public boolean isVisible() {
        return this.columnRuleLength != null 
                && this.columnRuleColor != null 
                && this.columnRuleWidth > 0
                && this.columnRuleLength.number > 0
                && this.columnRuleStyleValue != 1;
    }
    
    /**
     * Each call overwrites the fill, color, style, length and width from the box's current CSS
     * values.
     */
    public void apply(BlockBox box)
    {
        this.applyColumnFill(box);
        this.applyColumnRule(box);
    }
    private void applyColumnFill(BlockBox box)
    {
        //Propiedades correspondientes
        CSSValueImpl value = box.getCSSValue(CssProperty.COLUMN_FILL);
        
        // Starts at 0, so a missing or non-string value falls through to the default branch.
        short fillValue = 0;
        
        if (value != null && value.isString())
            fillValue = CSSPropertyConstantsUtil.getCSSNumericalValue(value.getStringValue());
        
        // Only codes 2, 570 and 571 are kept. Any other code becomes 569, the same value the
        // constructor sets.
        switch (fillValue)
        {
            case 2:
            case 570:
            case 571:
                this.setColumnFill(fillValue);
                break;
            default:
                this.setColumnFill((short) 569);
        }
    }
    private void applyColumnRule(BlockBox box)
    {
        // Whatever parseColor returns is stored as is, and isVisible treats a null color as no
        // rule.
        ViewRoot viewRoot = box.getViewRoot();
        //Color
        this.setColumnRuleColor(box.parseColor(box.getCSSValue(CssProperty.COLUMN_RULE_COLOR)));
        
        //Propiedades correspondientes
        CSSValueImpl styleValue = box.getCSSValue(CssProperty.COLUMN_RULE_STYLE);
        // Default code 1 when the style is absent or not a string, which isVisible treats as no
        // visible rule.
        short ruleStyle = 1;
        
        if (styleValue != null && styleValue.isString())
            ruleStyle = CSSPropertyConstantsUtil.getCSSNumericalValue(styleValue.getStringValue());
        
        this.setColumnRuleStyleValue(ruleStyle);
        
        //Propiedades correspondientes
        CSSValueImpl widthValue = box.getCSSValue(CssProperty.COLUMN_RULE_WIDTH); 
        // A missing width, or one that is neither a length, a percentage nor a calc function, is
        // replaced by the keyword medium before resolving. An invalid width therefore falls back
        // to the medium width rather than to zero.
        CssValue ruleWidth;
        //Valida
        if (widthValue == null || (!widthValue.isLengthOrPercentage() && !widthValue.isCalcFunction()))
            widthValue = new CSSValueImpl("medium");
        
        //Se calcula
        ruleWidth = viewRoot.getLengthFactory().resolveValue(widthValue);
        
        // The resolved value is kept whole for the length check in isVisible, and its number is
        // copied as the float rule width.
        this.setColumnRuleLength(ruleWidth);
        this.setColumnRuleWidth(ruleWidth.number);
    }
}
