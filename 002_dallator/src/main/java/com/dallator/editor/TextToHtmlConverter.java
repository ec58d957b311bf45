/*
 * Builds a DOM document from plain text, one element per input line. convertToDocument loads the
 * text, creates a document and appends a body under its root element. It then adds each line,
 * cleaned of XML-invalid characters and run through a SpaceRunFormatter, as a text child of a new
 * tagName element.
 */
package com.dallator.editor;

import com.dallator.apache.xerces.util.XMLChar;
import com.dallator.edf.inline.SpaceRunFormatter;
import com.dallator.util.LineReader;
import com.dallator.util.StringUtils;
import com.dallator.util.text.TextSource;
import com.dallator.util.text.TextSourceLoader;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TextToHtmlConverter
{

	/**
	 * Element name used for every line; defaults to "p".
	 */
	private String tagName = "p";

	public TextToHtmlConverter()
	{
	}

	public void setTagName(final String tagName)
	{
		this.tagName = tagName;
	}

	public String getTagName()
	{
		return tagName;
	}

	/**
	 * Creates and returns a document with html content and the given plain text content
	 */
	public Document convertToDocument(String blockContent)
	{
		try
		{
			TextSource src = new TextSourceLoader().loadSource(null, null, new StringReader(blockContent), null);

			PSVIDocumentImplExt tmpDocument = XMLEditorKit.createNewDocument(null, "html", null);
			tmpDocument.setDocumentURI(src.getSystemId());
			tmpDocument.setInputEncoding(src.getEncoding());
			Element root = tmpDocument.getDocumentElement();
			Element body = tmpDocument.createElement("body");
			root.appendChild(body);

			LineReader lineReader = new LineReader(src.getDocument());
			final SpaceRunFormatter rtb = new SpaceRunFormatter();

			while (lineReader.hasNextLine())
			{

				String currentText = replaceInvalidChars(lineReader.nextLine());

				String parText;

				// An empty line gets a non-breaking space, so its element is not empty.
				if (currentText.length() == 0)
				{
					parText = StringUtils.NBSP;
				}
				else
				{
					// One formatter is reused for all lines; setText resets it each time.
					rtb.setText(currentText);
					rtb.formatAllRuns();
					parText = rtb.getText();
				}

				Element parNode = tmpDocument.createElement(tagName);
				parNode.appendChild(tmpDocument.createTextNode(parText));
				body.appendChild(parNode);

			}

			return tmpDocument;
		}
		catch (Throwable e)
		{
			// Any failure is printed, and null is returned instead of a partial document.
			e.printStackTrace();
		}
		return null;

	}

	private String replaceInvalidChars(String currentText)
	{
		if (currentText != null)
		{
			final int currentTextLen = currentText.length();

			StringBuffer cleanText = null;

			for (int i = 0; i < currentTextLen; i++)
			{
				char c = currentText.charAt(i);
				if (!XMLChar.isValid(c))
				{
					// The buffer is created only at the first invalid char, copying the valid
					// prefix; if none is found, the original string is returned.
					if (cleanText == null)
					{
						cleanText = new StringBuffer();
						cleanText.append(currentText.substring(0, i));
					}
					cleanText.append(' ');
				}
				else
				{
					if (cleanText != null)
					{
						cleanText.append(c);
					}
				}
			}

			if (cleanText != null)
			{
				return cleanText.toString();
			}
		}
		return currentText;
	}
}
