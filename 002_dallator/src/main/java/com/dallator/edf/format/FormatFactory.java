package com.dallator.edf.format;

/**
 * Interface describing the behavior of an object, which creates a new format based on a
 * format descriptor and a format string.
 *
 */
public interface FormatFactory
	{

	/**
	 * Creates a new format based on a format descriptor and a format string.
	 *
	 * @param formatString This format string describes the format to be generated based on the format
	 * descriptor.
	 * @param descriptor The format descriptor
	 * @return A new format value created by applying the format descriptor onto the format string.
	 */
	public FormatValue create(Object formatString, FormatBase descriptor);

	}
