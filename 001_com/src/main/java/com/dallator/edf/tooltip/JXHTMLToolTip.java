/*
 * Shows tool tip text as rendered XHTML rather than plain text. setTipText parses the string into
 * an XMLContainer and hands it to an embedded EditorComponent that is read-only and disabled. That
 * editor fills the tip through the center slot of a BorderLayout. Parsing failures are printed and
 * give a null container, which is still passed to init.
 */
package com.dallator.edf.tooltip;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.awt.BorderLayout;

import javax.swing.JToolTip;

/**
 * The <code>JXHTMLToolTip</code> implements a custom
 * tool tip component by deriving from <code>JToolTip</code>
 * and displaying its contents by an embedded <code>EditorComponent</code>.
 */
public class JXHTMLToolTip
        extends JToolTip
{
  private EditorComponent xmlComponent;

  /**
   * Initializes a new instance of the <code>JXHTMLToolTip</code> class.
   */
  public JXHTMLToolTip()
  {
    super();
    setLayout(new BorderLayout());
    xmlComponent = new EditorComponent();
    xmlComponent.setEditable(false);
    xmlComponent.setEnabled(false);
    xmlComponent.setInactiveForeground(null);
    xmlComponent.setComponentScroller(null);
    xmlComponent.setEditorKit(new XHTMLEditorKit());
    add(xmlComponent, BorderLayout.CENTER);
  }

  /**
   * Overridden as a no-op, so neither the superclass constructor's call nor a look-and-feel change
   * installs a tool tip UI delegate over the embedded editor.
   */
  public void updateUI()
  {
    // do nothing
  }

  public void setTipText(String tipText)
  {
    // Parsing runs before the superclass call, so the editor already holds the new content when
    // the tip text property change is fired.
    xmlComponent.init(parseDocument(tipText));
    super.setTipText(tipText);
  }

  private XMLContainer parseDocument(String docString)
  {
    XMLContainer container = null;
    // A null text skips parsing and leaves the container null.
    if (docString != null)
    {
      try
      {
        XMLSource xmlSource = new XMLSource();
        xmlSource.setDocument(docString);
        XMLProcessor xmlProcessor = new XMLProcessor();
        xmlProcessor.setDocumentType(2);
        xmlProcessor.setCleanup(2);
        container = xmlProcessor.process(xmlSource);
      }
      catch(Throwable e)
      {
        // report unexpected problems
        e.printStackTrace();
        // Any Throwable, including Errors, is caught here, so a bad tip string never propagates
        // out of setTipText; the editor then receives null.
        container = null;
      }
    }
    return container;
  }

}
