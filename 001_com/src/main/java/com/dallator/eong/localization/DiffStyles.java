package com.dallator.eong.localization;

/**
 * Declares no members, so it defines no styles of its own.
 */
public class DiffStyles {

}
