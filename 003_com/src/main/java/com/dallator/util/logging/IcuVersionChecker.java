/*
 * Checks the ICU4J version on the class path against a fixed expected version and reports any gap
 * through the given log, at a level that rises with the distance; an equal version, an
 * undetermined version or a null log gives no output.
 */
package com.dallator.util.logging;

import com.ibm.icu.util.VersionInfo;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;

public class IcuVersionChecker {

    // versions below this (major * 1000 + minor) are considered likely API-incompatible
    private static final int MIN_ICU_VERSION = 60000;
    /**
     * Expected version 77.1 in the same major * 1000 + minor encoding.
     */
    private static final int EXPECTED_ICU_VERSION = 77001;

    private IcuVersionChecker() {
        // prevent instantiation
    }

    public static void checkVersion(Log logger) {
        try {
            if (logger == null) {
                return;
            }

            // Encoding major.minor as one int lets versions compare as plain numbers, e.g. 74.2
            // becomes 74002.
            int found = VersionInfo.ICU_VERSION.getMajor() * 1000 + VersionInfo.ICU_VERSION.getMinor();
            if (found <= 0) {
                return; // could not determine version
            } else if (found < MIN_ICU_VERSION) {
                logger.error("Found ICU4J version " + formatVersion(found) +
                        " is significantly older than the expected version " +
                        formatVersion(EXPECTED_ICU_VERSION) +
                        " and likely API-incompatible", true);
            } else if (found < EXPECTED_ICU_VERSION) {
                // Only 77.0 (77000) can reach this branch with major 77, so it is reported as
                // INFO; an older major such as 74002 gets WARN.
                LogLevel level = 77 == (found / 1000) ? LogLevel.INFO : LogLevel.WARN;
                logger.log(level, "Found ICU4J version " + formatVersion(found) +
                        " is older than the expected version " +
                        formatVersion(EXPECTED_ICU_VERSION), true);
            } else if (found > EXPECTED_ICU_VERSION) {
                logger.debug("Found ICU4J version " + formatVersion(found) +
                        " is newer than the expected version " +
                        formatVersion(EXPECTED_ICU_VERSION), true);
            }
        } catch (Exception | LinkageError e) {
            // LinkageError can be NoClassDefFoundError or UnsatisfiedLinkError
            logger.log(e instanceof Error ? LogLevel.ERROR : LogLevel.WARN, "Could not determine ICU4J version: " + e, true);
        }
    }

    /**
     * Splits the encoded value back into major and minor without zero padding, so 77001 prints as
     * "77.1".
     */
    private static String formatVersion(int majorMinor) {
        return (majorMinor / 1000) + "." + (majorMinor % 1000);
    }

}
