/*
 * Predicates that decide whether a FormatValue belongs to a set, each able to report the
 * descriptor it is tied to. EmptySet and ValidSet test the value's isEmpty or isValid. ValueSet
 * tests its text against fixed strings, CssValueSet tests its CSS value, and SingleFormatSet tests
 * equality with one format. In EmptySet, ValidSet, ValueSet and CssValueSet, a null descriptor
 * lets values of any descriptor through; otherwise the value's descriptor must be equal. EMPTY and
 * VALID are shared instances without a descriptor.
 */
package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;
import com.dallator.util.css.CssValueMatcher;

import java.util.HashSet;

public interface FormatSet
	{

	public boolean matches(FormatValue formatValue);


	public FormatBase getFormatDescriptor();


	public static final class EmptySet
		implements FormatSet
		{

		private final FormatBase formatDescriptor;

		public EmptySet()
			{
			this.formatDescriptor = null;
			}

		public EmptySet(FormatBase formatDescriptor)
			{
			this.formatDescriptor = formatDescriptor;
			}


		public FormatBase getFormatDescriptor()
			{
			return formatDescriptor;
			}


		public boolean matches(FormatValue formatValue)
			{
			// A null value never matches; new EmptySet(d) also rejects an empty value whose
			// descriptor is not equal to d.
			return formatValue != null && formatValue.isEmpty() && (formatDescriptor == null || formatDescriptor.equals(formatValue.getFormatDescriptor()));
			}


		public String toString()
			{
			return "Empty Set";
			}

		}

	public static final class ValidSet
		implements FormatSet
		{

		private final FormatBase formatDescriptor;

		public ValidSet()
			{
			this.formatDescriptor = null;
			}

		public ValidSet(FormatBase formatDescriptor)
			{
			this.formatDescriptor = formatDescriptor;
			}


		public FormatBase getFormatDescriptor()
			{
			return formatDescriptor;
			}


		public boolean matches(FormatValue formatValue)
			{
			return formatValue != null && formatValue.isValid() && (formatDescriptor == null || formatDescriptor.equals(formatValue.getFormatDescriptor()));
			}


		public String toString()
			{
			return "Valid Set";
			}

		}

	public static final class SingleFormatSet
		implements FormatSet
		{

		private final FormatValue format;

		public SingleFormatSet(FormatValue format)
			{
			this.format = format;
			}

		/**
		 * Builds the single format by calling fromValue on the descriptor, so formatDescriptor
		 * must not be null.
		 */
		public SingleFormatSet(String value, FormatBase formatDescriptor)
			{
			this.format = formatDescriptor.fromValue(value);
			}


		public FormatBase getFormatDescriptor()
			{
			return format.getFormatDescriptor();
			}


		public boolean matches(FormatValue formatValue)
			{
			// Delegates to the held format's equals, so what counts as a match depends on that
			// format's class.
			return format.equals(formatValue);
			}


		public String toString()
			{
			StringBuffer buffer=new StringBuffer();

			buffer.append(GeneralUtils.getClassSimpleName(getClass()));
			buffer.append("[format=");
			buffer.append(format);
			buffer.append("]");

			return buffer.toString();
			}

		}

	public static final class ValueSet
		implements FormatSet
		{

		private final HashSet<String> values;
		private final FormatBase formatDescriptor;
		private final boolean ignoreCase;

		public ValueSet(String[] values)
			{
			this(values, null);
			}

		public ValueSet(String[] values, FormatBase formatDescriptor)
			{
			this(values, formatDescriptor, false);
			}

		/**
		 * values must not be null. When ignoreCase is set, each element is lowercased here and
		 * matches lowercases the text the same way. Example: {"Bold"} is stored as "bold", so the
		 * text "BOLD" matches.
		 */
		public ValueSet(String[] values, FormatBase formatDescriptor, boolean ignoreCase)
			{
			int cc=values.length;
			this.values=new HashSet<>(cc);

			for(int i=0; i<cc; i++)
				{
				if(ignoreCase)
					this.values.add(values[i].toLowerCase());
				else
					this.values.add(values[i]);
				}

			this.formatDescriptor=formatDescriptor;
			this.ignoreCase=ignoreCase;
			}


		public FormatBase getFormatDescriptor()
			{
			return formatDescriptor;
			}

		public boolean isIgnoreCase()
			{
			return ignoreCase;
			}


		public boolean matches(FormatValue formatValue)
			{
			if(formatValue!=null && (formatDescriptor==null || formatDescriptor.equals(formatValue.getFormatDescriptor())))
				{
				// A value whose text is null never matches.
				String text=formatValue.getValueText();

				if(text != null)
					return values.contains(ignoreCase ? text.toLowerCase() : text);
				}

			return false;
			}


		public String toString()
			{
			StringBuffer buffer=new StringBuffer();

			buffer.append(GeneralUtils.getClassSimpleName(getClass()));
			buffer.append("[valueSet=");
			buffer.append(values);

			buffer.append(",formatDescriptor=");
			buffer.append(formatDescriptor);

			buffer.append(",ignoreCase=");
			buffer.append(ignoreCase);

			buffer.append("]");

			return buffer.toString();
			}

		}


	public static final class CssValueSet
		implements FormatSet
		{

		private final CssValueMatcher cssValueSet;
		private final FormatBase formatDescriptor;

		public CssValueSet(CssValueMatcher cssValueSet)
			{
			this.cssValueSet=cssValueSet;
			this.formatDescriptor=null;
			}

		/**
		 * This constructor accepts only a PropertyFormat as descriptor, although the field holds
		 * any FormatBase.
		 */
		public CssValueSet(CssValueMatcher cssValueSet, PropertyFormat formatDescriptor)
			{
			this.cssValueSet=cssValueSet;
			this.formatDescriptor=formatDescriptor;
			}


		public FormatBase getFormatDescriptor()
			{
			return formatDescriptor;
			}


		public boolean matches(FormatValue formatValue)
			{
			// Only FormatAttribute values can match; because of short-circuiting, toCssValue is
			// called only after the type and descriptor checks pass.
			return formatValue instanceof FormatAttribute && (formatDescriptor==null || formatDescriptor.equals(formatValue.getFormatDescriptor())) && cssValueSet.matches(((FormatAttribute)formatValue).toCssValue());
		 	}


		public String toString()
			{
			StringBuffer buffer=new StringBuffer();

			buffer.append(GeneralUtils.getClassSimpleName(getClass()));
			buffer.append("[cssValueSet=");
			buffer.append(cssValueSet);

			buffer.append(",formatDescriptor=");
			buffer.append(formatDescriptor);

			buffer.append("]");

			return buffer.toString();
			}

		}

	public static final FormatSet EMPTY=new EmptySet();

	public static final FormatSet VALID=new ValidSet();

	}
