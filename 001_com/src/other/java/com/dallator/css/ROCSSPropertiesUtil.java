/*
 * Converts between the keyword strings and the short codes declared in ROCSSProperties, using one
 * shared table of string/code pairs. During class initialisation that table is turned into a
 * name-to-code HashMap and a code-indexed name array. Lookups in both directions then run against
 * these static structures and never change them. makeMap and makeSet are general helpers for
 * building a map or set from plain arrays.
 */
package com.dallator.css;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements ROCSSProperties only so the code constants can be used without qualification.
 */
public class ROCSSPropertiesUtil implements ROCSSProperties
{

	/**
	 * Keyword strings. Each one used in propertyPairs must be lowercase, because lookups lowercase
	 * the name before searching.
	 */
	public static final String CSS_RO_DEFAULT_STR = "ro-default";
	public static final String CSS_RO_DOCUMENT_STR = "document";
	/**
	 * Not part of propertyPairs, so getNumericalPropertyValue returns 0 for it.
	 */
	public static final String RODEFAULT = "rodefault";

	/* RA sizes */ 
	public static final String RO_RA8_STR = "ra8";
	/**
	 * Paper size keywords, matched to the RA codes in propertyPairs.
	 */
	public static final String RO_RA7_STR = "ra7";
	public static final String RO_RA6_STR = "ra6";
	public static final String RO_RA5_STR = "ra5";
	public static final String RO_RA4_STR = "ra4";
	public static final String RO_RA3_STR = "ra3";
	public static final String RO_RA2_STR = "ra2";
	public static final String RO_RA1_STR = "ra1";
	public static final String RO_RA0_STR = "ra0";

	/* SRA sizes */  
	public static final String RO_SRA8_STR = "sra8";
	public static final String RO_SRA7_STR = "sra7";
	public static final String RO_SRA6_STR = "sra6";
	public static final String RO_SRA5_STR = "sra5";
	public static final String RO_SRA4_STR = "sra4";
	public static final String RO_SRA3_STR = "sra3";
	public static final String RO_SRA2_STR = "sra2";
	public static final String RO_SRA1_STR = "sra1";
	public static final String RO_SRA0_STR = "sra0";

    public static final String RO_TRIM_STR = "trim";
    public static final String RO_MEDIA_STR = "media";
    public static final String RO_BLEED_STR = "bleed";
    public static final String RO_CROP_STR = "crop";
    public static final String RO_ART_STR = "art";

    public static final String RO_NONE_STR = "none";
    public static final String RO_REGISTRATION_STR = "registration";

    // For use by colorbars
    public static final String RO_COLORBAR_GRADIENT_TINT_STR = "gradient-tint";
    public static final String RO_COLORBAR_PROGRESSIVE_COLOR_STR = "progressive-color";

    public static final String RO_BALANCE_STR = "balance";
    public static final String RO_BALANCE_PROTOTYPE_STR = "balance-prototype";
    public static final String RO_BALANCE_MULTILAYOUT_STR = "balance-multilayout";
    public static final String RO_ALL_STR = "all";

	/**
	 * Single source for both lookup directions. Each row is {keyword, Short code}, and the code
	 * doubles as an index into stringNames.
	 */
	private static final Object[][] propertyPairs = 
    {
    	{ CSS_RO_DEFAULT_STR  , new Short (CSS_RO_DEFAULT )  },		
    	{ CSS_RO_DOCUMENT_STR , new Short (CSS_RO_DOCUMENT ) },

    	{ RO_RA8_STR , new Short ( RO_RA8 )  },
    	{ RO_RA7_STR , new Short ( RO_RA7 )  },
    	{ RO_RA6_STR , new Short ( RO_RA6 )  },
    	{ RO_RA5_STR , new Short ( RO_RA5 )  },
    	{ RO_RA4_STR , new Short ( RO_RA4 )  },
    	{ RO_RA3_STR , new Short ( RO_RA3 )  },
    	{ RO_RA2_STR , new Short ( RO_RA2 )  },
    	{ RO_RA1_STR , new Short ( RO_RA1 )  },
    	{ RO_RA0_STR , new Short ( RO_RA0 )  },
    	{ RO_SRA8_STR , new Short ( RO_SRA8 )  },
    	{ RO_SRA7_STR , new Short ( RO_SRA7 )  },
    	{ RO_SRA6_STR , new Short ( RO_SRA6 )  },
    	{ RO_SRA5_STR , new Short ( RO_SRA5 )  },
    	{ RO_SRA4_STR , new Short ( RO_SRA4 )  },
    	{ RO_SRA3_STR , new Short ( RO_SRA3 )  },
    	{ RO_SRA2_STR , new Short ( RO_SRA2 )  },
    	{ RO_SRA1_STR , new Short ( RO_SRA1 )  },
    	{ RO_SRA0_STR , new Short ( RO_SRA0 )  },

        { RO_TRIM_STR , new Short(RO_TRIM )  },
        { RO_MEDIA_STR , new Short(RO_MEDIA )  },
        { RO_CROP_STR , new Short(RO_CROP )  },
        { RO_BLEED_STR , new Short(RO_BLEED )  },
    	{ RO_ART_STR , new Short (RO_ART )  },
    	{ RO_NONE_STR , new Short ( RO_NONE )  },
        { RO_REGISTRATION_STR , new Short(RO_REGISTRATION )  },

        { RO_COLORBAR_PROGRESSIVE_COLOR_STR , new Short(RO_COLORBAR_PROGRESSIVE_COLOR )  },
        { RO_COLORBAR_GRADIENT_TINT_STR , new Short(RO_COLORBAR_GRADIENT_TINT )  },
        
        
        { RO_BALANCE_STR , new Short(RO_BALANCE )  },
        { RO_BALANCE_PROTOTYPE_STR , new Short(RO_BALANCE_PROTOTYPE )  },
        { RO_BALANCE_MULTILAYOUT_STR , new Short(RO_BALANCE_MULTILAYOUT )  }
    };

    /**
     * Declared after propertyPairs because static initialisers run in source order; placed
     * earlier, makeMap would receive null.
     */
    private static final Map numericalValueMap = makeMap(ROCSSPropertiesUtil.propertyPairs );

	/**
	 * Must also come after propertyPairs, since buildStringNames reads that array.
	 */
	private static final String[] stringNames = buildStringNames();

    /**
     * Lowercases the name first, so "RA4" and "ra4" both give 395. An unknown name gives 0, and a
     * null name throws NullPointerException.
     */
    public static short getNumericalPropertyValue( String name ) {
        Short value = (Short)numericalValueMap.get( name.toLowerCase() );
        return value == null ? 0 : value.shortValue();
    }

	/**
	 * Codes below 1 or at least 421 give null without indexing. A code in range with no table row,
	 * such as 420, also gives null because its slot was never filled. Example: 395 gives "ra4".
	 */
	public static String getStringPropertyValue( short value ) {
		return ( value < 1 || value >= ROCSSProperties.CSS_MAXIMUM_NUMERICAL ) ? null : stringNames[ value ];
	}

	/**
	 * Uses column 0 as key and column 1 as value. If a key appears twice, the later row wins. The
	 * capacity of length+1 is only a sizing hint.
	 */
	public static Map makeMap( Object[][] keyValuePairs ) {
		Map map = new HashMap( keyValuePairs.length + 1 );
		for (int i = 0; i < keyValuePairs.length; ++i ) {
			map.put( keyValuePairs[i][0], keyValuePairs[i][1] );
		}
		return map;
	}
	/**
	 * Expects keys and values of equal length and pairs keys[i] with values[i].
	 */
	public static Map makeMap( Object[] keys, Object[] values ) {
		int length = Math.max( keys.length, values.length );
		Map map = new HashMap( length + 1 );
		for ( int i=0; i < length; ++i ) {
			map.put( keys[i], values[i] );
		}
		return map;
	}

	public static Set makeSet( Object[] values ) {
		// The factor 1.34 is a little above 1/0.75, the default HashSet load factor, so the set
		// holds every value without resizing. For 30 values the capacity is 41, and 41*0.75 =
		// 30.75 ≥ 30.
		Set set = new HashSet( (int)(1.34f * values.length) + 1 );
		for ( int i=0; i<values.length; ++i ) {
			set.add( values[i] );
		}
		return set;
	}

	/**
	 * Puts each keyword at the index of its code, for example "sra0" at 408. Slots without a table
	 * row stay null.
	 */
	static String[] buildStringNames() {
		String[] stringNames = new String[ CSS_MAXIMUM_NUMERICAL ];
		for ( int i = 0; i < propertyPairs.length; ++i ) {
			stringNames[ ((Short)propertyPairs[i][1]).shortValue() ] = (String)propertyPairs[i][0];
		}
		return stringNames;
	}
}
