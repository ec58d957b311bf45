/*
 * Parses a version properties resource into numeric parts, an optional non-digit suffix, an
 * optional prerelease tag and a build number, and renders them back as text. The no-argument
 * constructor finds build.info through SecurityContext. The URL constructor loads the file with
 * readVersion into a VersionData. The VersionData constructor then runs parseVersion and
 * parseComponent. A missing file, a missing key or an unparsable number falls back to zero or null
 * rather than failing. toString returns a fixed text instead when the system property named by
 * VERSION_PROPERTY_KEY is set.
 */
package com.dallator.util;

import com.dallator.pdfreactor.resources.Placeholder;
import com.dallator.security.SecurityContext;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Properties;

public class BuildVersion {
	// assembled at run time from shifted int values
	private final static String VERSION_PROPERTY_KEY = new Object() {
		int bits;

		@Override
		public String toString() {
			byte[] bytes = new byte[41];
			bits = 1508926254;
			bytes[0] = (byte) ( bits >>> 8 );
			bits = 1104011763;
			bytes[1] = (byte) ( bits >>> 13 );
			bits = -2032381478;
			bytes[2] = (byte) ( bits >>> 20 );
			bits = -1627604906;
			bytes[3] = (byte) ( bits >>> 10 );
			bits = -1619190328;
			bytes[4] = (byte) ( bits >>> 2 );
			bits = 1717509764;
			bytes[5] = (byte) ( bits >>> 20 );
			bits = 1644142192;
			bytes[6] = (byte) ( bits >>> 24 );
			bits = -606639008;
			bytes[7] = (byte) ( bits >>> 8 );
			bits = 870226900;
			bytes[8] = (byte) ( bits >>> 6 );
			bits = 1050852549;
			bytes[9] = (byte) ( bits >>> 1 );
			bits = 447405437;
			bytes[10] = (byte) ( bits >>> 22 );
			bits = -1875487196;
			bytes[11] = (byte) ( bits >>> 12 );
			bits = -1309072433;
			bytes[12] = (byte) ( bits >>> 23 );
			bits = 1403363919;
			bytes[13] = (byte) ( bits >>> 19 );
			bits = 181407352;
			bytes[14] = (byte) ( bits >>> 5 );
			bits = 1305370101;
			bytes[15] = (byte) ( bits >>> 9 );
			bits = 488945591;
			bytes[16] = (byte) ( bits >>> 22 );
			bits = -603010225;
			bytes[17] = (byte) ( bits >>> 9 );
			bits = -959343717;
			bytes[18] = (byte) ( bits >>> 3 );
			bits = 1940389740;
			bytes[19] = (byte) ( bits >>> 19 );
			bits = 1647066342;
			bytes[20] = (byte) ( bits >>> 1 );
			bits = -358299279;
			bytes[21] = (byte) ( bits >>> 3 );
			bits = 1670389251;
			bytes[22] = (byte) ( bits >>> 19 );
			bits = 847877603;
			bytes[23] = (byte) ( bits >>> 23 );
			bits = 1991399719;
			bytes[24] = (byte) ( bits >>> 6 );
			bits = 406962066;
			bytes[25] = (byte) ( bits >>> 22 );
			bits = 1662398644;
			bytes[26] = (byte) ( bits >>> 24 );
			bits = 59405561;
			bytes[27] = (byte) ( bits >>> 8 );
			bits = -1552101102;
			bytes[28] = (byte) ( bits >>> 6 );
			bits = -542298317;
			bytes[29] = (byte) ( bits >>> 5 );
			bits = -1389699661;
			bytes[30] = (byte) ( bits >>> 9 );
			bits = -662771951;
			bytes[31] = (byte) ( bits >>> 22 );
			bits = -177807947;
			bytes[32] = (byte) ( bits >>> 12 );
			bits = -1515750374;
			bytes[33] = (byte) ( bits >>> 18 );
			bits = 153905482;
			bytes[34] = (byte) ( bits >>> 13 );
			bits = -2053778030;
			bytes[35] = (byte) ( bits >>> 6 );
			bits = 251817018;
			bytes[36] = (byte) ( bits >>> 5 );
			bits = -927593057;
			bytes[37] = (byte) ( bits >>> 5 );
			bits = 1354194279;
			bytes[38] = (byte) ( bits >>> 6 );
			bits = -93900120;
			bytes[39] = (byte) ( bits >>> 7 );
			bits = 1702080626;
			bytes[40] = (byte) ( bits >>> 16 );
			return new String( bytes, Charset.forName( "UTF-8" ) );
		}
	}.toString();

	// assembled at run time from shifted int values
	private final static String REPLACEMENT_VERSION_TEXT = new Object() {
		int bits;

		@Override
		public String toString() {
			byte[] bytes = new byte[15];
			bits = 1508923438;
			bytes[0] = (byte) ( bits >>> 8 );
			bits = 1103823347;
			bytes[1] = (byte) ( bits >>> 13 );
			bits = -2098441766;
			bytes[2] = (byte) ( bits >>> 20 );
			bits = -1627561898;
			bytes[3] = (byte) ( bits >>> 10 );
			bits = -1619190600;
			bytes[4] = (byte) ( bits >>> 2 );
			bits = 1703878276;
			bytes[5] = (byte) ( bits >>> 20 );
			bits = 1493147248;
			bytes[6] = (byte) ( bits >>> 24 );
			bits = -606658464;
			bytes[7] = (byte) ( bits >>> 8 );
			bits = 870222356;
			bytes[8] = (byte) ( bits >>> 6 );
			bits = 1050852529;
			bytes[9] = (byte) ( bits >>> 1 );
			bits = 371907965;
			bytes[10] = (byte) ( bits >>> 22 );
			bits = -1875540444;
			bytes[11] = (byte) ( bits >>> 12 );
			bits = -1401347121;
			bytes[12] = (byte) ( bits >>> 23 );
			bits = 1388683855;
			bytes[13] = (byte) ( bits >>> 19 );
			bits = 181404984;
			bytes[14] = (byte) ( bits >>> 5 );
			return new String( bytes, Charset.forName( "UTF-8" ) );
		}
	}.toString();

	/**
	 * Numeric parts in order: major, minor and patch first, then any further parts; the capacity
	 * of 4 is only a sizing hint.
	 */
	private final ArrayList<Integer> components = new ArrayList<Integer>( 4 );
	private String prerelease = null;
	private String buildSuffix = null;
	private final int buildNumber;
	/**
	 * Evaluated once per instance during construction, so setting the property later leaves
	 * existing objects unchanged.
	 */
	private final boolean propertyOverride = System.getProperty( VERSION_PROPERTY_KEY ) != null;

	public BuildVersion() {
		// Reads build.info beside the converter's resource anchor through SecurityContext.trusted().
		this( SecurityContext.trusted().getResource( Placeholder.class, "build.info"));
	}

	/**
	 * This constructor takes the location of a resource file containing
	 * "application.version=" and "build.version=" entries.
	 *
	 * @param url
	 *            the file URL where the version data is to be found
	 */
	public BuildVersion( URL url ) {
		// readVersion swallows every exception and always returns a VersionData, so construction
		// goes on even when the file is absent.
		this( readVersion( url ) );
	}

	public BuildVersion( VersionData versionData ) {
		// Fills components, prerelease and buildSuffix before the final buildNumber is set; a
		// missing build.version gives null, which parseComponent turns into 0.
		parseVersion( versionData.getApplicationVersion() );
		buildNumber = parseComponent( versionData.getBuildVersion() );
	}

	public int getMajor() {
		if( components.size() > 0 )
			return components.get( 0 );
		else
			return 0;
	}

	public int getMinor() {
		if( components.size() > 1 )
			return components.get( 1 );
		else
			return 0;
	}

	public int getPatch() {
		if( components.size() > 2 )
			return components.get( 2 );
		else
			return 0;
	}

	/**
	 * Counts parts beyond major, minor and patch, so "1.2.3.4.5" gives 2 and anything with three
	 * or fewer parts gives 0.
	 */
	public int getComponentCount() {
		return Math.max( 0, components.size() - 3 );
	}

	/**
	 * The index is relative to the fourth part: getComponent(0) reads components[3]; an index past
	 * the end returns 0.
	 */
	public int getComponent( int component ) {
		if( components.size() > ( component + 3 ) )
			return components.get( component + 3 );
		else
			return 0;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public String getPrerelease() {
		return prerelease;
	}

	public String getBuildSuffix() {
		return buildSuffix;
	}

	/**
	 * If load fails, the inner catch swallows it and the stream is still closed; if openStream
	 * fails, nothing was opened; a failing close is caught by the outer block.
	 */
	private static VersionData readVersion( URL locator ) {
		VersionData versionData = new VersionData();
		try {
			if( locator != null ) {
				InputStream stream = null;
				stream = locator.openStream();
				try {
					Properties p = new Properties();
					p.load( stream );
					String appVersion = p.getProperty( "application.version" );
					if( appVersion != null ) {
						versionData.setApplicationVersion( appVersion );
					}
					String buildVersion = p.getProperty( "build.version" );
					if( buildVersion != null ) {
						versionData.setBuildVersion( buildVersion );
					}
				} catch( Exception ex ) {
				}
				stream.close();
			}
		} catch( Exception ex ) {
		}
		return versionData;
	}

	/**
	 * Any failure, including null or text such as "1a", yields 0, so "1..3" parses to 1, 0 and 3.
	 */
	private int parseComponent( String value ) {
		try {
			return Integer.parseInt( value );
		} catch( Exception ex ) {
			return 0;
		}
	}

	/**
	 * Example "2.5.1b-rc1": splitting at the hyphen gives prerelease "rc1"; the trailing scan
	 * finds one non-digit, so buildSuffix is "b"; "2.5.1" then becomes 2, 5 and 1.
	 */
	private void parseVersion( String appVersion ) {
		if( StringUtils.isEmpty( appVersion ) )
			return;
		// Only the first hyphen splits, so any later hyphens stay inside the prerelease text.
		int p = appVersion.indexOf( '\u002d' );
		if( p > -1 ) {
			prerelease = appVersion.substring( p + 1 );
			appVersion = appVersion.substring( 0, p );
		} else
			prerelease = null;
		int suffix;
		// Counts trailing non-digit characters; with no digits at all, the whole text becomes
		// buildSuffix and the empty remainder splits to one part, parsed as 0.
		for( suffix = 0; suffix < appVersion.length(); suffix++ )
			if( Character.isDigit( appVersion.charAt( appVersion.length() - 1
					- suffix ) ) )
				break;
		if( suffix == 0 )
			buildSuffix = null;
		else {
			buildSuffix = appVersion.substring( appVersion.length() - suffix,
					appVersion.length() );
			appVersion = appVersion.substring( 0, appVersion.length() - suffix );
		}
		// split drops trailing empty strings, so "1.2." yields two parts, while ".." in the middle
		// yields an empty part parsed as 0.
		for( String c : appVersion.split( "\\." ) ) {
			components.add( parseComponent( c ) );
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Always prints at least three numeric parts, so a parsed "7" with no build number renders
		// as "7.0.0 (0)", and "2.5.1b-rc1" with build 42 renders as "2.5.1b-rc1 (42)".
		if( propertyOverride )
			return REPLACEMENT_VERSION_TEXT;
		else {
			StringBuffer sb = new StringBuffer();
			sb.append( getMajor() );
			sb.append( '.' );
			sb.append( getMinor() );
			sb.append( '.' );
			sb.append( getPatch() );
			int k = getComponentCount();
			for( int i = 0; i < k; i++ ) {
				sb.append( '.' ).append( getComponent( i ) );
			}
			if( buildSuffix != null )
				sb.append( buildSuffix );
			if( prerelease != null ) {
				sb.append( '\u002d' );
				sb.append( prerelease );
			}
			sb.append( " (" );
			sb.append( getBuildNumber() );
			sb.append( ")" );
			return sb.toString();
		}
	}

	/**
	 * Carries the two raw strings from readVersion to the constructor; each stays null unless its
	 * key was present in the file.
	 */
	static class VersionData {
		private String applicationVersion;
		private String buildVersion;

		public VersionData() {
		}

		public void setApplicationVersion( String p ) {
			applicationVersion = p;
		}

		public void setBuildVersion( String p ) {
			buildVersion = p;
		}

		public String getApplicationVersion() {
			return applicationVersion;
		}

		public String getBuildVersion() {
			return buildVersion;
		}
	}
}
