/*
 * Mutable holder of two flags and three optional strings (prefix, label, suffix), with no logic
 * beyond plain getters and setters.
 */
package com.dallator.xml.core.view.css.layout;

public class ShapeStyle {

	private boolean enabled;
	private boolean expanded;
	/**
	 * The strings stay null until set, so callers must handle null.
	 */
	private String prefix = null;
	private String suffix = null;
	private String label = null;

	public ShapeStyle() {
		super();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getLabel() {
		return label;
	}

	public void setEnabled(boolean active) {
		this.enabled = active;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

}
