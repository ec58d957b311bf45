/*
 * Named reason codes for allowances and charges, added as constants to the Mustang library's
 * AllowanceChargeReasonCodeType so callers can use them by name. The twelve values are exactly the
 * literals that Validator.isAllowanceChargeReasonCode accepts.
 */
package com.dallator.pdfreactor.zugferd.codes;

import org.mustangproject.ZUGFeRD.model.AllowanceChargeReasonCodeType;

public class AllowanceChargeReasonCodes extends AllowanceChargeReasonCodeType {

	public static final String ADVERTISING = "AA";
	public static final String OTHER_SERVICES = "ADR";
	public static final String COLLECTION_AND_RECYCLING = "AEO";
	public static final String DISCOUNT = "DI";
	public static final String EARLY_PAYMENT_ALLOWANCE = "EAB";
	public static final String FREIGHT_SERVICE = "FC";
	public static final String INSURANCE = "IN";
	public static final String MINIMUM_BILLING_CHARGE = "MAC";
	public static final String NON_RETURNABLE_CONTAINERS = "NAA";
	public static final String PACKAGING = "PC";
	public static final String REBATE = "RAA";
	public static final String SPECIAL_HANDLING = "SH";

}
