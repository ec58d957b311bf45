/*
 * Holds a multi-column container's settings: column count, gap, fill mode, spans and the column
 * rule's length, style, color and width. applyStyle reads the fill mode and the rule's color,
 * style and length from the container's computed CSS. It does not set ruleWidth, so hasVisibleRule
 * also needs setRuleWidth to be called with a positive value.
 */
package com.dallator.xml.core.view.b.column;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Color;
import java.util.ArrayList;

public class ColumnStyle {
	/**
	 * The fill mode stays BALANCE unless applyColumnFill reads AUTO or BALANCE_ALL.
	 */
	private CssKeyword columnFill = CssKeyword.BALANCE;
	private LengthValue rule;
	private CssKeyword ruleStyle = CssKeyword.NONE;
	private Color ruleColor;
	private float ruleWidth;
	/**
	 * Stays null until setColumnSpans is called, so callers of getColumnSpans must handle null.
	 */
	private ArrayList<MultiColumnFormatter.ColumnRule> columnSpans = null;
	/**
	 * The defaults describe one column with no gap.
	 */
	private int columnCount = 1;
	private float columnGap = 0.0f;
	
	
	public CssKeyword getColumnFill() {
		return columnFill;
	}
	
	public ArrayList<MultiColumnFormatter.ColumnRule> getColumnSpans() {
		return columnSpans;
	}
	public int getColumnCount() {
		return columnCount;
	}
	public float getColumnGap() {
		return columnGap;
	}
	public void setColumnFill(CssKeyword columnFill) {
		this.columnFill = columnFill;
	}
	public void setColumnSpans(ArrayList<MultiColumnFormatter.ColumnRule> columnSpans) {
		this.columnSpans = columnSpans;
	}
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}
	public void setColumnGap(float columnGap) {
		this.columnGap = columnGap;
	}
	
	public void setRule(LengthValue rule) {
		this.rule = rule;
	}

	public void setRuleStyle(CssKeyword ruleStyle) {
		this.ruleStyle = ruleStyle;
	}

	public void setRuleColor(Color ruleColor) {
		this.ruleColor = ruleColor;
	}

	
	public void setRuleWidth(float ruleWidth) {
		this.ruleWidth = ruleWidth;
	}

	public float getRuleWidth() {
		return ruleWidth;
	}

	public Color getRuleColor() {
		return ruleColor;
	}

	public CssKeyword getRuleStyle() {
		return ruleStyle;
	}
	
	
	public LengthValue getRule() {
		return rule;
	}

	public boolean hasVisibleRule()
	{
		// Every condition must hold: a resolved rule length above zero, a color, a positive
		// ruleWidth and a style other than NONE. For example, a rule of 2 with ruleWidth 0 is not
		// visible.
		return rule!=null && ruleColor!=null && ruleWidth>0f && rule.value > 0f && ruleStyle!=CssKeyword.NONE;
	}
	
	/**
	 * Applies style settings of the given container element.
	 * 
	 * @param containerElement container element
	 */
	public void applyStyle( LayoutBox containerElement )
	{
		applyColumnFill( containerElement );
		applyRule( containerElement );
	}

	private void applyColumnFill( LayoutBox containerElement )
	{
		// BALANCE is passed to getIdentValue as the fallback keyword.
		CssKeyword fillSetting = containerElement.getCssValue( CssProperty.COLUMN_FILL ).getIdentValue(CssKeyword.BALANCE);
		// Only AUTO and BALANCE_ALL are kept; every other keyword, such as BALANCE itself, stores
		// BALANCE.
		switch ( fillSetting )
		{
			case AUTO:
			case BALANCE_ALL:
				this.setColumnFill( fillSetting );
				break;
			default:
				this.setColumnFill( CssKeyword.BALANCE );
				break;
		}
	}

	private void applyRule( LayoutBox containerElement )
	{
		ViewRoot layoutContext = containerElement.getLayoutContext();

		setRuleColor( containerElement.computeColor( containerElement.getCssValue( CssProperty.COLUMN_RULE_COLOR ) ) );
		setRuleStyle( containerElement.getCssValue( CssProperty.COLUMN_RULE_STYLE ).getIdentValue( CssKeyword.NONE ) );
		// The width is read as a computed value before being resolved to a length below.
		ComputedValue lengthValue = containerElement.getCssValue( CssProperty.COLUMN_RULE_WIDTH );
		// Anything but a length, percentage or calc() falls back to "medium"
		if ( lengthValue == null || !( lengthValue.isLengthOrPercentage()
				|| lengthValue.isCalcFunction() ) )
		{
			// A missing value, or one that is neither a length, a percentage nor calc(), is
			// replaced with the MEDIUM keyword, built through the context settings.
			lengthValue = layoutContext.getSettings().createIdent( CssKeyword.MEDIUM );
		}

		// The field is assigned directly, so the resolved length replaces any earlier rule set
		// through setRule.
		this.rule = layoutContext.getContextLengthFactory().resolveValue( lengthValue );
	}

	/**
	 * Immutable pair of a count and a width; both fields are final and public.
	 */
	public static final class ColumnRule {
		public final int count;
		public final LengthValue width;
		
		public ColumnRule(int count, LengthValue width) {
			this.count = count;
			this.width = width;
		}
	}

	
}
