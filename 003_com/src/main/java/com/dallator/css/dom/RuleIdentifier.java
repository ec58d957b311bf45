/*
 * Identifies a rule by a global id plus its selector specificity. create rejects negative ids,
 * equality needs the same id and specificities that compare equal, and hashCode uses only the id,
 * so identifiers sharing an id land in the same bucket.
 */
package com.dallator.css.dom;

import com.dallator.css.parser.selectors.SpecificityImpl;

public class RuleIdentifier {

	private static final boolean enabled = true;
	
	private final int globalId;
	private final SpecificityImpl specificity;
	
	public static final RuleIdentifier create(int globalId, SpecificityImpl specificity) {
		// enabled is a constant true, so only a negative id throws.
		if (!enabled || globalId < 0) {
			throw new IllegalArgumentException("Tried to create a RuleIdentifier without a valid ID");
		} else {
			return new RuleIdentifier(globalId, specificity);
		}
	}
	
	private RuleIdentifier(int globalId, SpecificityImpl specificity) {
		super();
		this.globalId = globalId;
		this.specificity = specificity;
	}

	@Override
	public int hashCode() {
		return this.globalId;
	}

	@Override
	public boolean equals(Object obj) {
		if (enabled && obj instanceof RuleIdentifier) {
			RuleIdentifier x = (RuleIdentifier) obj;
			// Equality needs a non-null specificity on this side; compareTo decides the rest.
			return globalId == x.globalId && specificity != null && specificity.compareTo(x.specificity) == 0; 
		}
		return super.equals(obj);
	}

	@Override
	public String toString() {
		return "[" + globalId + " | " + specificity + "]";
	}

	public int getGlobalId() {
		return globalId;
	}
	
}
