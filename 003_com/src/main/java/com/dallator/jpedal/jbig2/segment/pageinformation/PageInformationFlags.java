package com.dallator.jpedal.jbig2.segment.pageinformation;

import com.dallator.jpedal.jbig2.decoders.JBIG2StreamDecoder;
import com.dallator.jpedal.jbig2.segment.Flags;

public class PageInformationFlags extends Flags {

	/** The default pixel value */
	public static String DEFAULT_PIXEL_VALUE = "DEFAULT_PIXEL_VALUE" ;

	/** The default combination operator */
	public static String DEFAULT_COMBINATION_OPERATOR = "DEFAULT_COMBINATION_OPERATOR" ;
	
	@Override
	public void setFlags(int flagValue) {

		// Only bits 2 to 4 are split out; all other bits stay only in flagsAsInt.
		flagsAsInt = flagValue;
		int value ;

		// next bit
		value = (flagValue >> 2) & 0x01 ;
		// Bit 2, so 0 or 1. For 0x1C this is 1, and the operator below is 3.
		flags.put(DEFAULT_PIXEL_VALUE,new Integer(value)) ;

		// next two bits
		value = (flagValue >> 3) & 0x03 ;
		flags.put(DEFAULT_COMBINATION_OPERATOR,new Integer(value)) ;

		// the remaining bits were not put into this register.
		if(JBIG2StreamDecoder.debug) System.out.println(flags);

	}

	
}
