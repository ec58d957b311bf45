package com.dallator.util.font;

import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;

import java.io.File;

/**
 * Static helper only; the private constructor blocks instances.
 */
public class FontPaths {

    private FontPaths( ) {
    }

    /**
     * Returns a string with '[path][separator]' elements of system font directories
     * by OS, system property, or environment variable.
     */
    public static String getFontDirectories( ) {
        final StringBuilder sb = new StringBuilder( );
        if ( SystemUtils.isWindows( ) ) {
            // First, find the Windows root directory:
            String windowsRoot = null;
            try {
                windowsRoot = System.getenv( "SystemRoot" );
                // An empty or unset SystemRoot falls back to windir.
                if ( StringUtils.isEmpty( windowsRoot ) ) {
                    windowsRoot = System.getenv( "windir" );
                }
            }
            catch ( final Exception e ) {
                // Fall back to the default below
            }
            if ( StringUtils.isEmpty( windowsRoot ) ) {
                // Used when neither variable is set or reading them failed.
                windowsRoot = "C:\\windows";
            }

            // The main Windows Fonts directory:
            sb.append( new File( windowsRoot, "fonts" ).getAbsolutePath( )
            ).append( File.pathSeparator );

            // The user's own Fonts folder:
            try {
                final String userHome = System.getProperty( "user.home" );
                if ( !StringUtils.isEmpty( userHome ) ) {
                    // The per-user font folder under the Windows profile.
                    sb.append( new File( userHome, "AppData\\Local\\Microsoft\\Windows\\Fonts" ).getAbsolutePath( )
                    ).append( File.pathSeparator );
                }
            }
            catch ( final Exception e ) {
                // No user home?
            }

        }
        else if ( SystemUtils.isMac( ) ) {
            // The main Apple font directories:
            sb.append( "/Library/Fonts" ).append( File.pathSeparator );
            sb.append( "/System/Library/Fonts" ).append( File.pathSeparator );

            // User font path and network location:
            try {
                // A null user.home throws a NullPointerException inside File, which the catch
                // ignores.
                sb.append( new File( System.getProperty( "user.home" ), "Library/Fonts" ).getAbsolutePath( )
                ).append( File.pathSeparator );
            }
            catch ( final Exception e ) {
                // No user home?
            }
            sb.append( "/Network/Library/Fonts/" ).append( File.pathSeparator );
        }
        else {
            // Unix-like systems:
            sb.append( "/usr/share/fonts" ).append( File.pathSeparator );
            sb.append( "/usr/local/share/fonts" ).append( File.pathSeparator );

            // User font paths:
            try {
                final String userHome = System.getProperty( "user.home" );
                if ( !StringUtils.isEmpty( userHome ) ) {
                    sb.append( new File( userHome, ".fonts" ).getAbsolutePath( )
                    ).append( File.pathSeparator );
                    sb.append( new File( userHome, ".local/share/fonts" ).getAbsolutePath( )
                    ).append( File.pathSeparator );
                }
            }
            catch ( final Exception e ) {
                // No user home?
            }
        }

        // Additional fonts directory, if any; otherwise drop the trailing separator:
        final String javaFonts = SystemUtils.getFontsDirectory( );
        // When present it becomes the last entry, with no trailing separator.
        if ( !StringUtils.isEmpty( javaFonts ) ) {
            sb.append( javaFonts );
        }
        else if ( sb.length( ) >= File.pathSeparator.length( ) ) {
            // Strips the trailing separator left by the last entry; the length check guards
            // against an empty builder.
            sb.delete( sb.length( ) - File.pathSeparator.length( ), sb.length( ) );
        }

        return sb.toString( );
    }

}
