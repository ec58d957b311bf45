package com.dallator.css.exposer;

import java.util.Map;

/**
 * Exposer interface for page data.<br>
 * <br>
 * Provides access to some otherwise package private or protected methods.<br>
 */
public interface PageDataExposer {
	/**
	 * Get the page group data of this page.
	 * 
	 * @return Map of page names and their page numbers
	 */
	public Map<String, Integer> getPageGroupData();

	/**
	 * Determine whether this page is the last page.
	 * 
	 * @return whether this page is the last page
	 */
	public boolean isRoLastPage();

	/**
	 * Obtains the name of this page.
	 * 
	 * @return the name of the page
	 */
	public String getPageName();

}
