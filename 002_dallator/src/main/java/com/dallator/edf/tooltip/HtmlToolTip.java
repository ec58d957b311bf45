/*
 * A Swing tooltip that renders its tip text as HTML in a read-only, disabled XMLDocumentView with
 * an XHTML editor kit, which fills the whole tooltip. Each setTipText parses the text into a
 * document and hands the result to the view before storing the text in the base class.
 */
package com.dallator.edf.tooltip;

import com.dallator.editor.XMLDocumentView;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.load.DocumentLoader2;
import com.dallator.xml.load.ProcessingResult;

import java.awt.BorderLayout;

import javax.swing.JToolTip;

public class HtmlToolTip extends JToolTip
{
	private XMLDocumentView editor;

	public HtmlToolTip()
	{
		super();

		setLayout(new BorderLayout());

		editor = new XMLDocumentView();
		editor.setEditable(false);
		editor.setEnabled(false);
		editor.setInactiveForeground(null);
		editor.setComponentScroller(null);
		editor.setEditorKit(new XHTMLEditorKit());

		add(editor, BorderLayout.CENTER);
	}

	// no look-and-feel delegate is installed
	public void updateUI()
	{}

	public void setTipText(String text)
	{
		// The view is initialised before the base class stores the text, so it already holds the
		// parsed document when the tooltip is shown.
		editor.init(parseHtml(text));
		super.setTipText(text);
	}

	private ProcessingResult parseHtml(String text)
	{
		if (text != null)
		{
			try
			{
				XMLSource source = new XMLSource();
				source.setDocument(text);

				DocumentLoader2 loader = new DocumentLoader2();
				loader.setParseMode(2);
				loader.setCleanupLevel(2);

				return loader.process(source);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
}
