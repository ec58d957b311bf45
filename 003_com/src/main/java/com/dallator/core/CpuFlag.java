package com.dallator.core;

/**
 * Flags a service class declares about how it uses the processor cores, see {@link CpuAware}.
 * The project's files name no flag yet.
 */
public enum CpuFlag {
}
