package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;

/**
 * An abstract edit operation that carries an enabled flag.
 */
public abstract class ToggleEditOperation extends EditOperation {
	public static final boolean enabledByDefault = true;
	private boolean enabled = enabledByDefault;

	
	/**
	 * Creates an instance, setting its edit context.
	 * @param kit kit context
	 * @param name name for edit op
	 */
	public ToggleEditOperation(XMLEditorKit kit, String name) {
		super(kit, name);
	}


	/**
	 * Sets the enabled flag of this operation.
	 * @param enabled true = enabled, false = disabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Returns the enabled flag of this operation.
	 * @return true if the operation is enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
}
