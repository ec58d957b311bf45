/*
 * Holds a single rule violation whose 1-based page is derived from its location, and orders
 * violations by page and then by rule.
 */
package com.dallator.pdfreactor.validation;

public class Violation implements Comparable<Violation> {

	private String message;
	private String rule;
	private String location;
	private int page;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
		// The page is the number between "pages[" and the character before the first "(", plus
		// one: "doc/pages[4](obj)" gives "4" and page 5. Without "pages[" the page stays 0, and a
		// parse failure sets -1.
		if (location != null) {
			if (location.contains("pages[")) {
				try {
					page = 1 + Integer.parseInt(location.substring(location.indexOf("pages[")+6, location.indexOf("(")-1));
				} catch (Exception e) {
					page = -1;
				}
			}
		}
	}

	public int getPage() {
		return page;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[");
		// Page 0 prints as "Page 0"; only a negative page prints as unknown.
		if (getPage() >= 0) {
			b.append("Page ").append(getPage());
		} else {
			b.append("Unknown page");
		}
		b.append("] ");
		b.append("Violation of rule ").append(getRule()).append(": ").append(getMessage());
		return b.toString();
	}

	@Override
	public int compareTo(Violation o) {
		if (getPage() < o.getPage()) {
			return -1;
		} else if (getPage() > o.getPage()) {
			return 1;
		}

		return getRule().compareTo(o.getRule());
	}
}
