/*
 * Parses version strings into numeric parts, an optional suffix of trailing non-digits, and a
 * pre-release tag after the first hyphen. The no-argument constructor reads the build.version
 * property from a build.info resource. Any failure while reading it yields an empty string, which
 * parses to version 0.0.0. Getters default missing parts to 0, and toString always prints at least
 * major.minor.patch.
 */
package com.dallator.util;

import com.dallator.util.urlhandler.UrlUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

public class Version {

	/**
	 * Numeric components in order: index 0 is major, 1 minor, 2 patch, and the rest are extras.
	 */
	private ArrayList<Integer> parts = new ArrayList<>(4);
	private String preRelease = null;
	private String suffix = null;

	public Version() {
		this(UrlUtil.findResource((Class<?>)null, "build.info"));
	}

	public Version(URL buildInfo) {
		this(readBuildVersion(buildInfo));
	}

	public Version(String version) {
		parseVersion(version);
	}


	public int getMajor() {
		return parts.size() > 0 ? parts.get(0) : 0;
	}

	public int getMinor() {
		return parts.size() > 1 ? parts.get(1) : 0;
	}

	public int getPatch() {
		return parts.size() > 2 ? parts.get(2) : 0;
	}

	public int getExtraCount() {
		return Math.max(0, parts.size() - 3);
	}

	/**
	 * Extras count from 0 after the patch, so getExtra(0) is the fourth number.
	 */
	public int getExtra (int index) {
		return parts.size() > 3 + index ? parts.get(3 + index) : 0;
	}

	public String getPreRelease() {
		return preRelease;
	}

	public String getSuffix() {
		return suffix;
	}


	/**
	 * A missing resource, an unreadable stream or an absent property leaves the empty string,
	 * which parses to parts [0].
	 */
	private static String readBuildVersion(URL buildInfo) {
		String version = "";
		try
		{
			if (buildInfo != null)
			{
				InputStream stream = buildInfo.openStream();
				try
				{
					Properties buildProps = new Properties();
					buildProps.load(stream);
					String versionString = buildProps.getProperty("build.version");

					if (versionString != null)
					{
						version = versionString;
					}
				} catch (Exception e) {
					/* Ignore */
				}
				stream.close();
			}
		}
		catch (Exception e) {
			/* Ignore */
		}
		return version;
	}

	/**
	 * A part that is not a number, including an empty one, becomes 0 instead of failing.
	 */
	private int parsePart(String part) {
		try {
			return Integer.parseInt(part);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Example: 1.2.3rc-beta gives pre-release beta, suffix rc and parts 1, 2, 3. Only non-digits
	 * at the very end form the suffix, so letters in the middle, as in 1.x.3, stay in a part that
	 * parses to 0.
	 */
	private void parseVersion(String version) {
		parts.clear();
		int hyphen = version.indexOf('-');
		if (hyphen > -1) {
			preRelease = version.substring(hyphen + 1);
			version = version.substring(0, hyphen);
		} else {
			preRelease = null;
		}

		int l = 0;
		while(l < version.length() && !Character.isDigit(version.charAt(version.length() - 1 - l))) {
			l++;
		}
		if (l == 0) {
			suffix = null;
		} else {
			suffix = version.substring(version.length() - l, version.length());
			version = version.substring(0, version.length() - l);
		}
		String[] partsStr = version.split("\\.");
		for (String part : partsStr) {
			parts.add(parsePart(part));
		}
	}


	/**
	 * A short version such as 2 prints as 2.0.0, with any suffix and pre-release appended after
	 * it.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getMajor());
		buffer.append('.');
		buffer.append(getMinor());
		buffer.append('.');
		buffer.append(getPatch());
		int cnt = getExtraCount();
		for (int i = 0; i < cnt; i++) {
			buffer.append('.').append(getExtra(i));
		}
		if (suffix != null) {
			buffer.append(suffix);
		}
		if (preRelease != null) {
			buffer.append('-');
			buffer.append(preRelease);
		}
		return buffer.toString();
	}

}
