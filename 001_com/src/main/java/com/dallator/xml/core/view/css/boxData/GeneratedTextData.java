/*
 * Holds state for generated text: two reference flags, a leader string and a previous result
 * string. The flags start false and the strings start null, and the setters store values with no
 * checks.
 */
package com.dallator.xml.core.view.css.boxData;

public class GeneratedTextData {

	private boolean hasTargetCounterReference;
	private boolean hasTargetTextReference;
	private String leaderString = null;
	private String previousResult = null;

	public boolean isHasTargetCounterReference() {
		return hasTargetCounterReference;
	}

	public boolean isHasTargetTextReference() {
		return hasTargetTextReference;
	}

	public String getLeaderString() {
		return leaderString;
	}

	public String getPreviousResult() {
		return previousResult;
	}

	public void setHasTargetCounterReference(boolean hasTargetCounterReference) {
		this.hasTargetCounterReference = hasTargetCounterReference;
	}

	public void setHasTargetTextReference(boolean hasTargetTextReference) {
		this.hasTargetTextReference = hasTargetTextReference;
	}

	public void setLeaderString(String leaderString) {
		this.leaderString = leaderString;
	}

	public void setPreviousResult(String previousResult) {
		this.previousResult = previousResult;
	}

}
