/*
 * Represents an id condition such as #main. The value is the id, while namespace, local name and
 * the specified flag are passed as null. Specificity is the A level, and the string form is '#'
 * followed by the value.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;

/**
 * Implements a Condition (id-type only).
 */
public final class IdConditionImpl extends AttributeConditionImpl implements AttributeCondition, Serializable {
	public static final String DEFAULT_ID_ATTRIBUTE_NAME = "id";

	public IdConditionImpl(final String value) {
		super(null, null, value, null);
	}

	@Override
	public short getConditionType() {
		return 5;
	}

	@Override
	public final SpecificityImpl getSpecificity() {
		return SpecificityImpl.SPECIFICITY_A;
	}

	@Override
	void appendTo(final StringBuilder buf) {
		buf.append('#').append(getValue());
	}
}
