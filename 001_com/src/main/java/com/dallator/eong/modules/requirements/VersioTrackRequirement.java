/*
 * Requirement flag whose boolean value callers set directly through updateBooleanValue.
 */
package com.dallator.eong.modules.requirements;

import com.dallator.util.action.BaseRequirement;

public class VersioTrackRequirement extends BaseRequirement {

	public void updateBooleanValue(boolean value) {
		setBooleanValue(value);
	}

}
