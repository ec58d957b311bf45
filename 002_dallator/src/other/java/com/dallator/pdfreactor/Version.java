/*
 * Wraps a VersionNumber and exposes its major, minor, build, revision and label, plus a micro
 * number taken from the first extra component. The constructor copies those components into an int
 * array once. compareTo orders versions by major, minor, build, micro and then revision, and a
 * missing revision ranks below a present one.
 */
package com.dallator.pdfreactor;

import com.dallator.util.VersionNumber;

/**
 * This class contains version information.
 */
public class Version implements Comparable<Version> {

	private final VersionNumber source;

	/**
	 * Copy of the source's components, or null when it has none.
	 */
	private final int[] components;

	public Version(VersionNumber version) {

		this.source = version;
		
		// An empty component list leaves the array null instead of empty; getMicro turns that into
		// 0.
		if(this.source.getComponentCount()>0) {
            this.components = new int[this.source.getComponentCount()];
            for(int i=0; i<this.source.getComponentCount(); i++) {
                this.components[i] = this.source.getComponent(i);
            }
        } else this.components = null;

	}

	public int getMajor() {

		return this.source.getMajor();

	}

	public int getMinor() {

		return this.source.getMinor();

	}

	public int getBuild() {

		return this.source.getBuild();

	}

	/**
	 * Returns the actual micro version number.
	 * 
	 * @return The actual micro version number, or 0 if not available.
	 */
	public int getMicro() {
		
		// Only the first component counts as micro, e.g. components [4, 7] give 4.
		return (this.components != null) ?
		    this.getComponents()[0] :
		    0;
		
	}

	public String getRevision() {

		return this.source.getRevision();

	}

	/**
	 * Returns the same value as getLabel.
	 */
	@Deprecated
	public String getSuffix() {

		return this.getLabel();

	}

	public String getLabel() {

		return this.source.getLabel();

	}

	private int[] getComponents() {

		return this.components;

	}

	@Override
	public String toString() {

		return this.source.toString();

	}

	/*
	 * Compare order:
	 * 
	 * 0.1 > 0.0.9.2
	 * 
	 * 1.0.0 > 0.9.9.3
	 */
	@Override
	public int compareTo(Version versionToCompare) {

		// Compare major version

		if (this.getMajor() < versionToCompare.getMajor()) {

			return -1;

		} else if (this.getMajor() > versionToCompare.getMajor()) {

			return 1;

		}

		// Compare minor version

		if (this.getMinor() < versionToCompare.getMinor()) {

			return -1;

		} else if (this.getMinor() > versionToCompare.getMinor()) {

			return 1;

		}

		// Compare build

		if (this.getBuild() < versionToCompare.getBuild()) {

			return -1;

		} else if (this.getBuild() > versionToCompare.getBuild()) {

			return 1;

		}

		// Compare micro

		if (this.getMicro() < versionToCompare.getMicro()) {

			return -1;

		} else if (this.getMicro() > versionToCompare.getMicro()) {

			return 1;

		}

		// Compare revision

		if (this.getRevision() == null && versionToCompare.getRevision() != null) {

			// When all numbers are equal, a null revision ranks lower, so 1.2.3 without a revision
			// sorts before 1.2.3 with one.
			return -1;

		} else if (this.getRevision() != null && versionToCompare.getRevision() == null) {

			return 1;

		} else if (this.getRevision() != null && versionToCompare.getRevision() != null) {

			// Both revisions are present, so they compare as strings: "10" sorts before "9"
			// because the first character decides.
			return this.getRevision().compareTo(
					versionToCompare.getRevision());

		}

		return 0;

	}

}
