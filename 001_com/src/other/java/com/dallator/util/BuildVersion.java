/*
 * Reads the build.version property from a properties resource and splits its text into numeric
 * parts and an optional suffix. Parts are separated by dots: the first three are the major
 * version, minor version and build number, and any further parts are sub-versions. Text after the
 * first '-' becomes the suffix. A part that is missing reads as 0, and refresh reloads the parts
 * from another resource.
 */
package com.dallator.util;

import com.dallator.util.url.URLToolkit;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

public class BuildVersion {
	
	private ArrayList parts;
	private String suffix;

	public BuildVersion() {
		this.parts = new ArrayList(4);
		this.suffix = null;
		// Looks up build.info through URLToolkit, passing null as the first argument.
		refresh(URLToolkit.getResource(null, "build.info"));
	}
	
	public BuildVersion(URL url) {
		this.parts = new ArrayList(4);
		this.suffix = null;
		refresh(url);
	}
	
	public int getMajorVersion() {
		if (this.parts.size() >= 1)
			return ((Integer)this.parts.get(0)).intValue();
		else
			return 0;
	}
	
	public int getMinorVersion() {
		if (this.parts.size() >= 2)
			return ((Integer)this.parts.get(1)).intValue();
		else
			return 0;
	}
	
	public int getBuildNumber() {
		if (this.parts.size() >= 3)
			return ((Integer)this.parts.get(2)).intValue();
		else
			return 0;
	}
	
	public int getSubVersionCount() {
		return Math.max(0, this.parts.size() - 3);
	}
	
	public int getSubVersion(int n) {
		// Sub-versions start after the three main parts, so n=0 reads index 3.
		if (this.parts.size() >= n + 4)
			return (Integer)this.parts.get(n + 3);
		else
			return 0;
	}
	
	public String getSuffix() {
		return this.suffix;
	}
	
	public void refresh(URL resource) {
		parseVersion(readVersionText(resource));
	}
	
	private String readVersionText(URL resource) {
		// Stays empty when the resource is null, cannot be read, or has no build.version, which
		// leaves no parts.
		String versionText = "";
		try {
			if (resource != null) {
				InputStream in = resource.openStream();
				try {
					Properties properties = new Properties();
					properties.load(in);
					String s = properties.getProperty("build.version");
					if (s != null) {
						versionText = s;
					}
				} catch (Exception e) {
				}
				// Runs even when load fails, because the inner catch swallows the error.
				in.close();
			}
		} catch (Exception e) {
		}
		return versionText;
	}
	
	private Integer parseNumber(String string) {
		try {
			// Text that is not a number, including an empty part, becomes 0.
			return new Integer(Integer.parseInt(string));
		} catch (Exception e) {
			return new Integer(0);
		}
	}
	
	private void parseVersion(String versionText) {
		// Only the parts are cleared, so a suffix from an earlier refresh stays when the new text
		// has none.
		this.parts.clear();
		int i = 0;
		int length = versionText.length();

		boolean minor = false;
		while (i < length) {
			int offset = i;
			// Once a '-' has been seen, the rest of the text is taken whole as the suffix.
			if (minor) {
				this.suffix = versionText.substring(i, length);
				break;
			}
			while (i < length) {
				char c = versionText.charAt(i);
				if (c == '.')
					break;
				if (c == '-') {
					minor = true;
					break;
				}
				i++;
			}
			String substring = versionText.substring(offset, i);
			this.parts.add(parseNumber(substring));
			// Steps over the '.' or '-' that ended the part, so "1.2.3-beta" gives parts 1, 2, 3
			// and suffix "beta".
			i++;
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Always prints at least three numbers, so empty version text gives "0.0.0".
		sb.append(getMajorVersion());
		sb.append('.');
		sb.append(getMinorVersion());
		sb.append('.');
		sb.append(getBuildNumber());
		int count = getSubVersionCount();
		for (int i = 0; i < count; i++) {
			sb.append('.');
			sb.append(getSubVersion(i));
		}
		if (this.suffix != null) {
			sb.append('-');
			sb.append(this.suffix);
		}
		return sb.toString();
	}
	
}
