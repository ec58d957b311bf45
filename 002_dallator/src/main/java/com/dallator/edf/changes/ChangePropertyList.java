/*
 * Keeps a list of format pairs for each property tag name, stored in a TrackChangesManager, and
 * merges incoming pairs into it. Tag names for a Section come from the change list's ChangeConfig.
 * With no config, lookups by section return null and removals by section do nothing.
 */
package com.dallator.edf.changes;

import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeConfig;

public final class ChangePropertyList {
	private final ChangeList changeList;

	private final TrackChangesManager propertyStore;

	public ChangePropertyList(ChangeList _changeList) {
		if (_changeList == null) {
			throw new IllegalArgumentException("change list may not be null");
		} else {
			changeList = _changeList;
			propertyStore = new TrackChangesManager(this);
		}
	}

	public ChangeList getChangeList() {
		return changeList;
	}

	/**
	 * Each entry is merged in order through putProperty, so a later entry can replace or cancel an
	 * earlier one. The parameter shadows the changeList field.
	 */
	void mergeProperties(String propertyTagName, ChangeEntryList changeList) {
		int elementCount = changeList.size();
		for (int index = 0; index < elementCount; index++) {
			putProperty(propertyTagName, changeList.get(index));
		}
	}

	/**
	 * The new pair's after value is compared with each stored pair's before value by format base,
	 * and only the first match is handled. An equal value removes the stored entry, and a
	 * different value replaces that entry's value. With no match, or with no list yet for the tag,
	 * a clone of the pair is appended.
	 */
	void putProperty(String propertyTagName, FormatPair _property) {
		ChangeEntryList entryList = propertyStore.getEntries(propertyTagName);
		if (entryList == null) {
			// copy formatting pair and insert it into the entry list
			propertyStore.addEntry(propertyTagName, (FormatPair)_property.clone());
		} else {
			// replace/merge existing format
			FormatValue formatValue = _property.getAfterValue();
			FormatBase formatBase = formatValue.getFormatBase();

			int size = entryList.size();
			for (int index = 0; index < size; index++) {
				FormatPair property = entryList.get(index);
				FormatValue otherFormatValue = property.getBeforeValue();
				FormatBase otherFormatBase = otherFormatValue.getFormatBase();
				if (formatBase.equals(otherFormatBase)) {
					if (formatValue.equals(otherFormatValue)) {
						// equal format
						propertyStore.removeEntry(propertyTagName, index);
					} else {
						// replace old format value
						propertyStore.replaceEntryValue(propertyTagName, index, formatValue);
					}
					return;
				}
			}

			// add new, unique property
			propertyStore.addEntry(propertyTagName, (FormatPair)_property.clone());
		}
	}

	void removeProperty(Section changeSection) {
		ChangeConfig config = changeList.getChangeConfig();
		if (config != null) {
			removeProperty(config.getTagName(changeSection));
		}
	}

	void removeProperty(String propertyTagName) {
		propertyStore.removeEntries(propertyTagName);
	}

	public ChangeEntryList getProperty(Section changeSection) {
		ChangeConfig config = changeList.getChangeConfig();
		if (config != null) {
			return getProperty(config.getTagName(changeSection));
		} else {
			return null;
		}
	}

	public ChangeEntryList getProperty(String propertyTagName) {
		return propertyStore.getEntries(propertyTagName);
	}
}
