package com.dallator.pdfreactor.api;

/**
 * API types.
 */
public enum Api {

    /** No restriction. */
    NONE,

    /** For all APIs. */
    ALL,

    /** Restriction for Java. */
    JAVA,

    /** Restriction for webservice. */
    WEBSERVICE
}
