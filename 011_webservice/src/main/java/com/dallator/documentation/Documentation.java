package com.dallator.documentation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One piece of inline documentation: its kind ("Text", "@see", ...), its text and, for a
 * reference, the referenced member.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Documentation {

	private String kind;
	private String text;
	private Member member;

	public String getKind() {
		return kind;
	}

	public String getText() {
		return text;
	}

	public Member getMember() {
		return member;
	}

	/**
	 * A referenced member: its name and the namespace (type) that holds it, if any.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
	public static class Member {

		private String namespace;
		private String name;

		public String getNamespace() {
			return namespace;
		}

		public String getName() {
			return name;
		}
	}
}
