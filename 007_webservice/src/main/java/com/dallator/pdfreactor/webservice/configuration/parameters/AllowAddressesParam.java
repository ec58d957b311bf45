/*
 * Turns the allowAddresses setting from the securitySettings.defaults namespace into a list of
 * AddressType constants, one per configured string, in the same order. An absent or empty list
 * gives null rather than an empty list.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.pdfreactor.Configuration.AddressType;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * A list of allowed address types.
 * </p>
 */
@ServerParameter(name = "allowAddresses", namespace = "securitySettings.defaults")
public class AllowAddressesParam extends ConfigurationParameter<List<AddressType>> {

	@Override
	protected List<AddressType> getDefaultValue() {
		return null;
	}

	@Override
	protected List<AddressType> getValue() throws Exception {
		List<String> stringValues = getStringValueAsList();
		if (stringValues == null || stringValues.size() <= 0) {
			return null;
		}
		List<AddressType> result = new LinkedList<AddressType>();
		for (String value : stringValues) {
			// Each entry is upper-cased so matching ignores case, e.g. "abc" becomes "ABC". A name
			// with no matching constant makes Enum.valueOf throw IllegalArgumentException, which
			// fails the whole list.
			result.add(AddressType.valueOf(AddressType.class, value.toUpperCase()));
		}
		return result;
	}
}
