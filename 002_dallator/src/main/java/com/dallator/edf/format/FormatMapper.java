package com.dallator.edf.format;

/**
 * Interface describing the behavior of an object, which creates a new format based on a source format.
 *
 */
public interface FormatMapper
	{

	/**
	 * Creates a new format based on the source format passed as a parameter.
	 *
	 * @param source The source format
	 * @return A new Format
	 */
	public FormatValue map(FormatValue source);


	public static final class ValidFormatMapper
		implements FormatMapper
		{

		public FormatValue map(FormatValue source)
			{
			// Only valid values are mapped, to their parent format; null or invalid input gives
			// null.
			return source!=null && source.isValid() ? source.getParentFormat() : null;
			}

		}

	public static final ValidFormatMapper instance=new ValidFormatMapper();

	}
