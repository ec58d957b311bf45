/*
 * Turns plain text into a new HTML DOM, with one paragraph element per input line under a body
 * element. transform loads the text and reads it line by line, replacing characters that XML does
 * not allow with spaces. It then runs each non-empty line through an NBSP cleanup, while an empty
 * line becomes a paragraph holding a single non-breaking space. The element name defaults to p and
 * can be changed with setParagraphName before transform is called.
 */
package com.dallator.edf;

import com.dallator.apache.xerces.util.XMLChar;
import com.dallator.edf.inline.NBSPStringCleanup;
import com.dallator.util.LineReader;
import com.dallator.util.StringToolkit;
import com.dallator.util.text.TextLoader;
import com.dallator.util.text.TextSource;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlainTextToHTMLTransformer {

	private String paragraphName = "p"; 
	
	public PlainTextToHTMLTransformer() {
		super();
	}
	
	public void setParagraphName(String paragraphName) {
		this.paragraphName = paragraphName;
	}
	
	public String getParagraphName() {
		return this.paragraphName;
	}

	/**
	 * Any failure is printed and yields null instead of a partial document, so callers must check
	 * the result.
	 */
	public Document transform(String text) {
		try {
			TextSource source = new TextLoader().load(null, null, new StringReader(text), null);
			PSVIDocumentImplExt document = XMLEditorKit.createNewDocument(null, "html", null);
			document.setDocumentURI(source.getSystemId());
			document.setInputEncoding(source.getEncoding());
			Element documentElement = document.getDocumentElement();
			Element body = document.createElement("body");
			documentElement.appendChild(body);
			
			LineReader reader = new LineReader(source.getDocument());
			NBSPStringCleanup stringCleaner = new NBSPStringCleanup();
			while (reader.hasNextLine()) {
				String line = reader.nextLine();
				line = this.replaceInvalidChars(line);
				String cleanLine;
				// An empty line still produces a paragraph, filled with a non-breaking space so
				// that the element is not empty.
				if (line.length()==0) {
					cleanLine = StringToolkit.STRING_NBSP;
				} else {
					stringCleaner.setString(line);
					stringCleaner.cleanupAll();
					cleanLine = stringCleaner.getString();
				}
				Element paragraph = document.createElement(this.paragraphName);
				paragraph.appendChild(document.createTextNode(cleanLine));
				body.appendChild(paragraph);
			}
			
			return document;
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Copies only when needed: the buffer is created at the first invalid character and seeded
	 * with the prefix so far. Valid input and null are therefore returned as the same object.
	 * Example: a, U+0001, b becomes "a b". A high surrogate followed by a low surrogate is kept as
	 * a pair, and both indices are skipped.
	 */
	private String replaceInvalidChars(String input) {
		if (input!=null) {
			int length = input.length();
			StringBuffer buffer = null;
			for (int i=0; i<length; i++) {
				char c = input.charAt(i);
				if (Character.isHighSurrogate(c) && i+1<length && Character.isLowSurrogate(input.charAt(i+1))) {
					// a surrogate pair forms one valid supplementary character
					if (buffer!=null) {
						buffer.append(c);
						buffer.append(input.charAt(i+1));
					}
					i++;
				} else if (XMLChar.isValid(c)) {
					if (buffer!=null) {
						buffer.append(c);
					}
				} else {
					if (buffer==null) {
						buffer = new StringBuffer();
						buffer.append(input.substring(0, i));
					}
					// characters not allowed in XML become a space
					buffer.append(' ');
				}
			}
			if (buffer!=null) {
				return buffer.toString();
			}
		}
		return input;
	}
	
}
