/*
 * Adds a named constant for the basic-profile guideline identifier to the Mustang library's
 * DocumentContextParameterType.
 */
package com.dallator.pdfreactor.zugferd.codes;

import org.mustangproject.ZUGFeRD.model.DocumentContextParameterType;

public class DocumentContextParameters extends DocumentContextParameterType {

	public static final String BASIC = "urn:ferd:CrossIndustryDocument:invoice:1p0:basic";

}
