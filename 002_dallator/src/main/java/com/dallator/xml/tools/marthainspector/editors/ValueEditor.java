/*
 * Common contract for editors whose pending edits are committed by calling saveValue.
 */
package com.dallator.xml.tools.marthainspector.editors;

public interface ValueEditor
{
	void saveValue();
}
