/*
 * Builds a BidiProcessor, by default trying BidiProcessorICU first and, if constructing it throws
 * anything, falling back to the java.text version; reorderText defaults to false.
 */
package com.dallator.util.Bidi;

public class BidiProcessorFactory {
	public static BidiProcessor getBidiProcessor() {
		return getBidiProcessor(false, true);
	}

	public static BidiProcessor getBidiProcessor(boolean reorderText) {
		return getBidiProcessor(reorderText, true);
	}

	public static BidiProcessor getBidiProcessor(boolean reorderText, boolean useICU) {
		if(useICU) {
			try {
				return new BidiProcessorICU(reorderText);
			} catch(Throwable t) {
				// ICU not usable, fall back to the java.text implementation
			}
		}
		return new BidiProcessor(reorderText);
	}
}
