/*
 * Caches FormatIterationRequirement objects so that repeated lookups with the same four
 * collaborators return one shared instance. getRequirement builds a RequirementKey for each call,
 * probes the map, and creates and stores a requirement only on a miss. Nothing in this class
 * removes entries from the map.
 */
package com.dallator.edf.action;

import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatMapper;

import java.util.HashMap;

/**
 * Tuple:
 * SelectionListModel
 * FormatBase
 * FormatMapper
 * FormatFactory
 *
 * Hash-Tabelle with Tuple-Instances, accessed by Tuple Hash
 */

public class RequirementCache
	{
	/** The container for FormatIterationRequirement instances. */

	private HashMap requirements; // hash key is RequirementKey => value is FormatIterationRequirement

	/***************************************************/

	public RequirementCache()
		{
		requirements = new HashMap();
		}

	/**
	 * Returns the instance for the given keys, creating it if none was found.
	 */

	public FormatIterationRequirement getRequirement( SelectionListModel selection,
						FormatBase base, FormatMapper mapper, FormatFactory factory)
		{
		// A fresh key is built per call, and lookups match on the identity of the four references,
		// not on their contents.
		RequirementKey key = new RequirementKey( selection, base, mapper, factory);
		FormatIterationRequirement requirement = (FormatIterationRequirement)requirements.get( key);
		if( requirement == null)
			{
			requirement = new FormatIterationRequirement( selection, base, mapper, factory);
			requirements.put( key, requirement);
			}
		return requirement;
		}

	/***************************************************/

	private static class RequirementKey
		{
		private SelectionListModel editOperation;
		private FormatBase formatType;
		private FormatMapper formatOptions;
		private FormatFactory formatSettings;

		/**
		 * A hash key based on the four instances.
		 */

		public RequirementKey( SelectionListModel editOperation, FormatBase formatType,
					FormatMapper formatOptions, FormatFactory formatSettings)
			{
			this.editOperation = editOperation;
			this.formatType = formatType;
			this.formatOptions = formatOptions;
			this.formatSettings = formatSettings;
			}

		@Override
		public int hashCode()
			{
			// All four references must be non-null, because the map calls this during get and put
			// and each field is dereferenced.
			int hash = editOperation.hashCode();
			// Multiplies by 31 between terms, so field hashes 1, 2, 3 and 4 give
			// ((1*31+2)*31+3)*31+4 = 31810; overflow simply wraps.
			hash *= 31;
			hash += formatType.hashCode();
			hash *= 31;
			hash += formatOptions.hashCode();
			hash *= 31;
			hash += formatSettings.hashCode();
			return hash;
			}

		@Override
		public boolean equals(Object other)
			{
			if( other instanceof RequirementKey)
				{
				RequirementKey otherKey = (RequirementKey)other;
				// Identical references always yield identical hash codes, so this identity test
				// stays consistent with hashCode.
				return( otherKey.editOperation == editOperation &&
					otherKey.formatType == formatType &&
					otherKey.formatOptions == formatOptions &&
					otherKey.formatSettings == formatSettings);
				}
			else
				return false;
			}
		}

	/***************************************************/
	}
