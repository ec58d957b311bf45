/*
 * Keeps the faces of one font family and picks the best loader for a requested weight, style and
 * stretch. addFace stores each face as a FaceEntry in a hash set keyed on those three attributes.
 * findFace narrows a copy of that set in a fixed order: stretch, then style, then weight. Each
 * filter keeps only the faces that share the single value it chose, so the weight step only sees
 * faces that already survived the stretch and style steps.
 */
package com.dallator.xml.core.util;

import com.dallator.xml.core.util.FontFace.FontStretch;
import com.dallator.xml.core.util.FontFace.FontStyle;
import com.dallator.xml.core.util.FontFace.FontWeight;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class FontFaceSet
{
	public FontFaceSet(String familyName)
	{
		this.familyName = familyName;
	}

	/**
	 * Equality and hash use the owning set, stretch, style and weight but not the loader, so two
	 * faces with the same attributes in one set count as the same entry.
	 */
	private class FaceEntry
	{
		public FaceEntry(FontLoader font, float weight, FontStyle style, FontStretch stretch)
		{
			super();
			this.font = font;
			this.weight = weight;
			this.style = style;
			this.stretch = stretch;
		}

		public FontLoader getFont()
		{
			return this.font;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + getOwner().hashCode();
			result = prime * result + ((this.stretch == null) ? 0 : this.stretch.hashCode());
			result = prime * result + ((this.style == null) ? 0 : this.style.hashCode());
			result = prime * result + Float.floatToIntBits(this.weight);
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			FaceEntry other = (FaceEntry) obj;
			if (!getOwner().equals(other.getOwner()))
			{
				return false;
			}
			if (this.stretch != other.stretch)
			{
				return false;
			}
			if (this.style != other.style)
			{
				return false;
			}
			if (Float.floatToIntBits(this.weight) != Float.floatToIntBits(other.weight))
			{
				return false;
			}
			return true;
		}

		private FontFaceSet getOwner()
		{
			return FontFaceSet.this;
		}

		public final float weight;
		public final FontStyle style;
		public final FontStretch stretch;
		private final FontLoader font;
	}

	/**
	 * HashSet.add keeps the existing element when an equal one is present, so a face with the same
	 * attributes is removed and re-added to make the newest loader win.
	 */
	public void addFace(FontLoader font, float weight, FontStyle style, FontStretch stretch)
	{
		FaceEntry faceEntry = new FaceEntry(font, weight, style, stretch);
		if (!this.faces.add(faceEntry))
		{
			this.faces.remove(faceEntry);
			this.faces.add(faceEntry);
		}
	}

	public FontLoader findFace(float weight, FontStyle style, FontFace.FontStretch stretch)
	{
		if (this.faces.isEmpty())
		{
			return null;
		}
		// With one face there is nothing to choose between, so it is returned whatever was
		// requested.
		if (this.faces.size() == 1)
		{
			return this.faces.iterator().next().getFont();
		}
		// The filters delete from the set they are given, so they work on a copy to leave the
		// stored faces intact.
		HashSet<FaceEntry> workingCopy = new HashSet<FaceEntry>(this.faces);

		// filter tree, first stretch
		filterByStretch(workingCopy, stretch);

		// filter tree by style
		filterByStyle(workingCopy, style);

		// filter the face appropriate by weight
		filterByWeight(workingCopy, weight);

		FaceEntry resultEntry = workingCopy.iterator().next();
		return resultEntry == null ? null : resultEntry.getFont();
	}

	private void filterByStretch(Set<FaceEntry> workingCopy, FontStretch stretch)
	{
		if (workingCopy.size() <= 1)
		{
			return;
		}
		// The comparator looks only at stretch, so this tree keeps one entry per stretch value and
		// floor/ceiling search by stretch order alone.
		TreeSet<FaceEntry> sortedStretches = new TreeSet<FaceEntry>(new Comparator<FaceEntry>()
		{
			@Override
			public int compare(FaceEntry o1, FaceEntry o2)
			{
				return o1.stretch.ordinal() - o2.stretch.ordinal();
			}
		});

		FontStretch resultStretch = null;

		// find exact matching stretch, if some exists we are done
		for (FaceEntry item : workingCopy)
		{
			if (item.stretch == stretch)
			{
				resultStretch = stretch;
				break;
			}
			// Entries are collected only while no exact match is found; if the loop ends without a
			// break, every face is in the tree, so a closest stretch always exists.
			sortedStretches.add(item);
		}

		// else find the 'closest' stretch ...
		if (resultStretch == null)
		{

			// Only the stretch of this probe entry is read by the comparator; the loader, weight
			// and style are placeholders.
			FaceEntry toFind = new FaceEntry(null, 0, FontStyle.NORMAL, stretch);
			FaceEntry result = null;
			// Requests at or below NORMAL look first for the nearest narrower stretch and then for
			// a wider one; wider requests look wider first.
			if (stretch.ordinal() <= FontStretch.NORMAL.ordinal())
			{
				result = sortedStretches.floor(toFind);
				if (result == null)
				{
					result = sortedStretches.ceiling(toFind);
				}
			}
			else
			{
				result = sortedStretches.ceiling(toFind);
				if (result == null)
				{
					result = sortedStretches.floor(toFind);
				}
			}
			resultStretch = result.stretch;
		}

		// and finally remove all other faces from the list
		for (Iterator<FaceEntry> iterator = workingCopy.iterator(); iterator.hasNext();)
		{
			FaceEntry item = iterator.next();
			if (item.stretch != resultStretch)
			{
				iterator.remove();
			}
		}

	}

	private void filterByStyle(Set<FaceEntry> workingCopy, FontStyle style)
	{
		if (workingCopy.size() <= 1)
		{
			return;
		}
		FontStyle[] preference = null;
		// Switching on an enum means a null style throws NullPointerException here.
		switch (style)
		{
		case NORMAL:
			preference = new FontStyle[]
			{ FontStyle.NORMAL, FontStyle.OBLIQUE, FontStyle.ITALIC };
			break;
		case OBLIQUE:
			preference = new FontStyle[]
			{ FontStyle.OBLIQUE, FontStyle.ITALIC, FontStyle.NORMAL };
			break;
		case ITALIC:
			preference = new FontStyle[]
			{ FontStyle.ITALIC, FontStyle.OBLIQUE, FontStyle.NORMAL };
			break;
		}

		FontStyle resultStyle = null;
		Iterator<FaceEntry> it = workingCopy.iterator();
		int indexOfLastPreference = preference.length;
		while (it.hasNext())
		{
			FaceEntry current = it.next();
			if (current.style == style)
			{
				resultStyle = style;
				break;
			}

			// Index 0 is the exact match, which is handled above, so the scan starts at 1.
			// Lowering indexOfLastPreference lets only better-ranked styles replace the current
			// choice. For example, an ITALIC request over NORMAL then OBLIQUE faces first takes
			// NORMAL (index 2), then OBLIQUE (index 1), and keeps OBLIQUE.
			for (int index = 1; index < indexOfLastPreference; index++)
			{
				if (current.style == preference[index])
				{
					resultStyle = current.style;
					indexOfLastPreference = index;
				}
			}

		}

		// and finally remove all other faces from the list
		for (Iterator<FaceEntry> iterator = workingCopy.iterator(); iterator.hasNext();)
		{
			FaceEntry item = iterator.next();
			if (item.style != resultStyle)
			{
				iterator.remove();
			}
		}

	}

	private void filterByWeight(Set<FaceEntry> workingCopy, float weight)
	{
		if (workingCopy.size() <= 1)
		{
			return;
		}

		TreeSet<Float> sortedWeights = new TreeSet<Float>();

		Float resultWeight = null;
		for (FaceEntry item : workingCopy)
		{
			if (item.weight == weight)
			{
				resultWeight = weight;
				break;
			}
			sortedWeights.add(item.weight);
		}

		// else find the 'closest' weight ...
		if (resultWeight == null)
		{
			Float higher;

			// Light requests search lighter first and then heavier. Requests above MEDIUM search
			// heavier first and then lighter. Requests from NORMAL to MEDIUM take a heavier weight
			// only if it does not exceed MEDIUM; otherwise they take the nearest lighter weight,
			// and only after that an over-MEDIUM heavier one.
			if (weight < FontWeight.NORMAL.getNumericValue())
			{
				// search lower ...
				resultWeight = sortedWeights.floor(weight);
				if (resultWeight == null)
				{
					resultWeight = sortedWeights.ceiling(weight);
				}
			}
			else if (weight > FontWeight.MEDIUM.getNumericValue())
			{
				// search higher
				higher = sortedWeights.ceiling(weight);
				if (higher == null)
				{
					higher = sortedWeights.floor(weight);
				}
				resultWeight = higher;
			}
			else
			{
				// search first higher, then if not found lower ...
				higher = sortedWeights.ceiling(weight);
				if (higher != null)
				{
					if (higher <= FontWeight.MEDIUM.getNumericValue())
					{
						resultWeight = higher;
					}
				}
				if (resultWeight == null)
				{
					resultWeight = sortedWeights.floor(weight);
				}
				if (resultWeight == null)
				{
					resultWeight = higher;
				}
			}

		}

		// and finally remove all other faces from the list
		for (Iterator<FaceEntry> iterator = workingCopy.iterator(); iterator.hasNext();)
		{
			FaceEntry item = iterator.next();
			if (item.weight != resultWeight)
			{
				iterator.remove();
			}
		}

	}

	public String getFamilyName()
	{
		return this.familyName;
	}

	private final String familyName;

	private final Set<FaceEntry> faces = new HashSet<FaceEntry>();
}
