/*
 * Named product characteristic and classification scheme values on top of the Mustang library's
 * ProductCharacteristicType, each string equal to its constant's name. Validator turns them into
 * two separate membership sets. The first block, from LENGTH through DEPOSIT_TYPE, backs
 * isProductCharacteristic, and the second block backs isProductClassificationScheme. A new
 * constant passes either check only after it is also listed in the matching Validator set.
 */
package com.dallator.pdfreactor.zugferd.codes;

import org.mustangproject.ZUGFeRD.model.ProductCharacteristicType;

public class ProductCharacteristicCodes extends ProductCharacteristicType {

	public static final String LENGTH = "LENGTH";
	public static final String WIDTH = "WIDTH";
	public static final String HEIGHT = "HEIGHT";
	public static final String DIAMETER = "DIAMETER";
	public static final String WEIGHT_GROSS = "WEIGHT_GROSS";
	public static final String WEIGHT_NET = "WEIGHT_NET";
	public static final String VOLUME_GROSS = "VOLUME_GROSS";
	public static final String VOLUME_NET = "VOLUME_NET";
	public static final String SIZE_TEXT = "SIZE_TEXT";
	public static final String SIZE_CODE = "SIZE_CODE";
	public static final String SERIAL_NUMBER = "SERIAL_NUMBER";
	public static final String LOT_NUMBER = "LOT_NUMBER";
	public static final String EXPIRATION_DATE = "EXPIRATION_DATE";
	public static final String MATERIAL = "MATERIAL";
	public static final String PACKAGING_MATERIAL = "PACKAGING_MATERIAL";
	public static final String PACKAGING_TYPE = "PACKAGING_TYPE";
	public static final String COLOR_TEXT = "COLOR_TEXT";
	public static final String COLOR_CODE = "COLOR_CODE";
	public static final String ENERGY_CLASS = "ENERGY_CLASS";
	public static final String WEEE_NUMBER = "WEEE_NUMBER";
	public static final String PROMOTIONAL_VARIANT = "PROMOTIONAL_VARIANT";
	public static final String METER_LOCATION = "METER_LOCATION";
	public static final String METER_NUMBER = "METER_NUMBER";
	public static final String SEAL_NUMBER = "SEAL_NUMBER";
	public static final String WASTE_CODE = "WASTE_CODE";
	public static final String WASTE_FRACTION = "WASTE_FRACTION";
	public static final String ORGANIC_CONTROL_BODY = "ORGANIC_CONTROL_BODY";
	public static final String KIND_OF_ARTICLE = "KIND_OF_ARTICLE";
	public static final String FEE = "FEE";
	public static final String COMMISSION = "COMMISSION";
	public static final String TRADING_UNIT = "TRADING_UNIT";
	public static final String DEPOSIT_SYSTEM = "DEPOSIT_SYSTEM";
	public static final String DEPOSIT_TYPE = "DEPOSIT_TYPE";

	/**
	 * Classification scheme identifiers, kept apart from the characteristics above: a value such
	 * as GPC passes isProductClassificationScheme but not isProductCharacteristic.
	 */
	public static final String GPC = "GPC";
	public static final String ECL = "ECL";
	public static final String UNSPSC = "UNSPSC";
	public static final String HS = "HS";
	public static final String CBV = "CBV";
	public static final String SELLER_ASSIGNED = "SELLER_ASSIGNED";
	public static final String BUYER_ASSIGNED = "BUYER_ASSIGNED";

}
