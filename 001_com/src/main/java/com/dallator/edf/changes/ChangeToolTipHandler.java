package com.dallator.edf.changes;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.tooltip.ToolTipContext;
import com.dallator.edf.tooltip.ToolTipDescriptor;
import com.dallator.edf.tooltip.ToolTipHandler;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.NodeRange;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Tooltip handler to show changes. For each tooltip requested this handler
 * checks, whether the requested position contains changes and constructs
 * an appropriate tooltip on base of the informations found.
 */
public class ChangeToolTipHandler implements ToolTipHandler {

    private EditorComponent component;
    /**
     * Stored dates are parsed as ISO 8601 and shown in the default locale's date-time style.
     */
    private DateFormat isoDateFormat = SystemToolkit.createISO8601DateFormat();
    private DateFormat displayDateFormat = DateFormat.getDateTimeInstance();

    /**
     * Constructs a change tooltip handler on the base of a component.
     * @param component The component for which changes to produce tooltips.
     */
    public ChangeToolTipHandler(EditorComponent component) {
        super();
        this.component = component;
    }

    /**
     * The tooltip to show.
     * @param toolTipContext The current context of the tooltip.
     * @return If the requested position contains any changes, a tooltip
     * description containing HTML code. Otherwise null.
     */
    public ToolTipDescriptor getToolTip(ToolTipContext toolTipContext) {
        // The component must provide a ChangeListStyleRange; it is dereferenced without a check.
        ChangeListStyleRange changeListStyleRange = component.getChangeListStyleRange();
        ChangeList changeList = changeListStyleRange.getChangeList();
        if (changeList != null && changeList.hasContent()) {
            XMLEditorKit editorKit = component.getEditorKit();
            if (editorKit != null) {
                // Passing null lets getChanges create an ArrayList, which makes the cast valid;
                // null comes back when no change covers the view.
                ArrayList changes = (ArrayList)changeListStyleRange.getChanges(toolTipContext.getBoxView(), null);
                if (changes != null) {
                    ChangeConfig changeConfig = (ChangeConfig)changeList.getSectionConfig();
                    int changeCount = changes.size();
                    StringBuffer tip = new StringBuffer();
                    for (int i = 0; i < changeCount; i++) {
                        NodeRange change = (NodeRange)changes.get(i);
                        String changeType = editorKit.getChangeToolkit().getPresentableType(change);
                        String changeAuthor = changeConfig.getAuthor(change);
                        String changeDate = formatDate(changeConfig.getDate(change));
                        tip.append("<b>");
                        tip.append(changeType);
                        tip.append("</b>");
                        tip.append(" by <span style='color: blue'>");
                        // The author comes from the document and is escaped before it goes into
                        // the HTML tooltip.
                        tip.append(escapeHtml(changeAuthor));
                        tip.append("</span>");
                        tip.append(" on ");
                        tip.append(changeDate);
                        // Line breaks go only between entries, never after the last one.
                        if (i < changeCount - 1) {
                            tip.append("<br/>");
                        }
                    }
                    return new ToolTipDescriptor(tip.toString());
                }
            }
        }
        return null;
    }

    /**
     * Escapes HTML markup characters of text taken from the document.
     * @param text The text to escape, may be null.
     * @return The escaped text, or null if the given text is null.
     */
    private static String escapeHtml(String text) {
        // Null passes through, so StringBuffer.append writes "null" for a missing author.
        if (text == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '&':
                    escaped.append("&amp;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&#39;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Formats an ISO date string with DateFormat.getDateTimeInstance.
     * @param isoDateString The ISO date string to format.
     * @return The DateFormat.getDateTimeInstance formatted date.
     */
    private String formatDate(String isoDateString) {
        try {
            // A missing or unparsable date yields an empty string, and the tooltip is still shown.
            if (isoDateString == null) {
                return "";
            } else {
                return displayDateFormat.format(isoDateFormat.parse(isoDateString));
            }
        } catch (ParseException ex) {
            return "";
        }
    }
}
