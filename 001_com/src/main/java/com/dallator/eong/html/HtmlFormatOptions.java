package com.dallator.eong.html;

import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.DefaultIterator;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.edf.format.LengthIterator;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;

/**
 * A <code>HtmlFormatOptions</code> describes options to use when processing a
 * given format file.
 * 
 */
public class HtmlFormatOptions implements PasteFilterConfig {

    /**
     * No conversion.
     */
    public static final short CONVERT_NONE      = 0;
    /**
     * Convert semantic to physical.
     */
    public static final short CONVERT_TO_PHYSICAL = 1;
    /**
     * Convert physical to semantic.
     */
    public static final short CONVERT_TO_SEMANTIC = 2;

    private String              label;
    private String              comment;

    private short               mode;

    private FormatRuleList      cachedRules;

    private boolean             keepClass;
    private boolean             keepId;
    private boolean             keepLang;

    private boolean             keepKnownFormats;
    private boolean             convertDeprecated;

    private boolean             keepFormattedTextElements;
    private boolean             keepSemanticTextElements;
    private boolean             keepAnchorElements;
    private short               convertDiscrepancy;

    /**
     * Instantiates a <code>HtmlFormatOptions</code> with the given mode.
     * @param mode the mode
     */
    public HtmlFormatOptions(short mode) {
        // Same as passing a null template: every keep and convert flag starts false, and
        // convertDiscrepancy starts at CONVERT_NONE.
        this(mode, null);
    }

    /**
     * Instantiates a <code>HtmlFormatOptions</code> with the given mode as
     * a copy of the format options.
     * @param mode the mode
     * @param template the format options to use as template, or <code>null</code>
     */
    public HtmlFormatOptions(short mode, HtmlFormatOptions template) {
        this.mode = mode;
        // Only the flags are copied. The name and description stay null, and the mode comes from
        // the argument, not from the template.
        if (template != null) {
            setKeepId(template.isKeepId());
            setKeepClass(template.isKeepClass());
            setKeepLang(template.isKeepLang());
            setKeepAnchorElements(template.isKeepAnchorElements());
            setKeepFormattedTextElements(template.isKeepFormattedTextElements());
            setKeepSemanticTextElements(template.isKeepSemanticTextElements());
            setKeepKnownFormats(template.isKeepKnownFormats());
            setConvertDeprecated(template.isConvertDeprecated());
            setConvertDiscrepancy(template.getConvertDiscrepancy());
        }
    }
    
    /**
     * Returns the mode.
     */
    @Override
    public short getMode() {
        return mode;
    }

    /**
     * Sets the name.
     * @param name the name
     */
    @Override
    public void setName(String name) {
        label = name;
    }
    
    /**
     * Returns the name.
     */
    @Override
    public String getName() {
        return label;
    }

    /**
     * Sets the description.
     * @param name the description
     */
    @Override
    public void setDescription(String name) {
        this.comment = name;
    }
    
    /**
     * Returns the description.
     */
    @Override
    public String getDescription() {
        return comment;
    }

    // specific methods
    /**
     * Returns whether to keep class names or not.
     * @return whether to keep class names or not
     */
    public boolean isKeepClass() {
        return keepClass;
    }

    /**
     * Sets whether to keep class names or not.
     * @param value whether to keep class names or not
     */
    public void setKeepClass(boolean value) {
        // Each boolean setter that affects getRules drops cachedRules only on an actual change.
        // Setting the same value again leaves it untouched.
        if (value != keepClass) {
            cachedRules = null;
            keepClass = value;
        }
    }

    /**
     * Returns whether to keep Ids or not.
     * @return whether to keep Ids or not
     */
    public boolean isKeepId() {
        return keepId;
    }

    /**
     * Sets whether to keep Ids or not.
     * @param value whether to keep Ids or not
     */
    public void setKeepId(boolean value) {
        if (value != keepId) {
            cachedRules = null;
            keepId = value;
        }
    }

    /**
     * Returns whether to keep language settings or not.
     * @return whether to keep language settings or not
     */
    public boolean isKeepLang() {
        return keepLang;
    }

    /**
     * Sets whether to keep language settings or not.
     * @param value whether to keep language settings or not
     */
    public void setKeepLang(boolean value) {
        if (value != keepLang) {
            cachedRules = null;
            keepLang = value;
        }
    }

    /**
     * Returns whether to keep known formats or not.
     * @return whether to keep known formats or not
     */
    public boolean isKeepKnownFormats() {
        return keepKnownFormats;
    }

    /**
     * Sets whether to keep known formats or not.
     * @param value whether to keep known formats or not
     */
    public void setKeepKnownFormats(boolean value) {
        if (value != keepKnownFormats) {
            cachedRules = null;
            keepKnownFormats = value;
        }
    }

    /**
     * Returns whether to convert deprecated formattings or not.
     * @return whether to convert deprecated formattings or not
     */
    public boolean isConvertDeprecated() {
        return convertDeprecated;
    }

    /**
     * Sets whether to convert deprecated formattings or not.
     * @param value whether to convert deprecated formattings or not
     */
    public void setConvertDeprecated(boolean value) {
        if (value != convertDeprecated) {
            cachedRules = null;
            convertDeprecated = value;
        }
    }

    /**
     * Returns how to convert discrepancies between physical and semantic elements.
     * @return one of the <code>CONVERT_*</code> values
     */
    public short getConvertDiscrepancy() {
        return convertDiscrepancy;
    }

    /**
     * Sets how to convert discrepancies between physical and semantic elements.
     * @param value one of the <code>CONVERT_*</code> values
     */
    public void setConvertDiscrepancy(short value) {
        // This value is read on every getRules call, and again inside addFontRules and
        // addSemanticInlineRules.
        convertDiscrepancy = value;
    }

    /**
     * Returns whether to keep formatted text elements or not.
     * @return whether to keep formatted text elements or not
     */
    public boolean isKeepFormattedTextElements() {
        return keepFormattedTextElements;
    }

    /**
     * Sets whether to keep formatted text elements or not.
     * @param value whether to keep formatted text elements or not
     */
    public void setKeepFormattedTextElements(boolean value) {
        if (value != keepFormattedTextElements) {
            cachedRules = null;
            keepFormattedTextElements = value;
        }
    }

    /**
     * Returns whether to keep semantic text elements or not.
     * @return whether to keep semantic text elements or not
     */
    public boolean isKeepSemanticTextElements() {
        return keepSemanticTextElements;
    }

    /**
     * Sets whether to keep semantic text elements or not.
     * @param value whether to keep semantic text elements or not
     */
    public void setKeepSemanticTextElements(boolean value) {
        if (value != keepSemanticTextElements) {
            cachedRules = null;
            keepSemanticTextElements = value;
        }
    }

    /**
     * Returns whether to keep anchor elements or not.
     * @return whether to keep anchor elements or not
     */
    public boolean isKeepAnchorElements() {
        return keepAnchorElements;
    }

    /**
     * Sets whether to keep anchor elements or not.
     * @param value whether to keep anchor elements or not
     */
    public void setKeepAnchorElements(boolean value) {
        if (value != keepAnchorElements) {
            cachedRules = null;
            keepAnchorElements = value;
        }
    }

    /**
     * Collects the rules from the format options.
     * @return the rules
     */
    @Override
    public FormatRuleList getRules() {
        // Every call that gets past this check builds a new list from the current flag values.
        if (cachedRules != null) {
            return cachedRules;
        } else {
            FormatRuleList ruleList = new FormatRuleList();

            // This local shadows the mode field, so the list's default mode is always 3 and is
            // never taken from getMode().
            int mode = 3;
            ruleList.setDefaultMode(mode);

            // Common rules come first and are added whatever the flags are. So colspan, rowspan,
            // img src and alt, and the object attributes are kept in every configuration.
            addCommonRules(ruleList);

            if (isKeepClass()) {
                addClassRule(ruleList);
            }
            if (isKeepId()) {
                addIdRule(ruleList);
            }
            if (isKeepLang()) {
                addLangRule(ruleList);
            }
            if (isKeepKnownFormats()) {
                addBlockRules(ruleList);
            }
            if (isConvertDeprecated()) {
                addUnderlineStrikeRules(ruleList);
            }

            // There is no default branch. CONVERT_NONE, and any value outside the CONVERT_*
            // constants, adds no element replacement rules.
            switch (getConvertDiscrepancy()) {
                case CONVERT_TO_PHYSICAL:
                    // These replacement rules are only added when the matching keep flag is also
                    // set; see addPhysicalTagRules and addSemanticTagRules.
                    addPhysicalTagRules(ruleList);
                    break;
                case CONVERT_TO_SEMANTIC:
                    addSemanticTagRules(ruleList);
                    break;
            }

            // addFontRules and addSemanticInlineRules read convertDiscrepancy themselves. They
            // leave b and i, or strong and em, out of the keep rules for whichever pair is being
            // replaced.
            if (isKeepFormattedTextElements()) {
                addFontRules(ruleList);
            }
            if (isKeepSemanticTextElements()) {
                addSemanticInlineRules(ruleList);
            }
            if (isKeepAnchorElements()) {
                addAnchorRules(ruleList);
            }
            return ruleList;
        }
    }

    /**
     * These rules are added regardless of flags. td and th get separate colspan and rowspan rules
     * because each rule names one element.
     */
    private void addCommonRules(FormatRuleList ruleList) {
        // td
        ruleList.addTableCellRule(FormatRule.forAttributeAndName("td", "colspan"));
        ruleList.addTableCellRule(FormatRule.forAttributeAndName("th", "colspan"));
        ruleList.addTableCellRule(FormatRule.forAttributeAndName("td", "rowspan"));
        ruleList.addTableCellRule(FormatRule.forAttributeAndName("th", "rowspan"));
        // special
        ruleList.addInlineRule(FormatRule.forAttributeAndName("abbr", "title"));
        ruleList.addInlineRule(FormatRule.forAttributeAndName("acronym", "title"));
        ruleList.addInlineRule(FormatRule.forAttributeAndName("q", "cite"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("img", "src"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("img", "alt"));
        // object
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "data"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "type"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "codebase"));
    }

    private void addClassRule(FormatRuleList ruleList) {
        // all classes
        ruleList.addRule(FormatRule.forAttribute("class"));
    }

    private void addIdRule(FormatRuleList ruleList) {
        // all ids
        ruleList.addRule(FormatRule.forAttribute("id"));
    }

    private void addLangRule(FormatRuleList ruleList) {
        // all languages
        ruleList.addRule(FormatRule.forAttribute("lang"));
    }

    private void addBlockRules(FormatRuleList ruleList) {
        // paragraphs
        String[] paraTags = {"p", "h1", "h2", "h3", "h4", "h5", "h6"};
        // Each of p and h1 to h6 gets four rules: the element itself, its align attribute kept,
        // align also mapped to style text-align, and the margin-left style.
        for (int i = 0; i < paraTags.length; ++i) {
            ruleList.addParagraphRule(FormatRule.forName(paraTags[i]));
            ruleList.addParagraphRule(FormatRule.forAttributeAndName(paraTags[i], "align"));
            ruleList.addParagraphRule(new FormatRule(new StyleFormatDescriptor(paraTags[i], "text-align"),
                new DefaultIterator(new AttributeFormatDescriptor(paraTags[i], "align"))));
            ruleList.addParagraphRule(FormatRule.forStyleAndName(paraTags[i], "margin-left"));
        }

        // div
        ruleList.addContainerRule(FormatRule.forName("div"));
        ruleList.addContainerRule(FormatRule.forStyleAndName("div", "margin"));
        ruleList.addContainerRule(FormatRule.forStyleAndName("div", "padding"));
        ruleList.addContainerRule(FormatRule.forStyleAndName("div", "float", new String[] {"left", "right"}, false));

        // lists
        // ol
        ruleList.addListRule(FormatRule.forAttributeAndName("ol", "start"));
        ruleList.addListRule(FormatRule.forStyleAndName("ol", "list-style-type"));
        // ul
        ruleList.addListRule(FormatRule.forStyleAndName("ul", "list-style-type"));

        // ol type="(1|a|A|i|I)" -> ol style="list-style-type: (decimal|lower-latin|upper-latin|lower-roman|upper-roman)"
        String[] olInTypes = {"1", "a", "A", "i", "I"};
        String[] olOutStyles = {"decimal", "lower-latin", "upper-latin", "lower-roman", "upper-roman"};
        AttributeFormatDescriptor olInDescriptor = new AttributeFormatDescriptor("ol", "type", olInTypes);
        DefaultIterator iter = new DefaultIterator(
            new StyleFormatDescriptor("ol", "list-style-type", olOutStyles));
        for (int i = 0; i < olOutStyles.length; ++i) {
            iter.putMapping(olInTypes[i], olOutStyles[i]);
        }
        ruleList.addListRule(new FormatRule(olInDescriptor, iter));

        // ul type="(disc|square|circle)" -> ul style="list-style-type: disc|square|circle"
        String[] ulInTypes = {"disc", "square", "circle"};
        String[] ulOutStyles = {"disc", "square", "circle"};
        AttributeFormatDescriptor ulInDescriptor = new AttributeFormatDescriptor("ul", "type", ulInTypes);
        iter = new DefaultIterator(
            new StyleFormatDescriptor("ul", "list-style-type", ulOutStyles));
        for (int i = 0; i < ulOutStyles.length; ++i) {
            iter.putMapping(ulInTypes[i], ulOutStyles[i]);
        }
        ruleList.addListRule(new FormatRule(ulInDescriptor, iter));

        // list items
        // ol li
        ruleList.addListItemRule(FormatRule.forAttributeAndName("li", "value"));
        ruleList.addListItemRule(FormatRule.forStyleAndName("li", "list-style-type"));

        // ol li type -> ol li style="list-style-type"
        String[] liOlInTypes = {"1", "a", "A", "i", "I", "disc", "square", "circle"};
        String[] liOlOutStyles = {"decimal", "lower-latin", "upper-latin", "lower-roman", "upper-roman", "disc", "square", "circle"};
        AttributeFormatDescriptor liOlInDescriptor = new AttributeFormatDescriptor("li", "type", liOlInTypes);
        iter = new DefaultIterator(
            new StyleFormatDescriptor("li", "list-style-type", liOlOutStyles));
        for (int i = 0; i < liOlOutStyles.length; ++i) {
            iter.putMapping(liOlInTypes[i], liOlOutStyles[i]);
        }
        ruleList.addListItemRule(new FormatRule(liOlInDescriptor, iter));

        // tables
        // table
        ruleList.addTableRule(FormatRule.forAttributeAndName("table", "align"));
        ruleList.addTableRule(FormatRule.forAttributeAndName("table", "border"));
        ruleList.addTableRule(FormatRule.forAttributeAndName("table", "width"));
        ruleList.addTableRule(FormatRule.forAttributeAndName("table", "cellpadding"));
        ruleList.addTableRule(FormatRule.forAttributeAndName("table", "cellspacing"));
        ruleList.addTableRule(FormatRule.forStyleAndName("table", "width"));
        ruleList.addTableRule(FormatRule.forStyleAndName("table", "margin-left"));
        ruleList.addTableRule(FormatRule.forStyleAndName("table", "margin-right"));
        ruleList.addTableRule(FormatRule.forStyleAndName("table", "background-color"));
        ruleList.addTableRule(FormatRule.forStyleAndName("table", "border-color"));
        ruleList.addTableRule(FormatRule.forStyleAndName("table", "vertical-align"));
        // Unlike the list rules, the table and row attribute-to-style rules carry no value list
        // and no putMapping entries.
        ruleList.addTableRule(new FormatRule(
            new AttributeFormatDescriptor("table", "bgcolor"),
            new DefaultIterator(new StyleFormatDescriptor("table", "background-color"))));
        ruleList.addTableRule(new FormatRule(
            new AttributeFormatDescriptor("table", "valign"),
            new DefaultIterator(new StyleFormatDescriptor("table", "vertical-align"))));

        // rows
        ruleList.addTableRowRule(FormatRule.forStyleAndName("tr", "text-align"));
        ruleList.addTableRowRule(FormatRule.forStyleAndName("tr", "vertical-align"));
        ruleList.addTableRowRule(FormatRule.forStyleAndName("tr", "background-color"));
        ruleList.addTableRowRule(new FormatRule(
            new AttributeFormatDescriptor("tr", "align"),
            new DefaultIterator(new StyleFormatDescriptor("tr", "text-align"))));
        ruleList.addTableRowRule(new FormatRule(
            new AttributeFormatDescriptor("tr", "valign"),
            new DefaultIterator(new StyleFormatDescriptor("tr", "vertical-align"))));
        ruleList.addTableRowRule(new FormatRule(
            new AttributeFormatDescriptor("tr", "bgcolor"),
            new DefaultIterator(new StyleFormatDescriptor("tr", "background-color"))));
        // alignments
        String[] alignValues = {"left", "center", "right", "justify"};
        String[] valignValues = {"top", "middle", "bottom", "baseline"};

        // cells
        String[] cellTags = {"td", "th"};
        for (int i = 0; i < cellTags.length; ++i) {
            String cellTag = cellTags[i];
            ruleList.addTableCellRule(FormatRule.forStyleAndName(cellTag, "width"));
            ruleList.addTableCellRule(FormatRule.forStyleAndName(cellTag, "height"));
            ruleList.addTableCellRule(FormatRule.forStyleAndName(cellTag, "text-align"));
            ruleList.addTableCellRule(FormatRule.forStyleAndName(cellTag, "vertical-align"));
            ruleList.addTableCellRule(FormatRule.forStyleAndName(cellTag, "background-color"));
            ruleList.addTableCellRule(new FormatRule(
                new AttributeFormatDescriptor(cellTag, "bgcolor"),
                new DefaultIterator(new StyleFormatDescriptor(cellTag, "background-color"))));
            // The target style descriptor names only the property, with no element. A new
            // LengthIterator is created for each rule rather than being shared between width and
            // height.
            LengthIterator lengthIter = new LengthIterator(new StyleFormatDescriptor("width"));
            ruleList.addTableCellRule(new FormatRule(
                new AttributeFormatDescriptor(cellTag, "width"), lengthIter));
            lengthIter = new LengthIterator(new StyleFormatDescriptor("height"));
            ruleList.addTableCellRule(new FormatRule(
                new AttributeFormatDescriptor(cellTag, "height"),lengthIter));
            AttributeFormatDescriptor attributeDescriptor = new AttributeFormatDescriptor(cellTag, "align", alignValues);
            DefaultIterator mapIter = new DefaultIterator(new StyleFormatDescriptor(cellTag, "text-align", alignValues));
            for (int j = 0; j < alignValues.length; ++j) {
                mapIter.putMapping(alignValues[j], alignValues[j]);
            }
            ruleList.addTableCellRule(new FormatRule(attributeDescriptor, mapIter));
            attributeDescriptor = new AttributeFormatDescriptor(cellTag, "valign", valignValues);
            mapIter = new DefaultIterator(new StyleFormatDescriptor(cellTag, "vertical-align", valignValues));
            for (int j = 0; j < valignValues.length; ++j) {
                mapIter.putMapping(valignValues[j], valignValues[j]);
            }
            ruleList.addTableCellRule(new FormatRule(attributeDescriptor, mapIter));
        }

        // horizontal rules
        ruleList.addEmptyBlockRule(FormatRule.forStyleAndName("hr", "width"));
        ruleList.addEmptyBlockRule(FormatRule.forStyleAndName("hr", "height"));
        // hr width goes to style width, and hr size goes to style height, since size has no
        // same-named style property.
        LengthIterator lengthIter = new LengthIterator(new StyleFormatDescriptor("width"));
        ruleList.addEmptyBlockRule(new FormatRule(
            new AttributeFormatDescriptor("hr", "width"), lengthIter));
        lengthIter = new LengthIterator(new StyleFormatDescriptor("height"));
        ruleList.addEmptyBlockRule(new FormatRule(
            new AttributeFormatDescriptor("hr", "size"), lengthIter));

        // special elements (img, plugins...)
        // img
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("img", "width"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("img", "height"));
        lengthIter = new LengthIterator(new StyleFormatDescriptor("width"));
        ruleList.addInlineElementRule(new FormatRule(
            new AttributeFormatDescriptor("img", "width"), lengthIter));
        lengthIter = new LengthIterator(new StyleFormatDescriptor("height"));
        ruleList.addInlineElementRule(new FormatRule(
            new AttributeFormatDescriptor("img", "height"), lengthIter));
        // object
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "width"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "height"));
        ruleList.addInlineElementRule(FormatRule.forStyleAndName("object", "width"));
        ruleList.addInlineElementRule(FormatRule.forStyleAndName("object", "height"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "align", new String[] {"top", "middle", "bottom", "left", "right"}));
    }

    private void addUnderlineStrikeRules(FormatRuleList ruleList) {
        // u -> span style="text-decoration:underline"
        ruleList.addInlineRule(new FormatRule(
                new NameFormatDescriptor("u"),
                new DefaultIterator(new StyleFormatDescriptor("span", "text-decoration", new String[]{"underline"}, true).getFormat("underline"))));

        // (s|strike) -> span style="text-decoration:line-through"
        ruleList.addInlineRule(new FormatRule(
                new NameFormatDescriptor("s strike"),
                new DefaultIterator(new StyleFormatDescriptor("span", "text-decoration", new String[]{"line-through"}, true).getFormat("line-through"))));
    }

    private void addSemanticTagRules(FormatRuleList ruleList) {
        // The b-to-strong and i-to-em replacements are only added when strong and em are kept.
        // Without keepSemanticTextElements, and with CONVERT_TO_SEMANTIC, b and i get no rule from
        // this class, because addFontRules also skips them in this mode.
        if (isKeepSemanticTextElements()) {
            // replace b -> strong
            ruleList.addInlineRule(FormatRule.forName(new String[] {"b"}, "strong"));
            // replace i -> em
            ruleList.addInlineRule(FormatRule.forName(new String[] {"i"}, "em"));
        }
    }

    private void addPhysicalTagRules(FormatRuleList ruleList) {
        // This mirrors addSemanticTagRules: strong and em are only replaced when b and i are kept,
        // and addSemanticInlineRules then leaves strong and em out.
        if (isKeepFormattedTextElements()) {
            // replace strong -> b
            ruleList.addInlineRule(FormatRule.forName(new String[] {"strong"}, "b"));
            // replace em -> i
            ruleList.addInlineRule(FormatRule.forName(new String[] {"em"}, "i"));
        }
    }

    private void addFontRules(FormatRuleList ruleList) {
        // Under CONVERT_TO_SEMANTIC, b and i are never kept as they are; they either get the
        // replacement rule or no rule at all.
        if (convertDiscrepancy != CONVERT_TO_SEMANTIC) {
            ruleList.addInlineRule(FormatRule.forName("b"));
            ruleList.addInlineRule(FormatRule.forName("i"));
        }

        ruleList.addInlineRule(FormatRule.forName("sup sub"));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "font-family"));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "font-size"));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "color"));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "background-color"));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "text-decoration", new String[]{"underline"}, true));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "text-decoration", new String[]{"line-through"}, true));
    }

    private void addSemanticInlineRules(FormatRuleList ruleList) {
        // keep strong and em elements?
        if (convertDiscrepancy != CONVERT_TO_PHYSICAL) {
            ruleList.addInlineRule(FormatRule.forName("strong"));
            ruleList.addInlineRule(FormatRule.forName("em"));
        }

        // keep other semantic elements
        ruleList.addInlineRule(FormatRule.forName("abbr"));
        ruleList.addInlineRule(FormatRule.forName("acronym"));
        ruleList.addInlineRule(FormatRule.forName("cite"));
        ruleList.addInlineRule(FormatRule.forName("code"));
        ruleList.addInlineRule(FormatRule.forName("dfn"));
        ruleList.addInlineRule(FormatRule.forName("kbd"));
        ruleList.addInlineRule(FormatRule.forName("samp"));
        ruleList.addInlineRule(FormatRule.forName("var"));
        ruleList.addInlineRule(FormatRule.forName("q"));
    }

    private void addAnchorRules(FormatRuleList ruleList) {
        ruleList.addInlineRule(FormatRule.forAttributeAndName("a", "href"));
        ruleList.addInlineRule(FormatRule.forAttributeAndName("a", "target"));
        ruleList.addInlineRule(FormatRule.forAttributeAndName("a", "title"));

        // name on a becomes id only when ids are kept. Without keepId, the name attribute gets no
        // rule here.
        if (isKeepId()) {
            // replace name in a with id
            ruleList.addInlineRule(new FormatRule(
                    new AttributeFormatDescriptor("a", "name"),
                    new DefaultIterator(new AttributeFormatDescriptor("a", "id"))));
        }
    }

    /**
     * Debug.
     */
    @Override
    public String toString() {
        // label may be null, in which case StringBuilder.append writes "null".
        return new StringBuilder().append(label)
            .append(" [keepId:").append(keepId).append("]")
            .append("[keepClass:").append(keepClass).append("]")
            .append("[keepLang:").append(keepLang).append("]")
            .append("[keepAnchorElements:").append(keepAnchorElements).append("]")
            .append("[keepFormattedTextElements:").append(keepFormattedTextElements).append("]")
            .append("[keepSemanticTextElements:").append(keepSemanticTextElements).append("]")
            .append("[keepKnownFormats:").append(keepKnownFormats).append("]")
            .append("[convertDeprecated:").append(convertDeprecated).append("]")
            .append("[convertDiscrepancy:").append(convertDiscrepancy).append("]").toString();
    }

}
