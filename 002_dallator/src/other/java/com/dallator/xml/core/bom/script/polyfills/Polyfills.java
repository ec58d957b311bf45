/*
 * Builds one JavaScript source string from three bundled polyfill scripts followed by the
 * document's script blocks. The polyfills are read once and cached in static fields. getPolyfills
 * calls loadPolyfills, which reads each file through JsLoader via readScript, and join then
 * appends the blocks. A failed load is remembered, so later calls skip reading, log the error
 * again and return only the blocks.
 */
package com.dallator.xml.core.bom.script.polyfills;

import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ArrayUtil;
import com.dallator.util.StringUtil;
import com.dallator.util.text.JsLoader;
import com.dallator.xml.core.view.css.StyleContext;

import java.io.Reader;

public class Polyfills {
	
	private static final String[] SCRIPT_FILES = {
		"reflect.js",
		"intersection-observer.js",
		"fetch.js"
	};
	private static final String SEPARATOR = "\n\n\n\n\n;;\n\n\n\n\n;;\n\n\n\n\n";
	
	private static String cachedScripts;
	private static Exception loadError;
	
	
	public static final String getPolyfills(String[] scriptBlocks, StyleContext styleContext) {
		return join(loadPolyfills(styleContext), scriptBlocks);
	}
	
	
	private static final String join(String polyfillScripts, String[] scriptBlocks) {
		final StringBuilder result = new StringBuilder();
		
		// output polyfills
		if (!StringUtil.isEmpty(polyfillScripts)) {
			result.append(polyfillScripts);
		}
		
		// output script blocks from XML Document
		if (!ArrayUtil.isEmpty(scriptBlocks)) {
			// A separator goes before the first block even though cached polyfill text already
			// ends with one, so two appear in a row there.
			result.append(SEPARATOR);
			for (String blockJs : scriptBlocks) {
				result.append(blockJs).append(SEPARATOR);
			}
		}
		
		return result.toString();
	}
	
	/**
	 * While loading has failed, cachedScripts stays null, so every call reaches the logging step
	 * again with the given style context.
	 */
	private static final String loadPolyfills(StyleContext styleContext) {
		if (cachedScripts == null) {
			if (loadError == null) {
				try {
					// read all scripts and cache them
					final StringBuilder builder = new StringBuilder();
					// The cached text both starts and ends with SEPARATOR, e.g. SEP, reflect.js,
					// SEP, intersection-observer.js, SEP, fetch.js, SEP.
					builder.append(SEPARATOR);
					for (String scriptFile : SCRIPT_FILES) {
						builder.append(readScript(scriptFile)).append(SEPARATOR);
					}
					cachedScripts = builder.toString();
				} catch (Exception e) {
					// remember the error so loading is not retried
					loadError = e;
					cachedScripts = null;
				}
			}
			if (loadError != null) {
				Log.throwable(styleContext, loadError, "Unable to load JavaScript Polyfills");
			}
		}
		return cachedScripts;
	}
	
	private static final String readScript(String fileName) throws Exception {
		return new JsLoader()
				.load(SecurityContext.trusted().getResource(Polyfills.class, fileName).toString(), (Reader) null, null, null)
				.getDocument();
	}
	
}
