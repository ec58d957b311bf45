/*
 * Turns the configured list of strings into Configuration.AddressType values for the security
 * defaults. A missing or empty list gives null, which matches the default.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.pdfreactor.Configuration;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.LinkedList;
import java.util.List;

@ServerParameter(name="allowAddresses", namespace="securitySettings.defaults")
public class AllowAddressesParameter extends ConfigurationParameter<List<Configuration.AddressType>> {
    @Override
    protected List<Configuration.AddressType> getDefaultValue() {
        return null;
    }

    @Override
    protected List<Configuration.AddressType> getValue() throws Exception {
        List<String> list = getStringValueAsList();
        // A null list and an empty list take the same branch, so "unset" and "set to nothing"
        // cannot be told apart downstream.
        if (list != null && list.size() > 0) {
            List<Configuration.AddressType> addrTypes = new LinkedList<Configuration.AddressType>();
            for (final String val : list) {
                // Each entry is upper-cased before the lookup, so the case of the input does not
                // matter. An unknown name makes Enum.valueOf throw IllegalArgumentException, which
                // fails the whole list.
                addrTypes.add(Enum.valueOf(Configuration.AddressType.class, val.toUpperCase()));
            }
            return addrTypes;
        }
        else {
            return null;
        }
    }
}
