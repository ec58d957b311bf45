/*
 * Contract exposing a name, a repeatable flag and a map of named integer parameters.
 */
package com.dallator.css.dom2;

import java.util.Map;

public interface Parameterized {

    public Map<String, Integer> getParameters();
    public boolean isRepeatable();
    public String getName();

}
