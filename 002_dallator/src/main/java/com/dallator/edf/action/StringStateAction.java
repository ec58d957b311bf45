package com.dallator.edf.action;

import com.dallator.editor.BaseEditorAction;
import com.dallator.util.action.TextComponentBinding;

import javax.swing.Action;
import javax.swing.text.JTextComponent;

/**
 *
 * This action is used to view a string state of a target property in a text component.
 *
 */

public class StringStateAction extends TextComponentBinding
	{
	/**
	 * Constructs an instance for a component and a specific target/property target.
	 * @param target The target object for the string state display.
	 * @param component The specific text component to be used for the string state display.
	 */

	public StringStateAction( BaseEditorAction target, JTextComponent component)
		{
		// "StringState" is the property name used when no other id is given.
		super( target, "StringState", component);
		}

	/**
	 * Constructs an instance for a component and a specific target/property target.
	 * @param target The target object for the string state display.
	 * @param id The name of the property to be displayed.
	 * @param component The specific text component to be used for the string state display.
	 */

	public StringStateAction( Action target, String id, JTextComponent component)
		{
		// The id names the property of target that is shown in the component.
		super( target, id, component);
		}
	}
