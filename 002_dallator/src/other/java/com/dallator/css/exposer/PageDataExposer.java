/*
 * Supplies page group data as a string-to-integer map, the page name and a boolean flag.
 */
package com.dallator.css.exposer;

import java.util.HashMap;

public interface PageDataExposer {
    HashMap<String, Integer> getPageGroupData();
    boolean isRoLastPage();
    String getPageName();

}
