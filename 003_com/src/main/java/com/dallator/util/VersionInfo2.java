package com.dallator.util;

import com.dallator.security.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Default version implementation.
 * If the system property {@link #OVERRIDE_PROPERTY} is set, fixed version strings are returned instead.
 * Divided into the major, minor, and patch version plus variant
 * parts, it also provides suffix and pre-release String information (if
 * any). On parsing the version String, the suffix is determined after checking
 * for a pre-release suffix first.
 */
public class VersionInfo2 {

    /**
     * Name of the system property whose presence switches both string forms to fixed override
     * texts.
     */
    private static final String OVERRIDE_PROPERTY = new Object() {

        int j;

        @Override
        public String toString() {
            byte[] bytes = new byte[41];
            j = -227775276;
            bytes[0] = (byte) (j >>> 13);
            j = 1494679354;
            bytes[1] = (byte) (j >>> 12);
            j = 1977595582;
            bytes[2] = (byte) (j >>> 7);
            j = 1707883351;
            bytes[3] = (byte) (j >>> 21);
            j = -1130579658;
            bytes[4] = (byte) (j >>> 14);
            j = 618868050;
            bytes[5] = (byte) (j >>> 11);
            j = 683363081;
            bytes[6] = (byte) (j >>> 3);
            j = -958804233;
            bytes[7] = (byte) (j >>> 17);
            j = -1765346929;
            bytes[8] = (byte) (j >>> 12);
            j = -1934866980;
            bytes[9] = (byte) (j >>> 13);
            j = 1638431891;
            bytes[10] = (byte) (j >>> 18);
            j = -964434352;
            bytes[11] = (byte) (j >>> 4);
            j = -494509134;
            bytes[12] = (byte) (j >>> 8);
            j = -1808554064;
            bytes[13] = (byte) (j >>> 11);
            j = 1522388498;
            bytes[14] = (byte) (j >>> 10);
            j = 1451066092;
            bytes[15] = (byte) (j >>> 4);
            j = 1774697013;
            bytes[16] = (byte) (j >>> 7);
            j = 1522084651;
            bytes[17] = (byte) (j >>> 3);
            j = 622923391;
            bytes[18] = (byte) (j >>> 5);
            j = -402176677;
            bytes[19] = (byte) (j >>> 12);
            j = 1932132725;
            bytes[20] = (byte) (j >>> 24);
            j = -1908218485;
            bytes[21] = (byte) (j >>> 12);
            j = -593858105;
            bytes[22] = (byte) (j >>> 22);
            j = 1399192333;
            bytes[23] = (byte) (j >>> 16);
            j = 1972585232;
            bytes[24] = (byte) (j >>> 18);
            j = -836957129;
            bytes[25] = (byte) (j >>> 5);
            j = -1115208933;
            bytes[26] = (byte) (j >>> 3);
            j = 865488522;
            bytes[27] = (byte) (j >>> 5);
            j = 1151821673;
            bytes[28] = (byte) (j >>> 24);
            j = 889656269;
            bytes[29] = (byte) (j >>> 3);
            j = 938588592;
            bytes[30] = (byte) (j >>> 10);
            j = -210040773;
            bytes[31] = (byte) (j >>> 11);
            j = -612805209;
            bytes[32] = (byte) (j >>> 22);
            j = 1247294162;
            bytes[33] = (byte) (j >>> 1);
            j = -622039232;
            bytes[34] = (byte) (j >>> 13);
            j = -140156306;
            bytes[35] = (byte) (j >>> 12);
            j = 1166395062;
            bytes[36] = (byte) (j >>> 18);
            j = 632684606;
            bytes[37] = (byte) (j >>> 15);
            j = 2004215944;
            bytes[38] = (byte) (j >>> 16);
            j = 1949718165;
            bytes[39] = (byte) (j >>> 12);
            j = -588105276;
            bytes[40] = (byte) (j >>> 22);
            return new String(bytes, Charset.forName("UTF-8"));
        }

    }.toString();
    /**
     * Fixed text returned by toString() while the override property is set.
     */
    private static final String FULL_OVERRIDE_VERSION = new Object() {

        int j;

        @Override
        public String toString() {
            byte[] bytes = new byte[15];
            j = -227865388;
            bytes[0] = (byte) (j >>> 13);
            j = 1494585146;
            bytes[1] = (byte) (j >>> 12);
            j = 1977587518;
            bytes[2] = (byte) (j >>> 7);
            j = 1795963735;
            bytes[3] = (byte) (j >>> 21);
            j = -1131693770;
            bytes[4] = (byte) (j >>> 14);
            j = 618841426;
            bytes[5] = (byte) (j >>> 11);
            j = 683363009;
            bytes[6] = (byte) (j >>> 3);
            j = -968765705;
            bytes[7] = (byte) (j >>> 17);
            j = -1765637745;
            bytes[8] = (byte) (j >>> 12);
            j = -1934948900;
            bytes[9] = (byte) (j >>> 13);
            j = 1633713299;
            bytes[10] = (byte) (j >>> 18);
            j = -964434560;
            bytes[11] = (byte) (j >>> 4);
            j = -494511950;
            bytes[12] = (byte) (j >>> 8);
            j = -1808611408;
            bytes[13] = (byte) (j >>> 11);
            j = 1522312722;
            bytes[14] = (byte) (j >>> 10);
            return new String(bytes, Charset.forName("UTF-8"));
        }

    }.toString();
    /**
     * Fixed text returned by getVersionString() while the override property is set.
     */
    private static final String SHORT_OVERRIDE_VERSION = new Object() {

        int j;

        @Override
        public String toString() {
            byte[] bytes = new byte[7];
            j = -227865388;
            bytes[0] = (byte) (j >>> 13);
            j = 1494585146;
            bytes[1] = (byte) (j >>> 12);
            j = 1977587518;
            bytes[2] = (byte) (j >>> 7);
            j = 1795963735;
            bytes[3] = (byte) (j >>> 21);
            j = -1131693770;
            bytes[4] = (byte) (j >>> 14);
            j = 618841426;
            bytes[5] = (byte) (j >>> 11);
            j = 683363009;
            bytes[6] = (byte) (j >>> 3);
            return new String(bytes, Charset.forName("UTF-8"));
        }

    }.toString();

    /**
     * Numeric parts in order: major, minor, patch, then the extra parts. The getters report a
     * missing part as 0.
     */
    private final ArrayList<Integer> parts = new ArrayList<>(4);
    private String preRelease = null;
    private String suffix = null;
    private final int build;
    /**
     * Read once per instance, so later changes to the system property do not affect an existing
     * object.
     */
    private final boolean overridden = System.getProperty(OVERRIDE_PROPERTY) != null;

    /**
     * Create the version info by parsing the versions provided
     * by {@code SecurityContext.trusted().getResource(null, "build.info")}.
     */
    public VersionInfo2() {
        // If the lookup gives null, loadProperties returns empty properties and every part reads
        // as 0.
        this(SecurityContext.trusted().getResource(null, "build.info"));
    }

    /**
     * Create the version info by parsing the versions provided
     * by the given URL.
     * 
     * @param url the URL providing version details
     */
    public VersionInfo2(URL url) {
        this(loadProperties(url));
    }

    /**
     * Create the version info from the given {@link VersionProperties}.
     * 
     * @param props the version or build strings to parse
     */
    public VersionInfo2(VersionProperties props){
        // The version and the build number come from separate keys. A missing or non-numeric build
        // number gives 0.
        parseVersion(props.getApplicationVersion());
        build = parseNumber(props.getBuildVersion());
    }

    /**
     * Create the version info from the given String by parsing out the
     * part in parentheses as build number if available.
     * The build number is stored separately.
     * 
     * @param version the version string
     */
    public VersionInfo2(String version) {
        // Example: "2.1.3-beta (145)" gives build 145, parts 2, 1, 3 and pre-release "beta".
        build = parseFull(version);
    }

    /**
     * Get the major version.
     * 
     * @return the major part of the version if available (0 for none)
     */
    public int getMajor() {
        if (parts.size() > 0) {
            return parts.get(0);
        }
        return 0;
    }

    /**
     * Get the minor version.
     * 
     * @return the minor part of the version if available (0 for none)
     */
    public int getMinor() {
        if (parts.size() > 1) {
            return parts.get(1);
        }
        return 0;
    }

    /**
     * Get the patch version.
     * 
     * @return the patch part of the version if available (0 for none)
     */
    public int getPatch() {
        if (parts.size() > 2) {
            return parts.get(2);
        }
        return 0;
    }

    /**
     * Get the number of extra parts given.
     * 
     * @return the number of parts given beyond the
     * major, minor and patch part.
     */
    public int getExtraCount() {
        // Example: "1.2.3.4.5" has five parts, so there are two extras.
        return Math.max(0, parts.size() - 3);
    }

    /**
     * Get one of the extra parts.
     * The part with index 0 is the part after the patch.
     * 
     * @param index the lookup index
     * @return the part with the specified index or 0 if none is available
     */
    public int getPart(int index) {
        if (parts.size() > index + 3) {
            return parts.get(index + 3);
        }
        return 0;
    }

    /**
     * Get the build number.
     * 
     * @return the build number as integer (0 if none given)
     */
    public int getBuild() {
        return build;
    }

    /**
     * Get a string representing a pre-release indication, e.g. beta.
     * 
     * @return the pre-release indicator string or {@code null} if none
     */
    public String getPreRelease() {
        return preRelease;
    }

    /**
     * String indicating a version suffix stored as string
     * instead of an additional version part.
     * 
     * @return the version suffix or {@code null} if none
     */
    public String getSuffix(){
        return suffix;
    }

    private static VersionProperties loadProperties(URL url){
        VersionProperties props = new VersionProperties();
        if (url != null) {
            // An I/O failure leaves both values unset, so the version parses as all zeros.
            try (InputStream in = url.openStream()) {
                Properties properties = new Properties();
                properties.load(in);
                String appVersion = properties.getProperty("application.version");
                if (appVersion != null) {
                    props.setApplicationVersion(appVersion);
                }
                String buildVersion = properties.getProperty("build.version");
                if (buildVersion != null) {
                    props.setBuildVersion(buildVersion);
                }
            }
            catch (IOException e) {
                // Ignore
            }
        }
        return props;
    }

    private int parseNumber(String partStr) {
        try {
            // Any failure, including null, empty or overflowing text, yields 0 instead of an
            // exception.
            return Integer.parseInt(partStr);
        }
        catch (Exception e) {
            return 0;
        }
    }

    private void parseVersion(String versionStr) {
        if (TextUtils.isEmpty(versionStr)) {
            return;
        }
        // The pre-release is everything after the first '-'. "1.0-rc-2" gives pre-release "rc-2"
        // and version "1.0".
        int separator = versionStr.indexOf('-');
        if (separator > -1) {
            preRelease = versionStr.substring(separator + 1);
            versionStr = versionStr.substring(0, separator);
        }
        else {
            preRelease = null;
        }
        int suffixIndex = 0;
        // Counts trailing non-digit characters from the end; they become the suffix. "2.0.1b"
        // gives suffix "b". An input with no digits, such as "final", becomes the suffix entirely
        // and leaves a single part 0.
        while (suffixIndex < versionStr.length()) {
            char c = versionStr.charAt(versionStr.length() - 1 - suffixIndex);
            if (Character.isDigit(c)) {
                break;
            }
            suffixIndex++;
        }
        if (suffixIndex == 0) {
            suffix = null;
        }
        else {
            suffix = versionStr.substring(versionStr.length() - suffixIndex, versionStr.length());
            versionStr = versionStr.substring(0, versionStr.length() - suffixIndex);
        }
        // Each dot-separated piece becomes one part, and a non-numeric piece becomes 0. "1.x.3"
        // gives 1, 0, 3. Trailing empty pieces are dropped by split, so "1.2." gives 1, 2.
        String[] split = versionStr.split("\\.");
        for (String partStr : split) {
            parts.add(parseNumber(partStr));
        }
    }

    private int parseFull(String versionStr) {
        int build = 0;
        if (versionStr != null) {
            // Only the first two space-separated tokens are used: the version, then "(build)" with
            // its first '(' and last character removed. "3.0 (12)" gives version "3.0" and build
            // 12.
            if (versionStr.contains(" (")) {
                String[] split = versionStr.split(" ");
                String version = split[0].trim();
                String buildInfo = split[1].trim();
                build = parseNumber(buildInfo.substring(buildInfo.indexOf('(') + 1, buildInfo.length() - 1));
                versionStr = version;
            }
            parseVersion(versionStr);
        }
        return build;
    }

    /**
     * Always writes at least major.minor.patch, so "2" prints as "2.0.0". The suffix comes before
     * the pre-release and the build is in parentheses, e.g. "2.0.1b-beta (7)", which the String
     * constructor parses back to the same values.
     */
    private StringBuilder appendVersion(StringBuilder builder, boolean appendBuildNumber){
        builder.append(getMajor());
        builder.append('.');
        builder.append(getMinor());
        builder.append('.');
        builder.append(getPatch());
        int count = getExtraCount();
        for (int i = 0; i < count; i++) {
            builder.append('.').append(getPart(i));
        }
        if (suffix != null) {
            builder.append(suffix);
        }
        if (preRelease != null) {
            builder.append('-');
            builder.append(preRelease);
        }
        if (appendBuildNumber) {
            builder.append(" (");
            builder.append(getBuild());
            builder.append(")");
        }
        return builder;
    }

    /**
     * Get a String representation of the version number without the build number.
     * If the override property is set, the fixed short version string is returned.
     * 
     * @return the String representing the version without build number
     */
    public String getVersionString(){
        if (overridden) {
            return SHORT_OVERRIDE_VERSION;
        }
        return appendVersion(new StringBuilder(), false).toString();
    }

    /**
     * Get a string representation consisting of the version string
     * (see {@link #getVersionString()}) plus the build number.
     */
    @Override
    public String toString() {
        if (overridden) {
            return FULL_OVERRIDE_VERSION;
        }
        return appendVersion(new StringBuilder(), true).toString();
    }

    /**
     * Holder for the two raw strings read from the build info; values that were never set stay
     * null.
     */
    static class VersionProperties{

        private String applicationVersion;
        private String buildVersion;

        public void setApplicationVersion(String applicationVersion) {
            this.applicationVersion = applicationVersion;
        }

        public void setBuildVersion(String buildVersion) {
            this.buildVersion = buildVersion;
        }

        public String getApplicationVersion() {
            return applicationVersion;
        }

        public String getBuildVersion() {
            return buildVersion;
        }

    }
}
