/*
 * Builds the format rule list that describes how pasted HTML is normalized, pairing presentational
 * HTML attributes and elements with matching CSS properties or other elements. getRules first adds
 * a fixed set of block, list, table, inline and name rules. It then adds id, event handler,
 * language, positioning and anchor rules according to five boolean flags, and caches the finished
 * list. The flag setters must run before the first getRules call, because later changes do not
 * reach the cached list. Name and description are plain stored values.
 */
package com.dallator.eong.html;

import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.DefaultIterator;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.edf.format.LengthIterator;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;

public class DefaultPasteFilterConfig implements PasteFilterConfig
{

	/**
	 * Null until getRules first runs; after that the same instance is returned on every call.
	 */
	private FormatRuleList rules;

	private String name;
	private String description;

	/**
	 * By default ids, positioning, language and script attributes are kept and anchor conversion
	 * is off; HtmlImportFlavor.createDefaultSettings overwrites all five flags.
	 */
	private boolean convertAnchors = false;
	private boolean keepIds = true;
	private boolean keepPositioning = true;
	private boolean keepLanguage = true;
	private boolean keepScripts = true;

	public DefaultPasteFilterConfig()
	{
		super();
	}

	public FormatRuleList getRules()
	{
		// Once built, the list is returned as is, so flags changed after the first call have no
		// effect on it.
		if (rules != null)
		{ // return cached instance
			return rules;
		}
		rules = new FormatRuleList();
		rules.setDefaultMode(2);

		// block, list, table and empty block rules
		addBlockRules(rules);

		// inline style rules
		addInlineStyleRules(rules);

		// name rules
		addNameRules(rules);

		// anchors
		if (isConvertAnchors() && !isKeepIds())
		{
			// Added only when anchors are converted and ids are not kept. With the defaults
			// (keepIds true) it is skipped; through createDefaultSettings it appears only when
			// keepFormatting is true and cleanStyles is false.
			addAnchorRule(rules);
		}

		// id attributes
		if (isKeepIds())
		{
			addIdRule(rules);
		}

		// event handler
		if (isKeepScripts())
		{
			addEventRules(rules);
		}

		// language attributes
		if (isKeepLanguage())
		{
			addLangRule(rules);
		}

		// positioning style properties
		if (isKeepPositioning())
		{
			addPositionRules(rules);
		}

		// Added regardless of the flags, always as the last rule.
		addBasefontRule(rules);
		return rules;
	}

	/**
	 * Registers the rules that depend on no flag. Each mapping loop walks two value arrays
	 * pairwise by index, so the arrays of each pair must have equal length and matching order.
	 */
	private void addBlockRules(FormatRuleList inRules)
	{
		String[] br1 = new String[] { "p", "h1", "h2", "h3", "h4", "h5", "h6" };
		int p = 0;
		while (p < br1.length)
		{
			// Each of the seven block tags gets its own rule pairing its align attribute with the
			// text-align style.
			inRules.addParagraphRule(new FormatRule(new AttributeFormatDescriptor(br1[p], "align"), new DefaultIterator(
			    new StyleFormatDescriptor(br1[p], "text-align"))));
			p++;
		}

		String[] ol1 = new String[] { "1", "a", "A", "i", "I" };
		String[] ol2 = new String[] { "decimal", "lower-latin", "upper-latin", "lower-roman", "upper-roman" };
		AttributeFormatDescriptor odesc = new AttributeFormatDescriptor("ol", "type", ol1);
		DefaultIterator oiter = new DefaultIterator(new StyleFormatDescriptor("ol", "list-style-type", ol2));
		int p1 = 0;
		while (p1 < ol2.length)
		{
			// Example: type="i" is mapped to lower-roman and type="A" to upper-latin, the entries
			// at index 3 and 2 of both arrays.
			oiter.putMapping(ol1[p1], ol2[p1]);
			p1++;
		}
		inRules.addListRule(new FormatRule(odesc, oiter));

		String[] ul1 = new String[] { "disc", "square", "circle" };
		String[] ul2 = new String[] { "disc", "square", "circle" };
		AttributeFormatDescriptor udesc = new AttributeFormatDescriptor("ul", "type", ul1);
		DefaultIterator uiter = new DefaultIterator(new StyleFormatDescriptor("ul", "list-style-type", ul2));
		int p2 = 0;
		while (p2 < ul2.length)
		{
			// The ul type names are the same words as the list-style-type values, so each maps to
			// itself, e.g. square to square.
			uiter.putMapping(ul1[p2], ul2[p2]);
			p2++;
		}
		inRules.addListRule(new FormatRule(udesc, uiter));

		// li accepts both ordered and unordered type values, so its eight pairs are the five ol
		// pairs followed by the three ul pairs.
		String[] li1 = new String[] { "1", "a", "A", "i", "I", "disc", "square", "circle" };
		String[] li2 = new String[] { "decimal", "lower-latin", "upper-latin", "lower-roman", "upper-roman", "disc", "square", "circle" };
		AttributeFormatDescriptor descLi = new AttributeFormatDescriptor("li", "type", li1);
		DefaultIterator iterLi = new DefaultIterator(new StyleFormatDescriptor("li", "list-style-type", li2));
		int li = 0;
		while (li < li2.length)
		{
			iterLi.putMapping(li1[li], li2[li]);
			li++;
		}
		inRules.addListItemRule(new FormatRule(descLi, iterLi));

		// table rules
		inRules.addTableRule(new FormatRule(new AttributeFormatDescriptor("table", "bgcolor"), new DefaultIterator(new StyleFormatDescriptor("table",
		    "background-color"))));
		inRules.addTableRule(new FormatRule(new AttributeFormatDescriptor("table", "valign"), new DefaultIterator(new StyleFormatDescriptor("table",
		    "vertical-align"))));

		// table row rules
		inRules.addTableRowRule(new FormatRule(new AttributeFormatDescriptor("tr", "align"), new DefaultIterator(new StyleFormatDescriptor("tr",
		    "text-align"))));
		inRules.addTableRowRule(new FormatRule(new AttributeFormatDescriptor("tr", "valign"), new DefaultIterator(new StyleFormatDescriptor("tr",
		    "vertical-align"))));
		inRules.addTableRowRule(new FormatRule(new AttributeFormatDescriptor("tr", "bgcolor"), new DefaultIterator(new StyleFormatDescriptor("tr",
		    "background-color"))));

		// table cell rules
		String[] tcTags = { "td", "th" };
		// Shared by both cell tags: horizontal values feed the align/text-align rule and vertical
		// values feed the valign/vertical-align rule, each value mapped to itself.
		String[] tcHAlignMap = { "left", "center", "right", "justify" };
		String[] tcVAlignMap = { "top", "middle", "bottom", "baseline" };
		// Five rules per cell tag (bgcolor, width, height, align, valign), ten for td and th
		// together.
		for (int t = 0; t < tcTags.length; t++)
		{
			String tag = tcTags[t];
			inRules.addTableCellRule(new FormatRule(new AttributeFormatDescriptor(tag, "bgcolor"), new DefaultIterator(
			    new StyleFormatDescriptor(tag, "background-color"))));
			// Width and height use a LengthIterator instead of a value map, and its style
			// descriptor names only the property, not the tag.
			LengthIterator widthIter = new LengthIterator(new StyleFormatDescriptor("width"));
			inRules.addTableCellRule(new FormatRule(new AttributeFormatDescriptor(tag, "width"), widthIter));
			LengthIterator heightIter = new LengthIterator(new StyleFormatDescriptor("height"));
			inRules.addTableCellRule(new FormatRule(new AttributeFormatDescriptor(tag, "height"), heightIter));

			AttributeFormatDescriptor alignAttrDesc = new AttributeFormatDescriptor(tag, "align", tcHAlignMap);
			DefaultIterator alignStyleIter = new DefaultIterator(new StyleFormatDescriptor(tag, "text-align", tcHAlignMap));
			for (int a = 0; a < tcHAlignMap.length; a++)
			{
				alignStyleIter.putMapping(tcHAlignMap[a], tcHAlignMap[a]);
			}
			inRules.addTableCellRule(new FormatRule(alignAttrDesc, alignStyleIter));
			AttributeFormatDescriptor valignAttrDesc = new AttributeFormatDescriptor(tag, "valign", tcVAlignMap);
			DefaultIterator valignStyleIter = new DefaultIterator(new StyleFormatDescriptor(tag, "vertical-align", tcVAlignMap));
			for (int va = 0; va < tcVAlignMap.length; va++)
			{
				valignStyleIter.putMapping(tcVAlignMap[va], tcVAlignMap[va]);
			}
			inRules.addTableCellRule(new FormatRule(valignAttrDesc, valignStyleIter));
		}

		// New iterators that only reuse the loop's variable names; the hr size attribute is paired
		// with the height style.
		LengthIterator widthIter = new LengthIterator(new StyleFormatDescriptor("width"));
		inRules.addEmptyBlockRule(new FormatRule(new AttributeFormatDescriptor("hr", "width"), widthIter));
		LengthIterator heightIter = new LengthIterator(new StyleFormatDescriptor("height"));
		inRules.addEmptyBlockRule(new FormatRule(new AttributeFormatDescriptor("hr", "size"), heightIter));

		// Unlike the other length rules, the style descriptor is the first argument here and the
		// img attribute descriptor sits inside the iterator, so style and attribute swap roles;
		// both are registered as inline element rules.
		LengthIterator widthIterImg = new LengthIterator(new AttributeFormatDescriptor("img", "width"));
		inRules.addInlineElementRule(new FormatRule(new StyleFormatDescriptor("width"), widthIterImg));
		LengthIterator heightIterImg = new LengthIterator(new AttributeFormatDescriptor("img", "height"));
		inRules.addInlineElementRule(new FormatRule(new StyleFormatDescriptor("height"), heightIterImg));

	}

	/**
	 * Pairs presentational elements with a styled wrapper element: u and s/strike with span plus a
	 * text-decoration value, center with div plus text-align center.
	 */
	private void addInlineStyleRules(FormatRuleList inRules)
	{
		// elements to inline text attrs
		NameFormatDescriptor d1 = new NameFormatDescriptor("u");
		DefaultIterator i1 = new DefaultIterator(new StyleFormatDescriptor("span", "text-decoration", new String[] { "underline" }, true).getFormat("underline"));
		inRules.addInlineRule(new FormatRule(d1, i1));
		// One name descriptor covers both s and strike, given as a space-separated list.
		d1 = new NameFormatDescriptor("s strike");
		i1 = new DefaultIterator(new StyleFormatDescriptor("span", "text-decoration", new String[] { "line-through" }, true).getFormat("line-through"));
		inRules.addInlineRule(new FormatRule(d1, i1));
		d1 = new NameFormatDescriptor("center");
		i1 = new DefaultIterator(new StyleFormatDescriptor("div", "text-align", new String[] { "center" }, true).getFormat("center"));
		// center is registered as a container rule rather than an inline rule, matching its div
		// target.
		inRules.addContainerRule(new FormatRule(d1, i1));
	}

	private void addNameRules(FormatRuleList inRules)
	{
		// Pairs strong with b and em with i by element name.
		inRules.addInlineRule(FormatRule.forName(new String[] { "strong" }, "b"));
		inRules.addInlineRule(FormatRule.forName(new String[] { "em" }, "i"));
	}

	private void addIdRule(FormatRuleList inRules)
	{
		// Added only while keepIds is true.
		inRules.addRule(FormatRule.forAttribute("id"));
	}

	/**
	 * Registers twenty event handler attributes, one rule each; called only while keepScripts is
	 * true.
	 */
	private void addEventRules(FormatRuleList inRules)
	{
		inRules.addRule(FormatRule.forAttribute("onabort"));
		inRules.addRule(FormatRule.forAttribute("onblur"));
		inRules.addRule(FormatRule.forAttribute("onchange"));
		inRules.addRule(FormatRule.forAttribute("onclick"));
		inRules.addRule(FormatRule.forAttribute("ondblclick"));
		inRules.addRule(FormatRule.forAttribute("onerror"));
		inRules.addRule(FormatRule.forAttribute("onfocus"));
		inRules.addRule(FormatRule.forAttribute("onkeydown"));
		inRules.addRule(FormatRule.forAttribute("onkeypress"));
		inRules.addRule(FormatRule.forAttribute("onkeyup"));
		inRules.addRule(FormatRule.forAttribute("onload"));
		inRules.addRule(FormatRule.forAttribute("onmousedown"));
		inRules.addRule(FormatRule.forAttribute("onmousemove"));
		inRules.addRule(FormatRule.forAttribute("onmouseout"));
		inRules.addRule(FormatRule.forAttribute("onmouseover"));
		inRules.addRule(FormatRule.forAttribute("onmouseup"));
		inRules.addRule(FormatRule.forAttribute("onreset"));
		inRules.addRule(FormatRule.forAttribute("onselect"));
		inRules.addRule(FormatRule.forAttribute("onsubmit"));
		inRules.addRule(FormatRule.forAttribute("onunload"));
	}

	private void addLangRule(FormatRuleList inRules)
	{
		inRules.addRule(FormatRule.forAttribute("lang"));
	}

	/**
	 * Six positioning properties, each added by style name when keepPositioning is true.
	 */
	private void addPositionRules(FormatRuleList inRules)
	{
		inRules.addRule(FormatRule.forStyle("position"));
		inRules.addRule(FormatRule.forStyle("z-index"));
		inRules.addRule(FormatRule.forStyle("top"));
		inRules.addRule(FormatRule.forStyle("bottom"));
		inRules.addRule(FormatRule.forStyle("left"));
		inRules.addRule(FormatRule.forStyle("right"));
	}

	private void addStyleRules(FormatRuleList inRules)
	{
		inRules.addRule(FormatRule.forStyle("background"));
		inRules.addRule(FormatRule.forStyle("border"));
		inRules.addRule(FormatRule.forStyle("font"));
		inRules.addRule(FormatRule.forStyle("margin"));
		inRules.addRule(FormatRule.forStyle("padding"));
		inRules.addRule(FormatRule.forStyle("outline"));
		inRules.addRule(FormatRule.forStyle("list-style"));
	}

	private void addBasefontRule(FormatRuleList inRules)
	{
		// basefont is matched by element name alone.
		inRules.addRule(FormatRule.forName("basefont"));
	}

	private void addAnchorRule(FormatRuleList inRules)
	{
		// Pairs the name attribute of a with the id attribute of a.
		inRules.addInlineRule(new FormatRule(new AttributeFormatDescriptor("a", "name"), new DefaultIterator(new AttributeFormatDescriptor("a", "id"))));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * The flag getters are private, so the flags are read only while getRules builds the list.
	 */
	private boolean isConvertAnchors()
	{
		return convertAnchors;
	}

	private boolean isKeepIds()
	{
		return keepIds;
	}

	private boolean isKeepPositioning()
	{
		return keepPositioning;
	}

	private boolean isKeepLanguage()
	{
		return keepLanguage;
	}

	private boolean isKeepScripts()
	{
		return keepScripts;
	}

	public void setKeepPositioning(boolean keepPositioning)
	{
		this.keepPositioning = keepPositioning;
	}

	public void setKeepLanguage(boolean keepLanguage)
	{
		this.keepLanguage = keepLanguage;
	}

	public void setKeepScripts(boolean keepScripts)
	{
		this.keepScripts = keepScripts;
	}

	public void setConvertAnchors(boolean convertAnchors)
	{
		this.convertAnchors = convertAnchors;
	}

	public void setKeepIds(boolean keepIds)
	{
		this.keepIds = keepIds;
	}

	/**
	 * Always returns 0, the value of PasteFilterConfig.MODE_OFF.
	 */
	public short getMode()
	{
		return 0;
	}

}
