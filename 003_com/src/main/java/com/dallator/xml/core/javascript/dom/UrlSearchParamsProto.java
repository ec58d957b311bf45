package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * The Interface UrlSearchParamsProto.
 */
@ProtoInterface("UrlSearchParams")
public interface UrlSearchParamsProto {

	/**
	 * Append.
	 *
	 * @param name the name
	 * @param value the value
	 */
	@IdlParams(validCounts = 2)
	public void append(String name, String value);

	/**
	 * Delete.
	 *
	 * @param name the name
	 */
	@IdlParams(validCounts = {1, 2}, nonOptionalCount = 1)
	public void delete(String name);

	/**
	 * Gets the.
	 *
	 * @param name the name
	 * @return the string
	 */
	@IdlParams(validCounts = 1)
	public String get(String name);

	/**
	 * Gets the all.
	 *
	 * @param name the name
	 * @return the all
	 */
	@IdlParams(validCounts = 1)
	public String[] getAll(String name);

	/**
	 * Checks for.
	 *
	 * @param name the name
	 * @return true, if successful
	 */
	@IdlParams(validCounts = {1, 2}, nonOptionalCount = 1)
	public boolean has(String name);

	/**
	 * Sets the.
	 *
	 * @param name the name
	 * @param value the value
	 */
	@IdlParams(validCounts = 2)
	public void set(String name, String value);

	/**
	 * Sort.
	 */
	@IdlParams(validCounts = 0)
	public void sort();
}
