/*
 * Gives JavaScript a DOMParser whose parseFromString turns a markup string into a DOM Document
 * through XMLProcessor and wraps it for the calling scope. Java callers get parse failures as
 * exceptions, while scripts get null.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DOMParser extends ScriptableObject {

  @Override
  public String getClassName() {
    return "DOMParser";
  }

	@SuppressWarnings("unused")
  public Object jsFunction_parseFromString(String str) {
		return parse(str, this);
	}
	
	public static Document parse(String str) throws IOException, SAXException, TransformerException {
		// The one-argument form always takes the html5 document-type branch.
		return parse(str, true);
	}
	
	public static Document parse(String str, boolean html5) throws IOException, SAXException, TransformerException {
    XMLSource xmlSource = new XMLSource();
    xmlSource.setDocument(str);
    final XMLProcessor xmlProcessor = new XMLProcessor();
    xmlProcessor.setPreferredHTML(3);
    xmlProcessor.setDocumentType(html5? 3 : 0);
    return xmlProcessor.process(xmlSource).getDocument();
	}

	public static Object parse(String str, Scriptable scope) {
	  Object result = null;
		try {
			// The one-argument parse is used here, so scripts always get html5 parsing.
			result = JavaScriptContext.getJavaScriptContext(scope).wrapIntoObject(parse(str), scope);
		} catch (Exception e) {
			// parse or wrap failure yields null
		}
		return result;
	}
	
}
