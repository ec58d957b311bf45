package com.dallator.pdfreactor.commandline;

/**
 * The commons-cli help formatter, optionally listing the options in the order of their index.
 */
public class HelpFormatter extends com.dallator.apache.commons.cli.HelpFormatter {

	/**
	 * @param sortByIndex whether the options are listed by {@link Option#setIndex(int) index} rather than by name
	 */
	public HelpFormatter(boolean sortByIndex) {
		if (sortByIndex) {
			setOptionComparator(Option.BY_INDEX);
		}
	}
}
