package com.dallator.pdfreactor.events;

import com.dallator.pdfreactor.OutputItem;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Supplies the stream that an output item of a conversion, such as one image of a multi-image
 * output, is written to.
 */
@FunctionalInterface
public interface OutputStreamProvider {

	/**
	 * @param item the item to be written; its output stream is not set yet
	 * @return the stream to write the item to, not null
	 */
	OutputStream provide(OutputItem item) throws IOException;
}
