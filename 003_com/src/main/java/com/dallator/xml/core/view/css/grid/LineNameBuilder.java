/*
 * Collects grid line names with their line indices, then hands the result to LineNameMap.of. A
 * LinkedHashMap keeps names in the order they were first added. A name with one index stores an
 * Integer; a second, different index turns it into an IndexList, which build converts to a sorted
 * int[] without repeats. build resets the builder, so it can be reused for the next list.
 */
package com.dallator.xml.core.view.css.grid;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class LineNameBuilder {

	private Map<String, Object> namedLines;
	private boolean hasDuplicates;

	public void reset() {
		namedLines = null;
		hasDuplicates = false;
	}

	/**
	 * A null name is ignored. Adding the same index twice keeps the plain Integer, and
	 * hasDuplicates is set only when a list is created.
	 */
	public void add(String name, int index) {
		if (name == null) {
			return;
		}
		if (namedLines == null) {
			namedLines = new LinkedHashMap<String, Object>();
		}
		Object value = namedLines.get(name);
		if (value == null) {
			namedLines.put(name, index);
		} else if (value instanceof Integer) {
			int existingIndex = (Integer) value;
			if (index != existingIndex) {
				IndexList indices = new IndexList();
				indices.append(existingIndex);
				indices.append(index);
				namedLines.put(name, indices);
				hasDuplicates = true;
			}
		} else {
			IndexList indices = (IndexList) value;
			indices.append(index);
		}
	}

	/**
	 * Returns null when nothing was added. The array conversion runs only if some name gained a
	 * second index, and the reset detaches the map handed out from this builder.
	 */
	public LineNameMap build() {
		if (namedLines == null) {
			return null;
		}
		if (hasDuplicates) {
			for (Map.Entry<String, Object> entry : namedLines.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof IndexList) {
					IndexList indices = (IndexList) value;
					entry.setValue(indices.toDistinctArray());
				}
			} // for
		}
		Map<String, Object> lines = namedLines;
		reset();
		return LineNameMap.of(lines);
	}

	/**
	 * Growable int list. unsorted is set once a value lower than the last one arrives, so sorting
	 * happens only when it is needed.
	 */
	static final class IndexList {

		int[] values;
		int size;
		boolean unsorted;

		public IndexList() {
			this.values = new int[4];
		}

		public void append(int index) {
			if (size == values.length) {
				// Capacity grows 4 → 7 → 11.
				int[] newValues = new int[(values.length * 3 / 2) + 1];
				System.arraycopy(values, 0, newValues, 0, size);
				values = newValues;
			}
			if (size > 0 && index < values[size - 1]) {
				this.unsorted = true;
			}
			values[size++] = index;
		}

		/**
		 * Example: [5,2,5] sorts to [2,5,5] and gives [2,5]. When the distinct count equals the
		 * capacity, the backing array itself is returned. Lists made by add always hold at least
		 * two values, so reading values[0] is in range.
		 */
		public int[] toDistinctArray() {
			if (this.unsorted) {
				Arrays.sort(values, 0, size);
			}
			int distinctCount = size;
			for (int i = 1; i < size; ++i) {
				if (values[i] == values[i - 1]) {
					--distinctCount;
				}
			}
			if (distinctCount == values.length) {
				return values;
			}
			int[] distinctValues = new int[distinctCount];
			distinctValues[0] = values[0];
			int j = 1;
			for (int i = 1; i < size; ++i) {
				if (values[i] != values[i - 1]) {
					distinctValues[j++] = values[i];
				}
			}
			return distinctValues;
		}

	} // end nested class

} // end LineNameBuilder
