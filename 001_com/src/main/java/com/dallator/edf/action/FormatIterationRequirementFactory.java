/*
 * Caches FormatIterationRequirements so that callers passing the same element list, descriptor,
 * iterator and provider share one requirement instead of each building its own. Keys compare their
 * four parts by identity, and a requirement, once created, is handed back on every later matching
 * request.
 */
package com.dallator.edf.action;

import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatProvider;

import java.util.HashMap;

/**
 * The FormatIterationRequirementFactory is a factory for reusing FormatIterationRequirements.
 */
public class FormatIterationRequirementFactory {
	/**
	 * Maps each RequirementKey to the requirement created for it; an entry is added on the first
	 * request for that key.
	 */
	private HashMap requirements;

	public FormatIterationRequirementFactory() {
		requirements = new HashMap();
	}

	public FormatIterationRequirement create(ElementList elementList,
		FormatDescriptor formatDescriptor, FormatIterator formatIterator,
		FormatProvider formatProvider) {
		RequirementKey key = new RequirementKey(elementList, formatDescriptor,
			formatIterator, formatProvider);

		FormatIterationRequirement requirement = (FormatIterationRequirement)
			requirements.get(key);

		// A miss builds and stores a new requirement; later calls with the same four objects
		// return this same instance.
		if (requirement == null) {
			requirement = new FormatIterationRequirement(elementList,
				formatDescriptor, formatIterator, formatProvider);
			requirements.put(key, requirement);
		}

		return requirement;
	}

	private static class RequirementKey {
		private ElementList elementList;

		private FormatDescriptor formatDescriptor;

		private FormatIterator formatIterator;

		private FormatProvider formatProvider;

		public RequirementKey(ElementList elementList,
			FormatDescriptor formatDescriptor, FormatIterator formatIterator,
			FormatProvider formatProvider) {
			this.elementList = elementList;
			this.formatDescriptor = formatDescriptor;
			this.formatIterator = formatIterator;
			this.formatProvider = formatProvider;
		}

		/**
		 * All four parts must be non-null, since each is dereferenced. Part hashes 1, 2, 3 and 4
		 * give ((1*31+2)*31+3)*31+4 = 31810, and larger values wrap silently on int overflow.
		 */
		public int hashCode() {
			return (((elementList.hashCode() * 31 +
				formatDescriptor.hashCode()) * 31 +
				formatIterator.hashCode()) * 31 +
				formatProvider.hashCode());
		}

		public boolean equals(Object obj) {
			if (obj instanceof RequirementKey) {
				RequirementKey otherKey = (RequirementKey)obj;

				// Two keys match only when all four parts are the very same instances, not merely
				// equal objects.
				return (otherKey.elementList == elementList) &&
					(otherKey.formatDescriptor == formatDescriptor) &&
					(otherKey.formatIterator == formatIterator) &&
					(otherKey.formatProvider == formatProvider);
			}

			return false;
		}
	}
}
