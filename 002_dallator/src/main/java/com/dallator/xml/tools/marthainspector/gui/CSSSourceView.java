/*
 * Shows the style sheets of a processed document as a list of sheet hrefs beside a CSS source
 * view. init clears earlier data, then walks the document's sheets, and addSheet turns each one
 * into formatted text, adding sheets it imports as entries before its own. The headers and
 * ruleTexts vectors are filled together, so the same index names a sheet and holds its text.
 * Selecting a list entry loads that text into the source view. create needs the application's icon
 * pool, and release hides the view and empties both vectors.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.css.dom.CSSImportRuleImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.Property;
import com.dallator.edf.sourceview.CTokenMarker;
import com.dallator.edf.sourceview.KeywordMap;
import com.dallator.edf.sourceview.XMLSourceView;
import com.dallator.util.beans.JavaBean;
import com.dallator.util.css.CssBeautifier;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.dallator.w3c.dom.css.CSSRule;

public class CSSSourceView extends JPanel implements JavaBean
    {

    /**
     * Used only by create, to get the icon pool for the source view.
     */
    private Application application = null;

    private JPanel contentPanel = null;
    private JSplitPane splitPane = null;

    private XMLSourceView textEditor = null;
    private JScrollPane listScroll = null;
    private JList ruleList = null;


    /**
     * holds the href of each collected style sheet
     */
    private Vector headers = new Vector();


    /**
     * contains the formatted CSS text of each collected style sheet
     */
    private Vector ruleTexts = new Vector();

    /**
     * Starts true and is applied to the text area in the constructor; setContentEditable compares
     * new values against it.
     */
    private boolean editable = true;

    /**
     * Used both when a sheet's text is collected and again when a selected sheet is shown.
     */
    private CssBeautifier formatter = new CssBeautifier();

    public CSSSourceView(Application application)
        {
        this.application = application;

        setLayout(new BorderLayout());

        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);

        // Stays hidden until init has loaded a document, and release hides it again.
        splitPane.setVisible(false);
        contentPanel.add(splitPane, BorderLayout.CENTER);

        textEditor = new XMLSourceView();
        // CSS shares C's comments and strings; it has no keywords of C's.
        textEditor.getTextArea().setTokenMarker(new CTokenMarker(false, new KeywordMap(true)));
        textEditor.getTextArea().setEditable(editable);

        ruleList = new JList();
        ruleList.addListSelectionListener(new RuleSelectionListener());

        listScroll = new JScrollPane(ruleList);

        splitPane.setLeftComponent(textEditor);
        splitPane.setRightComponent(listScroll);
        // Places the divider 800 pixels from the left, so the source text gets most of the width.
        splitPane.setDividerLocation(800);
        splitPane.setFocusable(false);
        }

    public void create()
        {
        textEditor.setIconPool(application.getIconPool().getIcons());
        }


    public void setContentEditable(final boolean editable)
        {
        if (editable != this.editable)
            {
            // getTextArea returns the XMLSourceView, so a second call is needed to reach the inner
            // text area.
            getTextArea().getTextArea().setEditable(editable);
            this.editable = editable;
            // The old value is written as the negation of the new one; this holds because the
            // branch only runs when the value actually changed.
            firePropertyChange("contentEditable", !this.editable, this.editable);
            }
        }


    public boolean getContentEditable()
        {
        return editable;
        }

    /**
     * returns the text editor component that shows the CSS source
     */

    public XMLSourceView getTextArea()
        {
        return textEditor;
        }


    /**
     * Builds the selector, then " {", a newline, one line per property of two spaces, its CSS text
     * and ";", then "}". A rule without a declaration gives the selector followed by " {", a
     * newline and "}", and a null rule gives an empty string.
     */
    private String ruleToText(final CSSStyleRuleImpl rule)
        {
        if (rule != null)
            {
            String text = "";

            String s = rule.getSelectorText();
            CSSStyleDeclarationImpl dec = (CSSStyleDeclarationImpl) rule.getStyle();
            if (dec != null)
                {
                Iterator p = dec.getPropertyIterator();
                while (p.hasNext())
                    {
                    Property prop = (Property) p.next();
                    text = text + "  " + prop.getCssText() + ";\n";
                    }
                }

            return s + " {\n" + text + "}";
            }
        else
            return "";
        }

    /**
     * collects the rules of the given sheet; sheets it @imports are
     * added first as separate entries.
     * Adds the sheet's href and its formatted text to the headers and
     * ruleTexts collections.
     */

    private void addSheet(final CSSStyleSheetImpl sheet)
        {
        if (sheet != null)
            {
            CSSRuleListImpl rules = (CSSRuleListImpl) sheet.getCssRules();
            if (rules != null)
                {
                int len = rules.getLength();
                String text = "";
                // Rule texts are appended in order with no separator between them; the beautifier
                // lays them out afterwards.
                for (int i = 0; i < len; i++)
                    {
                    CSSRule rule = rules.item(i);
                    if (rule instanceof CSSImportRuleImpl)
                        {
                        CSSImportRuleImpl imp = (CSSImportRuleImpl) rule;
                        // The recursive call adds the imported sheet's entry before this one's,
                        // because this sheet's header is only added after the loop. If sheet A
                        // imports B, headers end up as B then A. A's text still holds the import
                        // rule itself.
                        addSheet((CSSStyleSheetImpl) imp.getStyleSheet());
                        text += rule.getCssText();
                        }
                    else
                        if (rule instanceof CSSStyleRuleImpl)
                        text += ruleToText((CSSStyleRuleImpl) rule);
                      else
                        text += rule.getCssText();
                    }
                // The header and the text are added in the same step, which keeps both vectors
                // index-aligned.
                headers.add(sheet.getHref());
                String ruletext = formatter.beautify(text);
                ruleTexts.add(ruletext);
                }
            }
        }

    public void init(final ProcessingResult result)
        {
        if (result != null)
            {
            // Without this, entries from an earlier document would remain in both vectors and in
            // the list.
            release();

            textEditor.init("");
            CSSStyleSheetListImpl sheets = (CSSStyleSheetListImpl) result.getDocument().getStyleSheets();
            if (sheets != null)
                {
                int len = sheets.getLength();
                for (int i = 0; i < len; i++)
                    addSheet((CSSStyleSheetImpl) sheets.item(i));
                }

            ruleList.setListData(headers);
            // Selecting the first entry fires the selection listener, which loads that sheet's
            // text; when there are no sheets, the text stays empty.
            ruleList.setSelectedIndex(0);

            splitPane.setVisible(true);
            }
        }

    public void release()
        {
        splitPane.setVisible(false);
        textEditor.release();
        // The list's model reads from headers, so it is replaced before headers is emptied.
        ruleList.setListData(new String[0]);
        headers.clear();
        ruleTexts.clear();
        }

    /**
     * Does nothing.
     */

    public void refresh()
        {

        }

    private class RuleSelectionListener implements ListSelectionListener
        {
        @Override
        public void valueChanged(final ListSelectionEvent e)
            {
            int index = ruleList.getSelectedIndex();
            // Skips the -1 reported when the selection is cleared, for example by release.
            if ((index >= 0) && (index < headers.size()))
                {
                String cssdata = (String) ruleTexts.get(index);
                cssdata = formatter.beautify(cssdata);
                textEditor.init(cssdata);
                }
            }
        }
    }
