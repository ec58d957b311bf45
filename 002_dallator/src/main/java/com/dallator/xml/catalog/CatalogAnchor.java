package com.dallator.xml.catalog;

/**
 *
 * The CatalogAnchor is used to locate the base catalog
 * files as resources during parsing.
 * <p><b>!!Important!!</b>
 * Keep this class in the base package of the catalog files.
 *
 */

public class CatalogAnchor {
}
