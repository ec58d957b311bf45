package com.dallator.edf;

import com.dallator.util.beans.BooleanReadOnlyProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps, for one editor component, the user agent style sheet that styles the bubbles (the
 * margin notes of comments and changes) and the requirements that ask for bubbles: bubbles are
 * required while any of them is true.
 */
public class BubbleManager {

	private final EditorComponent component;

	private final List<BooleanReadOnlyProperty> requirements = new ArrayList<BooleanReadOnlyProperty>();

	private UserAgentStyleSheet userAgentStyleSheet;

	public BubbleManager(EditorComponent component) {
		this.component = component;
	}

	public EditorComponent getComponent() {
		return component;
	}

	public UserAgentStyleSheet getUserAgentStyleSheet() {
		return userAgentStyleSheet;
	}

	public void setUserAgentStyleSheet(UserAgentStyleSheet userAgentStyleSheet) {
		this.userAgentStyleSheet = userAgentStyleSheet;
	}

	public void addBubbleRequirement(BooleanReadOnlyProperty requirement) {
		if (requirement != null && !requirements.contains(requirement)) {
			requirements.add(requirement);
		}
	}

	public void removeBubbleRequirement(BooleanReadOnlyProperty requirement) {
		requirements.remove(requirement);
	}

	/**
	 * Returns true while any requirement asks for bubbles.
	 */
	public boolean isBubbleRequired() {
		for (int i = 0; i < requirements.size(); i++) {
			if (requirements.get(i).getBooleanValue()) {
				return true;
			}
		}
		return false;
	}
}
