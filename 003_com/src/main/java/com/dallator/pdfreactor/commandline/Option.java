package com.dallator.pdfreactor.commandline;

import java.util.Comparator;

/**
 * A command line option with the members the command line adds to the commons-cli option: the index that
 * orders the help text and the argument type that the help text shows after the argument name.
 */
public class Option extends com.dallator.apache.commons.cli.Option {

	/**
	 * Orders options by their index; options without one come last.
	 */
	static final Comparator<com.dallator.apache.commons.cli.Option> BY_INDEX = Comparator.comparingInt(
			o -> o instanceof Option && ((Option) o).index >= 0 ? ((Option) o).index : Integer.MAX_VALUE);

	private int index = -1;

	private String argType;

	/**
	 * @param opt the short name; a single space stands for an option that has only a long name
	 */
	public Option(String opt, String description) {
		super(" ".equals(opt) ? null : opt, description);
	}

	/**
	 * Index of the option for the origin order in Options.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Sets the text that describes the argument's type in the help text, such as "integer".
	 */
	public void setArgType(String argType) {
		this.argType = argType;
	}

	@Override
	public String getArgName() {
		String argName = super.getArgName();
		if (argType == null) {
			return argName;
		}
		return argName == null ? argType : argName + " : " + argType;
	}

	/**
	 * Accepts a marker object such as "special" as well as a value class.
	 */
	@Override
	@Deprecated
	public void setType(Object type) {
		if (type == null || type instanceof Class) {
			super.setType((Class<?>) type);
		}
	}

	/**
	 * Converts a camel-case option name to kebab case, for example "--pageOrder" to "--page-order".
	 */
	public static String camelToKebabCase(String name) {
		StringBuilder sb = new StringBuilder(name.length() + 4);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				sb.append('-').append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
