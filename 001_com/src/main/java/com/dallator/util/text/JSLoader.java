/*
 * Loads a script into a JSSource through the inherited text loading, then records the given type
 * and language.
 */
package com.dallator.util.text;

import java.io.IOException;
import java.io.Reader;

/**
 * The loader for JS scripts.
 * 
 */
public class JSLoader extends TextLoader {

	public JSSource load(
		String systemId,
		Reader reader,
		String type,
		String language
	) throws IOException {
		getLog().finer("Start of script loading.");

		// With a null reader, the byte path opens the system id itself.
		JSSource source = (JSSource) load(systemId, null, reader, null);
		
		source.setType(type);
		getLog().info("Type: " + source.getType());

		source.setLanguage(language);
		getLog().info("Language: " + source.getLanguage());

		getLog().finer("End of script loading.");

		return source;
	}

	TextSource newSource() {
		return new JSSource();
	}
	
}
