/*
 * Follows a user agent StyleSheetSource and attaches a RuleToggle to whichever style sheet that
 * source currently holds. The toggle's rules are keyed by the RO_ID property and BUBBLE_MARGIN_ID.
 * Its enabled flag follows a Disjunction of the registered bubble properties. Two listeners drive
 * the updates: a change to the source's "styleSheet" property re-runs applyStyleSheet, and a
 * change to the disjunction re-runs updateMarginRule. Properties and the source can be set in
 * either order.
 */
package com.dallator.xml.core.util;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.SystemUtils;
import com.dallator.util.beans.BooleanReadOnlyProperty;
import com.dallator.util.beans.Disjunction;
import com.dallator.util.css.RuleToggle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps a switchable bubble margin rule in the style sheet of a user agent
 * style sheet, enabled while any of the registered bubble properties is true.
 */
public class BubbleStyleSheetManager
{
	//~ Instance fields --------------------------------------------------------
	
	public static final String STYLE_SHEET_TITLE = "roEdfBubbleStyleSheet";
	
	/**
	 * Passed to RuleToggle.setRules together with the RO_ID property name.
	 */
	public static final String BUBBLE_MARGIN_ID = "bubble-margin";
	
	/**
	 * Last sheet applied; it is compared on each refresh so the same sheet is not rebound.
	 */
	private CSSStyleSheetImpl styleSheet;
	private StyleSheetSource userAgentSheet;
	private StyleSheetListener styleSheetListener;
	private RuleToggle marginRule;
	private Disjunction bubbleCondition;
	
	//~ Constructors -----------------------------------------------------------
	
	public BubbleStyleSheetManager()
	{
	}
	
	//~ Methods ----------------------------------------------------------------
	
	public void setUserAgentSheet(StyleSheetSource userAgentSheet)
	{
		// Setting an equal source again does nothing, so the listener is never added to it a
		// second time.
		if (!SystemUtils.areEqual(userAgentSheet, this.userAgentSheet))
		{
			final StyleSheetSource old = this.userAgentSheet;
			this.userAgentSheet = userAgentSheet;
			
			if (old != null)
			{
				// Detached first so that changes on the replaced source no longer reach
				// refreshStyleSheet.
				old.removePropertyChangeListener("styleSheet", styleSheetListener);
				styleSheetListener = null;
			}
			
			if (userAgentSheet != null)
			{
				styleSheetListener = new StyleSheetListener();
				userAgentSheet.addPropertyChangeListener(
					"styleSheet", 
					styleSheetListener);
			}
			
			// Binds the new source's current sheet; a null source passes null, which only clears
			// the rules from the old sheet.
			refreshStyleSheet();
		}
	}
	
	public StyleSheetSource getUserAgentSheet()
	{
		return userAgentSheet;
	}
	
	final void refreshStyleSheet()
	{
		applyStyleSheet(userAgentSheet != null ? userAgentSheet.getStyleSheet() : null);
	}
	
	final void applyStyleSheet(CSSStyleSheetImpl styleSheet)
	{
		if (!SystemUtils.areEqual(styleSheet, this.styleSheet))
		{
			CSSStyleSheetImpl old = this.styleSheet;
			this.styleSheet = styleSheet;
			
			// The rules are removed from the previous sheet before the toggle is rebound to the
			// new one.
			if (old != null && marginRule != null)
				marginRule.clearRules();
			
			if (styleSheet != null)
			{
				styleSheet.setTitle(STYLE_SHEET_TITLE);
				
				// The toggle is created once and reused for later sheets; it is synced to the
				// current condition before its rules are set.
				if (marginRule == null)
				{
					marginRule = new RuleToggle();
					
					updateMarginRule();
				}
				
				marginRule.setRules(
					styleSheet, 
					CssProperty.RO_ID.toString(), 
					BUBBLE_MARGIN_ID);
			}
		}
	}
	
	public void addBubbleProperty(BooleanReadOnlyProperty property)
	{
		if (property != null)
		{
			// The Disjunction and its single listener are created on the first non-null property.
			if (bubbleCondition == null)
			{
				bubbleCondition = new Disjunction();
				bubbleCondition.addPropertyChangeListener(new BubbleConditionListener());
			}
			
			bubbleCondition.addProperty(property);
		}
	}
	
	public void removeBubbleProperty(BooleanReadOnlyProperty property)
	{
		// A removal before any property was added is ignored.
		if (bubbleCondition != null)
		{
			bubbleCondition.removeProperty(property);
		}
	}
	
	final void updateMarginRule()
	{
		// Does nothing until both the toggle and the condition exist; the missing one calls back
		// here once it is created.
		if (marginRule != null && bubbleCondition != null)
			marginRule.setEnabled(bubbleCondition.getBooleanValue());
	}
	
	//~ Inner Classes ----------------------------------------------------------
	
	final class StyleSheetListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			refreshStyleSheet();
		}
	}
	
	final class BubbleConditionListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			updateMarginRule();
		}
	}
}
