/*
 * Named ID type values, each string equal to its constant's name. Validator builds its reference
 * ID type set from all six, so isReferenceIdType accepts exactly these.
 */
package com.dallator.pdfreactor.zugferd.codes;

import org.mustangproject.ZUGFeRD.model.IDType;

public class IdTypeCodes extends IDType {

	public static final String SHIPMENT_REFERENCE = "SHIPMENT_REFERENCE";
	public static final String FLIGHT_NO = "FLIGHT_NO";
	public static final String NUMBER_PLATE = "NUMBER_PLATE";
	public static final String SSCC = "SSCC";
	public static final String GINC = "GINC";
	public static final String GSIN = "GSIN";

}
